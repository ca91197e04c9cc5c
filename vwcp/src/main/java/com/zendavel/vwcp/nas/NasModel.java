package com.zendavel.vwcp.nas;

import com.zendavel.qapi.client.QRemoteApiClient;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import qnap3.remoteAPI.xmlRpcClient.QRemoteApiClient3;

/**
 * One NAS, registered or about to be. The public fields are what the UI sends and gets back as
 * JSON (keys are the field names) and what the database keeps. Everything else is transient: the
 * two API clients, the vSphere reference and the facts read from the NAS. Those facts are read
 * through the client on first use and kept until reload; a NAS that cannot be asked gives "N/A",
 * false or an empty list, never null.
 */
public class NasModel {

	/**
	 * Order matters: a pool or volume takes the highest value among its parts, so Unknow must be
	 * the lowest and Error the highest.
	 */
	public enum NAS_STATUS {
		Unknow(0),
		OK(1),
		Warning(2),
		Error(3);

		private final int _value;

		NAS_STATUS(int value) {
			_value = value;
		}

		public int getValue() {
			return _value;
		}
	}

	/* Connection */
	public String server;
	public int port;
	public int protocolType;
	public String username;
	public String password;

	/* Protocol services on the NAS; nfs41ProtocolEnabled is 1 (on) or 0 (off) */
	public boolean iscsiProtocolEnabled = false;
	public boolean nfsProtocolEnabled = false;
	public int nfs41ProtocolEnabled = 0;
	/* QoS: 1 on, 0 off */
	public int qosStatus = 0;

	/* Security: ACLs list the host initiators or IPs instead of allowing everyone */
	public boolean bIscsiSecurity = false;
	public boolean bNfsSecurity = false;

	private transient QRemoteApiClient _client = null;
	private transient QRemoteApiClient3 _client3 = null;
	private transient Object _nasReference = null;
	private transient String _masterIp = null;
	private transient String _targetIqn = null;
	private transient boolean _online = false;

	/* Cached NAS replies; null until first read, dropped by _clearCache */
	private transient Map<String, Object> _systemInfo = null;
	private transient Map<String, Object> _networkInfo = null;
	private transient Map<String, Object> _portalInfo = null;
	private transient Map<String, Object> _featureSet = null;
	private transient List<Pool> _poolList = null;
	private transient List<Volume> _volumeList = null;

	private static final String NO_VALUE = "N/A";
	private static final String DEFAULT_SHARE_PATH_PREFIX = "/share/";
	private static final int DEFAULT_ISCSI_PORT = 3260;
	/* Lowest firmware the plugin works with */
	private static final int[] MIN_FIRMWARE = {4, 2, 0};

	/**
	 * Gson calls this, so the field defaults above hold for keys the JSON leaves out.
	 */
	public NasModel() {

	}

	private synchronized void _clearCache() {
		_systemInfo = null;
		_networkInfo = null;
		_portalInfo = null;
		_featureSet = null;
		_poolList = null;
		_volumeList = null;
	}

	/**
	 * Drops the cached facts, then reads the protocol flags and the QoS state from the NAS again.
	 * A NAS that cannot be reached is marked offline and the error is thrown. Without a client only
	 * the cache is dropped.
	 */
	public synchronized void reload() throws Exception {
		_clearCache();
		if (_client == null) {
			return;
		}

		try {
			Map<String, Object> netInfo = _client.getNetInfo();
			_client.checkResult(netInfo);
			iscsiProtocolEnabled = _toBoolean(netInfo.get("iscsiProtocolEnabled"));
			nfsProtocolEnabled = _toBoolean(netInfo.get("nfsProtocolEnabled"));
			nfs41ProtocolEnabled = _toInt(netInfo.get("nfs41ProtocolEnabled"), 0);

			Map<String, Object> qosInfo = _client.getQosInfo();
			if (_isSuccess(qosInfo) && qosInfo.get("isQosEnable") != null) {
				qosStatus = _toInt(qosInfo.get("isQosEnable"), 0);
			}
			_online = true;
		} catch (Exception e) {
			_online = false;
			throw e;
		}
	}

