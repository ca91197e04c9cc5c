package com.zendavel.vwcp.vvol;

/**
 * One virtual volume as the VASA provider's config data describes it, with the names vCenter gives
 * its datastore and VM. The getters return exactly what the setters were given, with no default:
 * VvolStore compares getContainer() with "" by identity.
 */
public class VvolModel
{
	private String _server;
	private String _vvolId;
	private String _vvolUId;
	private String _vvolName;
	private String _vvolType;
	private String _vvolProfile;
	private String _vvolStatus;
	private String _size;
	private String _container;
	private String _pool;
	private String _vmName;
	private String _nameSpace;
	private Object _vvolReference;

	public VvolModel()
	{

	}

	public void setServer(String server)
	{
		_server = server;
	}

	public void setVvolId(String vvolId)
	{
		_vvolId = vvolId;
	}

	public String getVvolId()
	{
		return _vvolId;
	}

	/**
	 * The uid of the vvol reference, the key in the store.
	 */
	public void setVvolUId(String vvolUId)
	{
		_vvolUId = vvolUId;
	}

	public String getVvolUId()
	{
		return _vvolUId;
	}

	public void setVvolName(String vvolName)
	{
		_vvolName = vvolName;
	}

	/**
	 * "Config" for the config vvol of a VM; any other value for its data, swap and memory vvols.
	 */
	public void setVvolType(String vvolType)
	{
		_vvolType = vvolType;
	}

	public String getVvolType()
	{
		return _vvolType;
	}

	public void setVvolProfile(String vvolProfile)
	{
		_vvolProfile = vvolProfile;
	}

	public void setVvolStatus(String vvolStatus)
	{
		_vvolStatus = vvolStatus;
	}

	/**
	 * Logical size as the provider reports it, in text.
	 */
	public void setSize(String size)
	{
		_size = size;
	}

	/**
	 * Name of the VVol datastore of the vvol's storage container, or "" when vCenter has none.
	 */
	public void setContainer(String container)
	{
		_container = container;
	}

	public String getContainer()
	{
		return _container;
	}

	public void setPool(String pool)
	{
		_pool = pool;
	}

	public void setVmName(String vmName)
	{
		_vmName = vmName;
	}

	public String getVmName()
	{
		return _vmName;
	}

	/**
	 * A data vvol's namespace ends with the id of its VM's config vvol.
	 */
	public void setNameSpace(String nameSpace)
	{
		_nameSpace = nameSpace;
	}

	public String getNameSpace()
	{
		return _nameSpace;
	}

	public void setVvolReference(Object vvolReference)
	{
		_vvolReference = vvolReference;
	}
}
