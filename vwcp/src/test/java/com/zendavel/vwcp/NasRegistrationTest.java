package com.zendavel.vwcp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.zendavel.stubs.nas.NasStandIn;

/** Discovering, registering, re-crediting and removing NAS units; the usage-record setting. */
public class NasRegistrationTest extends PluginTest {

	/**
	 * Builds the nasInfo JSON with port 443. The values are pasted in unescaped, so they must not
	 * contain quotes or backslashes.
	 */
	private static String nasInfo(String server, String user, String password) {
		return "{\"server\":\"" + server + "\",\"port\":443,\"username\":\"" + user + "\",\"password\":\"" + password + "\"}";
	}

	/**
	 * Posts createNas with the fixed actionUid "reg" and returns the answer without checking its
	 * status.
	 */
	private static Answer createNas(String server, String user, String password) throws Exception {
		return post("createNas", "actionUid", "reg", "nasInfo", nasInfo(server, user, password));
	}

	@Test
	public void discoveryListsTheNasUnitsThatAnswer() throws Exception {
		Answer answer = post("getDiscoveredNas");
		assertEquals(answer.body, 200, answer.status);
		JsonArray list = answer.json().getAsJsonObject().getAsJsonArray("nasList");
		List<String> found = new ArrayList<String>();
		// JsonArray is Iterable, so each element is copied out as a string.
		list.forEach(e -> found.add(e.getAsString()));
		assertTrue(found.toString(), found.containsAll(java.util.Arrays.asList("127.0.0.11", "127.0.0.12", "127.0.0.13")));
	}

	@Test
	public void registeredNasIsLookedUpByAnyOfItsAddressesAndSaved() throws Exception {
		String ref11 = registeredNas("127.0.0.11", "admin", "admin11");
		String ref12 = registeredNas("127.0.0.12", "admin", "admin12");
		// Each reference starts with the plug-in's Nas URN prefix, and the two units get different
		// ones.
		assertTrue(ref11, ref11.startsWith("urn:pluginref:Qnap%3ANas:"));
		assertFalse(ref11.equals(ref12));
		assertEquals(ref12, post("getNasId", "server", "127.0.1.23").json().getAsString());
		// The database file is read as text and searched for pretty-printed "server" entries of
		// both units.
		String db = new String(Files.readAllBytes(new File(System.getProperty("vwcp.db.path")).toPath()), StandardCharsets.UTF_8);
		assertTrue(db, db.contains("\"server\": \"127.0.0.11\"") && db.contains("\"server\": \"127.0.0.12\""));
	}

	@Test
	public void registrationRefusesNonAdminOldFirmwareAndDuplicates() throws Exception {
		registeredNas("127.0.0.11", "admin", "admin11");
		Answer guest = createNas("127.0.0.11", "guest", "guest11");
		assertEquals(500, guest.status);
		assertEquals("The user account must have administrator privileges", message(guest));
		Answer old = createNas("127.0.0.13", "admin", "admin13");
		assertEquals(500, old.status);
		assertEquals("Failed. The NAS version is ZN-451 v4.1.2. TS Firmware version 4.2.0 or above is required.", message(old));
		Answer twice = createNas("127.0.0.11", "admin", "admin11");
		assertEquals(500, twice.status);
		assertEquals("Failed. The NAS is already being registered.", message(twice));
		// A failed registration leaves no id behind, so the lookup fails.
		assertEquals(500, post("getNasId", "server", "127.0.0.13").status);
	}

