/* Stand-in for the vim25 binding's PropertyChange (property path and new value). */
package com.vmware.vim25;

public class PropertyChange {
	private String _name;
	private Object _val;

	public String getName() { return _name; }
	public void setName(String name) { _name = name; }
	public Object getVal() { return _val; }
	public void setVal(Object val) { _val = val; }
}
