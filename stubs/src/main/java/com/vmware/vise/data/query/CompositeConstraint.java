/* Stand-in for the UI host SDK's CompositeConstraint (nested constraints joined by AND or OR). */
package com.vmware.vise.data.query;

import com.vmware.vise.data.Constraint;

public class CompositeConstraint extends Constraint {
	public Constraint[] nestedConstraints;
	public Conjoiner conjoiner;
}
