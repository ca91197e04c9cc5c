package com.zendavel.vwcp.ds;

import com.zendavel.qapi.client.QRemoteApiClient;
import com.zendavel.vsclient.util.vsphere.VsDatastore;
import com.zendavel.vsclient.util.vsphere.VsHostSystem;
import com.zendavel.vsclient.util.vsphere.VsRemoteIscsi;
import com.zendavel.vsclient.util.vsphere.VsRemoteNas;
import com.zendavel.vsclient.util.vsphere.VsTask;
import com.zendavel.vsclient.util.vsphere.VsUtil;
import com.zendavel.vwcp.util.ThreadUtil;
import com.zendavel.vwcp.util.VSphereUtil;
import com.vmware.vim25.ManagedObjectReference;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Connects iSCSI and VVol datastores to ESX hosts. It adds static targets, fixes the preferred
 * multipath, attaches the LUN and creates or mounts the datastore.
 */
public class DsActionServiceImpl implements DsActionService {
    private final VSphereUtil _vsUtil;
    private VsTask _task;

    // Connect an existing iscsi datastore to the host with the given chap info
    private boolean _connectIscsiDs(QRemoteApiClient client, VsDatastore ds, VsHostSystem hs, String initiatorIqn, Map<String, Object> chapInfo) {
        boolean result_addStaticTarget;
        boolean result_removeStaticTarget;
        boolean result_retryMountDsToHs;

        try {
            List<String> naaList = ds.getScsiDiskNames();
            // The "changeChap" key is expected in chapInfo and is passed on to the mount checks.
            Boolean changeChap = (Boolean)chapInfo.get("changeChap");

            // The datastore is unmounted on the host
            if (ds.isUnmountedOnHost(hs) == true) {
                // Only the datastore's first SCSI disk is used to find the host's iSCSI target. No
                // match means nothing to remount.
                List<VsRemoteIscsi> remoteIscsiHsList = hs.getRemoteIscsiByNaa(naaList.get(0));
                if(remoteIscsiHsList.size()==0){
                    return false;
                }

                VsRemoteIscsi remoteIscsiHs = remoteIscsiHsList.get(0);
                String defaultInitiatorIqn = remoteIscsiHs.getInitiatorIQN();

                // Same initiator as the existing target: only a mount is needed. A different
                // initiator means the targets are swapped.
                if(defaultInitiatorIqn.equals(initiatorIqn)){
                    // Same initiator, just mount it
                    ds.getHostMountList();
                    if (!ds.isMountedOnHost(hs)) {
                        hs.mountVmfsVolume(ds);
                        // Gives the host 3 s after mounting before the mount is checked.
                        Thread.sleep(3000);

                        // When CHAP is being changed, the result comes from _checkDsMountOnHs
                        // instead of the mount list.
                        if(changeChap) {
                            return this._vsUtil._checkDsMountOnHs(hs, ds, initiatorIqn);
                        }

                        ds.getHostMountList();
                        if (!ds.isMountedOnHost(hs)) {
                            return false;
                        }
                    }
                } else{
                    // 1. add static target with new chap
                    result_addStaticTarget = _addStaticTarget(client, hs, ds, initiatorIqn, chapInfo);
                    if(result_addStaticTarget==false){
                        this._vsUtil.setVsTask(this._task, -1, "Fail to add static target, please check the account and password of CHAP is right.");
                        return false;
                    }
                    VsRemoteIscsi getPreferedTarget = ds.getPreferedTarget();
                    if(getPreferedTarget != null){
                        String lunId = hs.GetLunId(getPreferedTarget.getRemoteHost(),getPreferedTarget.getTargetIQN());
                        String preferPathName = hs.GetIscsiPathName(getPreferedTarget.getRemoteHost(),getPreferedTarget.getTargetIQN());
                        if(lunId == null || preferPathName ==null){
                            return false;
                        }
                        hs.SetMultipathInfoLogicalUnitPolicyToFix(lunId, preferPathName);
                    }

                    // 2. remove static target with old initiator
                    result_removeStaticTarget = _removeStaticTarget(client, hs, ds, defaultInitiatorIqn);
                    if(result_removeStaticTarget==false){
                        return false;
                    }
                    // 3. Still need to mount
                    result_retryMountDsToHs = this._vsUtil._retryMountDsToHs(hs, ds, initiatorIqn, true, changeChap);
                    return result_retryMountDsToHs;
                }

                return true;
            }

            // The datastore is not connected to the host
            // Add static target
            result_addStaticTarget = _addStaticTarget(client, hs, ds, initiatorIqn, chapInfo);
            if(result_addStaticTarget==false){
                this._vsUtil.setVsTask(this._task, -1, "Fail to add static target, please check the account and password of CHAP is right.");
                return false;
            }

            // Set multipath
            VsRemoteIscsi getPreferedTarget = ds.getPreferedTarget(hs);
            if(getPreferedTarget != null){
                String lunId = hs.GetLunId(getPreferedTarget.getRemoteHost(),getPreferedTarget.getTargetIQN());
                String preferPathName = hs.GetIscsiPathName(getPreferedTarget.getRemoteHost(),getPreferedTarget.getTargetIQN());
                if(lunId == null || preferPathName ==null){
                    return false;
                }
                hs.SetMultipathInfoLogicalUnitPolicyToFix(lunId, preferPathName);
            }

            // Attach the lun if it is not attached
            boolean isScsiLunAttached = hs.isScsiLunAttached(ds);

            // Scan vmfs
            try {
                // Attach and rescan happen only for a LUN that is not attached yet. Any failure
                // here fails the connection.
                if (!isScsiLunAttached) {
                    hs.attachScsiLun(ds);
                    hs.rescanVmfs();
                }
            }
            catch (Exception ex) {
                return false;
            }

            // Mount the datastore, retrying if needed
            result_retryMountDsToHs = this._vsUtil._retryMountDsToHs(hs, ds, initiatorIqn, !isScsiLunAttached, changeChap);
            return result_retryMountDsToHs;

        } catch (Exception e) {
            return false;
        }

    }

