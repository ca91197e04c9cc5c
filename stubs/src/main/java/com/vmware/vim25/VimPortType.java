/* Stand-in for the vim25 binding's VimPortType (JAX-WS port): the three operations the plug-in calls. */
package com.vmware.vim25;

public interface VimPortType {
	/** Starts a reconfiguration of the VM and returns its task. */
	ManagedObjectReference reconfigVMTask(ManagedObjectReference vm, VirtualMachineConfigSpec spec) throws Exception;

	/** Registers a property filter on the property collector and returns the filter. */
	ManagedObjectReference createFilter(ManagedObjectReference propertyCollector, PropertyFilterSpec spec, boolean partialUpdates) throws Exception;

	/** Blocks until the filters of the collector see changes after version ("" = from the filters' start), or a timeout. */
	UpdateSet waitForUpdates(ManagedObjectReference propertyCollector, String version) throws Exception;
}
