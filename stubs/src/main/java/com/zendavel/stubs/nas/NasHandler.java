/*
 * Stand-in for the NAS units, their bridge service and the VASA provider: answers every XML-RPC
 * method the plug-in's two clients call ("qapi.<name>" for the bridge and the NAS behind it,
 * "qapi3.<name>" for the VASA provider), computing each answer from NasState and the arguments.
 */
package com.zendavel.stubs.nas;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.XmlRpcHandler;
import org.apache.xmlrpc.XmlRpcRequest;

import com.zendavel.stubs.ProviderAccount;
import com.zendavel.stubs.nas.NasState.CloneJob;
import com.zendavel.stubs.nas.NasState.Controller;
import com.zendavel.stubs.nas.NasState.FcGroup;
import com.zendavel.stubs.nas.NasState.FcPort;
import com.zendavel.stubs.nas.NasState.Lun;
import com.zendavel.stubs.nas.NasState.Nas;
import com.zendavel.stubs.nas.NasState.Pool;
import com.zendavel.stubs.nas.NasState.Session;
import com.zendavel.stubs.nas.NasState.Share;
import com.zendavel.stubs.nas.NasState.Target;
import com.zendavel.stubs.nas.NasState.User;
import com.zendavel.stubs.nas.NasState.Volume;

/**
 * One handler for every method: the first parameter is the session ("" when none), the rest are the
 * method's arguments. Logical errors answer a negative resultCode with a resultMessage; an unknown
 * method or arguments of the wrong shape give an XML-RPC fault. Replies never hold null.
 */
public class NasHandler implements XmlRpcHandler {
	private static final Logger LOG = Logger.getLogger(NasHandler.class.getName());
	/** Cannot reach that NAS. */
	static final int ERROR_INIT = -2147483390;
	/** Bad login, or a call that needs a session or a login it does not have. */
	static final int ERROR_AUTH = -2147483389;

	private final NasState _state;

	public NasHandler(NasState state) {
		_state = state;
	}

	@Override
	public Object execute(XmlRpcRequest request) throws XmlRpcException {
		String method = request.getMethodName();
		Object[] params = new Object[request.getParameterCount()];
		for (int i = 0; i < params.length; i++) {
			params[i] = request.getParameter(i);
		}
		synchronized (_state) {
			Map<String, Object> reply;
			try {
				reply = dispatch(method, new Args(params));
			} catch (RuntimeException e) {
				LOG.log(Level.WARNING, "Bad call " + method + Arrays.deepToString(params), e);
				throw new XmlRpcException("Bad call of " + method + ": " + e, e);
			}
			LOG.fine(method + " -> " + reply);
			return reply;
		}
	}

	private Map<String, Object> dispatch(String method, Args a) throws XmlRpcException {
		if (!method.matches("qapi3?\\.\\w+")) {
			throw new XmlRpcException("No such method: " + method);
		}
		Map<String, Object> reply = sessionCall(method, a);
		if (reply != null) {
			return reply;
		}
		Session s = _state.sessions.get(a.s(0));
		if (s == null || s.nas == null || s.user == null) {
			return fail(ERROR_AUTH, "Not logged in to a NAS: call init and login first");
		}
		reply = method.startsWith("qapi3.") ? vasaCall(method.substring(6), s.nas, a) : nasCall(method.substring(5), s.nas, a);
		if (reply == null) {
			throw new XmlRpcException("No such method: " + method);
		}
		return reply;
	}

