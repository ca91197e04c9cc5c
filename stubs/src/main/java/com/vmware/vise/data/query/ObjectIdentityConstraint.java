/* Stand-in for the UI host SDK's ObjectIdentityConstraint (one object, by reference). */
package com.vmware.vise.data.query;

import com.vmware.vise.data.Constraint;

public class ObjectIdentityConstraint extends Constraint {
	public Object target;
}
