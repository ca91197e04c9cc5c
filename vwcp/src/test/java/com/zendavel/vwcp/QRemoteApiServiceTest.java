/*
 * Drives QRemoteApiService through remoting, with the NAS address as the first argument, and
 * checks each change both in the JSON answer and in the NAS state itself. One test takes a target
 * and LUN through create, map, list and delete, then an NFS share and its ACL. The other checks
 * how an unknown address and a duplicate name are answered.
 */
package com.zendavel.vwcp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.zendavel.stubs.nas.NasStandIn;
import com.zendavel.stubs.nas.NasState;

/** The raw NAS calls of QRemoteApiService through remoting, each answered from the NAS stand-in's state. */
public class QRemoteApiServiceTest extends PluginTest {

	/**
	 * Fails with the body as message unless the status is 200, so calls answering JSON null can't
	 * go through here.
	 */
	private static JsonObject call(String method, String args) throws Exception {
		Answer a = remoting("QRemoteApiService", method, args);
		assertEquals(a.body, 200, a.status);
		return a.json().getAsJsonObject();
	}

	private static NasState.Nas nas11() {
		return NasStandIn.state().nasByAddress("127.0.0.11");
	}

	@Test
	public void rawCallsChangeAndReadTheNas() throws Exception {
		registeredNas("127.0.0.11", "admin", "admin11");
		// The returned targetIndex feeds every later LUN, ACL and delete call.
		int target = call("createTarget", "[\"127.0.0.11\",\"testtgt1\",\"SCA\",0]").get("targetIndex").getAsInt();
		int lun = call("createBlockBasedLunOnTarget", "[\"127.0.0.11\",1,\"testlun1\",10,\"1\"," + target + "]").get("lunIndex").getAsInt();
		// Across these calls a resultCode of 0 marks success and -1 a refusal.
		assertEquals(0, call("addTargetInit", "[\"127.0.0.11\"," + target + ",\"iqn.2000-01.local.hv:hv1-4f2a9c1b\"]").get("resultCode").getAsInt());
		synchronized (NasStandIn.state()) {
			assertTrue(nas11().target(target).acl.containsKey("iqn.2000-01.local.hv:hv1-4f2a9c1b"));
		}
		JsonObject mine = null;
		// The NAS may hold LUNs from other tests, so the loop picks the one named testlun1.
		for (JsonElement l : call("getLunList", "[\"127.0.0.11\"]").getAsJsonArray("lunList")) {
			if (l.getAsJsonObject().get("lunName").getAsString().equals("testlun1")) {
				mine = l.getAsJsonObject();
			}
		}
		assertEquals(lun, mine.get("lunIndex").getAsInt());
		assertEquals(target, mine.getAsJsonArray("lunTargetList").get(0).getAsInt());

		// a LUN still mapped is kept; without its target it goes
		assertEquals(-1, call("deleteIscsiLun", "[\"127.0.0.11\"," + lun + "]").get("resultCode").getAsInt());
		// Deleting the target drops its mapping, which lets the same deleteIscsiLun call now
		// return 0.
		assertEquals(0, call("deleteTarget", "[\"127.0.0.11\"," + target + "]").get("resultCode").getAsInt());
		assertEquals(0, call("deleteIscsiLun", "[\"127.0.0.11\"," + lun + "]").get("resultCode").getAsInt());
		synchronized (NasStandIn.state()) {
			assertEquals(null, nas11().target(target));
			assertEquals(null, nas11().lun(lun));
		}

		assertEquals(0, call("createNfsShare", "[\"127.0.0.11\",\"testshare1\",1]").get("resultCode").getAsInt());
		// The ACL lists run in parallel, one entry per host at the same index; here only
		// 127.0.2.11.
		assertEquals(0, call("setNfsAcl", "[\"127.0.0.11\",\"testshare1\",\"TRUE\",[\"127.0.2.11\"],[\"rw\"],[\"no_root_squash\"],[\"guest\"],[\"guest\"]]")
				.get("resultCode").getAsInt());
		synchronized (NasStandIn.state()) {
			assertEquals("rw", nas11().share("testshare1").acl.get("127.0.2.11").get("permission"));
		}

		assertEquals("ZN873A0011", call("getSystemInfo", "[\"127.0.0.11\"]").get("serialNumber").getAsString());
		assertEquals("127.0.0.11", call("getNetworkInfo", "[\"127.0.0.11\"]").get("managementIp").getAsString());
		assertEquals(0, call("clearCache", "[\"127.0.0.11\"]").get("resultCode").getAsInt());
	}

	@Test
	public void unknownServerGivesNullAndRefusalsComeBackAsResults() throws Exception {
		registeredNas("127.0.0.11", "admin", "admin11");
		// Only the body is checked: an unregistered address yields the JSON literal null, for
		// reads and changes alike.
		assertEquals("null", remoting("QRemoteApiService", "getSystemInfo", "[\"127.0.0.99\"]").body);
		assertEquals("null", remoting("QRemoteApiService", "createTarget", "[\"127.0.0.99\",\"testtgt9\",\"SCA\",0]").body);
		assertEquals(0, call("createTarget", "[\"127.0.0.11\",\"testtgt2\",\"SCA\",0]").get("resultCode").getAsInt());
		// A second create with the same name still answers 200, so the refusal shows only as
		// targetIndex -1 with a non-empty resultMessage.
		JsonObject again = call("createTarget", "[\"127.0.0.11\",\"testtgt2\",\"SCA\",0]");
		assertEquals(-1, again.get("targetIndex").getAsInt());
		assertFalse(again.get("resultMessage").getAsString().isEmpty());
	}
}
