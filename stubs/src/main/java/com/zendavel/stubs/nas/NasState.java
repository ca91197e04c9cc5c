/*
 * Stand-in for the NAS units, their bridge service and the VASA provider: the in-memory state of
 * the NAS units (seeded from nas-inventory.json), the bridge and provider sessions, the provider's
 * NAS database and the usage records. It is also the storage network: what the stand-in ESXi hosts
 * see of the NAS units' iSCSI targets, FC groups and NFS exports.
 */
package com.zendavel.stubs.nas;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.google.gson.Gson;
import com.zendavel.stubs.StorageNetwork;

/**
 * Everything the stand-in NAS side knows. Seeded fields come from the inventory; the rest is made
 * by the calls. Callers lock on this object (the XML-RPC handler does; the StorageNetwork methods
 * are synchronized on it). Sizes are in GB.
 */
public class NasState implements StorageNetwork {
	private static final Logger LOG = Logger.getLogger(NasState.class.getName());
	/** A data port: {@code <nic>-<iface><n>:<IPv4>/<IPv6>(<priority>)}, "invalid" for a missing address. */
	private static final Pattern DATA_PORT = Pattern.compile("^([0-9])-([a-z]+\\d):([0-9.]*|invalid)/([0-9a-zA-Z:]*|invalid)\\(([0-9])\\)$");

	public static class User {
		public String name;
		public String password;
		public boolean admin;
	}

	public static class Controller {
		public String name;
		public List<String> dataPorts = new ArrayList<>();
	}

	public static class Pool {
		public String poolID;
		public String owner;
		public List<String> raidLevel = new ArrayList<>();
		public List<String> raidStatus = new ArrayList<>();
		public String status = "0";
		public String statusString = "Ready";
		public double totalGB;
	}

	public static class Volume {
		public int volNo;
		public String label;
		public String poolID;
		public double sizeGB;
		public int type = 1;
		public String status = "0";
		public boolean encrypted;
		public boolean createdWithShare;
		public boolean syncJob;
	}

	public static class Share {
		public String name;
		public int volNo;
		public String flag = "";
		public boolean syncJob;
		/** NFS access by host: permission, squash, anonGid, anonUid. */
		public Map<String, Map<String, Object>> acl = new LinkedHashMap<>();
	}

	public static class Target {
		public int index;
		public String name;
		public String alias;
		public String controller;
		public int cluster;
		public String iqn;
		public String iqnScb;
		public int status = 1;
		/** By lower-cased initiator IQN: the CHAP settings. */
		public Map<String, Map<String, Object>> acl = new LinkedHashMap<>();
	}

	public static class Lun {
		public int index;
		public String name;
		public String naa;
		public boolean blockBased;
		public String poolID = "";
		public int volNo;
		public int sizeGB;
		public int alloc;
		public int ssdCache;
		public int compress;
		public int dedup;
		public long createdAt;
		public boolean syncJob;
		/** Targets the LUN is mapped to, and whether each mapping is enabled (aligned). */
		public List<Integer> targets = new ArrayList<>();
		public List<Boolean> enabled = new ArrayList<>();
		/** FC groups the LUN is mapped to, and whether that mapping is enabled. */
		public Map<String, Boolean> fcGroups = new LinkedHashMap<>();
		/** Initiator WWPNs allowed to see the LUN over FC (empty: any initiator of the group). */
		public List<String> fcAcl = new ArrayList<>();
	}

	public static class FcPort {
		public String wwpn;
		public int status = 1;
		/** Initiator WWPNs zoned to this NAS port. */
		public List<String> connected = new ArrayList<>();
	}

	public static class FcGroup {
		public String name;
		public List<String> targets = new ArrayList<>();
	}

