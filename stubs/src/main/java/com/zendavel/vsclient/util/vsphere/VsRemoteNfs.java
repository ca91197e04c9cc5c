/* Stand-in for the server-client library's VsRemoteNfs: an NFS server and export path of a datastore. */
package com.zendavel.vsclient.util.vsphere;

public class VsRemoteNfs extends VsRemoteNas {
	private final String _remotePath;

	VsRemoteNfs(String remoteHost, String remotePath) {
		super(remoteHost);
		_remotePath = remotePath;
	}

	/** Export path, e.g. "/share/dsX". */
	public String getRemotePath() { return _remotePath; }

	/** Last element of the export path, e.g. "dsX". */
	public String getRemoteShareName() {
		String p = _remotePath.replaceAll("/+$", "");
		return p.substring(p.lastIndexOf('/') + 1);
	}
}
