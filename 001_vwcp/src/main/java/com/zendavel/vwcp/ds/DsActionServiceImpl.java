package com.zendavel.vwcp.ds;

import com.zendavel.qapi.client.QRemoteApiClient;
import com.zendavel.vsclient.util.vsphere.VsDatastore;
import com.zendavel.vsclient.util.vsphere.VsRemoteNas;
import com.zendavel.vsclient.util.vsphere.VsSms;
import com.zendavel.vsclient.util.vsphere.VsTask;
import com.zendavel.vwcp.nas.NasModel;
import com.zendavel.vwcp.nas.NasStore;
import com.zendavel.vwcp.util.VSphereUtil;
import com.zendavel.vwcp.vasa.VasaModel;
import com.zendavel.vwcp.vasa.VasaStore;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.xmlrpc.XmlRpcException;

import qnap3.remoteAPI.xmlRpcClient.QRemoteApiClient3;

public class DsActionServiceImpl implements DsActionService {

	private final NasStore _nasStore;
	private final DsStore _dsStore;
	private final ChapStore _chapStore;
	private final QoSStore _qosStore;
	private final VasaStore _vasaStore;
	private final VSphereUtil _vsUtil;
	private VsTask _task = null;

	private final int MAX_RETRY_TIMES = 20;
	private static final int LUN_TYPE_BLOCK_BASED = 0;
	private static final int LUN_TYPE_FILE_BASED = 1;

	private static final int DS_TYPE_ISCSI = 1;
	private static final int DS_TYPE_NFS = 2;
	private static final int DS_TYPE_NFS41 = 3;
	private static final int DS_TYPE_VVOL = 4;
	private static final int DS_TYPE_FC = 5;

	public DsActionServiceImpl(NasStore nasStore, DsStore dsStore,
			ChapStore chapStore, QoSStore qosStore, VasaStore vasaStore, VSphereUtil vsUtil) {
		_nasStore = nasStore;
		_dsStore = dsStore;
		_chapStore = chapStore;
		_qosStore = qosStore;
		_vasaStore = vasaStore;
		_vsUtil = vsUtil;
	}

