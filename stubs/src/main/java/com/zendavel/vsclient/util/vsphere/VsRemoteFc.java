/* Stand-in for the server-client library's VsRemoteFc: an FC LUN backing a datastore (no remote host). */
package com.zendavel.vsclient.util.vsphere;

public class VsRemoteFc extends VsRemoteNas {
	private final String _lunNaa;

	VsRemoteFc(String lunNaa) {
		super(null);
		_lunNaa = lunNaa;
	}

	/** "naa.<hex>". */
	public String getLunNaa() { return _lunNaa; }
}
