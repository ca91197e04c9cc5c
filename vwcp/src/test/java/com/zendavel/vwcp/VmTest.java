/*
 * Drives the VM clone path end to end through the plug-in's remoting calls. It registers a NAS,
 * creates three NFS datastores (two on pool "1", one on pool "2") and a VM on the first. It then
 * checks the VM's NFS list, where the clone lands, its CloneVm task and the NAS file clone job,
 * and finally that reusing a clone name fails. The datastores must exist before the VM and the
 * list lookup, and every check reads VCenter.get() and NasStandIn.state(), whose state builds up
 * across all these steps.
 */
package com.zendavel.vwcp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.junit.Test;

import com.google.gson.JsonObject;
import com.zendavel.stubs.nas.NasStandIn;
import com.zendavel.stubs.nas.NasState;
import com.zendavel.stubs.vcenter.VCenter;

/** VmActionService through remoting: NFS datastores on the VM's pool, and the clone by a NAS file clone. */
public class VmTest extends PluginTest {

	/** Creates an NFS datastore through the plug-in (extra: more JSON fields, e.g. QoS); returns its moid. */
	static String createNfs(String server, String dataPort, String name, String poolId, String extra) throws Exception {
		// The JSON is built by concatenation, and extra is spliced in just before the closing
		// brace, so a non-empty value has to begin with a comma.
		Answer a = remoting("DsActionService", "createDs", "[{\"uiResourceRef\":\"" + vc("HostSystem", "host-10") + "\",\"hsMorValues\":[\"host-10\",\"host-11\"],"
				+ "\"server\":\"" + server + "\",\"dsType\":2,\"dsName\":\"" + name + "\",\"poolId\":\"" + poolId + "\",\"poolOwner\":\"SCA\",\"volCapacity\":\"20\","
				+ "\"bCreateFromPool\":true,\"nasPorts\":[\"" + dataPort + "\"]" + extra + "}]");
		// Argument order is message, expected, actual, so a failure prints the reply body.
		assertEquals(a.body, "true", a.body);
		// Looked up by name in VCenter after creation, so datastore names must be unique within a
		// test.
		return VCenter.get().find("Datastore", name).getValue();
	}

	/** The last task of this kind. */
	private static Map<String, Object> lastTask(String descriptionId) {
		// Scans every task and keeps the latest match, so the result is the last one in tasks()
		// order, or null when none match.
		Map<String, Object> last = null;
		for (Map<String, Object> t : VCenter.get().tasks()) {
			if (descriptionId.equals(t.get("descriptionId"))) {
				last = t;
			}
		}
		return last;
	}

	@Test
	public void vmIsClonedOntoAnNfsDatastoreOfTheSamePool() throws Exception {
		registeredNas("127.0.0.11", "admin", "admin11");
		String port = "1-eth0:127.0.1.11/invalid(1)";
		createNfs("127.0.0.11", port, "testnfs1", "1", "");
		String target = createNfs("127.0.0.11", port, "testnfs2", "1", "");
		createNfs("127.0.0.11", port, "testnfs3", "2", "");
		// The createVm control reply carries the new VM's moid under "value".
		String vm = control("createVm", "name=testvm1&datastore=testnfs1").json().getAsJsonObject().get("value").getAsString();

		// "datastores" maps datastore names to their moids.
		JsonObject list = remoting("VmActionService", "getNfsDsListByRef", "[\"" + vc("VirtualMachine", vm) + "\"]").json().getAsJsonObject().getAsJsonObject("datastores");
		assertEquals(target, list.get("testnfs2").getAsString());
		assertTrue(list.has("testnfs1"));
		// testnfs3 sits on pool "2", not the VM's pool, so it must be left out.
		assertFalse(list.has("testnfs3"));

		Answer clone = remoting("VmActionService", "cloneVm", "[{\"uiResourceRef\":\"" + vc("VirtualMachine", vm) + "\",\"dsMorValue\":\"" + target
				+ "\",\"dsName\":\"testnfs2\",\"newVmName\":\"testclone1\"}]");
		assertEquals(clone.body, "true", clone.body);
		assertNotNull(VCenter.get().find("VirtualMachine", "testclone1"));
		assertTrue(VCenter.get().vmDatastores(VCenter.get().find("VirtualMachine", "testclone1").getValue()).contains(target));
		Map<String, Object> task = lastTask("CloneVm");
		// Compared as objects, so the task map must hold an Integer 100, not a Long or a string.
		assertEquals(100, task.get("progress"));
		assertEquals("success", task.get("state"));
		NasState s = NasStandIn.state();
		boolean cloned = false;
		// Iterates cloneJobs while holding the NAS state's monitor, so writers that lock the same
		// object cannot change it mid-loop.
		synchronized (s) {
			for (NasState.CloneJob job : s.cloneJobs.values()) {
				// The |= keeps any match, so one job whose destination ends in the clone's flat
				// disk under testnfs2 is enough.
				cloned |= job.dst.endsWith("testnfs2/testclone1/testclone1-flat.vmdk");
			}
		}
		assertTrue(cloned);

		// a clone named like an existing VM fails, and so does its task
		clone = remoting("VmActionService", "cloneVm", "[{\"uiResourceRef\":\"" + vc("VirtualMachine", vm) + "\",\"dsMorValue\":\"" + target
				+ "\",\"dsName\":\"testnfs2\",\"newVmName\":\"testclone1\"}]");
		assertEquals("false", clone.body);
		assertEquals("error", lastTask("CloneVm").get("state"));
	}
}
