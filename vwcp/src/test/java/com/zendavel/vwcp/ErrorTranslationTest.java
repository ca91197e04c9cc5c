/*
 * Makes plug-in calls fail on purpose and checks the JSON fault that comes back. Remoting faults
 * carry code, details and message; a /services fault carries its message without a stack trace.
 * fault() requires status 500 before parsing. The last test gets the ExceptionTranslatorService
 * bean from the host's plug-in context and translates a nested exception directly.
 */
package com.zendavel.vwcp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.google.gson.JsonObject;
import com.zendavel.qapi.client.QRemoteApiException;
import com.zendavel.vwcp.exceptiontranslator.ExceptionTranslatorService;

import flex.messaging.MessageException;

/** A failing remoting call comes back as the ExceptionTranslatorService's MessageException; a failing /services call as its message alone. */
public class ErrorTranslationTest extends PluginTest {

	/**
	 * Runs a remoting call that must fail with 500 (the body is the failure message) and returns
	 * the parsed fault object.
	 */
	private static JsonObject fault(String bean, String method, String args) throws Exception {
		Answer a = remoting(bean, method, args);
		assertEquals(a.body, 500, a.status);
		return a.json().getAsJsonObject();
	}

	@Test
	public void remoteApiErrorGivesItsClassAndResultCode() throws Exception {
		// A wrong password makes the remote API fail, so code is the exception's class name and
		// details its result code as a decimal string.
		JsonObject f = fault("NasService", "createNas", "[{\"server\":\"127.0.0.12\",\"port\":443,\"username\":\"admin\",\"password\":\"wrong\"}]");
		assertEquals(QRemoteApiException.class.getName(), f.get("code").getAsString());
		assertEquals("-2147483389", f.get("details").getAsString());
		// the message is the top three stack frames
		String[] frames = f.get("message").getAsString().trim().split("\\R");
		assertEquals(3, frames.length);
		assertTrue(frames[0], frames[0].contains("checkResult"));
	}

	@Test
	public void pluginErrorGivesItsOwnMessageAndCode() throws Exception {
		JsonObject f = fault("NasService", "createNas", "[{\"server\":\"127.0.0.13\",\"port\":443,\"username\":\"admin\",\"password\":\"admin13\"}]");
		assertEquals("com.zendavel.vwcp.exceptiontranslator.QnapPluginException", f.get("code").getAsString());
		// 0x80000302 is an int literal with its top bit set, so String.valueOf gives its negative
		// decimal form, -2147482878.
		assertEquals(String.valueOf(0x80000302), f.get("details").getAsString());
		assertTrue(f.get("message").getAsString(), f.get("message").getAsString().contains("4.2.0 or above is required"));
	}

	@Test
	public void otherErrorGivesItsTextAsCode() throws Exception {
		// a VM on a local datastore has no NAS share behind it
		JsonObject f = fault("VmActionService", "getNfsDsListByRef", "[\"" + vc("VirtualMachine", "vm-32") + "\"]");
		// startsWith is used because the code carries the exception's text after its class name.
		assertTrue(f.get("code").getAsString(), f.get("code").getAsString().startsWith("java.lang.IndexOutOfBoundsException"));
	}

	@Test
	public void servicesErrorGivesItsMessageWithoutTheStackTrace() throws Exception {
		// nasInfo is cut off mid-JSON, so parsing fails with a message containing "End of input".
		Answer a = post("createNas", "actionUid", "t", "nasInfo", "{\"server\":");
		assertEquals(a.body, 500, a.status);
		JsonObject f = a.json().getAsJsonObject();
		assertTrue(a.body, f.get("message").getAsString().contains("End of input"));
		assertFalse(a.body, f.has("stackTrace") || a.body.contains("ServicesController"));
	}

	@Test
	public void causeOverridesCodeAndDetails() throws Exception {
		// no remoting call here fails with a cause, so the broker's translator is asked directly
		ExceptionTranslatorService translator = host().getPluginContext().getBean(ExceptionTranslatorService.class);
		QRemoteApiException cause = new QRemoteApiException("NAS unreachable", -2);
		// The cause is a QRemoteApiException, so its class, its message and the cause itself fill
		// code, details and root cause in place of the outer IllegalStateException's.
		MessageException m = translator.translate(new IllegalStateException("Cannot list", cause));
		assertEquals(QRemoteApiException.class.getName(), m.getCode());
		assertEquals("NAS unreachable", m.getDetails());
		assertEquals(cause, m.getRootCause());
	}
}
