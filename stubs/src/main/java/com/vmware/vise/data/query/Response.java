/* Stand-in for the UI host SDK's data-service Response. */
package com.vmware.vise.data.query;

public class Response {
	public ResultSet[] resultSet;
}
