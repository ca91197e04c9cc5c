/*
 * Wraps each remote method of the NAS API as a one-line Java method that funnels into call().
 * call() prefixes "qapi.", puts the held session ahead of the arguments and hands them to
 * QRemoteApiWire for null cleaning and the XML-RPC round trip. The only state is that session: any
 * reply carrying a String sessionId replaces it, so init and then login have to run before the
 * other methods, and one instance speaks for one session at a time. Results come back raw, so a
 * caller that cares about the NAS's resultCode must pass each one to checkResult itself. Several
 * overloads only fill in defaults before calling the full form.
 */
package com.zendavel.qapi.client;

import java.net.MalformedURLException;
import java.util.Map;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.client.XmlRpcClient;

/**
 * Client of the NAS remote API, spoken over XML-RPC to the bridge service (see QRemoteApiWire for
 * its address). Each remote method is one call "qapi.<method name>" with the bridge session first:
 * init opens that session for one NAS (qapInit opens one for usage records alone), and this client
 * keeps the "sessionId" a reply hands back. Results are the returned structs (Map, arrays as
 * Object[]); nothing is cached and nothing is caught: faults and transport errors reach the caller
 * as XmlRpcException.
 */
public class QRemoteApiClient {
	/** Kind of application that sends usage records. */
	public enum URI_TYPE {
		/**
		 * The only constant. Callers pass its getValue() string as qapSendRecord's uriType, since
		 * that method takes a plain String and this class never reads the enum itself.
		 */
		VSPHERE_WEB_CLIENT("vsphere_web_client");

		private final String _value;

		URI_TYPE(String value) { _value = value; }

		public String getValue() { return _value; }
	}

	/**
	 * Built once in the constructor from bridgeUrl(), so changing qapi.bridge.host or
	 * qapi.bridge.port later does not move an existing client.
	 */
	private final XmlRpcClient _rpc;
	/**
	 * Sent as the first parameter of every call and overwritten by call() whenever a reply has a
	 * String sessionId. Nothing clears it, so after release() the old id stays unless that reply
	 * brings a new one.
	 */
	private String _session = "";

	/**
	 * Only builds the XML-RPC client configuration, with no connection made until the first call.
	 * A bridge that is down therefore shows up later as an XmlRpcException, while a bad host or
	 * port property fails here with MalformedURLException.
	 */
	public QRemoteApiClient() throws MalformedURLException {
		_rpc = QRemoteApiWire.open(QRemoteApiWire.bridgeUrl());
	}

	/**
	 * Example: init(server, 8080, 1) becomes the remote call qapi.init with parameters [current
	 * session, server, 8080, 1], and a null argument would travel as "". The reply must be a
	 * struct, or QRemoteApiWire.call throws XmlRpcException.
	 */
	private Map<String, Object> call(String method, Object... args) throws XmlRpcException {
		Map<String, Object> result = QRemoteApiWire.call(_rpc, "qapi." + method, _session, args);
		// The instanceof test skips replies without a sessionId and ones where it is not a String,
		// leaving the held session unchanged.
		if (result.get("sessionId") instanceof String) {
			_session = (String) result.get("sessionId");
		}
		return result;
	}

	/**
	 * Uses no client state and only delegates. A null result, a missing Integer resultCode or a
	 * negative code throws QRemoteApiException, while zero or positive codes pass.
	 */
	public void checkResult(Map<String, Object> result) throws QRemoteApiException { QRemoteApiWire.checkResult(result); }

	// Session and bridge
	public Map<String, Object> init(String server, int port, int protocolType) throws XmlRpcException { return call("init", server, port, protocolType); }
	/**
	 * Runs under whatever session the previous reply set, normally the one init returned, so
	 * calling it first sends the session field's starting value.
	 */
	public Map<String, Object> login(String username, String password) throws XmlRpcException { return call("login", username, password); }
	/**
	 * Returns nothing. The reply still passes through call(), so a sessionId in it replaces the
	 * held one, but its resultCode is not checked here and only an XmlRpcException can signal
	 * failure.
	 */
	public void release() throws XmlRpcException { call("release"); }
	public Map<String, Object> getApiInfo() throws XmlRpcException { return call("getApiInfo"); }
	public Map<String, Object> clearCache() throws XmlRpcException { return call("clearCache"); }
	/**
	 * Its reply's sessionId, if any, overwrites the same field init fills, so on one instance a
	 * qapInit session and a NAS session replace each other rather than coexist.
	 */
	public Map<String, Object> qapInit(String appId, String appSecret, boolean production) throws XmlRpcException { return call("qapInit", appId, appSecret, production); }
	public Map<String, Object> qapGetOSVersion() throws XmlRpcException { return call("qapGetOSVersion"); }
	/**
	 * QRemoteApiWire sends copies of both maps, with keys turned into strings and null values into
	 * "", nested maps and lists included. The caller's maps are left as they are.
	 */
	public Map<String, Object> qapSendRecord(String uriType, Map<String, Object> recordContext, Map<String, Object> recordData) throws XmlRpcException { return call("qapSendRecord", uriType, recordContext, recordData); }

