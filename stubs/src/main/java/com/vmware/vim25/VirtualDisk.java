/* Stand-in for the vim25 binding's VirtualDisk: capacity, I/O allocation (limit, shares) and the shares. */
package com.vmware.vim25;

public class VirtualDisk extends VirtualDevice {
	private long _capacityInKB;
	private StorageIOAllocationInfo _storageIOAllocation;
	private SharesInfo _shares;

	public long getCapacityInKB() { return _capacityInKB; }
	public void setCapacityInKB(long capacityInKB) { _capacityInKB = capacityInKB; }
	public StorageIOAllocationInfo getStorageIOAllocation() { return _storageIOAllocation; }
	public void setStorageIOAllocation(StorageIOAllocationInfo storageIOAllocation) { _storageIOAllocation = storageIOAllocation; }
	public SharesInfo getShares() { return _shares; }
	public void setShares(SharesInfo shares) { _shares = shares; }
}
