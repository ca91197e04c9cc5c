/*
 * Keeps two views of datastores: a cached map of DsModel objects discovered from vCenter through
 * VSphereUtil, and a map of DsRecord entries that DatabaseCtrl reads in init and saves in destroy.
 * Both maps are keyed by a UID that the object reference service derives from the vSphere
 * datastore UID. reload runs discovery and refreshes names and records from the result. It then
 * adds a model for each record whose NAS is still registered but whose datastore vCenter did not
 * report. Cached reads rebuild under _dsLock only while the map is null, while uncached reads and
 * typed list lookups rebuild on every call.
 */
package com.zendavel.vwcp.ds;

import com.zendavel.vsclient.util.vsphere.VsDatastore;
import com.zendavel.vsclient.util.vsphere.VsRemoteFc;
import com.zendavel.vsclient.util.vsphere.VsRemoteIscsi;
import com.zendavel.vsclient.util.vsphere.VsRemoteNas;
import com.zendavel.vsclient.util.vsphere.VsUtil;
import com.zendavel.vwcp.db.DatabaseCtrl;
import com.zendavel.vwcp.nas.NasModel;
import com.zendavel.vwcp.nas.NasStore;
import com.zendavel.vwcp.util.VSphereUtil;
import com.vmware.vise.vim.data.VimObjectReferenceService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DsStore {   
   
    private final VimObjectReferenceService _vimObjRefService;
    private final NasStore _nasStore;
    private final ChapStore _chapStore;
    private final QoSStore _qosStore;
    private final VSphereUtil _vsUtil;    
    /**
     * Reference type used with the "QDatastore-" id prefix to turn a vSphere datastore UID into
     * the key of both maps.
     */
    private static final String DATASTORE_TYPE = "Qnap:Ds";
    /**
     * Guards discovery, reload and the lazy cached read; reload and discovery nest inside it on
     * the same thread, which Java monitors allow.
     */
    private Object _dsLock = new Object();
    /**
     * Set while discoverDatastores runs and checked before the lock is taken; a call that sees it
     * set returns getDsMap() instead of starting a second discovery.
     */
    private boolean _isDiscovering = false;
   
    // Null until the first discovery, so the first cached read rediscovers from vCenter.
    private Map<String, DsModel> _dsMap = null;
   
    /**
     * Persisted records keyed by the same UID as _dsMap, filled by addDsRecordMap and by
     * updateDsRecordMap.
     */
    private Map<String, DsRecord> _dsRecordMap = new HashMap<String, DsRecord> ();
 
    public DsStore(VimObjectReferenceService vimObjReferenceService,
    			   VSphereUtil vsUtil,
                        NasStore nasStore,
                        ChapStore chapStore,
                        QoSStore qosStore) {
  
        _vimObjRefService = vimObjReferenceService;
        _vsUtil = vsUtil;
        _nasStore = nasStore;
        _chapStore = chapStore;
        _qosStore = qosStore;
    }

    /**
     * Registers this store with the shared DatabaseCtrl, then reads stored data, then adds the
     * default storage profiles, in that order.
     */
    public void init() throws Exception {
    	DatabaseCtrl dbCtrl = DatabaseCtrl.getInstance();
    	dbCtrl.setDsStore(this);
    	dbCtrl.read();
    	dbCtrl.addThreeDefaultStorageProfile();
    } 
    
    /**
     * Persists through the same shared controller that init read from.
     */
    public void destroy() throws Exception {
    	DatabaseCtrl dbCtrl = DatabaseCtrl.getInstance();
    	dbCtrl.save();
    } 
    
    public void clearDsRecordMap() {
    	_dsRecordMap.clear();
    }
  
    public Map<String, DsModel> getDsMap() throws Exception {
    	return getDsMap(true);
    }
    
    /**
     * With bCache true, discovery runs only while nothing is cached, as on the first call after
     * construction, and later calls return the same map object. With false, every call runs reload
     * and rebuilds the cache, which later cached reads then see.
     */
    public Map<String, DsModel> getDsMap(boolean bCache) throws Exception {
    	if(bCache) {
	        synchronized (_dsLock) {
	            if (_dsMap == null) {
	                reload();
	            }
	           
	            return _dsMap;
	        }
    	} else {
    		return reload();
    	}
    }
    
    /**
     * Returns the live map, so changes made by callers affect the store directly.
     */
    public Map<String, DsRecord> getDsRecordMap() {
    	return _dsRecordMap;
    }
       
    
    /**
     * Copies the values into a new list, so changing the list leaves the map untouched.
     */
    public List<DsRecord> getDsRecordList() {
        List<DsRecord> dsRecordList = new ArrayList<DsRecord>();
       Map<String, DsRecord> currentDsRecordMap = getDsRecordMap();
       for(DsRecord ds : currentDsRecordMap.values()) {
    	   dsRecordList.add(ds);
       }
       return dsRecordList;
    }
    
    
    /**
     * Linear scan where the first record with an equal name wins; null means no record has that
     * name.
     */
    public DsRecord getDsRecordByName(String dsName) {
    	List <DsRecord> dsRecordList = getDsRecordList();
    	for(DsRecord dsRecord : dsRecordList) {
        	if(dsRecord.getDsName().equals(dsName)) {
        		return dsRecord;
        	}
        } 
    	return null;
    }
    
    
    public DsRecord getDsRecordByDsUid(String dsUid) {
    	List <DsRecord> dsRecordList = getDsRecordList();
    	for(DsRecord dsRecord : dsRecordList) {
        	if(dsRecord.getDsUid().equals(dsUid)) {
        		return dsRecord;
        	}
        } 
    	return null;
    }
    
    
    public void addDsRecordMap(DsRecord dsRecord) {
    	_dsRecordMap.put(dsRecord.getDsUid(), dsRecord);
    }
    
    
    public void removeDsRecordMap(String dsUid) {
        _dsRecordMap.remove(dsUid);
    }
    
    
    /**
     * Builds the key the same way discovery does, from the vSphere UID with the "QDatastore-"
     * prefix, so callers need only the vSphere UID.
     */
    public void removeDsRecordMapByVsDsUid(String vsDsUid) {
    	Object dsRef = _vimObjRefService.getReference(DATASTORE_TYPE, 
    	                                                          "QDatastore-" + vsDsUid, null);
    	String dsUid = _vimObjRefService.getUid(dsRef);
        _dsRecordMap.remove(dsUid);
    }
    
    
    public boolean containsDs(String dsUid) throws Exception {
        return getDsMap().get(dsUid) != null;
    }
    

    public DsModel getDs(String dsUid) throws Exception {
        return getDsMap().get(dsUid);
    }
    
    
    /**
     * NFS and NFS41 are treated as one family, so asking for either returns both kinds. VVOL
     * returns only VVOL, and any other type gives an empty list. Each call reloads from vCenter
     * rather than using the cache.
     */
    public List<DsModel> getDsList(String dsType) throws Exception {
    	 List<DsModel> dsList = new ArrayList<DsModel>();
    	if("NFS".equals(dsType) || "NFS41".equals(dsType)) {    		 
    		Map<String, DsModel> currentDsMap = getDsMap(false);
        	for(DsModel ds : currentDsMap.values()) {
        		if(ds.getDsType().equals("NFS") || ds.getDsType().equals("NFS41")) {
        			 dsList.add(ds);
        		}
        	}
    	} else if ("VVOL".equals(dsType)) {
    		Map<String, DsModel> currentDsMap = getDsMap(false);
    		for(DsModel ds : currentDsMap.values()) {
        		if(ds.getDsType().equals("VVOL")) {
        			dsList.add(ds);
        		}
        	}
    	}
    	
        return dsList;
    }
 
    
    /**
     * Only NFS, NFS41 and VVOL are searched; for any other type the list stays empty and the
     * result is null. dsType must not be null.
     */
    public DsModel getDsByName(String dsName, String dsType) throws Exception
    {
    	List <DsModel> dsList = new ArrayList<DsModel>();
    	if(dsType.equals("NFS"))
    	{
    		dsList = getDsList("NFS");
    	}else if(dsType.equals("NFS41")) {
    		dsList = getDsList("NFS41");
    	}else if(dsType.equals("VVOL")) {
    		dsList = getDsList("VVOL");
    	}
    	
    	for(DsModel ds : dsList) {
    		if(ds.getDsName().equals(dsName)){  	                	 
    			return ds;                	 
            }                    
        }  
        return null;
    }
    
    
    public List<DsModel> getDsList() throws Exception {
        List<DsModel> dsList = new ArrayList<DsModel>();
        Map<String, DsModel> currentDsMap = getDsMap();
        for(DsModel ds : currentDsMap.values()) {
        	dsList.add(ds);
        }
        
        return dsList;
    }
    
    
    /**
     * Searches the cached map, so discovery runs here only if nothing has been cached yet.
     */
    public DsModel getDsByName(String dsName) throws Exception {
    	 List <DsModel> dsList = getDsList();
    	 for(DsModel ds : dsList) {
        	 if(ds.getDsName().equals(dsName)) {
        		 return ds;
        	 }
         }  
         return null;
    }
    
    
    /**
     * Rebuilds _dsMap from the datastores vCenter reports. It keeps only those that have at least
     * one remote NAS entry whose first entry matches a NAS known to NasStore. Any failure is
     * rethrown as a plain Exception carrying the original text, and _isDiscovering is cleared in
     * every case.
     */
    private Map<String, DsModel> discoverDatastores() throws Exception {
        
    	if (_isDiscovering) {
            return getDsMap();
        }
        
        synchronized (_dsLock) {
            _isDiscovering = true;
            // A fresh map replaces the old one, so datastores no longer reported drop out.
            _dsMap = new HashMap<String, DsModel>();

            try {
            	List<VsDatastore> allVsDSs = _vsUtil.getAllDatastores();
            	// Holds the servers already probed in this pass. The first datastore of each
            	// server calls isOnline(false) and every later one calls isOnline(true); for three
            	// datastores on one server, false is passed once and true twice.
            	List <String> checkedNasOnlineLiist = new ArrayList<String>();
            	for(VsDatastore vsDs : allVsDSs) {
            		List<VsRemoteNas> remoteNasList = vsDs.getRemoteNasList();

                    if (remoteNasList.size() == 0){
                    	continue;
                    }

                    VsRemoteNas remoteNas = remoteNasList.get(0);
                    NasModel nas = _nasStore.getNasByRemoteNas(remoteNas); 
                   
                    if (nas != null) {
	                    boolean isNasOnline;
	                    if(!checkedNasOnlineLiist.contains(nas.getServer())){
	                    	isNasOnline = nas.isOnline(false);
	                    	checkedNasOnlineLiist.add(nas.getServer());
	                    } else {
	                    	isNasOnline = nas.isOnline(true);
	                    }

                	    Object dsRef = _vimObjRefService.getReference(DATASTORE_TYPE, "QDatastore-" + vsDs.getUID(), null);
                	    String dsUid = _vimObjRefService.getUid(dsRef);

                	    String containerId = null;  
                	    String protocolEndpointNaa = null;
                	    // VVOL datastores get their container ID and protocol endpoint NAA from
                	    // the NAS, then the remote NAS list is cleared and read again. A failure
                	    // to take its first element is ignored.
                	    if(vsDs.getType() == VsUtil.DsType.VVOL){
                        	containerId = vsDs.getContainerID();  
                        	protocolEndpointNaa = nas.getProtocolEndpointNaa(containerId);
                        	vsDs.setProtocolEndpointNaa(protocolEndpointNaa);
                        	vsDs.setRemoteNasList(null);
                        	remoteNasList = vsDs.getRemoteNasList();
                        	try{
                        		remoteNas = remoteNasList.get(0);
                        	}catch(Exception e){
                        		//nothing
                        	}
                    	}	 
                	    DsModel ds = createDs(dsRef, vsDs, isNasOnline);
                	    // The VVOL values are copied onto the model here because createDs does not
                	    // set them.
                	    if(ds.getDsType().equals("VVOL")) {    	
                	    	ds.setContainerId(containerId); 
                	    	ds.setProtocolEndpointNaa(protocolEndpointNaa);
                	    }
                
                	    // The first FC partition disk name becomes the model's LUN NAA.
                	    if(ds.getDsType().equals("FC")) {
                	    	List<String> naas = vsDs.getFcPartitionDiskNames();
                	    	ds.setLunNaa(naas.get(0));
                	    }
                	   
                	    _dsMap.put(dsUid, ds);
            	    }
            	}
            } catch (Exception e) {
            	throw new Exception("Get Datastore Map from VMware failed: " + e.toString());
            } finally {
            	_isDiscovering = false;
            }

            return _dsMap;
        }
    }
 
    /**
     * Discovery fills _dsMap, then names and records are synced from it, then records missed by
     * discovery are added back as models if their NAS server is still registered. For example, a
     * record for a datastore on a registered NAS that vCenter no longer lists reappears as a model
     * holding only the fields the record supplies.
     */
    protected Map<String, DsModel> reload() throws Exception {
        synchronized (_dsLock) {
            try {
                discoverDatastores();
                
                UpdateAllDsName();
                
                for (DsRecord dsRecord : _dsRecordMap.values()) {
                    
                    // If this nas is created and this ds is not discovered in vCenter
                    if ((_nasStore.containsNas(dsRecord.getNasServer())) &&
                        !_dsMap.containsKey(dsRecord.getDsUid())) {
                        DsModel ds = createDs(dsRecord);
                        _dsMap.put(dsRecord.getDsUid(), ds);
                    }
                }
            } catch (Exception e) {
            	throw new Exception("Reload Datastore failed: " + e.toString());
            }

            return _dsMap;
        }
    }
    
    
    
    /**
     * Syncs records from the cached map. An existing record only has its name refreshed, while a
     * model with no record gets a new record of the class matching its type. Any exception is
     * printed and swallowed, so reload still completes.
     */
    private void updateDsRecordMap() {
    	try{
		    Map<String, DsModel> currentDsMap = getDsMap();
		    for(String dsUid : currentDsMap.keySet()) {
		    	
		    	if(_dsRecordMap.containsKey(dsUid)) {
		    		String dsModelName = currentDsMap.get(dsUid).getDsName();
		    		DsRecord dsRecord = _dsRecordMap.get(dsUid);
		    		// update the name of an existing record if it changed
		    		if(!dsModelName.equals(dsRecord.getDsName())) {
		    			dsRecord.setDsName(dsModelName);
		    		}
		    		continue;
		    	}
		    	  
		        DsRecord dsRecord = null;	      
		    	DsModel ds = currentDsMap.get(dsUid);
		    	String dsType = ds.getDsType();
		    	String dsName = ds.getDsName();
		    	String vsDsUid = ds.getVsDsUid();
		    	
		    	String nasServer = ds.getServer();      	
		    	if(dsType == "NFS" || dsType == "NFS41") {
		    		// The remote path is the NAS share path prefix followed by the datastore name,
		    		// so prefix "/p/" and name "vol1" give "/p/vol1", which getShareNameOnNas
		    		// later splits.
		    		String remotePath =  _nasStore.getNasByIp(nasServer).getSharePathPrefix()+ dsName;
		    		dsRecord = new NfsDsRecord(dsUid, vsDsUid, dsName, dsType, nasServer, remotePath);
		    	} else if (dsType == "iSCSI") {
		    		NasModel nas = _nasStore.getNasByIp(nasServer);
		    		String targetIqn = ds.getTargetIqn();
		    		// The port is stored as text taken from the NAS iSCSI port.
		    		String iscsiPort = Integer.toString(nas.getIscsiPort());
		    		
		    		dsRecord = new IscsiDsRecord(dsUid, vsDsUid, dsName, dsType, nasServer, targetIqn , iscsiPort);
		    	} else if (dsType == "VVOL") {
		    		NasModel nas = _nasStore.getNasByIp(nasServer);
		    		String targetIqn = ds.getTargetIqn();
		    		String containerId = ds.getContainerId();
		    		// The NAA is fetched again from the NAS rather than taken from the model.
		    		String protocolEndpointNaa = nas.getProtocolEndpointNaa(containerId);
		    		dsRecord = new VVolDsRecord(dsUid, vsDsUid, dsName, dsType, nasServer, targetIqn, containerId, protocolEndpointNaa);
		    	} else if (dsType == "FC") {
		    		NasModel nas = _nasStore.getNasByIp(nasServer);
		    		// The FC record also stores the NAS iSCSI port as its port value.
		    		String port = Integer.toString(nas.getIscsiPort());
		    		String lunNaa = currentDsMap.get(dsUid).getLunNaa();
		    		dsRecord = new FcDsRecord(dsUid, vsDsUid, dsName, dsType, nasServer, port, lunNaa);
		    	}
		    	
		    	_dsRecordMap.put(dsUid, dsRecord);
		    }
	    }catch(Exception e) {    	  
	    	e.printStackTrace();
	    }   
    }
  
    
    /**
     * Builds a model from a persisted record alone, regenerating the reference from the stored
     * vSphere UID. VVOL records must be VVolDsRecord instances for the casts to hold.
     */
    private DsModel createDs(DsRecord dsRecord) {	
   	   String dsName = dsRecord.getDsName();
   	   String dsType = dsRecord.getDsType();
   	   String nasServer = dsRecord.getNasServer();
   	   String vsDsUid = dsRecord.getVsDsUid();
   	   
       Object dsRef = _vimObjRefService.getReference(DATASTORE_TYPE, "QDatastore-" + vsDsUid, null);
       
       DsModel ds = new DsModel(dsName, dsType, nasServer, vsDsUid, dsRef);
       if(dsType.equals("VVOL")) {
    	   ds.setContainerId(((VVolDsRecord)dsRecord).getContainerId());
    	   ds.setProtocolEndpointNaa(((VVolDsRecord)dsRecord).getprotocolEndpointNaa());
       }  
       return ds;
    }
    

    /**
     * Fills a model from live vSphere data. The server is the preferred iSCSI target for VVOL and
     * iSCSI, the NAS that owns the first LUN NAA for FC, and otherwise the first remote host.
     */
    private DsModel createDs(Object dsRef, VsDatastore vsDs, boolean isNasOnline) throws Exception {
        DsModel ds = new DsModel();
        ds.setVsDsUid(vsDs.getUID());
        ds.setDsReference(dsRef);
        ds.setDsName(vsDs.getName());

        ds.setDsType(vsDs);
       
        if(ds.getDsType().equals("VVOL") || ds.getDsType().equals("iSCSI")) { 	
    		ds.setTargetIqn(vsDs.getRemoteNasList());   
    		VsRemoteIscsi preferedTarget = vsDs.getPreferedTarget();
    		if(preferedTarget != null) {
    			ds.setServer(preferedTarget.getRemoteHost());
    		} else {
    			ds.setServer(vsDs.getRemoteNasList().get(0).getRemoteHost()); 
    		}   		
    	} else if (ds.getDsType().equals("FC")) {
    		String naa = ((VsRemoteFc) vsDs.getRemoteNasList().get(0)).getLunNaa();
    		NasModel nas = _nasStore.getNasByLunNaa(naa);
    		ds.setServer(nas.server);
    	} else {
    		ds.setServer(vsDs.getRemoteNasList().get(0).getRemoteHost());
        }
        				
        StringBuilder sb  = new StringBuilder();
    	String delim = "";
	    for (VsRemoteNas remoteNas : vsDs.getRemoteNasList()) {
	    	String ip = null;

	    	if (remoteNas instanceof VsRemoteFc) {
	    		String naa = ((VsRemoteFc) remoteNas).getLunNaa();
	    		ip = _nasStore.getNasByLunNaa(naa).getServer();
	    	} else {
	    		ip = remoteNas.getRemoteHost();
	    	}
	
	        if(!(", " + sb + ", ").contains(", " + ip + ", ")){
	        	sb.append(delim).append(ip);
	        	delim = ", ";
	        }
	    }
	    ds.setServerIpStr(sb.toString());
        ds.setConnectedStatus(vsDs.isAccessible(), isNasOnline, vsDs.isMounted());
        ds.setCapacity(vsDs.getTotalCapacity());
        ds.setFreeSize(vsDs.getFreeCapacity(), vsDs.getTotalCapacity());
        ds.setConnectedHostCnt(vsDs.getMountedHostList().size());
        ds.setConnectedVmCnt(vsDs.getPowerOnVirtualMachineNum());
        // The total VM count adds connected and disconnected VMs, so 3 and 2 give 5.
        ds.setTotalVmCnt(vsDs.getConnectedVirtualMachineList().size() + vsDs.getDisconnectedVirtualMachineList().size());
        ds.setIsRemovable(vsDs.isAccessible(), vsDs.getType(), vsDs.getUnmountedHostList().isEmpty());
   
        // QoS values are optional, and any failure in looking them up leaves those fields unset
        // here.
        try {
            // Add QoS Data
            QoSModel qos = _qosStore.getQoSByDsUid(vsDs.getUID());
            ds.setStorageIoControl(qos.getQoSSIOCEnable());
            ds.setIoMax(qos.getIOMax());
            ds.setIoMin(qos.getIOMin());
        } catch (Exception e) {
            //do nothing
        } catch (Throwable e) {
        	//do nothing
    	}
        return ds;
    }
  
    
    /**
     * Renames every cached model whose vSphere UID matches vsDs. Errors are swallowed, so a failed
     * lookup leaves the names unchanged.
     */
    public void updateDsName(VsDatastore vsDs) {
		try{
			vsDs.getSummary();
			String vsDsUid = vsDs.getUID();
			Map<String, DsModel> dsMap = getDsMap();
			for(Map.Entry<String, DsModel> dsEntry : dsMap.entrySet()) {
				DsModel dsModel = dsEntry.getValue();
				String dsModelUid = dsModel.getVsDsUid();
				if(dsModelUid.equals(vsDsUid)) {
					dsModel.setDsName(vsDs.getName());
				}
			}
		} catch (Exception e) {
			
		}
    }
    
    /**
     * Applies current vSphere names to the cached models, then syncs records so their names
     * follow.
     */
    public void UpdateAllDsName() {
    	List <VsDatastore> dsList = _vsUtil.getAllDatastores();		
    	for(VsDatastore ds : dsList) {
    		updateDsName(ds);
    	}
    	
    	updateDsRecordMap();
    }
    

    /**
     * Matches the argument against each NFS record's vSphere UID, not the store key, and returns
     * "ds" plus the last path segment, so "/p/vol1" gives "dsvol1". Non-NFS or unknown datastores
     * give null.
     */
    public String getShareNameOnNas(String dsUID) {
    	for(DsRecord dsRecord : _dsRecordMap.values()) {
    		if (dsRecord instanceof NfsDsRecord) {
    			NfsDsRecord nfsDs = (NfsDsRecord) dsRecord;
    			if (nfsDs.getVsDsUid().equals(dsUID)) {
    				String[] pathTokens = nfsDs.getRemotePath().split("/");
    				return "ds" + pathTokens[pathTokens.length - 1];
    			}
    		}
    	}

    	return null;
    }
}
