/* Stand-in for the UI host SDK's data-service PropertyValue. */
package com.vmware.vise.data.query;

public class PropertyValue {
	public Object resourceObject;
	public String propertyName;
	public Object value;
}
