/* Stand-in for the UI host SDK's data-service ResourceSpec (constraint plus requested properties). */
package com.vmware.vise.data;

public class ResourceSpec {
	public Constraint constraint;
	public PropertySpec[] propertySpecs;
}
