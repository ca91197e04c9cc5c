/* Stand-in for the vim25 binding's VmEvent, the base of the virtual machine events. */
package com.vmware.vim25;

public class VmEvent extends Event {
}
