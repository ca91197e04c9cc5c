/* Stand-in for the vim25 binding's StorageIOAllocationInfo (IOPS limit, -1 = unlimited; shares). */
package com.vmware.vim25;

public class StorageIOAllocationInfo {
	private Long _limit;
	private SharesInfo _shares;

	public Long getLimit() { return _limit; }
	public void setLimit(Long limit) { _limit = limit; }
	public SharesInfo getShares() { return _shares; }
	public void setShares(SharesInfo shares) { _shares = shares; }
}
