/* Stand-in for the vim25 binding's VirtualDeviceConfigSpec. */
package com.vmware.vim25;

/**
 * Lacks the vim25 class's fileOperation, profile and backing fields.
 */
public class VirtualDeviceConfigSpec {
	private VirtualDeviceConfigSpecOperation _operation;
	private VirtualDevice _device;

	public VirtualDeviceConfigSpecOperation getOperation() { return _operation; }
	public void setOperation(VirtualDeviceConfigSpecOperation operation) { _operation = operation; }
	public VirtualDevice getDevice() { return _device; }
	public void setDevice(VirtualDevice device) { _device = device; }
}
