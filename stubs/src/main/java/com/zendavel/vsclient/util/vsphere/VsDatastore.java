/* Stand-in for the server-client library's VsDatastore: a datastore, its backing storage, hosts and VMs. */
package com.zendavel.vsclient.util.vsphere;

import com.vmware.vim25.ManagedObjectReference;
import com.zendavel.stubs.vcenter.VCenter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class VsDatastore {
	private final VCenter _vc;
	private final String _moid;
	private List<VsRemoteNas> _remoteNasList;
	private String _peNaa;

	VsDatastore(VCenter vc, String moid) {
		_vc = vc;
		_moid = moid;
	}

	/** Backings as the hosts see them now (computed on first call, then kept until setRemoteNasList(null)). */
	public List<VsRemoteNas> getRemoteNasList() {
		if (_remoteNasList == null) {
			List<VsRemoteNas> r = new ArrayList<>();
			for (String[] e : _vc.dsRemote(_moid, _peNaa)) {
				if (e[0].equals("nfs")) r.add(new VsRemoteNfs(e[1], e[2]));
				else if (e[0].equals("fc")) r.add(new VsRemoteFc(e[1]));
				else r.add(new VsRemoteIscsi(e[1], Integer.parseInt(e[2]), e[3], e[4], e[5]));
			}
			_remoteNasList = r;
		}
		return _remoteNasList;
	}

	public void setRemoteNasList(List<VsRemoteNas> list) { _remoteNasList = list; }

	public VsUtil.DsType getType() {
		try {
			return VsUtil.DsType.valueOf(_vc.dsKind(_moid));
		} catch (IllegalArgumentException e) {
			return VsUtil.DsType.Unknow;
		}
	}

	public String getName() { return _vc.dsName(_moid); }

	/** Volume uid; for VVOL "vvol:<16 hex>-<16 hex>" of the container. */
	public String getUID() { return _vc.dsUid(_moid); }

	/** The protocol endpoint (NAA) of a VVOL datastore; the server keeps the binding. */
	public void setProtocolEndpointNaa(String naa) {
		_peNaa = naa;
		_remoteNasList = null;
		if (naa != null && getType() == VsUtil.DsType.VVOL) _vc.dsSetPeNaa(_moid, naa);
	}

	public List<String> getProtocolEndpointNaa() {
		List<String> r = new ArrayList<>();
		if (_peNaa != null) r.add(_peNaa);
		else r.addAll(_vc.dsPeNaa(_moid));
		return r;
	}

	/** Canonical names of the disks under a VMFS datastore. */
	public List<String> getScsiDiskNames() { return _vc.dsDiskNames(_moid, false); }

	/** "naa.<hex>" of the FC LUN under a VMFS datastore (empty for others). */
	public List<String> getFcPartitionDiskNames() { return _vc.dsDiskNames(_moid, true); }

	/** Container id in NAS form (32 hex digits), or null when not VVOL. */
	public String getContainerID() {
		String id = _vc.dsContainerId(_moid);
		return id == null ? null : id.substring(5).replace("-", "");
	}

	/** Container id in the server's form "vvol:<16 hex>-<16 hex>", or null when not VVOL. */
	public String getVVolContainerId() { return _vc.dsContainerId(_moid); }

	public boolean isUnmountedOnHost(VsHostSystem hs) { return _vc.dsHosts(_moid, false).contains(hs.moid()); }

	public boolean isMountedOnHost(VsHostSystem hs) { return _vc.dsHosts(_moid, true).contains(hs.moid()); }

	/** All hosts that have the datastore, mounted or not (read afresh). */
	public List<VsHostSystem> getHostMountList() { return _hosts(null); }

	public List<VsHostSystem> getMountedHostList() { return _hosts(true); }

	public List<VsHostSystem> getUnmountedHostList() { return _hosts(false); }

	private List<VsHostSystem> _hosts(Boolean mounted) {
		List<VsHostSystem> r = new ArrayList<>();
		for (String h : _vc.dsHosts(_moid, mounted)) r.add(new VsHostSystem(_vc, h));
		return r;
	}

	public boolean isMounted() { return !_vc.dsHosts(_moid, true).isEmpty(); }

	public boolean isAccessible() { return _vc.dsAccessible(_moid); }

	/** The iSCSI path that is the preferred path (Fixed policy) of the datastore's LUN, or null. */
	public VsRemoteIscsi getPreferedTarget() { return _iscsi(_vc.dsPreferred(_moid, null)); }

	/** The same for one host: its own preferred path, else its path to the other hosts' preferred target, or null. */
	public VsRemoteIscsi getPreferedTarget(VsHostSystem hs) { return _iscsi(_vc.dsPreferred(_moid, hs.moid())); }

	private static VsRemoteIscsi _iscsi(String[] e) {
		return e == null ? null : new VsRemoteIscsi(e[1], Integer.parseInt(e[2]), e[3], e[4], e[5]);
	}

	public void enableSIOC() { _vc.dsSetSioc(_moid, true); }

	public void disableSIOC() { _vc.dsSetSioc(_moid, false); }

	public ManagedObjectReference getVimMor() { return _vc.mor(_moid); }

	/** Bytes. */
	public long getTotalCapacity() { return _vc.dsCapacity(_moid); }

	/** Bytes. */
	public long getFreeCapacity() { return _vc.dsFree(_moid); }

	public int getPowerOnVirtualMachineNum() {
		int n = 0;
		for (String v : _vc.dsVms(_moid, null)) if (_vc.vmPower(v).value().equals("poweredOn")) n++;
		return n;
	}

	public List<VsVirtualMachine> getConnectedVirtualMachineList() { return _vms(true); }

	public List<VsVirtualMachine> getDisconnectedVirtualMachineList() { return _vms(false); }

	private List<VsVirtualMachine> _vms(boolean connected) {
		List<VsVirtualMachine> r = new ArrayList<>();
		for (String v : _vc.dsVms(_moid, connected)) r.add(new VsVirtualMachine(_vc, v));
		return r;
	}

	/** name, type, uid, url, capacity, freeSpace, accessible, sioc (read afresh). */
	public Map<String, Object> getSummary() { return _vc.dsSummary(_moid); }

	/** The LUN of the datastore: the VMFS extent, or the protocol endpoint of a VVOL datastore; else null. */
	String lunNaa() {
		if (getType() == VsUtil.DsType.VVOL) {
			List<String> pe = getProtocolEndpointNaa();
			return pe.isEmpty() ? null : pe.get(0);
		}
		List<String> disks = getScsiDiskNames();
		return disks.isEmpty() || !disks.get(0).startsWith("naa.") ? null : disks.get(0);
	}

	String moid() { return _moid; }
}
