/* Stand-in for the vim25 binding's DatastoreEventArgument (name and reference of a datastore in an event). */
package com.vmware.vim25;

public class DatastoreEventArgument {
	private String _name;
	private ManagedObjectReference _datastore;

	public String getName() { return _name; }
	public void setName(String name) { _name = name; }
	public ManagedObjectReference getDatastore() { return _datastore; }
	public void setDatastore(ManagedObjectReference datastore) { _datastore = datastore; }
}