	/* Clients and reference */

	/**
	 * A client is set only after its login succeeded, so the NAS then counts as online.
	 */
	public synchronized void setQRemoteApiClient(QRemoteApiClient client) {
		_client = client;
		_online = (client != null);
		_clearCache();
	}

	public synchronized QRemoteApiClient getQRemoteApiClient() {
		return _client;
	}

	public synchronized void setQRemoteApiClient3(QRemoteApiClient3 client3) {
		_client3 = client3;
	}

	/**
	 * Null when no VASA server is set.
	 */
	public synchronized QRemoteApiClient3 getQRemoteApiClient3() {
		return _client3;
	}

	/**
	 * Opens a session on the given VASA server and logs this NAS in there with the stored
	 * credentials; the client is kept and returned. Each step throws if the server refuses it.
	 */
	public QRemoteApiClient3 getQRemoteApiClient3(String qapiServer) throws Exception {
		QRemoteApiClient3 client3 = new QRemoteApiClient3(qapiServer);

		Map<String, Object> result = client3.createSession();
		client3.checkResult(result);
		result = client3.init(server, port, protocolType);
		client3.checkResult(result);
		result = client3.login(username, password);
		client3.checkResult(result);

		setQRemoteApiClient3(client3);
		return client3;
	}

	/**
	 * The entry for the VASA provider's NAS list. Its "id" is the serial number, the same value
	 * the entry is later removed by. No value is null, as the remote API cannot carry null.
	 */
	public Map<String, Object> getNasObject() {
		Map<String, Object> nasObject = new HashMap<String, Object>();
		nasObject.put("id", getSerialNumber());
		nasObject.put("server", _nullToEmpty(server));
		nasObject.put("port", port);
		nasObject.put("protocolType", protocolType);
		nasObject.put("username", _nullToEmpty(username));
		nasObject.put("password", _nullToEmpty(password));
		nasObject.put("modelName", getModelName());
		return nasObject;
	}

	public synchronized void setNasReference(Object nasReference) {
		_nasReference = nasReference;
	}

	public synchronized Object getNasReference() {
		return _nasReference;
	}

	/* Connection settings */

	public String getServer() {
		return server;
	}

