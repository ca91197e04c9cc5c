package com.zendavel.vwcp.vm;

/**
 * What the UI sends to clone a VM onto an NFS datastore of the same NAS.
 */
public class VmCloneInfo
{
	/* Source VM */
	public Object uiResourceRef;
	/* Target datastore */
	public String dsMorValue;
	public String dsName;
	public String newVmName;

	public VmCloneInfo()
	{

	}
}
