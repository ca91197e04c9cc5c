/*
 * Registers the VASA provider at a fixed version.xml URL, unregisters it, and checks both in
 * /getVasaProvider and in the provider database the NAS state keeps per address. The last test
 * steps re-register it so later VVol datastore creation finds it. Other tests cover provider
 * credentials updating a stored profile and its database file, VVols reported per VM from a VVol
 * datastore, and a VVol datastore refused for an unknown default profile.
 */
package com.zendavel.vwcp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;

import org.junit.Test;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zendavel.stubs.nas.NasStandIn;
import com.zendavel.stubs.nas.NasState;

/** The VASA provider (registered again at the end, as other tests need it) and the VVols of a NAS. */
public class VasaTest extends PluginTest {
	static final String VASA_URL = "https://127.0.0.1:8443/QVASA/version.xml";

	/** Registers the provider (or keeps the registered one), with the NAS units registered so far. */
	static void registerVasa() throws Exception {
		// The password is the one registeredNas uses for 127.0.0.11.
		Answer a = post("registerVasa", "vasa", "{\"server\":\"" + VASA_URL + "\",\"username\":\"admin\",\"password\":\"admin11\"}");
		// Only the body is compared: it must be the literal true, with the body as the failure
		// message.
		assertEquals(a.body, "true", a.body);
	}

	private static Map<String, Map<String, Object>> providerDb() {
		NasState s = NasStandIn.state();
		synchronized (s) {
			// Copied while holding the state's monitor, so callers can inspect the map after the
			// lock is released.
			return new java.util.HashMap<>(s.providerDb("127.0.0.1"));
		}
	}

	@Test
	public void providerIsShownUnregisteredAndRegistered() throws Exception {
		registeredNas("127.0.0.11", "admin", "admin11");
		registerVasa();
		JsonObject p = post("getVasaProvider").json().getAsJsonObject();
		assertEquals(VASA_URL, p.get("Url").getAsString());
		assertEquals("127.0.0.1", p.get("Server").getAsString());
		assertTrue(providerDb().containsKey("ZN873A0011"));

		assertEquals("true", post("unregisterVasa").body);
		assertEquals("N/A", post("getVasaProvider").json().getAsJsonObject().get("Name").getAsString());
		// Unregistering shows the provider as N/A and empties its database on the NAS side.
		assertTrue(providerDb().isEmpty());

		// a URL that is not the provider's version.xml names no provider: refused, nothing registered
		Answer bad = post("registerVasa", "vasa", "{\"server\":\"http://127.0.0.1/vasa\",\"username\":\"admin\",\"password\":\"admin11\"}");
		// Status 500, and the provider stays N/A below, so a failed registration leaves nothing
		// behind.
		assertEquals(500, bad.status);
		assertEquals("N/A", post("getVasaProvider").json().getAsJsonObject().get("Name").getAsString());

		// Registered again, the provider regains the serial entry; other tests rely on it staying
		// registered.
		registerVasa();
		assertEquals(VASA_URL, post("getVasaProvider").json().getAsJsonObject().get("Url").getAsString());
		assertTrue(providerDb().containsKey("ZN873A0011"));
	}

	private static Answer setVasaCredentials(String server, String password) throws Exception {
		// Sent as a one-element JSON argument array; only server and password vary.
		return remoting("VasaActionService", "setVasaCredentials", "[{\"server\":\"" + server + "\",\"username\":\"admin\",\"password\":\"" + password + "\"}]");
	}

	/** The provider's account is logged in first; the profile of that server keeps the new password. */
	@Test
	public void vasaCredentialsLogInAndUpdateTheProfileOfTheirServer() throws Exception {
		registeredNas("127.0.0.11", "admin", "admin11");
		registerVasa();
		String ref = remoting("VasaActionService", "createStorageProfile",
				"[{\"profileName\":\"credGold\",\"server\":\"127.0.0.1\",\"username\":\"admin\",\"password\":\"old\"}]").json().getAsString();
		assertEquals("true", setVasaCredentials("127.0.0.1", "admin11").body);
		assertEquals("admin11", post("getStorageProfile", "spId", ref).json().getAsJsonObject().getAsJsonObject("storageProfile").get("password").getAsString());
		Answer refused = setVasaCredentials("127.0.0.1", "wrong");
		// A wrong password fails with status 500; the refusal code comes back in the details
		// field.
		assertEquals(500, refused.status);
		assertEquals("-2147483389", refused.json().getAsJsonObject().get("details").getAsString());
		// A server with no provider answers false rather than an error status.
		assertEquals("false", setVasaCredentials("127.0.0.99", "admin11").body);
		// saved: the database file holds the new password
		String db = new String(Files.readAllBytes(Paths.get(System.getProperty("vwcp.db.path"))), StandardCharsets.UTF_8);
		// The file at vwcp.db.path, set when the host started, holds the profiles array; the
		// credGold entry must already carry the new password.
		for (JsonElement p : JsonParser.parseString(db).getAsJsonObject().getAsJsonArray("profiles")) {
			if (p.getAsJsonObject().get("profileName").getAsString().equals("credGold")) {
				assertEquals("admin11", p.getAsJsonObject().get("password").getAsString());
			}
		}
	}

