package com.zendavel.vwcp.db;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.FieldNamingStrategy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.zendavel.vwcp.ds.ChapModel;
import com.zendavel.vwcp.ds.ChapStore;
import com.zendavel.vwcp.ds.DsRecord;
import com.zendavel.vwcp.ds.DsStore;
import com.zendavel.vwcp.ds.FcDsRecord;
import com.zendavel.vwcp.ds.IscsiDsRecord;
import com.zendavel.vwcp.ds.NfsDsRecord;
import com.zendavel.vwcp.ds.QoSModel;
import com.zendavel.vwcp.ds.QoSStore;
import com.zendavel.vwcp.ds.VVolDsRecord;
import com.zendavel.vwcp.nas.NasModel;
import com.zendavel.vwcp.nas.NasStore;
import com.zendavel.vwcp.template.ObjectModel;
import com.zendavel.vwcp.vasa.VasaModel;
import com.zendavel.vwcp.vasa.VasaStore;

import java.io.File;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * The plugin's database: one JSON file that keeps the settings, the NAS registrations, the
 * datastore records, QoS, the VASA server and storage profiles, and CHAP. The stores register
 * themselves; read() fills them from the file and save() writes them to it.
 *
 * The file is named by the system property vwcp.db.path, looked up on every read and save. Without
 * it the file is .vwcp/vwcp-db.json under the user's home, or vwcp-db.json in java.io.tmpdir when
 * there is no home to write to.
 *
 * NAS registrations, the VASA server and the profiles are restored once per registered store:
 * restoring a NAS logs in to it and gives it a new reference, which must not happen on every read.
 * Every change to them is saved at once, so afterwards the file and the stores agree. Records, QoS
 * and CHAP are replaced from the file on every read. A section whose store has not been filled by
 * a read yet is written back as the file had it, so an early save loses nothing.
 */
public class DatabaseCtrl {
	private static final String DB_PATH_PROPERTY = "vwcp.db.path";

	private static final String DB_FILE_NAME = "vwcp-db.json";
	private static final String DB_DIR_NAME = ".vwcp";
	private static final String APP_VERSION = "1.0.0";
	private static final String DEFAULT_APP_LANGUAGE = "en";
	private static final String NO_VALUE = "N/A";
	private static final int DB_VERSION = 1;

	private static DatabaseCtrl _instance = null;

	/* Settings; taken from the file on first use */
	private boolean _settingsLoaded = false;
	private boolean _qapSendRecord = false;
	private boolean _qapProduction = false;
	private String _pluginUUID = "";
	private String _appLanguage = DEFAULT_APP_LANGUAGE;

	/* Registered stores, and whether a read has filled each one since it registered */
	private NasStore _nasStore = null;
	private DsStore _dsStore = null;
	private QoSStore _qosStore = null;
	private VasaStore _vasaStore = null;
	private ChapStore _chapStore = null;
	private boolean _nasRestored = false;
	private boolean _dsRestored = false;
	private boolean _qosRestored = false;
	private boolean _vasaRestored = false;
	private boolean _chapRestored = false;

	/**
	 * Saved NAS registrations that could not be restored (the NAS did not answer). They stay in
	 * the file and every read tries them again.
	 */
	private final List<NasModel> _pendingNasList = new ArrayList<NasModel>();

	private final Gson _gson;

	private DatabaseCtrl() {
		// Field names lose their leading "_"; references and the ObjectModel bookkeeping are
		// not stored.
		_gson = new GsonBuilder()
				.setPrettyPrinting()
				.setFieldNamingStrategy(new FieldNamingStrategy() {
					@Override
					public String translateName(Field field) {
						String name = field.getName();
						return name.startsWith("_") ? name.substring(1) : name;
					}
				})
				.setExclusionStrategies(new ExclusionStrategy() {
					@Override
					public boolean shouldSkipField(FieldAttributes field) {
						return field.getDeclaringClass() == ObjectModel.class
								|| field.getDeclaredClass() == Object.class;
					}

					@Override
					public boolean shouldSkipClass(Class<?> clazz) {
						return false;
					}
				})
				.create();
	}

	// Singleton
	public static synchronized DatabaseCtrl getInstance() {
		if (_instance == null) {
			_instance = new DatabaseCtrl();
		}
		return _instance;
	}

	/* Store registration */

	public synchronized void setNasStore(NasStore nasStore) {
		_nasStore = nasStore;
		_nasRestored = false;
		_pendingNasList.clear();
	}

	public synchronized void setDsStore(DsStore dsStore) {
		_dsStore = dsStore;
		_dsRestored = false;
	}

	public synchronized DsStore getDsStore() {
		return _dsStore;
	}

