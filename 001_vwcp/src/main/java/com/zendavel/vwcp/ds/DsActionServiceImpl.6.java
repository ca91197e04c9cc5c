package com.zendavel.vwcp.ds;

import com.zendavel.qapi.client.QRemoteApiClient;
import com.zendavel.vsclient.util.vsphere.VsDatastore;
import com.zendavel.vsclient.util.vsphere.VsHostSystem;
import com.zendavel.vsclient.util.vsphere.VsRemoteIscsi;
import com.zendavel.vsclient.util.vsphere.VsRemoteNas;
import com.zendavel.vsclient.util.vsphere.VsTask;
import com.zendavel.vsclient.util.vsphere.VsUtil;
import com.zendavel.vwcp.db.DatabaseCtrl;
import com.zendavel.vwcp.nas.NasModel;
import com.zendavel.vwcp.nas.NasStore;
import com.zendavel.vwcp.util.QapUtil;
import com.zendavel.vwcp.util.VSphereUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Connects, disconnects and destroys datastores backed by NAS storage. Both public entry points
 * are synchronized because they share the _task progress field.
 */
public class DsActionServiceImpl implements DsActionService {

	private final NasStore _nasStore;
	private final DsStore _dsStore;
	private final QoSStore _qosStore;
	private final VSphereUtil _vsUtil;

	/**
	 * Set by each public operation and read by the private helpers when they report a failure on
	 * it.
	 */
	private VsTask _task;

