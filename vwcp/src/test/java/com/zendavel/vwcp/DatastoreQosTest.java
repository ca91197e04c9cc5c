package com.zendavel.vwcp;

import static org.junit.Assert.assertEquals;

import java.util.Map;

import org.junit.Test;

import com.google.gson.JsonObject;
import com.zendavel.stubs.vcenter.VCenter;

/** A datastore's SIOC and NAS QoS policy, read and changed (ModifyQoS by remoting). */
public class DatastoreQosTest extends SharedDatastores {

	private static Answer modify(boolean sioc, int limits, int ioMax, String name) throws Exception {
		return remoting("DsActionService", "ModifyQoS", "[{\"_server\":\"127.0.1.21\",\"_qosName\":\"" + name + "\",\"_SIOCEnable\":" + sioc
				+ ",\"_limits\":" + limits + ",\"_shares\":1000,\"_weight\":1,\"_ioType\":\"4k\",\"_ioMax\":" + ioMax
				+ ",\"_ioMin\":100,\"_ioBurst\":2000,\"_ioBurstTime\":10}]");
	}

	@Test
	public void readAndChangeTheQos() throws Exception {
		// dsId gives the datastore id that getSIOCInfo and getQoSPolicyInfo take, derived from the
		// moid.
		String moid = nfs41(), id = dsId(moid);
		assertEquals("{\"Limits\":500,\"SIOCEnable\":true,\"Shares\":1000}", post("getSIOCInfo", "dsID", id).body);
		JsonObject info = post("getQoSPolicyInfo", "dsID", id, "server", "127.0.0.12").json().getAsJsonObject();
		assertEquals(1, info.get("isQosEnable").getAsInt());
		assertEquals("dssharednfs41", info.getAsJsonObject("qos").get("policyName").getAsString());
		assertEquals(1000, info.getAsJsonObject("qos").get("ioMax").getAsInt());

		assertEquals("true", modify(false, 800, 5000, "dssharednfs41").body);
		// The finally block sets back SIOC on, limits 500 and ioMax 1000, the values asserted
		// above, so later tests start from them even if an assertion fails.
		try {
			Map<String, Object> policy = nas("127.0.0.12").qosPolicies.get("dssharednfs41");
			assertEquals(5000, policy.get("ioMax"));
			assertEquals("{\"Limits\":800,\"SIOCEnable\":false,\"Shares\":1000}", post("getSIOCInfo", "dsID", id).body);
			assertEquals(false, VCenter.get().dsSummary(moid).get("sioc"));
			assertEquals(5000, post("getQoSPolicyInfo", "dsID", id, "server", "127.0.1.21").json().getAsJsonObject().getAsJsonObject("qos").get("ioMax").getAsInt());
		} finally {
			assertEquals("true", modify(true, 500, 1000, "dssharednfs41").body);
		}
		// Checked after the restore, to show the summary followed the change back.
		assertEquals(true, VCenter.get().dsSummary(moid).get("sioc"));
	}

	@Test
	public void anUnknownPolicyIsNotChanged() throws Exception {
		// No policy has this name, so nothing is changed and the answer is "false".
		assertEquals("false", modify(true, 1, 1, "dssharednothing").body);
		// a NAS without QoS answers no policy
		assertEquals("{\"isQosEnable\":0}", post("getQoSPolicyInfo", "dsID", dsId(nfs()), "server", "127.0.0.11").body);
	}
}