	// Protocols, features, system
	public Map<String, Object> getNetInfo() throws XmlRpcException { return call("getNetInfo"); }
	/**
	 * The transport's reply timeout is fixed at 15 minutes in QRemoteApiWire.open. If the bridge
	 * takes longer, this call fails with XmlRpcException whatever timeoutMs says.
	 */
	public Map<String, Object> enableIscsiAndFc(int timeoutMs) throws XmlRpcException { return call("enableIscsiAndFc", timeoutMs); }
	public Map<String, Object> enableNfs(boolean nfs, boolean nfs41) throws XmlRpcException { return call("enableNfs", nfs, nfs41); }
	public Map<String, Object> enableQoS() throws XmlRpcException { return call("enableQoS"); }
	public Map<String, Object> isFcSupported() throws XmlRpcException { return call("isFcSupported"); }
	public Map<String, Object> getFeatureSet() throws XmlRpcException { return call("getFeatureSet"); }
	public Map<String, Object> getSystemInfo() throws XmlRpcException { return call("getSystemInfo"); }
	public Map<String, Object> getNetworkInfo() throws XmlRpcException { return call("getNetworkInfo"); }
	public Map<String, Object> getIscsiPortalInfo() throws XmlRpcException { return call("getIscsiPortalInfo"); }
	public Map<String, Object> getModelLimit() throws XmlRpcException { return call("getModelLimit"); }
	public Map<String, Object> getCacheVolInfo() throws XmlRpcException { return call("getCacheVolInfo"); }
	public Map<String, Object> getPoolList() throws XmlRpcException { return call("getPoolList"); }

	// Volumes and NFS shares
	public Map<String, Object> getVolsInfo(Object... volNo) throws XmlRpcException { return call("getVolsInfo", (Object) volNo); }
	public Map<String, Object> getSharesInfo() throws XmlRpcException { return call("getSharesInfo"); }
	/**
	 * sizeMb and poolId go out as strings and thickType as an int, exactly as typed here.
	 */
	public Map<String, Object> createVolume(String volumeLabel, String poolId, int thickType, String sizeMb) throws XmlRpcException { return call("createVolume", volumeLabel, poolId, thickType, sizeMb); }
	public Map<String, Object> waitVolReadyAfterCreating(int volNo) throws XmlRpcException { return call("waitVolReadyAfterCreating", volNo); }
	public Map<String, Object> createNfsShareOnPool(String shareName, String capacity, String poolId, int allocType, int ssdCache, int compress, int dedup) throws XmlRpcException { return call("createNfsShareOnPool", shareName, capacity, poolId, allocType, ssdCache, compress, dedup); }
	/**
	 * Fills ssdCache, compress and dedup with 0 and forwards the rest by position, so volumeLabel
	 * arrives as shareName and poolLabel as poolId.
	 */
	public Map<String, Object> createNfsShareOnPool(String volumeLabel, String capacity, String poolLabel, int thickType) throws XmlRpcException { return createNfsShareOnPool(volumeLabel, capacity, poolLabel, thickType, 0, 0, 0); }
	public Map<String, Object> createNfsShare(String shareName, int volNo) throws XmlRpcException { return call("createNfsShare", shareName, volNo); }
	/**
	 * With several arguments, each String[] stays its own array parameter, and a null element
	 * inside any of them is sent as "".
	 */
	public Map<String, Object> setNfsAcl(String shareName, String flag, String[] hosts, String[] permissions, String[] squash, String[] anonGid, String[] anonUid) throws XmlRpcException { return call("setNfsAcl", shareName, flag, hosts, permissions, squash, anonGid, anonUid); }
	public Map<String, Object> deleteNfsAcl(String sharePath, String[] hosts) throws XmlRpcException { return call("deleteNfsAcl", sharePath, hosts); }
	public Map<String, Object> checkVolHasSyncJob(String sharePath, boolean useCache) throws XmlRpcException { return call("checkVolHasSyncJob", sharePath, useCache); }
	public Map<String, Object> isVolumeDestroyable(String sharePath, boolean useCache) throws XmlRpcException { return call("isVolumeDestroyable", sharePath, useCache); }
	public Map<String, Object> removeVolume(String sharePath) throws XmlRpcException { return call("removeVolume", sharePath); }
	public Map<String, Object> removeFolder(String folderName) throws XmlRpcException { return call("removeFolder", folderName); }
	public Map<String, Object> createFileClone(String srcPath, String dstPath) throws XmlRpcException { return call("createFileClone", srcPath, dstPath); }
	/**
	 * Asks once per call, so the caller repeats it to follow a clone's progress.
	 */
	public Map<String, Object> getFileCloneStatus(String dstPath, int handle) throws XmlRpcException { return call("getFileCloneStatus", dstPath, handle); }

