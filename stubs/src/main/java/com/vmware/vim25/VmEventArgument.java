/* Stand-in for the vim25 binding's VmEventArgument (name and reference of the VM an event is about). */
package com.vmware.vim25;

public class VmEventArgument {
	private String _name;
	private ManagedObjectReference _vm;

	public String getName() { return _name; }
	public void setName(String name) { _name = name; }
	public ManagedObjectReference getVm() { return _vm; }
	public void setVm(ManagedObjectReference vm) { _vm = vm; }
}
