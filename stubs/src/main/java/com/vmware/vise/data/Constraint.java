/* Stand-in for the UI host SDK's data-service Constraint: a plain instance means "all objects of targetType". */
package com.vmware.vise.data;

public class Constraint {
	public String targetType;
}
