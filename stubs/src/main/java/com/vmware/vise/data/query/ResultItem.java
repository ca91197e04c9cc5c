/* Stand-in for the UI host SDK's data-service ResultItem. */
package com.vmware.vise.data.query;

public class ResultItem {
	public Object resourceObject;
	public PropertyValue[] properties;
}
