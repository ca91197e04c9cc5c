package com.zendavel.vwcp.util;

import com.vmware.vim25.HostFibreChannelHba;
import com.vmware.vim25.HostInternetScsiHba;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vise.vim.data.VimObjectReferenceService;
import com.zendavel.vsclient.util.vsphere.VsDatastore;
import com.zendavel.vsclient.util.vsphere.VsHostSystem;
import com.zendavel.vsclient.util.vsphere.VsRemoteIscsi;
import com.zendavel.vsclient.util.vsphere.VsRemoteNas;
import com.zendavel.vsclient.util.vsphere.VsTask;
import com.zendavel.vsclient.util.vsphere.VsUtil;
import com.zendavel.vsclient.util.vsphere.VsVirtualMachine;
import com.zendavel.vwcp.ds.DsConnectionInfo;
import com.zendavel.vwcp.ds.DsCreationInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The plug-in's facade over the vCenter client library (VsUtil and the wrappers it creates) and
 * the host's object reference service. One Spring bean, shared by the stores and services; it
 * keeps no state besides the reference service.
 * A UI reference names a vCenter object by type, value and server guid. The server guid picks the
 * VsUtil, and the "scope" of a reference is what VsUtil.getMorList lists under its object: the
 * host itself, the hosts of a cluster or datacenter, the hosts that have a datastore, the host of
 * a VM.
 */
public class VSphereUtil {
	/**
	 * Tries of a rescan or mount that waits for the host, and the pause between two tries.
	 */
	private static final int RETRY_TIMES = 5;
	private static final long RETRY_WAIT_MS = 2000;
	/**
	 * Lowest ESXi major version with vVol support.
	 */
	private static final int VVOL_MAJOR_VERSION = 6;
	private static final int DS_TYPE_NFS41 = 3;
	/**
	 * unregisterVm option that leaves powered-on VMs as they are; any other value powers them off.
	 */
	private static final int VM_KEEP_POWERED_ON = 0;

	private final VimObjectReferenceService _vimObjRefService;

	public VSphereUtil(VimObjectReferenceService vimObjRefService) {
		_vimObjRefService = vimObjRefService;
	}

	/**
	 * The connection to the vCenter of the plug-in's host.
	 */
	public VsUtil getVsUtil() {
		return VsUtil.getInstance();
	}

	/**
	 * The connection to the vCenter with this guid; null gives the default one.
	 */
	public VsUtil getVsUtil(String serverGuid) {
		return VsUtil.getInstance(serverGuid);
	}

	public VimObjectReferenceService getVimObjRefService() {
		return _vimObjRefService;
	}

	public String getUid(Object ref) {
		return _vimObjRefService.getUid(ref);
	}

	/**
	 * The vim25 type of a vCenter reference, e.g. "HostSystem" or "Datastore".
	 */
	public String getObjTypeByRef(Object ref) {
		return _vimObjRefService.getResourceObjectType(ref);
	}

	// ---- tasks ----

	/**
	 * A running task of this kind on the referenced object, in the current session user's name.
	 */
	public VsTask createVsTask(Object uiResourceRef, VsTask.TaskId id) throws Exception {
		return createVsTask(uiResourceRef, _morOf(uiResourceRef), id);
	}

	/**
	 * As above on another entity; the reference only picks the vCenter.
	 */
	public VsTask createVsTask(Object uiResourceRef, ManagedObjectReference entityMor, VsTask.TaskId id) throws Exception {
		VsUtil vsUtil = _vsUtilOf(uiResourceRef);
		return vsUtil.createTask(entityMor, id, vsUtil.getCurrentSessionUserName());
	}

	public void setVsTask(VsTask task, int progress) {
		setVsTask(task, progress, null);
	}

	/**
	 * Progress 0..99, 100 for success, -1 for failure (the message is then the error). A null task
	 * is skipped, and a task that has ended keeps its end state, so callers may report freely.
	 */
	public void setVsTask(VsTask task, int progress, String message) {
		if (task == null) {
			return;
		}

		try {
			task.update(progress, message);
		} catch (RuntimeException e) {
			e.printStackTrace();
		}
	}

	// ---- single objects ----

	public VsHostSystem getHostsystemByRef(Object hsRef) {
		return _vsUtilOf(hsRef).createHostSystem(_morOf(hsRef));
	}

	public VsHostSystem getHostSystemByHsMorValue(Object uiResourceRef, String hsMorValue) {
		return _vsUtilOf(uiResourceRef).createHostSystem(_mor("HostSystem", hsMorValue));
	}

