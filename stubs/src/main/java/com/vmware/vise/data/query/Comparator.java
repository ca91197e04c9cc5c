/* Stand-in for the UI host SDK's data-service Comparator enum (the two comparisons the plug-in handles). */
package com.vmware.vise.data.query;

public enum Comparator {
	EQUALS, TEXTUALLY_MATCHES
}
