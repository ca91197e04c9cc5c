package com.zendavel.vwcp.nas;

import java.util.ArrayList;
import java.util.List;

/**
 * One controller of a NAS (dual-controller models have two) and its data ports.
 */
public class NasController 
{
	private List<NasPort> _portList;

	public NasController(List<NasPort> portList)
	{
		this._portList = (portList == null) ? new ArrayList<NasPort>() : portList;
	}

	/**
	 * Never null; a controller without ports gives an empty list.
	 */
	public List<NasPort> getPortList() {
		return this._portList;
	}
}