	public VsDatastore getDatastoreByRef(Object dsRef) {
		return _vsUtilOf(dsRef).createDatastore(_morOf(dsRef));
	}

	public VsDatastore getDatastoreByDsMorValue(Object uiResourceRef, String dsMorValue) {
		return _vsUtilOf(uiResourceRef).createDatastore(_mor("Datastore", dsMorValue));
	}

	public VsVirtualMachine getVmByRef(Object vmRef) {
		return _vsUtilOf(vmRef).creatVirtualMachine(_morOf(vmRef));
	}

	/**
	 * The datastore's vSphere uid, the key of its QoS and datastore records.
	 */
	public String getDsUid(Object uiResourceRef, String dsMorValue) {
		return getDatastoreByDsMorValue(uiResourceRef, dsMorValue).getUID();
	}

	/**
	 * The first iSCSI path of the datastore, or null when it has none.
	 */
	public VsRemoteIscsi getFirstRemoteIscsiByDsMorValue(Object uiResourceRef, String dsMorValue) {
		return _firstIscsi(getDatastoreByDsMorValue(uiResourceRef, dsMorValue));
	}

	/**
	 * The same for a VVol datastore, whose paths lead to its protocol endpoint.
	 */
	public VsRemoteIscsi getFirstRemoteIscsiByDsMorValue(Object uiResourceRef, String dsMorValue, String protocolEndpointNaa) {
		VsDatastore ds = getDatastoreByDsMorValue(uiResourceRef, dsMorValue);
		ds.setProtocolEndpointNaa(protocolEndpointNaa);
		ds.setRemoteNasList(null);
		return _firstIscsi(ds);
	}

	public String getHsVersion(DsCreationInfo ds) {
		return getHostsystemByRef(ds.uiResourceRef).getHsVersion();
	}

	/**
	 * Display properties of the datastore, all as text.
	 */
	public Map<String, String> getDatastoreProps(Object dsRef) {
		VsDatastore ds = getDatastoreByRef(dsRef);
		Map<String, String> props = new HashMap<String, String>();
		props.put("dsName", ds.getName());
		props.put("dsTypeText", ds.getType().toString());
		props.put("dsMorValue", ds.getVimMor().getValue());
		props.put("dsUid", ds.getUID());
		props.put("capacity", String.valueOf(ds.getTotalCapacity()));
		props.put("freeSpace", String.valueOf(ds.getFreeCapacity()));
		props.put("accessible", String.valueOf(ds.isAccessible()));
		props.put("mountedHostCnt", String.valueOf(ds.getMountedHostList().size()));
		return props;
	}

	// ---- lists; every list returned is a new one the caller may change ----

	/**
	 * The hosts in scope of the reference.
	 */
	public List<VsHostSystem> getHsList(Object ref) {
		return _hosts(_vsUtilOf(ref), _morOf(ref));
	}

	public List<VsHostSystem> gethosts(Object ref) {
		return getHsList(ref);
	}

	/**
	 * Only the hosts with these MOR values, in the reference's vCenter.
	 */
	public List<VsHostSystem> gethosts(Object ref, String[] hsMorValues) {
		List<VsHostSystem> hosts = new ArrayList<VsHostSystem>();
		for (String hsMorValue : hsMorValues) {
			hosts.add(getHostSystemByHsMorValue(ref, hsMorValue));
		}
		return hosts;
	}

	/**
	 * Every host of the datacenter that holds the referenced object: those that could connect it.
	 */
	public List<VsHostSystem> getAllHostsystemByRef(Object dsRef) {
		VsUtil vsUtil = _vsUtilOf(dsRef);
		return _hosts(vsUtil, _datacenterOf(vsUtil, _morOf(dsRef)));
	}

	/**
	 * The hosts of a cluster or datacenter reference; for any other object, the hosts of the
	 * cluster of its host(s), or else of its datacenter.
	 */
	public List<VsHostSystem> getHostListinDCorCLByRef(Object ref) {
		VsUtil vsUtil = _vsUtilOf(ref);
		ManagedObjectReference container = _morOf(ref);
		String type = container.getType();

		if (!type.equals("Datacenter") && !type.equals("ClusterComputeResource") && !type.equals("Folder")) {
			List<ManagedObjectReference> clusters = _list(vsUtil, container, "ClusterComputeResource");
			container = clusters.isEmpty() ? _datacenterOf(vsUtil, container) : clusters.get(0);
		}
		return _hosts(vsUtil, container);
	}

