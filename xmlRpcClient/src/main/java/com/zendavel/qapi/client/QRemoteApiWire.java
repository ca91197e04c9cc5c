package com.zendavel.qapi.client;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.client.XmlRpcClient;
import org.apache.xmlrpc.client.XmlRpcClientConfigImpl;

/**
 * The plumbing both remote-API clients share: where the bridge service is, one XML-RPC call, and
 * the result check.
 *
 * The bridge listens on 127.0.0.1:11170; the system properties qapi.bridge.host and
 * qapi.bridge.port override host and port. Every call sends the bridge session as its first
 * parameter ("" before one is open), then the method's own arguments. XML-RPC cannot carry null,
 * so a null argument (also inside maps, lists and arrays) travels as "".
 */
public final class QRemoteApiWire {
	/** checkResult's code for a missing result (the call failed before a reply came). */
	public static final int ERROR_NULL_RESPONSE = -2147483387;
	/** checkResult's code for a result without an Integer resultCode. */
	public static final int ERROR_PARSE = -2147483386;

	private QRemoteApiWire() {}

	/** The bridge's address from the system properties. */
	public static URL bridgeUrl() throws MalformedURLException {
		return new URL("http://" + System.getProperty("qapi.bridge.host", "127.0.0.1") + ":"
				+ System.getProperty("qapi.bridge.port", "11170") + "/RPC2");
	}

	/** An XML-RPC client for that address; the reply may take long (enableIscsiAndFc waits up to 600 s). */
	public static XmlRpcClient open(URL url) {
		XmlRpcClientConfigImpl config = new XmlRpcClientConfigImpl();
		config.setServerURL(url);
		config.setConnectionTimeout(30000);
		config.setReplyTimeout(15 * 60000);
		XmlRpcClient rpc = new XmlRpcClient();
		rpc.setConfig(config);
		return rpc;
	}

	/** One remote call: method(session, args...); the reply must be a struct. */
	@SuppressWarnings("unchecked")
	public static Map<String, Object> call(XmlRpcClient rpc, String method, String session, Object[] args) throws XmlRpcException {
		Object[] params = new Object[args.length + 1];
		params[0] = session;
		for (int i = 0; i < args.length; i++) {
			params[i + 1] = clean(args[i]);
		}
		Object reply = rpc.execute(method, params);
		if (!(reply instanceof Map)) {
			throw new XmlRpcException("Unexpected reply to " + method + ": " + reply);
		}
		return (Map<String, Object>) reply;
	}

	/** Throws on a null result or a negative resultCode, with the result's code and message. */
	public static void checkResult(Map<String, Object> result) throws QRemoteApiException {
		if (result == null) {
			throw new QRemoteApiException("No response from the NAS remote API", ERROR_NULL_RESPONSE);
		}
		Object code = result.get("resultCode");
		if (!(code instanceof Integer)) {
			throw new QRemoteApiException("The NAS remote API answered without a result code", ERROR_PARSE);
		}
		if ((Integer) code < 0) {
			Object message = result.get("resultMessage");
			throw new QRemoteApiException(message != null ? message.toString() : "NAS remote API error " + code, (Integer) code);
		}
	}

	private static Object clean(Object value) {
		if (value == null) {
			return "";
		}
		if (value instanceof Map) {
			Map<String, Object> map = new HashMap<>();
			for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
				map.put(String.valueOf(e.getKey()), clean(e.getValue()));
			}
			return map;
		}
		if (value instanceof Collection) {
			value = ((Collection<?>) value).toArray();
		}
		if (value instanceof Object[]) {
			Object[] in = (Object[]) value;
			Object[] out = new Object[in.length];
			for (int i = 0; i < in.length; i++) {
				out[i] = clean(in[i]);
			}
			return out;
		}
		return value;
	}
}
