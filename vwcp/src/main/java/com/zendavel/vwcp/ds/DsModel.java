package com.zendavel.vwcp.ds;

import com.zendavel.vsclient.util.vsphere.VsDatastore;
import com.zendavel.vsclient.util.vsphere.VsRemoteFc;
import com.zendavel.vsclient.util.vsphere.VsRemoteIscsi;
import com.zendavel.vsclient.util.vsphere.VsRemoteNas;
import com.zendavel.vsclient.util.vsphere.VsUtil;

import java.util.List;
import java.util.Locale;

/**
 * A datastore as the plugin shows it: built from the vCenter datastore by DsStore, or from a stored
 * record when vCenter does not report it. The type is one of the literals "NFS", "NFS41", "iSCSI",
 * "VVOL" and "FC" (callers compare them by identity). Sizes and counts are set as numbers and read
 * as text.
 */
public class DsModel
{
	private static final String STATUS_CONNECTED = "Connected";
	private static final String STATUS_DISCONNECTED = "Disconnected";
	private static final String STATUS_INACCESSIBLE = "Inaccessible";

	private static final String NO_VALUE = "N/A";
	private static final String[] SIZE_UNITS = {"B", "KB", "MB", "GB", "TB", "PB"};

	private String _vsDsUid = "";
	private Object _dsReference = null;
	private String _dsName = "";
	private String _dsType = "";
	private String _server = "";
	private String _serverIpStr = "";
	private String _targetIqn = "";
	private String _connectedStatus = STATUS_DISCONNECTED;
	private long _totalSize = -1;
	private long _freeSize = -1;
	private int _connectedHostCnt = 0;
	private int _connectedVmCnt = 0;
	private int _totalVmCnt = 0;
	private boolean _isRemovable = false;
	private boolean _storageIoControl = false;
	private int _ioMax = 0;
	private int _ioMin = 0;
	private String _containerId = null;
	private String _protocolEndpointNaa = null;
	private String _lunNaa = null;

	/**
	 * Empty model; DsStore fills it from the vCenter datastore.
	 */
	public DsModel()
	{

	}

	/**
	 * A stored datastore that vCenter did not report: it counts as disconnected, so it can be
	 * offered for connecting again. Sizes stay unknown and counts 0.
	 */
	public DsModel(String dsName, String dsType, String nasServer, String vsDsUid, Object dsRef)
	{
		_dsName = dsName;
		_dsType = dsType;
		_server = nasServer;
		_serverIpStr = nasServer;
		_vsDsUid = vsDsUid;
		_dsReference = dsRef;
		_connectedStatus = STATUS_DISCONNECTED;
	}

	public void setVsDsUid(String vsDsUid)
	{
		_vsDsUid = vsDsUid;
	}

	public String getVsDsUid()
	{
		return _vsDsUid;
	}

	public void setDsReference(Object dsReference)
	{
		_dsReference = dsReference;
	}

	public void setDsName(String dsName)
	{
		_dsName = dsName;
	}

	public String getDsName()
	{
		return _dsName;
	}

	/**
	 * NFS, NFS 4.1 and VVol keep their vCenter type. A VMFS datastore is "FC" when it sits on an FC
	 * LUN and "iSCSI" otherwise. Any other type keeps the vCenter type's name.
	 */
	public void setDsType(VsDatastore vsDs)
	{
		VsUtil.DsType type = vsDs.getType();

		if (type == VsUtil.DsType.NFS) {
			_dsType = "NFS";
		} else if (type == VsUtil.DsType.NFS41) {
			_dsType = "NFS41";
		} else if (type == VsUtil.DsType.VVOL) {
			_dsType = "VVOL";
		} else if (type == VsUtil.DsType.VMFS) {
			_dsType = "iSCSI";
			for (VsRemoteNas remoteNas : vsDs.getRemoteNasList()) {
				if (remoteNas instanceof VsRemoteFc) {
					_dsType = "FC";
					break;
				}
			}
		} else {
			_dsType = String.valueOf(type);
		}
	}

	public String getDsType()
	{
		return _dsType;
	}

	/**
	 * Takes the target IQN of the first iSCSI path; "" when there is none.
	 */
	public void setTargetIqn(List<VsRemoteNas> remoteNasList)
	{
		_targetIqn = "";
		if (remoteNasList == null) {
			return;
		}

		for (VsRemoteNas remoteNas : remoteNasList) {
			if (remoteNas instanceof VsRemoteIscsi) {
				String targetIqn = ((VsRemoteIscsi) remoteNas).getTargetIQN();
				if (targetIqn != null) {
					_targetIqn = targetIqn;
					return;
				}
			}
		}
	}