    // Enable datastore storage I/O control
    private void _enableDsSIOC(DsCreationInfo ds, ManagedObjectReference dsMor) {
        try {
            String serverGuid = this._vsUtil.getVimObjRefService().getServerGuid(ds.uiResourceRef);
            VsUtil vsUtil = this._vsUtil.getVsUtil(serverGuid);

            VsDatastore vsDs = vsUtil.createDatastore(dsMor);
            vsDs.enableSIOC();
        }
        catch (Exception ex) {
            // An SIOC failure is only printed. The datastore stays created and the caller still
            // reports success.
            ex.printStackTrace();
        }

    }

    // Connect iscsi datastore to host
    private boolean _connectIscsiDs(DsCreationInfo ds, int remotePort, String baseTargetIqn, Boolean isAluaEnable, Map<String, Object> chapInfo) {

        try {
            int maxRetryTimes = 5;
            String serverGuid = this._vsUtil.getVimObjRefService().getServerGuid(ds.uiResourceRef);
            VsUtil vsUtil = this._vsUtil.getVsUtil(serverGuid);
            String iscsiName = ds.dsName;
            List<String[]> iqnList = new ArrayList<>();

            if (isAluaEnable) {
                for (String nasPortStr : ds.nasPorts) {
                    List<String> matchResultList = matchEnabledDataPorts(nasPortStr);
                    if(matchResultList.size() == 0){
                        return false;
                    }
                    // A result holds slot, IPv4 and IPv6 at indexes 0 to 2. An empty result for
                    // any port fails the whole connection.
                    String slot = matchResultList.get(0);
                    String ipv4 = matchResultList.get(1);
                    String ipv6 = matchResultList.get(2);
                    // The per-slot target IQN appends the slot to the base, for example base "B"
                    // and slot "2" give "B.2".
                    String targetIqn = String.format("%s.%s", baseTargetIqn, slot);
                    if(ipv4 != ""){
                        String[] iqn = new String[2];
                        iqn[0] = ipv4;
                        iqn[1] = targetIqn;
                        iqnList.add(iqn);
                    }
                    if(ipv6 != ""){
                        String[] iqn = new String[2];
                        iqn[0] = ipv6;
                        iqn[1] = targetIqn;
                        iqnList.add(iqn);
                    }
                }
            }
            else {
                // Without ALUA only the first NAS port is used, and the base target IQN is used as
                // it is.
                String nasPort = ds.nasPorts.get(0);
                List<String> matchResultList = matchEnabledDataPorts(nasPort);
                if(matchResultList.size() == 0){
                    return false;
                }
                String ipv4 = matchResultList.get(1);
                String ipv6 = matchResultList.get(2);
                if(ipv4 != ""){
                    String[] iqn = new String[2];
                    iqn[0] = ipv4;
                    iqn[1] = baseTargetIqn;
                    iqnList.add(iqn);
                }
                if(ipv6 != ""){
                    String[] iqn = new String[2];
                    iqn[0] = ipv6;
                    iqn[1] = baseTargetIqn;
                    iqnList.add(iqn);
                }
            }

            // All hosts create the datastore against the first entry's target IQN. If no port
            // yielded an address, the list is empty, get(0) throws, and the outer catch returns
            // false.
            String firstTargetIqn = iqnList.get(0)[1];
            ManagedObjectReference mor = new ManagedObjectReference();
            String morType = this._vsUtil.getVimObjRefService().getResourceObjectType(ds.uiResourceRef);
            mor.setType(morType);
            mor.setValue(this._vsUtil.getVimObjRefService().getValue(ds.uiResourceRef));

            // A HostSystem resource is handled directly. Any other resource type goes through the
            // multi-host path below using ds.hsMorValues.
            if(morType.equals("HostSystem")){
                VsHostSystem hs = vsUtil.createHostSystem(mor);
                Object hbaObj = ds.hbaIscsiNames.get(0);
                Map<String, Object> hba = (Map<String, Object>)hbaObj;
                String initiatiorIqn = (String)hba.get("hba");

                boolean setMultipathPolicyFixed  = true;
                boolean firstPath = true;

                for(String[] iqn : iqnList){
                    String remoteServer = iqn[0];
                    String targetIqn = iqn[1];
                    hs.addInternetScsiStaticTargets(remoteServer, remotePort, targetIqn, initiatiorIqn, chapInfo);

                    // Only the first path is rescanned until it is active. Later targets are added
                    // without waiting.
                    if(firstPath){
                        if(!this._vsUtil._rescanHbaUntilPathActive(hs, remoteServer, targetIqn, initiatiorIqn)){
                            return false;
                        }
                        firstPath = false;
                    }//Only needs to check the active of first path

                    try{
                        String naa = hs.getNaaByTarget(remoteServer, targetIqn);
                        boolean isScsiLunAttached = hs.isScsiLunAttached(naa);
                        if (!isScsiLunAttached) {
                            hs.attachScsiLun(naa);
                            hs.rescanVmfs();
                        }
                    }
                    catch (Exception ex) {
                        // When the LUN cannot be resolved or attached for this path, multipath
                        // setup is skipped for it and tried again on the next path.
                        continue;
                    }

                    // The fixed preferred path is always the first entry's address with the first
                    // target IQN, and it is set only once per host.
                    if(setMultipathPolicyFixed){
                        String ipv4 = iqnList.get(0)[0];
                        String lunId = hs.GetLunId(ipv4, firstTargetIqn);
                        String preferPathName = hs.GetIscsiPathName(ipv4, firstTargetIqn);

                        if(lunId == null || preferPathName ==null){
                            return false;
                        }

                        hs.SetMultipathInfoLogicalUnitPolicyToFix(lunId, preferPathName);
                        setMultipathPolicyFixed = false;
                    }
                }//iqnList

                // One final HBA rescan after all static targets are added, so the host sees every
                // path before the datastore is created.
                hs.rescanHba(hs.getIscsiHba(initiatiorIqn).getDevice());

                ManagedObjectReference dsMor = null;

                // Runs maxRetryTimes (5) passes, but the body is skipped once dsMor is set. That
                // allows at most 5 attempts, each after a 3 s wait and a VMFS rescan, so about 15
                // s before giving up.
                for (int retryCount = 0; retryCount < maxRetryTimes; retryCount++) {
                   if (dsMor == null) {
                        Thread.sleep(3000);
                        hs.rescanVmfs();

                        dsMor = hs.createIscsiDatastore(iscsiName, firstTargetIqn);
                    }
                }

                // Creation never succeeded, so every static target added above for this initiator
                // is removed before failing.
                if (dsMor == null) {
                    for(String[] iqn : iqnList){
                        String remoteServer = iqn[0];
                        String targetIqn = iqn[1];
                        hs.removeInternetScsiStaticTargets(remoteServer, remotePort, targetIqn, initiatiorIqn);
                    }
                    return false;
                }

                // SIOC is enabled only after the datastore exists, because it needs the new
                // datastore reference.
                if(ds.SIOCEnable == true){
                    this._enableDsSIOC(ds, dsMor);
                }

                return true;
            }

            //*************************************************************************************************
            //Handles multiple hosts
            //*************************************************************************************************
            Object mutex = new Object();
            // Shared flag across host threads: empty means no host has created the datastore yet,
            // and any content means one has. It is final so the anonymous class can use it.
            final StringBuffer isDsCreated = new StringBuffer("");
            boolean rtn = new ThreadUtil<String>().WaitForProcesses(ds.hsMorValues, new ThreadUtil.ProcessStartWithOneParams<String>(){
                @Override
                public boolean run(String hsMorValue) {
                    ManagedObjectReference hmor = new ManagedObjectReference();
                    hmor.setType("HostSystem");
                    hmor.setValue(hsMorValue);
                    VsHostSystem hs = vsUtil.createHostSystem(hmor);

                    String hsName = hs.getName();

                    Map<String, Object> iScsiHba = null;

                    for (Object hbaObj : ds.hbaIscsiNames) {
                        Map<String, Object> hba = (Map<String, Object>)hbaObj;

                        String hbaHsName = (String)hba.get("hs");
                        if (hbaHsName.equals(hsName)) {
                            iScsiHba = hba;
                            break;
                        }
                    }
                    // A host with no matching entry in hbaIscsiNames has no initiator to use and
                    // fails.
                    if (iScsiHba == null) {
                        return false;
                    }
                    try {
                        String initiatiorIqn = (String)iScsiHba.get("hba");
                        boolean setMultipathPolicyFixed  = true;
                        boolean firstPath = true;
                        for(String[] iqn : iqnList){
                            String remoteServer = iqn[0];
                            String targetIqn = iqn[1];
                            hs.addInternetScsiStaticTargets(remoteServer, remotePort, targetIqn, initiatiorIqn, chapInfo);

                            if(firstPath){
                                if(!DsActionServiceImpl.this._vsUtil._rescanHbaUntilPathActive(hs, remoteServer, targetIqn, initiatiorIqn)){
                                    return false;
                                }
                                firstPath = false;
                            }//Only needs to check the active of first path

                            try{
                                String naa = hs.getNaaByTarget(remoteServer, targetIqn);
                                boolean isScsiLunAttached = hs.isScsiLunAttached(naa);
                                if (!isScsiLunAttached) {
                                    hs.attachScsiLun(naa);
                                    hs.rescanVmfs();
                                }
                            }
                            catch (Exception ex) {
                                continue;
                            }

                            if(setMultipathPolicyFixed){
                                String ipv4 = iqnList.get(0)[0];
                                String lunId = hs.GetLunId(ipv4, firstTargetIqn);
                                String preferPathName = hs.GetIscsiPathName(ipv4, firstTargetIqn);

                                if(lunId == null || preferPathName ==null){
                                    return false;
                                }

                                hs.SetMultipathInfoLogicalUnitPolicyToFix(lunId, preferPathName);
                                setMultipathPolicyFixed = false;
                            }
                        }//iqnList

                        hs.rescanHba(hs.getIscsiHba(initiatiorIqn).getDevice());

                        ManagedObjectReference dsMor = null;

                        // Each attempt waits 3 s and rescans VMFS, so a host gives up after 5
                        // tries (about 15 s). It returns inside the loop as soon as it has created
                        // the datastore or found the LUN.
                        for (int retryCount = 0; retryCount < maxRetryTimes; retryCount++) {
                            Thread.sleep(3000);
                            hs.rescanVmfs();

                            // Check-and-create runs under the shared lock, so only one host ever
                            // calls createIscsiDatastore. Every later host sees the flag set and
                            // only waits until the LUN for the first target IQN is visible on it.
                            synchronized(mutex){
                                if(isDsCreated.length() ==0){
                                    dsMor = hs.createIscsiDatastore(iscsiName, firstTargetIqn);
                                    if(dsMor != null){
                                        isDsCreated.append(true);
                                        if(ds.SIOCEnable == true){
                                            DsActionServiceImpl.this._enableDsSIOC(ds, dsMor);
                                        }
                                        return true;
                                    }
                                }
                                else{
                                    String lunNaa = hs.getDeviceNaaByTargetIqn(firstTargetIqn);
                                    if(lunNaa!=null){
                                        return true;
                                    }
                                }
                            }
                        }

                        // This host neither created the datastore nor saw the LUN, so it drops the
                        // static targets it added for its own initiator.
                        for(String[] iqn : iqnList){
                            String remoteServer = iqn[0];
                            String targetIqn = iqn[1];
                            hs.removeInternetScsiStaticTargets(remoteServer, remotePort, targetIqn, initiatiorIqn);
                        }

                        return false;
                    } catch (Exception e) {
                        return false;
                    }
                }
            });

            //******************************************
            //Rollback
            //******************************************
            if(rtn == false){
                for (String hsMorVal : ds.hsMorValues) {
                    try {
                        ManagedObjectReference hmor = new ManagedObjectReference();
                        hmor.setType("HostSystem");
                        hmor.setValue(hsMorVal);
                        VsHostSystem hs = vsUtil.createHostSystem(hmor);
                        String hsName = hs.getName();
                        Map<String, Object> iScsiHba = null;
                        for (Object hbaObj : ds.hbaIscsiNames) {
                            Map<String, Object> hba = (Map<String, Object>)hbaObj;
                            String hbaHsName = (String)hba.get("hs");
                            if (hbaHsName.equals(hsName)) {
                                iScsiHba = hba;
                                break;
                            }
                        }
                        if (iScsiHba != null) {
                            String initiatiorIqn = (String)iScsiHba.get("hba");
                            for(String[] iqn : iqnList){
                                String remoteServer = iqn[0];
                                String targetIqn = iqn[1];
                                hs.removeInternetScsiStaticTargets(remoteServer, remotePort, targetIqn, initiatiorIqn);
                            }
                        }
                    } catch (Exception e) {

                    }
                }
            }
            //******************************************
            return rtn;

        } catch (Exception e) {
            return false;
        }
    }

