/*
 * Runs VM actions against vSphere objects fetched through VSphereUtil and NAS devices looked up in
 * NasStore by the NFS server host. getNfsDsListByRef finds the storage pool of the volume behind
 * the VM's single datastore, then collects NFS datastores on the same NAS host whose volume sits
 * in that pool, as datastore name to managed object value under the key "datastores". cloneVm
 * powers the VM off, clones and reconfigures it in vSphere, then asks the NAS to file-clone the
 * flat disk and polls until the clone reports 100. Progress and failures go to the vSphere task
 * kept in _task, which each cloneVm call replaces.
 */
package com.zendavel.vwcp.vm;

import com.zendavel.qapi.client.QRemoteApiClient;
import com.zendavel.vsclient.util.vsphere.VsDatastore;
import com.zendavel.vsclient.util.vsphere.VsRemoteNfs;
import com.zendavel.vsclient.util.vsphere.VsTask;
import com.zendavel.vsclient.util.vsphere.VsUtil;
import com.zendavel.vsclient.util.vsphere.VsVirtualMachine;
import com.zendavel.vwcp.ds.DsStore;
import com.zendavel.vwcp.nas.NasModel;
import com.zendavel.vwcp.nas.NasStore;
import com.zendavel.vwcp.util.VSphereUtil;
import com.vmware.vim25.ManagedObjectReference;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

public class VmActionServiceImpl implements VmActionService {
	private final VSphereUtil _vsUtil;
	private final NasStore _nasStore;
	private final DsStore _dsStore;
	/**
	 * Reassigned by every cloneVm call and used for all of that call's progress updates, so it is
	 * shared state across calls on one instance.
	 */
	private VsTask _task;
	
	public VmActionServiceImpl(final NasStore nasStore, final DsStore dsStore, final VSphereUtil vsUtil) {
		_nasStore = nasStore;
		_dsStore = dsStore;
		_vsUtil = vsUtil;
	}
	
