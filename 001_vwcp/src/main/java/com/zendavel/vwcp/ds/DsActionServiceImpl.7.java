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
import com.zendavel.vwcp.util.VSphereUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import qnap3.remoteAPI.xmlRpcClient.QRemoteApiClient3;

public class DsActionServiceImpl implements DsActionService {
    private final NasStore _nasStore;
    private final DsStore _dsStore;
    private final ChapStore _chapStore;
    private final QoSStore _qosStore;

    private final VSphereUtil _vsUtil;
    /**
     * Each destroy call replaces this field, so progress and failures are reported on the task
     * created most recently.
     */
    private VsTask _task;

    @Override
    public Boolean removeEntry(Object dsRef) throws Exception {
        // Any failure returns null rather than false. If no record exists, getDsName throws after
        // the record map entry has already been removed.
        try {
            String dsUid = _vsUtil.getUid(dsRef);
            DsModel ds = _dsStore.getDs(dsUid);

            _dsStore.removeDsRecordMap(dsUid);

            _chapStore.removeChap(ds.getDsName());

            // Save to config
            DatabaseCtrl dbCtrl = DatabaseCtrl.getInstance();
            // The store changes made above are kept only once the database is saved.
            dbCtrl.save(true);
        } catch (Exception e) {
            return null;
        }

        return true;
    }

    @Override
    public Map<String, Object> getChapPropertyByDsList(List<String> dsNameList) throws Exception {
        Map<String, Object> result = new HashMap<>();
        Map<String, Object> chapList = new HashMap<>();

        for (String dsName : dsNameList) {
            Map<String, String> chap = new HashMap<>();

            ChapModel chapInfo = _chapStore.getChapByDsName(dsName);
            // A datastore without CHAP still gets an entry, with zero flags and empty names and
            // secrets, so every name in the list appears in the result.
            if (chapInfo == null) {
                chap.put("chap", String.valueOf(0));
                chap.put("chapName", "");
                chap.put("chapSecret", "");
                chap.put("mChap", String.valueOf(0));
                chap.put("mChapName", "");
                chap.put("mChapSecret", "");
            } else {
                chap.put("chap", String.valueOf(chapInfo.getChap()));
                chap.put("chapName", chapInfo.getChapName());
                chap.put("chapSecret", chapInfo.getChapSecret());
                chap.put("mChap", String.valueOf(chapInfo.getMutualChap()));
                chap.put("mChapName", chapInfo.getMutualChapName());
                chap.put("mChapSecret", chapInfo.getMutualChapSecret());
            }
            // A name listed twice yields one entry, because the later put overwrites the earlier
            // one.
            chapList.put(dsName, chap);
        }
        result.put("chapInfo", chapList);

        return result;
    }

    @Override
    public Map<String, String> getHostSystemByRef(Object hsRef) throws Exception {
        VsHostSystem hs = _vsUtil.getHostsystemByRef(hsRef);

        Map<String, String> result = new HashMap<>();
        result.put("hsName", hs.getName());
        result.put("hsMorValue", hs.getVimMor().getValue());

        return result;
    }

    @Override
    public Map<String, String> getDatastoreByRef(Object dsRef) throws Exception {
        VsDatastore ds = _vsUtil.getDatastoreByRef(dsRef);

        Map<String, String> result = new HashMap<>();
        result.put("dsName", ds.getName());
        result.put("dsTypeText", ds.getType().toString());
        result.put("dsMorValue", ds.getVimMor().getValue());

        return result;
    }

    @Override
    public Map<String, Object> getHostSystemListByRef(Object dsRef) throws Exception {

        List<VsHostSystem> hsList = _vsUtil.getHostListinDCorCLByRef(dsRef);

        Map<String, String> hss = new HashMap<>();
        // Disconnected hosts are left out of the result.
        for (VsHostSystem hs : hsList) {
            // Check if the hostsystem is disconnected
            if (!hs.isConnected()) {
                continue;
            }

            String hsMorValue = hs.getVimMor().getValue();
            // Hosts are keyed by name, so two hosts with the same name collapse to the last one.
            hss.put(hs.getName(), hsMorValue);
        }

        Map<String, Object> result = new HashMap<>();
        result.put("hostsystem", hss);

        return result;
    }

