/*
 * Exercises the connectDs, disconnectDs, destroyDs and removeEntry actions of DsActionService
 * through remoting calls, on datastores built by the base-class helpers. connect builds a
 * one-element JSON argument array holding the host, an optional moid, the name and the type. Its
 * extra text is appended verbatim, so each protocol can add its own fields: initiator IQN, CHAP
 * arrays or FC WWPNs. destroyInfo builds the argument for disconnect and destroy. Its
 * uiResourceRef sets the scope: a HostSystem ref acts on that one host, while the Datacenter ref
 * removes the datastore from vCenter. Results are read back from the vCenter stub, the NAS stub
 * and the plug-in's listing posts.
 */
package com.zendavel.vwcp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

import com.zendavel.stubs.nas.NasState;
import com.zendavel.stubs.vcenter.VCenter;

/** Connect a datastore to another host, disconnect, destroy, forget a record (remoting). */
public class DatastoreLifecycleTest extends SharedDatastores {
	/**
	 * Datacenter reference, used as the scope for actions on the whole datastore rather than on
	 * one host.
	 */
	private static final String DC = vc("Datacenter", "datacenter-2");
	/**
	 * CHAP is off, with one-element arrays of empty names and secrets, one slot for the single
	 * datastore in dsList.
	 */
	private static final String NO_CHAP = "\"chap\":[0],\"chapName\":[\"\"],\"chapSecret\":[\"\"],\"mutualChap\":[0],\"mutualChapName\":[\"\"],\"mutualChapSecret\":[\"\"]";

	/**
	 * A non-empty more must begin with a comma because it follows dsType directly. A null moid is
	 * written as a bare JSON null, meaning the datastore is not in vCenter and must be rebuilt
	 * from its record.
	 */
	private static Answer connect(String host, String name, String moid, String type, String more) throws Exception {
		return remoting("DsActionService", "connectDs", "[{\"uiResourceRef\":\"" + vc("HostSystem", host) + "\",\"hostMorValues\":\"" + host
				+ "\",\"dsMorValues\":[" + (moid == null ? null : "\"" + moid + "\"") + "],\"dsList\":[\"" + name + "\"],\"dsType\":[\"" + type + "\"]" + more + "}]");
	}

	/**
	 * No VMs are listed and vmPowerOption is 0.
	 */
	private static Answer destroyInfo(String method, String ref, String moid, String name, String type) throws Exception {
		return remoting("DsActionService", method, "[{\"uiResourceRef\":\"" + ref + "\",\"dsMorValue\":\"" + moid + "\",\"dsName\":\"" + name
				+ "\",\"dsTypeText\":\"" + type + "\",\"vmMorValues\":[],\"vmPowerOption\":0}]");
	}

	@Test
	public void connectToAnotherHostAndDisconnect() throws Exception {
		// Each datastore is connected to a host that does not yet have it.
		String nfs41 = nfs41(), isc = iscsi(), fc = fc();
		assertEquals("true", connect("host-11", "sharednfs41", nfs41, "NFS41", "").body);
		assertEquals("true", connect("host-12", "sharedisc", isc, "VMFS", ",\"hbaIscsiNames\":[{\"dsName\":\"sharedisc\",\"initiator\":\"" + HV3_IQN + "\"}]," + NO_CHAP).body);
		assertEquals("true", connect("host-11", "sharedfc", fc, "VMFS", ",\"fcInitiatorWwpn\":\"" + HV2_WWPN + "\",\"fcTargetWwpn\":\"21:00:00:0e:1e:11:00:01\"").body);
		// lastTask is the task of the most recent call, here the FC connect.
		assertEquals(100, lastTask().get("progress"));
		assertTrue(mountedOn(nfs41).contains("host-11"));
		assertTrue(mountedOn(isc).contains("host-12"));
		assertTrue(mountedOn(fc).contains("host-11"));
		// an iSCSI datastore needs the host's initiator
		assertEquals("false", connect("host-12", "sharedisc", isc, "VMFS", "," + NO_CHAP).body);
		// disconnect from the host in scope only; the others keep it
		assertEquals("true", destroyInfo("disconnectDs", vc("HostSystem", "host-11"), nfs41, "sharednfs41", "NFS41").body);
		assertEquals("true", destroyInfo("disconnectDs", vc("HostSystem", "host-12"), isc, "sharedisc", "VMFS").body);
		assertEquals("true", destroyInfo("disconnectDs", vc("HostSystem", "host-11"), fc, "sharedfc", "VMFS").body);
		// equals, not contains: exactly host-10 is left after the host-scoped disconnect.
		assertEquals(Arrays.asList("host-10"), mountedOn(nfs41));
		assertFalse(mountedOn(isc).contains("host-12"));
		assertEquals(Arrays.asList("host-10"), mountedOn(fc));
	}