	public String getTargetIqn()
	{
		return _targetIqn;
	}

	/**
	 * The NAS address the datastore is reached by.
	 */
	public void setServer(String server)
	{
		_server = server;
	}

	public String getServer()
	{
		return _server;
	}

	/**
	 * Every NAS address the datastore uses, ", "-joined.
	 */
	public void setServerIpStr(String serverIpStr)
	{
		_serverIpStr = serverIpStr;
	}

	/**
	 * "Disconnected" when no host has it mounted, "Inaccessible" when mounted but vCenter cannot
	 * reach it or its NAS is offline, "Connected" otherwise.
	 */
	public void setConnectedStatus(boolean accessible, boolean nasOnline, boolean mounted)
	{
		if (!mounted) {
			_connectedStatus = STATUS_DISCONNECTED;
		} else if (!accessible || !nasOnline) {
			_connectedStatus = STATUS_INACCESSIBLE;
		} else {
			_connectedStatus = STATUS_CONNECTED;
		}
	}

	public String getConnectedStatus()
	{
		return _connectedStatus;
	}

	/**
	 * Total capacity in bytes.
	 */
	public void setCapacity(long totalSize)
	{
		_totalSize = totalSize;
	}

	/**
	 * Free space in bytes; it can never be more than the total.
	 */
	public void setFreeSize(long freeSize, long totalSize)
	{
		_totalSize = totalSize;
		_freeSize = Math.min(freeSize, totalSize);
	}

	/**
	 * Text such as "500.00 GB"; "N/A" when unknown.
	 */
	public String getDsTotalSize()
	{
		return _sizeText(_totalSize);
	}

	public String getDsFreeSize()
	{
		return _sizeText(_freeSize);
	}

	public void setConnectedHostCnt(int connectedHostCnt)
	{
		_connectedHostCnt = connectedHostCnt;
	}

	public String getConnectedHostCnt()
	{
		return String.valueOf(_connectedHostCnt);
	}

	/**
	 * Powered-on VMs.
	 */
	public void setConnectedVmCnt(int connectedVmCnt)
	{
		_connectedVmCnt = connectedVmCnt;
	}

	public String getConnectedVmCnt()
	{
		return String.valueOf(_connectedVmCnt);
	}

	public void setTotalVmCnt(int totalVmCnt)
	{
		_totalVmCnt = totalVmCnt;
	}

	public String getTotalVmCnt()
	{
		return String.valueOf(_totalVmCnt);
	}

	/**
	 * Removable when vCenter can reach it, its type is known and no attached host has it
	 * unmounted.
	 */
	public void setIsRemovable(boolean accessible, VsUtil.DsType type, boolean noUnmountedHosts)
	{
		_isRemovable = accessible && type != VsUtil.DsType.Unknow && noUnmountedHosts;
	}

	public void setStorageIoControl(boolean storageIoControl)
	{
		_storageIoControl = storageIoControl;
	}

	public void setIoMax(int ioMax)
	{
		_ioMax = ioMax;
	}

	public void setIoMin(int ioMin)
	{
		_ioMin = ioMin;
	}

	/**
	 * VVol storage container id in NAS form (32 hex digits).
	 */
	public void setContainerId(String containerId)
	{
		_containerId = containerId;
	}

	public String getContainerId()
	{
		return _containerId;
	}

	public void setProtocolEndpointNaa(String protocolEndpointNaa)
	{
		_protocolEndpointNaa = protocolEndpointNaa;
	}

	public String getProtocolEndpointNaa()
	{
		return _protocolEndpointNaa;
	}

	/**
	 * NAA of the FC LUN behind the datastore.
	 */
	public void setLunNaa(String lunNaa)
	{
		_lunNaa = lunNaa;
	}

	public String getLunNaa()
	{
		return _lunNaa;
	}

	/**
	 * Bytes in the largest unit that keeps the number at 1 or more, two decimals, "." whatever
	 * the locale.
	 */
	private static String _sizeText(long bytes)
	{
		if (bytes < 0) {
			return NO_VALUE;
		}

		double size = bytes;
		int unit = 0;
		while (size >= 1024 && unit < SIZE_UNITS.length - 1) {
			size /= 1024;
			unit++;
		}
		return String.format(Locale.ROOT, "%.2f %s", size, SIZE_UNITS[unit]);
	}
}
