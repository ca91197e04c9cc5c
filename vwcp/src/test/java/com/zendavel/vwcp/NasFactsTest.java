package com.zendavel.vwcp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.zendavel.stubs.nas.NasStandIn;
import com.zendavel.stubs.nas.NasState;
import com.zendavel.stubs.vcenter.VCenter;

/** Looking a registered NAS up, its QoS and protocols, the bridge prerequisite and the NAS's storage facts. */
public class NasFactsTest extends PluginTest {

	private static NasState.Nas standIn(String ip) {
		for (NasState.Nas nas : NasStandIn.state().nas) {
			if (nas.managementIp.equals(ip)) {
				return nas;
			}
		}
		throw new IllegalArgumentException(ip);
	}

	/**
	 * Fails with the body as the message unless the status is 200, then returns the answer as a
	 * JSON object.
	 */
	private static JsonObject object(Answer answer) {
		assertEquals(answer.body, 200, answer.status);
		return answer.json().getAsJsonObject();
	}

	@Test
	public void lookupsAnswerFromTheRegisteredNas() throws Exception {
		// Both units are registered first because the lookups answer from registered NAS data.
		registeredNas("127.0.0.11", "admin", "admin11");
		registeredNas("127.0.0.12", "admin", "admin12");
		JsonObject nas = object(post("getNasProtocol", "nasInfo", "{\"server\":\"127.0.0.12\"}")).getAsJsonObject("nas");
		assertTrue(nas.get("iscsiProtocolEnabled").getAsBoolean() && nas.get("nfsProtocolEnabled").getAsBoolean());
		// nfs41ProtocolEnabled is a number, while the iSCSI and NFS flags are booleans.
		assertEquals(1, nas.get("nfs41ProtocolEnabled").getAsInt());
		// a NAS not registered is asked with the credentials given
		nas = object(post("getNasProtocol", "nasInfo", "{\"server\":\"127.0.0.13\",\"port\":443,\"username\":\"admin\",\"password\":\"admin13\"}")).getAsJsonObject("nas");
		assertEquals(false, nas.get("iscsiProtocolEnabled").getAsBoolean());
		assertEquals(true, nas.get("nfsProtocolEnabled").getAsBoolean());
		// isSupportFc answers a bare true or false in the body.
		assertEquals("true", post("isSupportFc", "nasIp", "127.0.0.11").body);
		assertEquals("false", post("isSupportFc", "nasIp", "127.0.0.12").body);
		for (String ip : new String[] { "127.0.0.11", "127.0.0.12" }) {
			int qos;
			// The lock is held only for the read; the plug-in call runs after it is released.
			synchronized (NasStandIn.state()) {
				qos = standIn(ip).qosEnabled;
			}
			assertEquals(ip, String.valueOf(qos), post("getQoSStatus", "server", ip).body);
		}
	}

	/** QoS is switched off on the stand-in 127.0.0.12 first; each call switches it on again, its start state. */
	@Test
	public void qosIsSwitchedOnThroughTheEndpointAndRemoting() throws Exception {
		// The reference is kept to compare with what enableQoS answers.
		String ref = registeredNas("127.0.0.12", "admin", "admin12");
		try {
			qosOff();
			assertEquals("0", post("getQoSStatus", "server", "127.0.0.12").body);
			assertEquals("true", post("setQosStatus", "serverIp", "127.0.0.12", "qosStatus", "1").body);
			assertEquals(1, qos12());
			assertEquals("1", post("getQoSStatus", "server", "127.0.0.12").body);

			qosOff();
			post("getNasId", "server", "127.0.0.12"); // the plug-in reads the state again
			// enableQoS answers the NAS's plug-in reference as a JSON string rather than true.
			Answer answer = remoting("NasService", "enableQoS", "[{\"server\":\"127.0.0.12\",\"qosStatus\":1}]");
			assertEquals(answer.body, "\"" + ref + "\"", answer.body);
			assertEquals(1, qos12());
		} finally {
			// Puts QoS back on whatever failed above, the start state the other tests expect.
			synchronized (NasStandIn.state()) {
				standIn("127.0.0.12").qosEnabled = 1;
			}
		}
	}

	private static void qosOff() {
		synchronized (NasStandIn.state()) {
			standIn("127.0.0.12").qosEnabled = 0;
		}
	}

