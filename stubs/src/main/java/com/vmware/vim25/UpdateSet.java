/* Stand-in for the vim25 binding's UpdateSet (JAX-WS shape; getFilterSet is null when nothing changed). */
package com.vmware.vim25;

import java.util.List;

public class UpdateSet {
	private String _version;
	private List<PropertyFilterUpdate> _filterSet;

	public String getVersion() { return _version; }
	public void setVersion(String version) { _version = version; }
	public List<PropertyFilterUpdate> getFilterSet() { return _filterSet; }
	public void setFilterSet(List<PropertyFilterUpdate> filterSet) { _filterSet = filterSet; }
}
