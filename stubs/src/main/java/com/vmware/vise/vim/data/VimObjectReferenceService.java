/* Stand-in for the UI host SDK's VimObjectReferenceService: references of server objects and of plug-in objects. */
package com.vmware.vise.vim.data;

import com.vmware.vise.data.query.ObjectReferenceService;

public interface VimObjectReferenceService extends ObjectReferenceService {
	/** Reference of the object with this type and id; plug-in types ("Ns:Type") give plug-in references. */
	Object getReference(String type, String id, String serverGuid);

	/** Object type of a reference ("HostSystem", "Ns:Type", ...). */
	String getResourceObjectType(Object reference);

	/** The reference's value (managed object id, or the plug-in object id). */
	String getValue(Object reference);

	/** Guid of the server the reference belongs to (null for plug-in references made without one). */
	String getServerGuid(Object reference);
}
