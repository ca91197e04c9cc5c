/* Stand-in for the vim25 binding's PropertyFilterUpdate (JAX-WS shape, List getter). */
package com.vmware.vim25;

import java.util.ArrayList;
import java.util.List;

public class PropertyFilterUpdate {
	private ManagedObjectReference _filter;
	private final List<ObjectUpdate> _objectSet = new ArrayList<>();

	public ManagedObjectReference getFilter() { return _filter; }
	public void setFilter(ManagedObjectReference filter) { _filter = filter; }
	public List<ObjectUpdate> getObjectSet() { return _objectSet; }
}
