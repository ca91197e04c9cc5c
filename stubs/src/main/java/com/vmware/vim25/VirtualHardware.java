/* Stand-in for the vim25 binding's VirtualHardware (JAX-WS shape: getDevice() is a List). */
package com.vmware.vim25;

import java.util.ArrayList;
import java.util.List;

public class VirtualHardware {
	private final List<VirtualDevice> _device = new ArrayList<>();

	public List<VirtualDevice> getDevice() { return _device; }
}
