/*
 * Holds the status and capacity of one storage pool and fills its status fields from string codes
 * reported by the NAS. Both status setters keep the first value they are given and ignore later
 * calls.
 */
package com.zendavel.vwcp.nas;

import com.zendavel.vwcp.nas.NasModel.NAS_STATUS;

import java.util.ArrayList;

public class Pool 
{
	private String _id;
	private String _statusString;
	private ArrayList<String> _raidLevel;
	private NAS_STATUS _status;
	private ArrayList<NAS_STATUS> _raidStatus;
	private double _totalCapacity;
	private double _freeCapacity;

	/**
	 * The status fields stay null until their setters run, which is how the setters tell a first
	 * call from a later one.
	 */
	public Pool()
	{
		this._id = "0";
		this._statusString = "";
		this._raidLevel = null;
		this._totalCapacity = 0;
		this._freeCapacity = 0;
		this._status = null;
		this._raidStatus = null; 
	}

	public void setId(String id) {
		this._id = id;
	}

	public String getId() {
		return this._id;
	}

	public void setStatusString(String statusString) {
		this._statusString = statusString;
	}

	/**
	 * Replaces the list on each call; every item must be a String or the cast throws.
	 */
	public void setRaidLevel(Object[] raidLevel) {
		this._raidLevel = new ArrayList<String>();
		for(Object item: raidLevel)
			this._raidLevel.add((String)item);
	}

	public String getStatusString() {
		return this._statusString;
	}

	public ArrayList<String> getRaidLevel() {
		return this._raidLevel;
	}

	public void setTotalCapacity(double totalCapacity) {
		this._totalCapacity = totalCapacity;
	}

	public double getTotalCapacity() {
		return this._totalCapacity;
	}

	public void setFreeCapacity(double freeCapacity) {
		this._freeCapacity = freeCapacity;
	}

	public double getFreeCapacity() {
		return this._freeCapacity;
	}

	/**
	 * Maps a pool status code: "0" is OK, "-1" is Warning, and "-2" and "-3" are Error. A null
	 * code gives Unknow.
	 */
	public void setStatus(String statusString) 
	{
		if( this._status != null )
			return;
		
		if( statusString == null )
		{
			this._status = NAS_STATUS.Unknow;
			return;
		}

		switch( statusString )
		{
			case "0":
				this._status = NAS_STATUS.OK;
				break;
			case "-2":
			case "-3":
				this._status = NAS_STATUS.Error;
				break;
			case "-1":
				this._status = NAS_STATUS.Warning;
				break;
			default:
				// Other codes are compared as strings, not numbers. Any code beginning with '-',
				// such as "-8", sorts before "0" and becomes Error, while "7" becomes Unknow.
				if( statusString.compareTo("0") < 0 )
					this._status = NAS_STATUS.Error;
				else
					this._status = NAS_STATUS.Unknow;
				break;
		}
	}

	public NAS_STATUS getStatus() {
		return this._status;
	}
	
	/**
	 * Returns the entry with the largest getValue(), starting from Unknow, so an empty list gives
	 * Unknow. setRaidStatus must have run first, since the list starts null.
	 */
	public NAS_STATUS getRaidStatus()
	{
		NAS_STATUS raidStatus = NAS_STATUS.Unknow;
		
		for(NAS_STATUS status : this._raidStatus)
		{
			if( status.getValue() > raidStatus.getValue() )
				raidStatus = status;
		}
		return raidStatus;
	}
	
	/**
	 * Only "6" gives Warning and "-7" gives Error. Every other code, including other negatives,
	 * counts as OK, and null entries count as Unknow.
	 */
	public void setRaidStatus(Object[] raidStatus)
	{
		if( this._raidStatus != null )
			return;
		
		this._raidStatus = new ArrayList<NAS_STATUS>();
		
		for(Object item : raidStatus)
		{
			String status = (String)item;
			if( status == null )
			{
				this._raidStatus.add(NAS_STATUS.Unknow);
				continue;
			}
			
			switch( status )
			{
				case "0":
					this._raidStatus.add(NAS_STATUS.OK);
					break;
				case "-7":
					this._raidStatus.add(NAS_STATUS.Error);
					break;
				case "6":
					this._raidStatus.add(NAS_STATUS.Warning);
					break;
				default:
					this._raidStatus.add(NAS_STATUS.OK);
					break;
			}
		}
		
	}
}
