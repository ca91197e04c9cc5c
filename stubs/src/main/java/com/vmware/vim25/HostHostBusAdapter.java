/* Stand-in for the vim25 binding's HostHostBusAdapter (device name such as "vmhba64", status such as "online"). */
package com.vmware.vim25;

public class HostHostBusAdapter {
	private String _device;
	private String _status;

	public String getDevice() { return _device; }
	public void setDevice(String device) { _device = device; }
	public String getStatus() { return _status; }
	public void setStatus(String status) { _status = status; }
}
