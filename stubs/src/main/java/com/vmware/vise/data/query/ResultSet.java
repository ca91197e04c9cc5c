/* Stand-in for the UI host SDK's data-service ResultSet. */
package com.vmware.vise.data.query;

public class ResultSet {
	public ResultItem[] items;
	public int totalMatchedObjectCount;
	public String queryName;
}