	@Override
	public Map<String, Object> getNfsDsListByRef(Object uiResourceRef) throws Exception {
		Map<String, Object> result = new HashMap<String, Object>();
		Map<String, String> nfsDsList = new HashMap<String, String>();
		
		// dsList holds every datastore the resource can see, while vm.getDatastoreList holds only
		// the VM's own ones.
		List<VsDatastore> dsList = _vsUtil.getDsListByVmRef(uiResourceRef);
		VsVirtualMachine vm = _vsUtil.getVmByRef(uiResourceRef);
		
		/* Check this VM just connect to only one datastore */
		if(vm.getDatastoreList().size() > 1) {
			// A VM spread over several datastores gets an empty list rather than an error.
			result.put("datastores", nfsDsList);
			return result;
		}
		
		/* get a NAS from the datastore connected to the VM */
		VsRemoteNfs rnfs = (VsRemoteNfs)vm.getDatastoreList().get(0).getRemoteNasList().get(0);
		NasModel nas = _nasStore.getNasByIp(rnfs.getRemoteHost());
		
		// Pool id of the volume whose label equals the VM's share name; if several volumes match,
		// the last one iterated wins.
		String volumePoolId = "";
		
		try {
			/* Call QNAP API */
			QRemoteApiClient client = nas.getQRemoteApiClient();
			Map<String, Object> volInfo = client.getVolsInfo(0);
			// The "volsInfo" entry maps keys to per-volume maps carrying "volLabel" and "poolID".
			Map<String, Object> vols = (Map<String, Object>)volInfo.get("volsInfo");
			
			String rnfsShareName = rnfs.getRemoteShareName();
			
			for(Entry<String, Object> volEntry: vols.entrySet()) {
				String key = volEntry.getKey();
				Map<String, Object> vol = (Map<String, Object>)vols.get(key);
				String volName = (String)vol.get("volLabel");

				if(rnfsShareName.equals(volName)) {
					volumePoolId = (String)vol.get("poolID");
				}
			}
			
			for(VsDatastore ds: dsList) {
				// Only NFS datastores are compared, which is what the VsRemoteNfs cast below
				// relies on.
				if(ds.getType() != VsUtil.DsType.NFS) {
					continue;
				}
				VsRemoteNfs rNas = (VsRemoteNfs)ds.getRemoteNasList().get(0);
				String rNasShareName = rNas.getRemoteShareName();
				
				/* Check for same IP of qnap host */
				if(rNas.getRemoteHost().equals(rnfs.getRemoteHost())) {
					for(Entry<String, Object> volEntry: vols.entrySet()) {
						String key = volEntry.getKey();
						Map<String, Object> vol = (Map<String, Object>)vols.get(key);
						String volName = (String)vol.get("volLabel");
						String poolId = (String)vol.get("poolID");
						// Example: the VM uses share "vol1" in pool "P1"; a datastore on the same
						// host backed by share "vol2" is listed only if the volume labelled "vol2"
						// also reports poolID "P1". The VM's own datastore matches itself and is
						// listed too.
						if(volName.equals(rNasShareName) && poolId.equals(volumePoolId)) {
							nfsDsList.put(ds.getName(), ds.getVimMor().getValue());
						}
					}
				}
			}
		} catch (Exception e) {
			// Any NAS or lookup failure returns a map without the "datastores" key, unlike the
			// multi-datastore return, which sets an empty one.
			return result;
		}
		
		result.put("datastores", nfsDsList);
		
		return result;
	}
	
	
	@Override
	public Boolean cloneVm(VmCloneInfo vm) throws Exception {
		
		//Create Task
		// create a wcpc task for a source vm
		VsVirtualMachine targetVm = _vsUtil.getVmByRef(vm.uiResourceRef);
		// The task is created before any check so every failure below can be reported on it with
		// progress -1.
		_task = _vsUtil.createVsTask(vm.uiResourceRef, targetVm.getHostSystem().getVimMor(), VsTask.TaskId.CloneVm);
		
		
		if (targetVm.getDatastoreList().size() > 1) {
			_vsUtil.setVsTask(_task, -1, "only support one datastore per one VM");
			return false;
		}
		
		_vsUtil.setVsTask(_task, 10, "power off the VM");
		
		// The source VM is stopped before its disk file is copied; a VM that is already off skips
		// this step.
		if (targetVm.isPowerOn()){
			if (!targetVm.powerOff()) {
				_vsUtil.setVsTask(_task, -1, "failed to power off the VM");
				return false;
			}
		}		
		// get a NAS from the datastore connected to the target VM
		VsRemoteNfs rnfs = (VsRemoteNfs)targetVm.getDatastoreList().get(0).getRemoteNasList().get(0);
		NasModel nas = _nasStore.getNasByIp(rnfs.getRemoteHost());
		
		QRemoteApiClient client = null;
		client = nas.getQRemoteApiClient();
		
		//qnap path
		VsDatastore targetDs = _vsUtil.getDatastoreByDsMorValue(vm.uiResourceRef, vm.dsMorValue);
		VsRemoteNfs drnfs = (VsRemoteNfs)targetDs.getRemoteNasList().get(0);
		
		String srcRemotePath = rnfs.getRemotePath();
		String dstRemotePath = drnfs.getRemotePath();
		
		// Example: source path "/src" and VM "web" give "/src/web/web-flat.vmdk"; new name "web2"
		// on "/dst" gives "/dst/web2/web2-flat.vmdk".
		String srcPath = String.format("%s/%s/%s-flat.vmdk", srcRemotePath, targetVm.getName(), targetVm.getName());
		String dstPath = String.format("%s/%s/%s-flat.vmdk", dstRemotePath, vm.newVmName, vm.newVmName);
		
		_vsUtil.setVsTask(_task, 30, "create a clone VM");
		
		// clone the VM
		ManagedObjectReference clonedVm = targetVm.createCloneVm(vm.newVmName, vm.dsName);
		
		// The vSphere clone and its reconfiguration happen before the NAS file clone, so a later
		// NAS failure returns false with the cloned VM already created.
		if (clonedVm == null) {
			_vsUtil.setVsTask(_task, -1, "failed to clone VM");
			return false;
		}
		
		_vsUtil.setVsTask(_task, 60, "reconfig the VM");
		
		// reconfig the cloned VM for the NFS datastore
		if (!targetVm.reconfigCloneVm(vm.newVmName, vm.dsName, clonedVm)) {
			_vsUtil.setVsTask(_task, -1, "failed to reconfig the VM");
			return false;
		}
		
		_vsUtil.setVsTask(_task, 90, "create a File Clone on the NAS");
		
		// create a file clone for the NFS datastore
		Map<String, Object> resultCf = client.createFileClone(srcPath, dstPath);
		int resultCfCode = (int)resultCf.get("resultCode");
		
		// A negative resultCode means failure; any other value is passed to getFileCloneStatus
		// together with the destination path.
		if (resultCfCode < 0) {
			// failed to create a File clone for the NFS datastore
			String resultCfMsg = (String)(resultCf.get("resultMessage"));
			_vsUtil.setVsTask(_task, -1, "failed to create a File clone");
			return false;
		}
		
		Map<String, Object> resultCfs = client.getFileCloneStatus(dstPath, resultCfCode);
		
		int cstatus = (int)resultCfs.get("resultCode");		
		if (cstatus < 0) {
			// failed to create a File clone for the NFS datastore
			_vsUtil.setVsTask(_task, -1, "failed to create a File clone");
			return false;
		}
		
		// Polls every 3 seconds until the status is exactly 100; a negative status aborts. The
		// sleep follows each query, so reaching 100 inside the loop still waits one more interval,
		// while a first status of 100 skips the loop.
		while (cstatus != 100) {
			resultCfs = client.getFileCloneStatus(dstPath, resultCfCode);
			cstatus = (int)resultCfs.get("resultCode");
			if (cstatus < 0) {
				// failed to create a File clone for the NFS datastore
				_vsUtil.setVsTask(_task, -1, "failed to create a File clone");
				return false;
			}			
			Thread.sleep(3000);
		}
		
		// Final progress of 100 marks the task finished.
		_vsUtil.setVsTask(_task, 100);
		
		return true;
	}
}