	@Test
	public void vvolsOfANasComeFromItsVvolDatastore() throws Exception {
		registeredNas("127.0.0.11", "admin", "admin11");
		registerVasa();
		Answer ds = remoting("DsActionService", "createDs", "[{\"uiResourceRef\":\"" + vc("HostSystem", "host-10") + "\",\"hsMorValues\":[\"host-10\"],"
				+ "\"server\":\"127.0.0.11\",\"dsType\":4,\"dsName\":\"testvvol1\",\"poolId\":\"1\",\"poolNameText\":\"Pool1\",\"poolOwner\":\"SCA\",\"vvolSize\":10,"
				+ "\"vvolDefaultStorageProfile\":\"Thin Provisioning\",\"nasPorts\":[\"1-eth0:127.0.1.11/invalid(1)\"],"
				+ "\"hbaIscsiNames\":[{\"hs\":\"hv1\",\"hba\":\"iqn.2000-01.local.hv:hv1-4f2a9c1b\"}]}]");
		assertEquals(ds.body, "true", ds.body);
		// The VM is created on the new datastore, so it gets VVols there.
		assertEquals(200, control("createVm", "name=testvvm1&datastore=testvvol1").status);

		Answer map = remoting("VvolStore", "getVvolMapByNas", "[{\"server\":\"127.0.0.11\",\"port\":443,\"username\":\"admin\",\"password\":\"admin11\"}]");
		assertEquals(map.body, 200, map.status);
		int config = 0, data = 0;
		for (Map.Entry<String, JsonElement> e : map.json().getAsJsonObject().entrySet()) {
			JsonObject v = e.getValue().getAsJsonObject();
			// The map may hold VVols of other VMs; only entries of testvvm1 count.
			if (!"testvvm1".equals(v.get("_vmName").getAsString())) {
				continue;
			}
			assertEquals("testvvol1", v.get("_container").getAsString());
			assertEquals("Thin Provisioning", v.get("_vvolProfile").getAsString());
			// Each VVol reports the datastore as container, the default profile, and the
			// poolNameText given at creation.
			assertEquals("Pool1", v.get("_pool").getAsString());
			if (v.get("_vvolType").getAsString().equals("Config")) {
				config++;
			} else {
				data++;
			}
		}
		// The VM has exactly one Config VVol and one of any other type.
		assertEquals(1, config);
		assertEquals(1, data);
	}

	@Test
	public void vvolDatastoreNeedsAStoredDefaultProfile() throws Exception {
		registeredNas("127.0.0.11", "admin", "admin11");
		registerVasa();
		Answer ds = remoting("DsActionService", "createDs", "[{\"uiResourceRef\":\"" + vc("HostSystem", "host-10") + "\",\"hsMorValues\":[\"host-10\"],"
				+ "\"server\":\"127.0.0.11\",\"dsType\":4,\"dsName\":\"testvvol2\",\"poolId\":\"1\",\"poolOwner\":\"SCA\",\"vvolSize\":10,"
				+ "\"vvolDefaultStorageProfile\":\"testNoSuchProfile\",\"nasPorts\":[\"1-eth0:127.0.1.11/invalid(1)\"],"
				+ "\"hbaIscsiNames\":[{\"hs\":\"hv1\",\"hba\":\"iqn.2000-01.local.hv:hv1-4f2a9c1b\"}]}]");
		// testNoSuchProfile is not stored, so creation answers 500.
		assertEquals(500, ds.status);
		// The datastore is absent from the host's destroy list, so the refused creation left no
		// datastore behind.
		assertFalse(post("getDestroyDsList", "hostId", vc("HostSystem", "host-10")).body.contains("testvvol2"));
	}
}
