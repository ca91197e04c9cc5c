/* Stand-in for the vim25 binding's VirtualDevice (its key identifies it in a config spec). */
package com.vmware.vim25;

public class VirtualDevice {
	private int _key;

	public int getKey() { return _key; }
	public void setKey(int key) { _key = key; }
}
