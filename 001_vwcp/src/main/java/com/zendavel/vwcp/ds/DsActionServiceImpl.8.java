package com.zendavel.vwcp.ds;

import com.zendavel.qapi.client.QRemoteApiClient;
import com.zendavel.vsclient.util.vsphere.VsDatastore;
import com.zendavel.vsclient.util.vsphere.VsHostSystem;
import com.zendavel.vsclient.util.vsphere.VsRemoteFc;
import com.zendavel.vsclient.util.vsphere.VsRemoteIscsi;
import com.zendavel.vsclient.util.vsphere.VsRemoteNas;
import com.zendavel.vsclient.util.vsphere.VsRemoteNfs;
import com.zendavel.vsclient.util.vsphere.VsUtil;
import com.zendavel.vsclient.util.vsphere.VsVirtualMachine;
import com.zendavel.vwcp.db.DatabaseCtrl;
import com.zendavel.vwcp.nas.NasModel;
import com.zendavel.vwcp.nas.NasStore;
import com.zendavel.vwcp.util.VSphereUtil;
import com.vmware.vim25.HostFibreChannelHba;
import com.vmware.vim25.ManagedObjectReference;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import qnap3.remoteAPI.xmlRpcClient.QRemoteApiClient3;

/**
 * Datastore action service: datastore listings, host and HBA queries,
 * VVol and FC target lookups, and QoS/SIOC settings.
 */
public class DsActionServiceImpl implements DsActionService {
	
	private final NasStore _nasStore;
	
	private final DsStore _dsStore;
	
	private final QoSStore _qosStore;

	private final VSphereUtil _vsUtil;
	
	@Override
	public Boolean hasMountedHost(Object uiResourceRef, List<String> dsMorList) throws Exception {

		Boolean result = false;

		for (String dsMor : dsMorList) {

			VsDatastore ds = _vsUtil.getDatastoreByDsMorValue(uiResourceRef, dsMor);

			// Only VMFS datastores count. The first one with any mounted host ends the search with
			// true, and an empty dsMorList gives false.
			if (!ds.getType().toString().equals("VMFS"))
				continue;
			
			List<VsHostSystem> hsList = ds.getMountedHostList();
			if (hsList.size() != 0) {
				result = true;
				break;
			}

		}

		return result;
	}
	
	@Override
	public Map<String, Object> getConnectableHostSystemListByRef(Object dsRef) throws Exception {

		List<VsHostSystem> hsList = _vsUtil.getAllHostsystemByRef(dsRef);
		List<VsHostSystem> mountedHsList = _vsUtil.getMountedHostSystemListByDsRef(dsRef);
		VsDatastore ds = _vsUtil.getDatastoreByRef(dsRef);
		String dsType = ds.getType().toString();

		for (VsHostSystem mountedHs : mountedHsList) {

			String morValue = mountedHs.getVimMor().getValue();

			for (VsHostSystem hs : hsList) {

				if (morValue.equals(hs.getVimMor().getValue())) {
					// Removing from the list being iterated is only safe because of the break
					// right after it. Without the break the next iteration throws
					// ConcurrentModificationException. Only the first host with a matching MOR
					// value is removed.
					hsList.remove(hs);
					break;
				}
			}
		}

		Map<String, String> hss = new HashMap<String, String>();

		for (VsHostSystem hs : hsList) {

			if (!hs.isConnected())
				continue;

			String hsVersion = hs.getHsVersion();

			if (dsType.equals("NFS41")) {

				// NFS 4.1 datastores are offered only to hosts whose version string sorts at or
				// above "6.0.0".
				if (hsVersion.compareTo("6.0.0") < 0)
					continue;
			}

			String hsMorValue = hs.getVimMor().getValue();
			// Keyed by host name, so two hosts with the same name leave only the last one.
			hss.put(hs.getName(), hsMorValue);
		}

		Map<String, Object> result = new HashMap<String, Object>();
		result.put("hostsystem", hss);
		return result;
	}

	@Override
	public Map<String, Object> getExistingDatastoreListByRef(Object hsRef) throws Exception {
		VsHostSystem hs = _vsUtil.getHostsystemByRef(hsRef);
		return getConnectableDatastoreListByHsMorValue(hs.getVimMor().getValue(), hsRef);
	}
	