	public List<VsHostSystem> getMountedHostSystemListByDsRef(Object dsRef) {
		return new ArrayList<VsHostSystem>(getDatastoreByRef(dsRef).getMountedHostList());
	}

	/**
	 * Every datastore of the default vCenter.
	 */
	public List<VsDatastore> getAllDatastores() {
		return _datastores(getVsUtil(), null);
	}

	/**
	 * Every VM of the default vCenter.
	 */
	public List<VsVirtualMachine> getAllVirtualMachines() {
		VsUtil vsUtil = getVsUtil();
		List<VsVirtualMachine> vms = new ArrayList<VsVirtualMachine>();
		for (ManagedObjectReference mor : _list(vsUtil, null, "VirtualMachine")) {
			vms.add(vsUtil.creatVirtualMachine(mor));
		}
		return vms;
	}

	/**
	 * The datastores in scope of the reference; for a host, those it has, mounted or not.
	 */
	public List<VsDatastore> getDsList(Object ref) {
		return _datastores(_vsUtilOf(ref), _morOf(ref));
	}

	public List<VsDatastore> getMountedDatastoreListByHsMorValue(String hsMorValue, Object ref) {
		VsHostSystem hs = getHostSystemByHsMorValue(ref, hsMorValue);
		return _mounted(_vsUtilOf(ref), hs.getVimMor(), Collections.singletonList(hs));
	}

	/**
	 * The datastores mounted on the referenced host (or on any host in scope of the reference).
	 */
	public List<VsDatastore> getMountedDatastoreListByHsRef(Object hsRef) {
		VsUtil vsUtil = _vsUtilOf(hsRef);
		ManagedObjectReference mor = _morOf(hsRef);
		return _mounted(vsUtil, mor, _hosts(vsUtil, mor));
	}

	/**
	 * The datastores mounted on the VM's host.
	 */
	public List<VsDatastore> getDsListByVmRef(Object vmRef) {
		VsHostSystem hs = getVmByRef(vmRef).getHostSystem();
		return _mounted(_vsUtilOf(vmRef), hs.getVimMor(), Collections.singletonList(hs));
	}

	/**
	 * The VMs with files on the datastore that are also in scope of the reference (on its hosts).
	 */
	public List<VsVirtualMachine> getVmsByDsMorValue(Object uiResourceRef, String dsMorValue) {
		VsUtil vsUtil = _vsUtilOf(uiResourceRef);
		List<String> inScope = _values(_list(vsUtil, _morOf(uiResourceRef), "VirtualMachine"));
		List<VsVirtualMachine> vms = new ArrayList<VsVirtualMachine>();

		for (ManagedObjectReference mor : _list(vsUtil, _mor("Datastore", dsMorValue), "VirtualMachine")) {
			if (inScope.contains(mor.getValue())) {
				vms.add(vsUtil.creatVirtualMachine(mor));
			}
		}
		return vms;
	}

	// ---- host adapters and addresses ----

	/**
	 * iSCSI initiator names of the hosts in scope of the reference, each once.
	 */
	public List<String> getInitiatorIqns(Object uiResourceRef) {
		List<String> iqns = new ArrayList<String>();
		for (VsHostSystem hs : getHsList(uiResourceRef)) {
			for (HostInternetScsiHba hba : hs.getIscsiHbaList()) {
				if (!iqns.contains(hba.getIScsiName())) {
					iqns.add(hba.getIScsiName());
				}
			}
		}
		return iqns;
	}

	/**
	 * VMkernel addresses of the hosts that will mount the new datastore (the NFS ACL entries).
	 */
	public List<String> getIpList(DsCreationInfo ds) {
		return _ipList(_targetHosts(ds));
	}

	public List<String> getIpList(DsConnectionInfo ds) {
		return _ipList(_targetHosts(ds));
	}

	/**
	 * The iSCSI adapters of the hosts the new datastore is for, one entry per adapter: "hs" (host
	 * name), "hsMorValue", "hba" (initiator name), "device" and "status".
	 */
	public List<Map<String, String>> getHbaList(DsCreationInfo ds) {
		return _hbaList(_targetHosts(ds));
	}

	public List<Map<String, String>> getHbaList(Object ref) {
		return _hbaList(getHsList(ref));
	}

	public List<Map<String, String>> getHbaList(DsConnectionInfo ds) {
		return _hbaList(_targetHosts(ds));
	}

