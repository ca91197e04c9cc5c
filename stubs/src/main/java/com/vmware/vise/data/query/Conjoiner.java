/* Stand-in for the UI host SDK's Conjoiner enum. */
package com.vmware.vise.data.query;

public enum Conjoiner {
	AND, OR
}