	private boolean _addStaticTarget(QRemoteApiClient client, VsHostSystem hs, VsDatastore ds, String initiatorIqn,
			Map<String, Object> chapInfo) {
		Map<String, Object> targetListMap;
		Map<String, Object> lunListMap;
		Map<String, Object> getTargetResult;

		try {
			VsRemoteIscsi remoteIscsi;
			remoteIscsi = (VsRemoteIscsi) ds.getRemoteNasList().get(0);
			String targetIqn = null;
			String targetIqn_scb = null;
			int targetIndex = -1;
			int targetStatus = -1;
			int iSCSIPort = -1;
			targetListMap = client.getTargetList(false);

			Object[] targetObjectList = (Object[]) targetListMap.get("targetList");
			for (Object targetObject : targetObjectList) {
				@SuppressWarnings("unchecked")
				Map<String, Object> targetInfo = (Map<String, Object>) targetObject;
				// The datastore's target IQN may match either name the NAS reports. The loop does
				// not stop at a match, so the last matching entry wins.
				if (targetInfo.get("targetIqn").equals(remoteIscsi.getTargetIQN())
						|| targetInfo.get("targetIqn_scb").equals(remoteIscsi.getTargetIQN())) {
					targetIqn = (String) targetInfo.get("targetIqn");
					targetIqn_scb = (String) targetInfo.get("targetIqn_scb");
					targetIndex = (Integer) targetInfo.get("targetIndex");
					targetStatus = (Integer) targetInfo.get("targetStatus");
				}
			}

			/*
			 * Target not found or disabled (and CHAP unchanged), return false
			 */

			if (targetIqn == null || targetIqn_scb == null || targetIndex == -1 || targetStatus == -1
					|| (targetStatus == 0 && !(Boolean) chapInfo.get("changeChap"))) {
				return false;
			}

			/*
			 * Check the target's luns are mapped and enabled. If not, return
			 * false.
			 */

			lunListMap = client.getLunList(false);
			Object[] lunObjectList = (Object[]) lunListMap.get("lunList");
			for (Object lunObject : lunObjectList) {

				@SuppressWarnings("unchecked")
				Map<String, Object> lunInfo = (Map<String, Object>) lunObject;
				Object[] lunTargetList = (Object[]) lunInfo.get("lunTargetList");
				Object[] lunEnableList = (Object[]) lunInfo.get("lunEnableList");
				// i walks lunTargetList and lunEnableList together, so the two arrays must be
				// index-aligned.
				int i = 0;
				for (Object lunTarget : lunTargetList) {
					if (((Integer) lunTarget).intValue() == targetIndex) {
						Boolean isMapped = (Boolean) lunInfo.get("isMapped");
						Boolean lunEnable = (Boolean) lunEnableList[i];
						if (!isMapped || !lunEnable) {
							return false;
						}
					}
					i++;
				}
			}

			/*
			 * Single path for ALUA or Multi Path
			 */
			Boolean isALUAEnable = this._isAluaEnable(client);
			// Without ALUA, every remote entry gets the single IQN found above. The method then
			// waits until the paths to all those hosts are active.
			if (!isALUAEnable) {
				List<String> remoteHostList = new ArrayList<>();
				for (VsRemoteNas RemoteNas : ds.getRemoteNasList()) {
					VsRemoteIscsi rIscsi = (VsRemoteIscsi) RemoteNas;
					hs.addInternetScsiStaticTargets(rIscsi.getRemoteHost(), rIscsi.getRemotePort(), targetIqn,
							initiatorIqn, chapInfo);
					remoteHostList.add(rIscsi.getRemoteHost());
				}
				if (!_vsUtil._rescanHbaUntilPathActive(hs, remoteHostList, targetIqn, initiatorIqn)) {
					return false;
				}
			} else {
				// With ALUA but no preferred target, each distinct host is added once with its own
				// IQN. The rescan does not wait for paths.
				VsRemoteIscsi preferedTarget = ds.getPreferedTarget();
				if (preferedTarget == null) {
					List<String> addedDataPort = new ArrayList<>();
					for (VsRemoteNas rNas : ds.getRemoteNasList()) {
						VsRemoteIscsi rIscsi = (VsRemoteIscsi) rNas;
						if (!addedDataPort.contains(rIscsi.getRemoteHost())) {
							addedDataPort.add(rIscsi.getRemoteHost());
							hs.addInternetScsiStaticTargets(rIscsi.getRemoteHost(), rIscsi.getRemotePort(),
									rIscsi.getTargetIQN(), initiatorIqn, chapInfo);
						}
					}
					/*
					 * Add static targets and discover iscsi disks without
					 * expire waiting.
					 */
					hs.rescanHba(hs.getIscsiHba(initiatorIqn).getDevice());
					return true;
				}

				// The NAS is looked up by the first remote entry's host.
				NasModel nas = _nasStore.getNasByIp(remoteIscsi.getRemoteHost());
				if (nas == null) {
					return false;
				}

				List<String> addedDataPort = new ArrayList<>();
				hs.addInternetScsiStaticTargets(preferedTarget.getRemoteHost(), preferedTarget.getRemotePort(),
						preferedTarget.getTargetIQN(), initiatorIqn, chapInfo);
				addedDataPort.add(preferedTarget.getRemoteHost());

				// The preferred path must be active before the other data ports are added.
				if (this._vsUtil._rescanHbaUntilPathActive(hs, preferedTarget.getRemoteHost(),
						preferedTarget.getTargetIQN(), initiatorIqn) == false)
					return false;
				for (String nasEnabledDataPort : nas.getEnabledDataPorts()) {
					// The result is read as [slot, ipv4, ipv6]. An empty result fails the whole
					// connection.
					List<String> matchResultList = matchEnabledDataPorts(nasEnabledDataPort);
					if (matchResultList.size() == 0) {
						return false;
					}
					int slot = Integer.parseInt(matchResultList.get(0));
					String ipv4 = matchResultList.get(1);
					String ipv6 = matchResultList.get(2);
					// Resolves, for this slot, the target IQN that pairs with the preferred
					// target's IQN.
					getTargetResult = client.getTargetIqnByOtherTargetIqn(preferedTarget.getTargetIQN(), slot);
					String staticTargetIqn = (String) getTargetResult.get("targetIqn");

					iSCSIPort = nas.getIscsiPort();
					if (iSCSIPort < 1 || iSCSIPort > 65535) {
						return false;
					}

					// An empty address means the port has no address of that family. Duplicate
					// addresses are added only once.
					if (!addedDataPort.contains(ipv4) && !"".equals(ipv4)) {
						addedDataPort.add(ipv4);
						hs.addInternetScsiStaticTargets(ipv4, iSCSIPort, staticTargetIqn, initiatorIqn, chapInfo);
					}
					if (!addedDataPort.contains(ipv6) && !"".equals(ipv6)) {
						addedDataPort.add(ipv6);
						hs.addInternetScsiStaticTargets(ipv6, iSCSIPort, staticTargetIqn, initiatorIqn, chapInfo);
					}

				}

				/*
				 * Add static targets and discover iscsi disks without expire
				 * waiting.
				 */
				hs.rescanHba(hs.getIscsiHba(initiatorIqn).getDevice());
			}
			return true;
		} catch (Exception e) {
			// Every error, including a cast or a missing key, is reported as a plain false.
			return false;
		}
	}
	
