package com.zendavel.vwcp;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

import org.junit.BeforeClass;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.zendavel.stubs.host.HostExample;

/**
 * Starts the same wiring as the host example once per test JVM (the NAS and vCenter stand-ins, the
 * plug-in's bundle-context.xml on Jetty, a fresh database file) and calls it as the UI does.
 */
public abstract class PluginTest {
	protected static final String GUID = "6b1f0c2e-5a47-4d3b-9e81-2c7d4f0a9b35";
	private static HostExample _host;
	private static int _port;

	@BeforeClass
	public static void startHost() throws Exception {
		if (_host == null) {
			File db = File.createTempFile("vwcp-db", ".json");
			db.delete();
			db.deleteOnExit();
			System.setProperty("vwcp.db.path", db.getPath());
			_host = new HostExample();
			_port = _host.start(0);
		}
	}

	protected static HostExample host() { return _host; }

	/** A vCenter object's id as the Web Client gives it, e.g. vc("HostSystem", "host-10"). */
	protected static String vc(String type, String moid) { return "urn:vmomi:" + type + ":" + moid + ":" + GUID; }

	/** POST /services/{path} with form parameters name, value, name, value, ... */
	protected static Answer post(String path, String... params) throws IOException {
		StringBuilder form = new StringBuilder();
		for (int i = 0; i < params.length; i += 2) {
			form.append(i == 0 ? "" : "&").append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], "UTF-8"));
		}
		return _send("/services/" + path, "application/x-www-form-urlencoded", form.toString());
	}

	/** POST /remoting/{bean}/{method} with a JSON array of arguments, as the Flex UI calls a service. */
	protected static Answer remoting(String bean, String method, String jsonArgs) throws IOException {
		return _send("/remoting/" + bean + "/" + method, "application/json", jsonArgs);
	}

	/** POST /data with a RequestSpec JSON (the Web Client data service). */
	protected static Answer data(String requestSpec) throws IOException {
		return _send("/data", "application/json", requestSpec);
	}

	/** POST /control/{action}: a user acting in vCenter. */
	protected static Answer control(String action, String query) throws IOException {
		return _send("/control/" + action + "?" + query, "text/plain", "");
	}

	/** The reference of a registered NAS, registering it first if needed. */
	protected static String registeredNas(String server, String user, String password) throws IOException {
		Answer id = post("getNasId", "server", server);
		if (id.status == 200 && !id.body.isEmpty() && !id.body.equals("null")) {
			return id.json().getAsString();
		}
		Answer added = post("createNas", "actionUid", "test", "nasInfo",
				"{\"server\":\"" + server + "\",\"port\":443,\"username\":\"" + user + "\",\"password\":\"" + password + "\"}");
		assertEquals(added.body, 200, added.status);
		return added.json().getAsString();
	}

	private static Answer _send(String path, String contentType, String body) throws IOException {
		HttpURLConnection con = (HttpURLConnection) new URL("http://127.0.0.1:" + _port + path).openConnection();
		con.setRequestMethod("POST");
		con.setDoOutput(true);
		con.setRequestProperty("Content-Type", contentType);
		con.setRequestProperty("Accept", "application/json");
		try (OutputStream out = con.getOutputStream()) {
			out.write(body.getBytes(StandardCharsets.UTF_8));
		}
		Answer answer = new Answer();
		answer.status = con.getResponseCode();
		InputStream in = answer.status < 400 ? con.getInputStream() : con.getErrorStream();
		try (Scanner s = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
			answer.body = s.hasNext() ? s.next() : "";
		}
		return answer;
	}

	protected static class Answer {
		public int status;
		public String body;

		public JsonElement json() { return JsonParser.parseString(body); }

		@Override
		public String toString() { return status + " " + body; }
	}
}
