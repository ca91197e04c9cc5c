package com.zendavel.vwcp;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class EchoTest extends PluginTest {

	@Test
	public void echoAnswersAnEmptyMap() throws Exception {
		Answer answer = post("echo", "message", "hi");
		assertEquals(200, answer.status);
		assertEquals("{}", answer.body);
	}
}