	/**
	 * Uses the protocol endpoint NAA for VVOL datastores and the first SCSI disk name otherwise.
	 * Returns "" when the host finds no remote iSCSI entry.
	 */
	private String getDefalutInitIQN(VsDatastore dsObj, VsHostSystem hs) {
		// Get default init
		String defalutInitiatorIQN = "";
		List<VsRemoteIscsi> remoteIscsiList = new ArrayList<VsRemoteIscsi>();
		if (dsObj.getType().toString().equals("VVOL")) {
			remoteIscsiList = hs.getRemoteIscsiByNaa((String) dsObj.getProtocolEndpointNaa().get(0));
		} else {
			remoteIscsiList = hs.getRemoteIscsiByNaa((String) dsObj.getScsiDiskNames().get(0));
		}

		if (remoteIscsiList.size() > 0) {
			VsRemoteIscsi remoteIscsi = remoteIscsiList.get(0);
			defalutInitiatorIQN = remoteIscsi.getInitiatorIQN();
		}
		
		return defalutInitiatorIQN;
	}

	/**
	 * Does nothing unless iSCSI security is enabled on the NAS. Every failure, including its own,
	 * is rethrown with the connect-datastore prefix.
	 */
	private void _deleteIscsiACL(QRemoteApiClient client, NasModel nas, String targetIqn, String initiatiorIqn)
			throws Exception {
		try {
			/*
			 * Delete former Iscsi ACL
			 */
			if (nas.getBIscsiSecurity()) {
				Map<String, Object> Result = client.deleteIscsiAcl(targetIqn, initiatiorIqn);
				int resultCode = (Integer) Result.get("resultCode");
				if (resultCode < 0) {
					String resultMsg = (String) Result.get("resultMessage");
					_vsUtil.setVsTask(_task, -1);
					throw new Exception("deleteIscsiACL fails: " + resultMsg);
				}
				// Pauses 2 seconds after each ACL removal.
				Thread.sleep(2000);
			}
		} catch (Exception e) {
			throw new Exception("Connect Datastore: Delete former iSCSI ACL failed: " + e.toString());
		}
	}

