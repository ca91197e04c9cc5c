/*
 * Stand-in for the vim25 binding's ManagedObjectReference, in its JAX-WS shape (getType/getValue),
 * with the server guid that the UI host's object references carry. Serialises to JSON as {type, value, serverGuid}.
 */
package com.vmware.vim25;

import com.google.gson.annotations.SerializedName;

import java.util.Objects;

public class ManagedObjectReference {
	@SerializedName("type")
	private String _type;
	@SerializedName("value")
	private String _value;
	@SerializedName("serverGuid")
	private String _serverGuid;

	public ManagedObjectReference() {
	}

	public ManagedObjectReference(String type, String value, String serverGuid) {
		_type = type;
		_value = value;
		_serverGuid = serverGuid;
	}

	public String getType() { return _type; }
	public void setType(String type) { _type = type; }
	public String getValue() { return _value; }
	public void setValue(String value) { _value = value; }
	public String getServerGuid() { return _serverGuid; }
	public void setServerGuid(String serverGuid) { _serverGuid = serverGuid; }

	/** Equal when type and value are equal (the server guid is not compared). */
	@Override
	public boolean equals(Object o) {
		if (!(o instanceof ManagedObjectReference)) return false;
		ManagedObjectReference m = (ManagedObjectReference) o;
		return Objects.equals(_type, m._type) && Objects.equals(_value, m._value);
	}

	@Override
	public int hashCode() { return Objects.hash(_type, _value); }

	@Override
	public String toString() { return _type + ":" + _value; }
}
