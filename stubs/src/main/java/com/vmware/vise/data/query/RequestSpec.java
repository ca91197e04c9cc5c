/* Stand-in for the UI host SDK's data-service RequestSpec. */
package com.vmware.vise.data.query;

public class RequestSpec {
	public QuerySpec[] querySpec;
}