	@Override
	public Map<String, Object> getConnectableDatastoreListByHsMorValue(String hsMorValue, Object ref) throws Exception {
		
		List<VsDatastore> vCenterDsList = _vsUtil.getAllDatastores();
		List<VsDatastore> dsList = _vsUtil.getDsList(ref);

		List<VsDatastore> exceptDsList = new ArrayList<VsDatastore>(); // vCenterDs - dsList

		VsHostSystem selectedHs = _vsUtil.getHostSystemByHsMorValue(ref, hsMorValue);
		String hsVersion = selectedHs.getHsVersion();

		for (VsDatastore sysDs : vCenterDsList) {

			boolean found = false;

			for (VsDatastore vds : dsList) {

				// No break here, so every UID in dsList is compared. Duplicates in dsList do not
				// change the outcome.
				if (sysDs.getUID().equals(vds.getUID()))
					found = true;
			}

			if (!found)
				exceptDsList.add(sysDs);
		}

		found_dsList: for (VsDatastore ds : exceptDsList) {

			// VMFS datastores are skipped when mounted, and other types are skipped when their
			// type is Unknow. So this adds unmounted VMFS and every known non-VMFS type, and then
			// only if it is not mounted on the selected host.
			if (!(ds.getType() == VsUtil.DsType.VMFS ? ds.isMounted() : ds.getType() == VsUtil.DsType.Unknow)) {
				
				if (!ds.isMountedOnHost(selectedHs))
					dsList.add(ds);
			}

			else
				continue found_dsList;
		}
		
		List<VsDatastore> qnapDsList = new ArrayList<VsDatastore>();

		found_dsList: for (VsDatastore ds : dsList) {

			List<VsRemoteNas> remoteNasList = ds.getRemoteNasList();

			// Datastores without remote NAS backing are skipped. Only the first remote NAS decides
			// whether the datastore belongs to a registered NAS.
			if (remoteNasList.size() == 0)
				continue;
			
			if (ds.getType() == VsUtil.DsType.NFS41) {
				
				// The same version rule as for hosts: NFS 4.1 datastores are hidden from hosts
				// whose version sorts below "6.0.0".
				if(hsVersion.compareTo("6.0.0") < 0)
					continue found_dsList;
			}

			VsRemoteNas remoteNas = remoteNasList.get(0);
			// Datastores whose backing does not resolve to a registered NAS are not offered.
			NasModel nas = _nasStore.getNasByRemoteNas(remoteNas);

			if (nas == null)
				continue found_dsList;

			qnapDsList.add(ds);
		}
		
		// Datastores already mounted on the selected host are dropped from the offer.
		List<VsDatastore> mountedDsList = _vsUtil.getMountedDatastoreListByHsMorValue(hsMorValue, ref);
		
		for (VsDatastore mountedDs : mountedDsList) {
			for (VsDatastore ds : qnapDsList) {
				
				if (mountedDs.getVimMor().getValue().equals(ds.getVimMor().getValue())) {
					// The break must directly follow remove(), or the for-each iterator throws
					// ConcurrentModificationException.
					qnapDsList.remove(ds);
					break;
				}
			}
		}

		Map<String, Object> dss = new HashMap<String, Object>();

		for (VsDatastore vds : qnapDsList) {

			List<String> dsPros = new ArrayList<String>();
			// Slot 0 is the MOR value and slot 1 is the type name, keyed by datastore name.
			dsPros.add(0, vds.getVimMor().getValue());
			dsPros.add(1, vds.getType().toString());
			dss.put(vds.getName(), dsPros);
		}
		
		List<DsModel> nfsDsList = new ArrayList<DsModel>();
	
		List<DsModel> nfs3DsList = _dsStore.getDsList("NFS");
		List<DsModel> nfs41DsList = _dsStore.getDsList("NFS41");
		
		nfsDsList.addAll(nfs3DsList);
		nfsDsList.addAll(nfs41DsList);
		
		List<DsModel> vvolDsList = _dsStore.getDsList("VVOL");
		List<String> checkedNasOnlineLiist = new ArrayList<String>();
		
		for (DsModel dsModel : nfsDsList) {
			
			List<String> dsPros = new ArrayList<String>();
			
			// Only database records marked Disconnected are offered, and only if their server IP
			// maps to a known NAS.
			if (dsModel.getConnectedStatus().equals("Disconnected")) {
				
				NasModel nas = _nasStore.getNasByIp(dsModel.getServer());
				
				if (nas == null)
					continue;

				if (dsModel.getDsType().equals("NFS41")) {
					
					if(hsVersion.compareTo("6.0.0") < 0)
						continue;
					else {
					
						// The first disconnected record seen for a server calls isOnline(false)
						// and later ones call isOnline(true). This list is shared with the VVOL
						// loop below, so a VVOL record on a server already checked here gets
						// isOnline(true). A server is added after its first check even when it is
						// reported offline.
						if (!checkedNasOnlineLiist.contains(dsModel.getServer())) {

							if (nas.isOnline(false)) {

								// These records carry no MOR value here. Slot 0 holds null so the
								// type keeps index 1, matching the vCenter entries.
								dsPros.add(0, null);

								if(dsModel.getDsType().equals("NFS"))
									dsPros.add(1, "NFS");
								else
									dsPros.add(1, "NFS41");
									
								// Entries are keyed by datastore name, so a database record with
								// the same name as a vCenter datastore replaces that entry.
								dss.put(dsModel.getDsName(), dsPros);
							}

							checkedNasOnlineLiist.add(dsModel.getServer());
						} else {

							if (nas.isOnline(true)) {
								dsPros.add(0, null);
								if(dsModel.getDsType().equals("NFS"))
									dsPros.add(1, "NFS");
								else
									dsPros.add(1, "NFS41");
								dss.put(dsModel.getDsName(), dsPros);
							}
						}
					}
					
				}else{
					
					if (!checkedNasOnlineLiist.contains(dsModel.getServer())) {

						if (nas.isOnline(false)) {

							dsPros.add(0, null);

							if(dsModel.getDsType().equals("NFS"))
								dsPros.add(1, "NFS");
							else
								dsPros.add(1, "NFS41");
								
							dss.put(dsModel.getDsName(), dsPros);
						}

						checkedNasOnlineLiist.add(dsModel.getServer());
					} else {

						if (nas.isOnline(true)) {
							dsPros.add(0, null);
							if(dsModel.getDsType().equals("NFS"))
								dsPros.add(1, "NFS");
							else
								dsPros.add(1, "NFS41");
							dss.put(dsModel.getDsName(), dsPros);
						}
					}
				}
			}
		}
		
		for (DsModel dsModel : vvolDsList) {

			List<String> dsPros = new ArrayList<String>();

			if (dsModel.getConnectedStatus().equals("Disconnected")) {

				NasModel nas = _nasStore.getNasByIp(dsModel.getServer());

				if (nas == null)
					continue;

				if (!checkedNasOnlineLiist.contains(dsModel.getServer())) {

					if (nas.isOnline(false)) {

						dsPros.add(0, null);
						dsPros.add(1, "VVOL");
						dss.put(dsModel.getDsName(), dsPros);
					}

					checkedNasOnlineLiist.add(dsModel.getServer());
				} else {

					if (nas.isOnline(true)) {
						dsPros.add(0, null);
						dsPros.add(1, "VVOL");
						dss.put(dsModel.getDsName(), dsPros);
					}
				}
			}
		}

		Map<String, Object> result = new HashMap<String, Object>();
		result.put("datastores", dss);
		return result;
	}

