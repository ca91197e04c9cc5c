/*
 * Checks each way DsActionService.createDs can make a datastore: NFS, NFS41, iSCSI, VVol and FC.
 * Each base-class helper returns the new datastore's moid. The tests then compare the vCenter stub
 * (kind, mounted hosts, disks), the NAS stub's objects, and the record the plug-in wrote to the
 * JSON file named by the vwcp.db.path property. assertTaskDone and record read shared results by
 * datastore name, so a test must create its datastore before calling them.
 */
package com.zendavel.vwcp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Map;

import org.junit.Test;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.zendavel.stubs.nas.NasState;
import com.zendavel.stubs.vcenter.VCenter;

/** DsActionService.createDs of each kind, the NAS objects, the mounted datastore, its record. */
public class DatastoreCreateTest extends SharedDatastores {

	/**
	 * Passes only when the task captured under this datastore name is a CreateDatastore task at
	 * progress 100. The task map's text is the failure message, so a failure shows every field of
	 * the task.
	 */
	private static void assertTaskDone(String name) {
		Map<String, Object> task = CREATED.get(name);
		assertEquals(task.toString(), "CreateDatastore", task.get("descriptionId"));
		assertEquals(task.toString(), 100, task.get("progress"));
	}

	/** The datastore's record in the plug-in's database file. */
	private static String record(String dsName) throws Exception {
		// Rereads the whole file as UTF-8 on each call, so it sees whatever the plug-in last
		// wrote, not a cached copy.
		String db = new String(Files.readAllBytes(Paths.get(System.getProperty("vwcp.db.path"))), StandardCharsets.UTF_8);
		for (JsonElement r : JsonParser.parseString(db).getAsJsonObject().getAsJsonArray("dsRecords")) {
			if (r.getAsJsonObject().get("dsName").getAsString().equals(dsName)) {
				return r.toString();
			}
		}
		// null when no record has this dsName, which is what assertNotNull and the contains checks
		// depend on.
		return null;
	}

	@Test
	public void nfsShareMountedOnTheChosenHosts() throws Exception {
		String moid = nfs();
		assertTaskDone("sharednfs");
		assertEquals("NFS", VCenter.get().dsKind(moid));
		// containsAll rather than equals, so any other host holding the datastore does not fail
		// the test.
		assertTrue(mountedOn(moid).containsAll(Arrays.asList("host-10", "host-11")));
		NasState.Share share = nas("127.0.0.11").share("dssharednfs");
		// The share gives read-write access under the "*" ACL key, which covers every client.
		assertEquals("rw", share.acl.get("*").get("permission"));
		assertNotNull(record("sharednfs"));
	}

	@Test
	public void nfs41WithItsQosPolicy() throws Exception {
		String moid = nfs41();
		assertTaskDone("sharednfs41");
		assertEquals("NFS41", VCenter.get().dsKind(moid));
		assertEquals(Arrays.asList("host-10"), mountedOn(moid));
		// The QoS policy and its group are both keyed by the datastore name with a "ds" prefix;
		// the group's memberName is that same name.
		assertEquals(1000, nas("127.0.0.12").qosPolicies.get("dssharednfs41").get("ioMax"));
		assertEquals("dssharednfs41", nas("127.0.0.12").qosGroups.get("dssharednfs41").get("memberName"));
	}

	@Test
	public void iscsiTargetAndLunOnBothHosts() throws Exception {
		String moid = iscsi();
		assertTaskDone("sharedisc");
		assertTrue(mountedOn(moid).containsAll(Arrays.asList("host-10", "host-11")));
		NasState.Nas nas = nas("127.0.0.11");
		NasState.Lun lun = nas.lunByName("dssharedisc");
		// The vCenter disk name is "naa." followed by the LUN's naa value on the NAS.
		assertEquals("naa." + lun.naa, VCenter.get().dsDiskNames(moid, false).get(0));
		// Element 3 of the first remote entry is the target IQN; that target's index must equal
		// the first target index the LUN lists.
		assertEquals(nas.targetByIqn(VCenter.get().dsRemote(moid, null).get(0)[3]).index, (int) lun.targets.get(0));
		assertTrue(VCenter.get().dsSummary(moid).get("sioc").equals(true));
		assertTrue(record("sharedisc").contains("iSCSI"));
	}

	@Test
	public void vvolOnAStorageContainer() throws Exception {
		String moid = vvol();
		assertTaskDone("sharedvv");
		assertEquals("VVOL", VCenter.get().dsKind(moid));
		assertTrue(mountedOn(moid).containsAll(Arrays.asList("host-10", "host-11")));
		// Drops the first five characters of the container id and removes its dashes, giving the
		// key under which the NAS stub keeps the container.
		String containerId = VCenter.get().dsContainerId(moid).substring(5).replace("-", "");
		NasState.Nas nas = nas("127.0.0.11");
		assertEquals("sharedvv", nas.containers.get(containerId).get("name"));
		String pe = null;
		for (Map<String, Object> p : nas.protocolEndpoints.values()) {
			// Keeps the naa of the last endpoint whose containerId matches; pe stays null if none
			// matches.
			pe = containerId.equals(p.get("containerId")) ? (String) p.get("naa") : pe;
		}
		// the record keeps the protocol endpoint the datastore is reached by
		assertTrue(record("sharedvv"), record("sharedvv").contains(pe));
		// the datastore has its storage container's size
		assertEquals(String.valueOf(10L << 30), post("getDatastoreProps", "hostId", vc("Datastore", moid), "dsDestroyInfo", "{}").json().getAsJsonObject().get("capacity").getAsString());
	}

	@Test
	public void fcLunInAPortGroup() throws Exception {
		String moid = fc();
		assertTaskDone("sharedfc");
		assertEquals(Arrays.asList("host-10"), mountedOn(moid));
		NasState.Nas nas = nas("127.0.0.11");
		// The FC port group lists exactly this one target WWPN.
		assertEquals(Arrays.asList("21:00:00:0e:1e:11:00:01"), nas.fcGroup("dssharedfc").targets);
		assertEquals("naa." + nas.lunByName("dssharedfc").naa, VCenter.get().dsDiskNames(moid, true).get(0));
		assertTrue(record("sharedfc").contains("FC"));
	}

	@Test
	public void aDuplicateNameIsRefused() throws Exception {
		nfs();
		// Uses the same name but a different host and server, so only the name clash can cause the
		// refusal: status 500 and an error task with this message.
		Answer again = createDs("\"dsName\":\"sharednfs\",\"uiResourceRef\":\"" + vc("HostSystem", "host-12") + "\",\"server\":\"127.0.1.11\","
				+ "\"dsType\":2,\"poolId\":\"1\",\"volCapacity\":\"20\",\"bCreateFromPool\":true");
		assertEquals(500, again.status);
		assertEquals("the datastore name is duplicated", lastTask().get("message"));
		assertEquals("error", lastTask().get("state"));
	}
}
