/*
 * Stand-in: one hypervisor host of the in-memory management server (VCenter), seeing storage as a real host does
 * over the StorageNetwork: software iSCSI adapters with static targets, FC adapters, the paths and LUNs that
 * rescans find (by the NAA the NAS gave each LUN), attach/detach, the Fixed multipath policy, and the datastores it
 * creates, mounts, unmounts and removes. With no StorageNetwork registered a rescan finds nothing.
 * Every method runs under the VCenter's monitor.
 */
package com.zendavel.stubs.vcenter;

import com.vmware.vim25.HostFibreChannelHba;
import com.vmware.vim25.HostInternetScsiHba;
import com.vmware.vim25.ManagedObjectReference;
import com.zendavel.stubs.StorageNetwork;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Host {
	private final VCenter _vc;
	private final String _moid;
	private final String _name;
	private final String _version;
	private final List<String> _ips;
	private boolean _connected;
	private final List<IscsiHba> _iscsi = new ArrayList<>();
	private final List<FcHba> _fc = new ArrayList<>();
	/** [transport, address, port, targetIqn, initiator (IQN or WWPN), naa canonical name, path name, adapter]. */
	private final List<String[]> _paths = new ArrayList<>();
	/** LUN (naa hex) to [capacity, policy, preferred path name]; a LUN is known while a path leads to it. */
	private final Map<String, Object[]> _luns = new LinkedHashMap<>();
	private final Set<String> _detached = new HashSet<>();
	private final Map<String, Integer> _lunNumbers = new HashMap<>();
	/** Protocol-endpoint LUNs seen (naa hex) and the storage container each serves. */
	private final Map<String, String> _peContainers = new HashMap<>();

	private static final class IscsiHba {
		String device, iqn, status;
		final List<Object[]> targets = new ArrayList<>(); // [address, port, iqn, chap, number]
		int nextTarget;
	}

	private static final class FcHba {
		String device, status;
		long wwpn, wwnn;
	}

	Host(VCenter vc, String moid, String name, String version, boolean connected, List<String> ips) {
		_vc = vc;
		_moid = moid;
		_name = name;
		_version = version;
		_connected = connected;
		_ips = Collections.unmodifiableList(new ArrayList<>(ips));
	}

	void addIscsiHba(String device, String iqn, String status) {
		IscsiHba a = new IscsiHba();
		a.device = device;
		a.iqn = iqn;
		a.status = status;
		_iscsi.add(a);
	}

	void addFcHba(String device, long wwpn, long wwnn, String status) {
		FcHba a = new FcHba();
		a.device = device;
		a.wwpn = wwpn;
		a.wwnn = wwnn;
		a.status = status;
		_fc.add(a);
	}

	public String getMoid() { return _moid; }

	public String getName() { return _name; }

	/** Version such as "6.7.0". */
	public String getVersion() { return _version; }

	public boolean isConnected() {
		synchronized (_vc) {
			return _connected;
		}
	}

	/** IP addresses of the host's storage network interfaces. */
	public List<String> getIpList() { return _ips; }

	// ---- adapters ----

	public List<HostInternetScsiHba> getIscsiHbaList() {
		synchronized (_vc) {
			List<HostInternetScsiHba> r = new ArrayList<>();
			for (IscsiHba a : _iscsi) {
				HostInternetScsiHba h = new HostInternetScsiHba();
				h.setDevice(a.device);
				h.setStatus(a.status);
				h.setIScsiName(a.iqn);
				r.add(h);
			}
			return r;
		}
	}

	/** The iSCSI adapter with this initiator name, or null. */
	public HostInternetScsiHba getIscsiHba(String iqn) {
		for (HostInternetScsiHba h : getIscsiHbaList()) if (h.getIScsiName().equalsIgnoreCase(iqn)) return h;
		return null;
	}

	public List<HostFibreChannelHba> getFibreChannelHbaList() {
		synchronized (_vc) {
			List<HostFibreChannelHba> r = new ArrayList<>();
			for (FcHba a : _fc) {
				HostFibreChannelHba h = new HostFibreChannelHba();
				h.setDevice(a.device);
				h.setStatus(a.status);
				h.setPortWorldWideName(a.wwpn);
				h.setNodeWorldWideName(a.wwnn);
				r.add(h);
			}
			return r;
		}
	}

	/** The FC adapter with this port WWN (any case, with or without ':'), or null. */
	public HostFibreChannelHba getFibreChannelHba(String wwpn) {
		if (wwpn == null) return null;
		long n;
		try {
			n = VCenter.wwpnParse(wwpn);
		} catch (NumberFormatException e) {
			return null;
		}
		for (HostFibreChannelHba h : getFibreChannelHbaList()) if (h.getPortWorldWideName() == n) return h;
		return null;
	}

	// ---- iSCSI targets ----

	/** Adds (or, when present, updates the CHAP of) a static target on the adapter with this initiator name. */
	public void addStaticTarget(String address, int port, String targetIqn, String initiatorIqn, Map<String, Object> chap) throws Exception {
		synchronized (_vc) {
			_up();
			IscsiHba a = _adapter(initiatorIqn);
			if (address == null || address.isEmpty() || targetIqn == null || port < 1 || port > 65535) {
				throw new Exception("InvalidArgument: static target " + address + ":" + port + " " + targetIqn);
			}
			for (Object[] t : a.targets) {
				if (t[0].equals(address) && t[1].equals(port) && t[2].equals(targetIqn)) {
					t[3] = chap;
					return;
				}
			}
			a.targets.add(new Object[] { address, port, targetIqn, chap, a.nextTarget++ });
		}
	}

	/** Removes a static target from the adapter with this initiator name (nothing if absent); its sessions end at once. */
	public void removeStaticTarget(String address, int port, String targetIqn, String initiatorIqn) throws Exception {
		synchronized (_vc) {
			_up();
			IscsiHba a = _adapter(initiatorIqn);
			a.targets.removeIf(t -> t[0].equals(address) && t[1].equals(port) && t[2].equals(targetIqn));
			_dropPaths(a);
		}
	}

	/** Removes the targets with this address and IQN (any port) from the adapter with this device name. */
	public void removeTargets(String device, String address, String targetIqn) throws Exception {
		synchronized (_vc) {
			_up();
			for (IscsiHba a : _iscsi) {
				if (!a.device.equals(device)) continue;
				a.targets.removeIf(t -> t[0].equals(address) && t[2].equals(targetIqn));
				_dropPaths(a);
				return;
			}
			throw new Exception("NotFound: no iSCSI adapter " + device + " on " + _name);
		}
	}

	private IscsiHba _adapter(String initiatorIqn) throws Exception {
		for (IscsiHba a : _iscsi) if (a.iqn.equalsIgnoreCase(initiatorIqn)) return a;
		throw new Exception("NotFound: no iSCSI adapter named " + initiatorIqn + " on " + _name);
	}

	/** Paths through targets no longer configured on the adapter are gone, and so are datastores only they reached. */
	private void _dropPaths(IscsiHba a) {
		_paths.removeIf(p -> p[7].equals(a.device) && !_hasTarget(a, p[1], Integer.parseInt(p[2]), p[3]));
		_forgetLuns();
		_vc._sweep();
	}

	private static boolean _hasTarget(IscsiHba a, String address, int port, String iqn) {
		for (Object[] t : a.targets) if (t[0].equals(address) && t[1].equals(port) && t[2].equals(iqn)) return true;
		return false;
	}

	// ---- rescans ----

	/** Rediscovers the LUNs behind one adapter (iSCSI: each static target; FC: the zones of its WWPN). */
	public void rescanHba(String device) throws Exception {
		synchronized (_vc) {
			_up();
			boolean found = false;
			for (IscsiHba a : _iscsi) if (a.device.equals(device)) found = _scan(a, null);
			for (FcHba a : _fc) if (a.device.equals(device)) found = _scan(null, a);
			if (!found) throw new Exception("NotFound: no adapter " + device + " on " + _name);
			_vc._sweep();
		}
	}

	public void rescanAllHba() throws Exception {
		synchronized (_vc) {
			_up();
			for (IscsiHba a : _iscsi) _scan(a, null);
			for (FcHba a : _fc) _scan(null, a);
			_vc._sweep();
		}
	}

	/** Mounts the VMFS volumes found on LUNs that this host sees and has attached (unless unmounted here before). */
	public void rescanVmfs() throws Exception {
		synchronized (_vc) {
			_up();
			_vc._rescanVmfs(this);
		}
	}

	private boolean _scan(IscsiHba iscsi, FcHba fc) {
		String device = iscsi != null ? iscsi.device : fc.device;
		_paths.removeIf(p -> p[7].equals(device));
		StorageNetwork net = StorageNetwork.Holder.get();
		if (net != null && iscsi != null && "online".equals(iscsi.status)) {
			for (Object[] t : iscsi.targets) {
				for (Map<String, Object> lun : net.iscsiLuns((String) t[0], (String) t[2], iscsi.iqn)) {
					_addPath(lun, new String[] { "iscsi", (String) t[0], t[1].toString(), (String) t[2], iscsi.iqn, null, device + ":C0:T" + t[4], device });
				}
			}
		}
		if (net != null && fc != null && "online".equals(fc.status)) {
			String wwpn = VCenter.wwpnText(fc.wwpn);
			for (Map<String, Object> lun : net.fcLuns(Collections.singletonList(wwpn))) {
				_addPath(lun, new String[] { "fc", "", "", "", wwpn, null, device + ":C0:T0", device });
			}
		}
		_forgetLuns();
		return true;
	}

	private void _addPath(Map<String, Object> lun, String[] p) {
		String naa = VCenter.naaHex((String) lun.get("naa"));
		Object capacity = lun.get("capacity");
		Object[] l = _luns.computeIfAbsent(naa, k -> new Object[] { 0L, "MRU", null });
		l[0] = capacity == null ? 0L : ((Number) capacity).longValue();
		Integer n = _lunNumbers.computeIfAbsent(naa, k -> _lunNumbers.size());
		if (lun.get("containerId") != null) _peContainers.put(naa, (String) lun.get("containerId"));
		p[5] = "naa." + naa;
		p[6] += ":L" + n;
		_paths.add(p);
	}

	/** LUNs without a path are no longer known (their detached state is kept). */
	private void _forgetLuns() {
		_luns.keySet().removeIf(naa -> paths(naa).isEmpty());
	}

	// ---- LUNs and paths ----

	/** Paths to a LUN (naa with or without "naa."), in the layout of the _paths field. */
	public List<String[]> paths(String naa) {
		synchronized (_vc) {
			String hex = VCenter.naaHex(naa);
			List<String[]> r = new ArrayList<>();
			for (String[] p : _paths) if (p[5].equals("naa." + hex)) r.add(p.clone());
			return r;
		}
	}

	/** The naa hex of a protocol endpoint this host sees for the storage container ("vvol:<16 hex>-<16 hex>"); null when none. */
	String protocolEndpoint(String containerId) {
		String id = containerId.substring(5).replace("-", "");
		for (Map.Entry<String, String> e : _peContainers.entrySet()) if (id.equalsIgnoreCase(e.getValue()) && _luns.containsKey(e.getKey())) return e.getKey();
		return null;
	}

	/** True while at least one path leads to the LUN. */
	public boolean sees(String naa) {
		synchronized (_vc) {
			return _luns.containsKey(VCenter.naaHex(naa));
		}
	}

	long capacity(String naa) {
		Object[] l = _luns.get(VCenter.naaHex(naa));
		return l == null ? 0 : (Long) l[0];
	}

	private String[] _path(String address, String targetIqn) {
		for (String[] p : _paths) if (p[0].equals("iscsi") && p[1].equals(address) && p[3].equals(targetIqn)) return p;
		return null;
	}

	/** Canonical name of the LUN behind this target address and IQN, or null. */
	public String getNaaByTarget(String address, String targetIqn) {
		synchronized (_vc) {
			String[] p = _path(address, targetIqn);
			return p == null ? null : p[5];
		}
	}

	/** Canonical name of the LUN behind a target with this IQN (any address), or null. */
	public String getNaaByTargetIqn(String targetIqn) {
		synchronized (_vc) {
			for (String[] p : _paths) if (p[0].equals("iscsi") && p[3].equals(targetIqn)) return p[5];
			return null;
		}
	}

	/** Attached: known and not detached. */
	public boolean isAttached(String naa) {
		synchronized (_vc) {
			String hex = VCenter.naaHex(naa);
			return _luns.containsKey(hex) && !_detached.contains(hex);
		}
	}

	public void attach(String naa) throws Exception {
		synchronized (_vc) {
			_up();
			String hex = VCenter.naaHex(naa);
			if (!_luns.containsKey(hex)) throw new Exception("NotFound: LUN naa." + hex + " is not visible on " + _name);
			_detached.remove(hex);
		}
	}

	/** Detaches a LUN; not while a VMFS datastore on it is mounted here. */
	public void detach(String naa) throws Exception {
		synchronized (_vc) {
			_up();
			String hex = VCenter.naaHex(naa);
			if (!_luns.containsKey(hex)) throw new Exception("NotFound: LUN naa." + hex + " is not visible on " + _name);
			if (_vc._inUse(this, hex)) throw new Exception("ResourceInUse: a datastore on naa." + hex + " is mounted on " + _name);
			_detached.add(hex);
		}
	}

	/** Multipath id of the LUN behind this iSCSI target (its canonical name), or null. */
	public String getLunId(String address, String targetIqn) {
		return getNaaByTarget(address, targetIqn);
	}

	/** Name of the path through this iSCSI target, or null. */
	public String getPathName(String address, String targetIqn) {
		synchronized (_vc) {
			String[] p = _path(address, targetIqn);
			return p == null ? null : p[6];
		}
	}

	/** Sets the LUN's policy to Fixed with this preferred path. */
	public void setFixed(String lunId, String pathName) throws Exception {
		synchronized (_vc) {
			_up();
			String hex = VCenter.naaHex(lunId);
			Object[] l = _luns.get(hex);
			if (l == null) throw new Exception("NotFound: LUN " + lunId + " on " + _name);
			for (String[] p : paths(hex)) {
				if (p[6].equals(pathName)) {
					l[1] = "FIXED";
					l[2] = pathName;
					return;
				}
			}
			throw new Exception("NotFound: path " + pathName + " to " + lunId + " on " + _name);
		}
	}

	/** The preferred path of the LUN when its policy is Fixed, else null. */
	String[] preferred(String naa) {
		Object[] l = _luns.get(VCenter.naaHex(naa));
		if (l == null || !"FIXED".equals(l[1])) return null;
		for (String[] p : paths(naa)) if (p[6].equals(l[2])) return p;
		return null;
	}

	// ---- datastores ----

	/** Formats a VMFS datastore on the (attached) LUN behind a target with this IQN; null while there is none. */
	public ManagedObjectReference createIscsiDatastore(String name, String targetIqn) throws Exception {
		synchronized (_vc) {
			_up();
			String naa = getNaaByTargetIqn(targetIqn);
			return naa == null || !isAttached(naa) ? null : _vc._createVmfs(this, name, VCenter.naaHex(naa), "iscsi");
		}
	}

	/** Formats a VMFS datastore on an FC LUN this host reaches and has attached; null while it does not. */
	public ManagedObjectReference createFcDatastore(String name, String naa) throws Exception {
		synchronized (_vc) {
			_up();
			for (String[] p : paths(naa)) {
				if (p[0].equals("fc") && isAttached(naa)) return _vc._createVmfs(this, name, VCenter.naaHex(naa), "fc");
			}
			return null;
		}
	}

	/** Mounts an NFS export ("NFS": the first server only; "NFS41": all) that the NAS exports to this host. */
	public ManagedObjectReference createNasDatastore(List<String> servers, String path, String name, String kind) throws Exception {
		synchronized (_vc) {
			_up();
			return _vc._mountNfs(this, servers, path, name, kind);
		}
	}

	/** A VVOL datastore on a storage container ("vvol:<16 hex>-<16 hex>"); null while no provider is registered. */
	public ManagedObjectReference createVvolDatastore(String name, String containerId) throws Exception {
		synchronized (_vc) {
			_up();
			return _vc._createVvol(this, name, containerId);
		}
	}

	public void mountVmfs(String dsMoid) throws Exception {
		synchronized (_vc) {
			_up();
			_vc._mountVmfs(this, dsMoid);
		}
	}

	/** Unmounts a VMFS datastore here; it stays known to the host, unmounted. */
	public void unmountVmfs(String dsMoid) throws Exception {
		synchronized (_vc) {
			_up();
			_vc._unmount(this, dsMoid, false);
		}
	}

	/** Removes a datastore from this host (NFS, VVOL: gone from the host; VMFS: unmounted). */
	public void removeDatastore(String dsMoid) throws Exception {
		synchronized (_vc) {
			_up();
			_vc._unmount(this, dsMoid, true);
		}
	}

	private void _up() throws Exception {
		if (!_connected) throw new Exception("HostNotConnected: " + _name);
	}

	Map<String, Object> dump() {
		Map<String, Object> m = new LinkedHashMap<>();
		m.put("moid", _moid);
		m.put("name", _name);
		m.put("version", _version);
		m.put("connected", _connected);
		m.put("ips", _ips);
		List<String> adapters = new ArrayList<>();
		for (IscsiHba a : _iscsi) {
			StringBuilder b = new StringBuilder(a.device + " " + a.iqn + " " + a.status);
			for (Object[] t : a.targets) b.append(" target ").append(t[0]).append(':').append(t[1]).append(' ').append(t[2]);
			adapters.add(b.toString());
		}
		for (FcHba a : _fc) adapters.add(a.device + " " + VCenter.wwpnText(a.wwpn) + " " + a.status);
		m.put("adapters", adapters);
		List<String> luns = new ArrayList<>();
		for (Map.Entry<String, Object[]> e : _luns.entrySet()) {
			luns.add("naa." + e.getKey() + (_detached.contains(e.getKey()) ? " detached " : " attached ") + e.getValue()[1] + " paths " + paths(e.getKey()).size());
		}
		m.put("luns", luns);
		return m;
	}
}
