/* Stand-in for the vim25 binding's VmMigratedEvent: a powered-on virtual machine was migrated to another datastore (getDs() is the destination). */
package com.vmware.vim25;

public class VmMigratedEvent extends VmEvent {
	private DatastoreEventArgument _sourceDatastore;

	public DatastoreEventArgument getSourceDatastore() { return _sourceDatastore; }
	public void setSourceDatastore(DatastoreEventArgument sourceDatastore) { _sourceDatastore = sourceDatastore; }
}
