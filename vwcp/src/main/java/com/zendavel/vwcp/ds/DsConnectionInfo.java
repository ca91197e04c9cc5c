package com.zendavel.vwcp.ds;

import java.util.List;

/**
 * What the UI sends to connect existing datastores to one host, parsed from JSON (keys are the field
 * names). The lists are index-aligned: entry i of dsMorValues, dsList, dsType and the CHAP lists
 * describe the same datastore. uiResourceRef is set by the controller after parsing.
 */
public class DsConnectionInfo
{
	public Object uiResourceRef;
	/**
	 * A null entry means vCenter has no object for that datastore yet.
	 */
	public List<String> dsMorValues;
	public List<String> dsList;
	/**
	 * "NFS", "NFS41", "VMFS" or "VVOL" per datastore.
	 */
	public List<String> dsType;
	/**
	 * One host, despite the name.
	 */
	public String hostMorValues;
	public String hostName;
	/**
	 * Entries are maps with "initiator" and "dsName"; "hba" and "hs" are added to them in place.
	 */
	public List<Object> hbaIscsiNames;

	/* CHAP per datastore; the flags are Integer so they unbox as int */
	public List<Integer> chap;
	public List<String> chapName;
	public List<String> chapSecret;
	public List<Integer> mutualChap;
	public List<String> mutualChapName;
	public List<String> mutualChapSecret;
	public boolean changeChap;

	/* FC */
	public String fcInitiatorWwpn;
	public String fcTargetWwpn;

	public DsConnectionInfo()
	{

	}
}
