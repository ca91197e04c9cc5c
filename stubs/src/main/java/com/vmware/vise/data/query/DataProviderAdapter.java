/* Stand-in for the UI host SDK's DataProviderAdapter, a data-service provider for the types named by its @type. */
package com.vmware.vise.data.query;

public interface DataProviderAdapter {
	Response getData(RequestSpec request) throws Exception;
}
