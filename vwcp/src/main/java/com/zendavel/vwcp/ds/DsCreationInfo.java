package com.zendavel.vwcp.ds;

import java.util.List;

/**
 * What the UI sends to create a datastore, and what the list services read from it. Every field is
 * public and the constructor sets none of them, so a caller fills in only what its action needs
 * and the rest keep their defaults (null, 0 or false).
 */
public class DsCreationInfo
{
	/* Target in vSphere */
	public Object uiResourceRef;
	public List<String> hsMorValues;
	/**
	 * One entry per host, each a map with "hs" (host name) and "hba" (initiator IQN).
	 */
	public List<Object> hbaIscsiNames;

	/* Datastore */
	public String server;
	/**
	 * 1 iSCSI, 2 NFS, 3 NFS 4.1, 4 VVol, 5 FC.
	 */
	public int dsType;
	public String dsName;
	/**
	 * NAS data ports as "<nic>-<interface>:<IPv4>/<IPv6>(<priority>)", the preferred one first.
	 */
	public List<String> nasPorts;
	public String poolOwner;
	public String poolId;
	public String poolNameText;

	/* LUN (iSCSI, FC) */
	public int lunType;
	public int lunAllocate;
	public int lunSize;
	public String volPath;
	public int ssdCache;
	public int compress;
	public int dedup;

	/* NFS share */
	public boolean bCreateFromPool;
	public int fileBasedSupport;
	public String volCapacity;
	public int volAllocatedType;
	public int volNo;

	/* QoS and Storage I/O Control */
	public int priority;
	public String ioType;
	public int ioMax;
	public int ioMin;
	public int ioBurst;
	public int ioBurstTime;
	public boolean SIOCEnable;
	public int limits;
	public int shares;

	/* CHAP (flags are 0 or 1) */
	public int chap;
	public String chapName;
	public String chapSecret;
	public int mutualChap;
	public String mutualChapName;
	public String mutualChapSecret;

	/* VVol: size in GiB and the name of a stored storage profile */
	public int vvolSize;
	public String vvolDefaultStorageProfile;

	/* FC: entries are maps, initiators with "hba" and "hs", targets with "WWPN" */
	public List<Object> fcInitiatorWwpns;
	public List<Object> fcTargetWwpns;

	public DsCreationInfo()
	{

	}
}
