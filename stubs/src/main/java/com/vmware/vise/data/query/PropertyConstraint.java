/* Stand-in for the UI host SDK's PropertyConstraint (a property compared with a value). */
package com.vmware.vise.data.query;

import com.vmware.vise.data.Constraint;

public class PropertyConstraint extends Constraint {
	public String propertyName;
	public Object comparableValue;
	public Comparator comparator;
}
