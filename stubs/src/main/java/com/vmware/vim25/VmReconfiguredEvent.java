/* Stand-in for the vim25 binding's VmReconfiguredEvent: a virtual machine was reconfigured. */
package com.vmware.vim25;

public class VmReconfiguredEvent extends VmEvent {
}