	/** A datastore with no record fails the connect; the FC datastore after it is still connected, and the call still fails. */
	@Test
	public void aDatastoreWithoutARecordFailsTheConnectOfSeveral() throws Exception {
		String fc = fc();
		// The missing datastore comes first with a null moid. The FC fields apply to sharedfc, the
		// second entry.
		Answer both = remoting("DsActionService", "connectDs", "[{\"uiResourceRef\":\"" + vc("HostSystem", "host-11") + "\",\"hostMorValues\":\"host-11\","
				+ "\"dsMorValues\":[null,\"" + fc + "\"],\"dsList\":[\"nosuch\",\"sharedfc\"],\"dsType\":[\"NFS\",\"VMFS\"],"
				+ "\"fcInitiatorWwpn\":\"" + HV2_WWPN + "\",\"fcTargetWwpn\":\"21:00:00:0e:1e:11:00:01\"}]");
		// The overall answer is false even though the second datastore connected.
		assertEquals("false", both.body);
		assertTrue(mountedOn(fc).contains("host-11"));
		// Disconnecting still works after the failed call, which shows the FC connect was real.
		assertEquals("true", destroyInfo("disconnectDs", vc("HostSystem", "host-11"), fc, "sharedfc", "VMFS").body);
	}

	/** On the ALUA NAS a host has one static target per data-port slot, which the NAS's target list must name. */
	@Test
	public void aluaIscsiDatastoreConnectsDisconnectsAndIsDestroyed() throws Exception {
		// The ALUA NAS must be registered with its credentials before createDs can use it.
		registeredNas("127.0.0.12", "admin", "admin12");
		// Three data ports are given; the class comment above says the host gets one static target
		// per slot, and the NAS's target list must name each.
		Answer made = createDs("\"dsName\":\"aluaisc\",\"uiResourceRef\":\"" + vc("HostSystem", "host-10") + "\",\"hsMorValues\":[\"host-10\"],"
				+ "\"hbaIscsiNames\":[{\"hs\":\"hv1\",\"hba\":\"" + HV1_IQN + "\"}],\"server\":\"127.0.0.12\",\"dsType\":1,\"poolId\":\"1\",\"poolOwner\":\"SCA\","
				+ "\"lunType\":0,\"lunAllocate\":1,\"lunSize\":10,\"nasPorts\":[\"1-eth0:127.0.1.21/invalid(1)\",\"2-eth1:127.0.1.22/invalid(2)\",\"3-eth2:127.0.1.23/invalid(1)\"]");
		assertEquals(made.body, "true", made.body);
		String moid = moid("aluaisc");
		assertEquals("true", connect("host-11", "aluaisc", moid, "VMFS", ",\"hbaIscsiNames\":[{\"dsName\":\"aluaisc\",\"initiator\":\"" + HV2_IQN + "\"}]," + NO_CHAP).body);
		assertEquals(Arrays.asList("host-10", "host-11"), mountedOn(moid));
		assertEquals("true", destroyInfo("disconnectDs", vc("HostSystem", "host-11"), moid, "aluaisc", "VMFS").body);
		assertEquals(Arrays.asList("host-10"), mountedOn(moid));
		// destroyDs at Datacenter scope removes the datastore from vCenter, its LUN and target
		// from the NAS, and its entry from the destroy list.
		assertEquals("true", destroyInfo("destroyDs", DC, moid, "aluaisc", "VMFS").body);
		assertFalse(VCenter.get().dsExists(moid));
		NasState.Nas nas = nas("127.0.0.12");
		assertNull(nas.lunByName("dsaluaisc"));
		assertNull(nas.targetByName("dsaluaisc"));
		assertFalse(post("getDestroyDsList", "hostId", DC).body.contains("aluaisc"));
	}