	@Override
	public Map<String, Object> getDisconnectableDatastoreListByRef(Object ref) throws Exception {
		List<VsDatastore> mountedDsList = _vsUtil.getMountedDatastoreListByHsRef(ref);
		List<VsDatastore> qnapDsList = new ArrayList<VsDatastore>();

		for (VsDatastore mountedDs : mountedDsList) {

			List<VsRemoteNas> remoteNasList = mountedDs.getRemoteNasList();

			if (remoteNasList.size() == 0)
				continue;

			VsRemoteNas remoteNas = remoteNasList.get(0);

			NasModel nas = _nasStore.getNasByRemoteNas(remoteNas);
			
			if (nas != null) {
				qnapDsList.add(mountedDs);
			}
		}

		Map<String, Object> dss = new HashMap<String, Object>();
		for (VsDatastore vds : qnapDsList) {
			List<String> dsPros = new ArrayList<String>();
			// add(int, E) throws IndexOutOfBoundsException unless the index is at most the current
			// size. So DS_MOR_VALUE must be 0 and DS_TYPE 0 or 1.
			dsPros.add(DsDestroyInfo.DS_MOR_VALUE, vds.getVimMor().getValue());
			dsPros.add(DsDestroyInfo.DS_TYPE, vds.getType().toString());
			dss.put(vds.getName(), dsPros);
		}
		Map<String, Object> result = new HashMap<String, Object>();
		result.put("datastores", dss);
		return result;
	}
	
