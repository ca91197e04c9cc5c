/* Stand-in for the UI host SDK's ObjectReferenceService: object references to and from uid strings. */
package com.vmware.vise.data.query;

public interface ObjectReferenceService {
	/** Uid of a reference (null for null). */
	String getUid(Object reference);

	/** Reference of a uid, as getUid gives it or as the UI sends an object id; null when not recognised. */
	Object getReference(String uid);
}
