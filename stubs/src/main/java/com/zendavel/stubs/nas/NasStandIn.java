/*
 * Stand-in for the NAS units, their bridge service and the VASA provider: starts and stops the
 * XML-RPC server on 127.0.0.1 that the plug-in's remote-API clients call, the UDP discovery
 * answerer, and registers the NAS state as the storage network.
 *
 * System properties: qapi.bridge.port (XML-RPC port, default 11170), nas.discovery.port (UDP
 * discovery port, default 11171), nas.inventory (a JSON inventory file instead of the bundled
 * nas-inventory.json).
 */
package com.zendavel.stubs.nas;

import java.io.IOException;
import java.net.InetAddress;
import java.util.List;
import java.util.Map;

import org.apache.xmlrpc.webserver.WebServer;

import com.zendavel.stubs.StorageNetwork;

/** Start with start(), stop with stop(); main runs it alone until the process is killed. */
public final class NasStandIn {
	private static NasState _state;
	private static WebServer _webServer;
	private static NasDiscoveryResponder _discovery;

	private NasStandIn() {}

	/** Loads the inventory afresh and starts serving; does nothing if already started. */
	public static synchronized NasState start() throws IOException {
		if (_state != null) {
			return _state;
		}
		NasState state = NasState.load();
		WebServer webServer = new WebServer(Integer.getInteger("qapi.bridge.port", 11170), InetAddress.getByName("127.0.0.1"));
		NasHandler handler = new NasHandler(state);
		webServer.getXmlRpcServer().setHandlerMapping(name -> handler);
		webServer.start();
		try {
			_discovery = new NasDiscoveryResponder(state, Integer.getInteger("nas.discovery.port", 11171));
		} catch (IOException e) {
			webServer.shutdown();
			throw e;
		}
		_webServer = webServer;
		_state = state;
		StorageNetwork.Holder.set(state);
		return state;
	}

	public static synchronized void stop() {
		if (_state == null) {
			return;
		}
		_webServer.shutdown();
		_discovery.close();
		if (StorageNetwork.Holder.get() == _state) {
			StorageNetwork.Holder.set(null);
		}
		_state = null;
	}

	/** The running stand-in's state (null when stopped); lock on it while reading or changing it. */
	public static synchronized NasState state() { return _state; }

	/** The usage records qapSendRecord has kept so far. */
	public static synchronized List<Map<String, Object>> records() { return _state != null ? _state.records() : java.util.Collections.emptyList(); }

	public static void main(String[] args) throws Exception {
		NasState state = start();
		StringBuilder units = new StringBuilder();
		for (NasState.Nas n : state.nas) {
			units.append(' ').append(n.managementIp);
		}
		System.out.println("NAS stand-in: XML-RPC on 127.0.0.1:" + _webServer.getPort() + ", discovery on UDP 127.0.0.1:" + _discovery.getPort()
				+ ", NAS units:" + units);
		Thread.currentThread().join();
	}
}