	public void setMasterIp(String masterIp) {
		_masterIp = masterIp;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public void setProtocolType(int protocolType) {
		this.protocolType = protocolType;
	}

	public void setBIscsiSecurity(boolean bIscsiSecurity) {
		this.bIscsiSecurity = bIscsiSecurity;
	}

	public boolean getBIscsiSecurity() {
		return bIscsiSecurity;
	}

	public void setBNfsSecurity(boolean bNfsSecurity) {
		this.bNfsSecurity = bNfsSecurity;
	}

	public boolean getBNfsSecurity() {
		return bNfsSecurity;
	}

	public int getQosStatus() {
		return qosStatus;
	}

	/* Reachability */

	/**
	 * The state found by the last query, without asking the NAS.
	 */
	public boolean isOnline() {
		return isOnline(true);
	}

	/**
	 * With useCache false the NAS is asked now (its system info, which is kept) and the answer
	 * is stored; with true the stored answer is returned.
	 */
	public synchronized boolean isOnline(boolean useCache) {
		if (useCache) {
			return _online;
		}
		if (_client == null) {
			_online = false;
			return false;
		}

		try {
			Map<String, Object> result = _client.getSystemInfo();
			_online = _isSuccess(result);
			if (_online) {
				_systemInfo = result;
			}
		} catch (Exception e) {
			_online = false;
		}
		return _online;
	}

	/* System */

	public String getModelName() {
		return _text(_getSystemInfo(), "modelName");
	}

	/**
	 * Firmware version text such as "4.3.6", or "N/A".
	 */
	public String getFirmware() {
		return _text(_getSystemInfo(), "firmware");
	}

	public String getFwType() {
		return _text(_getSystemInfo(), "fwType");
	}

	public String getFwBuild() {
		return _text(_getSystemInfo(), "fwBuild");
	}

	public String getDigest() {
		return _text(_getSystemInfo(), "digest");
	}

	/**
	 * "N/A" when the NAS did not tell it; the registration then cannot check for duplicates.
	 */
	public String getSerialNumber() {
		return _text(_getSystemInfo(), "serialNumber");
	}

	/**
	 * True for firmware 4.2.0 and above, compared part by part as numbers, so "4.10.0" is above
	 * "4.2.0". A missing part counts as 0; an unknown firmware is not supported.
	 */
	public boolean isSupported() {
		String firmware = getFirmware();
		if (firmware.equals(NO_VALUE)) {
			return false;
		}

		String[] parts = firmware.trim().split("\\.");
		for (int i = 0; i < MIN_FIRMWARE.length; i++) {
			int part = (i < parts.length) ? _leadingNumber(parts[i]) : 0;
			if (part != MIN_FIRMWARE[i]) {
				return part > MIN_FIRMWARE[i];
			}
		}
		return true;
	}

	/**
	 * Start of every NFS export path on this NAS, always ending with "/", e.g. "/share/".
	 */
	public String getSharePathPrefix() {
		Object prefix = _getSystemInfo().get("sharePathPrefix");
		if (prefix == null || prefix.toString().isEmpty()) {
			return DEFAULT_SHARE_PATH_PREFIX;
		}

		String text = prefix.toString();
		return text.endsWith("/") ? text : text + "/";
	}

	/* Features */

	public boolean isFlexibleVolumeSupport() {
		return _toBoolean(_getFeatureSet().get("flexibleVolume"));
	}

	/**
	 * A NAS-side policy: when true, iSCSI and NFS security are switched on at registration.
	 */
	public boolean isForceToEnableSecurity() {
		return _toBoolean(_getFeatureSet().get("forceSecurity"));
	}

	/**
	 * Whether FC LUNs are masked to the host initiator WWPNs.
	 */
	public boolean isFcSecurity() {
		return _toBoolean(_getFeatureSet().get("fcSecurity"));
	}

	/* Network */

	/**
	 * Every address of this NAS: the server, the management address and each data port's IPv4
	 * and IPv6, without duplicates or empty entries.
	 */
	public List<String> getIPs() {
		Set<String> ips = new LinkedHashSet<String>();
		_addAddress(ips, server);
		_addAddress(ips, _masterIp);

		Map<String, Object> networkInfo = _getNetworkInfo();
		Object managementIp = networkInfo.get("managementIp");
		_addAddress(ips, (managementIp == null) ? null : managementIp.toString());
		for (Object ip : _toArray(networkInfo.get("ips"))) {
			_addAddress(ips, (ip == null) ? null : ip.toString());
		}
		for (NasController controller : getNasControllerList()) {
			for (NasPort nasPort : controller.getPortList()) {
				_addAddress(ips, nasPort.getIpv4());
				_addAddress(ips, nasPort.getIpv6());
			}
		}
		return new ArrayList<String>(ips);
	}

	@SuppressWarnings("unchecked")
	public List<NasController> getNasControllerList() {
		List<NasController> controllerList = new ArrayList<NasController>();

		for (Object controllerData : _toArray(_getNetworkInfo().get("controllers"))) {
			if (!(controllerData instanceof Map)) {
				continue;
			}
			Map<String, Object> controller = (Map<String, Object>) controllerData;
			List<NasPort> portList = new ArrayList<NasPort>();
			for (Object portData : _toArray(controller.get("ports"))) {
				if (!(portData instanceof Map)) {
					continue;
				}
				Map<String, Object> nasPort = (Map<String, Object>) portData;
				portList.add(new NasPort(_string(nasPort.get("slot")),
										 _string(nasPort.get("interfaceName")),
										 _string(nasPort.get("ipv4")),
										 _string(nasPort.get("ipv6")),
										 _toInt(nasPort.get("priority"), 0),
										 nasPort.get("enabled") == null || _toBoolean(nasPort.get("enabled"))));
			}
			controllerList.add(new NasController(portList));
		}
		return controllerList;
	}

	/**
	 * One entry per enabled data port, "<slot>-<interface>:<IPv4>/<IPv6>(<priority>)", with
	 * "invalid" for a missing address. The NAS's own list is used when it gives one; otherwise it
	 * is built from the controllers' ports.
	 */
	public List<String> getEnabledDataPorts() {
		List<String> dataPorts = new ArrayList<String>();

		Object[] nasDataPorts = _toArray(_getNetworkInfo().get("enabledDataPorts"));
		if (nasDataPorts.length > 0) {
			for (Object dataPort : nasDataPorts) {
				if (dataPort != null) {
					dataPorts.add(dataPort.toString());
				}
			}
			return dataPorts;
		}

		for (NasController controller : getNasControllerList()) {
			for (NasPort nasPort : controller.getPortList()) {
				if (nasPort.isEnabled()) {
					dataPorts.add(nasPort.getDataPortText());
				}
			}
		}
		return dataPorts;
	}

	/* iSCSI */

	/**
	 * The NAS iSCSI portal port; 3260, the standard port, when the NAS does not tell it.
	 */
	public int getIscsiPort() {
		return _toInt(_getPortalInfo().get("iscsiPort"), DEFAULT_ISCSI_PORT);
	}

	/**
	 * A target's IQN is prefix + target name + postfix. "" when unknown.
	 */
	public String getTargetIqnPrefix() {
		return _string(_getPortalInfo().get("targetIqnPrefix"));
	}

	public String getTargetIqnPostfix() {
		return _string(_getPortalInfo().get("targetIqnPostfix"));
	}

	/**
	 * Remembers the IQN of the last target made for this NAS.
	 */
	public void setTargetIqn(String targetIqn) {
		_targetIqn = targetIqn;
	}

	/* VVol */

	/**
	 * NAA of the protocol endpoint bound to the storage container, asked from the VASA side each
	 * time. Container ids match in either form ("vvol:" + 16 + "-" + 16 hex digits, or the 32 hex
	 * digits). Null when there is no VASA client or no such endpoint.
	 */
	@SuppressWarnings("unchecked")
	public String getProtocolEndpointNaa(String containerId) {
		QRemoteApiClient3 client3 = getQRemoteApiClient3();
		if (client3 == null || containerId == null) {
			return null;
		}

		try {
			Map<String, Object> result = client3.vasaGetProtocolEndpoints(new String[0], false);
			if (!_isSuccess(result)) {
				return null;
			}
			String wantedId = _normalizeContainerId(containerId);
			for (Object peData : _toArray(result.get("peInfos"))) {
				Map<String, Object> peInfo = (Map<String, Object>) peData;
				Object peContainerId = peInfo.get("containerId");
				if (peContainerId != null && _normalizeContainerId(peContainerId.toString()).equals(wantedId)) {
					Object naa = peInfo.get("naa");
					return (naa == null) ? null : naa.toString();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/* Sizes, summed over all pools or volumes, as text; "N/A" when the NAS did not list them */

	public String getPoolFreeSize() {
		List<Pool> poolList = _getPoolList();
		if (poolList == null) {
			return NO_VALUE;
		}

		double size = 0;
		for (Pool pool : poolList) {
			size += pool.getFreeCapacity();
		}
		return _sizeText(size);
	}

	public String getPoolTotalSize() {
		List<Pool> poolList = _getPoolList();
		if (poolList == null) {
			return NO_VALUE;
		}

		double size = 0;
		for (Pool pool : poolList) {
			size += pool.getTotalCapacity();
		}
		return _sizeText(size);
	}

	public String getVolumeFreeSize() {
		List<Volume> volumeList = _getVolumeList();
		if (volumeList == null) {
			return NO_VALUE;
		}

		double size = 0;
		for (Volume volume : volumeList) {
			size += volume.getFreeCapacity();
		}
		return _sizeText(size);
	}

	public String getVolumeTotalSize() {
		List<Volume> volumeList = _getVolumeList();
		if (volumeList == null) {
			return NO_VALUE;
		}

		double size = 0;
		for (Volume volume : volumeList) {
			size += volume.getTotalCapacity();
		}
		return _sizeText(size);
	}

	/* Reading from the NAS. A failed read is not cached, so the next use asks again. */

	private synchronized Map<String, Object> _getSystemInfo() {
		if (_systemInfo == null && _client != null) {
			try {
				Map<String, Object> result = _client.getSystemInfo();
				if (_isSuccess(result)) {
					_systemInfo = result;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return (_systemInfo == null) ? new HashMap<String, Object>() : _systemInfo;
	}

	private synchronized Map<String, Object> _getNetworkInfo() {
		if (_networkInfo == null && _client != null) {
			try {
				Map<String, Object> result = _client.getNetworkInfo();
				if (_isSuccess(result)) {
					_networkInfo = result;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return (_networkInfo == null) ? new HashMap<String, Object>() : _networkInfo;
	}

	private synchronized Map<String, Object> _getPortalInfo() {
		if (_portalInfo == null && _client != null) {
			try {
				Map<String, Object> result = _client.getIscsiPortalInfo();
				if (_isSuccess(result)) {
					_portalInfo = result;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return (_portalInfo == null) ? new HashMap<String, Object>() : _portalInfo;
	}

	private synchronized Map<String, Object> _getFeatureSet() {
		if (_featureSet == null && _client != null) {
			try {
				Map<String, Object> result = _client.getFeatureSet();
				if (_isSuccess(result)) {
					_featureSet = result;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return (_featureSet == null) ? new HashMap<String, Object>() : _featureSet;
	}

	/**
	 * Null when the pool list cannot be read.
	 */
	@SuppressWarnings("unchecked")
	private synchronized List<Pool> _getPoolList() {
		if (_poolList == null && _client != null) {
			try {
				Map<String, Object> result = _client.getPoolList();
				if (_isSuccess(result) && result.get("poolList") != null) {
					List<Pool> poolList = new ArrayList<Pool>();
					for (Object poolData : _toArray(result.get("poolList"))) {
						Map<String, Object> poolInfo = (Map<String, Object>) poolData;
						Pool pool = new Pool();
						pool.setId(_string(poolInfo.get("poolID")));
						pool.setStatusString(_string(poolInfo.get("statusString")));
						pool.setStatus(poolInfo.get("poolStatus") == null ? null : poolInfo.get("poolStatus").toString());
						pool.setRaidLevel(_toStringArray(poolInfo.get("raidLevel")));
						pool.setRaidStatus(_toStringArray(poolInfo.get("raidStatus")));
						pool.setTotalCapacity(_toDouble(poolInfo.get("totalCapacity")));
						pool.setFreeCapacity(_toDouble(poolInfo.get("freeCapacity")));
						poolList.add(pool);
					}
					_poolList = poolList;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return _poolList;
	}

	/**
	 * Every volume (volume number 0 asks for all). Null when the volumes cannot be read.
	 */
	@SuppressWarnings("unchecked")
	private synchronized List<Volume> _getVolumeList() {
		if (_volumeList == null && _client != null) {
			try {
				Map<String, Object> result = _client.getVolsInfo(new Object[]{0});
				Object volsInfo = (result == null) ? null : result.get("volsInfo");
				if (volsInfo instanceof Map) {
					List<Volume> volumeList = new ArrayList<Volume>();
					for (Object volumeData : ((Map<String, Object>) volsInfo).values()) {
						Map<String, Object> volumeInfo = (Map<String, Object>) volumeData;
						Boolean bEncryptFs = _toBoolean(volumeInfo.get("bEncryptFs"));
						Volume volume = new Volume();
						volume.setLabel(_string(volumeInfo.get("volLabel")));
						volume.setStatusString(_string(volumeInfo.get("statusString")));
						volume.setPath(_string(volumeInfo.get("path")));
						volume.setBEncryptFs(bEncryptFs);
						volume.setType(_toInt(volumeInfo.get("volType"), 0));
						volume.setStatus(volumeInfo.get("volStatus") == null ? null : volumeInfo.get("volStatus").toString(), bEncryptFs);
						volume.setTotalCapacity(_toDouble(volumeInfo.get("totalCapacity")));
						volume.setFreeCapacity(_toDouble(volumeInfo.get("freeCapacity")));
						volumeList.add(volume);
					}
					_volumeList = volumeList;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return _volumeList;
	}

	/* Value helpers: replies carry Integer, Boolean, Double, String and Object[] */

	private static boolean _isSuccess(Map<String, Object> result) {
		return result != null && result.get("resultCode") instanceof Number
				&& ((Number) result.get("resultCode")).intValue() >= 0;
	}

	/**
	 * Null and empty both become "N/A".
	 */
	private static String _text(Map<String, Object> map, String key) {
		Object value = map.get(key);
		if (value == null || value.toString().isEmpty()) {
			return NO_VALUE;
		}
		return value.toString();
	}

	private static String _string(Object value) {
		return (value == null) ? "" : value.toString();
	}

	private static String _nullToEmpty(String value) {
		return (value == null) ? "" : value;
	}

	/**
	 * 1, true and "true" count as true; anything else, null included, as false.
	 */
	private static boolean _toBoolean(Object value) {
		if (value instanceof Boolean) {
			return (Boolean) value;
		}
		if (value instanceof Number) {
			return ((Number) value).intValue() == 1;
		}
		if (value instanceof String) {
			return value.equals("1") || ((String) value).equalsIgnoreCase("true");
		}
		return false;
	}

	private static int _toInt(Object value, int defaultValue) {
		if (value instanceof Number) {
			return ((Number) value).intValue();
		}
		if (value instanceof Boolean) {
			return ((Boolean) value) ? 1 : 0;
		}
		if (value instanceof String) {
			try {
				return Integer.parseInt(((String) value).trim());
			} catch (NumberFormatException e) {
				return defaultValue;
			}
		}
		return defaultValue;
	}

	private static double _toDouble(Object value) {
		if (value instanceof Number) {
			return ((Number) value).doubleValue();
		}
		if (value instanceof String) {
			try {
				return Double.parseDouble(((String) value).trim());
			} catch (NumberFormatException e) {
				return 0;
			}
		}
		return 0;
	}

	/**
	 * An XML-RPC array arrives as Object[]; a list is taken as well, anything else is empty.
	 */
	private static Object[] _toArray(Object value) {
		if (value instanceof Object[]) {
			return (Object[]) value;
		}
		if (value instanceof List) {
			return ((List<?>) value).toArray();
		}
		return new Object[0];
	}

	/**
	 * Pool takes its RAID levels and codes as Strings, so numbers are turned into text.
	 */
	private static Object[] _toStringArray(Object value) {
		Object[] items = _toArray(value);
		Object[] strings = new Object[items.length];
		for (int i = 0; i < items.length; i++) {
			strings[i] = (items[i] == null) ? null : items[i].toString();
		}
		return strings;
	}

	/**
	 * The digits a version part starts with, so "0-RC1" gives 0; none gives 0.
	 */
	private static int _leadingNumber(String part) {
		int end = 0;
		while (end < part.length() && Character.isDigit(part.charAt(end))) {
			end++;
		}
		if (end == 0) {
			return 0;
		}
		try {
			return Integer.parseInt(part.substring(0, end));
		} catch (NumberFormatException e) {
			return Integer.MAX_VALUE;
		}
	}

	private static void _addAddress(Set<String> ips, String ip) {
		if (ip != null && !ip.isEmpty() && !ip.equals("invalid")) {
			ips.add(ip);
		}
	}

	/**
	 * "vvol:0123456789abcdef-0123456789abcdef" and "0123456789ABCDEF0123456789ABCDEF" give the same
	 * id.
	 */
	private static String _normalizeContainerId(String containerId) {
		String id = containerId.trim().toLowerCase(Locale.ROOT);
		if (id.startsWith("vvol:")) {
			id = id.substring("vvol:".length());
		}
		return id.replace("-", "");
	}

	/**
	 * Sizes keep the NAS's unit; at most two decimals, with a "." whatever the locale.
	 */
	private static String _sizeText(double size) {
		DecimalFormat format = new DecimalFormat("0.##", DecimalFormatSymbols.getInstance(Locale.ROOT));
		return format.format(size);
	}
}
