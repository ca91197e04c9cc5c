/* Stand-in for the vim25 binding's VirtualMachineConfigSpec (JAX-WS shape: getDeviceChange() is a live List). */
package com.vmware.vim25;

import java.util.ArrayList;
import java.util.List;

public class VirtualMachineConfigSpec {
	private final List<VirtualDeviceConfigSpec> _deviceChange = new ArrayList<>();

	public List<VirtualDeviceConfigSpec> getDeviceChange() { return _deviceChange; }
}
