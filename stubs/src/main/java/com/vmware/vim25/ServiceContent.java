/* Stand-in for the vim25 binding's ServiceContent: only the property collector reference is used. */
package com.vmware.vim25;

public class ServiceContent {
	private ManagedObjectReference _propertyCollector;

	public ManagedObjectReference getPropertyCollector() { return _propertyCollector; }
	public void setPropertyCollector(ManagedObjectReference propertyCollector) { _propertyCollector = propertyCollector; }
}
