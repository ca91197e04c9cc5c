/*
 * Watches vCenter's event history through a property collector on a background thread and
 * recomputes NAS QoS policies when VMs on NAS-backed datastores are created, powered on or off,
 * reconfigured, migrated or relocated. start launches one VmEventInfo thread, which registers a
 * filter on the event history collector, loops on waitForUpdates and hands each event to
 * handleEvent. For datastores whose QoSModel has SIOC enabled, handleEvent either writes the
 * stored limit and shares into a new VM's first disk, or sums the limits and shares of the first
 * disk of every powered-on VM on the datastore and writes them to the NAS policy. A flag keeps
 * repeated start calls from creating more threads.
 */
package com.zendavel.vwcp.vm;

import com.zendavel.qapi.client.QRemoteApiClient;
import com.zendavel.vsclient.util.vsphere.VsDatastore;
import com.zendavel.vsclient.util.vsphere.VsEvent;
import com.zendavel.vsclient.util.vsphere.VsRemoteNas;
import com.zendavel.vsclient.util.vsphere.VsUtil;
import com.zendavel.vsclient.util.vsphere.VsVirtualMachine;
import com.zendavel.vwcp.db.DatabaseCtrl;
import com.zendavel.vwcp.ds.DsStore;
import com.zendavel.vwcp.ds.QoSModel;
import com.zendavel.vwcp.ds.QoSStore;
import com.zendavel.vwcp.nas.NasModel;
import com.zendavel.vwcp.nas.NasStore;
import com.zendavel.vwcp.util.VSphereUtil;
import com.vmware.vim25.DatastoreEventArgument;
import com.vmware.vim25.Event;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.ObjectUpdate;
import com.vmware.vim25.PropertyChange;
import com.vmware.vim25.PropertyFilterSpec;
import com.vmware.vim25.PropertyFilterUpdate;
import com.vmware.vim25.SharesInfo;
import com.vmware.vim25.SharesLevel;
import com.vmware.vim25.StorageIOAllocationInfo;
import com.vmware.vim25.UpdateSet;
import com.vmware.vim25.VirtualDevice;
import com.vmware.vim25.VirtualDeviceConfigSpec;
import com.vmware.vim25.VirtualDeviceConfigSpecOperation;
import com.vmware.vim25.VirtualDisk;
import com.vmware.vim25.VirtualHardware;
import com.vmware.vim25.VirtualMachineConfigSpec;
import com.vmware.vim25.VmMigratedEvent;
import com.vmware.vim25.VmRelocatedEvent;
import com.vmware.vise.vim.data.VimObjectReferenceService;

import java.util.List;
import java.util.Map;

/**
 * It collects new event history in vCenter server and it processes it. 
 */
public class VmEventCollector {
	/**
	 * Set by the first start call and never cleared, so later start calls do nothing.
	 */
	private boolean collectThreadAlreadyCreate = false;
	
	/* Constructor */
	public VmEventCollector(final VimObjectReferenceService vimObjReferenceService,
		final VSphereUtil vsUtil, final NasStore nasStore, DsStore dsStore, final QoSStore qosStore) {
		_vimObjRefService = vimObjReferenceService;
		_vsUtil = vsUtil;
		_nasStore = nasStore;
		_dsStore = dsStore;
		_qosStore = qosStore;
	}
	
	/**
	 * Both lifecycle hooks are empty; the collector thread is started only by start.
	 */
	public void init() {
		
	}
	
	public void destroy() {
	}
	
	/**
	* Start processing events of VCSA for QoS setting
	*/
	public void start() {
		if (!this.collectThreadAlreadyCreate) {
			// The VmEventInfo constructor registers the event filter and only prints its failures,
			// so the thread is started even when registration failed.
			_vmEventInfo = new VmEventInfo();
			_vmEventInfo.start();
			this.collectThreadAlreadyCreate = true;
		}
	}
	
	
	private final VimObjectReferenceService _vimObjRefService;
	private final VSphereUtil _vsUtil;
	private final NasStore _nasStore;
	/**
	 * Not final because handleEvent replaces it with the database's store on every event.
	 */
	private DsStore _dsStore;
	private final QoSStore _qosStore;
	
