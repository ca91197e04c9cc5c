/* Stand-in for the vim25 binding's PropertyFilterSpec (JAX-WS shape, List getters). */
package com.vmware.vim25;

import java.util.ArrayList;
import java.util.List;

public class PropertyFilterSpec {
	private final List<PropertySpec> _propSet = new ArrayList<>();
	private final List<ObjectSpec> _objectSet = new ArrayList<>();

	public List<PropertySpec> getPropSet() { return _propSet; }
	public List<ObjectSpec> getObjectSet() { return _objectSet; }
}
