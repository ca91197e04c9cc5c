/*
 * Stand-in: the account a storage provider was registered with in vCenter. The vCenter stand-in sets it when the
 * provider is registered or unregistered; the NAS stand-in answers a login that has no NAS with it, as the
 * provider's own account.
 */
package com.zendavel.stubs;

public final class ProviderAccount {
	private static volatile String[] _account;

	private ProviderAccount() {}

	/** The registered provider's user name and password; null for both when none is registered. */
	public static void set(String user, String password) { _account = user == null ? null : new String[] { user, password }; }

	/** True when a provider is registered with this user name and password. */
	public static boolean matches(String user, String password) {
		String[] account = _account;
		return account != null && account[0].equals(user) && account[1].equals(password);
	}
}
