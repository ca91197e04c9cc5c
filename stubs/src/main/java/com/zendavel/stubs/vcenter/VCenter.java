/*
 * Stand-in: the in-memory management server behind the server-client classes (com.zendavel.vsclient.util.vsphere)
 * and the vim25 port. One datacenter with a root folder, clusters, hosts (class Host, which sees the NAS stand-in's
 * storage over the StorageNetwork), datastores, VMs, tasks with progress and messages, the VM event history that
 * waitForUpdates delivers through event-collector filters, and storage-provider registrations.
 * Seeded from /vcenter-inventory.json. The "control" methods (powerOn, powerOff, migrate, createVm) are for the host
 * example and tests; like every other change to a VM they append an event.
 * All state is guarded by this object's monitor; waitForUpdates waits on it.
 */
package com.zendavel.stubs.vcenter;

import com.google.gson.Gson;
import com.vmware.vim25.DatastoreEventArgument;
import com.vmware.vim25.Event;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.ObjectSpec;
import com.vmware.vim25.ObjectUpdate;
import com.vmware.vim25.PropertyChange;
import com.vmware.vim25.PropertyFilterSpec;
import com.vmware.vim25.PropertyFilterUpdate;
import com.vmware.vim25.SharesInfo;
import com.vmware.vim25.SharesLevel;
import com.vmware.vim25.StorageIOAllocationInfo;
import com.vmware.vim25.UpdateSet;
import com.vmware.vim25.VimPortType;
import com.vmware.vim25.VirtualDevice;
import com.vmware.vim25.VirtualDeviceConfigSpec;
import com.vmware.vim25.VirtualDisk;
import com.vmware.vim25.VirtualHardware;
import com.vmware.vim25.VirtualMachineConfigSpec;
import com.vmware.vim25.VirtualMachinePowerState;
import com.vmware.vim25.VmCreatedEvent;
import com.vmware.vim25.VmEvent;
import com.vmware.vim25.VmEventArgument;
import com.vmware.vim25.VmMigratedEvent;
import com.vmware.vim25.VmPoweredOffEvent;
import com.vmware.vim25.VmPoweredOnEvent;
import com.vmware.vim25.VmReconfiguredEvent;
import com.vmware.vim25.VmRelocatedEvent;
import com.vmware.vim25.VmRemovedEvent;
import com.zendavel.stubs.ProviderAccount;
import com.zendavel.stubs.StorageNetwork;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public final class VCenter {
	public static final String INVENTORY = "/vcenter-inventory.json";
	private static final long GB = 1L << 30;
	private static VCenter _instance;

	private final String _guid;
	private final String _userName;
	private final String _folder;
	private final String _folderName;
	private final String _datacenter;
	private final String _datacenterName;
	private final Map<String, String> _clusterNames = new LinkedHashMap<>();
	private final Map<String, List<String>> _clusterHosts = new LinkedHashMap<>();
	final Map<String, Host> _hosts = new LinkedHashMap<>();
	final Map<String, Ds> _datastores = new LinkedHashMap<>();
	private final Map<String, Vm> _vms = new LinkedHashMap<>();
	private final Map<String, Task> _tasks = new LinkedHashMap<>();
	private final List<Event> _events = new ArrayList<>();
	private final Map<String, Integer> _collectors = new LinkedHashMap<>();
	private final Map<String, String> _filters = new LinkedHashMap<>();
	private final VimPortType _port = new Port();
	private String[] _provider;
	private int _providerSyncs;
	private int _nextId = 100;
	private long _waitMillis = 30000;

	/** A datastore: kind VMFS (local disk, or a LUN reached by "iscsi"/"fc"), NFS, NFS41 or VVOL. */
	static final class Ds {
		String moid, name, kind, uid, transport, naa, localHost, remotePath, containerId, peNaa;
		List<String> remoteHosts = new ArrayList<>();
		long capacity, free;
		boolean sioc;
		final Map<String, Boolean> mounts = new LinkedHashMap<>();
	}

	static final class Disk {
		int key;
		long kb, limit;
		int shares;
		SharesLevel level;
		String ds, file;
	}

	static final class Vm {
		String moid, name, uuid, host, home;
		VirtualMachinePowerState power;
		final List<Disk> disks = new ArrayList<>();
	}

	static final class Task {
		String moid, descriptionId, entity, entityName, user, state = "running", message;
		int progress;
		final List<String> messages = new ArrayList<>();
		long queued = System.currentTimeMillis(), completed;
	}

	/** The server of this JVM, loaded from the default inventory on first use. */
	public static synchronized VCenter get() {
		if (_instance == null) reset();
		return _instance;
	}

	/** Replaces the server of this JVM by a fresh one seeded from the default inventory. */
	public static synchronized VCenter reset() {
		try (InputStream in = VCenter.class.getResourceAsStream(INVENTORY)) {
			if (in == null) throw new IllegalStateException("missing " + INVENTORY);
			return load(new InputStreamReader(in, StandardCharsets.UTF_8));
		} catch (java.io.IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Replaces the server of this JVM by one seeded from this inventory JSON. */
	public static synchronized VCenter load(Reader json) {
		_instance = new VCenter(new Gson().fromJson(json, Inventory.class));
		ProviderAccount.set(null, null);
		return _instance;
	}

	private VCenter(Inventory inv) {
		_guid = inv.serverGuid;
		_userName = inv.userName;
		_folder = inv.rootFolder.id;
		_folderName = inv.rootFolder.name;
		_datacenter = inv.datacenter.id;
		_datacenterName = inv.datacenter.name;
		for (Inventory.Cluster c : inv.clusters) {
			_clusterNames.put(c.id, c.name);
			_clusterHosts.put(c.id, new ArrayList<>(c.hosts));
		}
		for (Inventory.Host h : inv.hosts) {
			Host host = new Host(this, h.id, h.name, h.version, h.connected, h.ips);
			for (Inventory.Hba a : h.iscsiHbas) host.addIscsiHba(a.device, a.iqn, a.status);
			for (Inventory.Hba a : h.fcHbas) host.addFcHba(a.device, wwpnParse(a.wwpn), wwpnParse(a.wwnn), a.status);
			_hosts.put(h.id, host);
		}
		for (Inventory.Datastore d : inv.datastores) {
			Ds ds = new Ds();
			ds.moid = d.id;
			ds.name = d.name;
			ds.kind = "VMFS";
			ds.transport = "local";
			ds.uid = d.uuid;
			ds.naa = d.disk;
			ds.localHost = d.host;
			ds.capacity = d.capacityGB * GB;
			ds.mounts.put(d.host, true);
			_datastores.put(d.id, ds);
		}
		for (Inventory.Vm v : inv.vms) {
			Vm vm = new Vm();
			vm.moid = v.id;
			vm.name = v.name;
			vm.uuid = v.uuid;
			vm.host = v.host;
			vm.home = v.datastore;
			vm.power = VirtualMachinePowerState.fromValue(v.powerState);
			for (Inventory.Disk d : v.disks) _addDisk(vm, d.capacityGB * 1024 * 1024, d.limit, d.shares, v.datastore);
			_vms.put(v.id, vm);
		}
	}

	public String getGuid() { return _guid; }

	public String getUserName() { return _userName; }

	// ---- lookup ----

	/** Reference of a known object. */
	public synchronized ManagedObjectReference mor(String moid) {
		String type = _typeOf(moid);
		if (type == null) throw new IllegalArgumentException("ManagedObjectNotFound: " + moid);
		return new ManagedObjectReference(type, moid, _guid);
	}

	/** An object of this type ("HostSystem", "Datastore", "VirtualMachine", ...) by name or id; null if none. */
	public synchronized ManagedObjectReference find(String type, String nameOrId) {
		for (ManagedObjectReference m : list(null, type)) {
			if (m.getValue().equals(nameOrId) || nameOrId.equals(_nameOf(m.getValue()))) return m;
		}
		return null;
	}

	public synchronized String nameOf(String moid) {
		String n = _nameOf(moid);
		if (n == null) throw new IllegalArgumentException("ManagedObjectNotFound: " + moid);
		return n;
	}

	/**
	 * Objects of a type within a container (null, the root folder or the datacenter: everything). A cluster holds its
	 * hosts, their datastores and VMs; a host its datastores (mounted or not) and VMs; a datastore its hosts and VMs;
	 * a VM its host and datastores. Any object lies in the datacenter, the root folder and its host's cluster.
	 */
	public synchronized List<ManagedObjectReference> list(ManagedObjectReference container, String type) {
		Set<String> hosts = new LinkedHashSet<>(), dss = new LinkedHashSet<>(), vms = new LinkedHashSet<>();
		String c = container == null ? null : container.getValue();
		if (c == null || c.equals(_folder) || c.equals(_datacenter)) {
			hosts.addAll(_hosts.keySet());
			for (Ds d : _datastores.values()) if (_visible(d)) dss.add(d.moid);
			vms.addAll(_vms.keySet());
		} else if (_clusterHosts.containsKey(c)) {
			hosts.addAll(_clusterHosts.get(c));
		} else if (_hosts.containsKey(c)) {
			hosts.add(c);
		} else if (_ds(c) != null) {
			dss.add(c);
			hosts.addAll(_ds(c).mounts.keySet());
			vms.addAll(_vmsOn(c));
		} else if (_vms.containsKey(c)) {
			vms.add(c);
			hosts.add(_vms.get(c).host);
			dss.addAll(_vmDatastores(_vms.get(c)));
		} else {
			throw new IllegalArgumentException("ManagedObjectNotFound: " + c);
		}
		if (_clusterHosts.containsKey(c) || _hosts.containsKey(c)) {
			for (Ds d : _datastores.values()) {
				for (String h : hosts) if (_visible(d) && d.mounts.containsKey(h)) dss.add(d.moid);
			}
			for (Vm v : _vms.values()) if (hosts.contains(v.host)) vms.add(v.moid);
		}
		List<String> ids = new ArrayList<>();
		switch (type) {
			case "Folder": ids.add(_folder); break;
			case "Datacenter": ids.add(_datacenter); break;
			case "ClusterComputeResource":
				for (Map.Entry<String, List<String>> e : _clusterHosts.entrySet()) {
					if (c == null || c.equals(_folder) || c.equals(_datacenter) || !Collections.disjoint(e.getValue(), hosts)) ids.add(e.getKey());
				}
				break;
			case "HostSystem": ids.addAll(hosts); break;
			case "Datastore": ids.addAll(dss); break;
			case "VirtualMachine": ids.addAll(vms); break;
			default: throw new IllegalArgumentException("InvalidType: " + type);
		}
		List<ManagedObjectReference> r = new ArrayList<>();
		for (String id : ids) r.add(new ManagedObjectReference(_typeOf(id), id, _guid));
		return r;
	}

	/** A host by id. */
	public Host host(String moid) {
		Host h = _hosts.get(moid);
		if (h == null) throw new IllegalArgumentException("ManagedObjectNotFound: HostSystem " + moid);
		return h;
	}

	private String _typeOf(String id) {
		if (id == null) return null;
		if (id.equals(_folder)) return "Folder";
		if (id.equals(_datacenter)) return "Datacenter";
		if (_clusterHosts.containsKey(id)) return "ClusterComputeResource";
		if (_hosts.containsKey(id)) return "HostSystem";
		if (_ds(id) != null) return "Datastore";
		if (_vms.containsKey(id)) return "VirtualMachine";
		if (_tasks.containsKey(id)) return "Task";
		if (_collectors.containsKey(id)) return "EventHistoryCollector";
		return null;
	}

	private String _nameOf(String id) {
		if (id.equals(_folder)) return _folderName;
		if (id.equals(_datacenter)) return _datacenterName;
		if (_clusterNames.containsKey(id)) return _clusterNames.get(id);
		if (_hosts.containsKey(id)) return _hosts.get(id).getName();
		if (_ds(id) != null) return _ds(id).name;
		if (_vms.containsKey(id)) return _vms.get(id).name;
		return null;
	}

	/** A visible datastore, or null. */
	private Ds _ds(String moid) {
		Ds d = _datastores.get(moid);
		return d != null && _visible(d) ? d : null;
	}

	private Ds _dsOrThrow(String moid) {
		Ds d = _ds(moid);
		if (d == null) throw new IllegalStateException("ManagedObjectNotFound: Datastore " + moid);
		return d;
	}

	/** A datastore is in the inventory while a host has it (mounted or not) or a VM uses it. */
	private boolean _visible(Ds d) {
		return !d.mounts.isEmpty() || !_vmsOn(d.moid).isEmpty();
	}

	// ---- datastores ----

	public synchronized boolean dsExists(String moid) { return _ds(moid) != null; }

	public synchronized String dsName(String moid) { return _dsOrThrow(moid).name; }

	/** "VMFS", "NFS", "NFS41" or "VVOL". */
	public synchronized String dsKind(String moid) { return _dsOrThrow(moid).kind; }

	public synchronized String dsUid(String moid) { return _dsOrThrow(moid).uid; }

	/** Storage container id of a VVOL datastore ("vvol:<16 hex>-<16 hex>"), else null. */
	public synchronized String dsContainerId(String moid) { return _dsOrThrow(moid).containerId; }

	/** Protocol-endpoint NAA known for a VVOL datastore (a list of at most one canonical name). */
	public synchronized List<String> dsPeNaa(String moid) {
		Ds d = _dsOrThrow(moid);
		List<String> r = new ArrayList<>();
		if (d.peNaa != null) r.add("naa." + d.peNaa);
		return r;
	}

	/** Binds the protocol endpoint (by NAA) to a VVOL datastore. */
	public synchronized void dsSetPeNaa(String moid, String naa) {
		Ds d = _dsOrThrow(moid);
		if (!"VVOL".equals(d.kind)) throw new IllegalStateException("InvalidState: " + d.name + " is not a VVOL datastore");
		d.peNaa = naa == null ? null : naaHex(naa);
	}

	/**
	 * The storage behind a datastore, as seen by its hosts now: ["nfs", server, path] per NFS server;
	 * ["iscsi", address, port, targetIqn, initiatorIqn, naa] per iSCSI path and ["fc", naa] for FC paths to the VMFS
	 * LUN (or, for VVOL, to the protocol endpoint peNaa, or the one bound to it when null). A local disk gives none.
	 */
	public synchronized List<String[]> dsRemote(String moid, String peNaa) {
		Ds d = _dsOrThrow(moid);
		List<String[]> r = new ArrayList<>();
		if (d.kind.startsWith("NFS")) {
			for (String s : d.remoteHosts) r.add(new String[] { "nfs", s, d.remotePath });
			return r;
		}
		String naa = "VVOL".equals(d.kind) ? (peNaa != null ? naaHex(peNaa) : d.peNaa) : ("local".equals(d.transport) ? null : d.naa);
		if (naa == null) return r;
		Set<String> seen = new LinkedHashSet<>();
		for (String h : d.mounts.keySet()) {
			for (String[] p : _hosts.get(h).paths(naa)) {
				String[] e = p[0].equals("fc") ? new String[] { "fc", p[5] } : p;
				if (seen.add(String.join("|", e))) r.add(e);
			}
		}
		return r;
	}

	/** Canonical names of the disks under a VMFS datastore (only FC-reached ones when fcOnly). */
	public synchronized List<String> dsDiskNames(String moid, boolean fcOnly) {
		Ds d = _dsOrThrow(moid);
		List<String> r = new ArrayList<>();
		if (!"VMFS".equals(d.kind) || (fcOnly && !"fc".equals(d.transport))) return r;
		r.add("local".equals(d.transport) ? d.naa : "naa." + d.naa);
		return r;
	}

	/** Ids of the hosts that have the datastore: all (mounted null), mounted (true) or attached but unmounted (false). */
	public synchronized List<String> dsHosts(String moid, Boolean mounted) {
		List<String> r = new ArrayList<>();
		for (Map.Entry<String, Boolean> e : _dsOrThrow(moid).mounts.entrySet()) {
			if (mounted == null || mounted.equals(e.getValue())) r.add(e.getKey());
		}
		return r;
	}

	/** Accessible when it is mounted and reachable on at least one connected host. */
	public synchronized boolean dsAccessible(String moid) {
		Ds d = _dsOrThrow(moid);
		for (String h : d.mounts.keySet()) if (_accessibleOn(d, _hosts.get(h))) return true;
		return false;
	}

	public synchronized long dsCapacity(String moid) {
		Ds d = _dsOrThrow(moid);
		_refreshNfs(d);
		return d.capacity;
	}

	public synchronized long dsFree(String moid) {
		Ds d = _dsOrThrow(moid);
		if (d.kind.startsWith("NFS")) {
			_refreshNfs(d);
			return d.free;
		}
		long used = 0;
		for (Vm v : _vms.values()) for (Disk k : v.disks) if (k.ds.equals(moid)) used += k.kb * 1024;
		return Math.max(0, d.capacity - used);
	}

	/** VMs with files on the datastore: all (connected null), or only those connected (true) or not (false). */
	public synchronized List<String> dsVms(String moid, Boolean connected) {
		_dsOrThrow(moid);
		List<String> r = new ArrayList<>();
		for (String v : _vmsOn(moid)) if (connected == null || connected == _vmConnected(_vms.get(v))) r.add(v);
		return r;
	}

	/**
	 * The iSCSI path (as in dsRemote) that is the preferred path of a Fixed multipath policy on the datastore's LUN:
	 * on the given host, else on any of its hosts. With a host that has no such path itself, the preferred target of
	 * the other hosts is answered as this host's path to it, when it has one. Null when there is none.
	 */
	public synchronized String[] dsPreferred(String moid, String hostId) {
		Ds d = _dsOrThrow(moid);
		String naa = "VVOL".equals(d.kind) ? d.peNaa : ("VMFS".equals(d.kind) && !"local".equals(d.transport) ? d.naa : null);
		if (naa == null) return null;
		String[] own = hostId == null ? null : host(hostId).preferred(naa);
		if (own != null) return own;
		for (String h : d.mounts.keySet()) {
			String[] p = _hosts.get(h).preferred(naa);
			if (p == null) continue;
			if (hostId == null) return p;
			for (String[] q : host(hostId).paths(naa)) if (q[1].equals(p[1]) && q[3].equals(p[3])) return q;
		}
		return null;
	}

	/** Storage I/O control on or off. */
	public synchronized void dsSetSioc(String moid, boolean enabled) {
		_dsOrThrow(moid).sioc = enabled;
	}

	/** Summary: name, type, uid, url, capacity, freeSpace, accessible, sioc. */
	public synchronized Map<String, Object> dsSummary(String moid) {
		Ds d = _dsOrThrow(moid);
		Map<String, Object> m = new LinkedHashMap<>();
		m.put("name", d.name);
		m.put("type", d.kind);
		m.put("uid", d.uid);
		m.put("url", "ds:///vmfs/volumes/" + d.uid + "/");
		m.put("capacity", dsCapacity(moid));
		m.put("freeSpace", dsFree(moid));
		m.put("accessible", dsAccessible(moid));
		m.put("sioc", d.sioc);
		return m;
	}

	boolean _accessibleOn(Ds d, Host h) {
		if (h == null || !h.isConnected() || !Boolean.TRUE.equals(d.mounts.get(h.getMoid()))) return false;
		if ("local".equals(d.transport)) return true;
		if ("VVOL".equals(d.kind)) return _provider != null;
		if (d.kind.startsWith("NFS")) return _nfsExport(d, h) != null;
		return h.sees(d.naa) && h.isAttached(d.naa);
	}

	private Map<String, Object> _nfsExport(Ds d, Host h) {
		StorageNetwork net = StorageNetwork.Holder.get();
		if (net == null) return null;
		for (String server : d.remoteHosts) {
			for (String ip : h.getIpList()) {
				Map<String, Object> m = net.nfsExport(server, d.remotePath, ip);
				if (m != null) return m;
			}
		}
		return null;
	}

	private void _refreshNfs(Ds d) {
		if (!d.kind.startsWith("NFS")) return;
		for (String h : d.mounts.keySet()) {
			Map<String, Object> m = _nfsExport(d, _hosts.get(h));
			if (m != null) {
				d.capacity = ((Number) m.get("capacity")).longValue();
				d.free = ((Number) m.get("free")).longValue();
				return;
			}
		}
	}

	private List<String> _vmsOn(String dsId) {
		List<String> r = new ArrayList<>();
		for (Vm v : _vms.values()) if (_vmDatastores(v).contains(dsId)) r.add(v.moid);
		return r;
	}

	private void _checkName(String name) throws Exception {
		if (name == null || name.trim().isEmpty()) throw new Exception("InvalidName: empty datastore name");
		for (Ds d : _datastores.values()) {
			if (_visible(d) && d.name.equalsIgnoreCase(name)) throw new Exception("DuplicateName: a datastore named '" + name + "' already exists");
		}
	}

	/** Host side: formats a VMFS datastore on a LUN the host sees; the other hosts that see the LUN mount it too. */
	ManagedObjectReference _createVmfs(Host host, String name, String naa, String transport) throws Exception {
		_checkName(name);
		for (Iterator<Ds> it = _datastores.values().iterator(); it.hasNext();) {
			Ds d = it.next();
			if (!naa.equals(d.naa) || "local".equals(d.transport)) continue;
			if (_visible(d)) throw new Exception("ResourceInUse: the LUN naa." + naa + " already holds datastore " + d.name);
			it.remove();
		}
		Ds d = new Ds();
		d.moid = _newId("datastore-");
		d.name = name;
		d.kind = "VMFS";
		d.transport = transport;
		d.naa = naa;
		d.uid = _hexId("vmfs:" + naa + ":" + d.moid, 8, 8, 4, 12);
		d.capacity = host.capacity(naa);
		_datastores.put(d.moid, d);
		d.mounts.put(host.getMoid(), true);
		for (Host h : _hosts.values()) {
			if (h.isConnected() && h.sees(naa) && h.isAttached(naa)) d.mounts.putIfAbsent(h.getMoid(), true);
		}
		return mor(d.moid);
	}

	/** Host side: mounts an NFS export (the same export on another host joins the same datastore). */
	ManagedObjectReference _mountNfs(Host host, List<String> servers, String path, String name, String kind) throws Exception {
		if (!"NFS".equals(kind) && !"NFS41".equals(kind)) throw new Exception("InvalidArgument: NFS type " + kind);
		if (servers == null || servers.isEmpty() || path == null) throw new Exception("InvalidArgument: NFS server and path are required");
		if ("NFS41".equals(kind) && host.getVersion().compareTo("6.0.0") < 0) throw new Exception("NotSupported: NFS 4.1 needs host version 6.0.0 or later on " + host.getName());
		List<String> remotes = new ArrayList<>("NFS".equals(kind) ? servers.subList(0, 1) : servers);
		Ds probe = new Ds();
		probe.remoteHosts = remotes;
		probe.remotePath = path;
		Map<String, Object> export = _nfsExport(probe, host);
		if (export == null) {
			throw new Exception("PlatformConfigFault: NFS mount " + remotes.get(0) + ":" + path + " failed: the server denied access to " + host.getName());
		}
		for (Ds d : _datastores.values()) {
			if (kind.equals(d.kind) && path.equals(d.remotePath) && new LinkedHashSet<>(remotes).equals(new LinkedHashSet<>(d.remoteHosts)) && _visible(d)) {
				if (!d.name.equals(name)) throw new Exception("AlreadyExists: " + remotes.get(0) + ":" + path + " is mounted as datastore " + d.name);
				if (d.mounts.containsKey(host.getMoid())) throw new Exception("DuplicateName: " + name + " is already mounted on " + host.getName());
				d.mounts.put(host.getMoid(), true);
				return mor(d.moid);
			}
		}
		_checkName(name);
		Ds d = new Ds();
		d.moid = _newId("datastore-");
		d.name = name;
		d.kind = kind;
		d.remoteHosts = remotes;
		d.remotePath = path;
		d.uid = _hexId(kind + ":" + String.join(",", remotes) + ":" + path, 8, 8);
		d.capacity = ((Number) export.get("capacity")).longValue();
		d.free = ((Number) export.get("free")).longValue();
		d.mounts.put(host.getMoid(), true);
		_datastores.put(d.moid, d);
		return mor(d.moid);
	}

	/**
	 * Host side: a VVOL datastore on a storage container, bound to the container's protocol endpoint that the host
	 * sees; null while no storage provider makes the container known.
	 */
	ManagedObjectReference _createVvol(Host host, String name, String containerId) throws Exception {
		if (containerId == null || !containerId.matches("vvol:[0-9a-fA-F]{16}-[0-9a-fA-F]{16}")) throw new Exception("InvalidArgument: storage container id " + containerId);
		if (host.getVersion().compareTo("6.0.0") < 0) throw new Exception("NotSupported: VVOL needs host version 6.0.0 or later on " + host.getName());
		if (_provider == null) return null;
		for (Ds d : _datastores.values()) {
			if ("VVOL".equals(d.kind) && containerId.equalsIgnoreCase(d.containerId) && _visible(d)) {
				if (!d.name.equals(name)) throw new Exception("AlreadyExists: the container is mounted as datastore " + d.name);
				d.mounts.put(host.getMoid(), true);
				if (d.peNaa == null) d.peNaa = host.protocolEndpoint(containerId);
				return mor(d.moid);
			}
		}
		_checkName(name);
		Ds d = new Ds();
		d.moid = _newId("datastore-");
		d.name = name;
		d.kind = "VVOL";
		d.containerId = containerId;
		d.uid = containerId;
		d.peNaa = host.protocolEndpoint(containerId);
		StorageNetwork net = StorageNetwork.Holder.get();
		d.capacity = net == null ? 0 : net.containerCapacity(containerId);
		d.mounts.put(host.getMoid(), true);
		_datastores.put(d.moid, d);
		return mor(d.moid);
	}

	/** Host side: mount (again) a VMFS datastore whose LUN the host sees and has attached. */
	void _mountVmfs(Host host, String moid) throws Exception {
		Ds d = _dsOrThrow(moid);
		if (!"VMFS".equals(d.kind) || "local".equals(d.transport)) throw new Exception("InvalidArgument: " + d.name + " is not a VMFS volume on a LUN");
		if (!host.sees(d.naa) || !host.isAttached(d.naa)) throw new Exception("NotFound: the LUN of " + d.name + " is not attached on " + host.getName());
		d.mounts.put(host.getMoid(), true);
	}

	/** Host side: unmount (VMFS: the host keeps it, unmounted) or remove (NFS, VVOL) a datastore. */
	void _unmount(Host host, String moid, boolean remove) throws Exception {
		Ds d = _dsOrThrow(moid);
		Boolean mounted = d.mounts.get(host.getMoid());
		if (mounted == null || "local".equals(d.transport)) throw new Exception("NotFound: " + d.name + " is not on " + host.getName());
		if (!remove && !mounted) throw new Exception("InvalidState: " + d.name + " is already unmounted on " + host.getName());
		for (String v : _vmsOn(moid)) {
			if (_vms.get(v).host.equals(host.getMoid())) throw new Exception("ResourceInUse: VM " + _vms.get(v).name + " on " + host.getName() + " uses " + d.name);
		}
		if ("VMFS".equals(d.kind)) d.mounts.put(host.getMoid(), false);
		else d.mounts.remove(host.getMoid());
		_sweep();
	}

	/** Host side: true if a VMFS datastore on the LUN is mounted on the host. */
	boolean _inUse(Host host, String naa) {
		for (Ds d : _datastores.values()) {
			if (naa.equals(d.naa) && !"local".equals(d.transport) && Boolean.TRUE.equals(d.mounts.get(host.getMoid()))) return true;
		}
		return false;
	}

	/** Host side, after a VMFS rescan: VMFS volumes on LUNs the host sees and has attached get mounted. */
	void _rescanVmfs(Host host) {
		for (Ds d : _datastores.values()) {
			if ("VMFS".equals(d.kind) && !"local".equals(d.transport) && host.sees(d.naa) && host.isAttached(d.naa)) d.mounts.putIfAbsent(host.getMoid(), true);
		}
		_sweep();
	}

	/** After paths changed: hosts that no longer see a VMFS LUN lose its datastore; unused NFS and VVOL datastores go. */
	void _sweep() {
		for (Iterator<Ds> it = _datastores.values().iterator(); it.hasNext();) {
			Ds d = it.next();
			if ("local".equals(d.transport)) continue;
			if ("VMFS".equals(d.kind)) d.mounts.keySet().removeIf(h -> !_hosts.get(h).sees(d.naa));
			else if (!_visible(d)) it.remove();
		}
	}

	// ---- virtual machines ----

	private Vm _vm(String nameOrId) {
		Vm v = _vms.get(nameOrId);
		if (v == null) for (Vm x : _vms.values()) if (x.name.equals(nameOrId)) v = x;
		if (v == null) throw new IllegalArgumentException("ManagedObjectNotFound: VirtualMachine " + nameOrId);
		return v;
	}

	public synchronized boolean vmExists(String moid) { return _vms.containsKey(moid); }

	public synchronized String vmName(String moid) { return _vm(moid).name; }

	/** Instance uuid. */
	public synchronized String vmUuid(String moid) { return _vm(moid).uuid; }

	/** Id of the VM's host. */
	public synchronized String vmHost(String moid) { return _vm(moid).host; }

	public synchronized VirtualMachinePowerState vmPower(String moid) { return _vm(moid).power; }

	/** Ids of the datastores holding the VM's files. */
	public synchronized List<String> vmDatastores(String moid) { return _vmDatastores(_vm(moid)); }

	/** Connected: its host is connected and every datastore of it is accessible there. */
	public synchronized boolean vmConnected(String moid) { return _vmConnected(_vm(moid)); }

	private List<String> _vmDatastores(Vm v) {
		Set<String> r = new LinkedHashSet<>();
		r.add(v.home);
		for (Disk k : v.disks) r.add(k.ds);
		return new ArrayList<>(r);
	}

	private boolean _vmConnected(Vm v) {
		Host h = _hosts.get(v.host);
		if (!h.isConnected()) return false;
		for (String d : _vmDatastores(v)) if (!_datastores.containsKey(d) || !_accessibleOn(_datastores.get(d), h)) return false;
		return true;
	}

	/** Powers a powered-on VM off; false (nothing changes) when it is not on or its host is disconnected. */
	public synchronized boolean vmPowerOff(String moid) {
		Vm v = _vm(moid);
		if (v.power != VirtualMachinePowerState.POWERED_ON || !_hosts.get(v.host).isConnected()) return false;
		v.power = VirtualMachinePowerState.POWERED_OFF;
		_event(new VmPoweredOffEvent(), v, null, v.name + " on " + _hosts.get(v.host).getName() + " is powered off");
		return true;
	}

	/** Unregisters a VM that is not powered on; false otherwise. */
	public synchronized boolean vmUnregister(String moid) {
		Vm v = _vm(moid);
		if (v.power == VirtualMachinePowerState.POWERED_ON) return false;
		_event(new VmRemovedEvent(), v, null, "Removed " + v.name + " on " + _hosts.get(v.host).getName());
		_vms.remove(v.moid);
		_sweep();
		return true;
	}

	/** Registers a copy of the VM's configuration (disks still naming the source files) on the datastore; null on failure. */
	public synchronized ManagedObjectReference vmClone(String moid, String newName, String dsName) {
		Vm src = _vm(moid);
		ManagedObjectReference ds = find("Datastore", dsName);
		if (ds == null || newName == null || newName.isEmpty() || find("VirtualMachine", newName) != null) return null;
		String host = _hostFor(_datastores.get(ds.getValue()), src.host);
		if (host == null) return null;
		Vm v = new Vm();
		v.moid = _newId("vm-");
		v.name = newName;
		v.uuid = UUID.nameUUIDFromBytes((v.moid + ":" + newName).getBytes(StandardCharsets.UTF_8)).toString();
		v.host = host;
		v.home = ds.getValue();
		v.power = VirtualMachinePowerState.POWERED_OFF;
		for (Disk k : src.disks) {
			Disk c = _addDisk(v, k.kb, k.limit, k.shares, k.ds);
			c.key = k.key;
			c.file = k.file;
		}
		_vms.put(v.moid, v);
		_event(new VmCreatedEvent(), v, _datastores.get(v.home), "Created virtual machine " + newName + " on " + _hosts.get(host).getName() + " (clone of " + src.name + ")");
		return mor(v.moid);
	}

	/** Points the disks of the clone at "[dsName] newName/newName.vmdk" (then _1, _2, ...); false on failure. */
	public synchronized boolean vmReconfigClone(String moid, String newName, String dsName, ManagedObjectReference clone) {
		if (clone == null || !_vms.containsKey(clone.getValue())) return false;
		Vm v = _vms.get(clone.getValue());
		ManagedObjectReference ds = find("Datastore", dsName);
		if (ds == null || !v.name.equals(newName) || _hostFor(_datastores.get(ds.getValue()), v.host) == null) return false;
		int i = 0;
		for (Disk k : v.disks) {
			k.ds = ds.getValue();
			k.file = "[" + dsName + "] " + newName + "/" + newName + (i++ == 0 ? "" : "_" + (i - 1)) + ".vmdk";
		}
		v.home = ds.getValue();
		_event(new VmReconfiguredEvent(), v, _datastores.get(v.home), "Reconfigured " + v.name);
		return true;
	}

	/** A connected host that has the datastore mounted and accessible: the preferred one if it qualifies. */
	private String _hostFor(Ds d, String preferred) {
		if (d == null) return null;
		if (preferred != null && _accessibleOn(d, _hosts.get(preferred))) return preferred;
		for (Host h : _hosts.values()) if (_accessibleOn(d, h)) return h.getMoid();
		return null;
	}

	private Disk _addDisk(Vm v, long kb, long limit, int shares, String ds) {
		Disk k = new Disk();
		k.key = 2000 + v.disks.size();
		k.kb = kb;
		k.limit = limit;
		k.shares = shares;
		k.level = shares == 500 ? SharesLevel.LOW : shares == 1000 ? SharesLevel.NORMAL : shares == 2000 ? SharesLevel.HIGH : SharesLevel.CUSTOM;
		k.ds = ds;
		k.file = "[" + _datastores.get(ds).name + "] " + v.name + "/" + v.name + (v.disks.isEmpty() ? "" : "_" + v.disks.size()) + ".vmdk";
		v.disks.add(k);
		return k;
	}

	/** A property of an object: "name"; for a VM also "config.hardware", "runtime.powerState", "runtime.host". */
	public synchronized Object property(ManagedObjectReference mor, String path) throws Exception {
		String id = mor.getValue();
		if ("name".equals(path) && _nameOf(id) != null) return _nameOf(id);
		if (!_vms.containsKey(id)) throw new Exception("InvalidProperty: " + path + " of " + mor);
		Vm v = _vms.get(id);
		switch (path) {
			case "config.hardware":
				VirtualHardware hw = new VirtualHardware();
				for (Disk k : v.disks) hw.getDevice().add(_toDevice(k));
				return hw;
			case "runtime.powerState": return v.power;
			case "runtime.host": return mor(v.host);
			default: throw new Exception("InvalidProperty: " + path + " of " + mor);
		}
	}

	private static VirtualDisk _toDevice(Disk k) {
		VirtualDisk d = new VirtualDisk();
		d.setKey(k.key);
		d.setCapacityInKB(k.kb);
		SharesInfo s = new SharesInfo();
		s.setShares(k.shares);
		s.setLevel(k.level);
		StorageIOAllocationInfo a = new StorageIOAllocationInfo();
		a.setLimit(k.limit);
		a.setShares(s);
		d.setStorageIOAllocation(a);
		SharesInfo s2 = new SharesInfo();
		s2.setShares(k.shares);
		s2.setLevel(k.level);
		d.setShares(s2);
		return d;
	}

	private synchronized ManagedObjectReference _reconfigure(ManagedObjectReference vmMor, VirtualMachineConfigSpec spec) throws Exception {
		Vm v = _vm(vmMor.getValue());
		if (!_hosts.get(v.host).isConnected()) throw new Exception("InvalidState: the host of " + v.name + " is not connected");
		for (VirtualDeviceConfigSpec c : spec.getDeviceChange()) {
			VirtualDevice dev = c.getDevice();
			Disk k = null;
			for (Disk x : v.disks) if (dev != null && x.key == dev.getKey()) k = x;
			switch (c.getOperation()) {
				case ADD:
					if (!(dev instanceof VirtualDisk)) throw new Exception("InvalidDeviceSpec: only disks can be added");
					k = _addDisk(v, ((VirtualDisk) dev).getCapacityInKB(), -1, 1000, v.home);
					break;
				case REMOVE:
					if (k == null) throw new Exception("InvalidDeviceSpec: no device " + (dev == null ? null : dev.getKey()));
					v.disks.remove(k);
					continue;
				default:
					if (k == null || !(dev instanceof VirtualDisk)) throw new Exception("InvalidDeviceSpec: no disk " + (dev == null ? null : dev.getKey()));
			}
			VirtualDisk vd = (VirtualDisk) dev;
			if (vd.getCapacityInKB() > k.kb) k.kb = vd.getCapacityInKB();
			StorageIOAllocationInfo a = vd.getStorageIOAllocation();
			if (a != null && a.getLimit() != null) k.limit = a.getLimit();
			SharesInfo s = a != null && a.getShares() != null ? a.getShares() : vd.getShares();
			if (s != null) {
				k.shares = s.getShares();
				k.level = s.getLevel() == null ? SharesLevel.CUSTOM : s.getLevel();
			}
		}
		Task t = _newTask(vmMor, "VirtualMachine.reconfigure", _userName);
		_finish(t, 100, null);
		_event(new VmReconfiguredEvent(), v, null, "Reconfigured " + v.name + " on " + _hosts.get(v.host).getName());
		return mor(t.moid);
	}

	// ---- control (host example, tests) ----

	/** Powers a VM (name or id) on. */
	public synchronized void powerOn(String vm) {
		Vm v = _vm(vm);
		if (v.power == VirtualMachinePowerState.POWERED_ON) throw new IllegalStateException("InvalidPowerState: " + v.name + " is already powered on");
		if (!_vmConnected(v)) throw new IllegalStateException("InvalidState: " + v.name + " is not accessible on its host");
		v.power = VirtualMachinePowerState.POWERED_ON;
		_event(new VmPoweredOnEvent(), v, null, v.name + " on " + _hosts.get(v.host).getName() + " is powered on");
	}

	/** Powers a VM (name or id) off. */
	public synchronized void powerOff(String vm) {
		if (!vmPowerOff(_vm(vm).moid)) throw new IllegalStateException("InvalidPowerState: " + vm + " is not powered on or its host is disconnected");
	}

	/**
	 * Moves all files of a VM (name or id) to another datastore (name or id); when its host does not have that
	 * datastore the VM moves to a host that has it. A powered-on VM gives a VmMigratedEvent, else a VmRelocatedEvent.
	 */
	public synchronized void migrate(String vm, String datastore) {
		Vm v = _vm(vm);
		ManagedObjectReference target = find("Datastore", datastore);
		if (target == null) throw new IllegalArgumentException("ManagedObjectNotFound: Datastore " + datastore);
		Ds to = _datastores.get(target.getValue());
		if (_vmDatastores(v).equals(Collections.singletonList(to.moid))) throw new IllegalStateException("InvalidArgument: " + v.name + " is already on " + to.name);
		String host = _hostFor(to, v.host);
		if (host == null) throw new IllegalStateException("InvalidState: no connected host has " + to.name + " accessible");
		Ds from = _datastores.get(v.home);
		String fromHost = v.host;
		for (Disk k : v.disks) {
			k.ds = to.moid;
			k.file = k.file.replaceFirst("^\\[[^\\]]*\\]", "[" + to.name + "]");
		}
		v.home = to.moid;
		v.host = host;
		VmEvent e = v.power == VirtualMachinePowerState.POWERED_ON ? new VmMigratedEvent() : new VmRelocatedEvent();
		DatastoreEventArgument src = new DatastoreEventArgument();
		src.setName(from.name);
		src.setDatastore(new ManagedObjectReference("Datastore", from.moid, _guid));
		if (e instanceof VmMigratedEvent) ((VmMigratedEvent) e).setSourceDatastore(src);
		else ((VmRelocatedEvent) e).setSourceDatastore(src);
		_event(e, v, to, (e instanceof VmMigratedEvent ? "Migrated " : "Relocated ") + v.name + " from " + _hosts.get(fromHost).getName() + ", " + from.name
				+ " to " + _hosts.get(host).getName() + ", " + to.name);
		_sweep();
	}

	/**
	 * Creates a powered-off VM with one 16 GB disk (unlimited IOPS, normal shares) on a datastore, on the given host or any
	 * that has it; on a VVOL datastore the storage provider makes its vvols.
	 */
	public synchronized ManagedObjectReference createVm(String name, String datastore, String host) {
		if (name == null || name.isEmpty() || find("VirtualMachine", name) != null) throw new IllegalArgumentException("DuplicateName: VM " + name);
		ManagedObjectReference target = find("Datastore", datastore);
		if (target == null) throw new IllegalArgumentException("ManagedObjectNotFound: Datastore " + datastore);
		ManagedObjectReference hm = host == null ? null : find("HostSystem", host);
		if (host != null && hm == null) throw new IllegalArgumentException("ManagedObjectNotFound: HostSystem " + host);
		Ds d = _datastores.get(target.getValue());
		String h = _hostFor(d, hm == null ? null : hm.getValue());
		if (h == null || (hm != null && !h.equals(hm.getValue()))) throw new IllegalStateException("InvalidState: " + d.name + " is not accessible on " + (host == null ? "any connected host" : host));
		Vm v = new Vm();
		v.moid = _newId("vm-");
		v.name = name;
		v.uuid = UUID.nameUUIDFromBytes((v.moid + ":" + name).getBytes(StandardCharsets.UTF_8)).toString();
		v.host = h;
		v.home = d.moid;
		v.power = VirtualMachinePowerState.POWERED_OFF;
		_addDisk(v, 16L * 1024 * 1024, -1, 1000, d.moid);
		_vms.put(v.moid, v);
		StorageNetwork net = StorageNetwork.Holder.get();
		if ("VVOL".equals(d.kind) && net != null) net.createVvols(d.containerId, v.uuid, name, Collections.singletonList(16L << 30));
		_event(new VmCreatedEvent(), v, d, "Created virtual machine " + name + " on " + _hosts.get(h).getName() + " in " + _datacenterName);
		return mor(v.moid);
	}

	/** Tasks, oldest first: task, descriptionId, entity, entityName, user, state, progress, message, messages. */
	public synchronized List<Map<String, Object>> tasks() {
		List<Map<String, Object>> r = new ArrayList<>();
		for (String t : _tasks.keySet()) r.add(taskInfo(t));
		return r;
	}

	/** Event history, oldest first, as "key time: message". */
	public synchronized List<String> events() {
		List<String> r = new ArrayList<>();
		for (Event e : _events) r.add(e.getKey() + " " + String.format("%tT", e.getCreatedTime()) + " " + e.getClass().getSimpleName() + ": " + e.getFullFormattedMessage());
		return r;
	}

	/** The whole inventory as maps and lists (for printing or JSON). */
	public synchronized Map<String, Object> dump() {
		Map<String, Object> m = new LinkedHashMap<>();
		m.put("serverGuid", _guid);
		m.put("datacenter", _datacenter + " " + _datacenterName);
		List<Object> hosts = new ArrayList<>(), dss = new ArrayList<>(), vms = new ArrayList<>();
		for (Host h : _hosts.values()) hosts.add(h.dump());
		for (Ds d : _datastores.values()) {
			if (!_visible(d)) continue;
			Map<String, Object> x = dsSummary(d.moid);
			x.put("moid", d.moid);
			Map<String, Boolean> mounts = new LinkedHashMap<>();
			for (Map.Entry<String, Boolean> e : d.mounts.entrySet()) mounts.put(_hosts.get(e.getKey()).getName(), e.getValue());
			x.put("hosts", mounts);
			x.put("remote", d.kind.startsWith("NFS") ? d.remoteHosts + ":" + d.remotePath : "VVOL".equals(d.kind) ? d.containerId : d.naa);
			dss.add(x);
		}
		for (Vm v : _vms.values()) {
			Map<String, Object> x = new LinkedHashMap<>();
			x.put("moid", v.moid);
			x.put("name", v.name);
			x.put("host", _hosts.get(v.host).getName());
			x.put("powerState", v.power.value());
			x.put("connected", _vmConnected(v));
			List<String> disks = new ArrayList<>();
			for (Disk k : v.disks) disks.add(k.file + " " + k.kb / 1024 / 1024 + "GB limit " + k.limit + " shares " + k.shares);
			x.put("disks", disks);
			vms.add(x);
		}
		m.put("hosts", hosts);
		m.put("datastores", dss);
		m.put("vms", vms);
		m.put("provider", smsProvider());
		return m;
	}

	// ---- tasks ----

	/** A running task of kind descriptionId on an object, initiated by user. */
	public synchronized ManagedObjectReference createTask(ManagedObjectReference entity, String descriptionId, String user) {
		if (entity == null || _typeOf(entity.getValue()) == null) throw new IllegalArgumentException("ManagedObjectNotFound: " + entity);
		return mor(_newTask(entity, descriptionId, user).moid);
	}

	/** Progress 0..99 (running), 100 (success) or -1 (error), with an optional message; ignored once the task ended. */
	public synchronized void updateTask(String moid, int progress, String message) {
		Task t = _tasks.get(moid);
		if (t == null) throw new IllegalArgumentException("ManagedObjectNotFound: Task " + moid);
		if (!"running".equals(t.state)) return;
		_finish(t, progress, message);
	}

	public synchronized Map<String, Object> taskInfo(String moid) {
		Task t = _tasks.get(moid);
		if (t == null) throw new IllegalArgumentException("ManagedObjectNotFound: Task " + moid);
		Map<String, Object> m = new LinkedHashMap<>();
		m.put("task", t.moid);
		m.put("descriptionId", t.descriptionId);
		m.put("entity", t.entity);
		m.put("entityName", t.entityName);
		m.put("user", t.user);
		m.put("state", t.state);
		m.put("progress", t.progress);
		m.put("message", t.message);
		m.put("messages", new ArrayList<>(t.messages));
		m.put("queued", t.queued);
		m.put("completed", t.completed);
		return m;
	}

	private Task _newTask(ManagedObjectReference entity, String descriptionId, String user) {
		Task t = new Task();
		t.moid = _newId("task-");
		t.descriptionId = descriptionId;
		t.entity = entity.getValue();
		t.entityName = _nameOf(entity.getValue());
		t.user = user;
		_tasks.put(t.moid, t);
		if (_tasks.size() > 500) {
			for (Iterator<Task> it = _tasks.values().iterator(); it.hasNext() && _tasks.size() > 500;) if (!"running".equals(it.next().state)) it.remove();
		}
		return t;
	}

	private void _finish(Task t, int progress, String message) {
		if (message != null) {
			t.message = message;
			t.messages.add(progress + ": " + message);
		}
		if (progress < 0) {
			t.state = "error";
			if (message == null) t.message = "failed";
		} else if (progress >= 100) {
			t.state = "success";
			t.progress = 100;
		} else {
			t.progress = progress;
		}
		if (!"running".equals(t.state)) t.completed = System.currentTimeMillis();
	}

	// ---- events and the property collector ----

	public ManagedObjectReference propertyCollector() {
		return new ManagedObjectReference("PropertyCollector", "propertyCollector", _guid);
	}

	/** A new event history collector; its filters see the events logged after this call. */
	public synchronized ManagedObjectReference createEventCollector() {
		String id = _newId("eventCollector-");
		_collectors.put(id, _events.size());
		return mor(id);
	}

	public VimPortType getVimPort() { return _port; }

	/** How long waitForUpdates blocks when nothing changes (default 30 s). */
	public synchronized void setWaitForUpdatesTimeout(long millis) { _waitMillis = millis; }

	private void _event(VmEvent e, Vm v, Ds ds, String message) {
		e.setKey(_events.size() + 1);
		e.setCreatedTime(Calendar.getInstance());
		e.setUserName(_userName);
		e.setFullFormattedMessage(message);
		VmEventArgument a = new VmEventArgument();
		a.setName(v.name);
		a.setVm(new ManagedObjectReference("VirtualMachine", v.moid, _guid));
		e.setVm(a);
		if (ds != null) {
			DatastoreEventArgument d = new DatastoreEventArgument();
			d.setName(ds.name);
			d.setDatastore(new ManagedObjectReference("Datastore", ds.moid, _guid));
			e.setDs(d);
		}
		_events.add(e);
		notifyAll();
	}

	/** Events after version (-1: after each filter's start) for every filter, or null when there are none. */
	private UpdateSet _updates(int since) {
		UpdateSet u = new UpdateSet();
		List<PropertyFilterUpdate> fs = new ArrayList<>();
		for (Map.Entry<String, String> f : _filters.entrySet()) {
			int from = Math.max(since, _collectors.get(f.getValue()));
			if (from >= _events.size()) continue;
			ObjectUpdate o = new ObjectUpdate();
			o.setObj(mor(f.getValue()));
			for (Event e : _events.subList(from, _events.size())) {
				PropertyChange c = new PropertyChange();
				c.setName("latestPage");
				c.setVal(e);
				o.getChangeSet().add(c);
			}
			PropertyFilterUpdate pf = new PropertyFilterUpdate();
			pf.setFilter(new ManagedObjectReference("PropertyFilter", f.getKey(), _guid));
			pf.getObjectSet().add(o);
			fs.add(pf);
		}
		u.setVersion(String.valueOf(_events.size()));
		if (fs.isEmpty()) return since < 0 ? u : null;
		u.setFilterSet(fs);
		return u;
	}

	private final class Port implements VimPortType {
		@Override
		public ManagedObjectReference reconfigVMTask(ManagedObjectReference vm, VirtualMachineConfigSpec spec) throws Exception {
			return _reconfigure(vm, spec);
		}

		@Override
		public ManagedObjectReference createFilter(ManagedObjectReference pc, PropertyFilterSpec spec, boolean partialUpdates) throws Exception {
			synchronized (VCenter.this) {
				_checkCollector(pc);
				if (spec == null || spec.getObjectSet().isEmpty()) throw new Exception("InvalidArgument: the filter spec has no object");
				ObjectSpec o = spec.getObjectSet().get(0);
				if (o.getObj() == null || !_collectors.containsKey(o.getObj().getValue())) throw new Exception("InvalidArgument: only event history collectors can be watched");
				String id = _newId("filter-");
				_filters.put(id, o.getObj().getValue());
				return new ManagedObjectReference("PropertyFilter", id, _guid);
			}
		}

		@Override
		public UpdateSet waitForUpdates(ManagedObjectReference pc, String version) throws Exception {
			synchronized (VCenter.this) {
				_checkCollector(pc);
				int since;
				try {
					since = version == null || version.isEmpty() ? -1 : Integer.parseInt(version);
				} catch (NumberFormatException e) {
					throw new Exception("InvalidArgument: version " + version);
				}
				long end = System.currentTimeMillis() + _waitMillis;
				while (true) {
					UpdateSet u = _updates(since);
					if (u != null) return u;
					long left = end - System.currentTimeMillis();
					if (left <= 0) {
						u = new UpdateSet();
						u.setVersion(version);
						return u;
					}
					VCenter.this.wait(left);
				}
			}
		}

		private void _checkCollector(ManagedObjectReference pc) throws Exception {
			if (pc == null || !propertyCollector().equals(pc)) throw new Exception("ManagedObjectNotFound: property collector " + pc);
		}
	}

	// ---- storage providers ----

	/** The registered storage provider: Name, Server (its host), Url, Status, LastSync; "N/A" when there is none. */
	public synchronized Map<String, String> smsProvider() {
		Map<String, String> m = new LinkedHashMap<>();
		m.put("Name", _provider == null ? "N/A" : _provider[2]);
		m.put("Server", _provider == null ? "N/A" : _provider[3]);
		m.put("Url", _provider == null ? "N/A" : _provider[0]);
		m.put("Status", _provider == null ? "N/A" : "online");
		m.put("LastSync", _provider == null || _providerSyncs == 0 ? "N/A" : "sync #" + _providerSyncs);
		return m;
	}

	/** Registers the provider at url (https://host:port/path); one provider at a time. */
	public synchronized void smsRegister(String url, String user, String password) throws Exception {
		if (_provider != null) throw new Exception("AlreadyExists: provider " + _provider[0] + " is registered");
		URI u;
		try {
			u = new URI(url);
		} catch (Exception e) {
			throw new Exception("InvalidArgument: provider url " + url);
		}
		if (!"https".equalsIgnoreCase(u.getScheme()) || u.getHost() == null) throw new Exception("InvalidArgument: provider url " + url);
		if (user == null || user.isEmpty() || password == null) throw new Exception("InvalidLogin: the provider needs a user name and password");
		String[] path = u.getPath() == null ? new String[0] : u.getPath().replaceFirst("^/", "").split("/");
		String name = (path.length > 0 && !path[0].isEmpty() ? path[0] : "provider") + " (" + u.getHost() + ")";
		_provider = new String[] { url, user, name, u.getHost() };
		_providerSyncs = 0;
		ProviderAccount.set(user, password);
	}

	public synchronized void smsUnregister() throws Exception {
		if (_provider == null) throw new Exception("NotFound: no storage provider is registered");
		_provider = null;
		ProviderAccount.set(null, null);
	}

	/** Synchronises the provider's storage information (counted); nothing when none is registered. */
	public synchronized void smsSync() {
		if (_provider != null) _providerSyncs++;
	}

	// ---- helpers ----

	private String _newId(String prefix) { return prefix + _nextId++; }

	/** Hex of a name-based UUID, cut into groups of the given lengths. */
	private static String _hexId(String seed, int... groups) {
		String hex = UUID.nameUUIDFromBytes(seed.getBytes(StandardCharsets.UTF_8)).toString().replace("-", "");
		StringBuilder b = new StringBuilder();
		int at = 0;
		for (int g : groups) {
			if (b.length() > 0) b.append('-');
			b.append(hex, at, at + g);
			at += g;
		}
		return b.toString();
	}

	/** NAA as 32 lower-case hex digits, without a "naa." prefix. */
	public static String naaHex(String naa) {
		String n = naa.trim().toLowerCase();
		return n.startsWith("naa.") ? n.substring(4) : n;
	}

	/** World wide name as text: eight lower-case hex bytes joined by ':' (the form hosts give the StorageNetwork). */
	public static String wwpnText(long wwn) {
		StringBuilder b = new StringBuilder();
		for (int i = 7; i >= 0; i--) b.append(String.format("%02x", (wwn >>> (8 * i)) & 0xff)).append(i > 0 ? ":" : "");
		return b.toString();
	}

	/** World wide name from text, with or without ':' or '-' separators, any case. */
	public static long wwpnParse(String text) {
		return Long.parseUnsignedLong(text.replaceAll("[:\\-\\s]", ""), 16);
	}

	/** The JSON inventory. */
	private static final class Inventory {
		String serverGuid, userName;
		Obj rootFolder, datacenter;
		List<Cluster> clusters = new ArrayList<>();
		List<Host> hosts = new ArrayList<>();
		List<Datastore> datastores = new ArrayList<>();
		List<Vm> vms = new ArrayList<>();

		static final class Obj { String id, name; }
		static final class Cluster { String id, name; List<String> hosts = new ArrayList<>(); }
		static final class Hba { String device, iqn, wwpn, wwnn, status; }
		static final class Host {
			String id, name, version;
			boolean connected;
			List<String> ips = new ArrayList<>();
			List<Hba> iscsiHbas = new ArrayList<>();
			List<Hba> fcHbas = new ArrayList<>();
		}
		static final class Datastore { String id, name, host, disk, uuid; long capacityGB; }
		static final class Disk { long capacityGB, limit; int shares; }
		static final class Vm { String id, name, uuid, host, datastore, powerState; List<Disk> disks = new ArrayList<>(); }
	}
}
