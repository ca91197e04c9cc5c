/*
 * Creates and removes Fibre Channel datastores backed by a NAS LUN, driving the NAS remote API
 * client on one side and vSphere hosts on the other. create validates the name and derives a
 * unique LUN name. It creates an FC port group under that name, adds the target WWPNs, creates the
 * LUN and polls until it is ready, then maps it, optionally adds initiator ACLs, enables it and
 * has a host build the VMFS datastore on the LUN's NAA. destroy checks sync jobs, unregisters VMs,
 * unmounts, disables, unmaps, removes groups, rescans and deletes the LUNs. The LUN name doubles
 * as the group name throughout, and most helpers report progress or failure through the shared
 * task field.
 */
package com.zendavel.vwcp.ds;

import com.zendavel.qapi.client.QRemoteApiClient;
import com.zendavel.vsclient.util.vsphere.VsDatastore;
import com.zendavel.vsclient.util.vsphere.VsHostSystem;
import com.zendavel.vsclient.util.vsphere.VsRemoteFc;
import com.zendavel.vsclient.util.vsphere.VsTask;
import com.zendavel.vsclient.util.vsphere.VsUtil;
import com.zendavel.vwcp.nas.NasModel;
import com.zendavel.vwcp.util.ThreadUtil;
import com.zendavel.vwcp.util.VSphereUtil;
import com.vmware.vim25.ManagedObjectReference;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class FcDatastore
{
    private final QRemoteApiClient client;
    
    private final VSphereUtil vsUtil;
    /**
     * Reassigned at the start of create and destroy; helpers report progress and failures against
     * whichever task was set last.
     */
    private VsTask task;
    
    /**
     * formatLunName keeps generated names below this length, so at most 31 characters.
     */
    private final int MAX_LUN_NAME_LENGTH = 32;
    /**
     * Bounds both polling loops. At 3 s per datastore attempt and 2 s per LUN status poll, this
     * caps the waits near 60 s and 40 s.
     */
    private final int MAX_RETRY_TIMES = 20;
    
    private final String LUN_NAME_PREFIX = "ds";
    
    /**
     * Matched against DsCreationInfo.lunType in createLun; any other value throws there.
     */
    private static final int LUN_TYPE_BLOCK_BASED = 0;
    private static final int LUN_TYPE_FILE_BASED = 1;  
    
    public FcDatastore(VSphereUtil vsUtil, NasModel nas)
    {
        this.vsUtil = vsUtil;
        client = nas.getQRemoteApiClient();
    }
    
    /**
     * Fails the task at -1 and throws when vSphere already has a datastore with this name, before
     * anything is created on the NAS.
     */
    private void validateDatastoreName(DsCreationInfo datastoreInfo) throws Exception
    {
        vsUtil.setVsTask(task, 5, "Validating the datastore name");
        if (vsUtil.isDsNameDuplicate(datastoreInfo.dsName, datastoreInfo))
        {
            vsUtil.setVsTask(task, -1, "the datastore name is duplicated");

            throw new Exception("CreateIscsiDs fails");
        }
    }
    
    /**
     * Returns "ds" plus the name when that is unused and under 32 characters. Otherwise it tries
     * the name cut to 27 characters plus 01, 02 and so on until no existing LUN has it. Example:
     * for "web" with "dsweb" taken it returns "dsweb01", or "dsweb02" if that is taken too.
     */
    private String formatLunName(String name) throws Exception
    {
        vsUtil.setVsTask(task, 10, "Format the LUN name");
        
        List<String> lunNames = getAllLunNames();
        
        String formatedName = LUN_NAME_PREFIX + name;

        if (!lunNames.contains(formatedName) && formatedName.length() < MAX_LUN_NAME_LENGTH)
        {
            return formatedName;
        }
        
        int count = 0;
        
        // Truncate the name and append a two-digit counter until the name is unique
        do
        {
            // With 32 - 2 - 3 = 27 name characters, prefix plus two digits gives 31 characters;
            // past 99 the counter widens to three digits.
            formatedName = LUN_NAME_PREFIX + (name.length() <= (MAX_LUN_NAME_LENGTH - LUN_NAME_PREFIX.length() - 3) ? name : name.substring(0, (MAX_LUN_NAME_LENGTH - LUN_NAME_PREFIX.length() - 3))) + String.format("%02d", ++count);
        } while(lunNames.contains(formatedName));
        
        return formatedName;
    }
    
    /**
     * Reads every LUN name from the NAS. A negative resultCode throws with the NAS message, and
     * each lunList entry is a map keyed by lunName.
     */
    private List<String> getAllLunNames() throws Exception
    {
        Map<String, Object> result = client.getLunList();
        
        int resultCode = ((Integer)result.get("resultCode")).intValue();
        if (resultCode < 0)
        {
            throw new Exception((String)result.get("resultMessage"));
        }
        
        List<String> names = new ArrayList<String>();
        Object[] lunObjectList = (Object[])result.get("lunList");
        
        for (Object lunObject : lunObjectList)
        {
            Map<String, Object> lunInfo = (Map<String, Object>) lunObject;
            names.add((String)lunInfo.get("lunName"));
        }
        
        return names;
    }
    
    // create group
    
    private void createPortGroup(String name) throws Exception
    {
        // Any non-zero resultCode counts as failure here, while the destroy helpers check only for
        // negative codes.
        vsUtil.setVsTask(task, 20, "Create FC Port Group");
        
        Map<String, Object> result = client.createFcPortGroup(name);
        
        if (((Integer)result.get("resultCode")).intValue() != 0)
        {
            throw new Exception("Fail to create FC port group.");
        }
    }
    
    // add targets to group
    
    private void addTargetsToGroup(String groupName, List<Object> wwpns) throws Exception 
    {       
        // Each entry is a map whose WWPN key holds a target. The first failing add throws and
        // leaves the earlier targets in the group.
        vsUtil.setVsTask(task, 20, "Add FC Target to Group");
                    
        for (Object entry : wwpns)
        {
            String wwpn = (String)((Map<String, Object>)entry).get("WWPN");
            addTargetToGroup(groupName, wwpn);
        }
    }
    
    /**
     * Also used by connect to add one host's target to the group of an existing LUN; any non-zero
     * resultCode throws.
     */
    private void addTargetToGroup(String groupName, String wwpn) throws Exception
    {
        Map<String, Object> result = client.addFcTargetToGroup(groupName, wwpn);
        
        if (((Integer)result.get("resultCode")).intValue() != 0)
        {
            throw new Exception("Fail to add FC target to group.");
        }
    }
    
    // create LUN
    
    private int createLun(String name, DsCreationInfo datastoreInfo) throws Exception
    {
        // Block-based LUNs take a pool id, a fixed "512" argument and cache, compression and dedup
        // flags, while file-based LUNs take a volume path.
        vsUtil.setVsTask(task, 40, "Create new LUN");

        Map<String, Object> result = null;
        
        switch(datastoreInfo.lunType)
        {
            case LUN_TYPE_BLOCK_BASED:
            {
                result = client.createFcBlockBasedLun(datastoreInfo.lunAllocate, name, datastoreInfo.lunSize, datastoreInfo.poolId, "512", datastoreInfo.ssdCache, datastoreInfo.compress, datastoreInfo.dedup);
                break;
            }
            case LUN_TYPE_FILE_BASED:
            {
                result = client.createFileBasedLun(datastoreInfo.lunAllocate, name, datastoreInfo.lunSize, datastoreInfo.volPath);
                break;
            }
            default:
            {
                throw new Exception("LUN type " + datastoreInfo.lunType + " is invalid.");
            }
        }
            
        // A negative index from the NAS means creation failed; a valid index is what createStorage
        // polls for readiness.
        int lunIndex = ((Integer)result.get("lunIndex")).intValue();

        if(lunIndex < 0)
        {
            vsUtil.setVsTask(task, -1, "Fail to create Lun");
            throw new Exception("CreateIscsiDs_createLun fails");
        }
        
        return lunIndex;
    }
    
    // add LUN ACL
    
    private void addLunAcl(String lunName, DsCreationInfo datastoreInfo) throws Exception
    {
        // Adds the hba value of every fcInitiatorWwpns entry to the LUN's ACL and throws at the
        // first non-zero result.
        vsUtil.setVsTask(task, 60, "Add LUN ACL");
        
        for (Object entry : datastoreInfo.fcInitiatorWwpns)
        {
            String wwpn = (String)((Map<String, Object>)entry).get("hba");

            Map<String, Object> result = client.addLunFcAcl(lunName, wwpn);
            
            if (((Integer)result.get("resultCode")).intValue() != 0)
            {
                throw new Exception("fail to add initiator wwpn to LUN ACL");
            }
        }
    }
    
    /**
     * Single-initiator overload used by connect; unlike the creation overload it reports nothing
     * to the task.
     */
    private void addLunAcl(String lunName, DsConnectionInfo datastoreInfo) throws Exception
    {
        Map<String, Object> result = client.addLunFcAcl(lunName, datastoreInfo.fcInitiatorWwpn);
        
        if (((Integer)result.get("resultCode")).intValue() != 0)
        {
            throw new Exception("fail to add initiator wwpn to LUN ACL");
        }
    }
    
    // crete datastore
    
    private void createDatastore(DsCreationInfo datastoreInfo, String naa) throws Exception
    {
        // References the UI-selected resource so the branch below can tell a single host from a
        // resource holding several hosts.
        ManagedObjectReference mor = new ManagedObjectReference();
        
        final String resourceType = vsUtil.getVimObjRefService().getResourceObjectType(datastoreInfo.uiResourceRef);
        
        mor.setType(resourceType);
        mor.setValue(vsUtil.getVimObjRefService().getValue(datastoreInfo.uiResourceRef));
        
        String serverGuid = vsUtil.getVimObjRefService().getServerGuid(datastoreInfo.uiResourceRef);

        final VsUtil vsClientUtil = vsUtil.getVsUtil(serverGuid);

        // A single host rescans each initiator HBA, then calls createFcDatastore up to
        // MAX_RETRY_TIMES times, sleeping 3 s and rescanning VMFS after every attempt, the
        // successful one included.
        if (resourceType.equals("HostSystem"))
        {
            VsHostSystem host = vsClientUtil.createHostSystem(mor);
            
            for (Object entry : datastoreInfo.fcInitiatorWwpns)
            {
                String wwpn = (String)((Map<String, Object>)entry).get("hba");
                host.rescanHba(host.getFibreChannelHba(wwpn).getDevice());
            }
            
            ManagedObjectReference datastoreMor = null;
            int retryCount = 0;
            
            do
            {
                datastoreMor = host.createFcDatastore(datastoreInfo.dsName, naa);
                
                Thread.sleep(3000);
                
                host.rescanVmfs();
                
            } while(datastoreMor == null && ++retryCount < MAX_RETRY_TIMES);
            
            if (datastoreMor == null)
            {
                throw new Exception("Fail to create datastore");
            }
        }
        else
        {
            // Any other resource type runs the callback for each host in hsMorValues through
            // ThreadUtil; mutex and isDsCreated let only one host create the datastore.
            final Object mutex = new Object();
            // A StringBuffer acts as a final but mutable flag the anonymous callback can change;
            // empty means no host has created the datastore yet.
            final StringBuffer isDsCreated = new StringBuffer("");

            ThreadUtil<String, String> threadUtil = new ThreadUtil<String, String>();

            boolean rtn = threadUtil.WaitForProcesses(datastoreInfo.hsMorValues, naa, new ThreadUtil.ProcessStartWithTwoParams<String, String>()
            {
                @Override
                public boolean run(String hsMorValue, String naa)
                {
                    ManagedObjectReference mor = new ManagedObjectReference();
                    mor.setType("HostSystem");
                    mor.setValue(hsMorValue);
                    
                    VsHostSystem host = vsClientUtil.createHostSystem(mor);
                    
                    try
                    {
                        // Picks this host's initiator by comparing its name with the hs key of
                        // each entry; with no match initiatorWwpn stays null.
                        String initiatorWwpn = null;
                        
                        for (Object entry : datastoreInfo.fcInitiatorWwpns)
                        {
                            String hostName = (String)((Map<String, Object>)entry).get("hs");
                            
                            if (hostName.equals(host.getName()))
                            {
                                initiatorWwpn = (String)((Map<String, Object>)entry).get("hba");
                                break;
                            }
                        }
                        
                        host.rescanHba(host.getFibreChannelHba(initiatorWwpn).getDevice());
                        
                        ManagedObjectReference datastoreMor = null;
                        int retryCount = 0;
                        
                        do
                        {
                            // Only one host creates the datastore
                            synchronized (mutex)
                            {
                                // Checking the flag and creating under one lock stops two hosts
                                // from both calling createFcDatastore. Once another host succeeds,
                                // this host only sleeps and rescans until its retries run out.
                                if (isDsCreated.length() == 0)
                                {
                                    datastoreMor = host.createFcDatastore(datastoreInfo.dsName, naa);
                                    
                                    if (datastoreMor != null)
                                    {
                                        isDsCreated.append(true);
                                        return true;
                                    }
                                }
                            }
                            
                            Thread.sleep(3000);
                            
                            host.rescanVmfs();
                            
                        } while(datastoreMor == null && ++retryCount < MAX_RETRY_TIMES);
                        
                        // Reached when this host never created the datastore, including when
                        // another host did.
                        return false;
                    }
                    catch (Exception e)
                    {
                        return false;
                    }
                }
            });
            
            if (rtn == false)
            {
                throw new Exception("Fail to create datastore");
            }
        }
    }
    
    /**
     * Runs the NAS-side steps in a fixed order and returns the LUN's NAA: the group is created
     * before targets are added, and the LUN is mapped only after the readiness poll.
     */
    private String createStorage(DsCreationInfo datastoreInfo, boolean isSecured) throws Exception
    {
        /*
         * Format the incoming name
         */ 
        String lunName = formatLunName(datastoreInfo.dsName);

        /*
         * Create Targets Group
         */ 
        createPortGroup(lunName);
        
        /*
         * Add Targets to Group
         */ 
        addTargetsToGroup(lunName, datastoreInfo.fcTargetWwpns);
        
        /*
         * Create LUN
         */ 
        int lunIndex = createLun(lunName, datastoreInfo);

        /*
         * getLunInfo
         */ 
        int retryCount = 0;
        Map<String, Object> result;
        
        do
        {
            // Polls every 2 s until the info call succeeds and lunStatus is 1, at most 20 polls.
            // If it gives up, the last result is still used below.
            Thread.sleep(2000);
            result = client.getLunInfo(lunIndex, false);
            
        } while (  (((Integer)result.get("resultCode")).intValue() < 0
                   || ((Integer)result.get("lunStatus")).intValue() != 1 ) && ++retryCount < MAX_RETRY_TIMES);
        
        // The LUN name is passed as both group and LUN name, matching createPortGroup.
        client.mapLunToFcGroup(lunName, lunName);
        
        if (isSecured)
        {
            addLunAcl(lunName, datastoreInfo);
        }
        
        client.editFcLunStatus(lunName, lunName, true);
            
        // The NAA from the last poll is what hosts use to find the disk; without it creation fails
        // after the NAS group and LUN already exist.
        if(result.get("lunNaa") == null)
        {
            throw new Exception("Fail to get LUN NAA when create NAS storage");
        }
        
        return (String)result.get("lunNaa");
    }
    
    /**
     * Makes a fresh task, then validates, provisions the LUN, waits 3 s and builds the datastore.
     * Any exception marks the task -1 with its message and is rethrown wrapped, and NAS objects
     * made before the failure stay in place.
     */
    public boolean create(DsCreationInfo datastoreInfo, boolean isSecured) throws Exception
    {
        task = vsUtil.createVsTask(datastoreInfo.uiResourceRef, VsTask.TaskId.CreateDatastore);

        try
        {
            validateDatastoreName(datastoreInfo);
            
            String naa = createStorage(datastoreInfo, isSecured);
            
            Thread.sleep(3000);
            
            createDatastore(datastoreInfo, naa);
            
            vsUtil.setVsTask(task, 100);
            
            return true;
        }
        catch (Exception e)
        {
            vsUtil.setVsTask(task, -1, e.getMessage());
            throw new Exception("Create FC Datastore Failed" + e.toString());
        }
    }
    
    /**
     * Check whether the Luns in the datastore has some SyncJob first.
     */
    private boolean isLunSynced(DsDestroyInfo datastoreInfo) throws Exception
    {
        ManagedObjectReference mor = new ManagedObjectReference();
        
        mor.setType("Datastore");
        mor.setValue(datastoreInfo.dsMorValue);
        
        String serverGuid = vsUtil.getVimObjRefService().getServerGuid(datastoreInfo.uiResourceRef);
        
        VsUtil vsClientUtil = vsUtil.getVsUtil(serverGuid);
        
        VsDatastore datastore = vsClientUtil.createDatastore(mor);

        List<String> naas = datastore.getFcPartitionDiskNames();

        for (String naa : naas)
        {
            // Only the segment after the first dot of each disk name is sent, so "naa.X" becomes
            // "X"; a name without a dot makes the index 1 lookup throw.
            Map<String, Object> result = client.checkLunHasSyncJob(naa.split("\\.")[1], false);
            
            if (((Integer)result.get("resultCode")).intValue() < 0)
            {
                vsUtil.setVsTask(task, -1, "Cannot check the LUN status.");
                return false;
            }
            
            // A sync job on any of the datastore's LUNs blocks destruction, and the first one
            // found fails the task.
            if (((Boolean)result.get("bSync")).booleanValue())
            {
                vsUtil.setVsTask(task, -1, "The lun which used in the Datastore has a snapsync job on NAS, so it cannot be destroyed.You must remove the snap sync job first.");
                return false;
            }
        }
        
        return true;
    }
    
    private boolean unmount(DsDestroyInfo datastoreInfo)
    {
        vsUtil.setVsTask(task, 25, "Unmount datastore from all hosts");

        if (!vsUtil.unmountAllHosts(datastoreInfo.uiResourceRef, datastoreInfo.dsMorValue))
        {
            vsUtil.setVsTask(task, -1, "Unmount datastore from hosts failed");
            return false;
        }
        
        return true;
    }
    
    private boolean unregisterVms(DsDestroyInfo datastoreInfo)
    {
        // Runs before unmount in destroy, applying vmPowerOption to the listed VMs.
        vsUtil.setVsTask(task, 10, "Unregister VMs");

        if (!vsUtil.unregisterVm(datastoreInfo.uiResourceRef, datastoreInfo.vmMorValues, datastoreInfo.vmPowerOption))
        {
            vsUtil.setVsTask(task, -1, "Unregister VMs failed");
            return false;
        }
        
        return true;
    }
    
    /**
     * Maps each name to its lunIndex by scanning the NAS list. Names with no match are skipped, so
     * the result can be shorter than the input.
     */
    private List<Integer> getLunIndexes(List<String> lunNames) throws Exception
    {
        Map<String, Object> result = client.getLunList(false);
        
        if (((Integer)result.get("resultCode")).intValue() < 0)
        {
            vsUtil.setVsTask(task, -1, "Cannot check the LUN status.");
            throw new Exception("Cannot check the LUN status.");
        }
        
        Object[] lunList = (Object[]) result.get("lunList");
        
        List<Integer> indexes = new ArrayList<Integer>();
        
        for(String name : lunNames)
        {
            for(Object lunData : lunList)
            {
                Map<String, Object> lunInfo = (Map<String, Object>)lunData;
                if(name.equals((String)lunInfo.get("lunName")))
                {
                    indexes.add((Integer)lunInfo.get("lunIndex"));
                    break;
                }
            }
        }
        
        return indexes;
    }

    /**
     * Deletes by index through deleteIscsiLun and stops at the first negative result, leaving
     * later LUNs in place.
     */
    private boolean removeLuns(List<Integer> lunIndexes) throws Exception
    {
        vsUtil.setVsTask(task, 70, "Delete LUN");
        
        for(Integer lunIndex: lunIndexes)
        {
            Map<String, Object> result = client.deleteIscsiLun(lunIndex);

            if (((Integer)result.get("resultCode")).intValue() < 0)
            {
                vsUtil.setVsTask(task, -1, "Delete LUN failed");
                return false;
            }
        }
        
        return true;
    }
    
    /**
     * Reads the datastore's FC partition disk names from vSphere and maps them to NAS LUN names.
     */
    private List<String> getLunNames(DsDestroyInfo datastoreInfo) throws Exception
    {
        ManagedObjectReference mor = new ManagedObjectReference();
        
        mor.setType("Datastore");
        mor.setValue(datastoreInfo.dsMorValue);
        
        String serverGuid = vsUtil.getVimObjRefService().getServerGuid(datastoreInfo.uiResourceRef);
        
        VsUtil vsClientUtil = vsUtil.getVsUtil(serverGuid);
        
        VsDatastore datastore = vsClientUtil.createDatastore(mor);

        List<String> naas = datastore.getFcPartitionDiskNames();
        
        return getLunNames(naas);
    }
    
    /**
     * A LUN matches when its NAA occurs inside the disk name, so prefixed disk names still match;
     * one disk name can collect several LUN names.
     */
    private List<String> getLunNames(List<String> lunNaas) throws Exception
    {
        Map<String, Object> result = client.getLunList(false);
        if (((Integer)result.get("resultCode")).intValue() < 0)
        {
            vsUtil.setVsTask(task, -1, "Cannot check the LUN status.");
            throw new Exception("Cannot check the LUN status.");
        }
        
        List<String> lunNames = new ArrayList<String>();
        
        Object[] lunList = (Object[]) result.get("lunList");
        for(String lunNaa : lunNaas)
        {
            for(Object lunData : lunList)
            {
                Map<String, Object> lunInfo = (Map<String, Object>)lunData;
                String naa = (String)lunInfo.get("lunNaa");
                if(lunNaa.contains(naa))
                {
                    lunNames.add((String)lunInfo.get("lunName"));
                }
            }
        }
        
        return lunNames;
    }
  
    /**
     * Disables each LUN. The group name passed is the LUN name, as set up in createStorage.
     */
    private boolean disableLuns(List<String> lunNames) throws Exception
    {
        for(String name : lunNames)
        {
            Map<String, Object> result = client.editFcLunStatus(name, name, false);
            
            if (((Integer)result.get("resultCode")).intValue() < 0)
            {
                vsUtil.setVsTask(task, -1, "Cannot disable LUN.");
                return false;
            }
        }
        
        return true;
    }
    
    /**
     * Undoes mapLunToFcGroup for each LUN, again with the LUN name as group name, and stops at the
     * first negative result.
     */
    private boolean unmapLuns(List<String> lunNames) throws Exception
    {
        for(String name : lunNames)
        {
            Map<String, Object> result = client.unmapLunFromFcGroup(name, name);

            if (((Integer)result.get("resultCode")).intValue() < 0)
            {
                vsUtil.setVsTask(task, -1, "Cannot unmap LUN from FC group.");
                return false;
            }
        }
        
        return true;
    }
    
    /**
     * Removes the port group named after each LUN, undoing createPortGroup.
     */
    private boolean removeGroup(List<String> lunNames) throws Exception
    {
        for(String name : lunNames)
        {
            Map<String, Object> result = client.removeFcPortGroup(name);

            if (((Integer)result.get("resultCode")).intValue() < 0)
            {
                vsUtil.setVsTask(task, -1, "Cannot remove FC group.");
                return false;
            }
        }
        
        return true;        
    }
        
    /**
     * Works on the vSphere side first, then disables, unmaps and ungroups on the NAS, rescans, and
     * only then looks up indexes and deletes the LUNs. Short-circuiting stops at the first false
     * step; exceptions mark the task and are rethrown wrapped.
     */
    public boolean destroy(DsDestroyInfo datastoreInfo, boolean isSecured) throws Exception
    {
        task = vsUtil.createVsTask(datastoreInfo.uiResourceRef, VsTask.TaskId.DestroyDatastore);
        
        try
        {
            vsUtil.setVsTask(task, 0, "Destroy datastore");

            if (!isLunSynced(datastoreInfo) || !unregisterVms(datastoreInfo) || !unmount(datastoreInfo))
            {
                vsUtil.setVsTask(task, -1);
                return false;
            }
            
            List<String> lunNames = getLunNames(datastoreInfo);
            
            if (!disableLuns(lunNames) || !unmapLuns(lunNames) || !removeGroup(lunNames))
            {
                vsUtil.setVsTask(task, -1);
                return false;
            }
            
            vsUtil.rescanHba(datastoreInfo.uiResourceRef, datastoreInfo.dsMorValue);
            vsUtil.rescanVmfs(datastoreInfo.uiResourceRef, datastoreInfo.dsMorValue);
            
            List<Integer> lunIndexes = getLunIndexes(lunNames);
            
            if (!removeLuns(lunIndexes))
            {
                vsUtil.setVsTask(task, -1);
                return false;
            }
            
            vsUtil.setVsTask(task, 100);
            
            return true;
        }
        catch (Exception e)
        {
            vsUtil.setVsTask(task, -1, e.getMessage());
            throw new Exception("Dectroy Datastore Failed:" + e.toString());
        }
    }
    
    /**
     * Mounts the datastore on one host. If vSphere lists it as unmounted there, the host must see
     * a remote FC device with the NAA; the volume is then mounted and checked again after 3 s.
     * Otherwise the SCSI LUN is attached if detached and mounting is retried, with exceptions
     * turned into false.
     */
    private boolean connect(VsDatastore datastore, VsHostSystem host, String lunNaa, String initiatorWwpn) throws Exception
    {
        if (datastore.isUnmountedOnHost(host))
        {
            List<VsRemoteFc> remoteFcHsList = host.getRemoteFcByNaa(lunNaa);
            
            if (remoteFcHsList.size() == 0)
            {
                return false;
            }
            
            host.mountVmfsVolume(datastore);
            
            Thread.sleep(3000);
         
            // Called before the mount check; its return value is unused.
            datastore.getHostMountList();
            
            if (!datastore.isMountedOnHost(host))
            {
                return false;
            }
        }
        else
        {
            boolean isScsiLunAttached = host.isScsiLunAttached(datastore);
            
            try
            {
                if (isScsiLunAttached == false)
                {
                    host.attachScsiLun(datastore);
                    host.rescanVmfs();
                }

                // The last argument tells the retry whether the LUN was attached just now.
                if (!vsUtil._retryMountDsToHs(host, datastore, initiatorWwpn, !isScsiLunAttached))
                {
                    return false;
                }
            }
            catch (Exception e)
            {
                return false;
            }
        }
        
        return true;
    }
        
    /**
     * Attaches one host to an existing FC datastore. Without a host initiator WWPN it returns
     * false; otherwise it optionally adds the ACL, adds the target to the LUN's group, rescans and
     * mounts. Only the first disk and first LUN name are used, so an empty list throws.
     */
    public boolean connect(DsConnectionInfo connectionInfo, VsDatastore datastore, int index, boolean isSecured) throws Exception
    {
        if(connectionInfo.fcInitiatorWwpn == null)
        {
            return false;
        }
        
        List<String> naaList = datastore.getFcPartitionDiskNames();

        VsHostSystem host = vsUtil.getHostSystemByHsMorValue(connectionInfo.uiResourceRef, connectionInfo.hostMorValues);
        
        List<String> lunNames = getLunNames(naaList);
        
        if (isSecured)
        {
            addLunAcl(lunNames.get(0), connectionInfo);
        }
        
        addTargetToGroup(lunNames.get(0), connectionInfo.fcTargetWwpn);

        host.rescanHba(host.getFibreChannelHba(connectionInfo.fcInitiatorWwpn).getDevice());
        host.rescanVmfs();
        
        return connect(datastore, host, naaList.get(0), connectionInfo.fcInitiatorWwpn);
    }
}
