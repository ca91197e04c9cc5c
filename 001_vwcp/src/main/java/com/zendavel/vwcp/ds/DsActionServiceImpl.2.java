package com.zendavel.vwcp.ds;

import com.zendavel.qapi.client.QRemoteApiClient;
import com.zendavel.vsclient.util.vsphere.VsDatastore;
import com.zendavel.vsclient.util.vsphere.VsHostSystem;
import com.zendavel.vsclient.util.vsphere.VsTask;
import com.zendavel.vsclient.util.vsphere.VsUtil;
import com.zendavel.vwcp.nas.NasModel;
import com.zendavel.vwcp.util.ThreadUtil;
import com.zendavel.vwcp.util.VSphereUtil;
import com.vmware.vim25.HostInternetScsiHba;
import com.vmware.vim25.ManagedObjectReference;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.xmlrpc.XmlRpcException;

public class DsActionServiceImpl implements DsActionService {
	
	private final ChapStore _chapStore;
    private final VSphereUtil _vsUtil;
	private VsTask _task;
    
	/**
	 * Connects every host in the creation info to the iSCSI target and creates the vVol datastore
	 * from containerId. Returns false instead of throwing. Any exception, including a containerId
	 * shorter than 16 characters or an empty path list, ends in the outer catch.
	 */
	private boolean _connectVvolDs(DsCreationInfo ds, int remotePort, String baseTargetIqn, Boolean isAluaEnable, String containerId) {
    	try {
        	int maxRetryTimes = 20;
        	String serverGuid = _vsUtil.getVimObjRefService().getServerGuid(ds.uiResourceRef);
        	final VsUtil vsUtil = _vsUtil.getVsUtil(serverGuid);
    		final List<String []> iqnList = new ArrayList<>();

        	// With ALUA, each enabled data port gets its own target IQN, "<baseTargetIqn>.<slot>".
        	// Without ALUA, only the first port is used with the base IQN.
        	if (isAluaEnable) {
        		for(String nasPortStr : ds.nasPorts){
        			// The result holds slot, IPv4 and IPv6 at indexes 0, 1 and 2. An empty list
        			// means the port has no match, and the whole connection fails.
        			List<String> matchResultList = matchEnabledDataPorts(nasPortStr);
        			if (matchResultList.size() == 0) return false;
        			String slot = matchResultList.get(0); 
        			String ipv4 = matchResultList.get(1);
        			String ipv6 = matchResultList.get(2);
        			String targetIqn = String.format("%s.%s", baseTargetIqn, slot);
        			// Each address yields one [address, targetIqn] pair, so a port adds zero, one
        			// or two entries to iqnList.
        			if (ipv4 != "") {
        				String[] iqn = new String[2];
        				iqn[0] = ipv4;
        				iqn[1] = targetIqn;
        				iqnList.add(iqn);
					}
        			if (ipv6 != "") {
        				String[] iqn = new String[2];
        				iqn[0] = ipv6;
        				iqn[1] = targetIqn;
        				iqnList.add(iqn);
					}
        		}
        		
        	} else {
        		String nasPort = ds.nasPorts.get(0);
        		List<String> matchResultList = matchEnabledDataPorts(nasPort);
        		if (matchResultList.size() == 0) return false;
        		String ipv4 = matchResultList.get(1);
        		String ipv6 = matchResultList.get(2);
    			if (ipv4 != "") {
    				String[] iqn = new String[2];
    				iqn[0] = ipv4;
    				iqn[1] = baseTargetIqn;
    				iqnList.add(iqn);
				}
    			if (ipv6 != "") {
    				String[] iqn = new String[2];
    				iqn[0] = ipv6;
    				iqn[1] = baseTargetIqn;
    				iqnList.add(iqn);
				}
        	}
        	
        	// Throws when no port produced an address. The outer catch then returns false.
        	final String firstTargetIqn = iqnList.get(0)[1];

	        // Build the Managed Object Reference of the current object
	        final ManagedObjectReference mor = new ManagedObjectReference();
			String morType = _vsUtil.getVimObjRefService().getResourceObjectType(ds.uiResourceRef);			
	        mor.setType(morType);
	        mor.setValue(_vsUtil.getVimObjRefService().getValue(ds.uiResourceRef));
	        
	        // If the current object is an ESXi host
	        if (morType.equals("HostSystem")) {
		        // Retrieve the HostSystem Managed Object Reference from its ObjectID string
	        	VsHostSystem hs = vsUtil.createHostSystem(mor);	        	
                
            	// We have special routine to create VVOL iSCSI datastore
	        		Object hbaObj = ds.hbaIscsiNames.get(0);
					@SuppressWarnings("unchecked")
					Map<String,Object> hba = (Map<String, Object>) hbaObj;
	        		String initiatiorIqn = (String) hba.get("hba");		        	

	        		boolean setMultipathPolicyFixed = true;
	        		boolean firstPath = true;
		        	for (String [] iqn : iqnList) {
						String targetIqn = iqn[1];
						String remoteServer = iqn[0];
			        	hs.addInternetScsiStaticTargets(remoteServer, remotePort, targetIqn, initiatiorIqn);
						// Only the first path waits for the HBA rescan to show an active path.
						// Later paths are added on the assumption that the session already exists.
						if (firstPath) {
							if (!_vsUtil._rescanHbaUntilPathActive(hs, remoteServer, targetIqn, initiatiorIqn)) return false;
							else firstPath = false;
						}

						try {
					        String naa = hs.getNaaByTarget(remoteServer, targetIqn);
					        boolean isScsiLunAttached = hs.isScsiLunAttached(naa);
					        if (!isScsiLunAttached) {
					        	hs.attachScsiLun(naa);
					        	hs.rescanVmfs();
					        }        	
						} catch (Exception e) {
							// A path whose NAA can't be found or attached is skipped. Its static
							// target stays added, and the multipath step is left for a later path.
							continue; // skip this path if its SCSI disk can't be resolved
						}

						// The Fixed multipath policy is set once, after the first path whose LUN
						// resolves. The preferred path is always built from the first iqnList
						// entry's address and the first target IQN.
						if (setMultipathPolicyFixed) {
							String ipv4 = (String) iqnList.get(0)[0];
					        String lunId = hs.GetLunId(ipv4, firstTargetIqn);
					        String preferPathName = hs.GetIscsiPathName(ipv4, firstTargetIqn);
					
					        if (lunId == null || preferPathName == null) return false;
					
					        hs.SetMultipathInfoLogicalUnitPolicyToFix(lunId, preferPathName);
					        setMultipathPolicyFixed = false;							
						}
		        	}
		        	
		        	// Double confirm again
		        	hs.rescanHba(hs.getIscsiHba(initiatiorIqn).getDevice());
	        		ManagedObjectReference dsMor = null;
		        	
		        	// Get the VVOL container id
		        	int retryCount = 0;
		        	// Up to 20 attempts, each after a 3 s sleep and a VMFS rescan. That is at
		        	// least 60 s before giving up and removing the static targets.
		        	while (retryCount < maxRetryTimes && dsMor == null) {
		        		Thread.sleep(3000);
		        		// Wait for the vVol storage containerId becomes available
		        		hs.rescanVmfs();	        		
		        		// Create a datastore for a vVol storage container
		        		String storageContainerId = String.format("vvol:%s-%s", containerId.substring(0, 16), containerId.substring(16));
		        		// If the vVol container is not fully initialized, dsMor might be null
		        		dsMor = hs.createVvolDatastore(ds.dsName, storageContainerId);
		        		retryCount++;
		        	}
					
		        	if (dsMor == null) {
	        			for (String [] iqn : iqnList) {
		        			String targetIqn = iqn[1];
		        			String remoteServer = iqn[0];
	        				hs.removeInternetScsiStaticTargets(remoteServer, remotePort, targetIqn, initiatiorIqn);
	        			}
		        		return false;
	        		}

	        	return true;	        		
        	}	     

        	final Object mutex = new Object();
        	final StringBuffer isDsCreated = new StringBuffer("");	

            boolean rtn = new ThreadUtil<String>().WaitForProcesses(ds.hsMorValues, new ThreadUtil.ProcessStartWithOneParams<String>(){
				@Override
				public boolean run(String hsMorValue) {
					// Retrieve the HostSystem Managed Object Reference from its ObjectID string
		        	ManagedObjectReference hmor = new ManagedObjectReference();
		        	hmor.setType("HostSystem");
		        	hmor.setValue(hsMorValue);
		        	VsHostSystem hs = vsUtil.createHostSystem(hmor);
		        	
	            	String hsName = hs.getName();
	            	Map<String, Object> iScsiHba = null;
	            	// Entries are matched to hosts by the "hs" name. A host with no entry fails
	            	// its worker without adding any targets.
	            	for (Object hbaObj : ds.hbaIscsiNames) {
	            		@SuppressWarnings("unchecked")
						Map<String,Object> hba = (Map<String, Object>) hbaObj;
	            		String hbaHsName = (String) hba.get("hs");
	            		if (hbaHsName.equals(hsName)) {
	            			iScsiHba = hba;
	            			break;
	            		}
	            	}
	            	
	            	if (iScsiHba == null) return false;
	            	        
	            	try {
	            		String initiatiorIqn = (String) iScsiHba.get("hba");	            		
	            		
			        	boolean setMultipathPolicyFixed = true;
	            		boolean firstPath = true;
	            		for (String [] iqn : iqnList) {
	            			String targetIqn = iqn[1];
	            			String remoteServer = iqn[0];
	            			hs.addInternetScsiStaticTargets(remoteServer, remotePort, targetIqn, initiatiorIqn);
	            			if (firstPath) {
	            				if (!_vsUtil._rescanHbaUntilPathActive(hs, remoteServer, targetIqn, initiatiorIqn)) return false;
	            				else firstPath = false;
	            			}
	            			
		            		try {
		            	        String naa = hs.getNaaByTarget(remoteServer, targetIqn);
		            	        boolean isScsiLunAttached = hs.isScsiLunAttached(naa);
		            	        if (!isScsiLunAttached) {
		            	        	hs.attachScsiLun(naa);
		            	        	hs.rescanVmfs();
		            	        }        	
		            		} catch (Exception e) {
		            			continue; // skip this path if its SCSI disk can't be resolved
		            		}
			            	
			            	if (setMultipathPolicyFixed) {
			            		String ipv4 = (String) iqnList.get(0)[0];
			                    String lunId = hs.GetLunId(ipv4, firstTargetIqn);
			                    String preferPathName = hs.GetIscsiPathName(ipv4, firstTargetIqn);
			            
			                    if (lunId == null || preferPathName == null) return false;
			            
			                    hs.SetMultipathInfoLogicalUnitPolicyToFix(lunId, preferPathName);
			                    setMultipathPolicyFixed = false;
			            	}
	            		}
			        	
			        	// Double confirm again
			        	hs.rescanHba(hs.getIscsiHba(initiatiorIqn).getDevice());
			        	ManagedObjectReference dsMor = null;
			        	
		            	int retryCount = 0;
		            	// Unlike the single-host loop, this one has no dsMor test. A success
		            	// leaves through the return inside the synchronized block, and retryCount
		            	// only moves on a null result.
		            	while (retryCount < maxRetryTimes) {
		            		Thread.sleep(3000);
		            		
		            		// Wait for the vVol storage containerId becomes available		
		            		hs.rescanVmfs();	            		
		            		// Serializes createVvolDatastore across the per-host workers, so only
		            		// one host tries to create the datastore at a time.
		            		synchronized (mutex) {
			            		// Create a datastore for a vVol storage container
			            		String storageContainerId = String.format("vvol:%s-%s", containerId.substring(0, 16), containerId.substring(16));
			            		dsMor = hs.createVvolDatastore(ds.dsName, storageContainerId);		            		

			            		// If the vVol container is not fully initialized, dsMor might be null
			            		if (dsMor != null) {
		            				isDsCreated.append(true);
			            			return true;
			            		}
			            		retryCount++;
		            		}		            		
		            	}
		            	
	            		// clean up iscsi static targets
	            		for (String [] iqn : iqnList) {
	            			String targetIqn = iqn[1];
	            			String remoteServer = iqn[0];
	            			hs.removeInternetScsiStaticTargets(remoteServer, remotePort, targetIqn, initiatiorIqn);
	            		}
	            		return false;
	            	} catch (Exception e) {
	            		e.printStackTrace();
	            		return false;
	            	}
				}            	
            });
            
            // On failure the static targets are removed from every host in hsMorValues, whether or
            // not that host's own worker succeeded. Errors on one host don't stop cleanup on the
            // rest.
            if (!rtn) {
            	// On failure, remove the iSCSI static targets from every host
            	for (String hsMorVal : ds.hsMorValues) {
	            	try {
	            		ManagedObjectReference hmor = new ManagedObjectReference();
	                	hmor.setType("HostSystem");
	                	hmor.setValue(hsMorVal);
	                	VsHostSystem hs = vsUtil.createHostSystem(hmor);	            	
		            	String hsName = hs.getName();
		            	Map<String, Object> iScsiHba = null;
		            	for (Object hbaObj : ds.hbaIscsiNames) {
		            		@SuppressWarnings("unchecked")
							Map<String,Object> hba = (Map<String, Object>) hbaObj;
		            		String hbaHsName = (String) hba.get("hs");
		            		if (hbaHsName.equals(hsName)) {
		            			iScsiHba = hba;
		            			break;
		            		}
		            	}
		            	
		            	if (iScsiHba != null) {
		            		String initiatiorIqn = (String) iScsiHba.get("hba");
		            		for (String [] iqn : iqnList) {
		            			String targetIqn = iqn[1];
		            			String remoteServer = iqn[0];
		            			hs.removeInternetScsiStaticTargets(remoteServer, remotePort, targetIqn, initiatiorIqn);
		            		}
		    	    	}	            		
	            	} catch (Exception e) {
	            		e.printStackTrace();
	            	}
            	}
            }
            
            return rtn;	            	
        } catch (Exception e) {
        	// Every failure is reported as false, with no exception passed to the caller.
        	return false;
        }  	
    }
	