	@Override
	public Map<String, Object> getDsList(DsDestroyInfo ds) throws Exception {
		
		List<VsDatastore> dsList = _vsUtil.getDsList(ds.uiResourceRef);
		
		Map<String, Object> dss = new HashMap<String, Object>();

		for (VsDatastore vds : dsList) {

			if (!_isManagedByPlugin(vds))
				continue;

			List<String> dsPros = new ArrayList<String>();
			dsPros.add(DsDestroyInfo.DS_MOR_VALUE, vds.getVimMor().getValue());
			dsPros.add(DsDestroyInfo.DS_TYPE, vds.getType().toString());
			dss.put(vds.getName(), dsPros);
		}

		Map<String, Object> result = new HashMap<String, Object>();
		result.put("datastores", dss);
		return result;
	}

	@Override
	public Map<String, Object> getDestroyDsList(DsDestroyInfo ds) throws Exception {
		
		List<VsDatastore> dsList = _vsUtil.getDsList(ds.uiResourceRef);

		Map<String, Object> dss = new HashMap<String, Object>();

		for (VsDatastore vds : dsList) {
			
			if (!_isManagedByPlugin(vds))
				continue;
			
			List<String> dsPros = new ArrayList<String>();
			dsPros.add(DsDestroyInfo.DS_MOR_VALUE, vds.getVimMor().getValue());
			dsPros.add(DsDestroyInfo.DS_TYPE, vds.getType().toString());
			dss.put(vds.getName(), dsPros);
		}

		Map<String, Object> result = new HashMap<String, Object>();
		result.put("datastores", dss);
		return result;
	}
	
	@Override
	public Map<String, Object> getVmListByDsMorValue(DsDestroyInfo ds) throws Exception {

		// The looked-up MOR value is written back into the caller's object, so later use of ds
		// sees it.
		if(ds.dsMorValue == null)
			ds.dsMorValue = _vsUtil.getDatastoreByRef(ds.uiResourceRef).getVimMor().getValue();
		
		List<VsVirtualMachine> vmList = _vsUtil.getVmsByDsMorValue(ds.uiResourceRef, ds.dsMorValue);

		Map<String, Object> vsvms = new HashMap<String, Object>();
		for (VsVirtualMachine vm : vmList) {
			Map<String, String> vmInfo = new HashMap<String, String>();
			vmInfo.put("hostName", vm.getHostSystem().getName());
			vmInfo.put("vmMorValue", vm.getVimMor().getValue());
			vmInfo.put("powerState", ConvertToVmPowerStateString(vm.getPowerState().value()));
			vsvms.put(vm.getName(), vmInfo);
		}

		Map<String, Object> result = new HashMap<String, Object>();
		result.put("vms", vsvms);
		return result;
	}
	
	/**
	 * A null powerState makes the switch throw NullPointerException. Unlisted states map to
	 * "Unknow".
	 */
	public String ConvertToVmPowerStateString(String powerState) {

		switch (powerState) {

		case "poweredOn":
			return "Power On";

		case "poweredOff":
			return "Power Off";

		case "suspended":
			return "Suspended";

		default:
			return "Unknow";
		}
	}
	
	@Override
	public Map<String, String> getDatastoreProps(DsDestroyInfo ds) throws Exception {
		return _vsUtil.getDatastoreProps(ds.uiResourceRef);
	}

