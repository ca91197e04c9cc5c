/* Stand-in for the UI host SDK's data-service PropertySpec (the property names a query asks for). */
package com.vmware.vise.data;

public class PropertySpec {
	public String[] propertyNames;
}
