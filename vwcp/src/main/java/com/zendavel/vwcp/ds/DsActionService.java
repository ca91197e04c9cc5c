/*
 * Declares the datastore operations that DsActionServiceImpl carries out. In that class, createDs,
 * connectDs, disconnectDs and destroyDs are synchronized because they share one vSphere progress
 * task, while the query methods are not. Many listing methods return a map with a single key, such
 * as "datastores", "hostsystem", "hbas" or "chapInfo", under which the results sit.
 */
package com.zendavel.vwcp.ds;

import java.util.List;
import java.util.Map;

/**
 * Datastore actions on the NAS and in vCenter: create, connect, disconnect and destroy, the host,
 * HBA and datastore lists the UI builds its dialogs from, CHAP, and QoS. The implementation is the
 * bean named "DsActionService".
 */
public interface DsActionService {
	/* Datastore actions; false is a handled failure, after marking the vSphere task failed */
	public Boolean createDs(DsCreationInfo ds) throws Exception;
	/**
	 * Each datastore in the info is connected in turn. A failure on one makes the result false,
	 * but later ones are still tried. An offline NAS returns false at once.
	 */
	public Boolean connectDs(DsConnectionInfo dsConnectInfo) throws Exception;
	public Boolean disconnectDs(DsDestroyInfo ds) throws Exception;
	public Boolean destroyDs(DsDestroyInfo ds) throws Exception;
	/**
	 * Returns null instead of false on any failure. It removes the stored record and the CHAP
	 * entry found through the datastore UID of dsRef.
	 */
	public Boolean removeEntry(Object dsRef) throws Exception;

	/* CHAP */
	public Map<String, Object> getChapPropertyByDsList(List<String> dsNameList) throws Exception;

	/* Hosts */
	public Map<String, String> getHostSystemByRef(Object hsRef) throws Exception;
	public Map<String, Object> getHostSystemListByRef(Object dsRef) throws Exception;
	/**
	 * Only VMFS datastores are checked. The first one with a mounted host gives true.
	 */
	public Boolean hasMountedHost(Object uiResourceRef, List<String> dsMorList) throws Exception;
	public Map<String, Object> getConnectableHostSystemListByRef(Object dsRef) throws Exception;
	public Map<String, String> getHsName(DsCreationInfo ds) throws Exception;
	public Map<String, Object> getHsVersion(DsCreationInfo ds) throws Exception;
	public Boolean isHsConnected(Object uiResourceRef) throws Exception;
	public Map<String, Object> getHsList(DsCreationInfo ds) throws Exception;

	/* Datastores */
	public Map<String, String> getDatastoreByRef(Object dsRef) throws Exception;
	public Map<String, Object> getExistingDatastoreListByRef(Object hsRef) throws Exception;
	/**
	 * Each entry maps a datastore name to a list holding its MOR value and then its type.
	 * Disconnected NFS and VVOL database records appear with a null MOR value.
	 */
	public Map<String, Object> getConnectableDatastoreListByHsMorValue(String hsMorValue, Object ref) throws Exception;
	public Map<String, Object> getDisconnectableDatastoreListByRef(Object ref) throws Exception;
	public Map<String, Object> getDsList(DsDestroyInfo ds) throws Exception;
	public Map<String, Object> getDestroyDsList(DsDestroyInfo ds) throws Exception;
	public Map<String, Object> getVmListByDsMorValue(DsDestroyInfo ds) throws Exception;
	public Map<String, String> getDatastoreProps(DsDestroyInfo ds) throws Exception;
	/**
	 * Uses only the first IP of a comma-separated list and returns null on any failure.
	 */
	public Map<String, String> getStorageContainerName(String nasIp, String containerId) throws Exception;
	public Map<String, Object> checkVVolSupport(DsCreationInfo ds) throws Exception;
	public int getDatastoreProtocolType(Object uiResourceRef, String datastoreMoid);

	/* HBAs and FC ports */
	public Map<String, Object> getHbaList(DsCreationInfo ds) throws Exception;
	public Map<String, Object> getHbaListByRef(Object dsRef) throws Exception;
	public Map<String, Object> getHbaListByHsMorValue(DsConnectionInfo ds) throws Exception;
	public Map<String, Object> getCurrentUsingHbaList(DsConnectionInfo ds) throws Exception;
	public Map<String, Object> getFcHbaList(Object targetRef) throws Exception;
	/**
	 * Lists the WWPNs of NAS FC ports that have Status 1 and have the initiator among their
	 * connected WWPNs.
	 */
	public List<String> getTargetWwpns(String initiatorWwpn, String nasIp) throws Exception;
	/**
	 * Picks the NAS from the first FC disk NAA of the datastore with this moid.
	 */
	public List<String> getTargetWwpns(String initiatorWwpn, String moid, Object uiResourceRef) throws Exception;

	/* QoS and Storage I/O Control */
	public Map<String, Object> getQoSPolicyByRef(Map<String, Object> getQosInfoResult, String dsUid, String server) throws Exception;
	public Map<String, Object> getSIOCInfo(String dsUid) throws Exception;
	public Boolean ModifyQoS(QoSModel qosModel) throws Exception;
}
