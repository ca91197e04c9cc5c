/*
 * Checks host lookups for a host, the cluster and datacenter-2, together with VVol support. It
 * also checks the iSCSI adapters of the hosts and the FC initiator and target port lists. The
 * hosts are hv1 and hv2 (host-10, host-11) in CLUSTER and hv3 (host-12) at version 5.5.0 outside
 * it, so a datacenter query covers three hosts and a cluster query two.
 */
package com.zendavel.vwcp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.google.gson.JsonObject;

/** Hosts in scope of an object, their iSCSI and FC adapters, the NAS's FC target ports. */
public class HostsAndHbasTest extends SharedDatastores {
	/**
	 * hv3 is the one host outside CLUSTER.
	 */
	private static final String HV3 = vc("HostSystem", "host-12");

	@Test
	public void hostsInScopeOfAnObject() throws Exception {
		// getUiResourceRef splits a reference into its type and moid value.
		JsonObject ref = post("getUiResourceRef", "hostId", HV3).json().getAsJsonObject();
		assertEquals("HostSystem", ref.get("type").getAsString());
		assertEquals("host-12", ref.get("value").getAsString());
		// getHsList maps host names to moids.
		assertEquals("{\"hss\":{\"hv1\":\"host-10\",\"hv2\":\"host-11\"}}", post("getHsList", "hostId", CLUSTER).body);
		assertEquals(3, post("getHsList", "hostId", vc("Datacenter", "datacenter-2")).json().getAsJsonObject().getAsJsonObject("hss").size());
		assertEquals("{\"hs\":\"hv3\"}", post("getHsName", "hostId", HV3).body);
		assertEquals("{\"hsVersion\":\"5.5.0\"}", post("getHsVersion", "hostId", HV3).body);
		assertEquals("true", post("isHsConnected", "hostId", HV3).body);
		JsonObject hs = post("getHostSystemByRef", "hostId", HV3).json().getAsJsonObject();
		assertEquals("hv3", hs.get("hsName").getAsString());
		assertEquals("host-12", hs.get("hsMorValue").getAsString());
		// a host's list is its cluster's hosts
		JsonObject list = post("getHostSystemListByRef", "hostId", vc("HostSystem", "host-10")).json().getAsJsonObject().getAsJsonObject("hostsystem");
		assertEquals(2, list.size());
		assertEquals("host-11", list.get("hv2").getAsString());
		// the local datastore of hv1 can go to the other two hosts
		JsonObject connectable = post("getConnectableHostSystemListByRef", "hostId", vc("Datastore", "datastore-20")).json().getAsJsonObject().getAsJsonObject("hostsystem");
		// Two hosts means hv1 itself, already holding datastore-20, is left out.
		assertEquals(2, connectable.size());
		assertTrue(connectable.has("hv2") && connectable.has("hv3"));
	}

	@Test
	public void vvolNeedsEveryHostAtVersionSix() throws Exception {
		// The datacenter includes hv3 at 5.5.0, so isSupport is false and the hosts map marks hv3
		// false; the cluster holds only hv1 and hv2 and is supported.
		JsonObject dc = post("checkVVolSupport", "hostId", vc("Datacenter", "datacenter-2")).json().getAsJsonObject();
		assertEquals(false, dc.get("isSupport").getAsBoolean());
		assertEquals(false, dc.getAsJsonObject("hosts").get("hv3").getAsBoolean());
		assertEquals(true, post("checkVVolSupport", "hostId", CLUSTER).json().getAsJsonObject().get("isSupport").getAsBoolean());
	}

	@Test
	public void iscsiAdaptersOfTheHosts() throws Exception {
		// The cluster answers two iSCSI adapters.
		assertEquals(2, post("getHbaList", "hostId", CLUSTER).json().getAsJsonObject().getAsJsonArray("hbas").size());
		// With an empty dsConnectionInfo, hv3's first adapter is its IQN on device vmhba33.
		JsonObject hba = post("getHbaListByRef", "hostId", HV3, "dsConnectionInfo", "{}").json().getAsJsonObject().getAsJsonArray("hbas").get(0).getAsJsonObject();
		assertEquals(HV3_IQN, hba.get("hba").getAsString());
		assertEquals("vmhba33", hba.get("device").getAsString());
		// the host to connect, not the object the UI stands on
		hba = post("getHbaListByHsMorValue", "hostId", CLUSTER, "dsConnectionInfo", "{\"hostMorValues\":\"host-11\"}").json().getAsJsonObject().getAsJsonArray("hbas").get(0).getAsJsonObject();
		assertEquals(HV2_IQN, hba.get("hba").getAsString());
		assertEquals("hv2", hba.get("hs").getAsString());
	}

	@Test
	public void fcPortsOfHostsAndNas() throws Exception {
		// Both NAS units are registered first because the target lookups below go by nasIp.
		registeredNas("127.0.0.11", "admin", "admin11");
		registeredNas("127.0.0.12", "admin", "admin12");
		// hv2's unbound port is left out; hv3 has none
		assertEquals("{\"hv1\":[\"" + HV1_WWPN + "\"],\"hv3\":[],\"hv2\":[\"" + HV2_WWPN + "\"]}",
				post("getFcHbaList", "targetRef", vc("Datacenter", "datacenter-2")).body);
		assertEquals("[\"21:00:00:0e:1e:11:00:01\",\"21:00:00:0e:1e:11:00:02\"]", post("getTargetWwpnsByNas", "initiatorWwpn", HV1_WWPN, "nasIp", "127.0.0.11").body);
		assertEquals("[\"21:00:00:0e:1e:11:00:01\"]", post("getTargetWwpnsByNas", "initiatorWwpn", HV2_WWPN, "nasIp", "127.0.0.11").body);
		// a NAS without FC ports
		assertEquals("[]", post("getTargetWwpnsByNas", "initiatorWwpn", HV2_WWPN, "nasIp", "127.0.0.12").body);
	}
}
