package com.zendavel.vwcp.mvc;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;

/**
 * Result of a Web Client action, in the form the client reads to update its object lists: the
 * action uid, the resource bundle that holds the error messages, and what happened to which
 * object.
 */
public class ActionResult {
	private static final String OPERATION_ADD = "add";

	private final Map<String, Object> _jsonMap = new HashMap<String, Object>();

	public ActionResult(String actionUid, String bundleName) {
		_jsonMap.put("actionUid", actionUid);
		_jsonMap.put("bundleName", bundleName);
	}

	/**
	 * Records that an object of objectType was added. A null result means the action failed, and
	 * errMsgKey then names the message in the bundle.
	 */
	public void setObjectAddedResult(URI result, String objectType, String errMsgKey) {
		if (result != null) {
			Map<String, Object> objectResult = new HashMap<String, Object>();
			objectResult.put("object", result.toString());
			objectResult.put("operation", OPERATION_ADD);
			objectResult.put("type", objectType);
			_jsonMap.put("result", objectResult);
			_jsonMap.remove("errorMessage");
		} else {
			_jsonMap.remove("result");
			_jsonMap.put("errorMessage", errMsgKey);
		}
	}
}
