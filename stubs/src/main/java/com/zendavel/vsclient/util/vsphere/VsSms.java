/* Stand-in for the server-client library's VsSms: the storage-provider registration of the management server. */
package com.zendavel.vsclient.util.vsphere;

import com.zendavel.stubs.vcenter.VCenter;

import java.util.Map;

public class VsSms {
	private final VCenter _vc;

	VsSms(VCenter vc) {
		_vc = vc;
	}

	/** Name, Server (host of the provider URL), Url, Status, LastSync; each "N/A" when no provider is registered. */
	public Map<String, String> listProviders() { return _vc.smsProvider(); }

	public void rescanProvider() { _vc.smsSync(); }

	/** Registers the provider at url ("https://host:8443/..."); fails when one is registered or the url is not https. */
	public void registerProvider(String url, String username, String password) throws Exception {
		_vc.smsRegister(url, username, password);
	}

	public void unregisterProvider() throws Exception { _vc.smsUnregister(); }
}