    /**
     * Destroys an iSCSI datastore and reports progress on a new vSphere task. Returns false after
     * setting the task to -1 on any check or step failure.
     */
    private Boolean _destroyIscsiDs(DsDestroyInfo ds) throws Exception {
        // init task
        _task = _vsUtil.createVsTask(ds.uiResourceRef, VsTask.TaskId.DestroyDatastore);
        _vsUtil.setVsTask(_task, 0, "Destroy datastore");

        // get remote host and tail of share path
        VsRemoteIscsi remoteIscsi =
            _vsUtil.getFirstRemoteIscsiByDsMorValue(ds.uiResourceRef, ds.dsMorValue);

        // The datastore UID is taken before any check, because both the QoS cleanup and the record
        // removal use it.
        String vdsUid = _vsUtil.getDsUid(ds.uiResourceRef, ds.dsMorValue);
        // get nas
        NasModel nas = _nasStore.getNasByIp(remoteIscsi.getRemoteHost());
        if (nas == null) {
                _vsUtil.setVsTask(_task, -1);
            return false;
        }
        boolean bOnline = nas.isOnline();
        if (bOnline == false) {
                _vsUtil.setVsTask(_task, -1);
            return false;
        }

        // Two online checks run. Only the second one sets a message on the task.
        if (nas.isOnline(false) == false) {
            _vsUtil.setVsTask(_task, -1, "The nas is not online");
            return false;
        }

        // Check whether has snapsync job
        QRemoteApiClient client = nas.getQRemoteApiClient();
        Map<String, Object> syncLunList = null;

        // Get NAA is index=1
        String naa = remoteIscsi.getNaa().split("\\.")[1];

        // The NAA is split on dots and index 1 is used, so "prefix.value" queries with "value"; a
        // NAA without a dot throws before any task failure is set.
        syncLunList = client.checkLunHasSyncJob(naa, false);

        // A negative result code counts as no sync job, so a failed check does not block the
        // destroy.
        int resultCode = (int) syncLunList.get("resultCode");
        boolean bSyncJobResult = true;
        if (resultCode < 0) {
            bSyncJobResult = false;
        } else {
            bSyncJobResult = (boolean) syncLunList.get("bSync");
        }

        if (bSyncJobResult){
            String message = "The lun which used in the Datastore has a snapsync job on NAS, so it cannot be destroyed.You must remove the snap sync job first.";
            _vsUtil.setVsTask(_task, -1, message);
            return false;
        }

        // Check whether the iSCSI target is mapped by 2 or more LUNs
        boolean isUnderMultipleLunsTarget = false;
        Map<String, Object> targets = client.getTargetListWithLunIDList();
        Object[] targetObjects = (Object[]) targets.get("targetList");
        for (int i = 0; i < targetObjects.length; i++) {
            Map<String, Object> iscsiTarget = (Map<String, Object>) targetObjects[i];
            // A target matches on either its targetIqn or targetIqn_scb; the first match ends the
            // scan, and no match leaves the flag false.
            if (iscsiTarget.get("targetIqn").equals(remoteIscsi.getTargetIQN()) || 
                iscsiTarget.get("targetIqn_scb").equals(remoteIscsi.getTargetIQN()) ) {
                Object[] lunIDs = (Object[]) iscsiTarget.get("lunIDList");
                // One LUN on the target is allowed here; with two or more, the target cannot be
                // torn down without touching the other LUNs.
                if (lunIDs.length > 1) {
                    isUnderMultipleLunsTarget = true;
                }
                break;
            }
        }

        if (isUnderMultipleLunsTarget) {
            _vsUtil.setVsTask(_task, -1, "Operatrion failed due to the iSCSI target is mapped by two or more LUNs. Please manually remove the datastore");
            return false;
        }

        // QoS cleanup is best effort. Any exception, including a datastore with no QoS record, is
        // swallowed, and removeQoS runs only if both NAS deletions succeeded.
        try{
            //Get local QoS
            QoSModel qos = _qosStore.getQoSByDsUid(vdsUid);
            client.deleteQoSPolicy(qos.getQoSName());
            client.deleteQoSGroup(qos.getQoSName());
            _qosStore.removeQoS(vdsUid);
        }catch(Exception e){
            ;
        }

        // unregister vm
        _vsUtil.setVsTask(_task, 10, "Unregister VMs");
        // VMs are unregistered before the unmount, and either failure stops the destroy before any
        // NAS target or LUN is deleted.
        if (_vsUtil.unregisterVm(ds.uiResourceRef, ds.vmMorValues, ds.vmPowerOption) == false) {
            _vsUtil.setVsTask(_task, -1, "Unregister VMs failed");
            return false;
        }

        // unmount Ds from all hosts
        _vsUtil.setVsTask(_task, 25, "Unmount all hosts");
        if (_vsUtil.unmountAllHosts(ds.uiResourceRef, ds.dsMorValue) == false) {
            _vsUtil.setVsTask(_task, -1, "Unmount datastore from hosts failed");
            return false;
        }

        //Remove Iscsi target for each ESXi 
        _vsUtil.removeIscsiTarget(ds.uiResourceRef, ds.dsMorValue);

		// A true result deactivates the NAS target and goes on to delete the target, LUN and
		// records. A false result only drops ACLs and rescans, and the datastore record stays in
		// the store.
		boolean bNeedRemoveIscsiLun;
		bNeedRemoveIscsiLun = _vsUtil.isDatastoreDisconnected(ds.uiResourceRef, ds.dsMorValue);        

		//deactive iscsi lun if there is no any datastore under the target iqn.
		if(bNeedRemoveIscsiLun)
		{
			_deactiveNasTarget(remoteIscsi);
		}
		
		if(bNeedRemoveIscsiLun==false)
		{
	        //Remove the ACL to let other ESXi can mount this datastore.
	        if (nas.getBIscsiSecurity()) {
	            String targetIqn = remoteIscsi.getTargetIQN();
	            for (String initiatorIqn : _vsUtil.getInitiatorIqns(ds.uiResourceRef)) {
	                client.deleteIscsiAcl(targetIqn, initiatorIqn);
	                // Each ACL removal is followed by a 3 second pause, so four initiators add
	                // twelve seconds.
	                Thread.sleep(3000);
	            }
	        }
	        
	        _vsUtil.rescanHba(ds.uiResourceRef, ds.dsMorValue);
	        _vsUtil.rescanVmfs(ds.uiResourceRef, ds.dsMorValue);

	        _vsUtil.setVsTask(_task, 100);		
	        return true;		
		}
        
        //--------------------- deactive iscsi lun------------------------
       
        // Re-discover
        _vsUtil.rescanHba(ds.uiResourceRef, ds.dsMorValue);
        _vsUtil.rescanVmfs(ds.uiResourceRef, ds.dsMorValue);

        // Get target index by IQN
        _vsUtil.setVsTask(_task, 50, "Get iSCSI Static Target list");
        int targetIndex = -1;
        int lunIndex = -1;
        // The target list is read again after the rescans rather than reusing the list from the
        // earlier check.
        targets = client.getTargetListWithLunIDList();
        targetObjects = (Object[]) targets.get("targetList");
        for (int i = 0; i < targetObjects.length; i++) {
            Map<String, Object> iscsiTarget = (Map<String, Object>) targetObjects[i];
            if (iscsiTarget.get("targetIqn").equals(remoteIscsi.getTargetIQN()) || 
                iscsiTarget.get("targetIqn_scb").equals(remoteIscsi.getTargetIQN())) {
                targetIndex = (int) iscsiTarget.get("targetIndex");
                Object[] lunIDs = (Object[]) iscsiTarget.get("lunIDList");
                // The earlier check returned on more than one LUN, so the first entry is the only
                // LUN. The IDs arrive as strings and are parsed here.
                lunIndex = Integer.parseInt((String) lunIDs[0]);
                break;
            }
        }

        if (targetIndex == -1) {
            _vsUtil.setVsTask(_task, -1, "Get target Index failed");
            return false;
        }

        if (lunIndex == -1) {
            _vsUtil.setVsTask(_task, -1, "Get lun Index failed");
            return false;
        }

        // Delete target on NAS
        _vsUtil.setVsTask(_task, 60, "Delete iSCSI Target");
        // The target is deleted before its LUN. Either failure stops the destroy with nothing
        // written to the config.
        Map<String, Object> Result = client.deleteTarget(targetIndex);

        resultCode = (int) Result.get("resultCode");
        if (resultCode < 0) {
            _vsUtil.setVsTask(_task, -1, "Delete iSCSI Target failed");
            return false;
        }

        // Delete LUN on NAS
        _vsUtil.setVsTask(_task, 70, "Delete iSCSI LUN");
        Result = client.deleteIscsiLun(lunIndex);
        resultCode = (int) Result.get("resultCode");

        if (resultCode < 0) {
            _vsUtil.setVsTask(_task, -1, "Delete iSCSI LUN failed");
            return false;
        }

        // Write record to DB
        _vsUtil.setVsTask(_task, 90, "Write to config file");
        // Records are dropped by the vSphere datastore UID, and CHAP settings by datastore name.
        _dsStore.removeDsRecordMapByVsDsUid(vdsUid);

        _chapStore.removeChap(ds.dsName);

        // Save to config
        DatabaseCtrl dbCtrl = DatabaseCtrl.getInstance();
        dbCtrl.save(true);

        _vsUtil.setVsTask(_task, 100);

        return true;
    }

