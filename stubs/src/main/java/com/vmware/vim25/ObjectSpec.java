/* Stand-in for the vim25 binding's ObjectSpec (the object a filter watches). */
package com.vmware.vim25;

public class ObjectSpec {
	private ManagedObjectReference _obj;

	public ManagedObjectReference getObj() { return _obj; }
	public void setObj(ManagedObjectReference obj) { _obj = obj; }
}
