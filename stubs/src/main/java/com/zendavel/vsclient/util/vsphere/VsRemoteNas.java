/* Stand-in for the server-client library's VsRemoteNas: one remote storage backing (path) of a datastore. */
package com.zendavel.vsclient.util.vsphere;

public abstract class VsRemoteNas {
	private final String _remoteHost;

	VsRemoteNas(String remoteHost) {
		_remoteHost = remoteHost;
	}

	/** Address of the NAS data port of this backing; null for FC. */
	public String getRemoteHost() { return _remoteHost; }
}
