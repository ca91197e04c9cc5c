/* Stand-in for the server-client library's VsRemoteIscsi: one iSCSI path (portal, target, initiator, LUN). */
package com.zendavel.vsclient.util.vsphere;

public class VsRemoteIscsi extends VsRemoteNas {
	private final int _remotePort;
	private final String _targetIqn;
	private final String _initiatorIqn;
	private final String _naa;

	VsRemoteIscsi(String remoteHost, int remotePort, String targetIqn, String initiatorIqn, String naa) {
		super(remoteHost);
		_remotePort = remotePort;
		_targetIqn = targetIqn;
		_initiatorIqn = initiatorIqn;
		_naa = naa;
	}

	public String getTargetIQN() { return _targetIqn; }

	public String getInitiatorIQN() { return _initiatorIqn; }

	public int getRemotePort() { return _remotePort; }

	/** "naa.<hex>". */
	public String getNaa() { return _naa; }
}