	/**
	 * The restart: a second host example in its own JVM (its own stand-ins on free ports) starts the
	 * plug-in on a copy of this run's database file, so the shared environment keeps running. The NAS
	 * at 127.0.0.11 was changed to its second administrator account before the copy.
	 */
	@Test
	public void registrationsAreRestoredWhenThePluginStartsAgain() throws Exception {
		registeredNas("127.0.0.11", "admin", "admin11");
		registeredNas("127.0.0.12", "admin", "admin12");
		// The copy is deleted when this JVM exits.
		File copy = File.createTempFile("vwcp-db-reg", ".json");
		copy.deleteOnExit();
		try {
			Answer changed = post("setCredentials", "actionUid", "reg", "nasInfo", nasInfo("127.0.0.11", "storadmin", "stor11"));
			assertEquals(changed.body, 200, changed.status);
			Files.copy(new File(System.getProperty("vwcp.db.path")).toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
		} finally {
			post("setCredentials", "actionUid", "reg", "nasInfo", nasInfo("127.0.0.11", "admin", "admin11"));
		}
		int bridge, discovery;
		// Port 0 lets the system pick free ports, and the try closes both sockets before the child
		// starts so it can bind them.
		try (ServerSocket s = new ServerSocket(0); DatagramSocket d = new DatagramSocket(0)) {
			bridge = s.getLocalPort();
			discovery = d.getLocalPort();
		}
		// Falls back to java.class.path when the surefire property is unset.
		String cp = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
		// vwcp.host.port=0 lets the child choose its own port, which it reports on its output; the
		// other properties point it at the copied database and the fresh ports.
		ProcessBuilder pb = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
				"-cp", cp, "-Dvwcp.host.port=0", "-Dvwcp.db.path=" + copy.getPath(), "-Dqapi.bridge.port=" + bridge,
				"-Dnas.discovery.port=" + discovery, "-Dvwcp.discover.port=" + discovery, "com.zendavel.stubs.host.HostExample");
		// Standard error is merged into one stream so a single reader sees every line.
		pb.redirectErrorStream(true);
		Process child = pb.start();
		try {
			BufferedReader out = new BufferedReader(new InputStreamReader(child.getInputStream(), StandardCharsets.UTF_8));
			Pattern started = Pattern.compile("host example at http://127\\.0\\.0\\.1:(\\d+)/");
			// Reads the child's output until the start line and returns its port, or null if the
			// output ends first. get fails the test with a TimeoutException after 60 seconds.
			String port = CompletableFuture.supplyAsync(() -> {
				try {
					for (String line; (line = out.readLine()) != null;) {
						Matcher m = started.matcher(line);
						if (m.find()) {
							return m.group(1);
						}
					}
				} catch (Exception e) {
					// the child ended
				}
				return null;
			}).get(60, TimeUnit.SECONDS);
			// Keeps draining the child's output after start-up so the child never blocks writing
			// to a full pipe.
			CompletableFuture.runAsync(() -> { try { while (out.readLine() != null) { } } catch (Exception e) { } });
			assertTrue("the restarted host example did not start", port != null);
			for (String server : new String[] { "127.0.0.11", "127.0.0.12" }) {
				// Both registrations are restored from the copied database.
				assertTrue(childPost(port, "getNasId", server).startsWith("\"urn:pluginref:Qnap%3ANas:"));
			}
			assertTrue(childPost(port, "getPoolList", "127.0.0.11").contains("\"poolID\":\"1\""));
		} finally {
			// Stops the child and waits up to ten seconds for it to end.
			child.destroy();
			child.waitFor(10, TimeUnit.SECONDS);
		}
	}

	/** POST /services/{path} with server=... to the restarted host example; the answer must be 200. */
	private static String childPost(String port, String path, String server) throws Exception {
		// Accept asks for JSON, and the body is a form field.
		HttpURLConnection con = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/services/" + path).openConnection();
		con.setRequestMethod("POST");
		con.setDoOutput(true);
		con.setRequestProperty("Accept", "application/json");
		// The server value is not URL-encoded; plain dotted addresses need no encoding.
		con.getOutputStream().write(("server=" + server).getBytes(StandardCharsets.UTF_8));
		assertEquals(path + " " + server, 200, con.getResponseCode());
		// The \A delimiter makes the whole stream one token; an empty body would throw
		// NoSuchElementException.
		try (Scanner s = new Scanner(con.getInputStream(), "UTF-8").useDelimiter("\\A")) {
			return s.next();
		}
	}