	/**
	 * Matches the name exactly, case included, against each volume's "volLabel". Any failure,
	 * including a null name, is rethrown as a generic exception without the original cause.
	 */
	private boolean _isVolumeDuplicate(String vName, QRemoteApiClient client) throws Exception {
		try {
			Map<String,Object> volInfo = client.getVolsInfo(new Object[]{0});
			@SuppressWarnings("unchecked")
			Map<String, Object> vols = (Map<String, Object>) volInfo.get("volsInfo");
				
			for(Map.Entry<String, Object> volEntry : vols.entrySet()){
				String key = volEntry.getKey();
				@SuppressWarnings("unchecked")
				Map<String, Object> vol = (Map<String, Object>) vols.get(key);
				String volName = (String) vol.get("volLabel");
				if (vName.equals(volName)) return true;
			}
		} catch (Exception e) {
			throw new Exception("_isVolumnDuplicate failed");
		}

		return false;    	
	}

	@SuppressWarnings("unchecked")
	private Boolean _createIscsiDs(NasModel nas, DsCreationInfo ds) throws Exception {
        // Init
        String errorMsg = "some operations failed";
        // errorMsg holds the description of the last failed step, so the catch blocks can report
        // it on the task.
        int targetIndex = -1;
        int lunIndex = -1;
        int iSCSIPort = -1;
        
    	QRemoteApiClient client = nas.getQRemoteApiClient();
    	try {
            // Validate the Datastore name
            _vsUtil.setVsTask(_task, 5, "Validating the datastore name");
            if (_vsUtil.isDsNameDuplicate(ds.dsName, ds)) {
                _vsUtil.setVsTask(_task, -1, "the datastore name is duplicated");
                errorMsg = "the datastore name is duplicated in target object";
		    	throw new Exception("CreateIscsiDs fails");
            }
    		
            // Get a unique LUN name
            _vsUtil.setVsTask(_task, 10, "Validating the LUN name");
            // The candidate name is "ds" plus the datastore name, so "Vol1" is checked as
            // "dsVol1".
            String lunName = _getUniLunName("ds"+ds.dsName, client);
            
            // Create target
            _vsUtil.setVsTask(_task, 20, "Create new target");
            if (lunName == "") {
                _vsUtil.setVsTask(_task, -1, "the LUN name is duplicated");
                errorMsg = "the LUN name is duplicated";
		    	throw new Exception("CreateIscsiDs_createLun fails");            	
            }
            
            targetIndex = _createIscsiTarget(lunName.toLowerCase(), nas, client, ds);
            // Retries once, with a unique name derived from the first one. A second failure aborts
            // before any LUN exists.
            if (targetIndex < 0) {
            	// Retry once with another unique name
            	lunName = _getUniLunName(lunName, client);
	            targetIndex = _createIscsiTarget(lunName.toLowerCase(), nas, client, ds);
	            if (targetIndex < 0) {
	                _vsUtil.setVsTask(_task, -1, "Fail to create iSCSI Target");
	                errorMsg = "Fail to create iSCSI Target";
			    	throw new Exception("CreateIscsiDs_createTarget fails");
	            }
            }

            // Build the base target IQN
            _vsUtil.setVsTask(_task, 30, "Get target IQN");
            String targetIqnPrefix = nas.getTargetIqnPrefix();
            String targetIqnPostfix = nas.getTargetIqnPostfix();
            // Built from the lower-cased LUN name, the same form passed to _createIscsiTarget. For
            // example, "dsVol1" gives prefix + "dsvol1" + postfix.
            String baseTargetIqn = targetIqnPrefix + lunName.toLowerCase() + targetIqnPostfix;
            nas.setTargetIqn(baseTargetIqn);
            
            // Create iSCSI LUN
            _vsUtil.setVsTask(_task, 40, "Create new LUN and map to target");
            lunIndex = _createIscsiLun(lunName, targetIndex, nas, client, ds);
            if (lunIndex < 0) {
                _vsUtil.setVsTask(_task, -1, "Fail to create Lun");
                errorMsg = "Fail to create Lun";
		    	throw new Exception("CreateIscsiDs_createLun fails");
            }
            
            // Wait until the LUN is ready
            int retryCount = 0;
            Map<String,Object> returnOfGetLunInfo; 
            // Polls every 2 s, up to 20 times (about 40 s), until both resultCode >= 0 and
            // lunStatus >= 1. After the last try it carries on whether or not the LUN is ready.
            do {
            	Thread.sleep(2000);
            	returnOfGetLunInfo = client.getLunInfo(lunIndex, false);
            } while (((int)returnOfGetLunInfo.get("resultCode") < 0 || (int)returnOfGetLunInfo.get("lunStatus") < 1) && ++retryCount < 20);            
            
            // Change QoS
            if(nas.getQosStatus() == 1){
            	Boolean createQoSPolicyResult = _createQoSPolicy(lunName, ds.priority, ds.ioType, ds.ioMax, ds.ioMin, ds.ioBurst, ds.ioBurstTime, client);
            	if(createQoSPolicyResult) {
    		        _createQoSGroup(lunName, ds.poolId, "lun", lunName, lunName, client);
            	}
            }            
            
            // The key names and the Integer type of "chap" and "mChap" must match what
            // _addIscsiACL reads, because its (int) casts fail on null or non-Integer values.
            Map<String, Object> chapInfo = new HashMap<>();
            chapInfo.put("chap", ds.chap);
            chapInfo.put("chapName", ds.chapName);
            chapInfo.put("chapSecret", ds.chapSecret);
            chapInfo.put("mChap", ds.mutualChap);
            chapInfo.put("mChapName", ds.mutualChapName);
            chapInfo.put("mChapSecret", ds.mutualChapSecret);

            // Modify ACL
            if (nas.getBIscsiSecurity()) {
                _vsUtil.setVsTask(_task, 60, "Get initiators IQN");
                // Initiator IQNs come from the creation info
                List<String> initiatiorIqnList = new ArrayList<>();
                // Security mode needs at least the list of initiator entries. Each entry's "hba"
                // value becomes one ACL entry on the target.
                if (ds.hbaIscsiNames == null) {
                	_vsUtil.setVsTask(_task, -1, "Fail to get InitiatiorIqn");
                    errorMsg = "Fail to get InitiatiorIqn";
		            throw new Exception("CreateIscsiDs: getInitiatiorIqn fails.");
                }
                
                for (Object hbaObj : ds.hbaIscsiNames) {
                	Map<String,Object> hba = (Map<String, Object>) hbaObj;
                	initiatiorIqnList.add((String) hba.get("hba"));
                }
                
                _vsUtil.setVsTask(_task, 80, "Modify iSCSI target initiators");

                for (String initiatiorIqn : initiatiorIqnList) {
                	_addIscsiACL(client, nas, targetIndex, initiatiorIqn, chapInfo);
                }
            }
            
            // Wait IET to retrieve the information
            Thread.sleep(3000);
            
            Boolean isALUAEnable = _isAluaEnable(client);
            
            // Get iSCSI port
            iSCSIPort = nas.getIscsiPort();
            
            // Any value outside the TCP port range 1–65535 is treated as a failure to read the
            // port.
            if ((iSCSIPort < 1) || (iSCSIPort > 65535)) {
                _vsUtil.setVsTask(_task, -1, "Fail to get iSCSI port");
                errorMsg = "Fail to get iSCSI port";
		    	throw new Exception("CreateIscsiDs_getIscsiPort fails");
            }
		
            // Connect the datastore (Connection to remote host)
            Boolean result = _connectIscsiDs(ds, iSCSIPort, baseTargetIqn, isALUAEnable, chapInfo);
            // A failed connection deletes the target and the LUN here and returns false, without
            // throwing.
            if (result) {
            	_vsUtil.setVsTask(_task, 100);
            } else {
            	_vsUtil.setVsTask(_task, -1, "Fail to connect to Ds");
            	client.deleteTarget(targetIndex);
				client.deleteIscsiLun(lunIndex);
            }
            
            return result;
    	} catch (XmlRpcException e) {
            _vsUtil.setVsTask(_task, -1, errorMsg);
            // Both indexes start at -1. Rollback runs only when the target and the LUN were both
            // created.
            if (targetIndex > 0 && lunIndex > 0) {
            	// Remove the target and the LUN
            	client.deleteTarget(targetIndex);
            	client.deleteIscsiLun(lunIndex);
            }
            throw new Exception("Create iSCSI Datastore failed: Got a XmlRpcException. " + e.toString());
    	} catch (Exception e) {
            _vsUtil.setVsTask(_task, -1, errorMsg);
            if (targetIndex > 0 && lunIndex > 0) {
	            // Remove the target and the LUN
	            client.deleteTarget(targetIndex);
	        	client.deleteIscsiLun(lunIndex);
            }
            throw new Exception("Create iSCSI Datastore failed: " + e.toString());
        }
    }

