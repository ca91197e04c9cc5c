/*
 * Collects usage records and sends them in one batch through QRemoteApiClient. There are three
 * kinds of record: one operation record, NAS records and datastore records. Callers set the times
 * first, then add the operation record, then add datastore records so their details attach to it,
 * and finally call sendRecord. The plugin UUID and the production flag are read from DatabaseCtrl
 * once, in the constructor. The operation index is static, so every instance shares it, and it
 * advances after each batch that is sent.
 */
package com.zendavel.vwcp.util;

import com.google.gson.Gson;
import com.zendavel.qapi.client.QRemoteApiClient;
import com.zendavel.vwcp.db.DatabaseCtrl;
import com.zendavel.vwcp.ds.DsModel;
import com.zendavel.vwcp.ds.DsRecord;
import com.zendavel.vwcp.ds.DsStore;
import com.zendavel.vwcp.ds.IscsiDsRecord;
import com.zendavel.vwcp.ds.NfsDsRecord;
import com.zendavel.vwcp.nas.NasModel;
import com.zendavel.vwcp.nas.NasStore;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class QapUtil {
	private String _pluginUUID = "";
	private boolean _qapProduction = false;
	/**
	 * Each record stores the value current when it was built. Records added before a send
	 * therefore share one index.
	 */
	private static int _operationIndex = 0;
	private QRemoteApiClient _client;
	/**
	 * Only one operation record is held at a time. Each addOperationRecord call replaces it, which
	 * drops any detail attached to the earlier one.
	 */
	private Map<String, Object> _operationRecord;
	private List<Map<String, Object>> _nasRecordList;
	private List<Map<String, Object>> _datastoreRecordList;
	private String _startTime;
	private String _endTime;
	private String _recordTime;
	/**
	 * Defaults used by the one-argument addOperationRecord, which reads these fields at call time.
	 */
	public String resultCode = "0";
	public String resultMessage = "N/A";

	private static String _appId = "YOUR_APP_ID";
	private static String _appSecret = "YOUR_APP_SECRET";
	
	/**
	 * Exceptions from DatabaseCtrl propagate, so no instance exists if the database cannot be
	 * read.
	 */
	public QapUtil() throws Exception {
		DatabaseCtrl dbCtrl = DatabaseCtrl.getInstance();
		_pluginUUID = dbCtrl.getPluginUUID();
		_qapProduction = dbCtrl.getQapProduction();

		_nasRecordList = new ArrayList<Map<String, Object>>();
		_datastoreRecordList = new ArrayList<Map<String, Object>>();
	}
	
	/**
	 * Returns false when the database read throws.
	 */
	public boolean getQapSendRecord() {
        boolean sendRecord = false;
		
		try {
			DatabaseCtrl tempDbCtrl = DatabaseCtrl.getInstance();
			sendRecord = tempDbCtrl.getQapSendRecord();
		} catch(Exception e) {
			e.printStackTrace();
		}
		
		return sendRecord;
	}

	/**
	 * Uses the same pattern that addOperationRecord parses, so values from here round-trip into
	 * the period calculation.
	 */
	public String getCurrentTime() {
		SimpleDateFormat sdFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date current = new Date();
		return sdFormat.format(current);
	}

	public void setStartTime(String time) {
		_startTime = time;
	}

	public void setEndTime(String time) {
		_endTime = time;
	}

	public void setRecordTime(String time) {
		_recordTime = time;
	}

	public void addOperationRecord(String action) {
		addOperationRecord(action, resultCode, resultMessage);
	}

	/**
	 * The record time and the start and end times are read here, when the record is built, so set
	 * them before calling.
	 */
	public void addOperationRecord(String action, String resultCode, String resultMessage) {
		_operationRecord = new HashMap<String, Object>();
		_operationRecord.put("record_type", "operation");
		_operationRecord.put("record_time", _recordTime);
		_operationRecord.put("action", action);
		_operationRecord.put("result_code", resultCode);

		SimpleDateFormat sdFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// Stays 0 if either time is missing or cannot be parsed; the exception is printed.
		Long period = (long) 0;

		try {
			Date start = sdFormat.parse(_startTime);
			Date end = sdFormat.parse(_endTime);
			// Whole seconds, independent of order: two times 90 seconds apart give 90 whichever
			// one is the start.
			period = Math.abs(start.getTime() - end.getTime()) / 1000;
		} catch (Exception e) {
			e.printStackTrace();
		}

		_operationRecord.put("period", period.intValue());
		_operationRecord.put("result_message", resultMessage);
		_operationRecord.put("operation_index", _operationIndex);
	}

	/**
	 * A failed lookup adds nothing, through the null check in the overload below.
	 */
	public void addNasRecord(NasStore nasStore, String nasIp) {
		NasModel nas = nasStore.getNasByIp(nasIp);
		addNasRecord(nas);
	}

	public void addNasRecord(NasModel nas) {
		// A null NAS is skipped without any error.
		if (nas != null) {
			String modelName = nas.getModelName();
			String fwVersion = nas.getFirmware();
			String fwType = nas.getFwType();
			String fwBuild = nas.getFwBuild();
			String digest = nas.getDigest();
			String poolFreeSize = nas.getPoolFreeSize();
			String poolTotalSize = nas.getPoolTotalSize();
			String volumeFreeSize = nas.getVolumeFreeSize();
			String volumeTotalSize = nas.getVolumeTotalSize();
			
			Map<String, Object> nasRecord = new HashMap<String, Object>();
			nasRecord.put("record_type", "nas");
			nasRecord.put("record_time", _recordTime);
			nasRecord.put("qproduct_model_name", modelName);
			nasRecord.put("qproduct_fw_version", fwVersion);
			nasRecord.put("qproduct_fw_type", fwType);
			nasRecord.put("qproduct_fw_build", fwBuild);
			nasRecord.put("qproduct_digest", digest);
			nasRecord.put("operation_index", _operationIndex);
			nasRecord.put("pool_free_size", poolFreeSize);
			nasRecord.put("pool_total_size", poolTotalSize);
			nasRecord.put("volume_free_size", volumeFreeSize);
			nasRecord.put("volume_total_size", volumeTotalSize);
			_nasRecordList.add(nasRecord);
		}
	}

	/**
	 * Exceptions from either store lookup propagate to the caller.
	 */
	public void addDatastoreRecord(DsStore dsStore, String dsName) throws Exception {
		DsModel dsModel = dsStore.getDsByName(dsName);
		DsRecord dsRecord = dsStore.getDsRecordByName(dsName);
		addDatastoreRecord(dsModel, dsRecord);
	}

	public void addDatastoreRecord(DsModel dsModel, DsRecord dsRecord) {
		// A null model adds nothing, even when a record is supplied.
		if (dsModel != null) {
			String dsType = dsModel.getDsType();
			String totalSize = dsModel.getDsTotalSize();
			String freeSize = dsModel.getDsFreeSize();
			String hostConnected = dsModel.getConnectedHostCnt();
			String totalVM = dsModel.getTotalVmCnt();
			String onlineVM = dsModel.getConnectedVmCnt();

			Map<String, Object> datastoreRecord = new HashMap<String, Object>();
			datastoreRecord.put("record_type", "datastore");
			datastoreRecord.put("record_time", _recordTime);
			datastoreRecord.put("ds_type", dsType);
			datastoreRecord.put("operation_index", _operationIndex);
			datastoreRecord.put("free_size", freeSize);
			datastoreRecord.put("total_size", totalSize);
			datastoreRecord.put("host_connected", hostConnected);
			datastoreRecord.put("total_vm", totalVM);
			datastoreRecord.put("online_vm", onlineVM);
			_datastoreRecordList.add(datastoreRecord);

			Gson gson = new Gson();
			Map<String, Object> data = new HashMap<String, Object>();
			Map<String, Object> datastore = new HashMap<String, Object>();

			// The type decides which details go into the record. dsRecord must be the matching
			// subclass or the cast throws ClassCastException. Any other type gets an empty details
			// object.
			if (dsType.equals("iSCSI")) {
				IscsiDsRecord iscsiDsRecord = (IscsiDsRecord) dsRecord;
				String iscsiPort = iscsiDsRecord.getPort();
				String targetIqn = iscsiDsRecord.getTargetIqn();
				datastore.put("iscsiPort", iscsiPort);
				datastore.put("targetIqn", targetIqn);
			} else if (dsType.equals("NFS") || dsType.equals("NFS41")) {
				NfsDsRecord nfsDsRecord = (NfsDsRecord) dsRecord;
				String remotePath = nfsDsRecord.getRemotePath();
				datastore.put("remotePath", remotePath);
			}

			// A datastore named ds1 with type NFS produces {"datastore ds1":{"remotePath":...}}.
			data.put("datastore " + dsModel.getDsName(), datastore);
			String detail = gson.toJson(data);

			// Details attach only when an operation record already exists. The datastore record
			// itself is kept either way.
			if (_operationRecord != null) {
				String detailJson = (String)_operationRecord.get("detail");

				if (detailJson == null) {
					_operationRecord.put("detail", detail);
				} else {
					// merge the existing detail JSON into the new one
					Map<String, Object> detailMap = new HashMap<String, Object>();
					// The stored JSON is parsed back into a map. putAll then lets existing entries
					// overwrite new ones with the same key, so adding the same datastore again
					// keeps its first details.
					detailMap = gson.fromJson(detailJson, detailMap.getClass());
					data.putAll(detailMap);
					detail = gson.toJson(data);
					_operationRecord.put("detail", detail);
				}
			}
		}
	}

	/**
	 * Builds a context describing the host and the app, then sends every collected record in one
	 * call. Failures are printed, not thrown. The lists are not cleared here.
	 */
	public void sendRecord() {
		try {
			// Creates a new client and initialises it on every call.
			_client = new QRemoteApiClient();
			_client.qapInit(_appId, _appSecret, _qapProduction);

			Map<String, Object> result = _client.qapGetOSVersion();
			String osVersion = (String) result.get("osVersion");

			Map<String, Object> recordContext = new HashMap<String, Object>();
			recordContext.put("os_name", "Windows");
			recordContext.put("os_version", osVersion);
			recordContext.put("app_version", DatabaseCtrl.getAppVersion());
			recordContext.put("app_language", DatabaseCtrl.getAppLanguage());
			recordContext.put("app_uuid", _pluginUUID);

			Map<String, Object> recordData = new HashMap<String, Object>();
			List<Map<String, Object>> recordList = new ArrayList<Map<String, Object>>();

			// Records are ordered with the operation record first, then NAS records, then
			// datastore records, each list in the order it was added.
			if (_operationRecord != null) {
				recordList.add(_operationRecord);
			}

			for (Map<String, Object> nasRecord : _nasRecordList) {
				recordList.add(nasRecord);
			}

			for (Map<String, Object> datastoreRecord : _datastoreRecordList) {
				recordList.add(datastoreRecord);
			}

			// When no records were collected nothing is sent and the index does not change.
			if (recordList.size() > 0) {
				recordData.put("records", recordList);
				_client.qapSendRecord(QRemoteApiClient.URI_TYPE.VSPHERE_WEB_CLIENT.getValue(), recordContext, recordData);

				// Reached only when qapSendRecord returns without throwing, so a failed send
				// leaves the index unchanged for the next batch.
				_operationIndex++;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