    private boolean _connectVVolDs(QRemoteApiClient client, VsDatastore ds, VsHostSystem hs, String initiatorIqn) {
        boolean result_addStaticTarget;
        try {
            // Add static target
            result_addStaticTarget = _addStaticTarget(client, hs, ds, initiatorIqn);
            if (result_addStaticTarget == false) {
                return false;
            }

            // Set multipath
            VsRemoteIscsi getPreferedTarget = ds.getPreferedTarget();
            if(getPreferedTarget != null){
                String lunId = hs.GetLunId(getPreferedTarget.getRemoteHost(),getPreferedTarget.getTargetIQN());
                String preferPathName = hs.GetIscsiPathName(getPreferedTarget.getRemoteHost(),getPreferedTarget.getTargetIQN());
                if(lunId == null || preferPathName ==null){
                    return false;
                }
                hs.SetMultipathInfoLogicalUnitPolicyToFix(lunId, preferPathName);
            }

            boolean isScsiLunAttached = hs.isScsiLunAttached(ds);

            // Scan vmfs
            try {
                if (isScsiLunAttached == false) {
                    hs.attachScsiLun(ds);
                    hs.rescanVmfs();
                }
            } catch (Exception ex) {
                return false;
            }

            // Create the VVol datastore, retrying until it appears
            int maxRetryTimes = 5;
            ManagedObjectReference dsMor = null;

            // Same retry pattern as for iSCSI: up to 5 attempts, each after a 3 s wait and a VMFS
            // rescan, skipped once the VVol datastore exists.
            for (int retryCount = 0; retryCount < maxRetryTimes; retryCount++) {
                if (dsMor == null) {
                    Thread.sleep(3000);
                    hs.rescanVmfs();

                    String storageContainerId = ds.getVVolContainerId();
                    String dsName = ds.getName();

                    dsMor = hs.createVvolDatastore(dsName, storageContainerId);
                }
            }

            if (dsMor == null) {
                return false;
            }
            return true;

        } catch (Exception ex) {
            return false;
        }
    }

