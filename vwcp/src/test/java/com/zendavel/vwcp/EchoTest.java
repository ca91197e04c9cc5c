/*
 * Checks that the echo endpoint answers 200 and returns the posted message in its message field.
 */
package com.zendavel.vwcp;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class EchoTest extends PluginTest {

	@Test
	public void echoAnswersItsMessage() throws Exception {
		Answer answer = post("echo", "message", "hello-23");
		assertEquals(200, answer.status);
		assertEquals("hello-23", answer.json().getAsJsonObject().get("message").getAsString());
	}
}
