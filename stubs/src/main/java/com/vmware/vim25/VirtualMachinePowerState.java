/* Stand-in for the vim25 binding's VirtualMachinePowerState enum (JAX-WS shape: upper-case constants, value()). */
package com.vmware.vim25;

public enum VirtualMachinePowerState {
	POWERED_OFF("poweredOff"), POWERED_ON("poweredOn"), SUSPENDED("suspended");

	private final String _value;

	VirtualMachinePowerState(String value) { _value = value; }

	public String value() { return _value; }

	public static VirtualMachinePowerState fromValue(String v) {
		for (VirtualMachinePowerState s : values()) if (s._value.equals(v)) return s;
		throw new IllegalArgumentException(v);
	}
}
