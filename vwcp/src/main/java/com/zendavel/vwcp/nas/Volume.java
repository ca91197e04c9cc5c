/*
 * Holds one volume's label, path, capacity, type and encryption flag, and derives its status once
 * from a string code. setStatus keeps the first status set and ignores later calls; a null code
 * gives Unknow.
 */
package com.zendavel.vwcp.nas;

import com.zendavel.vwcp.nas.NasModel.NAS_STATUS;

public class Volume 
{
	private String _label;
	private String _statusString;
	private String _path;
	private Boolean _bEncryptFs;
	private NAS_STATUS _status;
	private double _totalCapacity;
	private double _freeCapacity;
	private int _type;

	public Volume()
	{
		this._label = "";
		this._statusString = "";
		this._path = "";
		this._bEncryptFs = false;
		this._totalCapacity = 0;
		this._freeCapacity = 0;
		this._type = 0;
		this._status = null;
	}

	public void setLabel(String label) {
		this._label = label;
	}
	
	public String getLabel() {
		return this._label;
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
	
	public void setStatusString(String statusString) {
		this._statusString = statusString;
	}
	
	public String getStatusString() {
		return this._statusString;
	}
	
	public void setPath(String path) {
		this._path = path;
	}
	
	public String getPath() {
		return this._path;
	}
	
	public void setBEncryptFs(Boolean bEncryptFs) {
		this._bEncryptFs = bEncryptFs;
	}
	
	public Boolean getBEncryptFs() {
		return this._bEncryptFs;
	}
	
	public void setType(int type) {
		this._type = type;
	}
	
	public int getType() {
		return this._type;
	}
	
	/**
	 * The encryption flag comes from the argument, not from the stored field, and matters only for
	 * code "-3".
	 */
	public void setStatus(String statusString, Boolean bEncryptFs) 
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
			case "-6":
			case "-7":
			case "-4":
			case "-5":
			case "-2":
			case "-9":
				this._status = NAS_STATUS.Error;
				break;
			// Code "-3" is Error for an unencrypted volume but OK when bEncryptFs is true.
			case "-3":
				if (!bEncryptFs) {
					this._status = NAS_STATUS.Error;
				}else {
					this._status = NAS_STATUS.OK;
				}
				break;
			// Codes -1, 1 through 6, and 15 are Warning.
			case "-1":
			case "1":
			case "2":
			case "6":
			case "3":
			case "4":
			case "5":
			case "15":
				this._status = NAS_STATUS.Warning;
				break;
			default:
				// Unlisted codes compare as strings: "-8" starts with '-' and sorts below "0", so
				// it is Error, while "7" or "10" sort above "0" and become Unknow.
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
}
