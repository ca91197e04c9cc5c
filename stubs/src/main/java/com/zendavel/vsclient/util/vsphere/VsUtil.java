/*
 * Stand-in for the server-client library's VsUtil: one connection to a management server and the factory of the
 * other Vs* wrappers. Backed by the in-memory server com.zendavel.stubs.vcenter.VCenter.
 */
package com.zendavel.vsclient.util.vsphere;

import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.ServiceContent;
import com.vmware.vim25.VimPortType;
import com.zendavel.stubs.vcenter.VCenter;

import java.util.ArrayList;

public class VsUtil {
	/** Datastore kind; toString() gives the names the UI compares ("VMFS", "NFS", "NFS41", "VVOL"). */
	public static enum DsType { VMFS, NFS, NFS41, VVOL, Unknow }

	private final VCenter _vc;
	private String _errorMsg;

	private VsUtil(VCenter vc) {
		_vc = vc;
	}

	/** The connection to the server of this JVM. */
	public static VsUtil getInstance() {
		return new VsUtil(VCenter.get());
	}

	/** The connection to the server with this guid (null: the server of this JVM). */
	public static VsUtil getInstance(String serverGuid) {
		VCenter vc = VCenter.get();
		if (serverGuid != null && !serverGuid.equalsIgnoreCase(vc.getGuid())) throw new IllegalArgumentException("no server with guid " + serverGuid);
		return new VsUtil(vc);
	}

	public String getServerGuid() { return _vc.getGuid(); }

	public VsHostSystem createHostSystem(ManagedObjectReference hostMor) { return new VsHostSystem(_vc, hostMor.getValue()); }

	public VsDatastore createDatastore(ManagedObjectReference dsMor) { return new VsDatastore(_vc, dsMor.getValue()); }

	public VsVirtualMachine creatVirtualMachine(ManagedObjectReference vmMor) { return new VsVirtualMachine(_vc, vmMor.getValue()); }

	public VsSms createSms() { return new VsSms(_vc); }

	public VsEvent createEvent() { return new VsEvent(_vc); }

	/** Objects of a type under a container (null: the root folder), each as {ManagedObjectReference, name}. */
	public ArrayList<Object[]> getMorList(ManagedObjectReference container, String type) {
		ArrayList<Object[]> r = new ArrayList<>();
		for (ManagedObjectReference m : _vc.list(container, type)) r.add(new Object[] { m, _vc.nameOf(m.getValue()) });
		return r;
	}

	/** A running task of this kind on the entity, initiated by userName. */
	public VsTask createTask(ManagedObjectReference entity, VsTask.TaskId id, String userName) {
		return new VsTask(_vc, _vc.createTask(entity, id.name(), userName), id);
	}

	public String getCurrentSessionUserName() { return _vc.getUserName(); }

	/** One property: "name", or for a VM "config.hardware" (a VirtualHardware copy), "runtime.powerState", "runtime.host". */
	public Object getDynamicProperty(ManagedObjectReference mor, String propertyPath) throws Exception {
		return _vc.property(mor, propertyPath);
	}

	public VimPortType getVimPort() { return _vc.getVimPort(); }

	public ServiceContent getServiceContent() {
		ServiceContent sc = new ServiceContent();
		sc.setPropertyCollector(_vc.propertyCollector());
		return sc;
	}

	public void setErrorMsg(String msg) { _errorMsg = msg; }

	public String getErrorMsg() { return _errorMsg; }
}