	@Test
	public void aDisconnectedNfsDatastoreComesBackFromItsRecord() throws Exception {
		String nfs = nfs();
		// Disconnecting at Datacenter scope removes the datastore from vCenter, but its record
		// stays, so the datastore can still be offered for connection.
		assertEquals("true", destroyInfo("disconnectDs", DC, nfs, "sharednfs", "NFS").body);
		assertFalse(VCenter.get().dsExists(nfs));
		// The offer is [moid, type]; the moid is null because vCenter no longer has the datastore.
		// This matches what connect sends at the next line.
		assertEquals("[null,\"NFS\"]", post("getConnectableDatastoreListByHsMorValue", "hsMorValue", "host-10", "hostId", vc("HostSystem", "host-10"))
				.json().getAsJsonObject().getAsJsonObject("datastores").get("sharednfs").toString());
		// The first connect rebuilds the datastore from its record. The second connect must look
		// up the new moid, since the old one no longer exists.
		assertEquals("true", connect("host-10", "sharednfs", null, "NFS", "").body);
		assertEquals("true", connect("host-11", "sharednfs", moid("sharednfs"), "NFS", "").body);
		assertEquals(Arrays.asList("host-10", "host-11"), mountedOn(moid("sharednfs")));
	}

	@Test
	public void destroyRemovesTheDatastoreAndItsNasObjects() throws Exception {
		String nfs = nfs(), isc = iscsi(), vv = vvol(), fc = fc();
		// Computed before destroyDs, because the container id can only be read while the VVol
		// datastore still exists.
		String container = VCenter.get().dsContainerId(vv).substring(5).replace("-", "");
		NasState.Nas nas = nas("127.0.0.11");
		assertEquals("true", destroyInfo("destroyDs", DC, nfs, "sharednfs", "NFS").body);
		assertEquals("true", destroyInfo("destroyDs", DC, isc, "sharedisc", "VMFS").body);
		assertEquals("true", destroyInfo("destroyDs", DC, vv, "sharedvv", "VVOL").body);
		assertEquals("true", destroyInfo("destroyDs", DC, fc, "sharedfc", "VMFS").body);
		for (String moid : new String[] { nfs, isc, vv, fc }) {
			assertFalse(moid, VCenter.get().dsExists(moid));
		}
		assertNull(nas.share("dssharednfs"));
		assertNull(nas.volume("dssharednfs"));
		assertNull(nas.lunByName("dssharedisc"));
		assertNull(nas.lunByName("dssharedfc"));
		assertNull(nas.fcGroup("dssharedfc"));
		assertFalse(nas.containers.containsKey(container));
		// No NAS target name may still contain a datastore name.
		assertFalse(nas.targets.toString().contains("dsshared"));
		String listed = post("getDestroyDsList", "hostId", DC).body;
		// The closing quote makes "sharednfs" match only as a whole name, not as the start of a
		// longer name such as sharednfs41.
		for (String name : new String[] { "sharednfs\"", "sharedisc", "sharedvv", "sharedfc" }) {
			assertFalse(listed, listed.contains(name));
		}
	}

	@Test
	public void removeEntryForgetsARecord() throws Exception {
		registeredNas("127.0.0.11", "admin", "admin11");
		Answer made = createDs("\"dsName\":\"sharedgone\",\"uiResourceRef\":\"" + vc("HostSystem", "host-12") + "\",\"server\":\"127.0.1.12\","
				+ "\"dsType\":2,\"poolId\":\"2\",\"volCapacity\":\"5\",\"bCreateFromPool\":true");
		assertEquals(made.body, "true", made.body);
		// dsId gives the record's id, which is the key removeEntry takes.
		String moid = moid("sharedgone"), id = dsId(moid);
		assertEquals("true", destroyInfo("disconnectDs", DC, moid, "sharedgone", "NFS").body);
		String offered = post("getConnectableDatastoreListByHsMorValue", "hsMorValue", "host-12", "hostId", vc("HostSystem", "host-12")).body;
		assertTrue(offered.contains("sharedgone"));
		assertEquals("true", remoting("DsActionService", "removeEntry", "[\"" + id + "\"]").body);
		offered = post("getConnectableDatastoreListByHsMorValue", "hsMorValue", "host-12", "hostId", vc("HostSystem", "host-12")).body;
		assertFalse(offered.contains("sharedgone"));
		// A second removeEntry for the same id answers null, since the record is already gone.
		assertEquals("null", remoting("DsActionService", "removeEntry", "[\"" + id + "\"]").body);
	}
}