	@Test
	public void credentialsChangeOnlyAfterTheNewOnesLogIn() throws Exception {
		String ref = registeredNas("127.0.0.12", "admin", "admin12");
		// A wrong password on port 8443 fails the login, and the stored port stays 443, so nothing
		// is saved before the new credentials log in.
		Answer wrong = post("setCredentials", "actionUid", "reg", "nasInfo",
				"{\"server\":\"127.0.0.12\",\"port\":8443,\"username\":\"admin\",\"password\":\"nope\"}");
		assertEquals(500, wrong.status);
		assertTrue(message(wrong), message(wrong).contains("Wrong user name or password"));
		assertEquals(443, storedNas(ref).get("port").getAsInt());
		try {
			Answer changed = post("setCredentials", "actionUid", "reg", "nasInfo",
					"{\"server\":\"127.0.0.12\",\"port\":8443,\"username\":\"admin\",\"password\":\"admin12\"}");
			assertEquals(changed.body, 200, changed.status);
			// A successful change answers the same reference and stores port 8443.
			assertEquals(ref, changed.json().getAsString());
			assertEquals(8443, storedNas(ref).get("port").getAsInt());
		} finally {
			// Restores port 443 and the admin account even if an assertion failed.
			post("setCredentials", "actionUid", "reg", "nasInfo", nasInfo("127.0.0.12", "admin", "admin12"));
		}
	}

	@Test
	public void removedNasIsForgottenAndCanBeRegisteredAgain() throws Exception {
		String ref = registeredNas("127.0.0.12", "admin", "admin12");
		try {
			// After removal the NAS is offline, has no id, and a second removal answers false.
			Answer removed = remoting("NasService", "removeNas", "[\"" + ref + "\"]");
			assertEquals(removed.body, "true", removed.body);
			assertEquals("false", remoting("NasService", "getNasOnline", "[\"" + ref + "\"]").body);
			assertEquals(500, post("getNasId", "server", "127.0.0.12").status);
			assertEquals("false", remoting("NasService", "removeNas", "[\"" + ref + "\"]").body);
		} finally {
			registeredNas("127.0.0.12", "admin", "admin12");
			post("getNasId", "server", "127.0.0.12"); // reads its protocol and QoS state again
		}
	}

	@Test
	public void usageRecordsAreSentOnlyWhileTheSettingIsOn() throws Exception {
		registeredNas("127.0.0.11", "admin", "admin11");
		// The start value is kept so the finally block can restore it.
		String start = post("getQapSendRecord").body;
		try {
			// Upper-case TRUE turns the setting on, and "no" turns it off below.
			assertEquals("true", post("updateSettings", "sendRecord", "TRUE").body);
			assertEquals("true", post("getQapSendRecord").body);
			int before = NasStandIn.records().size();
			// This registration fails as a duplicate, yet one record is still added, carrying the
			// action name and the failure message.
			createNas("127.0.0.11", "admin", "admin11");
			List<java.util.Map<String, Object>> records = NasStandIn.records();
			assertEquals(before + 1, records.size());
			// Gson turns the record map into text so its contents can be searched.
			String record = new com.google.gson.Gson().toJson(records.get(records.size() - 1));
			assertTrue(record, record.contains("Add Nas") && record.contains("Failed. The NAS is already being registered."));

			assertEquals("true", post("updateSettings", "sendRecord", "no").body);
			assertEquals("false", post("getQapSendRecord").body);
			before = NasStandIn.records().size();
			createNas("127.0.0.11", "admin", "admin11");
			assertEquals(before, NasStandIn.records().size());
		} finally {
			post("updateSettings", "sendRecord", start);
		}
	}

	/**
	 * Returns the message field of an error answer; the method is package-private so other tests
	 * can use it.
	 */
	static String message(Answer answer) {
		return answer.json().getAsJsonObject().get("message").getAsString();
	}

	/**
	 * Fetches the stored NAS object through getNasByRef with the flag true, after checking for
	 * 200; the tests read its stored port from it.
	 */
	static JsonObject storedNas(String ref) throws Exception {
		Answer answer = remoting("NasService", "getNasByRef", "[\"" + ref + "\", true]");
		assertEquals(answer.body, 200, answer.status);
		return answer.json().getAsJsonObject().getAsJsonObject("nas");
	}
}