	/** One NAS unit. */
	public static class Nas {
		public String managementIp;
		public List<User> users = new ArrayList<>();
		public String modelName;
		public String firmware;
		public String fwType = "";
		public String fwBuild = "";
		public String serialNumber;
		public String digest = "";
		public String sharePathPrefix = "/share/";
		public Map<String, Integer> features = new HashMap<>();
		public boolean iscsi;
		public boolean nfs;
		public int nfs41;
		public int qosEnabled;
		public int iscsiPort = 3260;
		public List<Controller> controllers = new ArrayList<>();
		public Map<String, Integer> limits = new HashMap<>();
		public List<Map<String, Object>> cacheVols = new ArrayList<>();
		public List<Pool> pools = new ArrayList<>();
		public List<Volume> volumes = new ArrayList<>();
		public List<Share> shares = new ArrayList<>();
		public List<FcPort> fcPorts = new ArrayList<>();
		// made by calls
		public List<Target> targets = new ArrayList<>();
		public List<Lun> luns = new ArrayList<>();
		public List<FcGroup> fcGroups = new ArrayList<>();
		public Map<String, Map<String, Object>> qosPolicies = new LinkedHashMap<>();
		public Map<String, Map<String, Object>> qosGroups = new LinkedHashMap<>();
		/** VASA: storage containers and protocol endpoints by id, config data by type and id. */
		public Map<String, Map<String, Object>> containers = new LinkedHashMap<>();
		public Map<String, Map<String, Object>> protocolEndpoints = new LinkedHashMap<>();
		public Map<String, Map<String, Map<String, Object>>> config = new LinkedHashMap<>();
		public int nextTarget = 1;
		public int nextLun = 1;
		public int nextVolume = 1;
		public int nextVasaId = 1;

		public int feature(String name) { return features.getOrDefault(name, 0); }
		public int limit(String name, int fallback) { return limits.getOrDefault(name, fallback); }

		public String targetIqnPrefix() { return "iqn.2004-04.com.example:" + modelName.toLowerCase(Locale.ROOT) + ":iscsi."; }
		public String targetIqnPostfix() { return "." + sha1(serialNumber).substring(0, 6); }

		/** The data ports parsed: slot, interfaceName, ipv4, ipv6 ("" when invalid), priority, enabled, controllerName. */
		public List<Map<String, Object>> ports() {
			List<Map<String, Object>> ports = new ArrayList<>();
			for (Controller c : controllers) {
				for (String p : c.dataPorts) {
					Matcher m = DATA_PORT.matcher(p);
					if (!m.matches()) {
						throw new IllegalStateException("Bad data port " + p + " of " + managementIp);
					}
					Map<String, Object> port = new LinkedHashMap<>();
					port.put("slot", m.group(1));
					port.put("interfaceName", m.group(2));
					port.put("ipv4", "invalid".equals(m.group(3)) ? "" : m.group(3));
					port.put("ipv6", "invalid".equals(m.group(4)) ? "" : m.group(4));
					port.put("priority", Integer.parseInt(m.group(5)));
					port.put("enabled", true);
					port.put("controllerName", c.name);
					ports.add(port);
				}
			}
			return ports;
		}

		/** The management address and every data-port address. */
		public List<String> ips() {
			List<String> ips = new ArrayList<>();
			ips.add(managementIp);
			for (Map<String, Object> p : ports()) {
				for (String key : new String[] { "ipv4", "ipv6" }) {
					String ip = (String) p.get(key);
					if (!ip.isEmpty() && !ips.contains(ip)) {
						ips.add(ip);
					}
				}
			}
			return ips;
		}

		public Pool pool(String id) {
			for (Pool p : pools) {
				if (p.poolID.equals(id)) {
					return p;
				}
			}
			return null;
		}

		public double poolFreeGB(Pool pool) {
			double used = 0;
			for (Volume v : volumes) {
				used += v.poolID.equals(pool.poolID) ? v.sizeGB : 0;
			}
			for (Lun l : luns) {
				used += l.blockBased && l.poolID.equals(pool.poolID) ? l.sizeGB : 0;
			}
			return pool.totalGB - used;
		}

		public Volume volume(int volNo) {
			for (Volume v : volumes) {
				if (v.volNo == volNo) {
					return v;
				}
			}
			return null;
		}

		public String volumePath(Volume v) { return sharePathPrefix + "VOL" + v.volNo + "_DATA"; }

