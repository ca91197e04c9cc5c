/* Stand-in for the server-client library's VsVirtualMachine: a VM, its host, datastores, power and clone operations. */
package com.zendavel.vsclient.util.vsphere;

import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.VirtualMachinePowerState;
import com.zendavel.stubs.vcenter.VCenter;

import java.util.ArrayList;
import java.util.List;

public class VsVirtualMachine {
	private final VCenter _vc;
	private final String _moid;

	VsVirtualMachine(VCenter vc, String moid) {
		_vc = vc;
		_moid = moid;
	}

	public String getName() { return _vc.vmName(_moid); }

	/** Instance uuid. */
	public String getVmId() { return _vc.vmUuid(_moid); }

	public ManagedObjectReference getVimMor() { return _vc.mor(_moid); }

	public VsHostSystem getHostSystem() { return new VsHostSystem(_vc, _vc.vmHost(_moid)); }

	public VirtualMachinePowerState getPowerState() { return _vc.vmPower(_moid); }

	public boolean isPowerOn() { return _vc.vmPower(_moid) == VirtualMachinePowerState.POWERED_ON; }

	/** Powers off; false when it was not on or its host is disconnected. */
	public boolean powerOff() { return _vc.vmPowerOff(_moid); }

	/** Unregisters the VM; false while it is powered on. */
	public boolean unregister() { return _vc.vmUnregister(_moid); }

	public List<VsDatastore> getDatastoreList() {
		List<VsDatastore> r = new ArrayList<>();
		for (String d : _vc.vmDatastores(_moid)) r.add(new VsDatastore(_vc, d));
		return r;
	}

	/** Registers a clone (configuration only) named newVmName on datastore dsName; null on failure. */
	public ManagedObjectReference createCloneVm(String newVmName, String dsName) { return _vc.vmClone(_moid, newVmName, dsName); }

	/** Points the clone's disks at "[dsName] newVmName/newVmName.vmdk"; false on failure. */
	public boolean reconfigCloneVm(String newVmName, String dsName, ManagedObjectReference clonedVm) {
		return _vc.vmReconfigClone(_moid, newVmName, dsName, clonedVm);
	}
}
