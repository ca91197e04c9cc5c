/* Stand-in for the server-client library's VsHostSystem: a host, its adapters, iSCSI targets, LUNs and datastores. */
package com.zendavel.vsclient.util.vsphere;

import com.vmware.vim25.HostFibreChannelHba;
import com.vmware.vim25.HostInternetScsiHba;
import com.vmware.vim25.ManagedObjectReference;
import com.zendavel.stubs.vcenter.Host;
import com.zendavel.stubs.vcenter.VCenter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VsHostSystem {
	private final VCenter _vc;
	private final String _moid;

	VsHostSystem(VCenter vc, String moid) {
		_vc = vc;
		_moid = moid;
	}

	private Host _h() { return _vc.host(_moid); }

	public String getName() { return _h().getName(); }

	public ManagedObjectReference getVimMor() { return _vc.mor(_h().getMoid()); }

	public boolean isConnected() { return _h().isConnected(); }

	/** Version such as "6.7.0". */
	public String getHsVersion() { return _h().getVersion(); }

	/** IP addresses of the host's storage network interfaces. */
	public List<String> getIpList() { return new ArrayList<>(_h().getIpList()); }

	public void addInternetScsiStaticTargets(String address, int port, String targetIqn, String initiatorIqn) throws Exception {
		addInternetScsiStaticTargets(address, port, targetIqn, initiatorIqn, new HashMap<String, Object>());
	}

	/** Adds a static target on the iSCSI adapter named initiatorIqn, with CHAP from chapInfo (chap, chapName, ...). */
	public void addInternetScsiStaticTargets(String address, int port, String targetIqn, String initiatorIqn, Map<String, Object> chapInfo) throws Exception {
		_h().addStaticTarget(address, port, targetIqn, initiatorIqn, chapInfo == null ? null : new HashMap<>(chapInfo));
	}

	public void removeInternetScsiStaticTargets(String address, int port, String targetIqn, String initiatorIqn) throws Exception {
		_h().removeStaticTarget(address, port, targetIqn, initiatorIqn);
	}

	/** Removes the targets at this address with this IQN from the adapter. */
	public void removeInternetScsiSendTargets(HostInternetScsiHba hba, String address, String targetIqn) throws Exception {
		if (hba == null) throw new Exception("InvalidArgument: no iSCSI adapter");
		_h().removeTargets(hba.getDevice(), address, targetIqn);
	}

	/** The iSCSI adapter whose iSCSI name is initiatorIqn, or null. */
	public HostInternetScsiHba getIscsiHba(String initiatorIqn) { return _h().getIscsiHba(initiatorIqn); }

	public List<HostInternetScsiHba> getIscsiHbaList() { return _h().getIscsiHbaList(); }

	/** The FC adapter with this port WWN ("21:00:00:24:ff:5a:01:10", any case, with or without ':'), or null. */
	public HostFibreChannelHba getFibreChannelHba(String wwpn) { return _h().getFibreChannelHba(wwpn); }

	public List<HostFibreChannelHba> getFibreChannelHbaList() { return _h().getFibreChannelHbaList(); }

	public void rescanHba(String hbaDevice) throws Exception { _h().rescanHba(hbaDevice); }

	public void rescanAllHba() throws Exception { _h().rescanAllHba(); }

	public void rescanVmfs() throws Exception { _h().rescanVmfs(); }

	/** Canonical name ("naa.<hex>") of the LUN behind the target; throws when the host sees none. */
	public String getNaaByTarget(String address, String targetIqn) throws Exception {
		String naa = _h().getNaaByTarget(address, targetIqn);
		if (naa == null) throw new Exception("NotFound: no LUN behind " + address + " " + targetIqn + " on " + getName());
		return naa;
	}

	/** Canonical name of the LUN behind a target with this IQN, or null while none is visible. */
	public String getDeviceNaaByTargetIqn(String targetIqn) { return _h().getNaaByTargetIqn(targetIqn); }

	public boolean isScsiLunAttached(String naa) { return _h().isAttached(naa); }

	/** The datastore's LUN (VMFS extent, or the protocol endpoint of a VVOL datastore) is attached here. */
	public boolean isScsiLunAttached(VsDatastore ds) {
		String naa = ds.lunNaa();
		return naa != null && _h().isAttached(naa);
	}

	public void attachScsiLun(String naa) throws Exception { _h().attach(naa); }

	public void attachScsiLun(VsDatastore ds) throws Exception { _h().attach(_lun(ds)); }

	public void detachScsiLun(VsDatastore ds) throws Exception { _h().detach(_lun(ds)); }

	private static String _lun(VsDatastore ds) throws Exception {
		String naa = ds.lunNaa();
		if (naa == null) throw new Exception("InvalidArgument: datastore " + ds.getName() + " has no LUN");
		return naa;
	}

	public void mountVmfsVolume(VsDatastore ds) throws Exception { _h().mountVmfs(ds.moid()); }

	/** Unmounts a VMFS datastore here (it stays on the host, unmounted); not while VMs of this host use it. */
	public void unmountVmfsVolume(VsDatastore ds) throws Exception { _h().unmountVmfs(ds.moid()); }

	/** Removes a datastore from the host (NFS and VVOL leave it; VMFS is unmounted); not while VMs of this host use it. */
	public void removeDatastore(VsDatastore ds) throws Exception { _h().removeDatastore(ds.moid()); }

	/** Multipath id of the LUN behind the target, or null. */
	public String GetLunId(String address, String targetIqn) { return _h().getLunId(address, targetIqn); }

	/** Name of the path through the target, or null. */
	public String GetIscsiPathName(String address, String targetIqn) { return _h().getPathName(address, targetIqn); }

	/** Policy Fixed with this preferred path. */
	public void SetMultipathInfoLogicalUnitPolicyToFix(String lunId, String preferredPathName) throws Exception {
		_h().setFixed(lunId, preferredPathName);
	}

	/** Datastore on a storage container "vvol:<16 hex>-<16 hex>"; null while no storage provider makes it known. */
	public ManagedObjectReference createVvolDatastore(String name, String scId) throws Exception { return _h().createVvolDatastore(name, scId); }

	/** VMFS datastore on the LUN behind the target; null while the LUN is not visible or not attached. */
	public ManagedObjectReference createIscsiDatastore(String name, String targetIqn) throws Exception { return _h().createIscsiDatastore(name, targetIqn); }

	/** VMFS datastore on an FC LUN; null while the host does not reach it attached. */
	public ManagedObjectReference createFcDatastore(String name, String naa) throws Exception { return _h().createFcDatastore(name, naa); }

	/** Mounts an NFS export as a datastore; nfsType "NFS" (first server) or "NFS41". Fails when the NAS does not export it to this host. */
	public ManagedObjectReference createNasDatastore(List<String> remoteHosts, String remotePath, String dsName, String nfsType) throws Exception {
		return _h().createNasDatastore(remoteHosts, remotePath, dsName, nfsType);
	}

	/** This host's iSCSI paths to the LUN; empty when there are none. */
	public List<VsRemoteIscsi> getRemoteIscsiByNaa(String naa) {
		List<VsRemoteIscsi> r = new ArrayList<>();
		for (String[] p : _h().paths(naa)) if (p[0].equals("iscsi")) r.add(new VsRemoteIscsi(p[1], Integer.parseInt(p[2]), p[3], p[4], p[5]));
		return r;
	}

	/** This host's FC paths to the LUN; empty when there are none. */
	public List<VsRemoteFc> getRemoteFcByNaa(String naa) {
		List<VsRemoteFc> r = new ArrayList<>();
		for (String[] p : _h().paths(naa)) if (p[0].equals("fc")) r.add(new VsRemoteFc(p[5]));
		return r;
	}

	String moid() { return _moid; }
}