	@SuppressWarnings("unchecked")
	private boolean _changeChapProperty(QRemoteApiClient client, NasModel nas, Object unRef, String dsMor, String targetIqn, String initiatorIqn, Map<String, Object> chapInfo, VsDatastore ds) throws Exception {
		try {
    		List<VsHostSystem> hsList = ds.getUnmountedHostList();
    		
		   	for (VsHostSystem hs : hsList) {
	            // Detach scsi lun
	            hs.detachScsiLun(ds);
		   	}
		    	
       		if(!_vsUtil.removeIscsiTarget(unRef, dsMor)) return false;
            
			// Change ACL modify target lun auth
		    int chap = (int)chapInfo.get("chap");
		    String chapName = (String)chapInfo.get("chapName");
		    String chapSecret = (String)chapInfo.get("chapSecret");
		    int mutualChap = (int)chapInfo.get("mChap");
		    String mutualChapName = (String)chapInfo.get("mChapName");
		    String mutualChapSecret = (String)chapInfo.get("mChapSecret");
		    String dsName = (String)chapInfo.get("dsName");

			ChapModel chapModel = new ChapModel(dsName, chap, chapName, chapSecret, mutualChap, mutualChapName, mutualChapSecret);
			// The settings are stored before any target is edited, so a later failure leaves the
			// store already updated.
			_chapStore.upDateChap(chapModel);
			
	       	for (VsHostSystem hs : hsList) {
		    	List<String> hbaList = new ArrayList<>();
		    		
		    	for (HostInternetScsiHba hba : hs.getIscsiHbaList()) {
		    		// Unbound HBAs are left out and get no ACL entry.
		    		if (hba.getStatus().equals("unbound")) continue;
		    		hbaList.add(hba.getIScsiName());
		    	}
		    		
		    	for (String hba : hbaList) {
		    	    Map<String,Object> Result = client.editTargetInit(targetIqn, hba, chap,
		    	    		chapName, chapSecret, mutualChap, mutualChapName, mutualChapSecret);
		    		
		    	    int resultCode = (int)Result.get("resultCode");
		    	    if (resultCode < 0) {
		    	    	String resultMsg = (String)Result.get("resultMessage");
		                // This exception is caught below and rethrown as "Change iSCSI ACL
		                // failed".
		                _vsUtil.setVsTask(_task, -1);
		                throw new Exception("CreateIscsiDs_addTargetInit fails: " + resultMsg);
		    	    }
		    			
		    	    // Wait IET to retrieve the information
		    	    Thread.sleep(2000);
		    		   	
		    	    if(!_addStaticTarget(client, hs, ds, hba, chapInfo)) return false;
		    	}

             	boolean isScsiLunAttached = hs.isScsiLunAttached(ds);
             	try {
             		if (!isScsiLunAttached) {
             			hs.attachScsiLun(ds);
             			hs.rescanVmfs(); 
             		}	            			
             	} catch (Exception e) {
             		// An attach failure returns false instead of throwing, unlike the edit
             		// failures above.
             		return false;
             	}
	       	}
	       	
			return true;
		} catch (Exception e) {
			throw new Exception("Change iSCSI ACL failed: " + e.toString());
		}	
    }
	