	@Override
	public Map<String, String> getHsName(DsCreationInfo ds) throws Exception {
		
		VsHostSystem vhs = _vsUtil.getHostsystemByRef(ds.uiResourceRef);
		
		Map<String, String> result = new HashMap<String, String>();
		
		String hsName = vhs.getName();
		result.put("hs", hsName);
		
		return result;
	}
	
	@Override
	public Map<String, Object> getHsVersion(DsCreationInfo ds) throws Exception {
		Map<String, Object> result = new HashMap<String, Object>();
		result.put("hsVersion", _vsUtil.getHsVersion(ds));
		return result;
	}	
	
	@Override
	public Boolean isHsConnected(Object uiResourceRef) throws Exception {
		
		VsHostSystem vhs = _vsUtil.getHostsystemByRef(uiResourceRef);
		
		boolean bConnected = vhs.isConnected();
				
		return bConnected;
	}	
	
	@Override
	public Map<String, Object> getHsList(DsCreationInfo ds) throws Exception {
			
		List<VsHostSystem> hsList = _vsUtil.getHsList(ds.uiResourceRef);

		Map<String, String> vshss = new HashMap<String, String>();

		for (VsHostSystem hs : hsList) {

			if (hs.isConnected()) {
				vshss.put(hs.getName(), hs.getVimMor().getValue());
			}
		}

		Map<String, Object> result = new HashMap<String, Object>();
		result.put("hss", vshss);
		return result;
	}
		
	public List<VsHostSystem> getHsList(Object uiResourceRef) throws Exception {
			
		List<VsHostSystem> hsList = _vsUtil.getHsList(uiResourceRef);
		
		return hsList;
	}

	@Override
	public Map<String, Object> getHbaList(DsCreationInfo ds) throws Exception {
		Map<String, Object> result = new HashMap<String, Object>();

		result.put("hbas", _vsUtil.getHbaList(ds));

		return result;
	}

	@Override
	public Map<String, Object> getFcHbaList(Object targetRef) throws Exception {
		List<VsHostSystem> hosts = null;
		// For a datastore, only hosts that are connected and do not yet mount it are queried. For
		// any other object, all hosts from the reference are queried.
		if (_vsUtil.getObjTypeByRef(targetRef).equals("Datastore")) {
			@SuppressWarnings("unchecked")
			Map<String, String> hostMor = (Map<String, String>) getConnectableHostSystemListByRef(targetRef).get("hostsystem");
			hosts= _vsUtil.gethosts(targetRef, hostMor.values().toArray(new String[0]));
		}else{
			hosts= _vsUtil.gethosts(targetRef);
		}

		Map<String, Object> result = new HashMap<String, Object>();
		for (VsHostSystem host : hosts) {
			List<String> wwpnList = new ArrayList<String>();
			for (HostFibreChannelHba hba : host.getFibreChannelHbaList()) {
				// Unbound HBAs are left out of the WWPN list.
				if(hba.getStatus().equals("unbound"))
					continue;
				wwpnList.add(_vsUtil.wwpnLongToString(hba.getPortWorldWideName()));
			}
			
			result.put(host.getName(), wwpnList);
		}

		return result;
	}
	
	private List<String> getTargetWwpns(String initiatorWwpn, NasModel nas) throws Exception {
		
		QRemoteApiClient qapi = nas.getQRemoteApiClient();
		
		Map<String, Object> result = qapi.getFcAdapterPortList();
		
		// A non-zero resultCode aborts the lookup. A missing resultCode fails on unboxing.
		if ((Integer) result.get("resultCode") != 0)
			throw new Exception("Fail to get NAS adapter port list.");
		
		Object[] adapterPortList = (Object[]) result.get("fcAdapterPortList");
		
		List<String> targetWwpns = new ArrayList<String>();
		
		for (Object portData : adapterPortList) {
			
			@SuppressWarnings("unchecked")
			Map<String, Object> port = (Map<String, Object>) portData;
			
			int status = (Integer)port.get("Status");
			
			// Only ports reporting Status 1 are checked. Each such port adds its own WWPN at most
			// once, when the initiator is among its connected WWPNs.
			if (status == 1) {
				
				Object[] connectedWwpns = (Object[])port.get("connectedWwpns");
				
				found: for (Object wwpn : connectedWwpns) {
					
					if (initiatorWwpn.equals(wwpn)) {	
						targetWwpns.add((String)port.get("Wwpn"));
						break found;
					}
				}
			}
		}
		
		return targetWwpns;
	}
	