	/**
	 * The iSCSI paths the host to connect already has to the LUNs of the listed datastores, one
	 * entry per path: "dsName", "hs", "initiator", "remoteHost" and "targetIqn".
	 */
	public List<Map<String, String>> getCurrentUsingHbaList(DsConnectionInfo ds) {
		List<Map<String, String>> paths = new ArrayList<Map<String, String>>();
		if (ds.dsMorValues == null) {
			return paths;
		}

		List<VsHostSystem> hosts = _targetHosts(ds);
		for (String dsMorValue : ds.dsMorValues) {
			if (dsMorValue == null) {
				continue;
			}

			VsDatastore vsDs = getDatastoreByDsMorValue(ds.uiResourceRef, dsMorValue);
			for (VsHostSystem hs : hosts) {
				for (String naa : _lunNaas(vsDs)) {
					for (VsRemoteIscsi remoteIscsi : hs.getRemoteIscsiByNaa(naa)) {
						Map<String, String> path = new HashMap<String, String>();
						path.put("dsName", vsDs.getName());
						path.put("hs", hs.getName());
						path.put("initiator", remoteIscsi.getInitiatorIQN());
						path.put("remoteHost", remoteIscsi.getRemoteHost());
						path.put("targetIqn", remoteIscsi.getTargetIQN());
						paths.add(path);
					}
				}
			}
		}
		return paths;
	}

	/**
	 * "isSupport" is true when every connected host in scope of the reference runs ESXi 6 or
	 * later (and there is one); "hosts" maps each connected host name to its own answer.
	 */
	public Map<String, Object> checkVVolSupport(Object ref) {
		Map<String, Boolean> hosts = new HashMap<String, Boolean>();
		for (VsHostSystem hs : getHsList(ref)) {
			if (hs.isConnected()) {
				hosts.put(hs.getName(), _majorVersion(hs.getHsVersion()) >= VVOL_MAJOR_VERSION);
			}
		}

		Map<String, Object> result = new HashMap<String, Object>();
		result.put("isSupport", !hosts.isEmpty() && !hosts.containsValue(false));
		result.put("hosts", hosts);
		return result;
	}

	/**
	 * Eight lower-case hex bytes joined by ':', e.g. "21:00:00:24:ff:5a:01:10", the form the NAS
	 * reports connected initiators in and VsHostSystem.getFibreChannelHba accepts.
	 */
	public String wwpnLongToString(long wwpn) {
		StringBuilder text = new StringBuilder();
		for (int i = 7; i >= 0; i--) {
			text.append(String.format("%02x", (wwpn >>> (8 * i)) & 0xff));
			if (i > 0) {
				text.append(':');
			}
		}
		return text.toString();
	}

	// ---- datastore actions ----

