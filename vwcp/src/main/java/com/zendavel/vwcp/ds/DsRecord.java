package com.zendavel.vwcp.ds;

/**
 * The stored part of one datastore the plugin made or found: what is needed to find it again on
 * the NAS after a restart. Each datastore type keeps its own extra fields in a subclass, and
 * dsType tells which subclass to rebuild.
 */
public abstract class DsRecord
{
	private String _dsUid;
	private String _vsDsUid;
	private String _dsName;
	private String _dsType;
	private String _nasServer;
	private String _port;

	/**
	 * dsUid is the uid of the "Qnap:Ds" reference and the key in the record map; vsDsUid is the
	 * vSphere datastore uid it was built from.
	 */
	protected DsRecord(String dsUid, String vsDsUid, String dsName, String dsType, String nasServer, String port)
	{
		_dsUid = dsUid;
		_vsDsUid = vsDsUid;
		_dsName = dsName;
		_dsType = dsType;
		_nasServer = nasServer;
		_port = port;
	}

	public String getDsUid()
	{
		return _dsUid;
	}

	public String getVsDsUid()
	{
		return _vsDsUid;
	}

	/**
	 * Changed only when vCenter reports a new name for the datastore.
	 */
	public void setDsName(String dsName)
	{
		_dsName = dsName;
	}

	public String getDsName()
	{
		return _dsName;
	}

	/**
	 * "NFS", "NFS41", "iSCSI", "VVOL" or "FC".
	 */
	public String getDsType()
	{
		return _dsType;
	}

	public String getNasServer()
	{
		return _nasServer;
	}

	/**
	 * Port as text: the iSCSI port for iSCSI, FC and VVOL records, "2049" for NFS records.
	 */
	public String getPort()
	{
		return _port;
	}
}