	/**
	 * Disables only the first matching target. Returns true even when no target matches. Returns
	 * false only for an unknown NAS or an exception.
	 */
	private boolean _deactiveNasTarget(VsRemoteIscsi remoteIscsi) {
		Map<String, Object> result;
		String targetAlias;
		String targetName;
		int targetIndex;

		try {
			NasModel nas = _nasStore.getNasByIp(remoteIscsi.getRemoteHost());
			if (nas == null) {
				_vsUtil.setVsTask(_task, -1);
				return false;
			}
			QRemoteApiClient client = nas.getQRemoteApiClient();
			result = client.getTargetListWithLunIDList();

			Object[] targetObjects = (Object[]) result.get("targetList");
			for (int i = 0; i < targetObjects.length; i++) {
				@SuppressWarnings("unchecked")
				Map<String, Object> iscsiTarget = (Map<String, Object>) targetObjects[i];
				if (remoteIscsi.getTargetIQN().equals(iscsiTarget.get("targetIqn"))
						|| remoteIscsi.getTargetIQN().equals(iscsiTarget.get("targetIqn_scb"))) {
					targetAlias = (String) iscsiTarget.get("targetAlias");
					targetName = (String) iscsiTarget.get("targetName");
					targetIndex = (Integer) iscsiTarget.get("targetIndex");
					client.editIscsiTargetStatus(targetAlias, targetName, targetIndex, false);
					return true;
				}
			}
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	@Override
	public synchronized Boolean disconnectDs(DsDestroyInfo ds) throws Exception {
		final String taskReason = "Disconnect Datastore";
		QapUtil qapInstance = new QapUtil();
		qapInstance.setStartTime(qapInstance.getCurrentTime());
		try {

			// Progress runs 0, 50, 100, or is set to -1 on any early false return.
			_task = _vsUtil.createVsTask(ds.uiResourceRef, VsTask.TaskId.DisconnectDatastore);
			/* Refresh Datastore */
			this._dsStore.UpdateAllDsName();

			_vsUtil.setVsTask(_task, 0, "Unregister VMs");
			if (!_vsUtil.unregisterVm(ds.uiResourceRef, ds.vmMorValues, ds.vmPowerOption)) {
				_vsUtil.setVsTask(_task, -1);
				return false;
			}

			// For VVOL, the iSCSI target is removed and the ACLs are deleted before unmounting.
			// The HBA is rescanned after both.
			if (ds.dsTypeText.equals(VsUtil.DsType.VVOL.toString())) {
				DsModel dsModel = this._dsStore.getDsByName(ds.dsName, "VVOL");
				String peNAA = dsModel.getProtocolEndpointNaa();

				VsRemoteIscsi remoteIscsi = this._vsUtil.getFirstRemoteIscsiByDsMorValue(ds.uiResourceRef, ds.dsMorValue,
						peNAA);
				NasModel nas;
				nas = this._nasStore.getNasByIp(remoteIscsi.getRemoteHost());
				if (null == nas) {
					_vsUtil.setVsTask(_task, -1);
					return false;
				}

				boolean bOnline = nas.isOnline();
				if (bOnline == false) {
					_vsUtil.setVsTask(_task, -1);
					return false;
				}

				// Online double-check
				if (nas.isOnline(false) == false) {
					_vsUtil.setVsTask(_task, -1, "The nas is not online");
					return false;
				}

				QRemoteApiClient client = nas.getQRemoteApiClient();

				if (null != dsModel) {
					_vsUtil.removeIscsiTarget(ds.uiResourceRef, ds.dsMorValue, peNAA);
				}
				
				// Delete the ACL entries of all initiators of the resource
				if (nas.getBIscsiSecurity() ) {
					String targetIqn = remoteIscsi.getTargetIQN();
					for (String initiatorIqn : _vsUtil.getInitiatorIqns(ds.uiResourceRef)) {
						client.deleteIscsiAcl(targetIqn, initiatorIqn);
						// Pauses 3 seconds between per-initiator ACL deletions.
						Thread.sleep(3000);
					}
				}
				
				_vsUtil.rescanHba(ds.uiResourceRef, ds.dsMorValue);
			}

			_vsUtil.setVsTask(_task, 50, "Unmount all hosts");
			if (!_vsUtil.unmountDatastore(ds.uiResourceRef, ds.dsMorValue)) {
				_vsUtil.setVsTask(_task, -1);
				return false;
			}

			// keep record for restoring
			DatabaseCtrl dbCtrl = DatabaseCtrl.getInstance();
			dbCtrl.save(true);
			_vsUtil.setVsTask(_task, 100);

			return true;

		} catch (Exception e) {
			qapInstance.resultCode = "-1";
			qapInstance.resultMessage = e.getMessage();
			throw new Exception(taskReason + " failed: " + e.toString());
		} finally {
			// Send record for auto
			try {
				qapInstance.setEndTime(qapInstance.getCurrentTime());
				if (qapInstance.getQapSendRecord()) {
					qapInstance.setRecordTime(qapInstance.getCurrentTime());

					DsModel dsModel = this._dsStore.getDsByName(ds.dsName);
					qapInstance.addOperationRecord(taskReason);
					if (dsModel != null) {
						qapInstance.addNasRecord(this._nasStore, dsModel.getServer());
					}

					qapInstance.addDatastoreRecord(this._dsStore, ds.dsName);
					qapInstance.sendRecord();
				}
			} catch (Exception e) {
				// do nothing so the upper layer can get correct error message
				// here
				e.printStackTrace();
			}
		}
	}

	@Override
	public synchronized Boolean destroyDs(DsDestroyInfo ds) throws Exception {
		final String taskReason = "Destroy Datastore";
		QapUtil qapInstance = new QapUtil();
		qapInstance.setStartTime(qapInstance.getCurrentTime());

		// dsModel, nas and dsRecord are read before the try so that the finally block can report
		// them even when the destroy fails.
		DsModel dsModel = this._dsStore.getDsByName(ds.dsName);
		NasModel nas = null;
		if (null != dsModel) {
			nas = this._nasStore.getNasByIp(dsModel.getServer());
		}
		DsRecord dsRecord = this._dsStore.getDsRecordByName(ds.dsName);
		try {
			if (ds.dsTypeText.equals(VsUtil.DsType.VMFS.toString())) {
				// A VMFS datastore whose type is neither iSCSI nor FC falls through to return
				// false.
				if (dsModel.getDsType().equals("iSCSI")) {
					// for iscsi need remove target
					return this._destroyIscsiDs(ds);
				} else if (dsModel.getDsType().equals("FC")) {
					if (null == nas) {
						throw new Exception(
								"Plugin cannot destroy FC Datastore because the datastore information is not found in database.");
					}
					if (!nas.isOnline()) {
						throw new Exception("The nas is not online");
					}
					// The UID is read before destroy and is used afterwards to remove the
					// datastore record and QoS entry.
					String vdsUid = this._vsUtil.getDsUid(ds.uiResourceRef, ds.dsMorValue);
					FcDatastore datastore = new FcDatastore(this._vsUtil, nas);
					if (!datastore.destroy(ds, nas.isFcSecurity())) {
						return false;
					}
					this._dsStore.removeDsRecordMapByVsDsUid(vdsUid);
					// A QoS removal failure is ignored so that it does not fail a destroy that has
					// already completed.
					try {
						// remove saved QoS
						this._qosStore.removeQoS(vdsUid);
					} catch (Exception e) {
					}
					
					DatabaseCtrl dbCtrl = DatabaseCtrl.getInstance();
					dbCtrl.save(true);
					return true;
				}
			} else if (ds.dsTypeText.equals(VsUtil.DsType.NFS.toString())
					|| ds.dsTypeText.equals(VsUtil.DsType.NFS41.toString())) {
				return this._destroyNfsDs(ds);
			} else if (ds.dsTypeText.equals(VsUtil.DsType.VVOL.toString())) {
				return this._destroyVVolDs(ds);
			}
			return false;
		} catch (Exception e) {
			qapInstance.resultCode = "-1";
			qapInstance.resultMessage = e.getMessage();
			throw new Exception(taskReason + " failed: " + e.toString());
		} finally {
			// Send record for auto
			try {
				qapInstance.setEndTime(qapInstance.getCurrentTime());
				if (qapInstance.getQapSendRecord()) {
					qapInstance.setRecordTime(qapInstance.getCurrentTime());
					qapInstance.addOperationRecord(taskReason);
					qapInstance.addNasRecord(nas);
					qapInstance.addDatastoreRecord(dsModel, dsRecord);
					qapInstance.sendRecord();
				}
			} catch (Exception e) {
				// do nothing so the upper layer can get correct error message
				// here
				e.printStackTrace();
			}
		}
	}

}