	/**
	 * True when the datacenter of the new datastore already has a datastore with this name.
	 */
	public boolean isDsNameDuplicate(String dsName, DsCreationInfo ds) {
		VsUtil vsUtil = _vsUtilOf(ds.uiResourceRef);
		for (VsDatastore vsDs : _datastores(vsUtil, _datacenterOf(vsUtil, _morOf(ds.uiResourceRef)))) {
			if (vsDs.getName().equals(dsName)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Mounts the NAS export remotePath of ds.server as datastore ds.dsName (NFS 4.1 for dsType 3,
	 * else NFS 3) on the hosts the creation is for. False, never an exception, on failure.
	 */
	public boolean connectNfsDs(DsCreationInfo ds, String remotePath) {
		String nfsType = ds.dsType == DS_TYPE_NFS41 ? VsUtil.DsType.NFS41.toString() : VsUtil.DsType.NFS.toString();

		try {
			List<VsHostSystem> hosts = _targetHosts(ds);
			for (VsHostSystem hs : hosts) {
				hs.createNasDatastore(Collections.singletonList(ds.server), remotePath, ds.dsName, nfsType);
			}
			return !hosts.isEmpty();
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Mounts an existing export on one host. Each remoteNasList entry holds a data port's IPv4 and
	 * IPv6 address (either may be empty); NFS uses the first address, NFS41 all of them.
	 */
	public boolean connectNfsDs(Object uiResourceRef, String hsMorValue, List<String[]> remoteNasList,
			String dsName, String sharePath, String dsType) {
		List<String> servers = new ArrayList<String>();
		for (String[] addresses : remoteNasList) {
			for (String address : addresses) {
				if (address != null && !address.isEmpty() && !servers.contains(address)) {
					servers.add(address);
				}
			}
		}
		if (servers.isEmpty()) {
			return false;
		}

		try {
			getHostSystemByHsMorValue(uiResourceRef, hsMorValue).createNasDatastore(servers, sharePath, dsName, dsType);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Rescans the initiator's adapter until the host has a path to the target at remoteHost. False
	 * after the last try, or when the host has no such initiator.
	 */
	public boolean _rescanHbaUntilPathActive(VsHostSystem hs, String remoteHost, String targetIqn, String initiatorIqn) {
		return _rescanHbaUntilPathActive(hs, Collections.singletonList(remoteHost), targetIqn, initiatorIqn);
	}

	/**
	 * The same, until there is a path to the target at every one of the addresses.
	 */
	public boolean _rescanHbaUntilPathActive(VsHostSystem hs, List<String> remoteHosts, String targetIqn, String initiatorIqn) {
		try {
			String device = _iscsiDevice(hs, initiatorIqn);
			if (device == null) {
				return false;
			}

			for (int i = 0; i < RETRY_TIMES; i++) {
				if (i > 0) {
					Thread.sleep(RETRY_WAIT_MS);
				}
				hs.rescanHba(device);

				boolean active = true;
				for (String remoteHost : remoteHosts) {
					active = active && hs.GetIscsiPathName(remoteHost, targetIqn) != null;
				}
				if (active) {
					return true;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Mounts the VMFS datastore on the host through the iSCSI initiator, rescanning between tries
	 * (and before the first when the LUN was just attached). While CHAP changes, the mount also
	 * needs a path through that initiator.
	 */
	public boolean _retryMountDsToHs(VsHostSystem hs, VsDatastore ds, String initiatorIqn, boolean lunJustAttached, Boolean changeChap) {
		String pathInitiator = Boolean.TRUE.equals(changeChap) ? initiatorIqn : null;
		return _mountWithRetry(hs, ds, _iscsiDevice(hs, initiatorIqn), pathInitiator, lunJustAttached);
	}

	/**
	 * The same through an FC initiator, given by its WWPN.
	 */
	public boolean _retryMountDsToHs(VsHostSystem hs, VsDatastore ds, String initiatorWwpn, boolean lunJustAttached) {
		return _mountWithRetry(hs, ds, _fcDevice(hs, initiatorWwpn), null, lunJustAttached);
	}

	/**
	 * After a mount during a CHAP change: true once the datastore is mounted on the host and its
	 * LUN is reached through this initiator, mounting and rescanning again while it is not.
	 */
	public boolean _checkDsMountOnHs(VsHostSystem hs, VsDatastore ds, String initiatorIqn) {
		return _mountWithRetry(hs, ds, _iscsiDevice(hs, initiatorIqn), initiatorIqn, false);
	}

	/**
	 * Removes, on the hosts in scope of the reference, the static targets of their iSCSI paths to
	 * the datastore's LUN. False when the datastore is unknown or a removal fails.
	 */
	public boolean removeIscsiTarget(Object uiResourceRef, String dsMorValue) {
		try {
			return _removeIscsiTargets(uiResourceRef, getDatastoreByDsMorValue(uiResourceRef, dsMorValue).getScsiDiskNames());
		} catch (RuntimeException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * The same for a VVol datastore, whose paths lead to the protocol endpoint (the datastore's
	 * own when protocolEndpointNaa is null).
	 */
	public boolean removeIscsiTarget(Object uiResourceRef, String dsMorValue, String protocolEndpointNaa) {
		try {
			List<String> naas = protocolEndpointNaa != null ? Collections.singletonList(protocolEndpointNaa)
					: getDatastoreByDsMorValue(uiResourceRef, dsMorValue).getProtocolEndpointNaa();
			return _removeIscsiTargets(uiResourceRef, naas);
		} catch (RuntimeException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Rescans every adapter of the connected hosts in scope of the reference. The datastore is the
	 * one the rescan is for; it may be gone already, so the hosts come from the reference only.
	 * Failures are printed, not passed on.
	 */
	public void rescanHba(Object uiResourceRef, String dsMorValue) {
		_rescan(uiResourceRef, false);
	}

	/**
	 * The same for VMFS volumes.
	 */
	public void rescanVmfs(Object uiResourceRef, String dsMorValue) {
		_rescan(uiResourceRef, true);
	}

	/**
	 * Disconnect: on the hosts in scope of the reference that have the datastore mounted, a VMFS
	 * volume is unmounted (the host keeps it, unmounted), an NFS or VVol datastore removed.
	 */
	public boolean unmountDatastore(Object uiResourceRef, String dsMorValue) {
		return _unmount(uiResourceRef, dsMorValue, false);
	}

	/**
	 * Destroy: as unmountDatastore, and the LUN of a VMFS datastore is also detached on every host
	 * in scope that has the datastore, mounted or not.
	 */
	public boolean unmountAllHosts(Object uiResourceRef, String dsMorValue) {
		return _unmount(uiResourceRef, dsMorValue, true);
	}

	/**
	 * True when no host outside the scope of the reference has the datastore mounted (or vCenter
	 * no longer knows it), so its storage on the NAS may go. It holds whether or not the hosts in
	 * scope have already let it go.
	 */
	public boolean isDatastoreDisconnected(Object uiResourceRef, String dsMorValue) {
		VsUtil vsUtil = _vsUtilOf(uiResourceRef);
		if (!_values(_list(vsUtil, null, "Datastore")).contains(dsMorValue)) {
			return true;
		}

		List<String> inScope = _values(_list(vsUtil, _morOf(uiResourceRef), "HostSystem"));
		for (VsHostSystem hs : vsUtil.createDatastore(_mor("Datastore", dsMorValue)).getMountedHostList()) {
			if (!inScope.contains(hs.getVimMor().getValue())) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Unregisters the VMs. A powered-on VM is powered off first unless vmPowerOption is 0; then it
	 * cannot be unregistered and the call fails. VMs vCenter no longer knows are skipped. False,
	 * never an exception, at the first failure.
	 */
	public boolean unregisterVm(Object uiResourceRef, List<String> vmMorValues, int vmPowerOption) {
		if (vmMorValues == null) {
			return true;
		}

		try {
			VsUtil vsUtil = _vsUtilOf(uiResourceRef);
			List<String> known = _values(_list(vsUtil, null, "VirtualMachine"));
			for (String vmMorValue : vmMorValues) {
				if (!known.contains(vmMorValue)) {
					continue;
				}

				VsVirtualMachine vm = vsUtil.creatVirtualMachine(_mor("VirtualMachine", vmMorValue));
				if (vm.isPowerOn() && (vmPowerOption == VM_KEEP_POWERED_ON || !vm.powerOff())) {
					return false;
				}
				if (!vm.unregister()) {
					return false;
				}
			}
			return true;
		} catch (RuntimeException e) {
			e.printStackTrace();
			return false;
		}
	}

	// ---- helpers ----

	/**
	 * The connection to the vCenter the reference belongs to.
	 */
	private VsUtil _vsUtilOf(Object ref) {
		return getVsUtil(ref == null ? null : _vimObjRefService.getServerGuid(ref));
	}

	private ManagedObjectReference _morOf(Object ref) {
		return _mor(_vimObjRefService.getResourceObjectType(ref), _vimObjRefService.getValue(ref));
	}

	private static ManagedObjectReference _mor(String type, String value) {
		ManagedObjectReference mor = new ManagedObjectReference();
		mor.setType(type);
		mor.setValue(value);
		return mor;
	}

	/**
	 * The objects of a type under a container (null: the whole vCenter). A failure to list is
	 * passed on unchecked.
	 */
	private static List<ManagedObjectReference> _list(VsUtil vsUtil, ManagedObjectReference container, String type) {
		List<ManagedObjectReference> mors = new ArrayList<ManagedObjectReference>();
		try {
			for (Object entry : vsUtil.getMorList(container, type)) {
				mors.add((ManagedObjectReference) ((Object[]) entry)[0]);
			}
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new IllegalStateException("Cannot list " + type + " under " + container + ": " + e.getMessage(), e);
		}
		return mors;
	}

	private static List<String> _values(List<ManagedObjectReference> mors) {
		List<String> values = new ArrayList<String>();
		for (ManagedObjectReference mor : mors) {
			values.add(mor.getValue());
		}
		return values;
	}

	private static List<VsHostSystem> _hosts(VsUtil vsUtil, ManagedObjectReference container) {
		List<VsHostSystem> hosts = new ArrayList<VsHostSystem>();
		for (ManagedObjectReference mor : _list(vsUtil, container, "HostSystem")) {
			hosts.add(vsUtil.createHostSystem(mor));
		}
		return hosts;
	}

	private static List<VsDatastore> _datastores(VsUtil vsUtil, ManagedObjectReference container) {
		List<VsDatastore> dss = new ArrayList<VsDatastore>();
		for (ManagedObjectReference mor : _list(vsUtil, container, "Datastore")) {
			dss.add(vsUtil.createDatastore(mor));
		}
		return dss;
	}

	/**
	 * The datastores under the container that are mounted on at least one of the hosts.
	 */
	private static List<VsDatastore> _mounted(VsUtil vsUtil, ManagedObjectReference container, List<VsHostSystem> hosts) {
		List<VsDatastore> dss = new ArrayList<VsDatastore>();
		for (VsDatastore ds : _datastores(vsUtil, container)) {
			for (VsHostSystem hs : hosts) {
				if (ds.isMountedOnHost(hs)) {
					dss.add(ds);
					break;
				}
			}
		}
		return dss;
	}

	/**
	 * The datacenter holding the object: the first that lists it, else the first one; null (the
	 * whole vCenter) when there is none.
	 */
	private static ManagedObjectReference _datacenterOf(VsUtil vsUtil, ManagedObjectReference mor) {
		List<ManagedObjectReference> dcs = _list(vsUtil, null, "Datacenter");
		for (ManagedObjectReference dc : dcs) {
			if (dc.getValue().equals(mor.getValue()) || _values(_list(vsUtil, dc, mor.getType())).contains(mor.getValue())) {
				return dc;
			}
		}
		return dcs.isEmpty() ? null : dcs.get(0);
	}

	/**
	 * The hosts a creation is for: the referenced host, else the chosen hsMorValues, else the
	 * hosts in scope of the reference.
	 */
	private List<VsHostSystem> _targetHosts(DsCreationInfo ds) {
		if (ds.hsMorValues == null || ds.hsMorValues.isEmpty() || "HostSystem".equals(getObjTypeByRef(ds.uiResourceRef))) {
			return getHsList(ds.uiResourceRef);
		}
		return gethosts(ds.uiResourceRef, ds.hsMorValues.toArray(new String[0]));
	}

	/**
	 * The host a connection is for, else the hosts in scope of the reference.
	 */
	private List<VsHostSystem> _targetHosts(DsConnectionInfo ds) {
		if (ds.hostMorValues == null) {
			return getHsList(ds.uiResourceRef);
		}
		return gethosts(ds.uiResourceRef, new String[] { ds.hostMorValues });
	}

	private static List<String> _ipList(List<VsHostSystem> hosts) {
		List<String> ips = new ArrayList<String>();
		for (VsHostSystem hs : hosts) {
			for (String ip : hs.getIpList()) {
				if (!ips.contains(ip)) {
					ips.add(ip);
				}
			}
		}
		return ips;
	}

	/**
	 * The iSCSI adapters of the connected hosts.
	 */
	private static List<Map<String, String>> _hbaList(List<VsHostSystem> hosts) {
		List<Map<String, String>> hbas = new ArrayList<Map<String, String>>();
		for (VsHostSystem hs : hosts) {
			if (!hs.isConnected()) {
				continue;
			}

			for (HostInternetScsiHba hba : hs.getIscsiHbaList()) {
				Map<String, String> entry = new HashMap<String, String>();
				entry.put("hs", hs.getName());
				entry.put("hsMorValue", hs.getVimMor().getValue());
				entry.put("hba", hba.getIScsiName());
				entry.put("device", hba.getDevice());
				entry.put("status", hba.getStatus());
				hbas.add(entry);
			}
		}
		return hbas;
	}

	/**
	 * The LUNs under a datastore: VMFS extents, or the protocol endpoint of a VVol datastore.
	 */
	private static List<String> _lunNaas(VsDatastore ds) {
		if (ds.getType() == VsUtil.DsType.VMFS) {
			return ds.getScsiDiskNames();
		}
		if (ds.getType() == VsUtil.DsType.VVOL) {
			return ds.getProtocolEndpointNaa();
		}
		return new ArrayList<String>();
	}

	private static VsRemoteIscsi _firstIscsi(VsDatastore ds) {
		for (VsRemoteNas remoteNas : ds.getRemoteNasList()) {
			if (remoteNas instanceof VsRemoteIscsi) {
				return (VsRemoteIscsi) remoteNas;
			}
		}
		return null;
	}

	/**
	 * "6.7.0" gives 6; an unreadable version gives 0.
	 */
	private static int _majorVersion(String version) {
		try {
			return Integer.parseInt(version.trim().split("\\.")[0]);
		} catch (RuntimeException e) {
			return 0;
		}
	}

	private static String _iscsiDevice(VsHostSystem hs, String initiatorIqn) {
		HostInternetScsiHba hba = hs.getIscsiHba(initiatorIqn);
		return hba == null ? null : hba.getDevice();
	}

	private static String _fcDevice(VsHostSystem hs, String initiatorWwpn) {
		try {
			HostFibreChannelHba hba = hs.getFibreChannelHba(initiatorWwpn);
			return hba == null ? null : hba.getDevice();
		} catch (RuntimeException e) {
			// not a WWPN
			return null;
		}
	}

	/**
	 * Up to RETRY_TIMES tries: rescan the adapter and VMFS (not before the first try unless
	 * rescanFirst), mount the volume if it is not mounted, and succeed once it is mounted and,
	 * with pathInitiator, the LUN is reached through that initiator.
	 */
	private static boolean _mountWithRetry(VsHostSystem hs, VsDatastore ds, String hbaDevice, String pathInitiator,
			boolean rescanFirst) {
		if (hbaDevice == null) {
			return false;
		}

		try {
			for (int i = 0; i < RETRY_TIMES; i++) {
				if (i > 0) {
					Thread.sleep(RETRY_WAIT_MS);
				}
				if (i > 0 || rescanFirst) {
					hs.rescanHba(hbaDevice);
					hs.rescanVmfs();
				}

				ds.getHostMountList();
				if (!ds.isMountedOnHost(hs)) {
					try {
						hs.mountVmfsVolume(ds);
					} catch (Exception e) {
						// the host does not reach the volume yet
						continue;
					}
					ds.getHostMountList();
				}
				if (ds.isMountedOnHost(hs) && (pathInitiator == null || _hasPath(hs, ds, pathInitiator))) {
					return true;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	private static boolean _hasPath(VsHostSystem hs, VsDatastore ds, String initiatorIqn) {
		for (String naa : _lunNaas(ds)) {
			for (VsRemoteIscsi remoteIscsi : hs.getRemoteIscsiByNaa(naa)) {
				if (initiatorIqn.equals(remoteIscsi.getInitiatorIQN())) {
					return true;
				}
			}
		}
		return false;
	}

	private boolean _removeIscsiTargets(Object ref, List<String> naas) {
		boolean removed = true;
		for (VsHostSystem hs : getHsList(ref)) {
			for (String naa : naas) {
				for (VsRemoteIscsi path : hs.getRemoteIscsiByNaa(naa)) {
					try {
						hs.removeInternetScsiStaticTargets(path.getRemoteHost(), path.getRemotePort(),
								path.getTargetIQN(), path.getInitiatorIQN());
					} catch (Exception e) {
						e.printStackTrace();
						removed = false;
					}
				}
			}
		}
		return removed;
	}

	private void _rescan(Object ref, boolean vmfs) {
		try {
			for (VsHostSystem hs : getHsList(ref)) {
				if (!hs.isConnected()) {
					continue;
				}

				try {
					if (vmfs) {
						hs.rescanVmfs();
					} else {
						hs.rescanAllHba();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Shared by unmountDatastore and unmountAllHosts (detach). A datastore vCenter no longer knows
	 * counts as done. False, never an exception, on the first failure.
	 */
	private boolean _unmount(Object ref, String dsMorValue, boolean detach) {
		try {
			VsUtil vsUtil = _vsUtilOf(ref);
			if (!_values(_list(vsUtil, null, "Datastore")).contains(dsMorValue)) {
				return true;
			}

			VsDatastore ds = vsUtil.createDatastore(_mor("Datastore", dsMorValue));
			boolean vmfs = ds.getType() == VsUtil.DsType.VMFS;
			List<String> inScope = _values(_list(vsUtil, _morOf(ref), "HostSystem"));
			List<VsHostSystem> hosts = new ArrayList<VsHostSystem>(ds.getMountedHostList());
			if (detach && vmfs) {
				hosts.addAll(ds.getUnmountedHostList());
			}

			for (VsHostSystem hs : hosts) {
				if (!inScope.contains(hs.getVimMor().getValue())) {
					continue;
				}

				if (!vmfs) {
					hs.removeDatastore(ds);
					continue;
				}
				if (ds.isMountedOnHost(hs)) {
					hs.unmountVmfsVolume(ds);
				}
				if (detach && hs.isScsiLunAttached(ds)) {
					hs.detachScsiLun(ds);
				}
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
}