	/**
	 * ALUA counts as enabled only when the feature set reports alua == 1. An error result or any
	 * exception gives false.
	 */
	private Boolean _isAluaEnable(QRemoteApiClient client) {
		try {
			Map<String, Object> featureSet = client.getFeatureSet();
			Integer resultCode = (Integer) featureSet.get("resultCode");
			if (resultCode < 0) {
				return false;
			}

			int alua = (Integer) featureSet.get("alua");
			return alua == 1;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Matches names ignoring case. Any failure, including a null share name in the list, ends in
	 * the catch and returns true. The caller then stops creation, just as for a real duplicate.
	 */
	private Boolean _isShareNameDuplicate(String shareName,
			QRemoteApiClient client) {
		try {
			Map<String, Object> result = client.getSharesInfo();
			Integer resultCode = (Integer) result.get("resultCode");
			if (resultCode < 0) {
				String resultMsg = (String) result.get("resultMessage");
				_vsUtil.setVsTask(_task, -1);
				throw new Exception("fail to get share info: " + resultMsg);
			}

			// Each element is expected to be a Map with a "shareName" entry.
			Object[] shareList = (Object[]) (Object[]) result.get("shareList");

			for (Object shareObj : shareList) {
				@SuppressWarnings("unchecked")
				Map<String, Object> shareSummary = (Map<String, Object>) shareObj;
				String oShareName = (String) shareSummary.get("shareName");
				if (shareName.toLowerCase().equals(oShareName.toLowerCase())) {
					return true;
				}
			}
			return false;
		} catch (Exception e) {
			// please do nothing
		}
		return true;
	}

	/**
	 * Looks only at the first remote NAS of the datastore. An empty list, or any exception, gives
	 * false.
	 */
	private Boolean _isManagedByPlugin(VsDatastore ds) {
		try {
			for (VsRemoteNas rNas : ds.getRemoteNasList()) {
				return _nasStore.getNasByRemoteNas(rNas) != null ? true : false;
			}
		} catch (Exception e) {
			// please do nothing
		}
		return false;
	}

	/**
	 * Returns "" when the LUN list cannot be read or the lookup throws. Callers treat "" as a name
	 * clash.
	 */
	private String _getUniLunName(String lunName, QRemoteApiClient client) {
		try {
			Map<String, Object> Result = client.getLunList();
			Integer resultCode = (Integer) Result.get("resultCode");
			if (resultCode < 0) {
				String resultMsg = (String) Result.get("resultMessage");
				_vsUtil.setVsTask(_task, -1);
				throw new Exception("CreateIscsiDs_createBlockBasedLunOnTarget fails: " + resultMsg);
			}
			List<String> lunNames = new ArrayList<String>();
			Object[] lunObjectList = (Object[]) (Object[]) Result.get("lunList");
			for (Object lunObj : lunObjectList) {
				@SuppressWarnings("unchecked")
				Map<String, Object> lunInfoResult = (Map<String, Object>) lunObj;
				String lOName = (String) lunInfoResult.get("lunName");
				if (lOName != "") {
					lunNames.add(lOName);
				}
			}
			return _getUniName(lunName, lunNames);
		} catch (Exception e) {
			// please do nothing
		}
		return "";
	}

	/**
	 * Keeps lunName as is only when it is unused and under 32 characters. Otherwise it drops the
	 * first two characters, keeps at most 27 more, and adds "ds" plus a two-digit counter, giving
	 * at most 31 characters. For example, "dsAlpha" already taken gives "dsAlpha01", then
	 * "dsAlpha02". lunName needs at least two characters, or substring throws. A null list gives
	 * null.
	 */
	private String _getUniName(String lunName, List<String> lunNames) {
		if (lunNames == null) {
			return null;
		}

		if (!lunNames.contains(lunName) && lunName.length() < 32) {
			return lunName;
		}

		String noPrefixLunName = lunName.substring(2);
		int loop_count = 1;
		String newLunName = null;
		do {
			// From 100 on, %02d gives three digits, so the name can reach 32 characters.
			String loogDig = String.format("%02d", loop_count);

			newLunName = _truncateStr(noPrefixLunName, 27);
			newLunName = String.format("ds%s%s", newLunName, loogDig);

			loop_count++;
		} while (lunNames.contains(newLunName));

		return newLunName;
	}

	/**
	 * An empty string is returned unchanged. Otherwise the result has at most maxLength
	 * characters.
	 */
	private String _truncateStr(String value, int maxLength) {
		if (value.isEmpty())
			return value;

		return value.length() <= maxLength ? value : value.substring(0,
				maxLength);
	}

	/**
	 * Returns the new target index, or -1 when the NAS reports an error or the call throws.
	 */
	private int _createIscsiTarget(String lunName, NasModel nas,
			QRemoteApiClient client, DsCreationInfo ds) {
		try {
			Map<String, Object> Result = client.createTarget(lunName,
					ds.poolOwner, 1);
			Integer resultCode = (Integer) Result.get("resultCode");
			if (resultCode < 0) {
				return -1;
			}

			return (Integer) Result.get("targetIndex");
		} catch (Exception e) {
			// please do nothing
		}

		return -1;
	}

	/**
	 * Returns false on an error result or an exception, so callers can treat QoS as optional.
	 */
	private boolean _createQoSPolicy(String policyName, int weight,
			String ioType, int max, int min, int burst, int burstTime,
			QRemoteApiClient client) {
		try {
			Map<String, Object> Result = client.createQoSPolicy(policyName,
					weight, ioType, max, min, burst, burstTime);
			Integer resultCode = (Integer) Result.get("resultCode");
			if (resultCode >= 0) {
				return true;
			}
		} catch (Exception e) {
			// please do nothing
		}

		return false;
	}

	private boolean _createQoSGroup(String groupName, String poolID,
			String type, String lunName, String policyName,
			QRemoteApiClient client) {
		try {
			Map<String, Object> Result = client.createQoSGroup(groupName,
					poolID, type, lunName, policyName);
			Integer resultCode = (Integer) Result.get("resultCode");
			if (resultCode >= 0) {
				return true;
			}
		} catch (Exception e) {
			// please do nothing
		}

		return false;
	}

	/**
	 * Passes on XmlRpcException to the caller. Any other exception gives -1, and so does a lunType
	 * that is neither block nor file based. The result code is not checked, so a missing lunIndex
	 * also ends as -1.
	 */
	private int _createIscsiLun(String lunName, int targetIndex, NasModel nas,
			QRemoteApiClient client, DsCreationInfo ds) throws Exception {
		try {
			if (ds.lunType == LUN_TYPE_BLOCK_BASED) {
				Map<String, Object> Result = client
						.createBlockBasedLunOnTarget(ds.lunAllocate, lunName,
								ds.lunSize, ds.poolId, targetIndex,
								ds.ssdCache, ds.compress, ds.dedup);
				return (Integer) Result.get("lunIndex");
			} else if (ds.lunType == LUN_TYPE_FILE_BASED) {
				Map<String, Object> Result = client.createFileBasedLunOnTarget(
						ds.lunAllocate, lunName, ds.lunSize, ds.volPath, targetIndex);
				return (Integer) Result.get("lunIndex");
			}
		} catch (XmlRpcException e) {
			throw e;
		} catch (Exception e) {
			// please do nothing
		}
		return -1;
	}

	private Boolean _createNfsDs(NasModel nas, DsCreationInfo ds) throws Exception {
		String errorMsg = "some operations failed";

		try {
			// The share name on the NAS is always "ds" plus the datastore name. It also names the
			// QoS policy and group and forms the remote path.
			String shareNameOnNas = "ds" + ds.dsName;

			_vsUtil.setVsTask(_task, 5, "Validating the datastore name");
			if (_vsUtil.isDsNameDuplicate(ds.dsName, ds)) {
				_vsUtil.setVsTask(_task, -1, "the datastore name is duplicated");
				errorMsg = "the datastore name is duplicated in target object";
				throw new Exception("CreateNfsDs fails");
			}

			QRemoteApiClient client = nas.getQRemoteApiClient();

			if (_isShareNameDuplicate(shareNameOnNas, client)) {
				_vsUtil.setVsTask(_task, -1, "the share name is duplicated.");
				errorMsg = "the share name is duplicated";
				throw new Exception("CreateNfsDs_createNfsShare fails: the share name is duplicated");
			}

			if (ds.bCreateFromPool) {
				// The volume name is only checked for a clash when file-based support is 1.
				if (ds.fileBasedSupport == 1) {
					_vsUtil.setVsTask(_task, 10, "Validating the volumn name");
					if (_isVolumeDuplicate(shareNameOnNas, client)) {
						errorMsg = "the volumn name is duplicated";
						throw new Exception("CreateNfsDs_createNfsShare failed: the volumn name is duplicated");
					}
				}

				_vsUtil.setVsTask(_task, 20, "Create new Shared folder");
				Map<String, Object> Result = client.createNfsShareOnPool(shareNameOnNas,
						ds.volCapacity, ds.poolId,
						ds.volAllocatedType, ds.ssdCache, ds.compress, ds.dedup);
				Integer resultCode = (Integer) Result.get("resultCode");
				if (resultCode < 0) {
					String resultMsg = (String) Result.get("resultMessage");
					_vsUtil.setVsTask(_task, -1, "fail to create NFS share");
					errorMsg = "fail to create NFS share";
					throw new Exception("CreateNfsDs_createNfsShare fails: " + resultMsg);
				}
			} else {
				_vsUtil.setVsTask(_task, 40, "Create new Shared folder");
				Map<String, Object> Result = client.createNfsShare(shareNameOnNas,
						ds.volNo);
				Integer resultCode = (Integer) Result.get("resultCode");
				if (resultCode < 0) {
					String resultMsg = (String) Result.get("resultMessage");
					_vsUtil.setVsTask(_task, -1, "fail to create NFS share");
					errorMsg = "fail to create NFS share";
					throw new Exception("CreateNfsDs_createNfsShare fails: " + resultMsg);
				}
			}

			// QoS is best effort. Its failures do not stop datastore creation, and the group is
			// made only if its policy was created.
			if (nas.getQosStatus() == 1) {
				Boolean createQoSPolicyResult = _createQoSPolicy(shareNameOnNas,
						ds.priority, ds.ioType, ds.ioMax, ds.ioMin,
						ds.ioBurst, ds.ioBurstTime, client);

				if (createQoSPolicyResult) {
					_createQoSGroup(shareNameOnNas, ds.poolId, "share",
							shareNameOnNas, shareNameOnNas, client);
				}
			}

			_vsUtil.setVsTask(_task, 60, "Set NFS access right");
			int ipCount = 1;
			String[] ipList;
			String[] permissionList;
			String[] squashOptionList;
			String[] anonymousGroupList;
			String[] anonymousUserList;

			// With NFS security, there is one ACL entry per host IP, each rw with no_root_squash.
			// Without it, there is a single "*" entry with the same rights.
			if (nas.bNfsSecurity) {
				ipList = _vsUtil.getIpList(ds).toArray(new String[0]);
				ipCount = ipList.length;

				permissionList = new String[ipCount];
				squashOptionList = new String[ipCount];
				anonymousGroupList = new String[ipCount];
				anonymousUserList = new String[ipCount];

				for (int i = 0; i < ipCount; ++i) {
					permissionList[i] = "rw";
					squashOptionList[i] = "no_root_squash";
					anonymousGroupList[i] = "guest";
					anonymousUserList[i] = "guest";
				}
			} else {
				ipList = new String[] { "*" };
				permissionList = new String[ipCount];
				squashOptionList = new String[ipCount];
				anonymousGroupList = new String[ipCount];
				anonymousUserList = new String[ipCount];

				permissionList[0] = "rw";
				squashOptionList[0] = "no_root_squash";
				anonymousGroupList[0] = "guest";
				anonymousUserList[0] = "guest";
			}

			Map<String, Object> Result = client.setNfsAcl(shareNameOnNas, "TRUE", ipList,
					permissionList, squashOptionList, anonymousGroupList,
					anonymousUserList);
			Integer resultCode = (Integer) Result.get("resultCode");
			if (resultCode < 0) {
				String resultMsg = (String) Result.get("resultMessage");
				_vsUtil.setVsTask(_task, -1, "fail to set NFS ACL");
				errorMsg = "fail to set NFS ACL";
				throw new Exception("CreateNfsDs_setNfsAcl fails: " + resultMsg);
			}

			_vsUtil.setVsTask(_task, 80, "connect NFS share folder");
			String remotePath = nas.getSharePathPrefix() + shareNameOnNas;
			// A failed connect returns false without throwing. The task is then already set to -1.
			Boolean result = _vsUtil.connectNfsDs(ds, remotePath);
			if (result) {
				_vsUtil.setVsTask(_task, 100);
			} else {
				_vsUtil.setVsTask(_task, -1, "fail to connect to NFS DS");
			}
			return result;
		} catch (Exception e) {
			_vsUtil.setVsTask(_task, -1, errorMsg);
			throw new Exception("Create NFS Datastore failed: " + e.toString());
		}
	}

	private Boolean _createVVolDs(NasModel nas, DsCreationInfo ds) throws Exception {
		String errorMsg = "some operations failed";

		int targetIndex = -1;
		int iSCSIPort = -1;

		try {
			QRemoteApiClient client = nas.getQRemoteApiClient();
			QRemoteApiClient3 client3 = nas.getQRemoteApiClient3();

			_vsUtil.setVsTask(_task, 5, "Validating the datastore name");
			if (_vsUtil.isDsNameDuplicate(ds.dsName, ds)) {
				_vsUtil.setVsTask(_task, -1, "the datastore name is duplicated");
				errorMsg = "the datastore name is duplicated in target object";
				throw new Exception("CreateVVolDs fails");
			}

			_vsUtil.setVsTask(_task, 10, "Validating the LUN name");
			String lunName = _getUniLunName("ds" + ds.dsName, client);

			// create new target
			_vsUtil.setVsTask(_task, 20, "Create new target");
			if (lunName == "") {
				_vsUtil.setVsTask(_task, -1, "the LUN name is duplicated");
				errorMsg = "the LUN name is duplicated";
				throw new Exception("CreateVVolDs_createLun fails");
			} else {
				targetIndex = _createIscsiTarget(lunName.toLowerCase(), nas, client, ds);
				if (targetIndex < 0) {
					// Runs a second uniqueness pass on the name already tried and makes one more
					// attempt. A second failure aborts.
					lunName = _getUniLunName(lunName, client);
					targetIndex = _createIscsiTarget(lunName.toLowerCase(), nas, client, ds);

					if (targetIndex < 0) {
						_vsUtil.setVsTask(_task, -1, "Fail to create iSCSI Target");
						errorMsg = "Fail to create iSCSI Target";
						throw new Exception("CreateVVolDs_createTarget fails");
					}
				}
			}

			// get target iqn
			_vsUtil.setVsTask(_task, 30, "Get target IQN");
			String targetIqnPrefix = nas.getTargetIqnPrefix();
			String targetIqnPostfix = nas.getTargetIqnPostfix();
			// The IQN uses the lowercased name, the same form the target was created with.
			String baseTargetIqn = targetIqnPrefix + lunName.toLowerCase() + targetIqnPostfix;

			// create storage container and protocol endpoint, map endpoint to new target
			_vsUtil.setVsTask(_task, 40, "Create new LUN and map to target");
			String poolName = ds.poolId;
			String containerName = ds.dsName;
			// Casts to long before multiplying, because GiB to bytes overflows int from 2 GiB up.
			// For example, 2 gives 2147483648.
			String containerSize = String.valueOf(((long) ds.vvolSize) * 1024L * 1024L * 1024L);
			// Type 0 is used both for the container and for its protocol endpoint.
			final int peType = 0; // protocol endpoint (PE) type
			Map<String, Object> result = client3.vasaCreateStorageContainer(poolName, containerName, containerSize, peType);
			Map<String, Object> container = (Map<String, Object>) result.get("container");
			Integer resultCode = (Integer) result.get("resultCode");
			if (resultCode < 0) {
				String resultMsg = (String) result.get("resultMessage");
				_vsUtil.setVsTask(_task, -1, "fail to create storage container");
				errorMsg = "fail to create storage container";
				throw new Exception("CreateVVolDs_createStorageContainer fails: " + resultMsg);
			}

			String containerId = (String) container.get("containerId");
			result = client3.vasaCreateProtocolEndpoint(containerId, peType);
			Map<String, Object> peInfo = (Map<String, Object>) result.get("peInfo");
			resultCode = (Integer) result.get("resultCode");
			if (resultCode < 0) {
				String resultMsg = (String) result.get("resultMessage");
				_vsUtil.setVsTask(_task, -1, "fail to create protocol endpoint");
				errorMsg = "fail to create protocol endpoint";
				throw new Exception("CreateVVolDs_createProtocolENdpoint fails: " + resultMsg);
			}

			String targetName = lunName.toLowerCase();
			String peId = (String) peInfo.get("peId");
			// Maps the endpoint to the target by its lowercased name. This must come after the
			// target and endpoint both exist.
			result = client3.vasaMapProtocolEndpoint(targetName, peId);
			resultCode = (Integer) result.get("resultCode");
			if (resultCode < 0) {
				String resultMsg = (String) result.get("resultMessage");
				_vsUtil.setVsTask(_task, -1, "fail to map protocol endpoint");
				errorMsg = "fail to map protocol endpoint";
				throw new Exception("CreateVVolDs_mapProtocolEndpoint fails: " + resultMsg);
			}

			List<Map<String, Object>> configDataList = new ArrayList<>();
			Map<String, Object> configData = new HashMap<>();
			configData.put("type", "container");
			List<Map<String, Object>> dataList = new ArrayList<>();
			Map<String, Object> data = new HashMap<>();
			data.put("id", containerId);

			Map<String, Object> dProfData = new HashMap<>();
			dProfData.put("profileId", ds.vvolDefaultStorageProfile);
			dProfData.put("poolName", ds.poolNameText);
			dProfData.put("containerName", ds.dsName);
			dProfData.put("name", "default profile");
			dProfData.put("generationId", 0);
			dProfData.put("description", "default profile");
			dProfData.put("createdBy", "vendor");
			dProfData.put("lastUpdatedBy", "vendor");
			String date = Calendar.getInstance().getTime().toString();
			dProfData.put("creationTime", date);
			dProfData.put("lastUpdatedTime", date);
			List<Integer> mType = new ArrayList<>();
			// entityType lists the values 0 to 4.
			for (int i = 0; i < 5; ++i) {
				mType.add(i);
			}
			dProfData.put("entityType", mType);

			Map<String, Object> conData = new HashMap<>();
			// A profile name with no VasaModel makes the next line throw. The outer catch then
			// reports the generic failure.
			VasaModel vasa = _vasaStore.getVasaByName(ds.vvolDefaultStorageProfile);
			conData.put("Allocation", vasa.thinProvisioning);
			conData.put("Compression", vasa.compression);
			conData.put("Deduplication", vasa.dedup);
			conData.put("SsdCache", vasa.ssd);
			dProfData.put("constraints", conData);
			data.put("defaultProfile", dProfData);

			dataList.add(data);
			configData.put("data", dataList);
			configDataList.add(configData);
			result = client3.vasaWriteConfigData(configDataList);
			resultCode = (Integer) result.get("resultCode");
			if (resultCode < 0) {
				String resultMsg = (String) result.get("resultMessage");
				_vsUtil.setVsTask(_task, -1, "fail to write config data");
				errorMsg = "fail to write config data";
				throw new Exception("CreateVVolDs_writeConfigData fails: " + resultMsg);
			}

			if (nas.getBIscsiSecurity()) {
				// get initiator iqn
				_vsUtil.setVsTask(_task, 60, "Get initiators IQN");

				List<String> initiatiorIqnList = new ArrayList<String>();

				// With iSCSI security on, the host's HBA names are required. Each one is added to
				// the target's ACL.
				if (ds.hbaIscsiNames == null) {
					_vsUtil.setVsTask(_task, -1, "Fail to get InitiatiorIqn");
					errorMsg = "Fail to get InitiatiorIqn";
					throw new Exception("CreateVVolDs: getInitiatiorIqn fails.");
				}

				for (Object hbaObj : ds.hbaIscsiNames) {
					Map<String, Object> hba = (Map<String, Object>) hbaObj;
					initiatiorIqnList.add((String) hba.get("hba"));
				}

				// set initiator to new target
				_vsUtil.setVsTask(_task, 80, "Modify iSCSI target initiators");
				for (String initiatiorIqn : initiatiorIqnList) {
					_addIscsiACL(client, nas, targetIndex, initiatiorIqn);
				}
			}

			VsSms sms = _vsUtil.getVsUtil().createSms();
			sms.rescanProvider();
			containerId = (String) container.get("containerId");

			// connect to Vvol DS
			Boolean isALUAEnable = _isAluaEnable(client);
			iSCSIPort = nas.getIscsiPort();
			// Rejects anything outside the valid TCP port range before connecting.
			if (iSCSIPort < 1 || iSCSIPort > 65535) {
				_vsUtil.setVsTask(_task, -1, "Fail to get iSCSI port");
				errorMsg = "Fail to get iSCSI port";
				throw new Exception("CreateIscsiDs_getIscsiPort fails");
			}

			Boolean connectResult = _connectVvolDs(ds, iSCSIPort, baseTargetIqn, isALUAEnable, containerId);
			if (connectResult) {
				_vsUtil.setVsTask(_task, 100);
				return connectResult;
			}

			// Connecting failed, so this undoes the VASA objects in reverse order of creation:
			// unmap the endpoint, delete it, then delete the container. If any step fails, it
			// throws instead of returning false.
			peId = (String) peInfo.get("peId");
			result = client3.vasaUnmapProtocolEndpoint(peId);
			resultCode = (Integer) result.get("resultCode");
			if (resultCode < 0) {
				String resultMsg = (String) result.get("resultMessage");
				_vsUtil.setVsTask(_task, -1, "fail to unmap protocol endpoint");
				errorMsg = "fail to unmap protocol endpoint";
				throw new Exception("CreateVVolDs_unmapProtocolEndpoint fails: " + resultMsg);
			}

			peId = (String) peInfo.get("peId");
			result = client3.vasaDeleteProtocolEndpoint(peId);
			resultCode = (Integer) result.get("resultCode");
			if (resultCode < 0) {
				String resultMsg = (String) result.get("resultMessage");
				_vsUtil.setVsTask(_task, -1, "fail to delete protocol endpoint");
				errorMsg = "fail to delete protocol endpoint";
				throw new Exception("CreateVVolDs_deleteProtocolENdpoint fails: " + resultMsg);
			}

			containerId = (String) container.get("containerId");
			result = client3.vasaDeleteStorageContainer(containerId);
			resultCode = (Integer) result.get("resultCode");
			if (resultCode < 0) {
				String resultMsg = (String) result.get("resultMessage");
				_vsUtil.setVsTask(_task, -1, "fail to delete storage container");
				errorMsg = "fail to delete storage container";
				throw new Exception("CreateVVolDs_deleteStorageContainer fails: " + resultMsg);
			}

			_vsUtil.setVsTask(_task, -1, "fail to create VVol DS");
			return connectResult;
		} catch (Exception e) {
			_vsUtil.setVsTask(_task, -1, errorMsg);
			throw new Exception("Create VVoL Datastore failed: " + e.toString());
		}
	}

}
