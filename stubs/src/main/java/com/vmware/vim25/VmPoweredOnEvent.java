/* Stand-in for the vim25 binding's VmPoweredOnEvent: a virtual machine was powered on. */
package com.vmware.vim25;

public class VmPoweredOnEvent extends VmEvent {
}
