/* Stand-in for the vim25 binding's VmRemovedEvent: a virtual machine was unregistered. */
package com.vmware.vim25;

public class VmRemovedEvent extends VmEvent {
}