	@Override
	public List<String> getTargetWwpns(String initiatorWwpn, String nasIp) throws Exception {
		
		NasModel nas = _nasStore.getNasByIp(nasIp);
		
		return getTargetWwpns(initiatorWwpn, nas);
	}
	
	@Override
	public List<String> getTargetWwpns(String initiatorWwpn, String moid, Object uiResourceRef) throws Exception {
		
		ManagedObjectReference mor = new ManagedObjectReference();
		mor.setType("Datastore");
		mor.setValue(moid);
		
		String serverGuid = _vsUtil.getVimObjRefService().getServerGuid(uiResourceRef);
		VsUtil vsClientUtil = _vsUtil.getVsUtil(serverGuid);
		VsDatastore datastoreMor = vsClientUtil.createDatastore(mor);
		
		List<String> naas = datastoreMor.getFcPartitionDiskNames();
		
		// The first NAA decides which NAS is used. An empty list throws IndexOutOfBoundsException.
		NasModel nas = _nasStore.getNasByLunNaa(naas.get(0));
		
		return getTargetWwpns(initiatorWwpn, nas);
	}
	
	@Override
	public Map<String, Object> getHbaListByRef(Object dsRef) throws Exception {
		Map<String, Object> result = new HashMap<String, Object>();
		result.put("hbas", _vsUtil.getHbaList(dsRef));
		return result;
	}
	
	@Override
	public Map<String, Object> getHbaListByHsMorValue(DsConnectionInfo ds) throws Exception {
		Map<String, Object> result = new HashMap<String, Object>();
		result.put("hbas", (_vsUtil.getHbaList(ds)));
		return result;
	}
	
	@Override
	public Map<String, Object> getCurrentUsingHbaList(DsConnectionInfo ds) throws Exception{
		Map<String, Object> result = new HashMap<String, Object>();
		result.put("remoteIscsi", (_vsUtil.getCurrentUsingHbaList(ds)));
		return result;
	}

	@Override
	public Map<String, Object> checkVVolSupport(DsCreationInfo ds) throws Exception {
		return _vsUtil.checkVVolSupport(ds.uiResourceRef);
	}
	
	@Override
	public Map<String, String> getStorageContainerName(String nasIp, String containerId) throws Exception {
		try {
			// For a comma-separated list of IPs only the first entry is used.
			nasIp = nasIp.split(",")[0];
			NasModel nas = _nasStore.getNasByIp(nasIp);
			if (nas == null)
				return null;

			String containerName = "";
			QRemoteApiClient3 client3 = nas.getQRemoteApiClient3();
			Map<String, Object> storageContainer = client3.vasaGetStorageContainers(new String[] { containerId }, false);
			Object[] containers = (Object[]) storageContainer.get("containers");
			// If several containers come back, the last name wins. If none come back, the name
			// stays an empty string.
			for (Object container : containers) {
				@SuppressWarnings("unchecked")
				Map<String, Object> containerMap = (Map<String, Object>) container;
				containerName = containerMap.get("name").toString();
			}

			Map<String, String> result = new HashMap<String, String>();
			result.put("containerName", containerName);
			return result;
		} catch (Exception e) {
			// Every failure, including an unknown NAS, ends in a null return rather than an
			// exception.
			e.printStackTrace();
			return null;
		}
	}
	
