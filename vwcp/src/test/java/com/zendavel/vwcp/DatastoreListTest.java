/*
 * Checks the plug-in's datastore queries against the datastores that SharedDatastores provides.
 * The queries cover single-datastore details, per-host lists of what can be connected,
 * disconnected or destroyed, mounted hosts and storage paths, CHAP settings, storage container
 * names and VMs. Each test first calls the iscsi(), fc(), nfs(), nfs41() or vvol() helpers to get
 * the moids it needs. It then queries through post() or remoting() and compares the JSON answers.
 */
package com.zendavel.vwcp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.zendavel.stubs.vcenter.VCenter;

/** Listing and inspecting the datastores the plug-in made. */
public class DatastoreListTest extends SharedDatastores {
	/**
	 * Host references for hv1 (host-10) and hv2 (host-11); hv3 (host-12) is written inline where
	 * it is needed.
	 */
	private static final String HV1 = vc("HostSystem", "host-10"), HV2 = vc("HostSystem", "host-11");

	/**
	 * Fails with the body as the message unless the status is 200, then returns the "datastores"
	 * object. That object maps each datastore name to an array of its moid and type, such as ["<fc
	 * moid>","VMFS"].
	 */
	private static JsonObject datastores(Answer answer) {
		assertEquals(answer.body, 200, answer.status);
		return answer.json().getAsJsonObject().getAsJsonObject("datastores");
	}

	@Test
	public void oneDatastoreInspected() throws Exception {
		// The iSCSI datastore is expected to be named sharedisc, of type VMFS and mounted on two
		// hosts.
		String isc = iscsi();
		JsonObject ds = post("getDatastoreByRef", "hostId", vc("Datastore", isc)).json().getAsJsonObject();
		assertEquals("sharedisc", ds.get("dsName").getAsString());
		assertEquals("VMFS", ds.get("dsTypeText").getAsString());
		JsonObject props = post("getDatastoreProps", "hostId", vc("Datastore", isc), "dsDestroyInfo", "{}").json().getAsJsonObject();
		assertEquals("2", props.get("mountedHostCnt").getAsString());
		// 10L << 30 is 10 × 1073741824 = 10737418240 bytes, written as a string because the
		// endpoint answers capacity as a string.
		assertEquals(String.valueOf(10L << 30), props.get("capacity").getAsString());
		// getDatastoreProtocolType answers a bare number in the body: 0 for the iSCSI datastore, 1
		// for FC and 2 for NFS, all seen from hv1.
		assertEquals("0", post("getDatastoreProtocolType", "focusObjectId", HV1, "datastoreMoid", isc).body);
		assertEquals("1", post("getDatastoreProtocolType", "focusObjectId", HV1, "datastoreMoid", fc()).body);
		assertEquals("2", post("getDatastoreProtocolType", "focusObjectId", HV1, "datastoreMoid", nfs()).body);
	}

	@Test
	public void listsByHost() throws Exception {
		// All four helpers run before any list is read, so every list below is checked with all
		// the shared datastores in place.
		String nfs41 = nfs41(), isc = iscsi(), fc = fc(), nfs = nfs();
		// hv1 mounts them all: nothing more to connect there, all to disconnect or destroy
		JsonObject existing = datastores(post("getExistingDatastoreListByRef", "hostId", HV1));
		// Only two of the shared datastores are checked for absence from hv1's list.
		assertFalse(existing.has("sharednfs41") || existing.has("sharedisc"));
		JsonObject disconnectable = datastores(post("getDisconnectableDatastoreListByRef", "hostId", HV1));
		// The disconnectable entry for sharedfc is its moid followed by its type.
		assertEquals("[\"" + fc + "\",\"VMFS\"]", disconnectable.get("sharedfc").toString());
		assertTrue(disconnectable.has("sharednfs41") && disconnectable.has("sharedisc"));
		// hv1-local must be in neither the disconnectable list nor the destroyable one below.
		assertFalse(disconnectable.has("hv1-local"));
		JsonObject destroyable = datastores(post("getDestroyDsList", "hostId", HV1));
		assertEquals("[\"" + nfs + "\",\"NFS\"]", destroyable.get("sharednfs").toString());
		assertFalse(destroyable.has("hv1-local"));
		// getDsList answers the same, by remoting
		assertEquals(destroyable, datastores(remoting("DsActionService", "getDsList", "[{\"uiResourceRef\":\"" + HV1 + "\"}]")));
		// hv2 may take the NFS 4.1 one; hv3 (5.5) may not
		assertEquals("[\"" + nfs41 + "\",\"NFS41\"]", datastores(post("getExistingDatastoreListByRef", "hostId", HV2)).get("sharednfs41").toString());
		// This endpoint takes hv3 twice, as a bare moid in hsMorValue and as a full reference in
		// hostId.
		JsonObject onHv3 = datastores(post("getConnectableDatastoreListByHsMorValue", "hsMorValue", "host-12", "hostId", vc("HostSystem", "host-12")));
		assertTrue(onHv3.has("sharednfs"));
		assertFalse(onHv3.has("sharednfs41"));
		// The whole body is searched as text, so any mention of hv3 in the host list fails the
		// assertion.
		assertFalse(post("getConnectableHostSystemListByRef", "hostId", vc("Datastore", nfs41)).body.contains("hv3"));
		// hv2 may destroy the iSCSI datastore, while hv3 may not destroy the FC one.
		assertTrue(datastores(post("getDestroyDsList", "hostId", HV2)).has("sharedisc"));
		assertFalse(datastores(post("getDestroyDsList", "hostId", vc("HostSystem", "host-12"))).has("sharedfc"));
	}

