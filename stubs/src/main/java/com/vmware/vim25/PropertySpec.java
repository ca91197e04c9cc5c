/* Stand-in for the vim25 binding's PropertySpec (object type and property paths of a filter). */
package com.vmware.vim25;

import java.util.ArrayList;
import java.util.List;

public class PropertySpec {
	private String _type;
	private final List<String> _pathSet = new ArrayList<>();

	public String getType() { return _type; }
	public void setType(String type) { _type = type; }
	public List<String> getPathSet() { return _pathSet; }
}