	@Override
	public Map<String, Object> getQoSPolicyByRef(Map<String, Object> getQosInfoResult, String dsUid, String server) throws Exception {

		Map<String, Object> result = new HashMap<String, Object>();
		VsDatastore ds = null;
		int qosStatus = -1;
		// On any exception the result holds only isQosEnable. It stays -1 unless the NAS reply was
		// read before the failure.
		try {
			DsRecord dsRecord = _dsStore.getDsRecordByDsUid(dsUid);
			List<VsDatastore> vCenterDsList = _vsUtil.getAllDatastores();
			for (VsDatastore vCenterDs : vCenterDsList) {
				if (vCenterDs.getUID().equals(dsRecord.getVsDsUid())) {
					ds = vCenterDs;
					break;
				}
			}
			QoSModel qos = _qosStore.getQoSByDsUid(ds.getUID());

			qosStatus = (Integer)getQosInfoResult.get("isQosEnable");
			Object[] qosPolicyList = (Object[]) getQosInfoResult.get("qosPolicyList");
			
			for(Object qosPolicyObj: qosPolicyList){
				Map<String, Object> qosPolicyStruct = (Map<String, Object>) qosPolicyObj;
				String qosName = (String) qosPolicyStruct.get("policyName");
				// The policy is matched by name against the QoS stored for the datastore, and the
				// first match wins.
				if(qos.getQoSName().equals(qosName)){
					result.put("qos", qosPolicyObj);
					break;
				}
			}
			

		} catch (Exception e) {

		}
		result.put("isQosEnable", qosStatus);

		return result;
	}

	@Override
	public Map<String, Object> getSIOCInfo(String dsUid) throws Exception {

		DsRecord dsRecord = _dsStore.getDsRecordByDsUid(dsUid);
		List<VsDatastore> vCenterDsList = _vsUtil.getAllDatastores();
		VsDatastore ds = null;
		for (VsDatastore vCenterDs : vCenterDsList) {
			if (vCenterDs.getUID().equals(dsRecord.getVsDsUid())) {
				ds = vCenterDs;
				break;
			}
		}
		QoSModel qos = _qosStore.getQoSByDsUid(ds.getUID());

		Map<String, Object> result = new HashMap<String, Object>();
		result.put("SIOCEnable", qos.getQoSSIOCEnable());
		result.put("Limits", qos.getLimits());
		result.put("Shares", qos.getshares());

		return result;
	}

	@Override
	public Boolean ModifyQoS(QoSModel qosModel) throws Exception {

		// The order is database update, SIOC toggle, NAS policy change, then save. An exception at
		// any step returns false, and steps already done are not undone.
		try {
			QoSModel qos = _qosStore.getQoSByQoSName(qosModel.getQoSName());
			// The stored record with the same QoS name supplies the datastore UID. If there is no
			// such record, the NullPointerException is caught and false is returned.
			qosModel.setDsUid(qos.getDsUid());

			_qosStore.upDateQoS(qosModel);

			List<VsDatastore> datastoreList = _vsUtil.getAllDatastores();
			for(VsDatastore datastore:datastoreList){
				// Every vCenter datastore whose UID matches gets the same SIOC setting.
				if(datastore.getUID().equals(qos.getDsUid())){
					if(qosModel.getQoSSIOCEnable())
						datastore.enableSIOC();
					else
						datastore.disableSIOC();
				}
			}

			NasModel nas = _nasStore.getNasModelByDataPortIP(qosModel.getServer());
			QRemoteApiClient client = nas.getQRemoteApiClient();
			client.modifyQoSPolicy(qosModel.getQoSName(), qosModel.getWeight(), qosModel.getIOType(), qosModel.getIOMax(), qosModel.getIOMin(), qosModel.getIOBurst(), qosModel.getIOBurstTime());

			DatabaseCtrl dbCtrl = DatabaseCtrl.getInstance();
			// Persisting happens only after the NAS accepted the policy change.
			dbCtrl.save(true);

			return true;
		} catch (Exception e) {
			return false;
		}
	}
	
	@Override
	public int getDatastoreProtocolType(Object uiResourceRef, String datastoreMoid){
		
		VsDatastore datastore = _vsUtil.getDatastoreByDsMorValue(uiResourceRef, datastoreMoid);
		
		// Only the first remote NAS is inspected, and an empty list throws
		// IndexOutOfBoundsException. The codes are 0 iSCSI, 1 FC, 2 NFS and -1 for anything else.
		VsRemoteNas remoteNas = datastore.getRemoteNasList().get(0);
		
		if (remoteNas instanceof VsRemoteIscsi)
			return 0;
		
		if (remoteNas instanceof VsRemoteFc)
			return 1;
		
		if (remoteNas instanceof VsRemoteNfs)
			return 2;
		
		return -1;
	}
}
