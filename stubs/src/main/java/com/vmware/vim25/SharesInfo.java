/* Stand-in for the vim25 binding's SharesInfo. */
package com.vmware.vim25;

public class SharesInfo {
	private int _shares;
	private SharesLevel _level;

	public int getShares() { return _shares; }
	public void setShares(int shares) { _shares = shares; }
	public SharesLevel getLevel() { return _level; }
	public void setLevel(SharesLevel level) { _level = level; }
}
