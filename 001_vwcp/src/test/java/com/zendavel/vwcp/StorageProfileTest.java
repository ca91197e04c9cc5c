package com.zendavel.vwcp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/** Storage profiles through remoting, /getStorageProfile and the data service on type Qnap:Vasa. */
public class StorageProfileTest extends PluginTest {

	private static String create(String name, String description) throws Exception {
		Answer a = remoting("VasaActionService", "createStorageProfile", "[{\"profileName\":\"" + name + "\",\"profileDescription\":\"" + description + "\",\"ha\":1}]");
		assertEquals(a.body, 200, a.status);
		return a.json().getAsString();
	}

	private static JsonElement profile(String ref) throws Exception {
		return post("getStorageProfile", "spId", ref).json().getAsJsonObject().get("storageProfile");
	}

	/** The names the data service answers for one query with this constraint. */
	private static List<String> names(String constraint) throws Exception {
		Answer a = data("{\"querySpec\":[{\"name\":\"q\",\"resourceSpec\":{\"constraint\":" + constraint + ",\"propertySpecs\":[{\"propertyNames\":[\"name\",\"ha\"]}]}}]}");
		assertEquals(a.body, 200, a.status);
		JsonObject rs = a.json().getAsJsonObject().getAsJsonArray("resultSet").get(0).getAsJsonObject();
		List<String> names = new ArrayList<>();
		if (rs.has("items")) {
			for (JsonElement item : rs.getAsJsonArray("items")) {
				for (JsonElement pv : item.getAsJsonObject().getAsJsonArray("properties")) {
					if (pv.getAsJsonObject().get("propertyName").getAsString().equals("name")) {
						names.add(pv.getAsJsonObject().get("value").getAsString());
					}
				}
			}
			assertEquals(names.size(), rs.get("totalMatchedObjectCount").getAsInt());
		}
		return names;
	}

	private static String equalsName(String name) {
		return "{\"targetType\":\"Qnap:Vasa\",\"propertyName\":\"name\",\"comparableValue\":\"" + name + "\",\"comparator\":\"EQUALS\"}";
	}

	private static String matchesName(String text) {
		return "{\"targetType\":\"Qnap:Vasa\",\"propertyName\":\"name\",\"comparableValue\":\"" + text + "\",\"comparator\":\"TEXTUALLY_MATCHES\"}";
	}

	@Test
	public void profilesAreCreatedModifiedAndRemoved() throws Exception {
		String ref = create("j9Bronze", "first");
		assertEquals("j9Bronze", profile(ref).getAsJsonObject().get("profileName").getAsString());

		Answer m = remoting("VasaActionService", "modifyStorageProfile", "[{\"profileName\":\"j9Copper\",\"profileDescription\":\"second\",\"uiResourceRef\":\"" + ref + "\"}]");
		assertEquals(ref, m.json().getAsString());
		JsonObject p = profile(ref).getAsJsonObject();
		assertEquals("j9Copper", p.get("profileName").getAsString());
		assertEquals("second", p.get("profileDescription").getAsString());

		assertEquals("true", remoting("VasaActionService", "removeStorageProfile", "[\"" + ref + "\"]").body);
		assertEquals(null, profile(ref));
		// removing it again: nothing to remove
		assertEquals("false", remoting("VasaActionService", "removeStorageProfile", "[\"" + ref + "\"]").body);
	}

	@Test
	public void dataServiceFindsProfilesByIdentityPropertyTypeAndComposites() throws Exception {
		String gold = create("j9Gold-Tier", "fast");
		create("j9Silver", "slow");

		assertEquals(list("j9Gold-Tier"), names("{\"target\":\"" + gold + "\"}"));
		assertEquals(list("j9Silver"), names(equalsName("j9Silver")));
		assertEquals(list(), names(equalsName("j9silver")));
		List<String> matched = names(matchesName("J9GOLD"));
		assertEquals(list("j9Gold-Tier"), matched);

		List<String> all = names("{\"targetType\":\"Qnap:Vasa\"}");
		assertTrue(all.containsAll(list("j9Gold-Tier", "j9Silver", "Thin Provisioning")));
		List<String> sorted = new ArrayList<>(all);
		java.util.Collections.sort(sorted);
		assertEquals(sorted, all);

		assertEquals(list("j9Silver"), names("{\"conjoiner\":\"AND\",\"nestedConstraints\":[" + matchesName("j9") + "," + equalsName("j9Silver") + "]}"));
		assertEquals(list(), names("{\"conjoiner\":\"AND\",\"nestedConstraints\":[" + equalsName("j9Gold-Tier") + "," + equalsName("j9Silver") + "]}"));
		List<String> either = names("{\"conjoiner\":\"OR\",\"nestedConstraints\":[{\"target\":\"" + gold + "\"}," + equalsName("j9Silver") + "]}");
		assertEquals(list("j9Gold-Tier", "j9Silver"), either);
	}

	@Test
	public void queryOnAnotherTypeOrWithoutComparatorFindsNothing() throws Exception {
		create("j9Lead", "heavy");
		assertFalse(names("{\"targetType\":\"Qnap:Vasa\"}").isEmpty());
		// a property constraint without a comparator is not a valid query
		assertEquals(list(), names("{\"targetType\":\"Qnap:Vasa\",\"propertyName\":\"name\",\"comparableValue\":\"j9Lead\"}"));
		// a composite holding a constraint on another type is not either
		assertEquals(list(), names("{\"conjoiner\":\"OR\",\"nestedConstraints\":[" + equalsName("j9Lead")
				+ ",{\"targetType\":\"Qnap:Nas\",\"propertyName\":\"name\",\"comparableValue\":\"x\",\"comparator\":\"EQUALS\"}]}"));
	}

	private static List<String> list(String... names) {
		return new ArrayList<>(java.util.Arrays.asList(names));
	}
}
