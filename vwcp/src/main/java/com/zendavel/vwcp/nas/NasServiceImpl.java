/*
 * Manages NAS entries by keeping a NasStore, the remote API server behind a vSphere SMS provider,
 * and the local database in step. Create, remove and set-credentials calls change the NasStore
 * first. When the provider list names a server other than "N/A", they then push the change to that
 * server through a QRemoteApiClient3 and rescan the provider. Create and remove then save the
 * database, and set-credentials saves it only when the store returned a reference. Most mutating
 * calls also fill a per-call QapUtil record: they set its start time, mark failures with "-1" and
 * the message, and send an operation record in a finally block when getQapSendRecord is true.
 */
package com.zendavel.vwcp.nas;

import com.zendavel.qapi.client.QRemoteApiClient;
import com.zendavel.qapi.client.QRemoteApiException;
import com.zendavel.vsclient.util.vsphere.VsSms;
import com.zendavel.vwcp.db.DatabaseCtrl;
import com.zendavel.vwcp.qapi.QRemoteApiServiceBroker;
import com.zendavel.vwcp.util.QapUtil;
import com.zendavel.vwcp.util.VSphereUtil;
import com.vmware.vise.vim.data.VimObjectReferenceService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import qnap3.remoteAPI.xmlRpcClient.QRemoteApiClient3;

public class NasServiceImpl implements NasService {
	/**
	 * Turns caller-supplied object references into the uid strings that NasStore uses as keys.
	 */
	private final VimObjectReferenceService _vimObjectRefService;
	private final NasStore _nasStore;
	private final VSphereUtil _vsUtil;
	
	public NasServiceImpl(VimObjectReferenceService vimObjectRefService,
						  NasStore nasStore,
						  VSphereUtil vsUtil) {
		_vimObjectRefService = vimObjectRefService;
		_nasStore = nasStore;
		_vsUtil = vsUtil;
	}
	