	private static int qos12() {
		synchronized (NasStandIn.state()) {
			return standIn("127.0.0.12").qosEnabled;
		}
	}

	/** NFS 4.1 is switched off on the stand-in 127.0.0.12 first and setNasProtocol switches it on again. */
	@Test
	public void protocolsAreSwitchedOnAndTheNasByRefIsOnline() throws Exception {
		String ref = registeredNas("127.0.0.12", "admin", "admin12");
		try {
			synchronized (NasStandIn.state()) {
				standIn("127.0.0.12").nfs41 = 0;
			}
			JsonObject nas = object(remoting("NasService", "getNasByRef", "[\"" + ref + "\", false]")).getAsJsonObject("nas");
			assertEquals("127.0.0.12", nas.get("server").getAsString());
			assertEquals(0, nas.get("nfs41ProtocolEnabled").getAsInt());
			Answer set = remoting("NasService", "setNasProtocol",
					"[{\"server\":\"127.0.0.12\",\"iscsiProtocolEnabled\":true,\"nfsProtocolEnabled\":true,\"nfs41ProtocolEnabled\":1}]");
			// setNasProtocol answers the NAS's reference as a JSON string.
			assertEquals(set.body, "\"" + ref + "\"", set.body);
			synchronized (NasStandIn.state()) {
				assertEquals(1, standIn("127.0.0.12").nfs41);
			}
			assertEquals("true", remoting("NasService", "getNasOnline", "[\"" + ref + "\"]").body);
			// A reference that names no registered NAS is reported offline.
			assertEquals("false", remoting("NasService", "getNasOnline", "[\"urn:pluginref:Qnap%3ANas:regnone\"]").body);
			assertEquals(500, remoting("NasService", "setNasProtocol", "[{\"server\":\"127.0.0.13\",\"nfsProtocolEnabled\":true}]").status);
		} finally {
			synchronized (NasStandIn.state()) {
				standIn("127.0.0.12").nfs41 = 1;
			}
		}
	}

	/** Here the bridge's prerequisite check cannot run; a data-service query raises the vCenter task that says so. */
	@Test
	public void bridgePrerequisiteIsReportedMissing() throws Exception {
		// getDotNetStatus answers false in this environment.
		assertEquals("false", post("getDotNetStatus").body);
		// The task count is taken first so the new task the query raises can be detected.
		int before = VCenter.get().tasks().size();
		// The data-service query for names of the Vasa target type still answers 200; the failed
		// check shows up only as a task.
		Answer answer = data("{\"querySpec\":[{\"resourceSpec\":{\"constraint\":{\"targetType\":\"Qnap:Vasa\"},"
				+ "\"propertySpecs\":[{\"propertyNames\":[\"name\"]}]}}]}");
		assertEquals(answer.body, 200, answer.status);
		java.util.List<Map<String, Object>> tasks = VCenter.get().tasks();
		assertTrue(tasks.size() > before);
		// The newest task is taken as the one this query raised.
		Map<String, Object> task = tasks.get(tasks.size() - 1);
		assertEquals(task.toString(), "dotNet45Checking", task.get("descriptionId"));
		assertEquals(task.toString(), "Checking .Net Version failed.", task.get("message"));
	}

	@Test
	public void storageFactsAreReadFromTheNas() throws Exception {
		registeredNas("127.0.0.11", "admin", "admin11");
		registeredNas("127.0.0.12", "admin", "admin12");
		assertEquals(256, object(post("getModelLimit", "server", "127.0.0.11")).get("maxLuns").getAsInt());
		assertEquals(1, object(post("getFeatureSet", "server", "127.0.0.11")).get("fc").getAsInt());
		assertEquals(0, object(post("getFeatureSet", "server", "127.0.0.12")).get("fc").getAsInt());
		assertEquals(1, object(post("getCacheVolInfo", "server", "127.0.0.11")).getAsJsonArray("cacheVolList").size());
		assertEquals(0, object(post("getCacheVolInfo", "server", "127.0.0.12")).getAsJsonArray("cacheVolList").size());
		JsonArray pools = object(post("getPoolList", "server", "127.0.0.12")).getAsJsonArray("poolList");
		assertEquals(2, pools.size());
		assertEquals("SCB", pools.get(1).getAsJsonObject().get("poolOwner").getAsString());
		// volNo is a JSON array of volume numbers as strings, and volsInfo is keyed by those
		// numbers.
		JsonObject vols = object(post("getVolsInfo", "server", "127.0.0.11", "volNo", "[\"1\"]")).getAsJsonObject("volsInfo");
		assertEquals("DataVol1", vols.getAsJsonObject("1").get("volLabel").getAsString());
		// An address with no NAS behind it gives an empty body rather than an error object; the
		// status is not checked.
		assertEquals("", post("getPoolList", "server", "127.0.0.99").body);
	}

