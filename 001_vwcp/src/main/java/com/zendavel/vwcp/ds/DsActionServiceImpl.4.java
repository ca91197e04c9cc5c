package com.zendavel.vwcp.ds;

import com.zendavel.qapi.client.QRemoteApiClient;
import com.zendavel.vsclient.util.vsphere.VsDatastore;
import com.zendavel.vsclient.util.vsphere.VsHostSystem;
import com.zendavel.vsclient.util.vsphere.VsRemoteIscsi;
import com.zendavel.vsclient.util.vsphere.VsRemoteNas;
import com.zendavel.vsclient.util.vsphere.VsRemoteNfs;
import com.zendavel.vsclient.util.vsphere.VsSms;
import com.zendavel.vsclient.util.vsphere.VsTask;
import com.zendavel.vwcp.db.DatabaseCtrl;
import com.zendavel.vwcp.nas.NasModel;
import com.zendavel.vwcp.nas.NasStore;
import com.zendavel.vwcp.util.QapUtil;
import com.zendavel.vwcp.util.VSphereUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class DsActionServiceImpl implements DsActionService {
	private final NasStore _nasStore;

	private final DsStore _dsStore;

	private final VSphereUtil _vsUtil;

	private VsTask _task;

	@Override
	public synchronized Boolean connectDs(DsConnectionInfo dsConnectInfo) throws Exception {
		Boolean result = true;
		QapUtil qap = new QapUtil();

		List<String> recordNasIpList = new ArrayList<String>();
		List<String> recordDsNameList = new ArrayList<String>();

		qap.setStartTime(qap.getCurrentTime());
		try {
			_task = _vsUtil.createVsTask(dsConnectInfo.uiResourceRef, VsTask.TaskId.ConnectDatastore);

			for(int i = 0; i < dsConnectInfo.dsMorValues.size(); i++){
				// Integer division fixes each step before multiplying; with 3 datastores it is 33,
				// so progress reads 0, 33 and 66 before the final 100.
				_vsUtil.setVsTask(_task, 100 / dsConnectInfo.dsMorValues.size() * i);

				if (dsConnectInfo.dsMorValues.get(i) == null) {
					if (dsConnectInfo.dsType.get(i).equals("NFS") || (dsConnectInfo.dsType.get(i).equals("NFS41"))) {
						// Don't have datastore object at vSphere
						DsModel dsModel = _dsStore.getDsByName(dsConnectInfo.dsList.get(i), dsConnectInfo.dsType.get(i));
						// A datastore with no stored model ends the loop entirely. Later
						// datastores are not processed, and result keeps its current value.
						if (dsModel == null)
							break;
						NasModel nas = _nasStore.getNasByIp(dsModel.getServer());
						if (nas.isOnline() == false) {
							_vsUtil.setVsTask(_task, -1);
							return false;
						} else {
							recordNasIpList.add(dsModel.getServer());
							recordDsNameList.add(dsConnectInfo.dsList.get(i));
							QRemoteApiClient client = nas.getQRemoteApiClient();

							String shareNameOnNas = _dsStore.getShareNameOnNas(dsModel.getVsDsUid());
							if (shareNameOnNas == null) {
								_vsUtil.setVsTask(_task, -1);
								return false;
							}

							List<String[]> remoteNasList = new ArrayList<String[]>();
							List<String> nasEnabledDataPortList = nas.getEnabledDataPorts();
							for (String nasEnabledDataPort : nasEnabledDataPortList) {
								List<String> matchResultList = matchEnabledDataPorts(nasEnabledDataPort);
								if (matchResultList.size() == 0) {
									return false;
								}
								// A non-empty match must hold at least three entries, with the
								// IPv4 address at index 1 and the IPv6 address at index 2. An
								// empty match ends the whole call with false.
								String v4DataPortIp = matchResultList.get(1);
								String v6DataPortIp = matchResultList.get(2);

								String[] remoteNasIp = new String[2];
								remoteNasIp[0] = v4DataPortIp;
								remoteNasIp[1] = v6DataPortIp;

								// Only data ports whose IPv4 or IPv6 address equals the
								// datastore's server are passed on as NFS remote addresses.
								if (v4DataPortIp.equals(dsModel.getServer()) || v6DataPortIp.equals(dsModel.getServer())) {
									remoteNasList.add(remoteNasIp);
								}
							}
							String dsType = dsModel.getDsType();
							String sharePath = nas.getSharePathPrefix() + shareNameOnNas;
							_addNFSACL(client, nas, dsConnectInfo, shareNameOnNas);
							if(_vsUtil.connectNfsDs(dsConnectInfo.uiResourceRef,
									dsConnectInfo.hostMorValues,
									remoteNasList,
									dsConnectInfo.dsList.get(i),
									sharePath,
									dsType) == false){
								result = false;
							}
						}
						// This skips the path for datastores that already exist in vSphere.
						continue;
					} else if (dsConnectInfo.dsType.get(i).equals("VVOL")){
						DsModel dsModel = _dsStore.getDsByName(dsConnectInfo.dsList.get(i), "VVOL");
						if (dsModel == null)
							break;
						NasModel nas = _nasStore.getNasByIp(dsModel.getServer());
						List<String> enabledDataPortList = nas.getEnabledDataPorts();
						List<String> nasPorts = new ArrayList<String>();
						for(String enabledDataPort : enabledDataPortList) {
							// Ports containing the datastore's server address are inserted at the
							// front, so they come before every other enabled port.
							if(enabledDataPort.contains(dsModel.getServer()))
								nasPorts.add(0, enabledDataPort);
							else
								nasPorts.add(enabledDataPort);
						}

						DsCreationInfo dsCreationInfo = new DsCreationInfo();
						dsCreationInfo.dsName = dsConnectInfo.dsList.get(i);
						dsCreationInfo.uiResourceRef = dsConnectInfo.uiResourceRef;

						for (Object hbaIscsiNames : dsConnectInfo.hbaIscsiNames) {
							Map<String, Object> hbaIscsiNamesMap = (Map<String, Object>) hbaIscsiNames;
							// This changes the caller's maps in place: the initiator is copied
							// under "hba", which the ACL loop below reads, and the host name is
							// added under "hs".
							hbaIscsiNamesMap.put("hba", hbaIscsiNamesMap.get("initiator"));
							hbaIscsiNamesMap.put("hs", dsConnectInfo.hostName);
						}
						dsCreationInfo.hbaIscsiNames = dsConnectInfo.hbaIscsiNames;
						dsCreationInfo.nasPorts = nasPorts;
						dsCreationInfo.hsMorValues = new ArrayList<>();
						dsCreationInfo.hsMorValues.add(dsConnectInfo.hostMorValues);

						if (nas.isOnline() == false) {
							_vsUtil.setVsTask(_task, -1);
							return false;
						} else {
							QRemoteApiClient client = nas.getQRemoteApiClient();
							DsRecord ds = _dsStore.getDsRecordByName(dsConnectInfo.dsList.get(i));
							VVolDsRecord vvolDs = (VVolDsRecord)ds;

							String baseTargetIqn = vvolDs.getTargetIqn();

							Map<String, Object> targetListResult = client.getTargetList(false);

							int targetIndex = -1;
							Object[] targetObjectList = (Object[]) targetListResult.get("targetList");
							for(Object targetObject : targetObjectList) {
								Map<String, Object> targetInfo = (Map<String, Object>) targetObject;
								// Either IQN field may match, and when several targets match, the
								// last one wins.
								if(((String)targetInfo.get("targetIqn")).contains(baseTargetIqn) ||
									((String)targetInfo.get("targetIqn_scb")).contains(baseTargetIqn)) {
									targetIndex = (Integer)targetInfo.get("targetIndex");
								}
							}

							if(targetIndex == -1) //can not found the target
								return false;

							// The initiator ACL on the NAS is changed only when iSCSI security is
							// enabled there. A missing HBA list then throws, and the catch below
							// wraps the error.
							if(nas.getBIscsiSecurity()) {
								// Modify iSCSI ACL
								_vsUtil.setVsTask(_task, 60, "Get initiators IQN");
								List<String> initiatiorIqnList = new ArrayList<String>();
								if(dsCreationInfo.hbaIscsiNames == null){
									_vsUtil.setVsTask(_task, -1, "Fail to get InitiatiorIqn");
									throw new Exception("ConnectVVolDs: getInitiatiorIqn fails.");
								}

								for (Object hbaObj : dsCreationInfo.hbaIscsiNames) {
									Map<String, Object> hba = (Map<String, Object>)hbaObj;
									initiatiorIqnList.add((String)hba.get("hba"));
								}

								_vsUtil.setVsTask(_task, 80, "Modify iSCSI target initiators");
								for(String initiatiorIqn: initiatiorIqnList) {
									_addIscsiACL(client, nas, targetIndex, initiatiorIqn);
								}
							}

							String containerId = dsModel.getContainerId();
							Boolean isALUAEnable = _isAluaEnable(client);

							VsSms sms = _vsUtil.getVsUtil().createSms();
							sms.rescanProvider();
							//rescan SMS FIRST for creating VVolDs;
							Boolean connectResult = _connectVvolDs(dsCreationInfo, 3260, baseTargetIqn, isALUAEnable, containerId);
							if(connectResult == false)
								result = false;
						}
						continue;
					}
				}
				VsDatastore dsObj = _vsUtil.getDatastoreByDsMorValue(dsConnectInfo.uiResourceRef,
						dsConnectInfo.dsMorValues.get(i));

				// For a VVOL datastore, the protocol endpoint NAA comes from the stored model
				// before connecting.
				if(dsObj.getType().toString().equals("VVOL") == true){
					DsModel dsModel = _dsStore.getDsByName(dsObj.getName(), "VVOL");
					if (dsModel == null)
						break;
					dsObj.setProtocolEndpointNaa(dsModel.getProtocolEndpointNaa());
				}
				// Only the first remote NAS entry of the datastore is used to find the NAS.
				NasModel nas = _nasStore.getNasByRemoteNas((VsRemoteNas) dsObj.getRemoteNasList().get(0));
				String remoteNas = ((VsRemoteNas) dsObj.getRemoteNasList().get(0)).getRemoteHost();
				// A null remote host picks the Fibre Channel path below and records the NAS server
				// address instead.
				if (remoteNas == null) {
					recordNasIpList.add(nas.getServer());
				} else {
					recordNasIpList.add(remoteNas);
				}
				recordDsNameList.add(dsConnectInfo.dsList.get(i));
				if (nas.isOnline() == false) {
					_vsUtil.setVsTask(_task, -1);
					return false;
				} else {
					QRemoteApiClient client = nas.getQRemoteApiClient();
					// Already have datastore object at vSphere
					if (dsObj.getType().toString().equals("VMFS") == true) {
						if (remoteNas == null) {
							FcDatastore datastore = new FcDatastore(_vsUtil, nas);
							// result takes this connect's outcome directly, replacing any value
							// set by earlier datastores, and a false outcome skips the rest of
							// this iteration.
							result = datastore.connect(dsConnectInfo, dsObj, i, nas.isFcSecurity());
							if (result == false)
								continue;
						} else {
							String initiatiorIqn = "";
							if(dsConnectInfo.hbaIscsiNames == null){
								result = false;
								continue;
							}
							for(Object hbaObj : dsConnectInfo.hbaIscsiNames) {
								Map<String, Object> hba = (Map<String, Object>)hbaObj;
								String dsName = (String) hba.get("dsName");
								// Every entry needs a non-null dsName here. The last entry naming
								// this datastore supplies the initiator, and with no match the
								// empty IQN is used.
								if(dsName.equals(dsConnectInfo.dsList.get(i))) {
									initiatiorIqn = (String) hba.get("initiator");
								}
							}
							VsHostSystem hs = _vsUtil.getHostSystemByHsMorValue(dsConnectInfo.uiResourceRef,
									dsConnectInfo.hostMorValues);
							String defalutInitiatorIQN = getDefalutInitIQN(dsObj, hs);

							VsRemoteIscsi remoteIscsiDs = (VsRemoteIscsi)dsObj.getRemoteNasList().get(0);
							Map<String, Object> chapInfo = new HashMap<String, Object>();
							chapInfo.put("chap", dsConnectInfo.chap.get(i));
							chapInfo.put("chapName", dsConnectInfo.chapName.get(i));
							String targetIqn = remoteIscsiDs.getTargetIQN();
							chapInfo.put("chapSecret", dsConnectInfo.chapSecret.get(i));
							chapInfo.put("mChap", dsConnectInfo.mutualChap.get(i));
							chapInfo.put("mChapName", dsConnectInfo.mutualChapName.get(i));
							chapInfo.put("mChapSecret", dsConnectInfo.mutualChapSecret.get(i));
							chapInfo.put("dsName", dsConnectInfo.dsList.get(i));

							chapInfo.put("changeChap", dsConnectInfo.changeChap);
							// CHAP settings on the target change only when requested. The ACL is
							// added in either case, with the same CHAP map.
							if(dsConnectInfo.changeChap) { //change chap property
								_changeChapProperty(client, nas, dsConnectInfo.uiResourceRef, dsConnectInfo.dsMorValues.get(i),targetIqn,
										initiatiorIqn, chapInfo, dsObj);
							}
							_addIscsiACL(client, nas, targetIqn, initiatiorIqn, chapInfo);
							// TODO Check chap value. Remove existed ACL when chap dismatch
							if (_connectIscsiDs(client, dsObj, hs, initiatiorIqn, chapInfo) == false)
								result = false;
							// The default initiator's ACL entry is removed only after connecting,
							// and only when it exists and differs from the initiator actually
							// used.
							if( (defalutInitiatorIQN.equals("")==false) && (defalutInitiatorIQN.equals(initiatiorIqn)==false) ) {
								_deleteIscsiACL(client, nas, targetIqn, defalutInitiatorIQN);
							}
						}
					}

					// Already have datastore object at vSphere
					if (dsObj.getType().toString().equals("NFS") || (dsObj.getType().toString().equals("NFS41"))) {
						String shareNameOnNas = _dsStore.getShareNameOnNas(dsObj.getUID());
						if (shareNameOnNas == null) {
							_vsUtil.setVsTask(_task, -1);
							return false;
						}

						List<String[]> remoteNasList = new ArrayList<String[]>();

						List<String> nasEnabledDataPortList = nas.getEnabledDataPorts();
						for (String nasEnabledDataPort : nasEnabledDataPortList) {
							List<String> matchResultList = matchEnabledDataPorts(nasEnabledDataPort);
							if (matchResultList.size() == 0) {
								return false;
							}
							String v4DataPortIp = matchResultList.get(1);
							String v6DataPortIp = matchResultList.get(2);

							String[] remoteNasIp = new String[2];
							remoteNasIp[0] = v4DataPortIp;
							remoteNasIp[1] = v6DataPortIp;

							if (v4DataPortIp.equals(remoteNas) || v6DataPortIp.equals(remoteNas)) {
								remoteNasList.add(remoteNasIp);
							}
						}
						String dsType = dsObj.getType().toString();
						_addNFSACL(client, nas, dsConnectInfo, shareNameOnNas);
						String sharePath = ((VsRemoteNfs) dsObj.getRemoteNasList().get(0)).getRemotePath();
						if(_vsUtil.connectNfsDs(dsConnectInfo.uiResourceRef,
								dsConnectInfo.hostMorValues,
								remoteNasList,
								dsObj.getName(),
								sharePath,
								dsType) == false){
							result = false;
						}
					}

					if(dsObj.getType().toString().equals("VVOL") == true){
						String initiatiorIqn = "";
						if(dsConnectInfo.hbaIscsiNames == null){
							result = false;
							continue;
						}
						for(Object hbaObj : dsConnectInfo.hbaIscsiNames) {
							Map<String, Object> hba = (Map<String, Object>)hbaObj;
							String dsName = (String) hba.get("dsName");
							if(Objects.equals(dsName, dsConnectInfo.dsList.get(i))) {
								initiatiorIqn = (String) hba.get("initiator");
							}
						}

						VsHostSystem hs = _vsUtil.getHostSystemByHsMorValue(dsConnectInfo.uiResourceRef,
								dsConnectInfo.hostMorValues);
						String defalutInitiatorIQN = getDefalutInitIQN(dsObj, hs);

						VsRemoteIscsi remoteIscsiDs = (VsRemoteIscsi)dsObj.getRemoteNasList().get(0);
						String targetIqn = remoteIscsiDs.getTargetIQN();
						_addIscsiACL(client, nas, targetIqn, initiatiorIqn);
						// TODO Check chap value. Remove existed ACL when chap dismatch
						if (_connectVVolDs(client, dsObj, hs, initiatiorIqn) == false)
							result = false;
						if( (defalutInitiatorIQN.equals("")==false) && (defalutInitiatorIQN.equals(initiatiorIqn)==false) ) {
							_deleteIscsiACL(client, nas, targetIqn, defalutInitiatorIQN);
						}
						_vsUtil.setVsTask(_task, 100);
					}
				}
			} //end of for loop
			// A successful run persists CHAP changes to the database when they were requested;
			// otherwise the datastore store is reloaded.
			if (result) {
				if (dsConnectInfo.changeChap) {
					DatabaseCtrl dbCtrl = DatabaseCtrl.getInstance();
					dbCtrl.save(true);
				} else {
					//Should need reload to update changes
					_dsStore.reload();
				}
				_vsUtil.setVsTask(_task, 100);
			} else {
				_vsUtil.setVsTask(_task, -1);
			}
		} catch (Exception e) {
			qap.resultCode = "-1";
			qap.resultMessage = e.getMessage();
			_vsUtil.setVsTask(_task, -1, e.getMessage());
			// The task is marked failed with the message before the error is rethrown, wrapped.
			throw new Exception("Connect Datastore failed: " + e.toString());
		} finally {
			// The operation record is sent on success, failure and early return alike. It lists
			// only the NAS and datastores reached before exit, and reporting errors are only
			// printed, so they never replace the method's result or exception.
			try {
				qap.setEndTime(qap.getCurrentTime());
				if (qap.getQapSendRecord()){
					qap.setRecordTime(qap.getCurrentTime());
					qap.addOperationRecord("Connect Datastore");
					for (String recordNasIp : recordNasIpList) {
						qap.addNasRecord(_nasStore, recordNasIp);
					}
					for (String recordDsName : recordDsNameList) {
						qap.addDatastoreRecord(_dsStore, recordDsName);
					}
					qap.sendRecord();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return result;
	}
}