	// iSCSI targets
	public Map<String, Object> createTarget(String targetName, String controllerName, int clusterEnabled) throws XmlRpcException { return call("createTarget", targetName, controllerName, clusterEnabled); }
	public Map<String, Object> getTargetList(boolean useCache) throws XmlRpcException { return call("getTargetList", useCache); }
	/**
	 * useCache defaults to true.
	 */
	public Map<String, Object> getTargetListWithLunIDList() throws XmlRpcException { return getTargetListWithLunIDList(true); }
	public Map<String, Object> getTargetListWithLunIDList(boolean useCache) throws XmlRpcException { return call("getTargetListWithLunIDList", useCache); }
	public Map<String, Object> getTargetIqnByOtherTargetIqn(String targetIqn, int slot) throws XmlRpcException { return call("getTargetIqnByOtherTargetIqn", targetIqn, slot); }
	public Map<String, Object> editIscsiTargetStatus(String targetAlias, String targetName, int targetIndex, boolean enabled) throws XmlRpcException { return call("editIscsiTargetStatus", targetAlias, targetName, targetIndex, enabled); }
	public Map<String, Object> deleteTarget(int targetIndex) throws XmlRpcException { return call("deleteTarget", targetIndex); }
	public Map<String, Object> addTargetInit(String targetIqn, String initiatorIqn, int chap, String chapName, String chapSecret, int mChap, String mChapName, String mChapSecret) throws XmlRpcException { return call("addTargetInit", targetIqn, initiatorIqn, chap, chapName, chapSecret, mChap, mChapName, mChapSecret); }
	/**
	 * Same remote addTargetInit as the IQN overload above, but sends the target's index in the
	 * first place instead of its IQN.
	 */
	public Map<String, Object> addTargetInit(int targetIndex, String initiatorIqn, int chap, String chapName, String chapSecret, int mChap, String mChapName, String mChapSecret) throws XmlRpcException { return call("addTargetInit", targetIndex, initiatorIqn, chap, chapName, chapSecret, mChap, mChapName, mChapSecret); }
	/**
	 * Sends CHAP switched off: both flags 0, with empty names and secrets.
	 */
	public Map<String, Object> addTargetInit(int targetIndex, String initiatorIqn) throws XmlRpcException { return addTargetInit(targetIndex, initiatorIqn, 0, "", "", 0, "", ""); }
	public Map<String, Object> editTargetInit(String targetIqn, String initiatorIqn, int chap, String chapName, String chapSecret, int mChap, String mChapName, String mChapSecret) throws XmlRpcException { return call("editTargetInit", targetIqn, initiatorIqn, chap, chapName, chapSecret, mChap, mChapName, mChapSecret); }
	public Map<String, Object> deleteIscsiAcl(String targetIqn, String initiatorIqn) throws XmlRpcException { return call("deleteIscsiAcl", targetIqn, initiatorIqn); }