	/**
	 * Pool and VVol capabilities come from the VASA provider, each NAS through its own session there, also
	 * after the listed provider is registered again.
	 */
	@Test
	public void capabilitiesAreReadThroughTheVasaProvider() throws Exception {
		registeredNas("127.0.0.11", "admin", "admin11");
		registeredNas("127.0.0.12", "admin", "admin12");
		VasaTest.registerVasa();
		VasaTest.registerVasa();
		JsonArray caps = object(post("getPoolCapabilitys", "server", "127.0.0.12", "poolName", "[\"2\"]")).getAsJsonArray("poolCapabilitys");
		assertEquals(1, caps.size());
		assertEquals("10", caps.get(0).getAsJsonObject().getAsJsonArray("raidLevel").get(0).getAsString());
		caps = object(post("getPoolCapabilitys", "server", "127.0.0.11", "poolName", "[\"2\"]")).getAsJsonArray("poolCapabilitys");
		assertEquals("1", caps.get(0).getAsJsonObject().getAsJsonArray("raidLevel").get(0).getAsString());
		// An unknown VVol id gives resultCode 0 and an empty list, not an error.
		JsonObject vvols = object(post("getVvolCapabilitys", "server", "127.0.0.12", "vvolID", "[\"regnone\"]"));
		assertEquals(0, vvols.get("resultCode").getAsInt());
		assertEquals(0, vvols.getAsJsonArray("vvolCapabilitys").size());
	}

	/** The QoS policy of a datastore the plug-in made on 127.0.0.12 (regnfs1, left in place). */
	@Test
	public void datastoreQosPolicyIsReadFromTheNas() throws Exception {
		registeredNas("127.0.0.12", "admin", "admin12");
		post("getQoSStatus", "server", "127.0.0.12");
		Answer created = remoting("DsActionService", "createDs", "[{\"uiResourceRef\":\"" + vc("HostSystem", "host-10") + "\","
				+ "\"hsMorValues\":[\"host-10\"],\"server\":\"127.0.0.12\",\"dsType\":2,\"dsName\":\"regnfs1\",\"poolId\":\"1\","
				+ "\"poolOwner\":\"SCA\",\"volCapacity\":\"10\",\"bCreateFromPool\":true,\"nasPorts\":[\"1-eth0:127.0.1.21/invalid(1)\"],"
				+ "\"priority\":1,\"ioType\":\"IOPS\",\"ioMax\":500,\"ioMin\":100,\"ioBurst\":2000,\"ioBurstTime\":10}]");
		assertEquals(created.body, "true", created.body);
		// createDs answers only "true", so the new datastore's dsUid is read from the plug-in's
		// database file at vwcp.db.path.
		String db = new String(Files.readAllBytes(new File(System.getProperty("vwcp.db.path")).toPath()), StandardCharsets.UTF_8);
		// The pattern expects dsUid, vsDsUid and dsName in that order with ": " spacing and any
		// whitespace between fields; group 1 is the dsUid.
		Matcher m = Pattern.compile("\"dsUid\": \"([^\"]+)\",\\s*\"vsDsUid\": \"[^\"]*\",\\s*\"dsName\": \"regnfs1\"").matcher(db);
		assertTrue(db, m.find());
		JsonObject info = object(post("getQoSPolicyInfo", "dsID", m.group(1), "server", "127.0.1.21"));
		assertEquals(1, info.get("isQosEnable").getAsInt());
		JsonObject qos = info.getAsJsonObject("qos");
		// The policy name is "ds" followed by the datastore name, as with dssharednfs41.
		assertEquals("dsregnfs1", qos.get("policyName").getAsString());
		assertEquals(500, qos.get("ioMax").getAsInt());
		// An unknown dsID gives isQosEnable -1, unlike the 0 of a NAS without QoS.
		assertEquals(-1, object(post("getQoSPolicyInfo", "dsID", "regnone", "server", "127.0.0.12")).get("isQosEnable").getAsInt());
	}
}
