/* Stand-in for the vim25 binding's VirtualDeviceConfigSpecOperation enum (JAX-WS shape). */
package com.vmware.vim25;

public enum VirtualDeviceConfigSpecOperation {
	ADD("add"), REMOVE("remove"), EDIT("edit");

	private final String _value;

	VirtualDeviceConfigSpecOperation(String value) { _value = value; }

	public String value() { return _value; }
}
