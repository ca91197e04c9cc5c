/* Stand-in for the vim25 binding's VmCreatedEvent: a virtual machine was created (or cloned). */
package com.vmware.vim25;

public class VmCreatedEvent extends VmEvent {
}