    private boolean _removeStaticTarget(QRemoteApiClient client, VsHostSystem hs, VsDatastore ds, String defaultInitiatorIqn) {
        try {
            for (VsRemoteNas remoteNas : ds.getRemoteNasList()) {
                // Each remote NAS entry is treated as iSCSI, and only targets bound to the old
                // initiator are removed.
                VsRemoteIscsi remoteIscsi = (VsRemoteIscsi) (Object) remoteNas;
                if(remoteIscsi.getInitiatorIQN().equals(defaultInitiatorIqn)){
                    hs.removeInternetScsiSendTargets(hs.getIscsiHba(defaultInitiatorIqn), remoteIscsi.getRemoteHost(), remoteIscsi.getTargetIQN());
                }
            }
            // The waits of 1 s before and 3 s after the HBA rescan give the host time to drop the
            // removed targets.
            Thread.sleep(1000);
            hs.rescanHba(hs.getIscsiHba(defaultInitiatorIqn).getDevice());
            Thread.sleep(3000);

        } catch (Exception ex) {
            return false;
        }
        return true;
    }

    // Add static target of datastore without chap
    private boolean _addStaticTarget(QRemoteApiClient client, VsHostSystem hs, VsDatastore ds, String initiatorIqn) {
        // A CHAP map with both CHAP and mutual CHAP turned off (0) and empty names and secrets.
        Map<String, Object> chapInfo = new HashMap<>();
        chapInfo.put("chap", 0);
        chapInfo.put("chapName", "");
        chapInfo.put("chapSecret", "");
        chapInfo.put("mChap", 0);
        chapInfo.put("mChapName", "");
        chapInfo.put("mChapSecret", "");
        return _addStaticTarget(client, hs, ds, initiatorIqn, chapInfo);
    }
}