	@Test
	public void mountedHostsAndPaths() throws Exception {
		String isc = iscsi(), nfs = nfs();
		// The answer is true because the list holds the iSCSI datastore; the next call drops it
		// and keeps only NFS.
		assertEquals("true", post("hasMountedHost", "hostId", HV1, "dsConnectionInfo", "{\"dsMorValues\":[\"" + nfs + "\",\"" + isc + "\"]}").body);
		// only VMFS datastores count
		assertEquals("false", post("hasMountedHost", "hostId", HV1, "dsConnectionInfo", "{\"dsMorValues\":[\"" + nfs + "\"]}").body);
		JsonArray paths = post("getCurrentUsingHbaList", "hostId", HV1, "dsConnectionInfo", "{\"hostMorValues\":\"host-11\",\"dsMorValues\":[\"" + isc + "\"]}")
				.json().getAsJsonObject().getAsJsonArray("remoteIscsi");
		assertEquals(1, paths.size());
		assertEquals(HV2_IQN, paths.get(0).getAsJsonObject().get("initiator").getAsString());
		assertEquals("127.0.1.11", paths.get(0).getAsJsonObject().get("remoteHost").getAsString());
		// The target WWPNs reachable from hv2's initiator for the FC datastore come back as a JSON
		// array in the raw body.
		assertEquals("[\"21:00:00:0e:1e:11:00:01\"]", post("getTargetWwpnsByDatastore", "initiatorWwpn", HV2_WWPN, "moid", fc(), "hostId", HV1).body);
		// FC ports of the hosts that may still take the FC datastore
		assertEquals("{\"hv3\":[],\"hv2\":[\"" + HV2_WWPN + "\"]}", post("getFcHbaList", "targetRef", vc("Datastore", fc())).body);
	}

	@Test
	public void chapContainerAndVms() throws Exception {
		// Called only for its effect: the sharedisc datastore must exist before its CHAP settings
		// are read.
		iscsi();
		// dsList holds datastore names, not moids, and chapInfo is keyed by those names. Each
		// entry carries a "1" or "0" chap flag and, where set, the secret.
		JsonObject chap = post("getChapPropertyByDsList", "hostId", HV1, "dsConnectionInfo", "{\"dsList\":[\"sharedisc\",\"sharednfs\"]}")
				.json().getAsJsonObject().getAsJsonObject("chapInfo");
		assertEquals("1", chap.getAsJsonObject("sharedisc").get("chap").getAsString());
		assertEquals("sharedsecret0001", chap.getAsJsonObject("sharedisc").get("chapSecret").getAsString());
		assertEquals("0", chap.getAsJsonObject("sharednfs").get("chap").getAsString());
		// The VVol datastore's container id, with its first five characters cut off and every
		// hyphen removed, is the form getStorageContainerName takes here.
		String containerId = VCenter.get().dsContainerId(vvol()).substring(5).replace("-", "");
		// server may list several comma-separated addresses; an unknown container such as "0000"
		// gives an empty name, not an error.
		assertEquals("{\"containerName\":\"sharedvv\"}", post("getStorageContainerName", "server", "127.0.1.11,127.0.0.11", "storageContainer", containerId).body);
		assertEquals("{\"containerName\":\"\"}", post("getStorageContainerName", "server", "127.0.0.11", "storageContainer", "0000").body);
		// The VM is created only when missing, so reruns in the same environment reuse it.
		if (VCenter.get().find("VirtualMachine", "sharedvm") == null) {
			control("createVm", "name=sharedvm&datastore=datastore-22");
		}
		// hostId here carries a Datastore reference, datastore-22, and sharedvm is expected
		// powered off on hv3.
		JsonObject vm = post("getVmListByDsMorValue", "hostId", vc("Datastore", "datastore-22"), "dsDestroyInfo", "{}").json().getAsJsonObject()
				.getAsJsonObject("vms").getAsJsonObject("sharedvm");
		assertEquals("Power Off", vm.get("powerState").getAsString());
		assertEquals("hv3", vm.get("hostName").getAsString());
		// For hv1, with dsDestroyInfo naming the iSCSI datastore, the VM map is empty.
		assertEquals("{\"vms\":{}}", post("getVmListByDsMorValue", "hostId", HV1, "dsDestroyInfo", "{\"dsMorValue\":\"" + iscsi() + "\"}").body);
	}
}