	private VmEventInfo _vmEventInfo = null;
	
	/**
	 * 
	 * Check whether datastore is QNAP datastore
	 * @param datastore
	 * @return true, if the datastore is connected to QNAP Nas device
	 */
	public boolean isQnapDatastore(VsDatastore datastore){
		List<VsRemoteNas> remoteNasList = datastore.getRemoteNasList();
		// Starts true and is cleared when the datastore has no remote NAS, its first NAS host is
		// not in NasStore, or it is an NFS datastore that is not accessible; accessibility is
		// checked only for NFS types.
		boolean result = true;
		
		if(remoteNasList.size() == 0) {
			result = false;
		} else {
			VsRemoteNas remoteNas = remoteNasList.get(0);
			NasModel nas = _nasStore.getNasByIp(remoteNas.getRemoteHost());
			
			if(nas == null){
				result = false;
			} else if(datastore.getType().toString().equals("NFS")){
				if(datastore.isAccessible() == false){
					result = false;
				}
			}
		}
		return result;
	}

	/**
	 * 
	 * Get QoS Information of the datastore from QNAP Nas storage
	 * @param datastore
	 * @return QoS Policy
	 */
	public Map<String, Object> getQosInfo(VsDatastore datastore){
		
		Map<String, Object> result = null;
		// Callers reach here after isQnapDatastore passed, so the first remote NAS host is one
		// NasStore knows.
		VsRemoteNas remoteNas = datastore.getRemoteNasList().get(0);
		NasModel nas = _nasStore.getNasByIp(remoteNas.getRemoteHost());
		QRemoteApiClient client = nas.getQRemoteApiClient();
		
		// Get QoS information
		String vdsUid = datastore.getUID();
		QoSModel qos = _qosStore.getQoSByDsUid(vdsUid);
		String qosName = qos.getQoSName();
		try{
			// Scans the NAS policy list for the policy named in the datastore's QoSModel; with
			// duplicates the last match wins, and with no match or an API failure the method
			// returns null.
			Map<String, Object> qosInfo = client.getQosInfo();
			Object[] qosPolicyList = (Object[])qosInfo.get("qosPolicyList");
			for(Object qosPolicyObj:qosPolicyList){
				Map<String, Object> qosPolicy = (Map<String, Object>)qosPolicyObj;
				String policyName = (String)qosPolicy.get("policyName");
				if(policyName.equals(qosName)){
					result = qosPolicy;
				}
			}
			
		} catch(Exception e){
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * 
	 * It modifies the QoS Policy from the disks of the powered-on VMs on the datastore
	 * @param datastore
	 * @return true, if the QoS Policy was modified
	 */
	public boolean resetQoSSetting(VsDatastore datastore){
		if(!this.isQnapDatastore(datastore)){
			return false;
		}
		
		// max sums IO limits and min sums shares, both taken from the first virtual disk of each
		// powered-on VM on the datastore.
		long max = 0;
		int min = 0;
		
		// Get Connected VM List
		List<VsVirtualMachine> vmList = datastore.getConnectedVirtualMachineList();
		for(VsVirtualMachine vm:vmList){
			// If vm is not powerOn, skip it.
			if(!vm.isPowerOn()){
				continue;
			}
			
			VirtualHardware vHardware;
			try {
				vHardware = (VirtualHardware)_vsUtil.getVsUtil().getDynamicProperty(vm.getVimMor(), "config.hardware");
				List<VirtualDevice> vDeviceList = vHardware.getDevice();
				for (VirtualDevice vDevice : vDeviceList) {
					if (vDevice instanceof VirtualDisk ) {
						StorageIOAllocationInfo SIOAinfo = ((VirtualDisk)vDevice).getStorageIOAllocation();
						long limit = SIOAinfo.getLimit();
						int shares = SIOAinfo.getShares().getShares();
						// An unlimited disk (-1) adds no limit.
						if (limit > 0)
							max += limit;
						min += shares;
						// Only the first VirtualDisk of a VM counts. Example: two powered-on VMs
						// whose first disks have limit 500 with 1000 shares and limit -1 with 2000
						// shares give max 500 and min 3000.
						break;
					}
				}
			} catch (Exception e) {
				// A failed hardware read for any VM aborts before the NAS policy is touched.
				return false;
			}
		}
		
		// Call Qnap API
		try{
			// Get original QoS information
			Map<String, Object> qosInfo = this.getQosInfo(datastore);
			VsRemoteNas remoteNas = datastore.getRemoteNasList().get(0);
			NasModel nas = _nasStore.getNasByIp(remoteNas.getRemoteHost());
			QRemoteApiClient client = nas.getQRemoteApiClient();
			// Keeps the policy's name, weight, ioType and ioBurstTime and sends max, min and max
			// times four in the slots after ioType; max 500 sends 500 and 2000. If getQosInfo
			// found no policy, the resulting exception makes the method return false.
			client.modifyQoSPolicy((String)qosInfo.get("policyName"), (Integer)qosInfo.get("weight"),
					(String)qosInfo.get("ioType"), (int)max, min,
					(int)max*4, (Integer)qosInfo.get("ioBurstTime"));
		} catch(Exception e){
			return false;
		}
		
		return true;
	}
	
	/**
	 * 
	 * Handle the relation event to QoS Setting
	 * 
	 * @param event
	 * 
	 */
	public void handleEvent(Event event) throws Exception {
		// Every event refreshes _dsStore from the DatabaseCtrl singleton and then calls read on
		// the controller.
		DatabaseCtrl dbCtrl = DatabaseCtrl.getInstance();
		/* Update DsStore */
		_dsStore = dbCtrl.getDsStore();
		dbCtrl.read();
		// strip the "com.vmware.vim25." package prefix
		String eventName = event.getClass().getName().substring(17);
		// An event whose VM argument is null throws here before the switch; run prints it and
		// keeps looping, but the rest of that update's events are skipped.
		ManagedObjectReference vmMor = event.getVm().getVm();
		switch (eventName){
			case "VmCreatedEvent":
				try {
					VsVirtualMachine eventVM = _vsUtil.getVsUtil().creatVirtualMachine(vmMor);
					List<VsDatastore> datastoreList = eventVM.getDatastoreList();
					for(VsDatastore datastore:datastoreList){
						if(!this.isQnapDatastore(datastore)){
							continue;
						}
						QoSModel qos = _qosStore.getQoSByDsUid(datastore.getUID());
						// For a new VM, the datastore's stored limit and custom shares go into the
						// first virtual disk's storage IO allocation, one reconfigure request per
						// qualifying datastore, so a VM on two such datastores gets two requests
						// for the same disk.
						if(qos.getQoSSIOCEnable()){
							VirtualHardware vHardware = (VirtualHardware)_vsUtil.getVsUtil().getDynamicProperty(vmMor, "config.hardware");
							List<VirtualDevice> vDeviceList = vHardware.getDevice();
							for (VirtualDevice vDevice : vDeviceList) {
								if (vDevice instanceof VirtualDisk ) {
									VirtualMachineConfigSpec virtualMachineConfigSpec = new VirtualMachineConfigSpec();
									VirtualDeviceConfigSpec virtualDeviceConfigSpec = new VirtualDeviceConfigSpec();

									StorageIOAllocationInfo SIOAinfo = new StorageIOAllocationInfo();
									SIOAinfo.setLimit(new Long(qos.getLimits()));
									SharesInfo sharesInfo = new SharesInfo();
									// The CUSTOM level makes vSphere use the explicit share count
									// set below.
									sharesInfo.setLevel(SharesLevel.CUSTOM);
									sharesInfo.setShares(qos.getshares());
									SIOAinfo.setShares(sharesInfo);
									((VirtualDisk)vDevice).setStorageIOAllocation(SIOAinfo);
									((VirtualDisk)vDevice).setShares(sharesInfo);
									
									virtualDeviceConfigSpec.setDevice(vDevice);
									virtualDeviceConfigSpec.setOperation(VirtualDeviceConfigSpecOperation.EDIT);                           
									virtualMachineConfigSpec.getDeviceChange().add(virtualDeviceConfigSpec);
									// The reconfigure task is started but not awaited. Errors in
									// this case are only printed.
									_vsUtil.getVsUtil().getVimPort().reconfigVMTask(vmMor, virtualMachineConfigSpec);
									break;
								}
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}				
				break;
				
			case "VmPoweredOnEvent":
			case "VmPoweredOffEvent":
			case "VmReconfiguredEvent":
				try {
					VsVirtualMachine eventVM = _vsUtil.getVsUtil().creatVirtualMachine(vmMor);
					List<VsDatastore> datastoreList = eventVM.getDatastoreList();
					for(VsDatastore datastore:datastoreList){
						if(!this.isQnapDatastore(datastore)){
							continue;
						}
						QoSModel qos = _qosStore.getQoSByDsUid(datastore.getUID());
						// Same recomputation as resetQoSSetting, but here any exception, including
						// a failed hardware read, is printed and ends processing of this event's
						// remaining datastores.
						if(qos.getQoSSIOCEnable()){
							long max = 0;
							int min = 0;
							// Get Connected VM List
							List<VsVirtualMachine> vmList = datastore.getConnectedVirtualMachineList();
							for(VsVirtualMachine vm:vmList){
								// If vm is not powerOn, skip it.
								if(!vm.isPowerOn()){
									continue;
								}
								
								VirtualHardware vHardware;
								vHardware = (VirtualHardware)_vsUtil.getVsUtil().getDynamicProperty(vm.getVimMor(), "config.hardware");
								List<VirtualDevice> vDeviceList = vHardware.getDevice();
								for (VirtualDevice vDevice : vDeviceList) {
									if (vDevice instanceof VirtualDisk ) {
										StorageIOAllocationInfo SIOAinfo = ((VirtualDisk)vDevice).getStorageIOAllocation();
										long limit = SIOAinfo.getLimit();
										int shares = SIOAinfo.getShares().getShares();
										// An unlimited disk (-1) adds no limit.
										if (limit > 0)
											max += limit;
										min += shares;
										break;
									}
								}
							}
							// Get QoS information
							Map<String, Object> qosInfo = this.getQosInfo(datastore);
							VsRemoteNas remoteNas = datastore.getRemoteNasList().get(0);
							NasModel nas = _nasStore.getNasByIp(remoteNas.getRemoteHost());
							QRemoteApiClient client = nas.getQRemoteApiClient();
							client.modifyQoSPolicy((String)qosInfo.get("policyName"), (Integer)qosInfo.get("weight"),
									(String)qosInfo.get("ioType"), (int)max, min,
									(int)max*4, (Integer)qosInfo.get("ioBurstTime"));
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
				
			// Migration and relocation recompute QoS on both the destination and the source
			// datastore; resetQoSSetting rechecks isQnapDatastore itself.
			case "VmMigratedEvent":
				try {
					VmMigratedEvent vmMigratedEvent = (VmMigratedEvent)event;
					DatastoreEventArgument dsA = vmMigratedEvent.getDs();
					ManagedObjectReference dsMor  = dsA.getDatastore();
					VsDatastore ds = _vsUtil.getVsUtil().createDatastore(dsMor);
					VsDatastore sourceDs = _vsUtil.getVsUtil().createDatastore(vmMigratedEvent.getSourceDatastore().getDatastore());
					
					// Rest Destination Datastore QoS Setting
					QoSModel qos_ds = _qosStore.getQoSByDsUid(ds.getUID());
					// A datastore with no QoSModel throws here, which also skips the source
					// datastore for this event.
					if(qos_ds.getQoSSIOCEnable()){
						this.resetQoSSetting(ds);
					}					
					// Rest Source Datastore QoS Setting
					QoSModel qos_sourceDs = _qosStore.getQoSByDsUid(sourceDs.getUID());
					if(qos_sourceDs.getQoSSIOCEnable()){
						this.resetQoSSetting(sourceDs);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case "VmRelocatedEvent":
				try {
					VmRelocatedEvent vmRelocatedEvent = (VmRelocatedEvent)event;
					DatastoreEventArgument dsA = vmRelocatedEvent.getDs();
					ManagedObjectReference dsMor  = dsA.getDatastore();
					VsDatastore ds = _vsUtil.getVsUtil().createDatastore(dsMor);
					VsDatastore sourceDs = _vsUtil.getVsUtil().createDatastore(vmRelocatedEvent.getSourceDatastore().getDatastore());
					
					// Rest Destination Datastore QoS Setting
					QoSModel qos_ds = _qosStore.getQoSByDsUid(ds.getUID());
					if(qos_ds.getQoSSIOCEnable()){
						this.resetQoSSetting(ds);
					}					
					// Rest Source Datastore QoS Setting
					QoSModel qos_sourceDs = _qosStore.getQoSByDsUid(sourceDs.getUID());
					if(qos_sourceDs.getQoSSIOCEnable()){
						this.resetQoSSetting(sourceDs);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			default:
				break;
		}
	}
	
	/**
	 * Holds property collector state for the thread; version carries the last UpdateSet version so
	 * each waitForUpdates call reports only changes after it.
	 */
	class VmEventInfo implements Runnable {
		String version = "";
		UpdateSet updateset = null;
		VsUtil vsUtil = null;
		PropertyFilterSpec eventFilterSpec = null;
		ManagedObjectReference propertyCollector = null;
		
		VmEventInfo() {
			try {
				vsUtil = _vsUtil.getVsUtil();
				VsEvent vsEvent = vsUtil.createEvent();
				ManagedObjectReference eventMor = vsEvent.getEventHistoryCollector();
				eventFilterSpec = vsEvent.createEventFilterSpec();
				propertyCollector = vsUtil.getServiceContent().getPropertyCollector();
				
				// The filter on the session's property collector is what makes waitForUpdates in
				// run report changes to the event history collector.
				vsUtil.getVimPort().createFilter(propertyCollector, eventFilterSpec, true);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		public void run() {
			try {
				// The loop never exits by itself; only an exception escaping the inner catch, such
				// as an interrupt during the sleep, ends the thread, and it does so silently.
				while(true) {
					try {
						// Attempt to get updates	
						updateset = vsUtil.getVimPort().waitForUpdates(propertyCollector, version);

						version = updateset.getVersion();
				
						if (updateset == null || updateset.getFilterSet() == null) {
							continue;
						}

						handleUpdate(updateset);
					} catch(Exception e) {
						vsUtil.setErrorMsg("waitForUpdates failed");
						e.printStackTrace();
					}
					// A 5-second pause follows every iteration, both after an update and after a
					// failure.
					Thread.sleep(5000);
				} 	
			
			} catch (Exception e) {
				
			}
		}
	
		public void handleUpdate(UpdateSet updateset) throws Exception {
			for (PropertyFilterUpdate filtup : updateset.getFilterSet()) {
				for (ObjectUpdate objup : filtup.getObjectSet()) {
					 // Only changes on the EventHistoryCollector object are read, and each changed
					 // value is cast to a single Event.
					 if (objup.getObj().getType().equals("EventHistoryCollector")) {
						 for (PropertyChange propChange : objup.getChangeSet()) {
							 Event event = (Event)propChange.getVal();

							// Skip changes without an event
							if (event == null) {
								continue;
							}
							handleEvent(event);
						}
					 }
				}
			}
		}
		
		public void start() {
			try {
				// Each call spawns a new thread; only the flag in VmEventCollector.start limits
				// this to one.
				new Thread(this).start();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
