package com.zendavel.vwcp.ds;

import java.util.List;

/**
 * What the UI sends to disconnect or destroy one datastore, parsed from JSON (keys are the field
 * names). The constants are the slots of the [MOR value, type] lists the list services return;
 * being static, they are not part of the JSON.
 */
public class DsDestroyInfo
{
	public static final int DS_MOR_VALUE = 0;
	public static final int DS_TYPE = 1;

	public Object uiResourceRef;
	public String dsMorValue;
	public String dsName;
	/**
	 * "VMFS", "NFS", "NFS41" or "VVOL", as the list services report it.
	 */
	public String dsTypeText;
	/**
	 * VMs on the datastore to unregister first, and how to treat those still powered on.
	 */
	public List<String> vmMorValues;
	public int vmPowerOption;

	public DsDestroyInfo()
	{

	}
}
