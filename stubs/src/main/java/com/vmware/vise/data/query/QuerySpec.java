/* Stand-in for the UI host SDK's data-service QuerySpec. */
package com.vmware.vise.data.query;

import com.vmware.vise.data.ResourceSpec;

public class QuerySpec {
	public String name;
	public ResourceSpec resourceSpec;
}
