/* Stand-in for the vim25 binding's ObjectUpdate (JAX-WS shape, List getter). */
package com.vmware.vim25;

import java.util.ArrayList;
import java.util.List;

public class ObjectUpdate {
	private ManagedObjectReference _obj;
	private final List<PropertyChange> _changeSet = new ArrayList<>();

	public ManagedObjectReference getObj() { return _obj; }
	public void setObj(ManagedObjectReference obj) { _obj = obj; }
	public List<PropertyChange> getChangeSet() { return _changeSet; }
}
