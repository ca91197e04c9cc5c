package com.zendavel.vwcp.nas;

/**
 * One data port of a NAS controller, as the NAS network info lists it. Missing addresses are kept
 * as "", never null.
 */
public class NasPort 
{
	private String _slot;
	private String _interfaceName;
	private String _ipv4;
	private String _ipv6;
	private int _priority;
	private boolean _enabled;

	public NasPort(String slot, String interfaceName, String ipv4, String ipv6, int priority, boolean enabled)
	{
		this._slot = (slot == null) ? "" : slot;
		this._interfaceName = (interfaceName == null) ? "" : interfaceName;
		this._ipv4 = (ipv4 == null || ipv4.equals("invalid")) ? "" : ipv4;
		this._ipv6 = (ipv6 == null || ipv6.equals("invalid")) ? "" : ipv6;
		this._priority = priority;
		this._enabled = enabled;
	}

	public String getIpv4() {
		return this._ipv4;
	}

	public String getIpv6() {
		return this._ipv6;
	}

	public boolean isEnabled() {
		return this._enabled;
	}

	/**
	 * The port in the form the datastore actions parse, "<slot>-<interface>:<IPv4>/<IPv6>(<priority>)",
	 * e.g. "1-eth0:10.0.0.5/invalid(1)". A missing address is written as "invalid", never left empty.
	 */
	public String getDataPortText() {
		String ipv4 = this._ipv4.isEmpty() ? "invalid" : this._ipv4;
		String ipv6 = this._ipv6.isEmpty() ? "invalid" : this._ipv6;
		return this._slot + "-" + this._interfaceName + ":" + ipv4 + "/" + ipv6 + "(" + this._priority + ")";
	}
}
