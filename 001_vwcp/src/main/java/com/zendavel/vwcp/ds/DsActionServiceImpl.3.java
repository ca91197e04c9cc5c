package com.zendavel.vwcp.ds;

import com.zendavel.qapi.client.QRemoteApiClient;
import com.zendavel.vsclient.util.vsphere.VsTask;
import com.zendavel.vwcp.db.DatabaseCtrl;
import com.zendavel.vwcp.nas.NasModel;
import com.zendavel.vwcp.nas.NasStore;
import com.zendavel.vwcp.util.QapUtil;
import com.zendavel.vwcp.util.VSphereUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DsActionServiceImpl implements DsActionService{
	private final NasStore _nasStore;
	private final DsStore _dsStore;
	private final ChapStore _chapStore;
	private final QoSStore _qosStore;
	private final VSphereUtil _vsUtil;
	
	private VsTask _task;
	
	private void _addIscsiACL(QRemoteApiClient QraClient, NasModel nas, int targetIndex, String initiatiorIqn, Map<String, Object> chapInfo) throws Exception {
		try { 						
			if (nas.getBIscsiSecurity()) {								
				Map<String, Object> Result = QraClient.addTargetInit(targetIndex,
						 initiatiorIqn,										
						 (Integer)chapInfo.get("chap"),
						 (String)chapInfo.get("chapName"),
						 (String)chapInfo.get("chapSecret"),
						 (Integer)chapInfo.get("mChap"),
						 (String)chapInfo.get("mChapName"),
						 (String)chapInfo.get("mChapSecret"));						
				
				int resultCode = (Integer)Result.get("resultCode");
				if (resultCode < 0) {
					String resultMsg = (String)Result.get("resultMessage");
					_vsUtil.setVsTask(_task, -1);
					throw new Exception("addIscsiACL fails: " + resultMsg);
				}
				// Pauses two seconds after a successful add, and only when iSCSI security is on;
				// with it off, no ACL call is made at all.
				Thread.sleep(2000);
			}			
		} catch (Exception e){
			// Every failure is rewrapped here, including the one thrown above, so messages carry
			// both prefixes.
			throw new Exception("Create Datastore: Add iSCSI ACL failed: " +  e.toString());
		}	
	}
	private void _addNFSACL(QRemoteApiClient QraClient, NasModel nas, DsConnectionInfo ds, String shareNameOnNas) throws Exception {
		try {
			String [] ipList;
			String [] permissionList;
			String [] squashOptionList;
			String [] anonymousGroupList;
			String [] anonymousUserList;
			
			int ipCount = 1;
			if (nas.bNfsSecurity) {
				// One entry per datastore IP; all five arrays keep the same length so index j
				// refers to the same host in each.
				ipList = _vsUtil.getIpList(ds).toArray(new String[0]);
				ipCount = ipList.length;
				permissionList = new String[ipCount];
				squashOptionList = new String[ipCount];
				anonymousGroupList = new String[ipCount];
				anonymousUserList = new String[ipCount];
				
				for (int j = 0;j < ipCount;j++) {
					permissionList[j] = "rw";
					squashOptionList[j] = "no_root_squash";
					anonymousGroupList[j] = "guest";
					anonymousUserList[j] = "guest";
				}				
			} else {
				// Without NFS security, one "*" entry gives every host rw access with
				// no_root_squash; ipCount stays 1.
				ipList = new String[1];
	    		ipList[0] = "*";
	    		
	    		permissionList = new String[ipCount];
				squashOptionList = new String[ipCount];
				anonymousGroupList = new String[ipCount];
				anonymousUserList = new String[ipCount];
				permissionList[0] = "rw";
				squashOptionList[0] = "no_root_squash";
				anonymousGroupList[0] = "guest";
				anonymousUserList[0] = "guest";
			}
			Map<String, Object> Result = QraClient.setNfsAcl(shareNameOnNas, "TRUE"
	    			,ipList
	    			,permissionList
	    			,squashOptionList
	    			,anonymousGroupList
	    			,anonymousUserList);
			int resultCode = (Integer)Result.get("resultCode");
			if (resultCode < 0) {
				String resultMsg = (String)Result.get("resultMessage");
				_vsUtil.setVsTask(_task, -1);
				throw new Exception("CreateNfsDs_setNfsAcl fails: " + resultMsg);
			}
			
		} catch (Exception e){
			throw new Exception("Connect Datastore: Add NFS ACL failed: " +  e.toString());
		}		
	}
	
	@Override
	public synchronized Boolean createDs(DsCreationInfo ds) throws Exception {
		QapUtil qapInstance = new QapUtil();
		qapInstance.setStartTime(qapInstance.getCurrentTime());
		try {
			NasModel nas = _nasStore.getNasByIp(ds.server);
			if (nas.isOnline() == false) {
				_vsUtil.setVsTask(_task, -1);
				return false;
			}
			
			Boolean actionResult = false;
			switch (ds.dsType) {
				case 1: //iSCSI	
					_task = _vsUtil.createVsTask(ds.uiResourceRef, VsTask.TaskId.CreateDatastore);
					actionResult = _createIscsiDs(nas, ds);
					// CHAP settings are stored whether or not the iSCSI creation succeeded.
					ChapModel chapModel = new ChapModel(ds.dsName,
														ds.chap,
														ds.chapName,
														ds.chapSecret,
														ds.mutualChap,
														ds.mutualChapName,
														ds.mutualChapSecret);
					_chapStore.addChap(chapModel);
					break;
				case 2: //NFS
				case 3: //NFS
					_task = _vsUtil.createVsTask(ds.uiResourceRef, VsTask.TaskId.CreateDatastore);
					actionResult = _createNfsDs(nas, ds);
					break;	
				case 4: //VVol
					_task = _vsUtil.createVsTask(ds.uiResourceRef, VsTask.TaskId.CreateDatastore);
					actionResult = _createVVolDs(nas, ds);
					break;
				case 5: //FC
					// FC creates no VsTask here, unlike the other types.
					FcDatastore datastore = new FcDatastore(_vsUtil, nas);
					actionResult = datastore.create(ds, nas.isFcSecurity());
					break;
				default:
					actionResult = false;
					_vsUtil.setVsTask(_task, -1);
			}
			DatabaseCtrl dbCtrl = DatabaseCtrl.getInstance();
			dbCtrl.save(true);
			
			// Runs even when actionResult is false and expects the datastore to be present in
			// _dsStore.
			DsModel dsModel = _dsStore.getDsByName(ds.dsName);
			String vdsUid = dsModel.getVsDsUid();
			QoSModel qosModel = new QoSModel(vdsUid, 
					nas.server,					
					ds.SIOCEnable,
					ds.limits,
					ds.shares,
					"ds" + ds.dsName,
	        		ds.priority,
	        		ds.ioType,
	        		ds.ioMax,
	        		ds.ioMin,
	        		ds.ioBurst,
	        		ds.ioBurstTime);
			_qosStore.addQoS(qosModel);
			dbCtrl.save(true);
			
			return actionResult;
			
		} catch (Exception e){
			// Marks the operation as failed before the finally block sends the record.
			qapInstance.resultCode = "-1";
			qapInstance.resultMessage = e.getMessage();
			
			throw new Exception("Create Datastore failed: " +  e.toString());
		}finally{
			// Reporting errors are only printed, so they never replace the result or the exception
			// from the try block.
			try {
				qapInstance.setEndTime(qapInstance.getCurrentTime());
				if(qapInstance.getQapSendRecord()){
					qapInstance.setRecordTime(qapInstance.getCurrentTime());
					qapInstance.addOperationRecord("Create Datastore");
					qapInstance.addNasRecord(_nasStore, ds.server);
					qapInstance.addDatastoreRecord(_dsStore, ds.dsName);
					qapInstance.sendRecord();
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	public static List<String> matchEnabledDataPorts(String dataPorts) {
		List<String> result = new ArrayList<String>();
		
		 // For matching "NicID-InterfaceName:IPv4/NetworkMask(Priority)"
		 String PATTERN = "^([0-9])-[a-z]+\\d:([0-9\\.]*|invalid)/([0-9a-zA-z:]*)\\([0-9]\\)";
		 Pattern pattern = Pattern.compile(PATTERN);
		 Matcher matcher = pattern.matcher(dataPorts);
		 if (matcher.find()) {
			 // nicID, IPv4, networkMask
			 result.add(matcher.group(1));
			 
			 if (matcher.group(2).equals("invalid")) {
				 result.add("");
			 } else {
				 result.add(matcher.group(2));
			 }
			 
			 if (matcher.group(3).equals("invalid")) {
				 result.add("");
			 } else {
				 result.add(matcher.group(3));
			 }
		 }
		return result;
	}

	
}
