/* Stand-in for the vim25 binding's VmRelocatedEvent: a powered-off virtual machine was moved to another datastore (getDs() is the destination). */
package com.vmware.vim25;

public class VmRelocatedEvent extends VmEvent {
	private DatastoreEventArgument _sourceDatastore;

	public DatastoreEventArgument getSourceDatastore() { return _sourceDatastore; }
	public void setSourceDatastore(DatastoreEventArgument sourceDatastore) { _sourceDatastore = sourceDatastore; }
}
