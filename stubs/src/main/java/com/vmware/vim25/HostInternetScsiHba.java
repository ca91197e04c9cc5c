/* Stand-in for the vim25 binding's HostInternetScsiHba (software iSCSI adapter and its initiator IQN). */
package com.vmware.vim25;

public class HostInternetScsiHba extends HostHostBusAdapter {
	private String _iScsiName;

	public String getIScsiName() { return _iScsiName; }
	public void setIScsiName(String iScsiName) { _iScsiName = iScsiName; }
}