    /**
     * Adds the initiator with CHAP and mutual CHAP both off (0 and empty strings).
     */
    private void _addIscsiACL(QRemoteApiClient client, NasModel nas, String targetIqn, String initiatorIqn) throws Exception {
        Map<String, Object> chapInfo = new HashMap<>();
        chapInfo.put("chap", 0);
        chapInfo.put("chapName", "");
        chapInfo.put("chapSecret", "");
        chapInfo.put("mChap", 0);
        chapInfo.put("mChapName", "");
        chapInfo.put("mChapSecret", "");

    	_addIscsiACL(client, nas, targetIqn, initiatorIqn, chapInfo);
    }

    private void _addIscsiACL(QRemoteApiClient client, NasModel nas, String targetIqn, String initiatorIqn, Map<String, Object> chapInfo) throws Exception {
    	try {
            // Modify ACL
            if (nas.getBIscsiSecurity()) {
        	    // Add initiatior IQN to the target
        	    Map<String,Object> Result = client.addTargetInit(targetIqn, initiatorIqn, (int)chapInfo.get("chap"),
        	    		(String)chapInfo.get("chapName"), (String)chapInfo.get("chapSecret"),
        	    		(int)chapInfo.get("mChap"), (String)chapInfo.get("mChapName"), (String)chapInfo.get("mChapSecret"));
    	        int resultCode = (int)Result.get("resultCode");
    	        if (resultCode < 0) {
    	        	String resultMsg = (String)Result.get("resultMessage");
    	            _vsUtil.setVsTask(_task, -1);
    	            throw new Exception("CreateIscsiDs_addTargetInit fails: " + resultMsg);
    	        }
    			
    	        // Wait IET to retrieve the information
            	Thread.sleep(2000);
            }
    	} catch (Exception e) {
			throw new Exception("Connect Datastore: Add iSCSI ACL failed: " + e.toString());
    	}
    }

    /**
     * Same CHAP-off defaults as the IQN overload, keyed by target index instead.
     */
    private void _addIscsiACL(QRemoteApiClient client, NasModel nas, int targetIndex, String initiatiorIqn) throws Exception {
        Map<String, Object> chapInfo = new HashMap<>();
        chapInfo.put("chap", 0);
        chapInfo.put("chapName", "");
        chapInfo.put("chapSecret", "");
        chapInfo.put("mChap", 0);
        chapInfo.put("mChapName", "");
        chapInfo.put("mChapSecret", "");

    	_addIscsiACL(client, nas, targetIndex, initiatiorIqn, chapInfo);
    }
}