    /**
     * Destroys a VVol datastore backed by a protocol endpoint, using the stored VVOL record to
     * find the endpoint NAA and the container.
     */
    private Boolean _destroyVVolDs(DsDestroyInfo ds) throws Exception {
        // init task
        _task = _vsUtil.createVsTask(ds.uiResourceRef, VsTask.TaskId.DestroyDatastore);
        _vsUtil.setVsTask(_task, 0, "Destroy datastore");
        DsModel dsModel = null;

        try {
            dsModel = _dsStore.getDsByName(ds.dsName, "VVOL");
            if (dsModel == null) {
                _vsUtil.setVsTask(_task, -1);
                return false;
            }
            String peNAA = dsModel.getProtocolEndpointNaa();
            // get remote host and tail of share path
            VsRemoteIscsi remoteIscsi =
                    _vsUtil.getFirstRemoteIscsiByDsMorValue(ds.uiResourceRef, ds.dsMorValue, peNAA);

            String vdsUid = _vsUtil.getDsUid(ds.uiResourceRef, ds.dsMorValue);
            // get nas
            NasModel nas = _nasStore.getNasByIp(remoteIscsi.getRemoteHost());
            if (nas == null) {
                _vsUtil.setVsTask(_task, -1);
                return false;
            }
            boolean bOnline = nas.isOnline();
            if (bOnline == false) {
                _vsUtil.setVsTask(_task, -1);
                return false;
            }

            if (nas.isOnline(false) == false) {
                _vsUtil.setVsTask(_task, -1, "The nas is not online");
                return false;
            }

            QRemoteApiClient client = nas.getQRemoteApiClient();
            QRemoteApiClient3 client3 = nas.getQRemoteApiClient3();

            // Check whether the iSCSI target is mapped by any LUN
            boolean isUnderMultipleLunsTarget = false;
            Map<String, Object> targets = client.getTargetListWithLunIDList(false);
            Object[] targetObjects = (Object[]) targets.get("targetList");
            for (int i = 0; i < targetObjects.length; i++) {
                Map<String, Object> iscsiTarget = (Map<String, Object>) targetObjects[i];
                if (iscsiTarget.get("targetIqn").equals(remoteIscsi.getTargetIQN()) ||
                        iscsiTarget.get("targetIqn_scb").equals(remoteIscsi.getTargetIQN())) {
                    Object[] lunIDs = (Object[]) iscsiTarget.get("lunIDList");
                    // Unlike the iSCSI path, a single LUN on the protocol endpoint target already
                    // blocks the destroy.
                    if (lunIDs.length > 0) {
                        isUnderMultipleLunsTarget = true;
                    }
                    break;
                }
            }

            if (isUnderMultipleLunsTarget) {
                _vsUtil.setVsTask(_task, -1, "Operatrion failed due to the iSCSI target is mapped by two or more LUNs. Please manually remove the datastore");
                return false;
            }

            // unregister vm
            _vsUtil.setVsTask(_task, 10, "Unregister VMs");
            if (_vsUtil.unregisterVm(ds.uiResourceRef, ds.vmMorValues, ds.vmPowerOption) == false) {
                _vsUtil.setVsTask(_task, -1, "Unregister VMs failed");
                return false;
            }

                //Remove Iscsi target for each ESXi
                dsModel = _dsStore.getDsByName(ds.dsName, "VVOL");
                // The record is looked up again after the VMs are unregistered. Target removal
                // only runs when the record is still present.
                if (dsModel != null)
                    _vsUtil.removeIscsiTarget(ds.uiResourceRef, ds.dsMorValue, dsModel.getProtocolEndpointNaa());

                _vsUtil.rescanHba(ds.uiResourceRef, ds.dsMorValue);
                // In the VVol path the host targets are removed and the HBAs rescanned before the
                // unmount, the reverse of the iSCSI order.
                boolean  bNeedRemoveIscsiLun = _vsUtil.isDatastoreDisconnected(ds.uiResourceRef, ds.dsMorValue);

                //deactive iscsi lun if there is no any datastore under the target iqn.
                if(bNeedRemoveIscsiLun)
                {
                    _deactiveNasTarget(remoteIscsi);
                }
            // unmount Ds from all hosts
            _vsUtil.setVsTask(_task, 25, "Unmount all hosts");
            if (_vsUtil.unmountAllHosts(ds.uiResourceRef, ds.dsMorValue) == false) {
                _vsUtil.setVsTask(_task, -1, "Unmount datastore from hosts failed");
                return false;
            }

            // When the datastore is still reported, the method ends at 100 without removing the
            // protocol endpoint, the container or the record.
            if (bNeedRemoveIscsiLun == false) {
                //Remove the ACL to let other ESXi can mount this datastore.
                if (nas.getBIscsiSecurity()) {
                    String targetIqn = remoteIscsi.getTargetIQN();
                    for (String initiatorIqn : _vsUtil.getInitiatorIqns(ds.uiResourceRef)) {
                        client.deleteIscsiAcl(targetIqn, initiatorIqn);
                        Thread.sleep(3000);
                    }
                }

                _vsUtil.setVsTask(_task, 100);
                return true;
            }

            String peId = "";
            String containerId = dsModel.getContainerId();

            Map<String, Object> result = client3.vasaGetProtocolEndpoints(new String[0], false);
            Object[] peInfos = (Object[]) result.get("peInfos");

            // No break here, so the last endpoint with a matching NAA wins. With no match, peId
            // stays empty and is still passed to the unmap call.
            for (Object peInfo : peInfos) {
                Map<String, Object> peInfoMap = (Map<String, Object>) peInfo;
                if (((String) peInfoMap.get("naa")).equals(dsModel.getProtocolEndpointNaa())) {
                    peId = (String) peInfoMap.get("peId");
                }
            }

            // Order matters: unmap the endpoint, delete it, delete the container, then delete the
            // target. Each negative result code stops the destroy.
            result = client3.vasaUnmapProtocolEndpoint(peId);
            int resultCode = (int) result.get("resultCode");
            if (resultCode < 0) {
                _vsUtil.setVsTask(_task, -1, "Unmap protocol endpoint failed");
                return false;
            }
            result = client3.vasaDeleteProtocolEndpoint(peId);
            resultCode = (int) result.get("resultCode");
            if (resultCode < 0) {
                _vsUtil.setVsTask(_task, -1, "Delete protocol endpoint failed");
                return false;
            }
            result = client3.vasaDeleteStorageContainer(containerId);
            resultCode = (int) result.get("resultCode");

            if (resultCode < 0) {
                _vsUtil.setVsTask(_task, -1, "Delete storage container failed");
                return false;
            }

            // Get target index by IQN
            _vsUtil.setVsTask(_task, 50, "Get iSCSI Static Target list");
            int targetIndex = -1;
            targets = client.getTargetListWithLunIDList();
            targetObjects = (Object[]) targets.get("targetList");
            for (int i = 0; i < targetObjects.length; i++) {
                Map<String, Object> iscsiTarget = (Map<String, Object>) targetObjects[i];
                if (iscsiTarget.get("targetIqn").equals(remoteIscsi.getTargetIQN()) ||
                        iscsiTarget.get("targetIqn_scb").equals(remoteIscsi.getTargetIQN())) {
                    targetIndex = (int) iscsiTarget.get("targetIndex");
                    break;
                }
            }

            if (targetIndex == -1) {
                _vsUtil.setVsTask(_task, -1, "Get target Index failed");
                return false;
            }

            // Delete target on NAS
            _vsUtil.setVsTask(_task, 60, "Delete iSCSI Target");
            Map<String, Object> Result = client.deleteTarget(targetIndex);

            resultCode = (int) Result.get("resultCode");
            if (resultCode < 0) {
                _vsUtil.setVsTask(_task, -1, "Delete iSCSI Target failed");
                return false;
            }

            // The storage provider is rescanned after the target is gone and before the record is
            // removed.
            VsSms sms = _vsUtil.getVsUtil().createSms();
            sms.rescanProvider();

            // Write record to DB
            _vsUtil.setVsTask(_task, 90, "Write to config file");
            _dsStore.removeDsRecordMapByVsDsUid(vdsUid);

            // Save to config
            DatabaseCtrl dbCtrl = DatabaseCtrl.getInstance();
            dbCtrl.save(true);

            _vsUtil.setVsTask(_task, 100);

            return true;
        } catch (Exception e) {
            e.printStackTrace();
            _vsUtil.setVsTask(_task, -1);
            return false;
        }
    }

