/*
 * Stand-in for the UI host's object reference service (both ObjectReferenceService and VimObjectReferenceService).
 * Plug-in objects (types with a namespace, "Ns:Type") are java.net.URI references "urn:pluginref:<type>:<id>[:<guid>]"
 * (parts URL-encoded); their uid is the URI text, so it is a pure function of type and id and resolves back.
 * Server objects are ManagedObjectReference {type, value, serverGuid}; their uid is the UI's object id
 * "urn:vmomi:<type>:<value>:<serverGuid>", which getReference(uid) turns back into the reference.
 */
package com.zendavel.stubs.host;

import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vise.data.query.ObjectReferenceService;
import com.vmware.vise.vim.data.VimObjectReferenceService;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Map;

public class ReferenceService implements ObjectReferenceService, VimObjectReferenceService {
	public static final String PLUGIN_PREFIX = "urn:pluginref:";
	public static final String SERVER_PREFIX = "urn:vmomi:";

	@Override
	public Object getReference(String type, String id, String serverGuid) {
		if (type == null || id == null) throw new IllegalArgumentException("type and id are required");
		if (type.indexOf(':') < 0) return new ManagedObjectReference(type, id, serverGuid);
		return URI.create(PLUGIN_PREFIX + _enc(type) + ":" + _enc(id) + (serverGuid == null ? "" : ":" + _enc(serverGuid)));
	}

	@Override
	public Object getReference(String uid) {
		if (uid == null) return null;
		if (!uid.startsWith(PLUGIN_PREFIX)) return _server(uid);
		try {
			return _plugin(uid) == null ? null : new URI(uid);
		} catch (URISyntaxException e) {
			return null;
		}
	}

	@Override
	public String getUid(Object reference) {
		if (reference == null) return null;
		if (reference instanceof URI || _pluginParts(reference) != null) return reference.toString();
		ManagedObjectReference mor = _toMor(reference);
		return SERVER_PREFIX + mor.getType() + ":" + mor.getValue() + ":" + mor.getServerGuid();
	}

	@Override
	public String getResourceObjectType(Object reference) {
		String[] p = _pluginParts(reference);
		return p != null ? p[0] : _toMor(reference).getType();
	}

	@Override
	public String getValue(Object reference) {
		String[] p = _pluginParts(reference);
		return p != null ? p[1] : _toMor(reference).getValue();
	}

	@Override
	public String getServerGuid(Object reference) {
		String[] p = _pluginParts(reference);
		return p != null ? p[2] : _toMor(reference).getServerGuid();
	}

	/** [type, id, guid] of a plug-in reference (URI or its text); null for anything else. */
	private String[] _pluginParts(Object reference) {
		if (reference instanceof URI || (reference instanceof String && ((String) reference).startsWith(PLUGIN_PREFIX))) {
			String[] p = _plugin(reference.toString());
			if (p == null) throw new IllegalArgumentException("not a plug-in reference: " + reference);
			return p;
		}
		return null;
	}

	private static String[] _plugin(String text) {
		if (!text.startsWith(PLUGIN_PREFIX)) return null;
		String[] p = text.substring(PLUGIN_PREFIX.length()).split(":", -1);
		if (p.length < 2 || p.length > 3 || p[0].isEmpty() || p[1].isEmpty()) return null;
		return new String[] { _dec(p[0]), _dec(p[1]), p.length == 3 ? _dec(p[2]) : null };
	}

	/** "urn:vmomi:Type:value:guid" (the guid part may be missing) to a reference; null when malformed. */
	private static ManagedObjectReference _server(String uid) {
		if (!uid.startsWith(SERVER_PREFIX)) return null;
		String rest = uid.substring(SERVER_PREFIX.length());
		int a = rest.indexOf(':');
		if (a <= 0) return null;
		String type = rest.substring(0, a), tail = rest.substring(a + 1), guid = null;
		int b = tail.lastIndexOf(':');
		if (b >= 0) {
			guid = tail.substring(b + 1);
			tail = tail.substring(0, b);
		}
		if (tail.isEmpty()) return null;
		return new ManagedObjectReference(type, tail, guid == null || guid.isEmpty() || guid.equals("null") ? null : guid);
	}

	/** Accepts a reference, a uid string, or a map {type, value, serverGuid} (a reference that went through JSON). */
	private static ManagedObjectReference _toMor(Object reference) {
		if (reference instanceof ManagedObjectReference) return (ManagedObjectReference) reference;
		if (reference instanceof String) {
			ManagedObjectReference mor = _server((String) reference);
			if (mor != null) return mor;
		}
		if (reference instanceof Map) {
			Map<?, ?> m = (Map<?, ?>) reference;
			if (m.get("type") != null && m.get("value") != null) {
				Object guid = m.get("serverGuid");
				return new ManagedObjectReference(m.get("type").toString(), m.get("value").toString(), guid == null ? null : guid.toString());
			}
		}
		throw new IllegalArgumentException("not an object reference: " + reference);
	}

	private static String _enc(String s) {
		try {
			return URLEncoder.encode(s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	private static String _dec(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