	// LUNs
	public Map<String, Object> createBlockBasedLunOnTarget(int lunAllocate, String lunName, int lunSize, String poolId, int targetIndex, int ssdCache, int compress, int dedup) throws XmlRpcException { return call("createBlockBasedLunOnTarget", lunAllocate, lunName, lunSize, poolId, targetIndex, ssdCache, compress, dedup); }
	/**
	 * Passes 0 for ssdCache, compress and dedup, and lunCapacity arrives as lunSize.
	 */
	public Map<String, Object> createBlockBasedLunOnTarget(int lunAllocatedType, String lunName, int lunCapacity, String poolId, int targetIndex) throws XmlRpcException { return createBlockBasedLunOnTarget(lunAllocatedType, lunName, lunCapacity, poolId, targetIndex, 0, 0, 0); }
	public Map<String, Object> createFileBasedLunOnTarget(int lunAllocate, String lunName, int lunSize, String volPath, int targetIndex) throws XmlRpcException { return call("createFileBasedLunOnTarget", lunAllocate, lunName, lunSize, volPath, targetIndex); }
	/**
	 * useCache defaults to true.
	 */
	public Map<String, Object> getLunList() throws XmlRpcException { return getLunList(true); }
	public Map<String, Object> getLunList(boolean useCache) throws XmlRpcException { return call("getLunList", useCache); }
	public Map<String, Object> getLunInfo(int lunIndex, boolean useCache) throws XmlRpcException { return call("getLunInfo", lunIndex, useCache); }
	public Map<String, Object> deleteIscsiLun(int lunIndex) throws XmlRpcException { return call("deleteIscsiLun", lunIndex); }
	public Map<String, Object> checkLunHasSyncJob(String naa, boolean useCache) throws XmlRpcException { return call("checkLunHasSyncJob", naa, useCache); }

	// Fibre Channel
	public Map<String, Object> getFcAdapterPortList() throws XmlRpcException { return call("getFcAdapterPortList"); }
	public Map<String, Object> createFcPortGroup(String groupName) throws XmlRpcException { return call("createFcPortGroup", groupName); }
	public Map<String, Object> addFcTargetToGroup(String groupName, String targetWwpn) throws XmlRpcException { return call("addFcTargetToGroup", groupName, targetWwpn); }
	public Map<String, Object> removeFcPortGroup(String groupName) throws XmlRpcException { return call("removeFcPortGroup", groupName); }
	public Map<String, Object> createFcBlockBasedLun(int lunAllocate, String lunName, int lunSize, String poolId, String sectorSize, int ssdCache, int compress, int dedup) throws XmlRpcException { return call("createFcBlockBasedLun", lunAllocate, lunName, lunSize, poolId, sectorSize, ssdCache, compress, dedup); }
	public Map<String, Object> createFileBasedLun(int lunAllocate, String lunName, int lunSize, String volPath) throws XmlRpcException { return call("createFileBasedLun", lunAllocate, lunName, lunSize, volPath); }
	public Map<String, Object> addLunFcAcl(String lunName, String initiatorWwpn) throws XmlRpcException { return call("addLunFcAcl", lunName, initiatorWwpn); }
	public Map<String, Object> mapLunToFcGroup(String lunName, String groupName) throws XmlRpcException { return call("mapLunToFcGroup", lunName, groupName); }
	public Map<String, Object> editFcLunStatus(String lunName, String groupName, boolean enabled) throws XmlRpcException { return call("editFcLunStatus", lunName, groupName, enabled); }
	public Map<String, Object> unmapLunFromFcGroup(String lunName, String groupName) throws XmlRpcException { return call("unmapLunFromFcGroup", lunName, groupName); }

	// QoS
	public Map<String, Object> createQoSPolicy(String policyName, int weight, String ioType, int ioMax, int ioMin, int ioBurst, int ioBurstTime) throws XmlRpcException { return call("createQoSPolicy", policyName, weight, ioType, ioMax, ioMin, ioBurst, ioBurstTime); }
	/**
	 * Takes the same parameters as createQoSPolicy; only the remote method name differs.
	 */
	public Map<String, Object> modifyQoSPolicy(String policyName, int weight, String ioType, int ioMax, int ioMin, int ioBurst, int ioBurstTime) throws XmlRpcException { return call("modifyQoSPolicy", policyName, weight, ioType, ioMax, ioMin, ioBurst, ioBurstTime); }
	public Map<String, Object> deleteQoSPolicy(String name) throws XmlRpcException { return call("deleteQoSPolicy", name); }
	public Map<String, Object> createQoSGroup(String groupName, String poolId, String type, String memberName, String policyName) throws XmlRpcException { return call("createQoSGroup", groupName, poolId, type, memberName, policyName); }
	public Map<String, Object> deleteQoSGroup(String name) throws XmlRpcException { return call("deleteQoSGroup", name); }
	public Map<String, Object> getQosInfo() throws XmlRpcException { return call("getQosInfo"); }
}
