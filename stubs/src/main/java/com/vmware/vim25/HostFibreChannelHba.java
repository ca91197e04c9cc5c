/* Stand-in for the vim25 binding's HostFibreChannelHba (port and node world wide names as 64-bit numbers). */
package com.vmware.vim25;

public class HostFibreChannelHba extends HostHostBusAdapter {
	private long _portWorldWideName;
	private long _nodeWorldWideName;

	public long getPortWorldWideName() { return _portWorldWideName; }
	public void setPortWorldWideName(long portWorldWideName) { _portWorldWideName = portWorldWideName; }
	public long getNodeWorldWideName() { return _nodeWorldWideName; }
	public void setNodeWorldWideName(long nodeWorldWideName) { _nodeWorldWideName = nodeWorldWideName; }
}
