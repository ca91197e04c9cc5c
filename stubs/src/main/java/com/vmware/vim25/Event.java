/* Stand-in for the vim25 binding's Event base class (key, time, user, message, the VM and datastore arguments). */
package com.vmware.vim25;

import java.util.Calendar;

/**
 * Holds only six of the vim25 Event's fields; the real class also carries chainId, host,
 * datacenter, net and changeTag.
 */
public class Event {
	private int _key;
	private Calendar _createdTime;
	private String _userName;
	private String _fullFormattedMessage;
	private VmEventArgument _vm;
	private DatastoreEventArgument _ds;

	public int getKey() { return _key; }
	public void setKey(int key) { _key = key; }
	public Calendar getCreatedTime() { return _createdTime; }
	public void setCreatedTime(Calendar createdTime) { _createdTime = createdTime; }
	public String getUserName() { return _userName; }
	public void setUserName(String userName) { _userName = userName; }
	public String getFullFormattedMessage() { return _fullFormattedMessage; }
	public void setFullFormattedMessage(String fullFormattedMessage) { _fullFormattedMessage = fullFormattedMessage; }
	public VmEventArgument getVm() { return _vm; }
	public void setVm(VmEventArgument vm) { _vm = vm; }
	public DatastoreEventArgument getDs() { return _ds; }
	public void setDs(DatastoreEventArgument ds) { _ds = ds; }
}