		/** A volume by its path or its label. */
		public Volume volume(String pathOrLabel) {
			for (Volume v : volumes) {
				if (volumePath(v).equals(pathOrLabel) || v.label.equals(pathOrLabel)) {
					return v;
				}
			}
			return null;
		}

		public double volumeFreeGB(Volume vol) {
			double used = 0;
			for (Lun l : luns) {
				used += !l.blockBased && l.volNo == vol.volNo ? l.sizeGB : 0;
			}
			return vol.sizeGB - used;
		}

		public Share share(String name) {
			for (Share s : shares) {
				if (s.name.equalsIgnoreCase(name)) {
					return s;
				}
			}
			return null;
		}

		public String sharePath(Share s) { return sharePathPrefix + s.name; }

		/** The share a path lies in: an optional share-path prefix and the leading "/" dropped, the first segment is the share. */
		public Share shareByPath(String path) {
			String p = path;
			String prefix = sharePathPrefix.endsWith("/") ? sharePathPrefix.substring(0, sharePathPrefix.length() - 1) : sharePathPrefix;
			if (!prefix.isEmpty() && (p.equals(prefix) || p.startsWith(prefix + "/"))) {
				p = p.substring(prefix.length());
			}
			while (p.startsWith("/")) {
				p = p.substring(1);
			}
			int slash = p.indexOf('/');
			return share(slash < 0 ? p : p.substring(0, slash));
		}

		public Target target(int index) {
			for (Target t : targets) {
				if (t.index == index) {
					return t;
				}
			}
			return null;
		}

		public Target targetByName(String name) {
			for (Target t : targets) {
				if (t.name.equalsIgnoreCase(name)) {
					return t;
				}
			}
			return null;
		}

		/** A target by its IQN, its second-controller IQN, or its IQN with a ".<slot>" suffix. */
		public Target targetByIqn(String iqn) {
			String base = iqn.replaceFirst("\\.[0-9]$", "");
			for (Target t : targets) {
				if (t.iqn.equalsIgnoreCase(iqn) || t.iqn.equalsIgnoreCase(base) || (!t.iqnScb.isEmpty() && t.iqnScb.equalsIgnoreCase(iqn))) {
					return t;
				}
			}
			return null;
		}

		public Lun lun(int index) {
			for (Lun l : luns) {
				if (l.index == index) {
					return l;
				}
			}
			return null;
		}

		public Lun lunByName(String name) {
			for (Lun l : luns) {
				if (l.name.equalsIgnoreCase(name)) {
					return l;
				}
			}
			return null;
		}

		public boolean lunReady(Lun l, int readySeconds) { return System.currentTimeMillis() >= l.createdAt + readySeconds * 1000L; }

		public FcPort fcPort(String wwpn) {
			for (FcPort p : fcPorts) {
				if (wwpnKey(p.wwpn).equals(wwpnKey(wwpn))) {
					return p;
				}
			}
			return null;
		}

		public FcGroup fcGroup(String name) {
			for (FcGroup g : fcGroups) {
				if (g.name.equalsIgnoreCase(name)) {
					return g;
				}
			}
			return null;
		}

		/** A new id of 32 hex digits, unique on this NAS and across NAS units. */
		public String newVasaId(String kind) { return sha1(serialNumber + ":" + kind + ":" + nextVasaId++).substring(0, 32); }

		/** A new NAA (hex part, 32 digits, type 6): unique per LUN or protocol endpoint, never empty. */
		public String newNaa(String kind, int index) { return "65a3e11" + sha1(serialNumber + ":" + kind + ":" + index).substring(0, 25); }
	}

	/** A bridge session (init) or a provider session (createSession); a usage-record session (qapInit). */
	public static class Session {
		public final String id = java.util.UUID.randomUUID().toString().replace("-", "");
		public final String kind;
		public String provider = "";
		public Nas nas;
		public String user;
		public boolean admin;
		public Map<String, Object> qap;

		public Session(String kind) { this.kind = kind; }
	}

	/** A file clone job. */
	public static class CloneJob {
		public Nas nas;
		public String dst;
		public long startedAt;
	}