	public synchronized void setQoSStore(QoSStore qosStore) {
		_qosStore = qosStore;
		_qosRestored = false;
	}

	public synchronized void setVasaStore(VasaStore vasaStore) {
		_vasaStore = vasaStore;
		_vasaRestored = false;
	}

	public synchronized void setChapStore(ChapStore chapStore) {
		_chapStore = chapStore;
		_chapRestored = false;
	}

	/* Settings */

	public synchronized boolean getQapSendRecord() {
		_loadSettings();
		return _qapSendRecord;
	}

	/**
	 * Kept in memory; the caller saves.
	 */
	public synchronized void setQapSendRecord(boolean qapSendRecord) {
		_loadSettings();
		_qapSendRecord = qapSendRecord;
	}

	public synchronized boolean getQapProduction() {
		_loadSettings();
		return _qapProduction;
	}

	/**
	 * Made once per installation and kept in the file. A new one is saved at once, so it stays
	 * the same after a restart.
	 */
	public synchronized String getPluginUUID() {
		_loadSettings();
		if (_pluginUUID == null || _pluginUUID.isEmpty()) {
			_pluginUUID = UUID.randomUUID().toString();
			try {
				save();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return _pluginUUID;
	}

	public static String getAppVersion() {
		return APP_VERSION;
	}

	public static String getAppLanguage() {
		return getInstance()._getAppLanguage();
	}

	private synchronized String _getAppLanguage() {
		_loadSettings();
		return _appLanguage;
	}

	/**
	 * Takes the settings from the file the first time one is used, so a setting changed and saved
	 * before the first read does not overwrite the others with defaults. A file that cannot be read
	 * leaves the defaults.
	 */
	private void _loadSettings() {
		if (_settingsLoaded) {
			return;
		}

		try {
			_applySettings(_readFile());
		} catch (Exception e) {
			e.printStackTrace();
			_settingsLoaded = true;
		}
	}

	/**
	 * Settings the file does not hold go back to their defaults; an empty plugin UUID is made anew
	 * when next asked for.
	 */
	private void _applySettings(DbData data) {
		Settings settings = (data == null || data.settings == null) ? new Settings() : data.settings;

		_qapSendRecord = settings.qapSendRecord;
		_qapProduction = settings.qapProduction;
		_pluginUUID = (settings.pluginUUID == null) ? "" : settings.pluginUUID;
		_appLanguage = (settings.appLanguage == null || settings.appLanguage.isEmpty()) ? DEFAULT_APP_LANGUAGE : settings.appLanguage;
		_settingsLoaded = true;
	}

	/* Reading */

	/**
	 * Fills the settings and the registered stores from the file (see the class comment for what is
	 * replaced when); a missing file reads as an empty one. A saved NAS that cannot be logged in to
	 * is kept for the next read.
	 */
	public synchronized void read() throws Exception {
		DbData data = _readFile();
		if (data == null) {
			data = new DbData();
		}

		_applySettings(data);

		// The VASA server comes first: a NAS is registered with the VASA side only when it is set.
		if (_vasaStore != null && !_vasaRestored) {
			_vasaStore.setVasaServer(data.vasaServer == null ? NO_VALUE : data.vasaServer);
			_vasaStore.clearVasaMap();
			for (VasaModel profile : _nonNull(data.profiles)) {
				_vasaStore.addProfile(profile);
			}
			_vasaRestored = true;
		}

		if (_nasStore != null) {
			if (!_nasRestored) {
				_nasStore.clearNasMap();
				_pendingNasList.clear();
				_pendingNasList.addAll(_nonNull(data.nasList));
				_nasRestored = true;
			}
			_registerPendingNas();
		}

		if (_dsStore != null) {
			_dsStore.clearDsRecordMap();
			for (DsRecordData recordData : _nonNull(data.dsRecords)) {
				DsRecord dsRecord = recordData.toDsRecord();
				if (dsRecord != null) {
					_dsStore.addDsRecordMap(dsRecord);
				}
			}
			_dsRestored = true;
		}

		if (_qosStore != null) {
			_qosStore.clearQoSMap();
			for (QoSModel qos : _nonNull(data.qosList)) {
				_qosStore.addQoS(qos);
			}
			_qosRestored = true;
		}

		if (_chapStore != null) {
			_chapStore.clearChapMap();
			for (ChapModel chap : _nonNull(data.chapList)) {
				_chapStore.addChap(chap);
			}
			_chapRestored = true;
		}
	}

	/**
	 * Logs in to every saved NAS not registered yet. One that fails stays pending.
	 */
	private void _registerPendingNas() {
		List<NasModel> stillPending = new ArrayList<NasModel>();

		for (NasModel nas : _pendingNasList) {
			if (nas.server == null || _nasStore.getNasByServer(nas.server) != null) {
				continue;
			}
			try {
				_nasStore.addNas(nas);
			} catch (Exception e) {
				System.err.println("NAS " + nas.server + " could not be restored, it is tried again later: " + e.getMessage());
				stillPending.add(nas);
			}
		}

		_pendingNasList.clear();
		_pendingNasList.addAll(stillPending);
	}

	/* Saving */

	public void save() throws Exception {
		save(false);
	}

	/**
	 * With refreshDs true the datastore store is first rediscovered from vCenter, which also makes
	 * the records of new datastores; a failure there is printed and the save goes on.
	 */
	public void save(boolean refreshDs) throws Exception {
		DsStore dsStore = getDsStore();
		if (refreshDs && dsStore != null) {
			try {
				dsStore.getDsMap(false);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		_write();
	}

	private synchronized void _write() throws Exception {
		// Sections this instance cannot speak for yet are taken from the file as it is.
		DbData fileData = _readFile();
		if (fileData == null) {
			fileData = new DbData();
		}
		if (!_settingsLoaded) {
			_applySettings(fileData);
		}
		DbData data = new DbData();

		data.settings = new Settings();
		data.settings.qapSendRecord = _qapSendRecord;
		data.settings.qapProduction = _qapProduction;
		data.settings.pluginUUID = _pluginUUID;
		data.settings.appVersion = APP_VERSION;
		data.settings.appLanguage = _appLanguage;

		if (_nasStore != null && _nasRestored) {
			data.nasList = new ArrayList<NasModel>(_nasStore.getNasMap().values());
			data.nasList.addAll(_pendingNasList);
		} else {
			data.nasList = fileData.nasList;
		}

		if (_dsStore != null && _dsRestored) {
			data.dsRecords = new ArrayList<DsRecordData>();
			for (DsRecord dsRecord : new ArrayList<DsRecord>(_dsStore.getDsRecordMap().values())) {
				if (dsRecord != null) {
					data.dsRecords.add(new DsRecordData(dsRecord));
				}
			}
		} else {
			data.dsRecords = fileData.dsRecords;
		}

		if (_qosStore != null && _qosRestored) {
			data.qosList = new ArrayList<QoSModel>(_qosStore.getQoSMap().values());
		} else {
			data.qosList = fileData.qosList;
		}

		if (_vasaStore != null && _vasaRestored) {
			data.vasaServer = VasaStore.getVasaServer();
			data.profiles = new ArrayList<VasaModel>(_vasaStore.getVasaMap().values());
		} else {
			data.vasaServer = fileData.vasaServer;
			data.profiles = fileData.profiles;
		}

		if (_chapStore != null && _chapRestored) {
			data.chapList = new ArrayList<ChapModel>(_chapStore.getChapMap().values());
		} else {
			data.chapList = fileData.chapList;
		}

		_writeFile(data);
	}

	/* Default storage profiles */

	/**
	 * Makes sure the three default VVol storage profiles exist (by name), and saves when one was
	 * added. Does nothing before the VASA store has registered.
	 */
	public void addThreeDefaultStorageProfile() throws Exception {
		VasaStore vasaStore;
		synchronized (this) {
			vasaStore = _vasaStore;
		}
		if (vasaStore == null) {
			return;
		}

		boolean added = false;
		added |= _addDefaultProfile(vasaStore, "Thick Provisioning",
				"Thick provisioned virtual volumes", 0, 0, 0);
		added |= _addDefaultProfile(vasaStore, "Thin Provisioning",
				"Thin provisioned virtual volumes", 1, 0, 0);
		added |= _addDefaultProfile(vasaStore, "Thin Provisioning with Compression and Deduplication",
				"Thin provisioned virtual volumes, compressed and deduplicated", 1, 1, 1);

		if (added) {
			save();
		}
	}

	private boolean _addDefaultProfile(VasaStore vasaStore, String name, String description,
			int thinProvisioning, int compression, int dedup) throws Exception {
		if (vasaStore.getVasaByName(name) != null) {
			return false;
		}

		VasaModel profile = new VasaModel();
		profile.profileName = name;
		profile.profileDescription = description;
		profile.thinProvisioning = thinProvisioning;
		profile.compression = compression;
		profile.dedup = dedup;
		vasaStore.addProfile(profile);
		return true;
	}

	/* The file */

	/**
	 * Looked up each time, so the setting may change while the plugin runs.
	 */
	private static File _getDbFile() {
		String path = System.getProperty(DB_PATH_PROPERTY);
		if (path != null && !path.trim().isEmpty()) {
			return new File(path.trim());
		}

		String home = System.getProperty("user.home");
		if (home != null && !home.isEmpty()) {
			File homeDir = new File(home);
			if (homeDir.isDirectory() && homeDir.canWrite()) {
				return new File(new File(homeDir, DB_DIR_NAME), DB_FILE_NAME);
			}
		}
		return new File(System.getProperty("java.io.tmpdir"), DB_FILE_NAME);
	}

	/**
	 * Null when the file does not exist or is empty.
	 */
	private DbData _readFile() throws Exception {
		File file = _getDbFile();
		if (!file.isFile()) {
			return null;
		}

		try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
			return _gson.fromJson(reader, DbData.class);
		}
	}

	/**
	 * Written to a file beside it and then moved over it, so a reader never sees half a file.
	 */
	private void _writeFile(DbData data) throws Exception {
		File file = _getDbFile().getAbsoluteFile();
		File dir = file.getParentFile();
		if (dir != null && !dir.isDirectory() && !dir.mkdirs() && !dir.isDirectory()) {
			throw new Exception("Cannot create the database folder " + dir);
		}

		Path tempFile = Files.createTempFile(dir.toPath(), file.getName(), ".tmp");
		try {
			try (Writer writer = Files.newBufferedWriter(tempFile, StandardCharsets.UTF_8)) {
				_gson.toJson(data, writer);
			}
			try {
				Files.move(tempFile, file.toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
			} catch (AtomicMoveNotSupportedException e) {
				Files.move(tempFile, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
		} finally {
			Files.deleteIfExists(tempFile);
		}
	}

	private static <T> List<T> _nonNull(List<T> list) {
		List<T> result = new ArrayList<T>();
		if (list != null) {
			for (T item : list) {
				if (item != null) {
					result.add(item);
				}
			}
		}
		return result;
	}

	/* What the file holds */

	private static class DbData {
		int version = DB_VERSION;
		Settings settings;
		List<NasModel> nasList;
		List<DsRecordData> dsRecords;
		List<QoSModel> qosList;
		String vasaServer;
		List<VasaModel> profiles;
		List<ChapModel> chapList;
	}

	private static class Settings {
		boolean qapSendRecord;
		boolean qapProduction;
		String pluginUUID;
		String appVersion;
		String appLanguage;
	}

	/**
	 * One datastore record with the fields of every record type; dsType tells which are used.
	 */
	private static class DsRecordData {
		String dsUid;
		String vsDsUid;
		String dsName;
		String dsType;
		String nasServer;
		String port;
		String remotePath;
		String targetIqn;
		String containerId;
		String protocolEndpointNaa;
		String lunNaa;

		DsRecordData() {

		}

		DsRecordData(DsRecord dsRecord) {
			dsUid = dsRecord.getDsUid();
			vsDsUid = dsRecord.getVsDsUid();
			dsName = dsRecord.getDsName();
			dsType = dsRecord.getDsType();
			nasServer = dsRecord.getNasServer();
			port = dsRecord.getPort();

			if (dsRecord instanceof NfsDsRecord) {
				remotePath = ((NfsDsRecord) dsRecord).getRemotePath();
			} else if (dsRecord instanceof IscsiDsRecord) {
				targetIqn = ((IscsiDsRecord) dsRecord).getTargetIqn();
			} else if (dsRecord instanceof VVolDsRecord) {
				targetIqn = ((VVolDsRecord) dsRecord).getTargetIqn();
				containerId = ((VVolDsRecord) dsRecord).getContainerId();
				protocolEndpointNaa = ((VVolDsRecord) dsRecord).getprotocolEndpointNaa();
			} else if (dsRecord instanceof FcDsRecord) {
				lunNaa = ((FcDsRecord) dsRecord).getLunNaa();
			}
		}

		/**
		 * Null for a type no record class holds.
		 */
		DsRecord toDsRecord() {
			if (dsType == null || dsUid == null) {
				return null;
			}

			switch (dsType) {
				case "NFS":
				case "NFS41":
					return new NfsDsRecord(dsUid, vsDsUid, dsName, dsType, nasServer, remotePath);
				case "iSCSI":
					return new IscsiDsRecord(dsUid, vsDsUid, dsName, dsType, nasServer, targetIqn, port);
				case "VVOL":
					return new VVolDsRecord(dsUid, vsDsUid, dsName, dsType, nasServer, targetIqn, containerId, protocolEndpointNaa);
				case "FC":
					return new FcDsRecord(dsUid, vsDsUid, dsName, dsType, nasServer, port, lunNaa);
				default:
					return null;
			}
		}
	}
}