    /**
     * Destroys an NFS datastore and removes its volume or folder on the NAS when the datastore is
     * no longer reported.
     */
    private Boolean _destroyNfsDs(DsDestroyInfo ds) throws Exception {
        // init task
        _task = _vsUtil.createVsTask(ds.uiResourceRef, VsTask.TaskId.DestroyDatastore);
        _vsUtil.setVsTask(_task, 0, "Destroy datastore");

        // get remote host and tail of share path
        VsDatastore dsObj = _vsUtil.getDatastoreByDsMorValue(ds.uiResourceRef, ds.dsMorValue);
        // Only the first remote NAS of the datastore is used, and it is cast to NFS, so a
        // datastore with no remote NAS throws here.
        VsRemoteNas rNas = (VsRemoteNas) dsObj.getRemoteNasList().get(0);
        String remoteNas = rNas.getRemoteHost();
        String sharePath = (((VsRemoteNfs) rNas)).getRemotePath();

        // get nas
        NasModel nas = _nasStore.getNasByIp(remoteNas);

        String vdsUid = _vsUtil.getDsUid(ds.uiResourceRef, ds.dsMorValue);
        if (nas == null) {
                _vsUtil.setVsTask(_task, -1);
            return false;
        }
        boolean bOnline = nas.isOnline();
        if (bOnline == false) {
                _vsUtil.setVsTask(_task, -1);
            return false;
        }

        if (nas.isOnline(false) == false) {
                _vsUtil.setVsTask(_task, -1, "The nas is not online");
            return false;
        }
        // Check whether has snapsync job
        QRemoteApiClient client = nas.getQRemoteApiClient();
        Map<String, Object> syncVolList = null;

        // The sync job check is keyed by the NFS share path, where the iSCSI path uses the LUN
        // NAA.
        syncVolList = client.checkVolHasSyncJob(sharePath, false);

        int resultCode = (int) syncVolList.get("resultCode");
        boolean bSyncJobResult = true;
        if (resultCode < 0) {
            bSyncJobResult = false;
        } else {
            bSyncJobResult = (boolean) syncVolList.get("bSync");
        }

        if (bSyncJobResult) {
            String message = "The volume which used in the Datastore has a snapsync job on NAS, so it cannot be destroyed.You must remove the snap sync job first.";

            _vsUtil.setVsTask(_task, -1, message);
            return false;
        }

        try{
                    //Get local QoS
                    QoSModel qos = _qosStore.getQoSByDsUid(vdsUid);
                    client.deleteQoSPolicy(qos.getQoSName());
                    client.deleteQoSGroup(qos.getQoSName());
                    _qosStore.removeQoS(vdsUid);
        }catch(Exception e){
            ;
        }
        
        // unregister vm
        _vsUtil.setVsTask(_task, 10, "Unregister VMs");
        if (_vsUtil.unregisterVm(ds.uiResourceRef, ds.vmMorValues, ds.vmPowerOption) == false) {
            _vsUtil.setVsTask(_task, -1, "Unregister VMs failed");
            return false;
        }

        // unmount Ds from hosts
        _vsUtil.setVsTask(_task, 50, "Unmount all hosts");
        if (_vsUtil.unmountDatastore(ds.uiResourceRef, ds.dsMorValue) == false) {
            _vsUtil.setVsTask(_task, -1);
            return false;
        }

		// Despite its name, this holds isDatastoreDisconnected. True removes the volume or folder
		// on the NAS; false only drops NFS ACLs and ends without touching the record.
		boolean isDatastoreConnected = _vsUtil.isDatastoreDisconnected(ds.uiResourceRef, ds.dsMorValue); 

		if(isDatastoreConnected) {
            Map<String, Object> volumeDestroyable = client.isVolumeDestroyable(sharePath, false);

            // A destroyable volume is removed whole; otherwise only the shared folder behind the
            // path is removed.
            if ((boolean)volumeDestroyable.get("bDatastoreDestroyable")) {
                Map<String, Object> removeVolume = client.removeVolume(sharePath);
                boolean bRemoveResult = (boolean) removeVolume.get("result");

                //Remove the volume failure
                if (bRemoveResult == false) {
                        _vsUtil.setVsTask(_task, -1);
                    return false;
                }
            } else {
                // The path must start with "/", and an optional "/share" prefix is dropped:
                // "/share/a/b" gives "a/b", "/data/x" gives "data/x".
                Pattern pattern = Pattern.compile("^(?<fullName>(?<share>/share)?/(?<folderName>.+))$");
                Matcher matcher = pattern.matcher(sharePath);
    
                String folderName;
    
                // The pattern is anchored at both ends, so find() only succeeds on a whole-path
                // match; a relative path fails the task.
                if (matcher.find()) {
                    folderName = matcher.group("folderName");
    
                } else {
                    _vsUtil.setVsTask(_task, -1);
                    return false;
                }
    
                Map<String, Object> removeResult = client.removeFolder(folderName);
                if ((boolean) removeResult.get("result") != true) {
                    _vsUtil.setVsTask(_task, -1);
                    return false;
                }
    
            }
			
        } else {
                if (nas.getBNfsSecurity()) {
                    List<VsHostSystem> hsList = getHsList(ds.uiResourceRef);
                    // IPs from all hosts are collected without removing duplicates, and the whole
                    // list goes to a single ACL deletion call.
                    List<String> allowIP = new ArrayList<>();
                    for (VsHostSystem hs : hsList) {
                        List<String> ipList = hs.getIpList();
                        allowIP.addAll(ipList);
            	    } 
                    client.deleteNfsAcl(sharePath, allowIP.toArray(new String[0]));
                }

                _vsUtil.setVsTask(_task, 100);
				return true;

		}

        // Write record to DB
        _vsUtil.setVsTask(_task, 90, "Write to config file");
        _dsStore.removeDsRecordMapByVsDsUid(vdsUid);

        // Save to config
        DatabaseCtrl dbCtrl = DatabaseCtrl.getInstance();
        dbCtrl.save(true);

        _vsUtil.setVsTask(_task, 100);

        return true;
    }
}
