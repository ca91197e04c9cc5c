/* Stand-in for the vim25 binding's SharesLevel enum (JAX-WS shape: upper-case constants, value()). */
package com.vmware.vim25;

public enum SharesLevel {
	LOW("low"), NORMAL("normal"), HIGH("high"), CUSTOM("custom");

	private final String _value;

	SharesLevel(String value) { _value = value; }

	public String value() { return _value; }

	public static SharesLevel fromValue(String v) {
		for (SharesLevel l : values()) if (l._value.equals(v)) return l;
		throw new IllegalArgumentException(v);
	}
}
