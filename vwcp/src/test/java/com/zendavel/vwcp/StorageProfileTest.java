/*
 * Creates storage profiles through VasaActionService, reads them back with /getStorageProfile and
 * queries them through the data service on type Qnap:Vasa. The profiles share one database per
 * test JVM, so most checks use names no other test gives. The data-service checks cover lookup by
 * id, EQUALS and TEXTUALLY_MATCHES on name, AND/OR composites, result order, and queries that must
 * match nothing.
 */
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
		// ha is sent as 1 for every profile; the answer is the new profile's reference as a JSON
		// string.
		Answer a = remoting("VasaActionService", "createStorageProfile", "[{\"profileName\":\"" + name + "\",\"profileDescription\":\"" + description + "\",\"ha\":1}]");
		assertEquals(a.body, 200, a.status);
		return a.json().getAsString();
	}

	private static JsonElement profile(String ref) throws Exception {
		// Gson's get returns Java null when storageProfile is absent, which the removal check
		// below relies on; a JSON null value would not equal null.
		return post("getStorageProfile", "spId", ref).json().getAsJsonObject().get("storageProfile");
	}

	/** The names the data service answers for one query with this constraint. */
	private static List<String> names(String constraint) throws Exception {
		// One query named q asks for name and ha; only the name values are collected.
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
			// Without an items key the list stays empty and the count is not compared.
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
		String ref = create("testBronze", "first");
		assertEquals("testBronze", profile(ref).getAsJsonObject().get("profileName").getAsString());

		Answer m = remoting("VasaActionService", "modifyStorageProfile", "[{\"profileName\":\"testCopper\",\"profileDescription\":\"second\",\"uiResourceRef\":\"" + ref + "\"}]");
		// Modifying keeps the reference: the answer is the same ref that was passed as
		// uiResourceRef.
		assertEquals(ref, m.json().getAsString());
		JsonObject p = profile(ref).getAsJsonObject();
		assertEquals("testCopper", p.get("profileName").getAsString());
		assertEquals("second", p.get("profileDescription").getAsString());

		assertEquals("true", remoting("VasaActionService", "removeStorageProfile", "[\"" + ref + "\"]").body);
		assertEquals(null, profile(ref));
		// removing it again: nothing to remove
		assertEquals("false", remoting("VasaActionService", "removeStorageProfile", "[\"" + ref + "\"]").body);
	}

	@Test
	public void dataServiceFindsProfilesByIdentityPropertyTypeAndComposites() throws Exception {
		String gold = create("testGold-Tier", "fast");
		create("testSilver", "slow");

		assertEquals(list("testGold-Tier"), names("{\"target\":\"" + gold + "\"}"));
		assertEquals(list("testSilver"), names(equalsName("testSilver")));
		// EQUALS is case-sensitive: testsilver finds nothing, while TEXTUALLY_MATCHES on TESTGOLD
		// finds testGold-Tier regardless of case.
		assertEquals(list(), names(equalsName("testsilver")));
		List<String> matched = names(matchesName("TESTGOLD"));
		assertEquals(list("testGold-Tier"), matched);

		List<String> all = names("{\"targetType\":\"Qnap:Vasa\"}");
		// Profiles from other tests, and the existing Thin Provisioning, are in the set too, so
		// only containment is checked.
		assertTrue(all.containsAll(list("testGold-Tier", "testSilver", "Thin Provisioning")));
		List<String> sorted = new ArrayList<>(all);
		java.util.Collections.sort(sorted);
		// The unfiltered answer already comes sorted by name in String order.
		assertEquals(sorted, all);

		// AND intersects: "test" matches both new profiles, so only the exact-name term narrows it
		// to testSilver.
		assertEquals(list("testSilver"), names("{\"conjoiner\":\"AND\",\"nestedConstraints\":[" + matchesName("test") + "," + equalsName("testSilver") + "]}"));
		assertEquals(list(), names("{\"conjoiner\":\"AND\",\"nestedConstraints\":[" + equalsName("testGold-Tier") + "," + equalsName("testSilver") + "]}"));
		// OR unites a match by identity with a match by name, answered in name order.
		List<String> either = names("{\"conjoiner\":\"OR\",\"nestedConstraints\":[{\"target\":\"" + gold + "\"}," + equalsName("testSilver") + "]}");
		assertEquals(list("testGold-Tier", "testSilver"), either);
	}

	@Test
	public void queryOnAnotherTypeOrWithoutComparatorFindsNothing() throws Exception {
		create("testLead", "heavy");
		assertFalse(names("{\"targetType\":\"Qnap:Vasa\"}").isEmpty());
		// a property constraint without a comparator is not a valid query
		assertEquals(list(), names("{\"targetType\":\"Qnap:Vasa\",\"propertyName\":\"name\",\"comparableValue\":\"testLead\"}"));
		// a composite holding a constraint on another type is not either
		assertEquals(list(), names("{\"conjoiner\":\"OR\",\"nestedConstraints\":[" + equalsName("testLead")
				+ ",{\"targetType\":\"Qnap:Nas\",\"propertyName\":\"name\",\"comparableValue\":\"x\",\"comparator\":\"EQUALS\"}]}"));
	}

	/**
	 * Called with no names, it gives the empty list the no-match checks compare against.
	 */
	private static List<String> list(String... names) {
		return new ArrayList<>(java.util.Arrays.asList(names));
	}
}