	@Override
	public Object createNas(NasModel nas) throws Exception {
		// Setting the start time before any work means the recorded duration also covers calls
		// that fail.
		QapUtil qapUtil = new QapUtil();
		qapUtil.setStartTime(qapUtil.getCurrentTime());
		
		try{
		
		try {
			// addNas returns the stored model, which replaces the argument from here on. If it is
			// null the method returns null without touching the provider or the database, and the
			// finally block records a null model.
			nas = _nasStore.addNas(nas);
			if (nas == null) {
				return null;
			}

			VsSms sms = _vsUtil.getVsUtil().createSms();
			Map<String, String> result = sms.listProviders();
			// The provider map must contain a "Server" entry, and "N/A" there means the remote
			// sync is skipped.
			if (result != null && !result.get("Server").equals("N/A")) {
				// A failure while pushing to the remote server is only printed. The database is
				// still saved and the reference is still returned.
				try {
					QRemoteApiClient3 client3 = nas.getQRemoteApiClient3(result.get("Server"));
					client3.dbAddNas(nas.getNasObject());
					sms.rescanProvider();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			DatabaseCtrl dbCtrl = DatabaseCtrl.getInstance(); // Singleton
			dbCtrl.save(true);

			return nas.getNasReference();
		} catch (Exception e) {
			qapUtil.resultCode = "-1";
			qapUtil.resultMessage = e.getMessage();
			e.printStackTrace();
			throw e;
		}
		}finally{
		
		// Errors while recording are printed and never replace the method's return value or
		// exception.
		try{
		qapUtil.setEndTime(qapUtil.getCurrentTime());
		
		if (qapUtil.getQapSendRecord()) {
			qapUtil.setRecordTime(qapUtil.getCurrentTime());
			qapUtil.addOperationRecord("Add Nas");
			qapUtil.addNasRecord(nas);		
			qapUtil.sendRecord();
		}
		}catch(Exception e1){
			e1.printStackTrace();
		}
		}
	}

	@Override
	public boolean removeNas(Object nasRef) throws Exception {
		QapUtil qapUtil = new QapUtil();
		qapUtil.setStartTime(qapUtil.getCurrentTime());
		// Declared outside the try so the finally block can record the removed model, which stays
		// null if the lookup failed.
		NasModel nas = null;
		
		try{
		
		try {
			String uid = _vimObjectRefService.getUid(nasRef);
			// The store removal happens first. If a later remote step throws, the model is already
			// gone from the store but the database is not saved.
			nas = _nasStore.removeNas(uid);
			if (nas == null) {
				return false;
			}

			VsSms sms = _vsUtil.getVsUtil().createSms();
			Map<String, String> result = sms.listProviders();
			if (result != null && !result.get("Server").equals("N/A")) {
				QRemoteApiClient3 client3 = null;
				String qapiServer = result.get("Server");
				client3 = new QRemoteApiClient3(qapiServer);

				Map<String, Object> sessionResult = null;
				try {
					// A failed createSession is handed to checkResult as null instead of being
					// thrown from here.
					sessionResult = client3.createSession();
				} catch (Exception e) {
					sessionResult = null;
			    }
				client3.checkResult(sessionResult);

				// Unlike createNas, errors from the session check or dbRemoveNas propagate. Only
				// rescan failures are swallowed.
				client3.dbRemoveNas(nas.getSerialNumber());
				try{
					sms.rescanProvider();
				} catch (Exception e) {
					e.printStackTrace();
			    }
			}
			DatabaseCtrl dbCtrl = DatabaseCtrl.getInstance(); // Singleton
			dbCtrl.save(true);
			return true;
		} catch (Exception e) {
			qapUtil.resultCode = "-1";
			qapUtil.resultMessage = e.getMessage();
			e.printStackTrace();
			throw e;
		}
		
		}finally{
		
		try{
		qapUtil.setEndTime(qapUtil.getCurrentTime());
		
		if (qapUtil.getQapSendRecord()) {
			qapUtil.setRecordTime(qapUtil.getCurrentTime());
			qapUtil.addOperationRecord("Remove Nas");
			qapUtil.addNasRecord(nas);		
			qapUtil.sendRecord();
		}
		}catch(Exception e1){
			e1.printStackTrace();
		}
		}
	}

	@Override
	public Map<String, Object> getNasByRef(Object nasRef, boolean cacheUsed) throws Exception {
		String uid = _vimObjectRefService.getUid(nasRef);
		NasModel nas = _nasStore.getNas(uid);
		// When cacheUsed is false, a stored model is refreshed before it is returned.
		if (!cacheUsed && nas != null)
			nas.reload();
		// The map always has a "nas" key, and its value is null when the uid is unknown.
		Map<String, Object> result = new HashMap<String, Object>();
		result.put("nas", nas);
		return result;
	}
	
	@Override
	public Map<String, Object> getNasProtocol(NasModel nas) throws Exception {
		// A NAS already stored under this IP supplies its reloaded flags. Otherwise a fresh client
		// logs in with the caller's credentials and queries the device directly.
		NasModel retrivedNas = _nasStore.getNasByIp(nas.server);
		QRemoteApiClient client = null;
		if (retrivedNas == null){
			try{
			client = _nasStore.createQRemoteApiClient(nas.server, nas.port, nas.protocolType);
			Map<String, Object> loginInfo = client.login(nas.username, nas.password);
			client.checkResult(loginInfo);
			// The client is attached to the caller's model, which is not added to the store here.
			nas.setQRemoteApiClient(client);
			
			Map<String, Object> netInfo_result = client.getNetInfo();
			nas.iscsiProtocolEnabled = (Boolean) netInfo_result.get("iscsiProtocolEnabled");
			nas.nfsProtocolEnabled = (Boolean) netInfo_result.get("nfsProtocolEnabled");
			// nfs41ProtocolEnabled is an Integer flag, and setNasProtocol treats 1 as on and 0 as
			// off.
			nas.nfs41ProtocolEnabled = (Integer) netInfo_result.get("nfs41ProtocolEnabled");
			
			Map<String, Object> result = new HashMap<String, Object>();
			result.put("nas", nas);
			
			return result;
			}catch(QRemoteApiException e){
				e.printStackTrace();
				throw e;
			}catch(Exception e){
				e.printStackTrace();
				throw e;
			}
		}else{
			retrivedNas.reload();
			// Only the three protocol flags are copied, and the returned map holds the caller's
			// model, not the stored one.
			nas.iscsiProtocolEnabled = retrivedNas.iscsiProtocolEnabled;
			nas.nfsProtocolEnabled = retrivedNas.nfsProtocolEnabled;
			nas.nfs41ProtocolEnabled = retrivedNas.nfs41ProtocolEnabled;
			Map<String, Object> result = new HashMap<String, Object>();
			result.put("nas", nas);
			
			return result;
		}
	}
	
	@Override
	public Map<String, Object> getNasByIp(String ip) throws Exception {
		NasModel nas = null;
		Map<String, Object> result = new HashMap<String, Object>();
		try {
			nas = _nasStore.getNasByIp(ip);

			// Returns a null map for an unknown IP, whereas getNasByRef returns a map whose value
			// is null.
			if (nas == null)
				return null;

			nas.reload();
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
		result.put("nas", nas);
		return result;
	}

	@Override
	public Map<String, Object> getDiscoveredNas() throws Exception {
		QapUtil qapUtil = new QapUtil();
		qapUtil.setStartTime(qapUtil.getCurrentTime());
		
		try{
		
		try {
			Map<String, Object> result = new HashMap<String, Object>();
			NasDiscover nasDiscover = NasDiscover.GetInstance();
			// When Scan returns false, the result map is returned empty with no "nasList" key.
			if (nasDiscover.Scan()) {
				List<String> nasList = nasDiscover.GetNasList();
				result.put("nasList", nasList);
			}
			return result;
		} catch (Exception e) {
			qapUtil.resultCode = "-1";
			qapUtil.resultMessage = e.getMessage();
			e.printStackTrace();
			throw e;
		}
		
		}finally{
		
		try{
		qapUtil.setEndTime(qapUtil.getCurrentTime());
		
		if (qapUtil.getQapSendRecord()) {
			qapUtil.setRecordTime(qapUtil.getCurrentTime());
			qapUtil.addOperationRecord("Discover Nas");
			// Discovery records only the operation, with no NAS record.
			qapUtil.sendRecord();
		}
		}catch(Exception e1){
			e1.printStackTrace();
		}
		}
	}

	@Override
	public Object setNasCredentials(NasModel nas) throws Exception {
		QapUtil qapUtil = new QapUtil();
		qapUtil.setStartTime(qapUtil.getCurrentTime());
		
		try{
		
		try {
			// The store is updated before the remote sync, and the sync runs even if nasRef comes
			// back null. In that case the database is not saved.
			Object nasRef = _nasStore.setNasCredentials(nas);
			// The stored model found by IP after the update is what gets sent to dbModifyNas.
			NasModel targetNas = _nasStore.getNasByIp(nas.server);
			VsSms sms = _vsUtil.getVsUtil().createSms();
			Map<String, String> result = sms.listProviders();
			if (result != null && !result.get("Server").equals("N/A")) {
				QRemoteApiClient3 client3 = null;
				String qapiServer = result.get("Server");
				client3 = new QRemoteApiClient3(qapiServer);

				Map<String, Object> sessionResult = null;
				try {
					sessionResult = client3.createSession();
				} catch (Exception e) {
					sessionResult = null;
				}
				client3.checkResult(sessionResult);
				Map<String, Object> initResult = null;
				try {
					// A failed init is also turned into null for checkResult. Init takes the NAS
					// address, port and protocol before logging in with the NAS credentials.
					initResult = client3.init(nas.server, nas.port, nas.protocolType);
				} catch (Exception e) {
					initResult = null;
				}
				client3.checkResult(initResult);
				Map<String, Object> result3 = client3.login(nas.username, nas.password);
				client3.checkResult(result3);
				nas.setQRemoteApiClient3(client3);
				client3.dbModifyNas(targetNas.getNasObject());
			}
			if (nasRef != null){
				DatabaseCtrl dbCtrl = DatabaseCtrl.getInstance(); // Singleton
				dbCtrl.save(true);
				return nasRef;
			}else{
				return null;
			}
		} catch (Exception e) {
			qapUtil.resultCode = "-1";
			qapUtil.resultMessage = e.getMessage();
			e.printStackTrace();
			throw e;
		}
		
		}finally{
		
		try{
		// The model is re-read from the store so the record shows the stored state. If this lookup
		// throws, nothing is recorded.
		nas = _nasStore.getNasByServer(nas.server);
		qapUtil.setEndTime(qapUtil.getCurrentTime());
		
		if (qapUtil.getQapSendRecord()) {
			qapUtil.setRecordTime(qapUtil.getCurrentTime());
			qapUtil.addOperationRecord("Set Nas Credentials");
			qapUtil.addNasRecord(nas);		
			qapUtil.sendRecord();
		}
		}catch(Exception e1){
			e1.printStackTrace();
		}
		}
	}

	@Override
	public synchronized Object setNasProtocol(NasModel nas) throws Exception {
		QapUtil qapUtil = new QapUtil();
		qapUtil.setStartTime(qapUtil.getCurrentTime());
		// The lookup sits outside the try, so an exception from it skips both the failure marking
		// and the finally block.
		NasModel targetNas = _nasStore.getNasByServer(nas.server);
		try {
			Map<String, Object> result;
			QRemoteApiClient client = targetNas.getQRemoteApiClient();
			if (client == null){
				throw new Exception("NAS may not found."); 
			}
			
			result = client.login(targetNas.username, targetNas.password);
			client.checkResult(result);
			// XOR is true whenever the requested and stored iSCSI flags differ. A resultCode of 0
			// then sets the stored flag to true.
			if (targetNas.iscsiProtocolEnabled ^ nas.iscsiProtocolEnabled) {
				result = client.enableIscsiAndFc(600000);
				if ((Integer) result.get("resultCode") == 0)
					targetNas.iscsiProtocolEnabled = true;
			}
			
			// The branches are checked in order. The first enables NFS without 4.1, the second
			// enables 4.1 without NFS, and the third enables both when both are requested and
			// either is off. Each branch copies the requested flags into targetNas only when the
			// enableNfs call returns resultCode 0.
			if ((nas.nfsProtocolEnabled && !targetNas.nfsProtocolEnabled) &&
				   (nas.nfs41ProtocolEnabled != 1)){
				result = client.enableNfs(true,false);
				if ((Integer) result.get("resultCode") == 0)
					targetNas.nfsProtocolEnabled = nas.nfsProtocolEnabled;
			} else if ((nas.nfs41ProtocolEnabled == 1 && targetNas.nfs41ProtocolEnabled == 0) &&
					   (!nas.nfsProtocolEnabled) ){
				result = client.enableNfs(false,true);
				if ((Integer) result.get("resultCode") == 0)
					targetNas.nfs41ProtocolEnabled = nas.nfs41ProtocolEnabled;
			} else if((nas.nfsProtocolEnabled && nas.nfs41ProtocolEnabled == 1) &&
					  (!targetNas.nfsProtocolEnabled || targetNas.nfs41ProtocolEnabled == 0)){
				// Example: requested nfs true and nfs41 1, stored nfs true and nfs41 0. The first
				// branch fails because stored NFS is already on, and the second fails because NFS
				// is requested. This branch then calls enableNfs(true, true).
				result = client.enableNfs(true,true);
				if ((Integer) result.get("resultCode") == 0) {
					targetNas.nfsProtocolEnabled = nas.nfsProtocolEnabled;
					targetNas.nfs41ProtocolEnabled = nas.nfs41ProtocolEnabled;
				}
			}
			
			// Returns the reference even when an enable call gave a nonzero resultCode. No
			// database save happens here.
			return targetNas.getNasReference();
		} catch (Exception e) {
			qapUtil.resultCode = "-1";
			qapUtil.resultMessage = e.getMessage();
			e.printStackTrace();
			throw e;
		}
		
		finally{
		
		try{
		qapUtil.setEndTime(qapUtil.getCurrentTime());
		
		if (qapUtil.getQapSendRecord()) {
			qapUtil.setRecordTime(qapUtil.getCurrentTime());
			qapUtil.addOperationRecord("Set Nas Protocol");
			qapUtil.addNasRecord(targetNas);		
			qapUtil.sendRecord();
		}
		}catch(Exception e1){
			e1.printStackTrace();
		}
		
		}
	}
	
	
	@Override
	public Object enableQoS(NasModel nas) throws Exception {
		QapUtil qapUtil = new QapUtil();
		qapUtil.setStartTime(qapUtil.getCurrentTime());
		
		try{
		
		try {
			// All QoS work is delegated to the store, and this method only wraps it with
			// recording.
			return _nasStore.enableQoS(nas);
		} catch (Exception e) {
			qapUtil.resultCode = "-1";
			qapUtil.resultMessage = e.getMessage();
			e.printStackTrace();
			throw e;
		}
		
		}finally{
		
		try{
		// The finally block re-reads the stored model so the record reflects the state after the
		// change.
		nas = _nasStore.getNasByServer(nas.server);
		
		qapUtil.setEndTime(qapUtil.getCurrentTime());
		
		if (qapUtil.getQapSendRecord()) {
			qapUtil.setRecordTime(qapUtil.getCurrentTime());
			qapUtil.addOperationRecord("Enable Nas QoS");
			qapUtil.addNasRecord(nas);		
			qapUtil.sendRecord();
		}
		}catch(Exception e1){
			e1.printStackTrace();
		}
		}
	}

	@Override
	public boolean enableQos(NasModel nas, int qosStatus) throws Exception {
		QapUtil qapUtil = new QapUtil();
		qapUtil.setStartTime(qapUtil.getCurrentTime());
		
		try{
		
		try {
			// qosStatus is passed through unchanged. The record uses the same operation name as
			// enableQoS.
			return _nasStore.enableQos(nas, qosStatus);
		} catch (Exception e) {
			qapUtil.resultCode = "-1";
			qapUtil.resultMessage = e.getMessage();
			e.printStackTrace();
			throw e;
		}
		
		}finally{
		
		try{
		nas = _nasStore.getNasByServer(nas.server);
		
		qapUtil.setEndTime(qapUtil.getCurrentTime());
		
		if (qapUtil.getQapSendRecord()) {
			qapUtil.setRecordTime(qapUtil.getCurrentTime());
			qapUtil.addOperationRecord("Enable Nas QoS");
			qapUtil.addNasRecord(nas);		
			qapUtil.sendRecord();
		}
		}catch(Exception e1){
			e1.printStackTrace();
		}
		}
	}
	
	
	@Override
	public boolean getNasOnline(Object nasRef) throws Exception {
		String uid = _vimObjectRefService.getUid(nasRef);
		NasModel nas = _nasStore.getNas(uid);
		// An unknown uid reports the NAS as offline instead of throwing.
		if (nas == null)
			return false;
		return nas.isOnline();
	}
	
	@Override
	public boolean getDotNetStatus() throws Exception{
		// A new broker is built on every call, so no broker state is kept between calls.
		QRemoteApiServiceBroker serviceBroker = new QRemoteApiServiceBroker();
		
		return serviceBroker.getDotNet45SupportStatus();
	}

	@Override
	public boolean isSupportFc(String nasIp) {
		// Any exception, including from a missing NAS or client, is printed and reported as false.
		try {
			NasModel nas = _nasStore.getNasByIp(nasIp);

			QRemoteApiClient client = nas.getQRemoteApiClient();

			Map<String, Object> result = client.isFcSupported();

			// A nonzero resultCode returns false before the support flag is read.
			if ((Integer) result.get("resultCode") != 0)
				return false;

			return (Boolean) result.get("IsFibreChannelSupported");
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
}