	/** The calls that need no login: API info, sessions, usage records, the provider's NAS database. */
	@SuppressWarnings("unchecked")
	private Map<String, Object> sessionCall(String method, Args a) {
		Session s = _state.sessions.get(a.s(0));
		switch (method) {
		case "qapi.getApiInfo":
			return reply("version", "1.0");
		case "qapi.clearCache":
			return reply();
		case "qapi.release":
			_state.sessions.remove(a.s(0));
			return reply();
		case "qapi.init":
		case "qapi3.init": {
			String kind = method.startsWith("qapi3.") ? "provider" : "bridge";
			if (kind.equals("provider") && (s == null || !s.kind.equals(kind))) {
				return fail(ERROR_AUTH, "No provider session: call createSession first");
			}
			Nas n = _state.nasByAddress(a.s(1));
			// The NAS is only looked up by address in NasState, and the port is only
			// range-checked. No connection is made, unlike the real bridge, which has to reach the
			// NAS, so here an unknown address or an out-of-range port is the only way to get
			// ERROR_INIT.
			if (n == null || a.i(2) < 1 || a.i(2) > 65535) {
				return fail(ERROR_INIT, "Cannot reach a NAS at " + a.s(1) + ":" + a.i(2));
			}
			if (s == null || !s.kind.equals(kind)) {
				s = open(new Session(kind));
			}
			s.nas = n;
			s.user = null;
			return reply("sessionId", s.id);
		}
		case "qapi.login":
		case "qapi3.login":
			if (s == null || s.nas == null) {
				// without a NAS, only the storage provider's own account (as registered in vCenter) logs in
				return ProviderAccount.matches(a.s(1), a.s(2)) ? reply() : fail(ERROR_AUTH, "No NAS session, and not the registered storage provider's account");
			}
			s.user = null;
			// The credentials are matched exactly against the accounts NasState holds for that
			// NAS, and no NAS is asked, unlike the real bridge, which logs in on the NAS itself.
			for (User u : s.nas.users) {
				if (u.name.equals(a.s(1)) && u.password.equals(a.s(2))) {
					s.user = u.name;
					return reply("isAdmin", u.admin ? "1" : "0");
				}
			}
			return fail(ERROR_AUTH, "Wrong user name or password for the NAS at " + s.nas.managementIp);
		case "qapi.qapInit":
			if (a.s(1).isEmpty()) {
				return fail("No application id");
			}
			if (s == null) {
				s = open(new Session("records"));
			}
			s.qap = map("appId", a.s(1), "production", a.b(3));
			return reply("sessionId", s.id);
		case "qapi.qapGetOSVersion":
			return reply("osVersion", System.getProperty("os.name") + " " + System.getProperty("os.version"));
		case "qapi.qapSendRecord":
			if (s == null || s.qap == null) {
				return fail("Usage records need qapInit first");
			}
			// The usage record is only added to NasState, and the count returned comes from there.
			// Nothing is sent on, unlike the real service, which passes records on.
			return reply("recordCount", _state.addRecord(map("uriType", a.s(1), "appId", s.qap.get("appId"),
					"time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()), "context", a.o(2), "data", a.o(3))));
		case "qapi3.createSession":
			if (a.s(1).isEmpty()) {
				return fail("No VASA provider named");
			}
			s = open(new Session("provider"));
			s.provider = a.s(1);
			return reply("sessionId", s.id);
		case "qapi3.dbAddNas":
		case "qapi3.dbModifyNas":
		case "qapi3.dbRemoveNas":
		case "qapi3.dbGetNasList": {
			if (s == null || !s.kind.equals("provider")) {
				return fail(ERROR_AUTH, "No provider session: call createSession first");
			}
			Map<String, Map<String, Object>> db = _state.providerDb(s.provider);
			if (method.endsWith("GetNasList")) {
				return reply("nasList", new ArrayList<>(db.values()));
			}
			if (method.endsWith("RemoveNas")) {
				return db.remove(a.s(1)) != null ? reply() : fail("Unknown NAS id " + a.s(1));
			}
			if (!(a.o(1) instanceof Map)) {
				return fail("The NAS object must be a struct");
			}
			Map<String, Object> nasObject = new LinkedHashMap<>((Map<String, Object>) a.o(1));
			String id = String.valueOf(nasObject.getOrDefault("id", ""));
			if (id.isEmpty() || (method.endsWith("ModifyNas") && !db.containsKey(id))) {
				return fail("Unknown or missing NAS id '" + id + "'");
			}
			db.put(id, nasObject);
			return reply();
		}
		default:
			return null;
		}
	}

	private Session open(Session s) {
		_state.sessions.put(s.id, s);
		return s;
	}

	/** The calls on the logged-in NAS; null for an unknown name. */
	private Map<String, Object> nasCall(String name, Nas n, Args a) {
		switch (name) {
		// Protocols, features, system
		case "getNetInfo":
			return reply("iscsiProtocolEnabled", n.iscsi, "nfsProtocolEnabled", n.nfs, "nfs41ProtocolEnabled", n.nfs41);
		case "enableIscsiAndFc":
			n.iscsi = true;
			return reply();
		case "enableNfs":
			n.nfs |= a.b(1);
			n.nfs41 = a.b(2) ? 1 : n.nfs41;
			return reply();
		case "enableQoS":
			n.qosEnabled = 1;
			return reply();
		case "isFcSupported":
			return reply("IsFibreChannelSupported", n.feature("fc") == 1 && !n.fcPorts.isEmpty());
		case "getFeatureSet": {
			Map<String, Object> r = reply();
			for (String f : new String[] { "alua", "flexibleVolume", "fc", "vvol", "qos", "ssdCache", "compression", "dedup", "fileBasedLun", "forceSecurity", "fcSecurity" }) {
				r.put(f, n.feature(f));
			}
			return r;
		}
		case "getSystemInfo":
			return reply("modelName", n.modelName, "firmware", n.firmware, "fwType", n.fwType, "fwBuild", n.fwBuild,
					"serialNumber", n.serialNumber, "digest", n.digest, "sharePathPrefix", n.sharePathPrefix);
		case "getNetworkInfo": {
			List<Object> controllers = new ArrayList<>();
			List<Map<String, Object>> ports = n.ports();
			for (Controller c : n.controllers) {
				List<Object> own = new ArrayList<>();
				for (Map<String, Object> p : ports) {
					if (c.name.equals(p.get("controllerName"))) {
						own.add(p);
					}
				}
				controllers.add(map("controllerName", c.name, "ports", own));
			}
			List<String> enabled = new ArrayList<>();
			for (Controller c : n.controllers) {
				enabled.addAll(c.dataPorts);
			}
			return reply("managementIp", n.managementIp, "ips", n.ips(), "controllers", controllers, "enabledDataPorts", enabled);
		}
		case "getIscsiPortalInfo": {
			List<Object> portals = new ArrayList<>();
			for (Map<String, Object> p : n.ports()) {
				if (!((String) p.get("ipv4")).isEmpty()) {
					portals.add(p.get("ipv4"));
				}
			}
			return reply("iscsiPort", n.iscsiPort, "targetIqnPrefix", n.targetIqnPrefix(), "targetIqnPostfix", n.targetIqnPostfix(), "portalIps", portals);
		}
		case "getModelLimit":
			return reply("maxTargets", n.limit("maxTargets", 256), "maxLuns", n.limit("maxLuns", 256), "maxVolumes", n.limit("maxVolumes", 128),
					"maxLunSizeGB", n.limit("maxLunSizeGB", 16384), "targetCount", n.targets.size(), "lunCount", n.luns.size(), "volumeCount", n.volumes.size());
		case "getCacheVolInfo":
			return reply("cacheVolList", n.cacheVols);
		case "getPoolList": {
			List<Object> pools = new ArrayList<>();
			for (Pool p : n.pools) {
				pools.add(map("poolID", p.poolID, "poolOwner", p.owner, "poolStatus", p.status, "statusString", p.statusString,
						"raidLevel", p.raidLevel, "raidStatus", p.raidStatus, "totalCapacity", p.totalGB, "freeCapacity", n.poolFreeGB(p)));
			}
			return reply("poolList", pools);
		}

		// Volumes and NFS shares
		case "getVolsInfo": {
			List<String> wanted = new ArrayList<>();
			for (Object o : a.a(1)) {
				wanted.add(String.valueOf(o));
			}
			Map<String, Object> vols = new LinkedHashMap<>();
			for (Volume v : n.volumes) {
				if (wanted.isEmpty() || wanted.contains("0") || wanted.contains(String.valueOf(v.volNo))) {
					vols.put(String.valueOf(v.volNo), map("volNo", v.volNo, "volLabel", v.label, "poolID", v.poolID, "volStatus", v.status,
							"statusString", "0".equals(v.status) ? "Ready" : "Not ready", "bEncryptFs", v.encrypted, "volType", v.type,
							"path", n.volumePath(v), "totalCapacity", v.sizeGB, "freeCapacity", n.volumeFreeGB(v)));
				}
			}
			return reply("volsInfo", vols);
		}
		case "getSharesInfo": {
			List<Object> shares = new ArrayList<>();
			for (Share s : n.shares) {
				shares.add(map("shareName", s.name, "volNo", s.volNo, "path", n.sharePath(s)));
			}
			return reply("shareList", shares);
		}
		case "createVolume":
			return createVolume(n, a.s(1), a.s(2), mbToGb(a.s(4)), false, "volNo");
		case "waitVolReadyAfterCreating": {
			Volume v = n.volume(a.i(1));
			return v != null ? reply("volNo", v.volNo, "volStatus", v.status) : fail("Unknown volume " + a.i(1));
		}
		case "createNfsShareOnPool": {
			String share = a.s(1);
			if (share.isEmpty() || n.share(share) != null) {
				return fail("Share name empty or in use: " + share);
			}
			Map<String, Object> r = createVolume(n, share, a.s(3), number(a.s(2)), true, "volNo");
			if ((Integer) r.get("resultCode") == 0) {
				addShare(n, share, (Integer) r.get("volNo"));
			}
			return r;
		}
		case "createNfsShare": {
			String share = a.s(1);
			if (share.isEmpty() || n.share(share) != null) {
				return fail("Share name empty or in use: " + share);
			}
			if (n.volume(a.i(2)) == null) {
				return fail("Unknown volume " + a.i(2));
			}
			addShare(n, share, a.i(2));
			return reply();
		}
		case "setNfsAcl": {
			Share s = n.share(a.s(1));
			if (s == null) {
				return fail("Unknown share " + a.s(1));
			}
			Object[] hosts = a.a(3);
			for (int i = 0; i < hosts.length; i++) {
				String host = String.valueOf(hosts[i]);
				if (!host.isEmpty()) {
					s.acl.put(host, map("permission", item(a.a(4), i, "rw"), "squash", item(a.a(5), i, "no_root_squash"),
							"anonGid", item(a.a(6), i, "guest"), "anonUid", item(a.a(7), i, "guest")));
				}
			}
			s.flag = a.s(2);
			return reply();
		}
		case "deleteNfsAcl": {
			Share s = n.shareByPath(a.s(1));
			if (s == null) {
				return fail("No share at " + a.s(1));
			}
			for (Object host : a.a(2)) {
				s.acl.remove(String.valueOf(host));
			}
			return reply();
		}
		case "checkVolHasSyncJob": {
			Share s = n.shareByPath(a.s(1));
			return s != null ? reply("bSync", s.syncJob || n.volume(s.volNo).syncJob) : fail("No share at " + a.s(1));
		}
		case "isVolumeDestroyable": {
			Share s = n.shareByPath(a.s(1));
			return s != null ? reply("bDatastoreDestroyable", destroyable(n, s)) : fail("No share at " + a.s(1), "bDatastoreDestroyable", false);
		}
		case "removeVolume": {
			Share s = n.shareByPath(a.s(1));
			if (s == null || !destroyable(n, s)) {
				return fail("The volume of " + a.s(1) + " cannot be removed", "result", false);
			}
			n.shares.remove(s);
			n.volumes.remove(n.volume(s.volNo));
			return reply("result", true);
		}
		case "removeFolder": {
			// Folders inside a share are not kept: removing one only needs its share.
			Share s = n.shareByPath(a.s(1));
			if (s == null) {
				return fail("No shared folder " + a.s(1), "result", false);
			}
			if (s.name.equalsIgnoreCase(a.s(1)) || n.sharePath(s).equals(a.s(1))) {
				n.shares.remove(s);
			}
			return reply("result", true);
		}
		case "createFileClone": {
			if (n.shareByPath(a.s(1)) == null || n.shareByPath(a.s(2)) == null) {
				return fail("Source and destination must lie in shared folders: " + a.s(1) + ", " + a.s(2));
			}
			// No file is copied, unlike a NAS, whose clone makes the destination file. The job
			// only records its NAS, its destination path and its start time, under a handle that
			// is returned as the resultCode.
			CloneJob job = new CloneJob();
			job.nas = n;
			job.dst = a.s(2);
			job.startedAt = System.currentTimeMillis();
			int handle = _state.nextCloneJob++;
			_state.cloneJobs.put(handle, job);
			return code(handle);
		}
		case "getFileCloneStatus": {
			CloneJob job = _state.cloneJobs.get(a.i(2));
			if (job == null || job.nas != n || !job.dst.equals(a.s(1))) {
				return fail("No clone job " + a.i(2) + " to " + a.s(1));
			}
			// Progress comes from the clock, not from any copying: it rises one percent every 10 ×
			// cloneSeconds milliseconds and is capped at 100. For example, with cloneSeconds 3, a
			// job 1500 ms old reports 1500 / 30 = 50, and any job 3000 ms or older reports 100. A
			// cloneSeconds of zero or less reports 100 at once.
			long elapsed = System.currentTimeMillis() - job.startedAt;
			int progress = _state.cloneSeconds <= 0 ? 100 : (int) Math.min(100, elapsed / (10L * _state.cloneSeconds));
			return code(progress);
		}

		// iSCSI targets
		case "createTarget": {
			String target = a.s(1);
			String controller = a.s(2).isEmpty() ? n.controllers.get(0).name : a.s(2);
			boolean known = false;
			for (Controller c : n.controllers) {
				known |= c.name.equals(controller);
			}
			if (target.isEmpty() || !target.matches("[a-z0-9.-]+") || n.targetByName(target) != null) {
				return fail("Target name empty, not lower-case a-z 0-9 . -, or in use: " + target, "targetIndex", -1);
			}
			if (!known) {
				return fail("Unknown controller " + controller, "targetIndex", -1);
			}
			if (n.targets.size() >= n.limit("maxTargets", 256)) {
				return fail("Too many targets", "targetIndex", -1);
			}
			Target t = new Target();
			t.index = n.nextTarget++;
			t.name = target;
			t.alias = target;
			t.controller = controller;
			t.cluster = a.i(3);
			t.iqn = n.targetIqnPrefix() + target + n.targetIqnPostfix();
			t.iqnScb = n.controllers.size() > 1 ? t.iqn + ".scb" : "";
			n.targets.add(t);
			return reply("targetIndex", t.index);
		}
		case "getTargetList":
		case "getTargetListWithLunIDList": {
			List<Object> targets = new ArrayList<>();
			for (Target t : n.targets) {
				Map<String, Object> v = map("targetIndex", t.index, "targetName", t.name, "targetAlias", t.alias,
						"targetIqn", presentedIqn(n, t, 0), "targetIqn_scb", presentedIqn(n, t, 1), "targetStatus", t.status);
				if (name.endsWith("WithLunIDList")) {
					List<String> lunIds = new ArrayList<>();
					for (Lun l : n.luns) {
						if (l.targets.contains(t.index)) {
							lunIds.add(String.valueOf(l.index));
						}
					}
					v.put("lunIDList", lunIds);
				}
				targets.add(v);
			}
			return reply("targetList", targets);
		}
		case "editIscsiTargetStatus": {
			Target t = n.target(a.i(3));
			if (t == null) {
				return fail("Unknown target " + a.i(3));
			}
			t.status = a.b(4) ? 1 : 0;
			return reply();
		}
		case "getTargetIqnByOtherTargetIqn": {
			Target t = n.targetByIqn(a.s(1));
			if (t == null) {
				return fail("Unknown target " + a.s(1), "targetIqn", "");
			}
			return reply("targetIqn", n.feature("alua") == 1 ? t.iqn + "." + a.i(2) : t.iqn);
		}
		case "deleteTarget": {
			Target t = n.target(a.i(1));
			if (t == null) {
				return fail("Unknown target " + a.i(1));
			}
			n.targets.remove(t);
			for (Lun l : n.luns) {
				int i = l.targets.indexOf(t.index);
				if (i >= 0) {
					l.targets.remove(i);
					l.enabled.remove(i);
				}
			}
			for (Map<String, Object> pe : n.protocolEndpoints.values()) {
				if (t.name.equalsIgnoreCase((String) pe.get("targetName"))) {
					pe.put("targetName", "");
				}
			}
			return reply();
		}
		case "addTargetInit":
		case "editTargetInit": {
			Object key = a.o(1);
			Target t = key instanceof Integer ? n.target((Integer) key) : n.targetByIqn(String.valueOf(key));
			if (t == null) {
				return fail("Unknown target " + key);
			}
			if (a.s(2).isEmpty()) {
				return fail("No initiator IQN");
			}
			if ((a.i(3) == 1 && (a.s(4).isEmpty() || a.s(5).isEmpty())) || (a.i(6) == 1 && (a.s(7).isEmpty() || a.s(8).isEmpty()))) {
				return fail("CHAP needs a user name and a secret");
			}
			t.acl.put(a.s(2).toLowerCase(Locale.ROOT), map("initiatorIqn", a.s(2), "chap", a.i(3), "chapName", a.s(4), "chapSecret", a.s(5),
					"mChap", a.i(6), "mChapName", a.s(7), "mChapSecret", a.s(8)));
			return reply();
		}
		case "deleteIscsiAcl": {
			Target t = n.targetByIqn(a.s(1));
			if (t == null) {
				return fail("Unknown target " + a.s(1));
			}
			t.acl.remove(a.s(2).toLowerCase(Locale.ROOT));
			return reply();
		}

		// LUNs
		case "createBlockBasedLunOnTarget":
			return createLun(n, a, true, true);
		case "createFileBasedLunOnTarget":
			return createLun(n, a, false, true);
		case "createFcBlockBasedLun":
			return n.feature("fc") == 1 ? createLun(n, a, true, false) : fail("Fibre Channel is not supported", "lunIndex", -1);
		case "createFileBasedLun":
			return n.feature("fc") == 1 ? createLun(n, a, false, false) : fail("Fibre Channel is not supported", "lunIndex", -1);
		case "getLunList": {
			List<Object> luns = new ArrayList<>();
			for (Lun l : n.luns) {
				luns.add(map("lunIndex", l.index, "lunName", l.name, "lunNaa", l.naa, "lunStatus", n.lunReady(l, _state.lunReadySeconds) ? 1 : 0,
						"lunCapacity", l.sizeGB, "isMapped", !l.targets.isEmpty() || !l.fcGroups.isEmpty(),
						"lunTargetList", new ArrayList<>(l.targets), "lunEnableList", new ArrayList<>(l.enabled)));
			}
			return reply("lunList", luns);
		}
		case "getLunInfo": {
			Lun l = n.lun(a.i(1));
			return l != null ? reply("lunIndex", l.index, "lunName", l.name, "lunNaa", l.naa, "lunStatus", n.lunReady(l, _state.lunReadySeconds) ? 1 : 0)
					: fail("Unknown LUN " + a.i(1));
		}
		case "deleteIscsiLun": {
			Lun l = n.lun(a.i(1));
			if (l == null || !l.targets.isEmpty() || !l.fcGroups.isEmpty()) {
				return fail(l == null ? "Unknown LUN " + a.i(1) : "LUN " + l.name + " is still mapped");
			}
			n.luns.remove(l);
			return reply();
		}
		case "checkLunHasSyncJob":
			for (Lun l : n.luns) {
				if (a.s(1).toLowerCase(Locale.ROOT).contains(l.naa)) {
					return reply("bSync", l.syncJob);
				}
			}
			return fail("No LUN with NAA " + a.s(1));

		// Fibre Channel
		case "getFcAdapterPortList": {
			List<Object> ports = new ArrayList<>();
			for (FcPort p : n.fcPorts) {
				ports.add(map("Wwpn", p.wwpn, "Status", p.status, "connectedWwpns", p.connected));
			}
			return reply("fcAdapterPortList", ports);
		}
		case "createFcPortGroup": {
			if (n.feature("fc") != 1 || a.s(1).isEmpty() || n.fcGroup(a.s(1)) != null) {
				return fail("Fibre Channel not supported, or group name empty or in use: " + a.s(1));
			}
			FcGroup g = new FcGroup();
			g.name = a.s(1);
			n.fcGroups.add(g);
			return reply();
		}
		case "addFcTargetToGroup": {
			FcGroup g = n.fcGroup(a.s(1));
			FcPort p = n.fcPort(a.s(2));
			if (g == null || p == null) {
				return fail("Unknown group " + a.s(1) + " or port " + a.s(2));
			}
			if (!g.targets.contains(p.wwpn)) {
				g.targets.add(p.wwpn);
			}
			return reply();
		}
		case "removeFcPortGroup": {
			FcGroup g = n.fcGroup(a.s(1));
			if (g == null) {
				return fail("Unknown group " + a.s(1));
			}
			for (Lun l : n.luns) {
				if (l.fcGroups.containsKey(g.name)) {
					return fail("Group " + g.name + " still has LUN " + l.name);
				}
			}
			n.fcGroups.remove(g);
			return reply();
		}
		case "mapLunToFcGroup":
		case "unmapLunFromFcGroup":
		case "editFcLunStatus": {
			Lun l = n.lunByName(a.s(1));
			FcGroup g = n.fcGroup(a.s(2));
			if (l == null || g == null) {
				return fail("Unknown LUN " + a.s(1) + " or group " + a.s(2));
			}
			if (name.equals("mapLunToFcGroup")) {
				l.fcGroups.putIfAbsent(g.name, false);
			} else if (!l.fcGroups.containsKey(g.name)) {
				return fail("LUN " + l.name + " is not in group " + g.name);
			} else if (name.equals("unmapLunFromFcGroup")) {
				l.fcGroups.remove(g.name);
			} else {
				l.fcGroups.put(g.name, a.b(3));
			}
			return reply();
		}
		case "addLunFcAcl": {
			Lun l = n.lunByName(a.s(1));
			if (l == null || a.s(2).isEmpty()) {
				return fail("Unknown LUN " + a.s(1) + " or no initiator WWPN");
			}
			if (!l.fcAcl.contains(a.s(2))) {
				l.fcAcl.add(a.s(2));
			}
			return reply();
		}

		// QoS
		case "createQoSPolicy":
		case "modifyQoSPolicy": {
			boolean create = name.startsWith("create");
			if (create && (n.qosEnabled != 1 || a.s(1).isEmpty() || n.qosPolicies.containsKey(a.s(1)))) {
				return fail("QoS is off, or the policy name is empty or in use: " + a.s(1));
			}
			if (!create && !n.qosPolicies.containsKey(a.s(1))) {
				return fail("Unknown QoS policy " + a.s(1));
			}
			n.qosPolicies.put(a.s(1), map("policyName", a.s(1), "weight", a.i(2), "ioType", a.s(3), "ioMax", a.i(4), "ioMin", a.i(5),
					"ioBurst", a.i(6), "ioBurstTime", a.i(7)));
			return reply();
		}
		case "createQoSGroup": {
			String type = a.s(3);
			boolean member = "share".equals(type) ? n.share(a.s(4)) != null : "lun".equals(type) && n.lunByName(a.s(4)) != null;
			if (a.s(1).isEmpty() || n.qosGroups.containsKey(a.s(1)) || !n.qosPolicies.containsKey(a.s(5)) || !member) {
				return fail("Group name empty or in use, unknown policy " + a.s(5) + ", or unknown " + type + " " + a.s(4));
			}
			n.qosGroups.put(a.s(1), map("groupName", a.s(1), "poolID", a.s(2), "type", type, "memberName", a.s(4), "policyName", a.s(5)));
			return reply();
		}
		case "deleteQoSPolicy":
			return n.qosPolicies.remove(a.s(1)) != null ? reply() : fail("Unknown QoS policy " + a.s(1));
		case "deleteQoSGroup":
			return n.qosGroups.remove(a.s(1)) != null ? reply() : fail("Unknown QoS group " + a.s(1));
		case "getQosInfo":
			return reply("isQosEnable", n.qosEnabled, "qosPolicyList", new ArrayList<>(n.qosPolicies.values()), "qosGroupList", new ArrayList<>(n.qosGroups.values()));
		default:
			return null;
		}
	}

	/** The VASA provider's calls on the logged-in NAS; null for an unknown name. */
	@SuppressWarnings("unchecked")
	private Map<String, Object> vasaCall(String name, Nas n, Args a) {
		switch (name) {
		case "vasaCreateStorageContainer": {
			Pool pool = n.pool(a.s(1));
			long size = (long) number(a.s(3));
			if (n.feature("vvol") != 1 || pool == null) {
				return fail("VVol not supported, or unknown pool " + a.s(1));
			}
			if (a.s(2).isEmpty() || size <= 0 || size > pool.totalGB * 1024 * 1024 * 1024) {
				return fail("No container name, or a size outside the pool: " + a.s(3));
			}
			for (Map<String, Object> c : n.containers.values()) {
				if (a.s(2).equals(c.get("name"))) {
					return fail("Container name in use: " + a.s(2));
				}
			}
			String id = n.newVasaId("container");
			Map<String, Object> container = map("containerId", id, "name", a.s(2), "poolId", pool.poolID, "size", String.valueOf(size));
			n.containers.put(id, container);
			return reply("container", container);
		}
		case "vasaCreateProtocolEndpoint": {
			String cid = containerId(a.s(1));
			if (!n.containers.containsKey(cid)) {
				return fail("Unknown storage container " + a.s(1));
			}
			String id = n.newVasaId("pe");
			Map<String, Object> pe = map("peId", id, "naa", n.newNaa("pe", n.nextVasaId), "containerId", cid, "targetName", "");
			n.protocolEndpoints.put(id, pe);
			return reply("peInfo", pe);
		}
		case "vasaMapProtocolEndpoint": {
			Target t = n.targetByName(a.s(1));
			Map<String, Object> pe = n.protocolEndpoints.get(a.s(2));
			if (t == null || pe == null) {
				return fail("Unknown target " + a.s(1) + " or protocol endpoint " + a.s(2));
			}
			pe.put("targetName", t.name);
			return reply();
		}
		case "vasaUnmapProtocolEndpoint": {
			Map<String, Object> pe = n.protocolEndpoints.get(a.s(1));
			if (pe == null || "".equals(pe.get("targetName"))) {
				return fail("Unknown or unmapped protocol endpoint " + a.s(1));
			}
			pe.put("targetName", "");
			return reply();
		}
		case "vasaDeleteProtocolEndpoint": {
			Map<String, Object> pe = n.protocolEndpoints.get(a.s(1));
			if (pe == null || !"".equals(pe.get("targetName"))) {
				return fail("Unknown or still mapped protocol endpoint " + a.s(1));
			}
			n.protocolEndpoints.remove(a.s(1));
			return reply();
		}
		case "vasaDeleteStorageContainer": {
			String cid = containerId(a.s(1));
			if (!n.containers.containsKey(cid)) {
				return fail("Unknown storage container " + a.s(1));
			}
			for (Map<String, Object> pe : n.protocolEndpoints.values()) {
				if (cid.equals(pe.get("containerId"))) {
					return fail("Storage container " + cid + " still has protocol endpoint " + pe.get("peId"));
				}
			}
			n.containers.remove(cid);
			n.config.getOrDefault("container", new LinkedHashMap<>()).remove(cid);
			return reply();
		}
		case "vasaGetProtocolEndpoints":
			return reply("peInfos", pick(n.protocolEndpoints, a.a(1), false));
		case "vasaGetStorageContainers":
			return reply("containers", pick(n.containers, a.a(1), true));
		case "vasaWriteConfigData": {
			for (Object entry : a.a(1)) {
				for (Object item : array(((Map<String, Object>) entry).get("data"))) {
					if (!(item instanceof Map) || "".equals(String.valueOf(((Map<String, Object>) item).getOrDefault("id", "")))) {
						return fail("A config data item has no id");
					}
				}
			}
			for (Object entry : a.a(1)) {
				Map<String, Object> e = (Map<String, Object>) entry;
				Map<String, Map<String, Object>> items = n.config.computeIfAbsent(String.valueOf(e.get("type")), t -> new LinkedHashMap<>());
				for (Object item : array(e.get("data"))) {
					items.put(String.valueOf(((Map<String, Object>) item).get("id")), (Map<String, Object>) item);
				}
			}
			return reply();
		}
		case "vasaReadConfigData": {
			List<Object> configData = new ArrayList<>();
			for (Object keys : a.a(1)) {
				Object[] keyList = array(keys);
				String type = keyList.length > 0 ? String.valueOf(keyList[0]) : "";
				configData.add(map("type", type, "data", new ArrayList<>(n.config.getOrDefault(type, new LinkedHashMap<>()).values())));
			}
			return reply("configData", configData);
		}
		case "vasaGetPoolCapabilitys": {
			List<String> wanted = strings(a.a(1));
			List<Object> caps = new ArrayList<>();
			for (Pool p : n.pools) {
				if (wanted.isEmpty() || wanted.contains(p.poolID)) {
					caps.add(map("poolID", p.poolID, "thin", 1, "compression", n.feature("compression"), "dedup", n.feature("dedup"), "ssd", n.feature("ssdCache"),
							"raidLevel", p.raidLevel, "freeCapacity", n.poolFreeGB(p), "totalCapacity", p.totalGB));
				}
			}
			return reply("poolCapabilitys", caps);
		}
		case "vasaGetVvolCapabilitys": {
			List<String> wanted = strings(a.a(1));
			List<Object> caps = new ArrayList<>();
			for (Map<String, Object> v : n.config.getOrDefault("vvol", new LinkedHashMap<>()).values()) {
				if (wanted.isEmpty() || wanted.contains(String.valueOf(v.get("id")))) {
					caps.add(map("vvolId", v.get("id"), "type", v.getOrDefault("VMW_VVolType", ""), "logicalSize", v.getOrDefault("VP_LogicalSize", ""),
							"containerId", v.getOrDefault("VMW_ContainerId", "")));
				}
			}
			return reply("vvolCapabilitys", caps);
		}
		default:
			return null;
		}
	}

	private Map<String, Object> createVolume(Nas n, String label, String poolId, double sizeGB, boolean withShare, String key) {
		Pool pool = n.pool(poolId);
		if (label.isEmpty() || n.volume(label) != null) {
			return fail("Volume label empty or in use: " + label);
		}
		if (pool == null || sizeGB <= 0 || n.poolFreeGB(pool) < sizeGB) {
			return fail("Unknown pool " + poolId + ", or not " + sizeGB + " GB free in it");
		}
		if (n.volumes.size() >= n.limit("maxVolumes", 128)) {
			return fail("Too many volumes");
		}
		Volume v = new Volume();
		v.volNo = n.nextVolume++;
		v.label = label;
		v.poolID = pool.poolID;
		v.sizeGB = sizeGB;
		v.createdWithShare = withShare;
		n.volumes.add(v);
		return reply(key, v.volNo);
	}

	/**
	 * The IQN under which controller c (0: SCA, 1: SCB) presents a target: under ALUA each data port presents it as
	 * "<iqn>.<slot>" (as getTargetIqnByOtherTargetIqn answers), named here by the controller's first port.
	 */
	private static String presentedIqn(Nas n, Target t, int c) {
		if (n.feature("alua") == 1 && c < n.controllers.size()) {
			for (Map<String, Object> p : n.ports()) {
				if (n.controllers.get(c).name.equals(p.get("controllerName"))) {
					return t.iqn + "." + p.get("slot");
				}
			}
		}
		return c == 0 ? t.iqn : t.iqnScb;
	}

	private static void addShare(Nas n, String name, int volNo) {
		Share s = new Share();
		s.name = name;
		s.volNo = volNo;
		n.shares.add(s);
	}

	/** The share's volume was made with it, holds only it and no file-based LUN. */
	private static boolean destroyable(Nas n, Share s) {
		Volume v = n.volume(s.volNo);
		if (v == null || !v.createdWithShare) {
			return false;
		}
		for (Share other : n.shares) {
			if (other != s && other.volNo == v.volNo) {
				return false;
			}
		}
		for (Lun l : n.luns) {
			if (!l.blockBased && l.volNo == v.volNo) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Arguments (after the session): allocation, name, size in GB, pool id (block) or volume path or
	 * label (file), then the target index (on-target forms), then for block LUNs the SSD cache,
	 * compression and dedup flags (after the sector size in the FC form).
	 */
	private Map<String, Object> createLun(Nas n, Args a, boolean blockBased, boolean onTarget) {
		String name = a.s(2);
		int size = a.i(3);
		Pool pool = blockBased ? n.pool(a.s(4)) : null;
		Volume vol = blockBased ? null : n.volume(a.s(4));
		Target target = onTarget ? n.target(a.i(5)) : null;
		String error = null;
		if (name.isEmpty() || n.lunByName(name) != null) {
			error = "LUN name empty or in use: " + name;
		} else if (size <= 0 || size > n.limit("maxLunSizeGB", 16384) || n.luns.size() >= n.limit("maxLuns", 256)) {
			error = "LUN size " + size + " GB out of range, or too many LUNs";
		} else if (blockBased && (pool == null || n.poolFreeGB(pool) < size)) {
			error = "Unknown pool " + a.s(4) + ", or not " + size + " GB free in it";
		} else if (!blockBased && (n.feature("fileBasedLun") != 1 || vol == null || n.volumeFreeGB(vol) < size)) {
			error = "No file-based LUNs, unknown volume " + a.s(4) + ", or not " + size + " GB free in it";
		} else if (onTarget && target == null) {
			error = "Unknown target " + a.i(5);
		}
		if (error != null) {
			return fail(error, "lunIndex", -1);
		}
		Lun l = new Lun();
		l.index = n.nextLun++;
		l.name = name;
		l.naa = n.newNaa("lun", l.index);
		l.blockBased = blockBased;
		l.alloc = a.i(1);
		l.sizeGB = size;
		l.createdAt = System.currentTimeMillis();
		if (blockBased) {
			l.poolID = pool.poolID;
			l.ssdCache = a.i(6);
			l.compress = a.i(7);
			l.dedup = a.i(8);
		} else {
			l.volNo = vol.volNo;
		}
		if (target != null) {
			l.targets.add(target.index);
			l.enabled.add(true);
		}
		n.luns.add(l);
		return reply("lunIndex", l.index);
	}

	/** The items whose id is listed (all of them for an empty list), ids compared in container form when asked. */
	private static List<Object> pick(Map<String, Map<String, Object>> items, Object[] ids, boolean containers) {
		List<String> wanted = new ArrayList<>();
		for (String id : strings(ids)) {
			wanted.add(containers ? containerId(id) : id);
		}
		List<Object> picked = new ArrayList<>();
		for (Map.Entry<String, Map<String, Object>> e : items.entrySet()) {
			if (wanted.isEmpty() || wanted.contains(e.getKey())) {
				picked.add(e.getValue());
			}
		}
		return picked;
	}

	/** A container id as stored: "vvol:" and "-" dropped, lower case. */
	private static String containerId(String id) {
		return id.replaceFirst("^vvol:", "").replace("-", "").toLowerCase(Locale.ROOT);
	}

	private static List<String> strings(Object[] values) {
		List<String> out = new ArrayList<>();
		for (Object v : values) {
			out.add(String.valueOf(v));
		}
		return out;
	}

	private static Object[] array(Object value) {
		return value instanceof Object[] ? (Object[]) value : value instanceof List ? ((List<?>) value).toArray() : new Object[0];
	}

	private static Object item(Object[] values, int i, String fallback) {
		return i < values.length && !"".equals(values[i]) ? values[i] : fallback;
	}

	private static double number(String text) {
		try {
			return Double.parseDouble(text.trim());
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	private static double mbToGb(String mb) {
		double value = number(mb);
		return value < 0 ? value : value / 1024;
	}

	private static Map<String, Object> map(Object... keysAndValues) {
		Map<String, Object> m = new LinkedHashMap<>();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			m.put((String) keysAndValues[i], keysAndValues[i + 1]);
		}
		return m;
	}

	private static Map<String, Object> reply(Object... keysAndValues) {
		Map<String, Object> r = map("resultCode", 0);
		r.putAll(map(keysAndValues));
		return r;
	}

	private static Map<String, Object> fail(String message, Object... keysAndValues) {
		return fail(-1, message, keysAndValues);
	}

	/** A reply whose resultCode carries a value (a job handle, a progress). */
	private static Map<String, Object> code(int code) {
		Map<String, Object> r = reply();
		r.put("resultCode", code);
		return r;
	}

	/** A reply with this resultCode (negative for an error) and message. */
	private static Map<String, Object> fail(int code, String message, Object... keysAndValues) {
		Map<String, Object> r = reply(keysAndValues);
		r.put("resultCode", code);
		if (!message.isEmpty()) {
			r.put("resultMessage", message);
		}
		return r;
	}

	/** The call's parameters: 0 is the session, then the method's arguments. */
	private static final class Args {
		private final Object[] _params;

		Args(Object[] params) { _params = params; }

		Object o(int i) { return _params[i]; }
		String s(int i) { return String.valueOf(_params[i]); }
		int i(int i) { return _params[i] instanceof Number ? ((Number) _params[i]).intValue() : Integer.parseInt(s(i).trim()); }
		boolean b(int i) { return _params[i] instanceof Boolean ? (Boolean) _params[i] : _params[i] instanceof Number ? ((Number) _params[i]).intValue() != 0 : Boolean.parseBoolean(s(i)); }
		Object[] a(int i) { return _params[i] instanceof Object[] || _params[i] instanceof List ? array(_params[i]) : new Object[] { _params[i] }; }
	}
}
