/* Stand-in for the vim25 binding's VmPoweredOffEvent: a virtual machine was powered off. */
package com.vmware.vim25;

public class VmPoweredOffEvent extends VmEvent {
}