	// seeded
	public int lunReadySeconds;
	public int cloneSeconds;
	public List<Nas> nas = new ArrayList<>();
	// made by calls
	public final transient Map<String, Session> sessions = new HashMap<>();
	/** The provider's NAS database, by provider name, then by NAS id. */
	public final transient Map<String, Map<String, Map<String, Object>>> providerDb = new LinkedHashMap<>();
	public final transient Map<Integer, CloneJob> cloneJobs = new HashMap<>();
	public transient int nextCloneJob = 1;
	private final transient List<Map<String, Object>> _records = new ArrayList<>();

	/** The inventory named by the system property nas.inventory (a file), else the bundled nas-inventory.json. */
	public static NasState load() throws java.io.IOException {
		String file = System.getProperty("nas.inventory");
		try (InputStream in = file != null ? Files.newInputStream(Paths.get(file)) : NasState.class.getResourceAsStream("/nas-inventory.json")) {
			if (in == null) {
				throw new java.io.FileNotFoundException("nas-inventory.json is not on the classpath");
			}
			try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
				NasState state = new Gson().fromJson(reader, NasState.class);
				for (Nas n : state.nas) {
					n.ports();
					for (Volume v : n.volumes) {
						n.nextVolume = Math.max(n.nextVolume, v.volNo + 1);
					}
				}
				return state;
			}
		}
	}

	/** The NAS that has this address (management or data port), or null. */
	public synchronized Nas nasByAddress(String address) {
		for (Nas n : nas) {
			if (n.ips().contains(address)) {
				return n;
			}
		}
		return null;
	}

	public Map<String, Map<String, Object>> providerDb(String provider) {
		return providerDb.computeIfAbsent(provider, p -> new LinkedHashMap<>());
	}

	/** Keeps one usage record and logs it. */
	public synchronized int addRecord(Map<String, Object> record) {
		_records.add(record);
		LOG.info("Usage record " + _records.size() + ": " + new Gson().toJson(record));
		return _records.size();
	}

	public synchronized List<Map<String, Object>> records() { return new ArrayList<>(_records); }

	// The storage network

	@Override
	public synchronized List<Map<String, Object>> iscsiLuns(String address, String targetIqn, String initiatorIqn) {
		List<Map<String, Object>> luns = new ArrayList<>();
		Nas n = nasByAddress(address);
		Target t = n != null && n.iscsi && targetIqn != null ? n.targetByIqn(targetIqn) : null;
		if (t == null || t.status != 1 || (!t.acl.isEmpty() && (initiatorIqn == null || !t.acl.containsKey(initiatorIqn.toLowerCase(Locale.ROOT))))) {
			return luns;
		}
		for (Lun l : n.luns) {
			int i = l.targets.indexOf(t.index);
			if (i >= 0 && l.enabled.get(i)) {
				luns.add(visibleLun(l.naa, l.sizeGB, false));
			}
		}
		for (Map<String, Object> pe : n.protocolEndpoints.values()) {
			if (t.name.equalsIgnoreCase((String) pe.get("targetName"))) {
				Map<String, Object> lun = visibleLun((String) pe.get("naa"), 0, true);
				lun.put("containerId", pe.get("containerId"));
				luns.add(lun);
			}
		}
		return luns;
	}

	@Override
	public synchronized List<Map<String, Object>> fcLuns(List<String> hostWwpns) {
		List<String> hosts = new ArrayList<>();
		for (String w : hostWwpns) {
			hosts.add(wwpnKey(w));
		}
		List<Map<String, Object>> luns = new ArrayList<>();
		for (Nas n : nas) {
			if (n.feature("fc") != 1) {
				continue;
			}
			for (Lun l : n.luns) {
				if (!lunAllowed(l, hosts)) {
					continue;
				}
				for (Map.Entry<String, Boolean> g : l.fcGroups.entrySet()) {
					FcGroup group = n.fcGroup(g.getKey());
					if (g.getValue() && group != null && zoned(n, group, hosts)) {
						luns.add(visibleLun(l.naa, l.sizeGB, false));
						break;
					}
				}
			}
		}
		return luns;
	}

	@Override
	public synchronized Map<String, Object> nfsExport(String address, String path, String hostIp) {
		Nas n = nasByAddress(address);
		Share s = n != null && (n.nfs || n.nfs41 == 1) && path != null ? n.shareByPath(path) : null;
		if (s == null || !(s.acl.containsKey(hostIp) || s.acl.containsKey("*"))) {
			return null;
		}
		Volume v = n.volume(s.volNo);
		Map<String, Object> export = new HashMap<>();
		export.put("capacity", gbToBytes(v.sizeGB));
		export.put("free", gbToBytes(n.volumeFreeGB(v)));
		return export;
	}

	@Override
	public synchronized void createVvols(String containerId, String vmUuid, String vmName, List<Long> diskBytes) {
		String cid = containerId.substring(5).replace("-", "").toLowerCase(Locale.ROOT);
		for (Nas n : nas) {
			if (!n.containers.containsKey(cid)) {
				continue;
			}
			Map<String, Map<String, Object>> vvols = n.config.computeIfAbsent("vvol", t -> new LinkedHashMap<>());
			String configId = n.newVasaId("vvol");
			vvols.put(configId, vvol(configId, vmName, "Config", 4L << 30, "", cid, vmUuid));
			for (int i = 0; i < diskBytes.size(); i++) {
				String id = n.newVasaId("vvol");
				vvols.put(id, vvol(id, vmName + (i == 0 ? "" : "_" + i) + ".vmdk", "Data", diskBytes.get(i), "/vmfs/volumes/" + containerId + "/" + configId, cid, vmUuid));
			}
			return;
		}
	}

	@Override
	public synchronized long containerCapacity(String containerId) {
		String cid = containerId.substring(5).replace("-", "").toLowerCase(Locale.ROOT);
		for (Nas n : nas) {
			if (n.containers.containsKey(cid)) {
				return Long.parseLong((String) n.containers.get(cid).get("size"));
			}
		}
		return 0;
	}

	/** A vvol as the provider's config data keeps it (all values text). */
	private static Map<String, Object> vvol(String id, String name, String type, long bytes, String namespace, String containerId, String vmUuid) {
		Map<String, Object> v = new LinkedHashMap<>();
		v.put("id", id);
		v.put("VMW_VVolName", name);
		v.put("VMW_VVolType", type);
		v.put("VP_LogicalSize", String.valueOf(bytes));
		v.put("VMW_VVolNamespace", namespace);
		v.put("VMW_ContainerId", containerId);
		v.put("VMW_VmID", vmUuid);
		return v;
	}

	private static boolean lunAllowed(Lun l, List<String> hosts) {
		if (l.fcAcl.isEmpty()) {
			return true;
		}
		for (String w : l.fcAcl) {
			if (hosts.contains(wwpnKey(w))) {
				return true;
			}
		}
		return false;
	}

	private static boolean zoned(Nas n, FcGroup group, List<String> hosts) {
		for (String target : group.targets) {
			FcPort port = n.fcPort(target);
			if (port == null || port.status != 1) {
				continue;
			}
			for (String w : port.connected) {
				if (hosts.contains(wwpnKey(w))) {
					return true;
				}
			}
		}
		return false;
	}

	/** What a host sees of a LUN: "naa" as "naa.<hex>", "capacity" in bytes. */
	private static Map<String, Object> visibleLun(String naaHex, double sizeGB, boolean protocolEndpoint) {
		Map<String, Object> lun = new HashMap<>();
		lun.put("naa", "naa." + naaHex);
		lun.put("capacity", gbToBytes(sizeGB));
		if (protocolEndpoint) {
			lun.put("protocolEndpoint", true);
		}
		return lun;
	}

	private static Long gbToBytes(double gb) { return (long) (gb * 1024L * 1024L * 1024L); }

	/** A WWPN compared without separators and case. */
	public static String wwpnKey(String wwpn) { return wwpn.replaceAll("[^0-9A-Fa-f]", "").toLowerCase(Locale.ROOT); }

	public static String sha1(String text) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8))) {
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (java.security.NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
