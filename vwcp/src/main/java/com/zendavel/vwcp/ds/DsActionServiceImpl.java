/*
 * Creates, connects, disconnects and destroys NAS-backed datastores, and answers read-only queries
 * about hosts, HBAs, datastores, VMs and QoS. Most change paths first store a new vSphere task in
 * the shared _task field, then hand off to a per-type helper. The helper drives the NAS through
 * its remote API clients and the hosts through VSphereUtil and VsHostSystem, and reports progress
 * and failure on that task. iSCSI and VVol creation build NAS objects first (target, LUN or
 * storage container, initiator ACLs), then add static targets on each host, pin the preferred path
 * and create the datastore, removing the static targets again if that fails. Connect, disconnect
 * and destroy retrace the same objects, then persist what changed through the stores and
 * DatabaseCtrl.
 */
package com.zendavel.vwcp.ds;

import com.zendavel.qapi.client.QRemoteApiClient;
import com.zendavel.vsclient.util.vsphere.VsDatastore;
import com.zendavel.vsclient.util.vsphere.VsHostSystem;
import com.zendavel.vsclient.util.vsphere.VsRemoteFc;
import com.zendavel.vsclient.util.vsphere.VsRemoteIscsi;
import com.zendavel.vsclient.util.vsphere.VsRemoteNas;
import com.zendavel.vsclient.util.vsphere.VsRemoteNfs;
import com.zendavel.vsclient.util.vsphere.VsSms;
import com.zendavel.vsclient.util.vsphere.VsTask;
import com.zendavel.vsclient.util.vsphere.VsUtil;
import com.zendavel.vsclient.util.vsphere.VsVirtualMachine;
import com.zendavel.vwcp.db.DatabaseCtrl;
import com.zendavel.vwcp.nas.NasModel;
import com.zendavel.vwcp.nas.NasStore;
import com.zendavel.vwcp.util.QapUtil;
import com.zendavel.vwcp.util.ThreadUtil;
import com.zendavel.vwcp.util.VSphereUtil;
import com.zendavel.vwcp.vasa.VasaModel;
import com.zendavel.vwcp.vasa.VasaStore;
import com.vmware.vim25.HostFibreChannelHba;
import com.vmware.vim25.HostInternetScsiHba;
import com.vmware.vim25.ManagedObjectReference;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.xmlrpc.XmlRpcException;

import qnap3.remoteAPI.xmlRpcClient.QRemoteApiClient3;

/**
 * Datastore action service. Creates, connects, disconnects and destroys datastores backed by NAS
 * storage; for iSCSI and VVol it adds static targets, fixes the preferred multipath, attaches the
 * LUN and creates or mounts the datastore. It also answers datastore listings, host and HBA
 * queries, VVol and FC target lookups, and QoS/SIOC settings. The four public entry points that
 * change datastores are synchronized because they share the _task progress field.
 */
public class DsActionServiceImpl implements DsActionService {

	/**
	 * Registered NAS devices. Looked up by management IP, by a vSphere remote-NAS entry, by
	 * data-port IP or by LUN NAA to reach the API clients and the NAS's security and QoS flags.
	 */
	private final NasStore _nasStore;
	/**
	 * Saved datastore records: names, types, server IPs, share names, container IDs and protocol
	 * endpoint NAAs. Connect and destroy read these, and destroy removes them.
	 */
	private final DsStore _dsStore;
	/**
	 * CHAP settings kept per datastore name. Added after iSCSI creation, updated by a CHAP change,
	 * removed on destroy or entry removal.
	 */
	private final ChapStore _chapStore;
	/**
	 * QoS and SIOC settings keyed by the vSphere datastore UID. The key is taken from the saved
	 * datastore record after creation.
	 */
	private final QoSStore _qosStore;
	/**
	 * Storage capability profiles looked up by name to fill the default-profile constraints
	 * written when a VVol container is created.
	 */
	private final VasaStore _vasaStore;
	/**
	 * Gateway for all vCenter and host work and for task progress. Every helper that reports on
	 * _task goes through it.
	 */
	private final VSphereUtil _vsUtil;
	/**
	 * Set by each public operation that changes datastores and read by the private helpers when
	 * they report a failure on it. Each call replaces this field, so progress and failures are
	 * reported on the task created most recently.
	 */
	private VsTask _task;

	/**
	 * Bounds the polling rounds in two places: up to 20 LUN-status polls 2 s apart (about 40 s) in
	 * _createIscsiDs, and up to 20 VVol creation attempts 3 s apart (about 60 s) in the
	 * creation-time _connectVVolDs. The iSCSI connect helper and the reconnect VVol helper use
	 * their own local bound of 5 instead.
	 */
	private final int MAX_RETRY_TIMES = 20;
	/**
	 * Compared with DsCreationInfo.lunType in _createIscsiLun. Any other value makes that method
	 * return -1, which aborts iSCSI creation.
	 */
	private static final int LUN_TYPE_BLOCK_BASED = 0;
	private static final int LUN_TYPE_FILE_BASED = 1;

	/**
	 * Matched against DsCreationInfo.dsType in createDs. NFS and NFS41 share one creation path,
	 * and any unmatched value gives false.
	 */
	private static final int DS_TYPE_ISCSI = 1;
	private static final int DS_TYPE_NFS = 2;
	private static final int DS_TYPE_NFS41 = 3;
	private static final int DS_TYPE_VVOL = 4;
	private static final int DS_TYPE_FC = 5;

	/**
	 * Stores the collaborators only. No NAS or vCenter call happens until an operation runs, and
	 * _task stays null until the first one creates a task.
	 */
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
	 * Reads the NAS feature set and reports true only when its alua entry equals 1. A negative
	 * resultCode gives false. A missing key fails on unboxing, and that error, like any API error,
	 * is caught and also gives false. Callers then build a single portal pair instead of one pair
	 * per data port.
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
	 * Lists every share on the NAS and compares names ignoring case, so 'dsVM1' clashes with an
	 * existing 'DSvm1'. Any failure, including a negative resultCode, lands in the catch and the
	 * method returns true. Creation therefore stops as if the name were taken whenever the share
	 * list cannot be read.
	 */
	private Boolean _isShareNameDuplicate(String shareName,
			QRemoteApiClient client) {
		try {
			Map<String, Object> result = client.getSharesInfo();
			Integer resultCode = (Integer) result.get("resultCode");
			if (resultCode < 0) {
				String resultMsg = (String) result.get("resultMessage");
				// Marks the task failed before throwing. The throw itself is caught a few lines
				// down, which turns it into the 'duplicate' answer.
				_vsUtil.setVsTask(_task, -1);
				throw new Exception("fail to get share info: " + resultMsg);
			}

			Object[] shareList = (Object[]) result.get("shareList");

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
	 * Decides from the first remote NAS entry only: the loop returns on its first pass. So the
	 * answer is whether that entry maps to a registered NAS. A datastore with no remote entries,
	 * or a lookup that throws, counts as not managed.
	 */
	private Boolean _isManagedByPlugin(VsDatastore ds) {
		try {
			for (VsRemoteNas rNas : ds.getRemoteNasList()) {
				return _nasStore.getNasByRemoteNas(rNas) != null;
			}
		} catch (Exception e) {
			// please do nothing
		}
		return false;
	}

	/**
	 * Fetches the NAS LUN list and passes the names to _getUniName. Any failure, including a
	 * negative resultCode or a missing lunList, returns an empty string. Both creation paths read
	 * that as a duplicate-name error and stop before creating anything.
	 */
	private String _getUniLunName(String lunName, QRemoteApiClient client) {
		try {
			Map<String, Object> result = client.getLunList();
			Integer resultCode = (Integer) result.get("resultCode");
			if (resultCode < 0) {
				String resultMsg = (String) result.get("resultMessage");
				_vsUtil.setVsTask(_task, -1);
				throw new Exception("CreateIscsiDs_createBlockBasedLunOnTarget fails: " + resultMsg);
			}
			List<String> lunNames = new ArrayList<String>();
			Object[] lunObjectList = (Object[]) result.get("lunList");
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
	 * Returns lunName unchanged when no LUN has that name and it is shorter than 32 characters.
	 * Otherwise it derives a new name with a two-digit counter: with 'dsvm1' taken it tries
	 * 'dsvm101', then 'dsvm102', until one is free. The result is at most 2+27+2 = 31 characters
	 * while the counter stays below 100. A null list returns null.
	 */
	private String _getUniName(String lunName, List<String> lunNames) {
		if (lunNames == null) {
			return null;
		}

		if (!lunNames.contains(lunName) && lunName.length() < 32) {
			return lunName;
		}

		// Strips the first two characters, which callers always fill with the 'ds' prefix. Each
		// candidate is rebuilt as 'ds' plus the first 27 remaining characters plus the counter.
		String noPrefixLunName = lunName.substring(2);
		int loop_count = 1;
		String newLunName = null;
		do {
			String loopDigits = String.format("%02d", loop_count);

			newLunName = _truncateStr(noPrefixLunName, 27);
			newLunName = String.format("ds%s%s", newLunName, loopDigits);

			loop_count++;
		} while (lunNames.contains(newLunName));

		return newLunName;
	}

	/**
	 * Keeps at most maxLength leading characters. Shorter strings, and the empty string, come back
	 * unchanged; for example a 30-character name cut to 27 loses its last 3 characters.
	 */
	private String _truncateStr(String value, int maxLength) {
		if (value.isEmpty())
			return value;

		return value.length() <= maxLength ? value : value.substring(0,
				maxLength);
	}

	/**
	 * Creates an iSCSI target named lunName on the NAS, owned by ds.poolOwner, and returns the
	 * targetIndex the NAS reports. A negative resultCode or any exception yields -1. Both creation
	 * paths react to -1 by asking for another unique name and trying once more.
	 */
	private int _createIscsiTarget(String lunName, NasModel nas,
			QRemoteApiClient client, DsCreationInfo ds) {
		try {
			Map<String, Object> result = client.createTarget(lunName,
					ds.poolOwner, 1);
			Integer resultCode = (Integer) result.get("resultCode");
			if (resultCode < 0) {
				return -1;
			}

			return (Integer) result.get("targetIndex");
		} catch (Exception e) {
			// please do nothing
		}

		return -1;
	}

	/**
	 * Creates a QoS policy on the NAS and returns true only when resultCode is zero or above.
	 * Errors are swallowed, so datastore creation goes on without QoS rather than failing.
	 */
	private boolean _createQoSPolicy(String policyName, int weight,
			String ioType, int max, int min, int burst, int burstTime,
			QRemoteApiClient client) {
		try {
			Map<String, Object> result = client.createQoSPolicy(policyName,
					weight, ioType, max, min, burst, burstTime);
			Integer resultCode = (Integer) result.get("resultCode");
			if (resultCode >= 0) {
				return true;
			}
		} catch (Exception e) {
			// please do nothing
		}

		return false;
	}

	/**
	 * Binds an existing policy to a share or LUN by name through a QoS group. The boolean result
	 * is not checked by the callers, so a failure here never stops creation.
	 */
	private boolean _createQoSGroup(String groupName, String poolID,
			String type, String lunName, String policyName,
			QRemoteApiClient client) {
		try {
			Map<String, Object> result = client.createQoSGroup(groupName,
					poolID, type, lunName, policyName);
			Integer resultCode = (Integer) result.get("resultCode");
			if (resultCode >= 0) {
				return true;
			}
		} catch (Exception e) {
			// please do nothing
		}

		return false;
	}

	/**
	 * Creates the LUN, mapped to targetIndex, and returns the lunIndex the NAS reports.
	 * Block-based LUNs are carved from the pool with cache, compression and dedup options;
	 * file-based LUNs are placed under ds.volPath. XML-RPC errors are rethrown so _createIscsiDs
	 * can report them on their own. Other errors, including a missing lunIndex (null unboxing),
	 * and an unknown lunType all give -1.
	 */
	private int _createIscsiLun(String lunName, int targetIndex, NasModel nas,
			QRemoteApiClient client, DsCreationInfo ds) throws Exception {
		try {
			if (ds.lunType == LUN_TYPE_BLOCK_BASED) {
				Map<String, Object> result = client
						.createBlockBasedLunOnTarget(ds.lunAllocate, lunName,
								ds.lunSize, ds.poolId, targetIndex,
								ds.ssdCache, ds.compress, ds.dedup);
				return (Integer) result.get("lunIndex");
			} else if (ds.lunType == LUN_TYPE_FILE_BASED) {
				Map<String, Object> result = client.createFileBasedLunOnTarget(
						ds.lunAllocate, lunName, ds.lunSize, ds.volPath, targetIndex);
				return (Integer) result.get("lunIndex");
			}
		} catch (XmlRpcException e) {
			throw e;
		} catch (Exception e) {
			// please do nothing
		}
		return -1;
	}

	/**
	 * Runs NFS creation in order, with progress: check the datastore name in vSphere, check the
	 * share name on the NAS, optionally check the volume name, create the share, add QoS, set the
	 * NFS ACL, then mount through _vsUtil.connectNfsDs. errorMsg is set before each throw so the
	 * outer catch reports the step that failed. Every exception leaves wrapped in 'Create NFS
	 * Datastore failed'.
	 */
	private Boolean _createNfsDs(NasModel nas, DsCreationInfo ds) throws Exception {
		String errorMsg = "some operations failed";

		try {
			// The NAS share is named 'ds' plus the datastore name. For example, datastore 'vm1'
			// uses share 'dsvm1' and the remote path 'share path prefix + dsvm1'.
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

			// Pool-based creation makes a new share volume on ds.poolId with capacity, allocation
			// and cache, compression and dedup options. The else branch creates the share on the
			// existing volume ds.volNo. The two branches report different progress points, 20 and
			// 40.
			if (ds.bCreateFromPool) {
				// The volume-label clash check runs only when the NAS reports file-based support
				// as 1. Otherwise the share name check above is the only name check.
				if (ds.fileBasedSupport == 1) {
					_vsUtil.setVsTask(_task, 10, "Validating the volumn name");
					if (_isVolumeDuplicate(shareNameOnNas, client)) {
						errorMsg = "the volumn name is duplicated";
						throw new Exception("CreateNfsDs_createNfsShare failed: the volumn name is duplicated");
					}
				}

				_vsUtil.setVsTask(_task, 20, "Create new Shared folder");
				Map<String, Object> result = client.createNfsShareOnPool(shareNameOnNas,
						ds.volCapacity, ds.poolId,
						ds.volAllocatedType, ds.ssdCache, ds.compress, ds.dedup);
				Integer resultCode = (Integer) result.get("resultCode");
				if (resultCode < 0) {
					String resultMsg = (String) result.get("resultMessage");
					_vsUtil.setVsTask(_task, -1, "fail to create NFS share");
					errorMsg = "fail to create NFS share";
					throw new Exception("CreateNfsDs_createNfsShare fails: " + resultMsg);
				}
			} else {
				_vsUtil.setVsTask(_task, 40, "Create new Shared folder");
				Map<String, Object> result = client.createNfsShare(shareNameOnNas,
						ds.volNo);
				Integer resultCode = (Integer) result.get("resultCode");
				if (resultCode < 0) {
					String resultMsg = (String) result.get("resultMessage");
					_vsUtil.setVsTask(_task, -1, "fail to create NFS share");
					errorMsg = "fail to create NFS share";
					throw new Exception("CreateNfsDs_createNfsShare fails: " + resultMsg);
				}
			}

			// QoS runs only when the NAS reports QoS status 1. The policy and the group both take
			// the share name, and the group is created only after the policy succeeds. Neither
			// failure stops creation.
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

			// Builds five parallel arrays with one row per allowed client. With NFS security on,
			// each host IP from the creation info gets rw, no_root_squash and guest for the
			// anonymous group and user; for example, two host IPs give five arrays of length two.
			// With security off there is a single wildcard row '*' with the same options.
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

			// The second argument enables the ACL. The call replaces the share's access list with
			// the rows built above, so the row order must match across all five arrays.
			Map<String, Object> aclResult = client.setNfsAcl(shareNameOnNas, "TRUE", ipList,
					permissionList, squashOptionList, anonymousGroupList,
					anonymousUserList);
			Integer resultCode = (Integer) aclResult.get("resultCode");
			if (resultCode < 0) {
				String resultMsg = (String) aclResult.get("resultMessage");
				_vsUtil.setVsTask(_task, -1, "fail to set NFS ACL");
				errorMsg = "fail to set NFS ACL";
				throw new Exception("CreateNfsDs_setNfsAcl fails: " + resultMsg);
			}

			_vsUtil.setVsTask(_task, 80, "connect NFS share folder");
			// The mount path is the NAS share path prefix followed by the share name.
			String remotePath = nas.getSharePathPrefix() + shareNameOnNas;
			Boolean result = _vsUtil.connectNfsDs(ds, remotePath);
			// A failed mount does not throw. The task is marked failed and false is returned with
			// the NAS share left in place.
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

	/**
	 * Creates a VVol datastore. It checks the name, reserves a unique LUN and target name, and
	 * creates the iSCSI target. Next it creates a storage container of vvolSize GiB plus a
	 * protocol endpoint mapped to that target, and writes the container's default-profile config.
	 * Initiator ACLs are granted when iSCSI security is on, the storage provider is rescanned, and
	 * the datastore is mounted through _connectVVolDs. If mounting returns false it unmaps and
	 * deletes the endpoint and deletes the container, then returns false. Exceptions are rethrown
	 * wrapped.
	 */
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
			// The candidate name is 'ds' plus the datastore name, made unique against existing LUN
			// names by _getUniLunName.
			String lunName = _getUniLunName("ds" + ds.dsName, client);

			// create new target
			_vsUtil.setVsTask(_task, 20, "Create new target");
			if (lunName == "") {
				_vsUtil.setVsTask(_task, -1, "the LUN name is duplicated");
				errorMsg = "the LUN name is duplicated";
				throw new Exception("CreateVVolDs_createLun fails");
			} else {
				// Target names are lowercased. If the NAS rejects the first name, a new unique
				// name is derived from the current one and creation is tried once more before
				// giving up.
				targetIndex = _createIscsiTarget(lunName.toLowerCase(), nas, client, ds);
				if (targetIndex < 0) {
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
			// The base target IQN is the NAS IQN prefix, then the lowercased target name, then the
			// postfix. With ALUA, the per-port IQNs add '.slot' to this value in _connectVVolDs.
			String baseTargetIqn = targetIqnPrefix + lunName.toLowerCase() + targetIqnPostfix;

			// create storage container and protocol endpoint, map endpoint to new target
			_vsUtil.setVsTask(_task, 40, "Create new LUN and map to target");
			String poolName = ds.poolId;
			String containerName = ds.dsName;
			// GiB to bytes. The cast to long comes before the multiplication so large sizes do not
			// overflow int; vvolSize 100 becomes "107374182400".
			String containerSize = String.valueOf(((long) ds.vvolSize) * 1024L * 1024L * 1024L);
			// Passed unchanged to both container and endpoint creation.
			final int peType = 0; // protocol endpoint (PE) type
			Map<String, Object> result = client3.vasaCreateStorageContainer(poolName, containerName, containerSize, peType);
			// The container map is read before the resultCode check but is used only after the
			// check passes.
			Map<String, Object> container = (Map<String, Object>) result.get("container");
			Integer resultCode = (Integer) result.get("resultCode");
			if (resultCode < 0) {
				String resultMsg = (String) result.get("resultMessage");
				_vsUtil.setVsTask(_task, -1, "fail to create storage container");
				errorMsg = "fail to create storage container";
				throw new Exception("CreateVVolDs_createStorageContainer fails: " + resultMsg);
			}

			// The container ID links the endpoint, the profile config, the vSphere storage
			// container ID and the rollback.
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
			// Mapping joins the endpoint to the target created above by its lowercased name. This
			// is what lets hosts reach the container over the target's static paths.
			result = client3.vasaMapProtocolEndpoint(targetName, peId);
			resultCode = (Integer) result.get("resultCode");
			if (resultCode < 0) {
				String resultMsg = (String) result.get("resultMessage");
				_vsUtil.setVsTask(_task, -1, "fail to map protocol endpoint");
				errorMsg = "fail to map protocol endpoint";
				throw new Exception("CreateVVolDs_mapProtocolEndpoint fails: " + resultMsg);
			}

			// Builds the config payload: a list with one entry of type 'container'. Its data list
			// holds one map with the container id and a defaultProfile map.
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
			// Both creation time and last-update time get the same local timestamp text.
			String date = Calendar.getInstance().getTime().toString();
			dProfData.put("creationTime", date);
			dProfData.put("lastUpdatedTime", date);
			List<Integer> mType = new ArrayList<>();
			// The entityType list holds the integers 0 through 4.
			for (int i = 0; i < 5; ++i) {
				mType.add(i);
			}
			dProfData.put("entityType", mType);

			Map<String, Object> conData = new HashMap<>();
			// The profile constraints come from the VASA profile named by
			// vvolDefaultStorageProfile. If no profile has that name the lookup result is null,
			// the dereference throws, and the outer catch reports it.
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

			// ACLs are granted only when the NAS has iSCSI security on. Each hbaIscsiNames entry
			// is a map whose 'hba' key holds an initiator IQN, and every one is added to the new
			// target without CHAP.
			if (nas.getBIscsiSecurity()) {
				// get initiator iqn
				_vsUtil.setVsTask(_task, 60, "Get initiators IQN");

				List<String> initiatiorIqnList = new ArrayList<String>();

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

			// The storage provider is rescanned so the new container can be seen before the hosts
			// try to create the datastore on it.
			VsSms sms = _vsUtil.getVsUtil().createSms();
			sms.rescanProvider();
			containerId = (String) container.get("containerId");

			// connect to Vvol DS
			Boolean isALUAEnable = _isAluaEnable(client);
			iSCSIPort = nas.getIscsiPort();
			// The NAS iSCSI port must lie in 1..65535. Otherwise creation stops before any host is
			// touched.
			if (iSCSIPort < 1 || iSCSIPort > 65535) {
				_vsUtil.setVsTask(_task, -1, "Fail to get iSCSI port");
				errorMsg = "Fail to get iSCSI port";
				throw new Exception("CreateIscsiDs_getIscsiPort fails");
			}

			// Success returns at once. Everything below is the rollback for a false connect
			// result.
			Boolean connectResult = _connectVVolDs(ds, iSCSIPort, baseTargetIqn, isALUAEnable, containerId);
			if (connectResult) {
				_vsUtil.setVsTask(_task, 100);
				return connectResult;
			}

			// Rollback order: unmap the endpoint, delete it, then delete the container. A failing
			// step throws, which skips the steps after it.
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

			// Reached only when all rollback calls succeeded. The task is marked failed and false
			// is returned.
			_vsUtil.setVsTask(_task, -1, "fail to create VVol DS");
			return connectResult;
		} catch (Exception e) {
			_vsUtil.setVsTask(_task, -1, errorMsg);
			throw new Exception("Create VVoL Datastore failed: " + e.toString());
		}
	}

	/**
	 * Builds (portal IP, target IQN) pairs from ds.nasPorts, then connects each host and creates
	 * the VVol datastore. A HostSystem resource is handled inline with the first HBA entry. Any
	 * other resource runs one worker per host in ds.hsMorValues through ThreadUtil. Per host: add
	 * static targets, wait for the first path to become active, attach each path's LUN, pin the
	 * preferred path once, rescan the HBA, then poll createVvolDatastore. Exceptions end in false.
	 */
	private boolean _connectVVolDs(DsCreationInfo ds, int remotePort, String baseTargetIqn, Boolean isAluaEnable, String containerId) {
    	try {
        	int maxRetryTimes = MAX_RETRY_TIMES;
        	String serverGuid = _vsUtil.getVimObjRefService().getServerGuid(ds.uiResourceRef);
        	final VsUtil vsUtil = _vsUtil.getVsUtil(serverGuid);
    		final List<String []> iqnList = new ArrayList<>();

        	// With ALUA, every data port contributes its IPv4 and IPv6 portals (empty ones
        	// skipped), each paired with the base IQN plus '.' plus the port's NIC slot. A port
        	// with slot 2 therefore pairs with 'baseIqn.2'.
        	if (isAluaEnable) {
        		for(String nasPortStr : ds.nasPorts){
        			List<String> matchResultList = matchEnabledDataPorts(nasPortStr);
        			// A port string that does not parse aborts the whole connect with false.
        			if (matchResultList.size() == 0) return false;
        			String slot = matchResultList.get(0); 
        			String ipv4 = matchResultList.get(1);
        			String ipv6 = matchResultList.get(2);
        			String targetIqn = String.format("%s.%s", baseTargetIqn, slot);
        			if (!ipv4.isEmpty()) {
        				String[] iqn = new String[2];
        				iqn[0] = ipv4;
        				iqn[1] = targetIqn;
        				iqnList.add(iqn);
					}
        			if (!ipv6.isEmpty()) {
        				String[] iqn = new String[2];
        				iqn[0] = ipv6;
        				iqn[1] = targetIqn;
        				iqnList.add(iqn);
					}
        		}
        		
        	} else {
        		// Without ALUA, only the first listed port is used, with the base IQN unchanged.
        		// connectDs places the port matching the stored server IP first for this reason.
        		String nasPort = ds.nasPorts.get(0);
        		List<String> matchResultList = matchEnabledDataPorts(nasPort);
        		if (matchResultList.size() == 0) return false;
        		String ipv4 = matchResultList.get(1);
        		String ipv6 = matchResultList.get(2);
    			if (!ipv4.isEmpty()) {
    				String[] iqn = new String[2];
    				iqn[0] = ipv4;
    				iqn[1] = baseTargetIqn;
    				iqnList.add(iqn);
				}
    			if (!ipv6.isEmpty()) {
    				String[] iqn = new String[2];
    				iqn[0] = ipv6;
    				iqn[1] = baseTargetIqn;
    				iqnList.add(iqn);
				}
        	}
        	
        	// The first pair's IQN decides which LUN gets the pinned preferred path. An empty pair
        	// list throws here and the outer catch returns false.
        	final String firstTargetIqn = iqnList.get(0)[1];

	        // Build the Managed Object Reference of the current object
	        final ManagedObjectReference mor = new ManagedObjectReference();
			// The resource's object type chooses the path: a HostSystem is handled inline, any
			// other type uses the per-host workers in ds.hsMorValues.
			String morType = _vsUtil.getVimObjRefService().getResourceObjectType(ds.uiResourceRef);			
	        mor.setType(morType);
	        mor.setValue(_vsUtil.getVimObjRefService().getValue(ds.uiResourceRef));
	        
	        // If the current object is an ESXi host
	        if (morType.equals("HostSystem")) {
		        // Retrieve the HostSystem Managed Object Reference from its ObjectID string
	        	VsHostSystem hs = vsUtil.createHostSystem(mor);	        	
                
            	// We have special routine to create VVOL iSCSI datastore
	        		Object hbaObj = ds.hbaIscsiNames.get(0);
					@SuppressWarnings("unchecked")
					Map<String,Object> hba = (Map<String, Object>) hbaObj;
	        		// The single-host path takes the initiator of the first HBA entry without
	        		// matching the host name.
	        		String initiatiorIqn = (String) hba.get("hba");		        	

	        		// setMultipathPolicyFixed makes the preferred path be pinned once, after the
	        		// first pair whose LUN resolves. firstPath makes only the first static target
	        		// wait until its path is active.
	        		boolean setMultipathPolicyFixed = true;
	        		boolean firstPath = true;
		        	for (String [] iqn : iqnList) {
						String targetIqn = iqn[1];
						String remoteServer = iqn[0];
			        	hs.addInternetScsiStaticTargets(remoteServer, remotePort, targetIqn, initiatiorIqn);
						if (firstPath) {
							// Only the first portal is waited on. The later portals are added and
							// resolved without a wait.
							if (!_vsUtil._rescanHbaUntilPathActive(hs, remoteServer, targetIqn, initiatiorIqn)) return false;
							else firstPath = false;
						}

						// If the device for a pair cannot be resolved or attached, the pair is
						// skipped, including the path-pinning step, which then runs on the next
						// pair that does resolve.
						try {
					        String naa = hs.getNaaByTarget(remoteServer, targetIqn);
					        boolean isScsiLunAttached = hs.isScsiLunAttached(naa);
					        if (!isScsiLunAttached) {
					        	hs.attachScsiLun(naa);
					        	hs.rescanVmfs();
					        }        	
						} catch (Exception e) {
							continue; // skip this path if its SCSI disk can't be resolved
						}

						if (setMultipathPolicyFixed) {
							// The preferred path always uses the first pair's portal and IQN, even
							// when it is pinned while handling a later pair.
							String ipv4 = iqnList.get(0)[0];
					        String lunId = hs.GetLunId(ipv4, firstTargetIqn);
					        String preferPathName = hs.GetIscsiPathName(ipv4, firstTargetIqn);
					
					        if (lunId == null || preferPathName == null) return false;
					
					        hs.SetMultipathInfoLogicalUnitPolicyToFix(lunId, preferPathName);
					        setMultipathPolicyFixed = false;							
						}
		        	}
		        	
		        	// Double confirm again
		        	hs.rescanHba(hs.getIscsiHba(initiatiorIqn).getDevice());
	        		// A final HBA rescan runs before the creation loop so the endpoint LUN is
	        		// discovered.
	        		ManagedObjectReference dsMor = null;
		        	
		        	// Get the VVOL container id
		        	int retryCount = 0;
		        	// Each attempt sleeps 3 s, rescans VMFS and tries to create the datastore, up
		        	// to MAX_RETRY_TIMES attempts. The container ID is split after 16 characters,
		        	// so a 32-character ID 0123456789abcdef0123456789abcdef becomes
		        	// vvol:0123456789abcdef-0123456789abcdef. An ID shorter than 16 characters
		        	// throws.
		        	while (retryCount < maxRetryTimes && dsMor == null) {
		        		Thread.sleep(3000);
		        		// Wait for the vVol storage containerId becomes available
		        		hs.rescanVmfs();	        		
		        		// Create a datastore for a vVol storage container
		        		String storageContainerId = String.format("vvol:%s-%s", containerId.substring(0, 16), containerId.substring(16));
		        		// If the vVol container is not fully initialized, dsMor might be null
		        		dsMor = hs.createVvolDatastore(ds.dsName, storageContainerId);
		        		retryCount++;
		        	}
					
		        	// If every attempt fails, the static targets this call added are removed again
		        	// before returning false.
		        	if (dsMor == null) {
	        			for (String [] iqn : iqnList) {
		        			String targetIqn = iqn[1];
		        			String remoteServer = iqn[0];
	        				hs.removeInternetScsiStaticTargets(remoteServer, remotePort, targetIqn, initiatiorIqn);
	        			}
		        		return false;
	        		}

	        	return true;	        		
        	}	     

        	// mutex serializes the datastore creation attempts across host workers. isDsCreated is
        	// a shared marker that a worker appends to after it succeeds.
        	final Object mutex = new Object();
        	final StringBuffer isDsCreated = new StringBuffer("");	

            // Runs the worker once per host MOR value. A false rtn triggers the cleanup below on
            // every listed host.
            boolean rtn = new ThreadUtil<String, Object>().WaitForProcesses(ds.hsMorValues, new ThreadUtil.ProcessStartWithOneParams<String>(){
				@Override
				public boolean run(String hsMorValue) {
					// Retrieve the HostSystem Managed Object Reference from its ObjectID string
		        	ManagedObjectReference hmor = new ManagedObjectReference();
		        	hmor.setType("HostSystem");
		        	hmor.setValue(hsMorValue);
		        	VsHostSystem hs = vsUtil.createHostSystem(hmor);
		        	
	            	String hsName = hs.getName();
	            	Map<String, Object> iScsiHba = null;
	            	// Finds the HBA entry whose 'hs' name equals this host's name. A host with no
	            	// entry fails this worker at once.
	            	for (Object hbaObj : ds.hbaIscsiNames) {
	            		@SuppressWarnings("unchecked")
						Map<String,Object> hba = (Map<String, Object>) hbaObj;
	            		String hbaHsName = (String) hba.get("hs");
	            		if (hbaHsName.equals(hsName)) {
	            			iScsiHba = hba;
	            			break;
	            		}
	            	}
	            	
	            	if (iScsiHba == null) return false;
	            	        
	            	try {
	            		String initiatiorIqn = (String) iScsiHba.get("hba");	            		
	            		
			        	boolean setMultipathPolicyFixed = true;
	            		boolean firstPath = true;
	            		for (String [] iqn : iqnList) {
	            			String targetIqn = iqn[1];
	            			String remoteServer = iqn[0];
	            			hs.addInternetScsiStaticTargets(remoteServer, remotePort, targetIqn, initiatiorIqn);
	            			if (firstPath) {
	            				if (!_vsUtil._rescanHbaUntilPathActive(hs, remoteServer, targetIqn, initiatiorIqn)) return false;
	            				else firstPath = false;
	            			}
	            			
		            		try {
		            	        String naa = hs.getNaaByTarget(remoteServer, targetIqn);
		            	        boolean isScsiLunAttached = hs.isScsiLunAttached(naa);
		            	        if (!isScsiLunAttached) {
		            	        	hs.attachScsiLun(naa);
		            	        	hs.rescanVmfs();
		            	        }        	
		            		} catch (Exception e) {
		            			continue; // skip this path if its SCSI disk can't be resolved
		            		}
			            	
			            	if (setMultipathPolicyFixed) {
			            		String ipv4 = iqnList.get(0)[0];
			                    String lunId = hs.GetLunId(ipv4, firstTargetIqn);
			                    String preferPathName = hs.GetIscsiPathName(ipv4, firstTargetIqn);
			            
			                    if (lunId == null || preferPathName == null) return false;
			            
			                    hs.SetMultipathInfoLogicalUnitPolicyToFix(lunId, preferPathName);
			                    setMultipathPolicyFixed = false;
			            	}
	            		}
			        	
			        	// Double confirm again
			        	hs.rescanHba(hs.getIscsiHba(initiatiorIqn).getDevice());
			        	ManagedObjectReference dsMor = null;
			        	
		            	int retryCount = 0;
		            	// Each attempt sleeps and rescans outside the lock, then calls
		            	// createVvolDatastore inside it. isDsCreated is written but not read here,
		            	// so every host makes its own creation call. A host that gets a datastore
		            	// reference appends to the marker and returns true.
		            	while (retryCount < maxRetryTimes) {
		            		Thread.sleep(3000);
		            		
		            		// Wait for the vVol storage containerId becomes available		
		            		hs.rescanVmfs();	            		
		            		synchronized (mutex) {
			            		// Create a datastore for a vVol storage container
			            		String storageContainerId = String.format("vvol:%s-%s", containerId.substring(0, 16), containerId.substring(16));
			            		dsMor = hs.createVvolDatastore(ds.dsName, storageContainerId);		            		

			            		// If the vVol container is not fully initialized, dsMor might be null
			            		if (dsMor != null) {
		            				isDsCreated.append(true);
			            			return true;
			            		}
			            		retryCount++;
		            		}		            		
		            	}
		            	
	            		// clean up iscsi static targets
	            		for (String [] iqn : iqnList) {
	            			String targetIqn = iqn[1];
	            			String remoteServer = iqn[0];
	            			hs.removeInternetScsiStaticTargets(remoteServer, remotePort, targetIqn, initiatiorIqn);
	            		}
	            		return false;
	            	} catch (Exception e) {
	            		e.printStackTrace();
	            		return false;
	            	}
				}            	
            });
            
            // Cleanup runs only after a failed overall result. For each host it rebuilds the host
            // object, finds its initiator the same way, and removes every static target pair.
            // Errors on one host are printed and the loop goes on to the next.
            if (!rtn) {
            	// On failure, remove the iSCSI static targets from every host
            	for (String hsMorVal : ds.hsMorValues) {
	            	try {
	            		ManagedObjectReference hmor = new ManagedObjectReference();
	                	hmor.setType("HostSystem");
	                	hmor.setValue(hsMorVal);
	                	VsHostSystem hs = vsUtil.createHostSystem(hmor);	            	
		            	String hsName = hs.getName();
		            	Map<String, Object> iScsiHba = null;
		            	for (Object hbaObj : ds.hbaIscsiNames) {
		            		@SuppressWarnings("unchecked")
							Map<String,Object> hba = (Map<String, Object>) hbaObj;
		            		String hbaHsName = (String) hba.get("hs");
		            		if (hbaHsName.equals(hsName)) {
		            			iScsiHba = hba;
		            			break;
		            		}
		            	}
		            	
		            	if (iScsiHba != null) {
		            		String initiatiorIqn = (String) iScsiHba.get("hba");
		            		for (String [] iqn : iqnList) {
		            			String targetIqn = iqn[1];
		            			String remoteServer = iqn[0];
		            			hs.removeInternetScsiStaticTargets(remoteServer, remotePort, targetIqn, initiatiorIqn);
		            		}
		    	    	}	            		
	            	} catch (Exception e) {
	            		e.printStackTrace();
	            	}
            	}
            }
            
            return rtn;	            	
        } catch (Exception e) {
        	return false;
        }  	
    }
	
	/**
	 * Reads volume information and compares each volume label with vName exactly, case included.
	 * Any error, including a missing volsInfo map, is rethrown as a plain exception, which makes
	 * NFS creation fail.
	 */
	private boolean _isVolumeDuplicate(String vName, QRemoteApiClient client) throws Exception {
		try {
			Map<String,Object> volInfo = client.getVolsInfo(new Object[]{0});
			@SuppressWarnings("unchecked")
			Map<String, Object> vols = (Map<String, Object>) volInfo.get("volsInfo");
				
			for(Map.Entry<String, Object> volEntry : vols.entrySet()){
				String key = volEntry.getKey();
				@SuppressWarnings("unchecked")
				Map<String, Object> vol = (Map<String, Object>) vols.get(key);
				String volName = (String) vol.get("volLabel");
				if (vName.equals(volName)) return true;
			}
		} catch (Exception e) {
			throw new Exception("_isVolumnDuplicate failed");
		}

		return false;    	
	}

	/**
	 * Creates an iSCSI datastore. It checks the name, gets a unique LUN name, creates the target
	 * (retrying once with a new name), records the base IQN and creates the LUN. Then it polls
	 * until the LUN is ready, adds QoS, grants initiator ACLs with the requested CHAP, and
	 * connects the hosts through _connectIscsiDs. A false connect result deletes the target and
	 * LUN on the NAS. On exceptions they are deleted only when both indexes are above zero, and
	 * the error is rethrown wrapped.
	 */
	@SuppressWarnings("unchecked")
	private Boolean _createIscsiDs(NasModel nas, DsCreationInfo ds) throws Exception {
        // Init
        String errorMsg = "some operations failed";
        int targetIndex = -1;
        int lunIndex = -1;
        int iSCSIPort = -1;
        
    	QRemoteApiClient client = nas.getQRemoteApiClient();
    	try {
            // Validate the Datastore name
            _vsUtil.setVsTask(_task, 5, "Validating the datastore name");
            if (_vsUtil.isDsNameDuplicate(ds.dsName, ds)) {
                _vsUtil.setVsTask(_task, -1, "the datastore name is duplicated");
                errorMsg = "the datastore name is duplicated in target object";
		    	throw new Exception("CreateIscsiDs fails");
            }
    		
            // Get a unique LUN name
            _vsUtil.setVsTask(_task, 10, "Validating the LUN name");
            // Same naming as VVol creation: 'ds' plus the datastore name, made unique against the
            // NAS LUN list.
            String lunName = _getUniLunName("ds"+ds.dsName, client);
            
            // Create target
            _vsUtil.setVsTask(_task, 20, "Create new target");
            if (lunName == "") {
                _vsUtil.setVsTask(_task, -1, "the LUN name is duplicated");
                errorMsg = "the LUN name is duplicated";
		    	throw new Exception("CreateIscsiDs_createLun fails");            	
            }
            
            // The target takes the lowercased name. If it fails, a fresh unique name is derived
            // and tried once before the step fails.
            targetIndex = _createIscsiTarget(lunName.toLowerCase(), nas, client, ds);
            if (targetIndex < 0) {
            	// Retry once with another unique name
            	lunName = _getUniLunName(lunName, client);
	            targetIndex = _createIscsiTarget(lunName.toLowerCase(), nas, client, ds);
	            if (targetIndex < 0) {
	                _vsUtil.setVsTask(_task, -1, "Fail to create iSCSI Target");
	                errorMsg = "Fail to create iSCSI Target";
			    	throw new Exception("CreateIscsiDs_createTarget fails");
	            }
            }

            // Build the base target IQN
            _vsUtil.setVsTask(_task, 30, "Get target IQN");
            String targetIqnPrefix = nas.getTargetIqnPrefix();
            String targetIqnPostfix = nas.getTargetIqnPostfix();
            String baseTargetIqn = targetIqnPrefix + lunName.toLowerCase() + targetIqnPostfix;
            // The base IQN is saved on the NAS model as well as being used below to build the
            // per-port IQNs.
            nas.setTargetIqn(baseTargetIqn);
            
            // Create iSCSI LUN
            _vsUtil.setVsTask(_task, 40, "Create new LUN and map to target");
            // The LUN keeps the case of the name as reserved, while the target used its lowercased
            // form.
            lunIndex = _createIscsiLun(lunName, targetIndex, nas, client, ds);
            if (lunIndex < 0) {
                _vsUtil.setVsTask(_task, -1, "Fail to create Lun");
                errorMsg = "Fail to create Lun";
		    	throw new Exception("CreateIscsiDs_createLun fails");
            }
            
            // Wait until the LUN is ready
            int retryCount = 0;
            Map<String,Object> returnOfGetLunInfo; 
            do {
            	Thread.sleep(2000);
            	returnOfGetLunInfo = client.getLunInfo(lunIndex, false);
            } while (((int)returnOfGetLunInfo.get("resultCode") < 0 || (int)returnOfGetLunInfo.get("lunStatus") < 1) && ++retryCount < MAX_RETRY_TIMES);            
            
            // Change QoS
            if(nas.getQosStatus() == 1){
            	// With NAS QoS on, the policy and a 'lun' group are both named after the LUN. A
            	// failed policy skips the group, and neither failure stops creation.
            	Boolean createQoSPolicyResult = _createQoSPolicy(lunName, ds.priority, ds.ioType, ds.ioMax, ds.ioMin, ds.ioBurst, ds.ioBurstTime, client);
            	if(createQoSPolicyResult) {
    		        _createQoSGroup(lunName, ds.poolId, "lun", lunName, lunName, client);
            	}
            }            
            
            // Carries the requested CHAP and mutual CHAP settings under fixed keys. The NAS ACL
            // calls and the host static-target calls both read them.
            Map<String, Object> chapInfo = new HashMap<>();
            chapInfo.put("chap", ds.chap);
            chapInfo.put("chapName", ds.chapName);
            chapInfo.put("chapSecret", ds.chapSecret);
            chapInfo.put("mChap", ds.mutualChap);
            chapInfo.put("mChapName", ds.mutualChapName);
            chapInfo.put("mChapSecret", ds.mutualChapSecret);

            // Modify ACL
            if (nas.getBIscsiSecurity()) {
                _vsUtil.setVsTask(_task, 60, "Get initiators IQN");
                // Initiator IQNs come from the creation info
                List<String> initiatiorIqnList = new ArrayList<>();
                if (ds.hbaIscsiNames == null) {
                	_vsUtil.setVsTask(_task, -1, "Fail to get InitiatiorIqn");
                    errorMsg = "Fail to get InitiatiorIqn";
		            throw new Exception("CreateIscsiDs: getInitiatiorIqn fails.");
                }
                
                for (Object hbaObj : ds.hbaIscsiNames) {
                	Map<String,Object> hba = (Map<String, Object>) hbaObj;
                	initiatiorIqnList.add((String) hba.get("hba"));
                }
                
                _vsUtil.setVsTask(_task, 80, "Modify iSCSI target initiators");

                // Each initiator is added to the target by index with the requested CHAP settings.
                // The helper waits 2 s after each add.
                for (String initiatiorIqn : initiatiorIqnList) {
                	_addIscsiACL(client, nas, targetIndex, initiatiorIqn, chapInfo);
                }
            }
            
            // Wait IET to retrieve the information
            Thread.sleep(3000);
            
            // ALUA decides whether the host side gets one portal pair or one pair per data port.
            Boolean isALUAEnable = _isAluaEnable(client);
            
            // Get iSCSI port
            iSCSIPort = nas.getIscsiPort();
            
            if ((iSCSIPort < 1) || (iSCSIPort > 65535)) {
                _vsUtil.setVsTask(_task, -1, "Fail to get iSCSI port");
                errorMsg = "Fail to get iSCSI port";
		    	throw new Exception("CreateIscsiDs_getIscsiPort fails");
            }
		
            // Connect the datastore (Connection to remote host)
            Boolean result = _connectIscsiDs(ds, iSCSIPort, baseTargetIqn, isALUAEnable, chapInfo);
            // A false connect result deletes the target, then the LUN, on the NAS, and returns
            // false without throwing.
            if (result) {
            	_vsUtil.setVsTask(_task, 100);
            } else {
            	_vsUtil.setVsTask(_task, -1, "Fail to connect to Ds");
            	client.deleteTarget(targetIndex);
				client.deleteIscsiLun(lunIndex);
            }
            
            return result;
    	} catch (XmlRpcException e) {
            _vsUtil.setVsTask(_task, -1, errorMsg);
            // Cleanup runs only when both the target index and the LUN index are above zero, that
            // is, after both were created.
            if (targetIndex > 0 && lunIndex > 0) {
            	// Remove the target and the LUN
            	client.deleteTarget(targetIndex);
            	client.deleteIscsiLun(lunIndex);
            }
            throw new Exception("Create iSCSI Datastore failed: Got a XmlRpcException. " + e.toString());
    	} catch (Exception e) {
            _vsUtil.setVsTask(_task, -1, errorMsg);
            if (targetIndex > 0 && lunIndex > 0) {
	            // Remove the target and the LUN
	            client.deleteTarget(targetIndex);
	        	client.deleteIscsiLun(lunIndex);
            }
            throw new Exception("Create iSCSI Datastore failed: " + e.toString());
        }
    }

	/**
	 * Re-applies CHAP to an existing iSCSI datastore. It detaches the LUN on the hosts where the
	 * datastore is unmounted, removes the datastore's static targets, and stores the new CHAP
	 * settings. Then, for each of those hosts, it updates every bound HBA's entry on the NAS
	 * target, re-adds static targets with the new CHAP and reattaches the LUN. It returns false
	 * when target removal, re-adding or reattachment fails; NAS errors are thrown wrapped.
	 */
	@SuppressWarnings("unchecked")
	private boolean _changeChapProperty(QRemoteApiClient client, NasModel nas, Object uiResourceRef, String dsMor, String targetIqn, String initiatorIqn, Map<String, Object> chapInfo, VsDatastore ds) throws Exception {
		try {
    		List<VsHostSystem> hsList = ds.getUnmountedHostList();
    		
		   	for (VsHostSystem hs : hsList) {
	            // Detach scsi lun
	            hs.detachScsiLun(ds);
		   	}
		    	
       		if(!_vsUtil.removeIscsiTarget(uiResourceRef, dsMor)) return false;
            
			// Change ACL modify target lun auth
		    int chap = (int)chapInfo.get("chap");
		    String chapName = (String)chapInfo.get("chapName");
		    String chapSecret = (String)chapInfo.get("chapSecret");
		    int mutualChap = (int)chapInfo.get("mChap");
		    String mutualChapName = (String)chapInfo.get("mChapName");
		    String mutualChapSecret = (String)chapInfo.get("mChapSecret");
		    // dsName must be put into chapInfo by the caller; connectDs does this before calling
		    // here. It keys the stored CHAP record.
		    String dsName = (String)chapInfo.get("dsName");

			ChapModel chapModel = new ChapModel(dsName, chap, chapName, chapSecret, mutualChap, mutualChapName, mutualChapSecret);
			_chapStore.upDateChap(chapModel);
			
	       	for (VsHostSystem hs : hsList) {
		    	List<String> hbaList = new ArrayList<>();
		    		
		    	for (HostInternetScsiHba hba : hs.getIscsiHbaList()) {
		    		// HBAs with status 'unbound' are left out, so only bound HBAs get their target
		    		// entry edited.
		    		if (hba.getStatus().equals("unbound")) continue;
		    		hbaList.add(hba.getIScsiName());
		    	}
		    		
		    	for (String hba : hbaList) {
		    	    Map<String,Object> result = client.editTargetInit(targetIqn, hba, chap,
		    	    		chapName, chapSecret, mutualChap, mutualChapName, mutualChapSecret);
		    		
		    	    int resultCode = (int)result.get("resultCode");
		    	    if (resultCode < 0) {
		    	    	String resultMsg = (String)result.get("resultMessage");
		                _vsUtil.setVsTask(_task, -1);
		                throw new Exception("CreateIscsiDs_addTargetInit fails: " + resultMsg);
		    	    }
		    			
		    	    // Wait IET to retrieve the information
		    	    Thread.sleep(2000);
		    		   	
		    	    // Static targets are re-added through _addStaticTarget with the new CHAP map,
		    	    // after a 2 s wait. A false result ends the whole change with false.
		    	    if(!_addStaticTarget(client, hs, ds, hba, chapInfo)) return false;
		    	}

             	// The LUN is attached again only when it is not attached yet, then VMFS is
             	// rescanned so the volume reappears.
             	boolean isScsiLunAttached = hs.isScsiLunAttached(ds);
             	try {
             		if (!isScsiLunAttached) {
             			hs.attachScsiLun(ds);
             			hs.rescanVmfs(); 
             		}	            			
             	} catch (Exception e) {
             		return false;
             	}
	       	}
	       	
			return true;
		} catch (Exception e) {
			throw new Exception("Change iSCSI ACL failed: " + e.toString());
		}	
    }
	
    /**
     * Adds an initiator to a target by IQN without CHAP: both CHAP modes are 0 and all names and
     * secrets are empty.
     */
    private void _addIscsiACL(QRemoteApiClient client, NasModel nas, String targetIqn, String initiatorIqn) throws Exception {
        Map<String, Object> chapInfo = new HashMap<>();
        chapInfo.put("chap", 0);
        chapInfo.put("chapName", "");
        chapInfo.put("chapSecret", "");
        chapInfo.put("mChap", 0);
        chapInfo.put("mChapName", "");
        chapInfo.put("mChapSecret", "");

    	_addIscsiACL(client, nas, targetIqn, initiatorIqn, chapInfo);
    }

    /**
     * Does nothing unless the NAS has iSCSI security on. Otherwise it adds the initiator to the
     * target with the given CHAP settings and waits 2 s after a success. A negative resultCode
     * marks the task failed, and every error is rethrown wrapped.
     */
    private void _addIscsiACL(QRemoteApiClient client, NasModel nas, String targetIqn, String initiatorIqn, Map<String, Object> chapInfo) throws Exception {
    	try {
            // Modify ACL
            if (nas.getBIscsiSecurity()) {
        	    // Add initiatior IQN to the target
        	    Map<String,Object> result = client.addTargetInit(targetIqn, initiatorIqn, (int)chapInfo.get("chap"),
        	    		(String)chapInfo.get("chapName"), (String)chapInfo.get("chapSecret"),
        	    		(int)chapInfo.get("mChap"), (String)chapInfo.get("mChapName"), (String)chapInfo.get("mChapSecret"));
    	        int resultCode = (int)result.get("resultCode");
    	        if (resultCode < 0) {
    	        	String resultMsg = (String)result.get("resultMessage");
    	            _vsUtil.setVsTask(_task, -1);
    	            throw new Exception("CreateIscsiDs_addTargetInit fails: " + resultMsg);
    	        }
    			
    	        // Wait IET to retrieve the information
            	Thread.sleep(2000);
            }
    	} catch (Exception e) {
			throw new Exception("Connect Datastore: Add iSCSI ACL failed: " + e.toString());
    	}
    }

    /**
     * Same as the IQN overload but addresses the target by its NAS index, again with CHAP off.
     */
    private void _addIscsiACL(QRemoteApiClient client, NasModel nas, int targetIndex, String initiatiorIqn) throws Exception {
        Map<String, Object> chapInfo = new HashMap<>();
        chapInfo.put("chap", 0);
        chapInfo.put("chapName", "");
        chapInfo.put("chapSecret", "");
        chapInfo.put("mChap", 0);
        chapInfo.put("mChapName", "");
        chapInfo.put("mChapSecret", "");

    	_addIscsiACL(client, nas, targetIndex, initiatiorIqn, chapInfo);
    }

	/**
	 * Index-based add used right after a target is created. Like the IQN form, it runs only with
	 * iSCSI security on, fails the task on a negative resultCode and waits 2 s after success.
	 */
	private void _addIscsiACL(QRemoteApiClient client, NasModel nas, int targetIndex, String initiatiorIqn, Map<String, Object> chapInfo) throws Exception {
		try { 						
			if (nas.getBIscsiSecurity()) {								
				Map<String, Object> result = client.addTargetInit(targetIndex,
						 initiatiorIqn,										
						 (Integer)chapInfo.get("chap"),
						 (String)chapInfo.get("chapName"),
						 (String)chapInfo.get("chapSecret"),
						 (Integer)chapInfo.get("mChap"),
						 (String)chapInfo.get("mChapName"),
						 (String)chapInfo.get("mChapSecret"));						
				
				int resultCode = (Integer)result.get("resultCode");
				if (resultCode < 0) {
					String resultMsg = (String)result.get("resultMessage");
					_vsUtil.setVsTask(_task, -1);
					throw new Exception("addIscsiACL fails: " + resultMsg);
				}
				Thread.sleep(2000);
			}			
		} catch (Exception e){
			throw new Exception("Create Datastore: Add iSCSI ACL failed: " +  e.toString());
		}	
	}
	/**
	 * Sets the share's NFS ACL the same way creation does, taking host IPs from the connection
	 * info. With security on, each host IP gets rw, no_root_squash and guest; with it off, a
	 * single wildcard row is used. A negative resultCode fails the task and is rethrown wrapped.
	 */
	private void _addNFSACL(QRemoteApiClient client, NasModel nas, DsConnectionInfo ds, String shareNameOnNas) throws Exception {
		try {
			String [] ipList;
			String [] permissionList;
			String [] squashOptionList;
			String [] anonymousGroupList;
			String [] anonymousUserList;
			
			int ipCount = 1;
			if (nas.bNfsSecurity) {
				ipList = _vsUtil.getIpList(ds).toArray(new String[0]);
				ipCount = ipList.length;
				permissionList = new String[ipCount];
				squashOptionList = new String[ipCount];
				anonymousGroupList = new String[ipCount];
				anonymousUserList = new String[ipCount];
				
				for (int j = 0;j < ipCount;j++) {
					permissionList[j] = "rw";
					squashOptionList[j] = "no_root_squash";
					anonymousGroupList[j] = "guest";
					anonymousUserList[j] = "guest";
				}				
			} else {
				ipList = new String[1];
	    		ipList[0] = "*";
	    		
	    		permissionList = new String[ipCount];
				squashOptionList = new String[ipCount];
				anonymousGroupList = new String[ipCount];
				anonymousUserList = new String[ipCount];
				permissionList[0] = "rw";
				squashOptionList[0] = "no_root_squash";
				anonymousGroupList[0] = "guest";
				anonymousUserList[0] = "guest";
			}
			Map<String, Object> result = client.setNfsAcl(shareNameOnNas, "TRUE"
	    			,ipList
	    			,permissionList
	    			,squashOptionList
	    			,anonymousGroupList
	    			,anonymousUserList);
			int resultCode = (Integer)result.get("resultCode");
			if (resultCode < 0) {
				String resultMsg = (String)result.get("resultMessage");
				_vsUtil.setVsTask(_task, -1);
				throw new Exception("CreateNfsDs_setNfsAcl fails: " + resultMsg);
			}
			
		} catch (Exception e){
			throw new Exception("Connect Datastore: Add NFS ACL failed: " +  e.toString());
		}		
	}
	
	/**
	 * Looks up the NAS by ds.server and returns false when it is offline. Otherwise it dispatches
	 * on ds.dsType to the iSCSI, NFS, VVol or FC creator. Whatever the result, it saves the DB,
	 * finds the saved record by name, adds a QoS entry keyed by its vSphere UID with the share
	 * name 'ds' plus the name, and saves again. The finally block sends a QapUtil record when
	 * sending is on; errors there are only printed.
	 */
	@Override
	public synchronized Boolean createDs(DsCreationInfo ds) throws Exception {
		QapUtil qapInstance = new QapUtil();
		qapInstance.setStartTime(qapInstance.getCurrentTime());
		try {
			NasModel nas = _nasStore.getNasByIp(ds.server);
			if (nas.isOnline() == false) {
				_vsUtil.setVsTask(_task, -1);
				return false;
			}
			
			Boolean actionResult = false;
			switch (ds.dsType) {
				case DS_TYPE_ISCSI:
					_task = _vsUtil.createVsTask(ds.uiResourceRef, VsTask.TaskId.CreateDatastore);
					actionResult = _createIscsiDs(nas, ds);
					// The CHAP settings are stored whenever _createIscsiDs returns, true or false.
					// Only a throw skips this step.
					ChapModel chapModel = new ChapModel(ds.dsName,
														ds.chap,
														ds.chapName,
														ds.chapSecret,
														ds.mutualChap,
														ds.mutualChapName,
														ds.mutualChapSecret);
					_chapStore.addChap(chapModel);
					break;
				case DS_TYPE_NFS:
				case DS_TYPE_NFS41:
					_task = _vsUtil.createVsTask(ds.uiResourceRef, VsTask.TaskId.CreateDatastore);
					actionResult = _createNfsDs(nas, ds);
					break;	
				case DS_TYPE_VVOL:
					_task = _vsUtil.createVsTask(ds.uiResourceRef, VsTask.TaskId.CreateDatastore);
					actionResult = _createVVolDs(nas, ds);
					break;
				case DS_TYPE_FC:
					// FC creation goes to FcDatastore with the NAS's FC security flag and makes no
					// task here.
					FcDatastore datastore = new FcDatastore(_vsUtil, nas);
					actionResult = datastore.create(ds, nas.isFcSecurity());
					break;
				default:
					actionResult = false;
					_vsUtil.setVsTask(_task, -1);
			}
			DatabaseCtrl dbCtrl = DatabaseCtrl.getInstance();
			dbCtrl.save(true);
			
			// A missing record makes the next line throw, and the catch rethrows it as 'Create
			// Datastore failed'.
			DsModel dsModel = _dsStore.getDsByName(ds.dsName);
			String vdsUid = dsModel.getVsDsUid();
			QoSModel qosModel = new QoSModel(vdsUid, 
					nas.server,					
					ds.SIOCEnable,
					ds.limits,
					ds.shares,
					"ds" + ds.dsName,
	        		ds.priority,
	        		ds.ioType,
	        		ds.ioMax,
	        		ds.ioMin,
	        		ds.ioBurst,
	        		ds.ioBurstTime);
			_qosStore.addQoS(qosModel);
			dbCtrl.save(true);
			
			return actionResult;
			
		} catch (Exception e){
			// Failure details go into the QapUtil record before the rethrow, so the finally block
			// reports them.
			qapInstance.resultCode = "-1";
			qapInstance.resultMessage = e.getMessage();
			
			throw new Exception("Create Datastore failed: " +  e.toString());
		}finally{
			try {
				qapInstance.setEndTime(qapInstance.getCurrentTime());
				if(qapInstance.getQapSendRecord()){
					qapInstance.setRecordTime(qapInstance.getCurrentTime());
					qapInstance.addOperationRecord("Create Datastore");
					qapInstance.addNasRecord(_nasStore, ds.server);
					qapInstance.addDatastoreRecord(_dsStore, ds.dsName);
					qapInstance.sendRecord();
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Parses one data-port description and returns [nic slot, IPv4, third field]; 'invalid' in
	 * either address field becomes an empty string. Callers use the third value as the IPv6
	 * address. For example, '3-eth0:invalid/abc(0)' gives ['3', '', 'abc']. The slot and the
	 * bracketed priority must be single digits, and the interface name lowercase letters followed
	 * by one digit; anything else gives an empty list, which every caller treats as failure.
	 */
	public static List<String> matchEnabledDataPorts(String dataPorts) {
		List<String> result = new ArrayList<String>();
		
		 // For matching "NicID-InterfaceName:IPv4/NetworkMask(Priority)"
		 String PATTERN = "^([0-9])-[a-z]+\\d:([0-9\\.]*|invalid)/([0-9a-zA-z:]*)\\([0-9]\\)";
		 Pattern pattern = Pattern.compile(PATTERN);
		 Matcher matcher = pattern.matcher(dataPorts);
		 if (matcher.find()) {
			 // nicID, IPv4, networkMask
			 result.add(matcher.group(1));
			 
			 if (matcher.group(2).equals("invalid")) {
				 result.add("");
			 } else {
				 result.add(matcher.group(2));
			 }
			 
			 if (matcher.group(3).equals("invalid")) {
				 result.add("");
			 } else {
				 result.add(matcher.group(3));
			 }
		 }
		return result;
	}

	/**
	 * Reconnects each listed datastore. A null MOR value means vSphere has no object, so NFS,
	 * NFS41 and VVOL datastores are rebuilt from saved records. Otherwise the vSphere datastore is
	 * reconnected by type: VMFS over FC or iSCSI, NFS or NFS41, or VVOL. An offline NAS, missing
	 * share name or bad port string returns false at once; other per-datastore failures set result
	 * false and move on. On success it saves the DB after a CHAP change, else reloads the store.
	 * Touched NAS IPs and names feed the QapUtil record.
	 */
	@Override
	public synchronized Boolean connectDs(DsConnectionInfo dsConnectInfo) throws Exception {
		Boolean result = true;
		QapUtil qap = new QapUtil();

		List<String> recordNasIpList = new ArrayList<String>();
		List<String> recordDsNameList = new ArrayList<String>();

		qap.setStartTime(qap.getCurrentTime());
		try {
			_task = _vsUtil.createVsTask(dsConnectInfo.uiResourceRef, VsTask.TaskId.ConnectDatastore);

			for(int i = 0; i < dsConnectInfo.dsMorValues.size(); i++){
				// Progress uses integer division. With three datastores the steps are 0, 33 and
				// 66, and the final 100 is set after the loop.
				_vsUtil.setVsTask(_task, 100 / dsConnectInfo.dsMorValues.size() * i);

				if (dsConnectInfo.dsMorValues.get(i) == null) {
					if (dsConnectInfo.dsType.get(i).equals("NFS") || (dsConnectInfo.dsType.get(i).equals("NFS41"))) {
						// Don't have datastore object at vSphere
						DsModel dsModel = _dsStore.getDsByName(dsConnectInfo.dsList.get(i), dsConnectInfo.dsType.get(i));
						// A datastore with no stored model fails the call; later datastores are
						// still processed.
						if (dsModel == null) {
							result = false;
							continue;
						}
						NasModel nas = _nasStore.getNasByIp(dsModel.getServer());
						if (nas.isOnline() == false) {
							_vsUtil.setVsTask(_task, -1);
							return false;
						} else {
							recordNasIpList.add(dsModel.getServer());
							recordDsNameList.add(dsConnectInfo.dsList.get(i));
							QRemoteApiClient client = nas.getQRemoteApiClient();

							String shareNameOnNas = _dsStore.getShareNameOnNas(dsModel.getVsDsUid());
							if (shareNameOnNas == null) {
								_vsUtil.setVsTask(_task, -1);
								return false;
							}

							List<String[]> remoteNasList = new ArrayList<String[]>();
							List<String> nasEnabledDataPortList = nas.getEnabledDataPorts();
							// Keeps only the data ports whose IPv4 or IPv6 equals the saved server
							// IP, each stored as an [IPv4, IPv6] pair for connectNfsDs.
							for (String nasEnabledDataPort : nasEnabledDataPortList) {
								List<String> matchResultList = matchEnabledDataPorts(nasEnabledDataPort);
								if (matchResultList.size() == 0) {
									return false;
								}
								String v4DataPortIp = matchResultList.get(1);
								String v6DataPortIp = matchResultList.get(2);

								String[] remoteNasIp = new String[2];
								remoteNasIp[0] = v4DataPortIp;
								remoteNasIp[1] = v6DataPortIp;

								if (v4DataPortIp.equals(dsModel.getServer()) || v6DataPortIp.equals(dsModel.getServer())) {
									remoteNasList.add(remoteNasIp);
								}
							}
							String dsType = dsModel.getDsType();
							String sharePath = nas.getSharePathPrefix() + shareNameOnNas;
							// The NFS ACL is reset for the connecting hosts before the share is
							// mounted.
							_addNFSACL(client, nas, dsConnectInfo, shareNameOnNas);
							if(_vsUtil.connectNfsDs(dsConnectInfo.uiResourceRef,
									dsConnectInfo.hostMorValues,
									remoteNasList,
									dsConnectInfo.dsList.get(i),
									sharePath,
									dsType) == false){
								result = false;
							}
						}
						continue;
					} else if (dsConnectInfo.dsType.get(i).equals("VVOL")){
						DsModel dsModel = _dsStore.getDsByName(dsConnectInfo.dsList.get(i), "VVOL");
						if (dsModel == null) {
							result = false;
							continue;
						}
						NasModel nas = _nasStore.getNasByIp(dsModel.getServer());
						List<String> enabledDataPortList = nas.getEnabledDataPorts();
						List<String> nasPorts = new ArrayList<String>();
						// The port whose text contains the saved server IP goes to the front.
						// Without ALUA, _connectVVolDs uses only the first port.
						for(String enabledDataPort : enabledDataPortList) {
							if(enabledDataPort.contains(dsModel.getServer()))
								nasPorts.add(0, enabledDataPort);
							else
								nasPorts.add(enabledDataPort);
						}

						DsCreationInfo dsCreationInfo = new DsCreationInfo();
						dsCreationInfo.dsName = dsConnectInfo.dsList.get(i);
						dsCreationInfo.uiResourceRef = dsConnectInfo.uiResourceRef;

						// Rewrites the caller's HBA maps in place: 'hba' is copied from
						// 'initiator' and 'hs' set to the connecting host's name. This gives them
						// the shape _connectVVolDs matches on.
						for (Object hbaIscsiNames : dsConnectInfo.hbaIscsiNames) {
							Map<String, Object> hbaIscsiNamesMap = (Map<String, Object>) hbaIscsiNames;
							hbaIscsiNamesMap.put("hba", hbaIscsiNamesMap.get("initiator"));
							hbaIscsiNamesMap.put("hs", dsConnectInfo.hostName);
						}
						dsCreationInfo.hbaIscsiNames = dsConnectInfo.hbaIscsiNames;
						dsCreationInfo.nasPorts = nasPorts;
						dsCreationInfo.hsMorValues = new ArrayList<>();
						// A single host MOR value becomes the one-entry host list, so the per-host
						// worker path runs.
						dsCreationInfo.hsMorValues.add(dsConnectInfo.hostMorValues);

						if (nas.isOnline() == false) {
							_vsUtil.setVsTask(_task, -1);
							return false;
						} else {
							QRemoteApiClient client = nas.getQRemoteApiClient();
							DsRecord ds = _dsStore.getDsRecordByName(dsConnectInfo.dsList.get(i));
							VVolDsRecord vvolDs = (VVolDsRecord)ds;

							String baseTargetIqn = vvolDs.getTargetIqn();

							Map<String, Object> targetListResult = client.getTargetList(false);

							int targetIndex = -1;
							Object[] targetObjectList = (Object[]) targetListResult.get("targetList");
							// The target is found by substring: either IQN field containing the
							// saved base IQN matches, so ALUA IQNs with a '.slot' suffix match
							// too. The last matching target wins.
							for(Object targetObject : targetObjectList) {
								Map<String, Object> targetInfo = (Map<String, Object>) targetObject;
								if(((String)targetInfo.get("targetIqn")).contains(baseTargetIqn) ||
									((String)targetInfo.get("targetIqn_scb")).contains(baseTargetIqn)) {
									targetIndex = (Integer)targetInfo.get("targetIndex");
								}
							}

							if(targetIndex == -1) { //can not found the target
								_vsUtil.setVsTask(_task, -1);
								return false;
							}

							if(nas.getBIscsiSecurity()) {
								// Modify iSCSI ACL
								_vsUtil.setVsTask(_task, 60, "Get initiators IQN");
								List<String> initiatiorIqnList = new ArrayList<String>();
								if(dsCreationInfo.hbaIscsiNames == null){
									_vsUtil.setVsTask(_task, -1, "Fail to get InitiatiorIqn");
									throw new Exception("ConnectVVolDs: getInitiatiorIqn fails.");
								}

								for (Object hbaObj : dsCreationInfo.hbaIscsiNames) {
									Map<String, Object> hba = (Map<String, Object>)hbaObj;
									initiatiorIqnList.add((String)hba.get("hba"));
								}

								_vsUtil.setVsTask(_task, 80, "Modify iSCSI target initiators");
								for(String initiatiorIqn: initiatiorIqnList) {
									_addIscsiACL(client, nas, targetIndex, initiatiorIqn);
								}
							}

							String containerId = dsModel.getContainerId();
							Boolean isALUAEnable = _isAluaEnable(client);

							VsSms sms = _vsUtil.getVsUtil().createSms();
							sms.rescanProvider();
							//rescan SMS FIRST for creating VVolDs;
							Boolean connectResult = _connectVVolDs(dsCreationInfo, 3260, baseTargetIqn, isALUAEnable, containerId);
							if(connectResult == false)
								result = false;
						}
						continue;
					}
				}
				VsDatastore dsObj = _vsUtil.getDatastoreByDsMorValue(dsConnectInfo.uiResourceRef,
						dsConnectInfo.dsMorValues.get(i));

				// A VVol datastore gets its protocol endpoint NAA from the saved record.
				// getDefalutInitIQN below needs that NAA.
				if(dsObj.getType().toString().equals("VVOL")){
					DsModel dsModel = _dsStore.getDsByName(dsObj.getName(), "VVOL");
					if (dsModel == null) {
						result = false;
						continue;
					}
					dsObj.setProtocolEndpointNaa(dsModel.getProtocolEndpointNaa());
				}
				// The NAS comes from the first remote entry. A null remote host on that entry is
				// what marks the VMFS branch below as FC.
				NasModel nas = _nasStore.getNasByRemoteNas(dsObj.getRemoteNasList().get(0));
				String remoteNas = dsObj.getRemoteNasList().get(0).getRemoteHost();
				if (remoteNas == null) {
					recordNasIpList.add(nas.getServer());
				} else {
					recordNasIpList.add(remoteNas);
				}
				recordDsNameList.add(dsConnectInfo.dsList.get(i));
				if (nas.isOnline() == false) {
					_vsUtil.setVsTask(_task, -1);
					return false;
				} else {
					QRemoteApiClient client = nas.getQRemoteApiClient();
					// Already have datastore object at vSphere
					if (dsObj.getType().toString().equals("VMFS")) {
						// A VMFS datastore with no remote host is FC-backed. One with a host is
						// reconnected over iSCSI.
						if (remoteNas == null) {
							FcDatastore datastore = new FcDatastore(_vsUtil, nas);
							// A false outcome fails the call, keeps an earlier failure, and skips
							// the rest of this iteration.
							result = datastore.connect(dsConnectInfo, dsObj, i, nas.isFcSecurity()) && result;
							if (result == false)
								continue;
						} else {
							String initiatiorIqn = "";
							if(dsConnectInfo.hbaIscsiNames == null){
								result = false;
								continue;
							}
							// The initiator comes from the HBA entry whose dsName equals this
							// datastore's name. The last match wins, and none leaves the empty
							// string.
							for(Object hbaObj : dsConnectInfo.hbaIscsiNames) {
								Map<String, Object> hba = (Map<String, Object>)hbaObj;
								String dsName = (String) hba.get("dsName");
								if(dsName.equals(dsConnectInfo.dsList.get(i))) {
									initiatiorIqn = (String) hba.get("initiator");
								}
							}
							VsHostSystem hs = _vsUtil.getHostSystemByHsMorValue(dsConnectInfo.uiResourceRef,
									dsConnectInfo.hostMorValues);
							// The initiator the host currently uses for this datastore's first
							// disk, or empty if the host sees none.
							String defalutInitiatorIQN = getDefalutInitIQN(dsObj, hs);

							VsRemoteIscsi remoteIscsiDs = (VsRemoteIscsi)dsObj.getRemoteNasList().get(0);
							Map<String, Object> chapInfo = new HashMap<String, Object>();
							chapInfo.put("chap", dsConnectInfo.chap.get(i));
							chapInfo.put("chapName", dsConnectInfo.chapName.get(i));
							String targetIqn = remoteIscsiDs.getTargetIQN();
							chapInfo.put("chapSecret", dsConnectInfo.chapSecret.get(i));
							chapInfo.put("mChap", dsConnectInfo.mutualChap.get(i));
							chapInfo.put("mChapName", dsConnectInfo.mutualChapName.get(i));
							chapInfo.put("mChapSecret", dsConnectInfo.mutualChapSecret.get(i));
							chapInfo.put("dsName", dsConnectInfo.dsList.get(i));

							chapInfo.put("changeChap", dsConnectInfo.changeChap);
							// A CHAP change reworks targets and ACLs first. The ACL add and the
							// connect below then run with the new settings.
							if(dsConnectInfo.changeChap) { //change chap property
								_changeChapProperty(client, nas, dsConnectInfo.uiResourceRef, dsConnectInfo.dsMorValues.get(i),targetIqn,
										initiatiorIqn, chapInfo, dsObj);
							}
							_addIscsiACL(client, nas, targetIqn, initiatiorIqn, chapInfo);
							// TODO Check chap value. Remove existed ACL when chap dismatch
							if (_connectIscsiDs(client, dsObj, hs, initiatiorIqn, chapInfo) == false)
								result = false;
							// When the datastore is now reached through a different initiator, the
							// old initiator's ACL entry is removed from the target.
							if( (defalutInitiatorIQN.equals("")==false) && (defalutInitiatorIQN.equals(initiatiorIqn)==false) ) {
								_deleteIscsiACL(client, nas, targetIqn, defalutInitiatorIQN);
							}
						}
					}

					// Already have datastore object at vSphere
					if (dsObj.getType().toString().equals("NFS") || (dsObj.getType().toString().equals("NFS41"))) {
						String shareNameOnNas = _dsStore.getShareNameOnNas(dsObj.getUID());
						if (shareNameOnNas == null) {
							_vsUtil.setVsTask(_task, -1);
							return false;
						}

						List<String[]> remoteNasList = new ArrayList<String[]>();

						List<String> nasEnabledDataPortList = nas.getEnabledDataPorts();
						for (String nasEnabledDataPort : nasEnabledDataPortList) {
							List<String> matchResultList = matchEnabledDataPorts(nasEnabledDataPort);
							if (matchResultList.size() == 0) {
								return false;
							}
							String v4DataPortIp = matchResultList.get(1);
							String v6DataPortIp = matchResultList.get(2);

							String[] remoteNasIp = new String[2];
							remoteNasIp[0] = v4DataPortIp;
							remoteNasIp[1] = v6DataPortIp;

							// Keeps the data ports whose IPv4 or IPv6 equals the datastore's
							// current remote host.
							if (v4DataPortIp.equals(remoteNas) || v6DataPortIp.equals(remoteNas)) {
								remoteNasList.add(remoteNasIp);
							}
						}
						String dsType = dsObj.getType().toString();
						_addNFSACL(client, nas, dsConnectInfo, shareNameOnNas);
						// The share path comes from vSphere's NFS entry instead of the saved share
						// name.
						String sharePath = ((VsRemoteNfs) dsObj.getRemoteNasList().get(0)).getRemotePath();
						if(_vsUtil.connectNfsDs(dsConnectInfo.uiResourceRef,
								dsConnectInfo.hostMorValues,
								remoteNasList,
								dsObj.getName(),
								sharePath,
								dsType) == false){
							result = false;
						}
					}

					if(dsObj.getType().toString().equals("VVOL")){
						String initiatiorIqn = "";
						if(dsConnectInfo.hbaIscsiNames == null){
							result = false;
							continue;
						}
						for(Object hbaObj : dsConnectInfo.hbaIscsiNames) {
							Map<String, Object> hba = (Map<String, Object>)hbaObj;
							String dsName = (String) hba.get("dsName");
							if(Objects.equals(dsName, dsConnectInfo.dsList.get(i))) {
								initiatiorIqn = (String) hba.get("initiator");
							}
						}

						VsHostSystem hs = _vsUtil.getHostSystemByHsMorValue(dsConnectInfo.uiResourceRef,
								dsConnectInfo.hostMorValues);
						String defalutInitiatorIQN = getDefalutInitIQN(dsObj, hs);

						VsRemoteIscsi remoteIscsiDs = (VsRemoteIscsi)dsObj.getRemoteNasList().get(0);
						String targetIqn = remoteIscsiDs.getTargetIQN();
						// VVol reconnects add the ACL without CHAP. The old initiator's entry is
						// then dropped as in the iSCSI case.
						_addIscsiACL(client, nas, targetIqn, initiatiorIqn);
						// TODO Check chap value. Remove existed ACL when chap dismatch
						if (_connectVVolDs(client, dsObj, hs, initiatiorIqn) == false)
							result = false;
						if( (defalutInitiatorIQN.equals("")==false) && (defalutInitiatorIQN.equals(initiatiorIqn)==false) ) {
							_deleteIscsiACL(client, nas, targetIqn, defalutInitiatorIQN);
						}
						// Progress jumps to 100 after each VVol datastore. The final state is
						// still set after the loop from result.
						_vsUtil.setVsTask(_task, 100);
					}
				}
			} //end of for loop
			// On success, a CHAP change is written to the database; otherwise the datastore store
			// is reloaded.
			if (result) {
				if (dsConnectInfo.changeChap) {
					DatabaseCtrl dbCtrl = DatabaseCtrl.getInstance();
					dbCtrl.save(true);
				} else {
					//Should need reload to update changes
					_dsStore.reload();
				}
				_vsUtil.setVsTask(_task, 100);
			} else {
				_vsUtil.setVsTask(_task, -1);
			}
		} catch (Exception e) {
			qap.resultCode = "-1";
			qap.resultMessage = e.getMessage();
			// The exception message is put on the task before the wrapped rethrow.
			_vsUtil.setVsTask(_task, -1, e.getMessage());
			throw new Exception("Connect Datastore failed: " + e.toString());
		} finally {
			try {
				qap.setEndTime(qap.getCurrentTime());
				if (qap.getQapSendRecord()){
					qap.setRecordTime(qap.getCurrentTime());
					qap.addOperationRecord("Connect Datastore");
					for (String recordNasIp : recordNasIpList) {
						qap.addNasRecord(_nasStore, recordNasIp);
					}
					for (String recordDsName : recordDsNameList) {
						qap.addDatastoreRecord(_dsStore, recordDsName);
					}
					qap.sendRecord();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return result;
	}

    // Connect an existing iscsi datastore to the host with the given chap info
    private boolean _connectIscsiDs(QRemoteApiClient client, VsDatastore ds, VsHostSystem hs, String initiatorIqn, Map<String, Object> chapInfo) {
        boolean result_addStaticTarget;
        boolean result_removeStaticTarget;
        boolean result_retryMountDsToHs;

        // Two cases. If the datastore exists but is unmounted on hs and the host's current
        // initiator is the requested one, the volume is only remounted and checked. With a
        // different initiator it adds static targets with the new CHAP, pins the preferred path,
        // removes the old initiator's targets and remounts with retries. If not connected at all,
        // it adds static targets, pins the path, attaches the LUN when needed and mounts with
        // retries. Exceptions give false.
        try {
            List<String> naaList = ds.getScsiDiskNames();
            // changeChap must be present in chapInfo. connectDs always sets it, and a missing
            // value would fail on unboxing and end in false.
            Boolean changeChap = (Boolean)chapInfo.get("changeChap");

            // The datastore is unmounted on the host
            if (ds.isUnmountedOnHost(hs)) {
                // The host's remote iSCSI entries are looked up by the datastore's first disk NAA.
                // None means this host cannot see the LUN, so the call fails.
                List<VsRemoteIscsi> remoteIscsiHsList = hs.getRemoteIscsiByNaa(naaList.get(0));
                if(remoteIscsiHsList.size()==0){
                    return false;
                }

                VsRemoteIscsi remoteIscsiHs = remoteIscsiHsList.get(0);
                String defaultInitiatorIqn = remoteIscsiHs.getInitiatorIQN();

                if(defaultInitiatorIqn.equals(initiatorIqn)){
                    // Same initiator, just mount it
                    ds.getHostMountList();
                    if (!ds.isMountedOnHost(hs)) {
                        hs.mountVmfsVolume(ds);
                        Thread.sleep(3000);

                        // After a CHAP change, the mount is checked by _checkDsMountOnHs instead
                        // of re-reading the mount list.
                        if(changeChap) {
                            return this._vsUtil._checkDsMountOnHs(hs, ds, initiatorIqn);
                        }

                        ds.getHostMountList();
                        if (!ds.isMountedOnHost(hs)) {
                            return false;
                        }
                    }
                } else{
                    // 1. add static target with new chap
                    result_addStaticTarget = _addStaticTarget(client, hs, ds, initiatorIqn, chapInfo);
                    if(result_addStaticTarget==false){
                        this._vsUtil.setVsTask(this._task, -1, "Fail to add static target, please check the account and password of CHAP is right.");
                        return false;
                    }
                    VsRemoteIscsi preferedTarget = ds.getPreferedTarget();
                    if(preferedTarget != null){
                        String lunId = hs.GetLunId(preferedTarget.getRemoteHost(),preferedTarget.getTargetIQN());
                        String preferPathName = hs.GetIscsiPathName(preferedTarget.getRemoteHost(),preferedTarget.getTargetIQN());
                        if(lunId == null || preferPathName ==null){
                            return false;
                        }
                        hs.SetMultipathInfoLogicalUnitPolicyToFix(lunId, preferPathName);
                    }

                    // 2. remove static target with old initiator
                    result_removeStaticTarget = _removeStaticTarget(client, hs, ds, defaultInitiatorIqn);
                    if(result_removeStaticTarget==false){
                        return false;
                    }
                    // 3. Still need to mount
                    result_retryMountDsToHs = this._vsUtil._retryMountDsToHs(hs, ds, initiatorIqn, true, changeChap);
                    return result_retryMountDsToHs;
                }

                return true;
            }

            // The datastore is not connected to the host
            // Add static target
            result_addStaticTarget = _addStaticTarget(client, hs, ds, initiatorIqn, chapInfo);
            if(result_addStaticTarget==false){
                this._vsUtil.setVsTask(this._task, -1, "Fail to add static target, please check the account and password of CHAP is right.");
                return false;
            }

            // Set multipath
            VsRemoteIscsi preferedTarget = ds.getPreferedTarget(hs);
            if(preferedTarget != null){
                String lunId = hs.GetLunId(preferedTarget.getRemoteHost(),preferedTarget.getTargetIQN());
                String preferPathName = hs.GetIscsiPathName(preferedTarget.getRemoteHost(),preferedTarget.getTargetIQN());
                if(lunId == null || preferPathName ==null){
                    return false;
                }
                hs.SetMultipathInfoLogicalUnitPolicyToFix(lunId, preferPathName);
            }

            // Attach the lun if it is not attached
            boolean isScsiLunAttached = hs.isScsiLunAttached(ds);

            // Scan vmfs
            try {
                if (!isScsiLunAttached) {
                    hs.attachScsiLun(ds);
                    hs.rescanVmfs();
                }
            }
            catch (Exception ex) {
                return false;
            }

            // Mount the datastore, retrying if needed
            result_retryMountDsToHs = this._vsUtil._retryMountDsToHs(hs, ds, initiatorIqn, !isScsiLunAttached, changeChap);
            return result_retryMountDsToHs;

        } catch (Exception e) {
            return false;
        }

    }

    // Enable datastore storage I/O control
    private void _enableDsSIOC(DsCreationInfo ds, ManagedObjectReference dsMor) {
        // Turns on storage I/O control for a new datastore through the vCenter that owns the UI
        // resource. Errors are printed only, so creation still counts as successful.
        try {
            String serverGuid = this._vsUtil.getVimObjRefService().getServerGuid(ds.uiResourceRef);
            VsUtil vsUtil = this._vsUtil.getVsUtil(serverGuid);

            VsDatastore vsDs = vsUtil.createDatastore(dsMor);
            vsDs.enableSIOC();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    // Connect iscsi datastore to host
    private boolean _connectIscsiDs(DsCreationInfo ds, int remotePort, String baseTargetIqn, Boolean isAluaEnable, Map<String, Object> chapInfo) {

        // Builds portal pairs like the VVol creator, but passes chapInfo to each static target and
        // creates a VMFS datastore on the first pair's IQN, with up to 5 attempts. SIOC is enabled
        // afterwards when requested. With several hosts, the first worker to succeed creates the
        // datastore under the mutex. Later workers, seeing the marker set, succeed once the LUN
        // for that target is visible. A failure removes the static targets from every host.
        try {
            int maxRetryTimes = 5;
            String serverGuid = this._vsUtil.getVimObjRefService().getServerGuid(ds.uiResourceRef);
            VsUtil vsUtil = this._vsUtil.getVsUtil(serverGuid);
            String iscsiName = ds.dsName;
            List<String[]> iqnList = new ArrayList<>();

            if (isAluaEnable) {
                for (String nasPortStr : ds.nasPorts) {
                    List<String> matchResultList = matchEnabledDataPorts(nasPortStr);
                    if(matchResultList.size() == 0){
                        return false;
                    }
                    String slot = matchResultList.get(0);
                    String ipv4 = matchResultList.get(1);
                    String ipv6 = matchResultList.get(2);
                    String targetIqn = String.format("%s.%s", baseTargetIqn, slot);
                    if(!ipv4.isEmpty()){
                        String[] iqn = new String[2];
                        iqn[0] = ipv4;
                        iqn[1] = targetIqn;
                        iqnList.add(iqn);
                    }
                    if(!ipv6.isEmpty()){
                        String[] iqn = new String[2];
                        iqn[0] = ipv6;
                        iqn[1] = targetIqn;
                        iqnList.add(iqn);
                    }
                }
            }
            else {
                String nasPort = ds.nasPorts.get(0);
                List<String> matchResultList = matchEnabledDataPorts(nasPort);
                if(matchResultList.size() == 0){
                    return false;
                }
                String ipv4 = matchResultList.get(1);
                String ipv6 = matchResultList.get(2);
                if(!ipv4.isEmpty()){
                    String[] iqn = new String[2];
                    iqn[0] = ipv4;
                    iqn[1] = baseTargetIqn;
                    iqnList.add(iqn);
                }
                if(!ipv6.isEmpty()){
                    String[] iqn = new String[2];
                    iqn[0] = ipv6;
                    iqn[1] = baseTargetIqn;
                    iqnList.add(iqn);
                }
            }

            // An empty pair list throws here, and the outer catch turns it into false.
            String firstTargetIqn = iqnList.get(0)[1];
            ManagedObjectReference mor = new ManagedObjectReference();
            String morType = this._vsUtil.getVimObjRefService().getResourceObjectType(ds.uiResourceRef);
            mor.setType(morType);
            mor.setValue(this._vsUtil.getVimObjRefService().getValue(ds.uiResourceRef));

            if(morType.equals("HostSystem")){
                VsHostSystem hs = vsUtil.createHostSystem(mor);
                Object hbaObj = ds.hbaIscsiNames.get(0);
                Map<String, Object> hba = (Map<String, Object>)hbaObj;
                String initiatiorIqn = (String)hba.get("hba");

                boolean setMultipathPolicyFixed  = true;
                boolean firstPath = true;

                for(String[] iqn : iqnList){
                    String remoteServer = iqn[0];
                    String targetIqn = iqn[1];
                    // Static targets carry the CHAP map, so CHAP applies to every path added.
                    hs.addInternetScsiStaticTargets(remoteServer, remotePort, targetIqn, initiatiorIqn, chapInfo);

                    if(firstPath){
                        if(!this._vsUtil._rescanHbaUntilPathActive(hs, remoteServer, targetIqn, initiatiorIqn)){
                            return false;
                        }
                        firstPath = false;
                    }//Only needs to check the active of first path

                    try{
                        String naa = hs.getNaaByTarget(remoteServer, targetIqn);
                        boolean isScsiLunAttached = hs.isScsiLunAttached(naa);
                        if (!isScsiLunAttached) {
                            hs.attachScsiLun(naa);
                            hs.rescanVmfs();
                        }
                    }
                    catch (Exception ex) {
                        continue;
                    }

                    if(setMultipathPolicyFixed){
                        String ipv4 = iqnList.get(0)[0];
                        String lunId = hs.GetLunId(ipv4, firstTargetIqn);
                        String preferPathName = hs.GetIscsiPathName(ipv4, firstTargetIqn);

                        if(lunId == null || preferPathName ==null){
                            return false;
                        }

                        hs.SetMultipathInfoLogicalUnitPolicyToFix(lunId, preferPathName);
                        setMultipathPolicyFixed = false;
                    }
                }//iqnList

                hs.rescanHba(hs.getIscsiHba(initiatiorIqn).getDevice());

                ManagedObjectReference dsMor = null;

                // The loop always runs five rounds but only acts while no datastore exists. That
                // means at most five tries and about 15 s of sleeping.
                for (int retryCount = 0; retryCount < maxRetryTimes; retryCount++) {
                   if (dsMor == null) {
                        Thread.sleep(3000);
                        hs.rescanVmfs();

                        // The datastore is created on the LUN behind the first pair's IQN. With
                        // ALUA that IQN includes the first port's slot suffix.
                        dsMor = hs.createIscsiDatastore(iscsiName, firstTargetIqn);
                    }
                }

                if (dsMor == null) {
                    for(String[] iqn : iqnList){
                        String remoteServer = iqn[0];
                        String targetIqn = iqn[1];
                        hs.removeInternetScsiStaticTargets(remoteServer, remotePort, targetIqn, initiatiorIqn);
                    }
                    return false;
                }

                // SIOC is enabled only after the datastore exists and only when requested.
                if(ds.SIOCEnable){
                    this._enableDsSIOC(ds, dsMor);
                }

                return true;
            }

            //*************************************************************************************************
            //Handles multiple hosts
            //*************************************************************************************************
            Object mutex = new Object();
            final StringBuffer isDsCreated = new StringBuffer("");
            boolean rtn = new ThreadUtil<String, Object>().WaitForProcesses(ds.hsMorValues, new ThreadUtil.ProcessStartWithOneParams<String>(){
                @Override
                public boolean run(String hsMorValue) {
                    ManagedObjectReference hmor = new ManagedObjectReference();
                    hmor.setType("HostSystem");
                    hmor.setValue(hsMorValue);
                    VsHostSystem hs = vsUtil.createHostSystem(hmor);

                    String hsName = hs.getName();

                    Map<String, Object> iScsiHba = null;

                    for (Object hbaObj : ds.hbaIscsiNames) {
                        Map<String, Object> hba = (Map<String, Object>)hbaObj;

                        String hbaHsName = (String)hba.get("hs");
                        if (hbaHsName.equals(hsName)) {
                            iScsiHba = hba;
                            break;
                        }
                    }
                    if (iScsiHba == null) {
                        return false;
                    }
                    try {
                        String initiatiorIqn = (String)iScsiHba.get("hba");
                        boolean setMultipathPolicyFixed  = true;
                        boolean firstPath = true;
                        for(String[] iqn : iqnList){
                            String remoteServer = iqn[0];
                            String targetIqn = iqn[1];
                            hs.addInternetScsiStaticTargets(remoteServer, remotePort, targetIqn, initiatiorIqn, chapInfo);

                            if(firstPath){
                                if(!_vsUtil._rescanHbaUntilPathActive(hs, remoteServer, targetIqn, initiatiorIqn)){
                                    return false;
                                }
                                firstPath = false;
                            }//Only needs to check the active of first path

                            try{
                                String naa = hs.getNaaByTarget(remoteServer, targetIqn);
                                boolean isScsiLunAttached = hs.isScsiLunAttached(naa);
                                if (!isScsiLunAttached) {
                                    hs.attachScsiLun(naa);
                                    hs.rescanVmfs();
                                }
                            }
                            catch (Exception ex) {
                                continue;
                            }

                            if(setMultipathPolicyFixed){
                                String ipv4 = iqnList.get(0)[0];
                                String lunId = hs.GetLunId(ipv4, firstTargetIqn);
                                String preferPathName = hs.GetIscsiPathName(ipv4, firstTargetIqn);

                                if(lunId == null || preferPathName ==null){
                                    return false;
                                }

                                hs.SetMultipathInfoLogicalUnitPolicyToFix(lunId, preferPathName);
                                setMultipathPolicyFixed = false;
                            }
                        }//iqnList

                        hs.rescanHba(hs.getIscsiHba(initiatiorIqn).getDevice());

                        ManagedObjectReference dsMor = null;

                        for (int retryCount = 0; retryCount < maxRetryTimes; retryCount++) {
                            Thread.sleep(3000);
                            hs.rescanVmfs();

                            // The lock makes creation happen once across hosts. An empty marker
                            // means no host has created the datastore yet.
                            synchronized(mutex){
                                if(isDsCreated.length() ==0){
                                    dsMor = hs.createIscsiDatastore(iscsiName, firstTargetIqn);
                                    if(dsMor != null){
                                        isDsCreated.append(true);
                                        if(ds.SIOCEnable){
                                            _enableDsSIOC(ds, dsMor);
                                        }
                                        return true;
                                    }
                                }
                                else{
                                    // Hosts after the first only need to see the LUN device behind
                                    // the first target IQN; a non-null NAA counts as connected.
                                    String lunNaa = hs.getDeviceNaaByTargetIqn(firstTargetIqn);
                                    if(lunNaa!=null){
                                        return true;
                                    }
                                }
                            }
                        }

                        // A host that never succeeds removes its own static targets before
                        // failing, and the cleanup below removes them again for every host.
                        for(String[] iqn : iqnList){
                            String remoteServer = iqn[0];
                            String targetIqn = iqn[1];
                            hs.removeInternetScsiStaticTargets(remoteServer, remotePort, targetIqn, initiatiorIqn);
                        }

                        return false;
                    } catch (Exception e) {
                        return false;
                    }
                }
            });

            //******************************************
            //Rollback
            //******************************************
            if(rtn == false){
                // The cleanup mirrors the worker: it rebuilds each host, finds its initiator and
                // removes every portal pair. Errors are swallowed so every host gets the attempt.
                for (String hsMorVal : ds.hsMorValues) {
                    try {
                        ManagedObjectReference hmor = new ManagedObjectReference();
                        hmor.setType("HostSystem");
                        hmor.setValue(hsMorVal);
                        VsHostSystem hs = vsUtil.createHostSystem(hmor);
                        String hsName = hs.getName();
                        Map<String, Object> iScsiHba = null;
                        for (Object hbaObj : ds.hbaIscsiNames) {
                            Map<String, Object> hba = (Map<String, Object>)hbaObj;
                            String hbaHsName = (String)hba.get("hs");
                            if (hbaHsName.equals(hsName)) {
                                iScsiHba = hba;
                                break;
                            }
                        }
                        if (iScsiHba != null) {
                            String initiatiorIqn = (String)iScsiHba.get("hba");
                            for(String[] iqn : iqnList){
                                String remoteServer = iqn[0];
                                String targetIqn = iqn[1];
                                hs.removeInternetScsiStaticTargets(remoteServer, remotePort, targetIqn, initiatiorIqn);
                            }
                        }
                    } catch (Exception e) {

                    }
                }
            }
            //******************************************
            return rtn;

        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Reconnects an existing VVol datastore on one host. It re-adds static targets without CHAP,
     * pins the preferred path and attaches the endpoint LUN if needed. Then it tries up to 5
     * times, 3 s apart, to recreate the datastore from the container ID and name vSphere already
     * holds. Any error gives false.
     */
    private boolean _connectVVolDs(QRemoteApiClient client, VsDatastore ds, VsHostSystem hs, String initiatorIqn) {
        boolean result_addStaticTarget;
        try {
            // Add static target
            result_addStaticTarget = _addStaticTarget(client, hs, ds, initiatorIqn);
            if (result_addStaticTarget == false) {
                return false;
            }

            // Set multipath
            VsRemoteIscsi preferedTarget = ds.getPreferedTarget();
            if(preferedTarget != null){
                String lunId = hs.GetLunId(preferedTarget.getRemoteHost(),preferedTarget.getTargetIQN());
                String preferPathName = hs.GetIscsiPathName(preferedTarget.getRemoteHost(),preferedTarget.getTargetIQN());
                if(lunId == null || preferPathName ==null){
                    return false;
                }
                hs.SetMultipathInfoLogicalUnitPolicyToFix(lunId, preferPathName);
            }

            boolean isScsiLunAttached = hs.isScsiLunAttached(ds);

            // Scan vmfs
            try {
                if (isScsiLunAttached == false) {
                    hs.attachScsiLun(ds);
                    hs.rescanVmfs();
                }
            } catch (Exception ex) {
                return false;
            }

            // Create the VVol datastore, retrying until it appears
            int maxRetryTimes = 5;
            ManagedObjectReference dsMor = null;

            for (int retryCount = 0; retryCount < maxRetryTimes; retryCount++) {
                if (dsMor == null) {
                    Thread.sleep(3000);
                    hs.rescanVmfs();

                    String storageContainerId = ds.getVVolContainerId();
                    String dsName = ds.getName();

                    dsMor = hs.createVvolDatastore(dsName, storageContainerId);
                }
            }

            if (dsMor == null) {
                return false;
            }
            return true;

        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Removes, from the default initiator's HBA, the send-target entries of each remote entry that
     * used that initiator. It then waits 1 s, rescans that HBA and waits 3 s so the change settles
     * before remounting. Any error, including a remote entry that is not iSCSI, gives false.
     */
    private boolean _removeStaticTarget(QRemoteApiClient client, VsHostSystem hs, VsDatastore ds, String defaultInitiatorIqn) {
        try {
            for (VsRemoteNas remoteNas : ds.getRemoteNasList()) {
                VsRemoteIscsi remoteIscsi = (VsRemoteIscsi) remoteNas;
                if(remoteIscsi.getInitiatorIQN().equals(defaultInitiatorIqn)){
                    hs.removeInternetScsiSendTargets(hs.getIscsiHba(defaultInitiatorIqn), remoteIscsi.getRemoteHost(), remoteIscsi.getTargetIQN());
                }
            }
            Thread.sleep(1000);
            hs.rescanHba(hs.getIscsiHba(defaultInitiatorIqn).getDevice());
            Thread.sleep(3000);

        } catch (Exception ex) {
            return false;
        }
        return true;
    }

    // Add static target of datastore without chap
    private boolean _addStaticTarget(QRemoteApiClient client, VsHostSystem hs, VsDatastore ds, String initiatorIqn) {
        // No-CHAP form: both CHAP modes 0 and all names and secrets empty. The changeChap key is
        // not set in this map.
        Map<String, Object> chapInfo = new HashMap<>();
        chapInfo.put("chap", 0);
        chapInfo.put("chapName", "");
        chapInfo.put("chapSecret", "");
        chapInfo.put("mChap", 0);
        chapInfo.put("mChapName", "");
        chapInfo.put("mChapSecret", "");
        return _addStaticTarget(client, hs, ds, initiatorIqn, chapInfo);
    }

	/**
	 * Finds the NAS target whose IQN or alternate IQN equals the datastore's first remote IQN. It
	 * fails when none matches or the target is disabled (status 0) without a CHAP change, and when
	 * any LUN mapped to it is unmapped or disabled. Then it adds static targets: without ALUA, one
	 * per remote entry, waiting until the paths are active; with ALUA and no preferred target, one
	 * per distinct host. Otherwise it adds the preferred target, waits for it, then one target per
	 * NAS data port.
	 */
	private boolean _addStaticTarget(QRemoteApiClient client, VsHostSystem hs, VsDatastore ds, String initiatorIqn,
			Map<String, Object> chapInfo) {
		Map<String, Object> targetListMap;
		Map<String, Object> lunListMap;
		Map<String, Object> getTargetResult;

		try {
			VsRemoteIscsi remoteIscsi;
			remoteIscsi = (VsRemoteIscsi) ds.getRemoteNasList().get(0);
			String targetIqn = null;
			String targetIqn_scb = null;
			int targetIndex = -1;
			int targetStatus = -1;
			int iSCSIPort = -1;
			targetListMap = client.getTargetList(false);

			Object[] targetObjectList = (Object[]) targetListMap.get("targetList");
			for (Object targetObject : targetObjectList) {
				@SuppressWarnings("unchecked")
				Map<String, Object> targetInfo = (Map<String, Object>) targetObject;
				// If several targets match, the last one in the list wins.
				if (targetInfo.get("targetIqn").equals(remoteIscsi.getTargetIQN())
						|| targetInfo.get("targetIqn_scb").equals(remoteIscsi.getTargetIQN())) {
					targetIqn = (String) targetInfo.get("targetIqn");
					targetIqn_scb = (String) targetInfo.get("targetIqn_scb");
					targetIndex = (Integer) targetInfo.get("targetIndex");
					targetStatus = (Integer) targetInfo.get("targetStatus");
				}
			}

			/*
			 * Target not found or disabled (and CHAP unchanged), return false
			 */

			if (targetIqn == null || targetIqn_scb == null || targetIndex == -1 || targetStatus == -1
					|| (targetStatus == 0 && !(Boolean) chapInfo.get("changeChap"))) {
				return false;
			}

			/*
			 * Check the target's luns are mapped and enabled. If not, return
			 * false.
			 */

			lunListMap = client.getLunList(false);
			Object[] lunObjectList = (Object[]) lunListMap.get("lunList");
			for (Object lunObject : lunObjectList) {

				@SuppressWarnings("unchecked")
				Map<String, Object> lunInfo = (Map<String, Object>) lunObject;
				Object[] lunTargetList = (Object[]) lunInfo.get("lunTargetList");
				Object[] lunEnableList = (Object[]) lunInfo.get("lunEnableList");
				// i walks lunEnableList in step with lunTargetList. The two arrays must be the
				// same length for a mapped target's enable flag to be read correctly.
				int i = 0;
				for (Object lunTarget : lunTargetList) {
					if (((Integer) lunTarget).intValue() == targetIndex) {
						Boolean isMapped = (Boolean) lunInfo.get("isMapped");
						Boolean lunEnable = (Boolean) lunEnableList[i];
						if (!isMapped || !lunEnable) {
							return false;
						}
					}
					i++;
				}
			}

			/*
			 * Single path for ALUA or Multi Path
			 */
			Boolean isALUAEnable = this._isAluaEnable(client);
			if (!isALUAEnable) {
				List<String> remoteHostList = new ArrayList<>();
				for (VsRemoteNas remoteNas : ds.getRemoteNasList()) {
					VsRemoteIscsi rIscsi = (VsRemoteIscsi) remoteNas;
					hs.addInternetScsiStaticTargets(rIscsi.getRemoteHost(), rIscsi.getRemotePort(), targetIqn,
							initiatorIqn, chapInfo);
					remoteHostList.add(rIscsi.getRemoteHost());
				}
				// Without ALUA, the wait covers every remote host added above, not only the first.
				if (!_vsUtil._rescanHbaUntilPathActive(hs, remoteHostList, targetIqn, initiatorIqn)) {
					return false;
				}
			} else {
				VsRemoteIscsi preferedTarget = ds.getPreferedTarget();
				if (preferedTarget == null) {
					// Deduplicates by remote host, so each portal gets one static target even when
					// several entries share it.
					List<String> addedDataPort = new ArrayList<>();
					for (VsRemoteNas rNas : ds.getRemoteNasList()) {
						VsRemoteIscsi rIscsi = (VsRemoteIscsi) rNas;
						if (!addedDataPort.contains(rIscsi.getRemoteHost())) {
							addedDataPort.add(rIscsi.getRemoteHost());
							hs.addInternetScsiStaticTargets(rIscsi.getRemoteHost(), rIscsi.getRemotePort(),
									rIscsi.getTargetIQN(), initiatorIqn, chapInfo);
						}
					}
					/*
					 * Add static targets and discover iscsi disks without
					 * expire waiting.
					 */
					hs.rescanHba(hs.getIscsiHba(initiatorIqn).getDevice());
					return true;
				}

				// Data ports come from the NAS registered under the first remote host's IP. If
				// that IP is not registered, the call fails.
				NasModel nas = _nasStore.getNasByIp(remoteIscsi.getRemoteHost());
				if (nas == null) {
					return false;
				}

				List<String> addedDataPort = new ArrayList<>();
				hs.addInternetScsiStaticTargets(preferedTarget.getRemoteHost(), preferedTarget.getRemotePort(),
						preferedTarget.getTargetIQN(), initiatorIqn, chapInfo);
				addedDataPort.add(preferedTarget.getRemoteHost());

				if (this._vsUtil._rescanHbaUntilPathActive(hs, preferedTarget.getRemoteHost(),
						preferedTarget.getTargetIQN(), initiatorIqn) == false)
					return false;
				for (String nasEnabledDataPort : nas.getEnabledDataPorts()) {
					List<String> matchResultList = matchEnabledDataPorts(nasEnabledDataPort);
					if (matchResultList.size() == 0) {
						return false;
					}
					// The slot is parsed as an integer. The NAS maps the preferred target's IQN to
					// the IQN used on that slot.
					int slot = Integer.parseInt(matchResultList.get(0));
					String ipv4 = matchResultList.get(1);
					String ipv6 = matchResultList.get(2);
					getTargetResult = client.getTargetIqnByOtherTargetIqn(preferedTarget.getTargetIQN(), slot);
					String staticTargetIqn = (String) getTargetResult.get("targetIqn");

					iSCSIPort = nas.getIscsiPort();
					if (iSCSIPort < 1 || iSCSIPort > 65535) {
						return false;
					}

					// Empty addresses and portals already added are skipped, so the preferred
					// portal is not added twice.
					if (!addedDataPort.contains(ipv4) && !"".equals(ipv4)) {
						addedDataPort.add(ipv4);
						hs.addInternetScsiStaticTargets(ipv4, iSCSIPort, staticTargetIqn, initiatorIqn, chapInfo);
					}
					if (!addedDataPort.contains(ipv6) && !"".equals(ipv6)) {
						addedDataPort.add(ipv6);
						hs.addInternetScsiStaticTargets(ipv6, iSCSIPort, staticTargetIqn, initiatorIqn, chapInfo);
					}

				}

				/*
				 * Add static targets and discover iscsi disks without expire
				 * waiting.
				 */
				hs.rescanHba(hs.getIscsiHba(initiatorIqn).getDevice());
			}
			return true;
		} catch (Exception e) {
			return false;
		}
	}
	
	/**
	 * Picks the initiator the host currently uses for this datastore. VVol datastores use the
	 * protocol endpoint NAA, others their first SCSI disk. If the host has no remote iSCSI entry
	 * for that device, the result is the empty string.
	 */
	private String getDefalutInitIQN(VsDatastore dsObj, VsHostSystem hs) {
		// Get default init
		String defalutInitiatorIQN = "";
		List<VsRemoteIscsi> remoteIscsiList = new ArrayList<VsRemoteIscsi>();
		if (dsObj.getType().toString().equals("VVOL")) {
			remoteIscsiList = hs.getRemoteIscsiByNaa((String) dsObj.getProtocolEndpointNaa().get(0));
		} else {
			remoteIscsiList = hs.getRemoteIscsiByNaa((String) dsObj.getScsiDiskNames().get(0));
		}

		if (remoteIscsiList.size() > 0) {
			VsRemoteIscsi remoteIscsi = remoteIscsiList.get(0);
			defalutInitiatorIQN = remoteIscsi.getInitiatorIQN();
		}
		
		return defalutInitiatorIQN;
	}

	/**
	 * Removes one initiator from a target's ACL, but only when iSCSI security is on, then waits 2
	 * s. A negative resultCode fails the task, and every error is rethrown wrapped.
	 */
	private void _deleteIscsiACL(QRemoteApiClient client, NasModel nas, String targetIqn, String initiatiorIqn)
			throws Exception {
		try {
			/*
			 * Delete former Iscsi ACL
			 */
			if (nas.getBIscsiSecurity()) {
				Map<String, Object> result = client.deleteIscsiAcl(targetIqn, initiatiorIqn);
				int resultCode = (Integer) result.get("resultCode");
				if (resultCode < 0) {
					String resultMsg = (String) result.get("resultMessage");
					_vsUtil.setVsTask(_task, -1);
					throw new Exception("deleteIscsiACL fails: " + resultMsg);
				}
				Thread.sleep(2000);
			}
		} catch (Exception e) {
			throw new Exception("Connect Datastore: Delete former iSCSI ACL failed: " + e.toString());
		}
	}

	/**
	 * Disables the NAS target whose IQN or alternate IQN equals the remote entry's IQN, keeping
	 * its alias and name. It returns true also when no target matches, and does not check the
	 * edit's result. An unregistered NAS or any error gives false.
	 */
	private boolean _deactiveNasTarget(VsRemoteIscsi remoteIscsi) {
		Map<String, Object> result;
		String targetAlias;
		String targetName;
		int targetIndex;

		try {
			NasModel nas = _nasStore.getNasByIp(remoteIscsi.getRemoteHost());
			if (nas == null) {
				_vsUtil.setVsTask(_task, -1);
				return false;
			}
			QRemoteApiClient client = nas.getQRemoteApiClient();
			result = client.getTargetListWithLunIDList();

			Object[] targetObjects = (Object[]) result.get("targetList");
			for (int i = 0; i < targetObjects.length; i++) {
				@SuppressWarnings("unchecked")
				Map<String, Object> iscsiTarget = (Map<String, Object>) targetObjects[i];
				if (remoteIscsi.getTargetIQN().equals(iscsiTarget.get("targetIqn"))
						|| remoteIscsi.getTargetIQN().equals(iscsiTarget.get("targetIqn_scb"))) {
					targetAlias = (String) iscsiTarget.get("targetAlias");
					targetName = (String) iscsiTarget.get("targetName");
					targetIndex = (Integer) iscsiTarget.get("targetIndex");
					client.editIscsiTargetStatus(targetAlias, targetName, targetIndex, false);
					return true;
				}
			}
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Refreshes saved datastore names, then unregisters the chosen VMs. For VVol it removes the
	 * hosts' static targets for the protocol endpoint, deletes the resource's initiators from the
	 * target ACL when iSCSI security is on, and rescans HBAs. It then unmounts from all hosts and
	 * saves the DB so the record stays for a later connect. Nothing on the NAS is removed apart
	 * from those ACL entries.
	 */
	@Override
	public synchronized Boolean disconnectDs(DsDestroyInfo ds) throws Exception {
		final String taskReason = "Disconnect Datastore";
		QapUtil qapInstance = new QapUtil();
		qapInstance.setStartTime(qapInstance.getCurrentTime());
		try {

			_task = _vsUtil.createVsTask(ds.uiResourceRef, VsTask.TaskId.DisconnectDatastore);
			/* Refresh Datastore */
			this._dsStore.UpdateAllDsName();

			_vsUtil.setVsTask(_task, 0, "Unregister VMs");
			if (!_vsUtil.unregisterVm(ds.uiResourceRef, ds.vmMorValues, ds.vmPowerOption)) {
				_vsUtil.setVsTask(_task, -1);
				return false;
			}

			if (ds.dsTypeText.equals(VsUtil.DsType.VVOL.toString())) {
				DsModel dsModel = this._dsStore.getDsByName(ds.dsName, "VVOL");
				String peNAA = dsModel.getProtocolEndpointNaa();

				VsRemoteIscsi remoteIscsi = this._vsUtil.getFirstRemoteIscsiByDsMorValue(ds.uiResourceRef, ds.dsMorValue,
						peNAA);
				NasModel nas;
				nas = this._nasStore.getNasByIp(remoteIscsi.getRemoteHost());
				if (null == nas) {
					_vsUtil.setVsTask(_task, -1);
					return false;
				}

				// Two online checks must pass: isOnline() and then isOnline(false). The second one
				// names the NAS in the task message when it fails.
				boolean bOnline = nas.isOnline();
				if (bOnline == false) {
					_vsUtil.setVsTask(_task, -1);
					return false;
				}

				// Online double-check
				if (nas.isOnline(false) == false) {
					_vsUtil.setVsTask(_task, -1, "The nas is not online");
					return false;
				}

				QRemoteApiClient client = nas.getQRemoteApiClient();

				if (null != dsModel) {
					_vsUtil.removeIscsiTarget(ds.uiResourceRef, ds.dsMorValue, peNAA);
				}
				
				// Delete the ACL entries of all initiators of the resource
				if (nas.getBIscsiSecurity() ) {
					String targetIqn = remoteIscsi.getTargetIQN();
					for (String initiatorIqn : _vsUtil.getInitiatorIqns(ds.uiResourceRef)) {
						client.deleteIscsiAcl(targetIqn, initiatorIqn);
						// Waits 3 s after each ACL removal before the next one.
						Thread.sleep(3000);
					}
				}
				
				_vsUtil.rescanHba(ds.uiResourceRef, ds.dsMorValue);
			}

			_vsUtil.setVsTask(_task, 50, "Unmount all hosts");
			if (!_vsUtil.unmountDatastore(ds.uiResourceRef, ds.dsMorValue)) {
				_vsUtil.setVsTask(_task, -1);
				return false;
			}

			// keep record for restoring
			DatabaseCtrl dbCtrl = DatabaseCtrl.getInstance();
			dbCtrl.save(true);
			_vsUtil.setVsTask(_task, 100);

			return true;

		} catch (Exception e) {
			qapInstance.resultCode = "-1";
			qapInstance.resultMessage = e.getMessage();
			throw new Exception(taskReason + " failed: " + e.toString());
		} finally {
			// Send record for auto
			try {
				qapInstance.setEndTime(qapInstance.getCurrentTime());
				if (qapInstance.getQapSendRecord()) {
					qapInstance.setRecordTime(qapInstance.getCurrentTime());

					DsModel dsModel = this._dsStore.getDsByName(ds.dsName);
					qapInstance.addOperationRecord(taskReason);
					if (dsModel != null) {
						qapInstance.addNasRecord(this._nasStore, dsModel.getServer());
					}

					qapInstance.addDatastoreRecord(this._dsStore, ds.dsName);
					qapInstance.sendRecord();
				}
			} catch (Exception e) {
				// do nothing so the upper layer can get correct error message
				// here
				e.printStackTrace();
			}
		}
	}

	/**
	 * Dispatches on the datastore type text. VMFS goes to iSCSI destroy or FC destroy by the saved
	 * record's type; NFS and NFS41 go to the NFS destroyer; VVOL goes to the VVol destroyer.
	 * Anything else gives false. The record, NAS and record entry are read before the try so the
	 * finally block can still report them after deletion.
	 */
	@Override
	public synchronized Boolean destroyDs(DsDestroyInfo ds) throws Exception {
		final String taskReason = "Destroy Datastore";
		QapUtil qapInstance = new QapUtil();
		qapInstance.setStartTime(qapInstance.getCurrentTime());

		DsModel dsModel = this._dsStore.getDsByName(ds.dsName);
		NasModel nas = null;
		if (null != dsModel) {
			nas = this._nasStore.getNasByIp(dsModel.getServer());
		}
		DsRecord dsRecord = this._dsStore.getDsRecordByName(ds.dsName);
		try {
			if (ds.dsTypeText.equals(VsUtil.DsType.VMFS.toString())) {
				// A VMFS datastore with no saved record fails here with a null dereference,
				// rethrown as 'Destroy Datastore failed'.
				if (dsModel.getDsType().equals("iSCSI")) {
					// for iscsi need remove target
					return this._destroyIscsiDs(ds);
				} else if (dsModel.getDsType().equals("FC")) {
					if (null == nas) {
						throw new Exception(
								"Plugin cannot destroy FC Datastore because the datastore information is not found in database.");
					}
					if (!nas.isOnline()) {
						throw new Exception("The nas is not online");
					}
					// The UID is read before destroy, while vSphere still has the datastore. The
					// record and QoS entry are removed by it afterwards.
					String vdsUid = this._vsUtil.getDsUid(ds.uiResourceRef, ds.dsMorValue);
					FcDatastore datastore = new FcDatastore(this._vsUtil, nas);
					if (!datastore.destroy(ds, nas.isFcSecurity())) {
						return false;
					}
					this._dsStore.removeDsRecordMapByVsDsUid(vdsUid);
					// A missing QoS entry is ignored, so destroy still succeeds.
					try {
						// remove saved QoS
						this._qosStore.removeQoS(vdsUid);
					} catch (Exception e) {
					}
					
					DatabaseCtrl dbCtrl = DatabaseCtrl.getInstance();
					dbCtrl.save(true);
					return true;
				}
			} else if (ds.dsTypeText.equals(VsUtil.DsType.NFS.toString())
					|| ds.dsTypeText.equals(VsUtil.DsType.NFS41.toString())) {
				return this._destroyNfsDs(ds);
			} else if (ds.dsTypeText.equals(VsUtil.DsType.VVOL.toString())) {
				return this._destroyVVolDs(ds);
			}
			return false;
		} catch (Exception e) {
			qapInstance.resultCode = "-1";
			qapInstance.resultMessage = e.getMessage();
			throw new Exception(taskReason + " failed: " + e.toString());
		} finally {
			// Send record for auto
			try {
				qapInstance.setEndTime(qapInstance.getCurrentTime());
				if (qapInstance.getQapSendRecord()) {
					qapInstance.setRecordTime(qapInstance.getCurrentTime());
					qapInstance.addOperationRecord(taskReason);
					qapInstance.addNasRecord(nas);
					qapInstance.addDatastoreRecord(dsModel, dsRecord);
					qapInstance.sendRecord();
				}
			} catch (Exception e) {
				// do nothing so the upper layer can get correct error message
				// here
				e.printStackTrace();
			}
		}
	}

    /**
     * Forgets the saved record and CHAP entry for a datastore and saves the DB. Any failure,
     * including an unknown UID, returns null rather than false.
     */
    @Override
    public Boolean removeEntry(Object dsRef) throws Exception {
        try {
            String dsUid = _vsUtil.getUid(dsRef);
            DsModel ds = _dsStore.getDs(dsUid);

            _dsStore.removeDsRecordMap(dsUid);

            _chapStore.removeChap(ds.getDsName());

            // Save to config
            DatabaseCtrl dbCtrl = DatabaseCtrl.getInstance();
            dbCtrl.save(true);
        } catch (Exception e) {
            return null;
        }

        return true;
    }

    /**
     * Returns {'chapInfo': {dsName: settings}} for each requested name. Numbers are sent as
     * strings, and names without saved CHAP get '0' modes and empty names and secrets.
     */
    @Override
    public Map<String, Object> getChapPropertyByDsList(List<String> dsNameList) throws Exception {
        Map<String, Object> result = new HashMap<>();
        Map<String, Object> chapList = new HashMap<>();

        for (String dsName : dsNameList) {
            Map<String, String> chap = new HashMap<>();

            ChapModel chapInfo = _chapStore.getChapByDsName(dsName);
            if (chapInfo == null) {
                chap.put("chap", String.valueOf(0));
                chap.put("chapName", "");
                chap.put("chapSecret", "");
                chap.put("mChap", String.valueOf(0));
                chap.put("mChapName", "");
                chap.put("mChapSecret", "");
            } else {
                chap.put("chap", String.valueOf(chapInfo.getChap()));
                chap.put("chapName", chapInfo.getChapName());
                chap.put("chapSecret", chapInfo.getChapSecret());
                chap.put("mChap", String.valueOf(chapInfo.getMutualChap()));
                chap.put("mChapName", chapInfo.getMutualChapName());
                chap.put("mChapSecret", chapInfo.getMutualChapSecret());
            }
            chapList.put(dsName, chap);
        }
        result.put("chapInfo", chapList);

        return result;
    }

    @Override
    public Map<String, String> getHostSystemByRef(Object hsRef) throws Exception {
        VsHostSystem hs = _vsUtil.getHostsystemByRef(hsRef);

        Map<String, String> result = new HashMap<>();
        result.put("hsName", hs.getName());
        result.put("hsMorValue", hs.getVimMor().getValue());

        return result;
    }

    @Override
    public Map<String, String> getDatastoreByRef(Object dsRef) throws Exception {
        VsDatastore ds = _vsUtil.getDatastoreByRef(dsRef);

        Map<String, String> result = new HashMap<>();
        result.put("dsName", ds.getName());
        result.put("dsTypeText", ds.getType().toString());
        result.put("dsMorValue", ds.getVimMor().getValue());

        return result;
    }

    /**
     * Lists connected hosts of the datacenter or cluster as name to MOR value. Two hosts with the
     * same name keep the last one.
     */
    @Override
    public Map<String, Object> getHostSystemListByRef(Object dsRef) throws Exception {

        List<VsHostSystem> hsList = _vsUtil.getHostListinDCorCLByRef(dsRef);

        Map<String, String> hss = new HashMap<>();
        for (VsHostSystem hs : hsList) {
            // Check if the hostsystem is disconnected
            if (!hs.isConnected()) {
                continue;
            }

            String hsMorValue = hs.getVimMor().getValue();
            hss.put(hs.getName(), hsMorValue);
        }

        Map<String, Object> result = new HashMap<>();
        result.put("hostsystem", hss);

        return result;
    }

    /**
     * Creates its own task. It refuses when the NAS is unknown or offline, when the LUN has a
     * snapshot-sync job, or when the target carries more than one LUN. It drops the QoS entry,
     * unregisters VMs, unmounts everywhere and removes host static targets. If another resource
     * still uses the datastore, it only drops ACLs and rescans. Otherwise it disables the target,
     * deletes the target then the LUN, and removes the saved record and CHAP entry.
     */
    private Boolean _destroyIscsiDs(DsDestroyInfo ds) throws Exception {
        // init task
        _task = _vsUtil.createVsTask(ds.uiResourceRef, VsTask.TaskId.DestroyDatastore);
        _vsUtil.setVsTask(_task, 0, "Destroy datastore");

        // get remote host and tail of share path
        VsRemoteIscsi remoteIscsi =
            _vsUtil.getFirstRemoteIscsiByDsMorValue(ds.uiResourceRef, ds.dsMorValue);

        String vdsUid = _vsUtil.getDsUid(ds.uiResourceRef, ds.dsMorValue);
        // get nas
        NasModel nas = _nasStore.getNasByIp(remoteIscsi.getRemoteHost());
        if (nas == null) {
                _vsUtil.setVsTask(_task, -1);
            return false;
        }
        boolean bOnline = nas.isOnline();
        if (bOnline == false) {
                _vsUtil.setVsTask(_task, -1);
            return false;
        }

        if (nas.isOnline(false) == false) {
            _vsUtil.setVsTask(_task, -1, "The nas is not online");
            return false;
        }

        // Check whether has snapsync job
        QRemoteApiClient client = nas.getQRemoteApiClient();
        Map<String, Object> syncLunList = null;

        // Get NAA is index=1
        String naa = remoteIscsi.getNaa().split("\\.")[1];

        // The NAA passed is the second dot-separated part of the remote entry's NAA, so 'naa.X'
        // yields 'X'. A negative resultCode is read as no sync job.
        syncLunList = client.checkLunHasSyncJob(naa, false);

        int resultCode = (int) syncLunList.get("resultCode");
        boolean bSyncJobResult = true;
        if (resultCode < 0) {
            bSyncJobResult = false;
        } else {
            bSyncJobResult = (boolean) syncLunList.get("bSync");
        }

        if (bSyncJobResult){
            String message = "The lun which used in the Datastore has a snapsync job on NAS, so it cannot be destroyed.You must remove the snap sync job first.";
            _vsUtil.setVsTask(_task, -1, message);
            return false;
        }

        // Check whether the iSCSI target is mapped by 2 or more LUNs
        boolean isUnderMultipleLunsTarget = false;
        Map<String, Object> targets = client.getTargetListWithLunIDList();
        Object[] targetObjects = (Object[]) targets.get("targetList");
        for (int i = 0; i < targetObjects.length; i++) {
            Map<String, Object> iscsiTarget = (Map<String, Object>) targetObjects[i];
            if (iscsiTarget.get("targetIqn").equals(remoteIscsi.getTargetIQN()) || 
                iscsiTarget.get("targetIqn_scb").equals(remoteIscsi.getTargetIQN()) ) {
                Object[] lunIDs = (Object[]) iscsiTarget.get("lunIDList");
                // More than one LUN ID on the target means other LUNs share it, so destroy stops.
                if (lunIDs.length > 1) {
                    isUnderMultipleLunsTarget = true;
                }
                break;
            }
        }

        if (isUnderMultipleLunsTarget) {
            _vsUtil.setVsTask(_task, -1, "Operatrion failed due to the iSCSI target is mapped by two or more LUNs. Please manually remove the datastore");
            return false;
        }

        try{
            //Get local QoS
            QoSModel qos = _qosStore.getQoSByDsUid(vdsUid);
            client.deleteQoSPolicy(qos.getQoSName());
            client.deleteQoSGroup(qos.getQoSName());
            _qosStore.removeQoS(vdsUid);
        }catch(Exception e){
            ;
        }

        // unregister vm
        _vsUtil.setVsTask(_task, 10, "Unregister VMs");
        if (_vsUtil.unregisterVm(ds.uiResourceRef, ds.vmMorValues, ds.vmPowerOption) == false) {
            _vsUtil.setVsTask(_task, -1, "Unregister VMs failed");
            return false;
        }

        // unmount Ds from all hosts
        _vsUtil.setVsTask(_task, 25, "Unmount all hosts");
        if (_vsUtil.unmountAllHosts(ds.uiResourceRef, ds.dsMorValue) == false) {
            _vsUtil.setVsTask(_task, -1, "Unmount datastore from hosts failed");
            return false;
        }

        //Remove Iscsi target for each ESXi 
        _vsUtil.removeIscsiTarget(ds.uiResourceRef, ds.dsMorValue);

		boolean bNeedRemoveIscsiLun;
		// True when no resource still has the datastore connected. Only then are the target and
		// LUN removed on the NAS.
		bNeedRemoveIscsiLun = _vsUtil.isDatastoreDisconnected(ds.uiResourceRef, ds.dsMorValue);        

		//deactive iscsi lun if there is no any datastore under the target iqn.
		if(bNeedRemoveIscsiLun)
		{
			_deactiveNasTarget(remoteIscsi);
		}
		
		// Still used elsewhere: drop this resource's initiators from the ACL so other hosts keep
		// their access, rescan, and finish while keeping the saved record.
		if(bNeedRemoveIscsiLun==false)
		{
	        //Remove the ACL to let other ESXi can mount this datastore.
	        if (nas.getBIscsiSecurity()) {
	            String targetIqn = remoteIscsi.getTargetIQN();
	            for (String initiatorIqn : _vsUtil.getInitiatorIqns(ds.uiResourceRef)) {
	                client.deleteIscsiAcl(targetIqn, initiatorIqn);
	                Thread.sleep(3000);
	            }
	        }
	        
	        _vsUtil.rescanHba(ds.uiResourceRef, ds.dsMorValue);
	        _vsUtil.rescanVmfs(ds.uiResourceRef, ds.dsMorValue);

	        _vsUtil.setVsTask(_task, 100);		
	        return true;		
		}
        
        //--------------------- deactive iscsi lun------------------------
       
        // Re-discover
        _vsUtil.rescanHba(ds.uiResourceRef, ds.dsMorValue);
        _vsUtil.rescanVmfs(ds.uiResourceRef, ds.dsMorValue);

        // Get target index by IQN
        _vsUtil.setVsTask(_task, 50, "Get iSCSI Static Target list");
        int targetIndex = -1;
        int lunIndex = -1;
        targets = client.getTargetListWithLunIDList();
        targetObjects = (Object[]) targets.get("targetList");
        for (int i = 0; i < targetObjects.length; i++) {
            Map<String, Object> iscsiTarget = (Map<String, Object>) targetObjects[i];
            if (iscsiTarget.get("targetIqn").equals(remoteIscsi.getTargetIQN()) || 
                iscsiTarget.get("targetIqn_scb").equals(remoteIscsi.getTargetIQN())) {
                targetIndex = (int) iscsiTarget.get("targetIndex");
                Object[] lunIDs = (Object[]) iscsiTarget.get("lunIDList");
                // The first LUN ID is parsed from its string form. This is the LUN deleted after
                // the target.
                lunIndex = Integer.parseInt((String) lunIDs[0]);
                break;
            }
        }

        if (targetIndex == -1) {
            _vsUtil.setVsTask(_task, -1, "Get target Index failed");
            return false;
        }

        if (lunIndex == -1) {
            _vsUtil.setVsTask(_task, -1, "Get lun Index failed");
            return false;
        }

        // Delete target on NAS
        _vsUtil.setVsTask(_task, 60, "Delete iSCSI Target");
        // The target is deleted before the LUN.
        Map<String, Object> result = client.deleteTarget(targetIndex);

        resultCode = (int) result.get("resultCode");
        if (resultCode < 0) {
            _vsUtil.setVsTask(_task, -1, "Delete iSCSI Target failed");
            return false;
        }

        // Delete LUN on NAS
        _vsUtil.setVsTask(_task, 70, "Delete iSCSI LUN");
        result = client.deleteIscsiLun(lunIndex);
        resultCode = (int) result.get("resultCode");

        if (resultCode < 0) {
            _vsUtil.setVsTask(_task, -1, "Delete iSCSI LUN failed");
            return false;
        }

        // Write record to DB
        _vsUtil.setVsTask(_task, 90, "Write to config file");
        _dsStore.removeDsRecordMapByVsDsUid(vdsUid);

        _chapStore.removeChap(ds.dsName);

        // Save to config
        DatabaseCtrl dbCtrl = DatabaseCtrl.getInstance();
        dbCtrl.save(true);

        _vsUtil.setVsTask(_task, 100);

        return true;
    }

    /**
     * Like iSCSI destroy but for VVol, catching every error and returning false. It refuses when
     * the target carries any LUN ID, then unregisters VMs and removes host static targets for the
     * endpoint. It disables the target if nothing still uses the datastore, then unmounts
     * everywhere. If still used elsewhere it only drops ACLs. Otherwise it unmaps and deletes the
     * protocol endpoint, deletes the container, deletes the target, rescans the provider and
     * removes the saved record.
     */
    private Boolean _destroyVVolDs(DsDestroyInfo ds) throws Exception {
        // init task
        _task = _vsUtil.createVsTask(ds.uiResourceRef, VsTask.TaskId.DestroyDatastore);
        _vsUtil.setVsTask(_task, 0, "Destroy datastore");
        DsModel dsModel = null;

        try {
            dsModel = _dsStore.getDsByName(ds.dsName, "VVOL");
            if (dsModel == null) {
                _vsUtil.setVsTask(_task, -1);
                return false;
            }
            String peNAA = dsModel.getProtocolEndpointNaa();
            // get remote host and tail of share path
            VsRemoteIscsi remoteIscsi =
                    _vsUtil.getFirstRemoteIscsiByDsMorValue(ds.uiResourceRef, ds.dsMorValue, peNAA);

            String vdsUid = _vsUtil.getDsUid(ds.uiResourceRef, ds.dsMorValue);
            // get nas
            NasModel nas = _nasStore.getNasByIp(remoteIscsi.getRemoteHost());
            if (nas == null) {
                _vsUtil.setVsTask(_task, -1);
                return false;
            }
            boolean bOnline = nas.isOnline();
            if (bOnline == false) {
                _vsUtil.setVsTask(_task, -1);
                return false;
            }

            if (nas.isOnline(false) == false) {
                _vsUtil.setVsTask(_task, -1, "The nas is not online");
                return false;
            }

            QRemoteApiClient client = nas.getQRemoteApiClient();
            QRemoteApiClient3 client3 = nas.getQRemoteApiClient3();

            // Check whether the iSCSI target is mapped by any LUN
            boolean isUnderMultipleLunsTarget = false;
            Map<String, Object> targets = client.getTargetListWithLunIDList(false);
            Object[] targetObjects = (Object[]) targets.get("targetList");
            for (int i = 0; i < targetObjects.length; i++) {
                Map<String, Object> iscsiTarget = (Map<String, Object>) targetObjects[i];
                if (iscsiTarget.get("targetIqn").equals(remoteIscsi.getTargetIQN()) ||
                        iscsiTarget.get("targetIqn_scb").equals(remoteIscsi.getTargetIQN())) {
                    Object[] lunIDs = (Object[]) iscsiTarget.get("lunIDList");
                    // Any LUN ID on the target stops the destroy, not only two or more.
                    if (lunIDs.length > 0) {
                        isUnderMultipleLunsTarget = true;
                    }
                    break;
                }
            }

            if (isUnderMultipleLunsTarget) {
                _vsUtil.setVsTask(_task, -1, "Operatrion failed due to the iSCSI target is mapped by two or more LUNs. Please manually remove the datastore");
                return false;
            }

            // unregister vm
            _vsUtil.setVsTask(_task, 10, "Unregister VMs");
            if (_vsUtil.unregisterVm(ds.uiResourceRef, ds.vmMorValues, ds.vmPowerOption) == false) {
                _vsUtil.setVsTask(_task, -1, "Unregister VMs failed");
                return false;
            }

                //Remove Iscsi target for each ESXi
                dsModel = _dsStore.getDsByName(ds.dsName, "VVOL");
                if (dsModel != null)
                    _vsUtil.removeIscsiTarget(ds.uiResourceRef, ds.dsMorValue, dsModel.getProtocolEndpointNaa());

                _vsUtil.rescanHba(ds.uiResourceRef, ds.dsMorValue);
                boolean  bNeedRemoveIscsiLun = _vsUtil.isDatastoreDisconnected(ds.uiResourceRef, ds.dsMorValue);

                //deactive iscsi lun if there is no any datastore under the target iqn.
                if(bNeedRemoveIscsiLun)
                {
                    _deactiveNasTarget(remoteIscsi);
                }
            // unmount Ds from all hosts
            _vsUtil.setVsTask(_task, 25, "Unmount all hosts");
            if (_vsUtil.unmountAllHosts(ds.uiResourceRef, ds.dsMorValue) == false) {
                _vsUtil.setVsTask(_task, -1, "Unmount datastore from hosts failed");
                return false;
            }

            if (bNeedRemoveIscsiLun == false) {
                //Remove the ACL to let other ESXi can mount this datastore.
                if (nas.getBIscsiSecurity()) {
                    String targetIqn = remoteIscsi.getTargetIQN();
                    for (String initiatorIqn : _vsUtil.getInitiatorIqns(ds.uiResourceRef)) {
                        client.deleteIscsiAcl(targetIqn, initiatorIqn);
                        Thread.sleep(3000);
                    }
                }

                _vsUtil.setVsTask(_task, 100);
                return true;
            }

            String peId = "";
            String containerId = dsModel.getContainerId();

            // An empty ID array asks for all protocol endpoints. The one whose NAA matches the
            // record is chosen, last match winning, and peId stays empty if none matches.
            Map<String, Object> result = client3.vasaGetProtocolEndpoints(new String[0], false);
            Object[] peInfos = (Object[]) result.get("peInfos");

            for (Object peInfo : peInfos) {
                Map<String, Object> peInfoMap = (Map<String, Object>) peInfo;
                if (((String) peInfoMap.get("naa")).equals(dsModel.getProtocolEndpointNaa())) {
                    peId = (String) peInfoMap.get("peId");
                }
            }

            result = client3.vasaUnmapProtocolEndpoint(peId);
            int resultCode = (int) result.get("resultCode");
            if (resultCode < 0) {
                _vsUtil.setVsTask(_task, -1, "Unmap protocol endpoint failed");
                return false;
            }
            result = client3.vasaDeleteProtocolEndpoint(peId);
            resultCode = (int) result.get("resultCode");
            if (resultCode < 0) {
                _vsUtil.setVsTask(_task, -1, "Delete protocol endpoint failed");
                return false;
            }
            result = client3.vasaDeleteStorageContainer(containerId);
            resultCode = (int) result.get("resultCode");

            if (resultCode < 0) {
                _vsUtil.setVsTask(_task, -1, "Delete storage container failed");
                return false;
            }

            // Get target index by IQN
            _vsUtil.setVsTask(_task, 50, "Get iSCSI Static Target list");
            int targetIndex = -1;
            targets = client.getTargetListWithLunIDList();
            targetObjects = (Object[]) targets.get("targetList");
            for (int i = 0; i < targetObjects.length; i++) {
                Map<String, Object> iscsiTarget = (Map<String, Object>) targetObjects[i];
                if (iscsiTarget.get("targetIqn").equals(remoteIscsi.getTargetIQN()) ||
                        iscsiTarget.get("targetIqn_scb").equals(remoteIscsi.getTargetIQN())) {
                    targetIndex = (int) iscsiTarget.get("targetIndex");
                    break;
                }
            }

            if (targetIndex == -1) {
                _vsUtil.setVsTask(_task, -1, "Get target Index failed");
                return false;
            }

            // Delete target on NAS
            _vsUtil.setVsTask(_task, 60, "Delete iSCSI Target");
            Map<String, Object> deleteResult = client.deleteTarget(targetIndex);

            resultCode = (int) deleteResult.get("resultCode");
            if (resultCode < 0) {
                _vsUtil.setVsTask(_task, -1, "Delete iSCSI Target failed");
                return false;
            }

            // The provider is rescanned so the deleted container no longer shows in vSphere.
            VsSms sms = _vsUtil.getVsUtil().createSms();
            sms.rescanProvider();

            // Write record to DB
            _vsUtil.setVsTask(_task, 90, "Write to config file");
            _dsStore.removeDsRecordMapByVsDsUid(vdsUid);

            // Save to config
            DatabaseCtrl dbCtrl = DatabaseCtrl.getInstance();
            dbCtrl.save(true);

            _vsUtil.setVsTask(_task, 100);

            return true;
        } catch (Exception e) {
            e.printStackTrace();
            _vsUtil.setVsTask(_task, -1);
            return false;
        }
    }

    /**
     * Checks the NAS and any snapshot-sync job on the share path, drops the QoS entry, unregisters
     * VMs and unmounts. If no resource still uses the datastore, it removes the NAS volume when
     * destroyable, else the shared folder, then deletes the saved record. Otherwise it removes the
     * hosts' IPs from the NFS ACL when NFS security is on and returns true with the record kept.
     */
    private Boolean _destroyNfsDs(DsDestroyInfo ds) throws Exception {
        // init task
        _task = _vsUtil.createVsTask(ds.uiResourceRef, VsTask.TaskId.DestroyDatastore);
        _vsUtil.setVsTask(_task, 0, "Destroy datastore");

        // get remote host and tail of share path
        VsDatastore dsObj = _vsUtil.getDatastoreByDsMorValue(ds.uiResourceRef, ds.dsMorValue);
        VsRemoteNas rNas = dsObj.getRemoteNasList().get(0);
        String remoteNas = rNas.getRemoteHost();
        String sharePath = ((VsRemoteNfs) rNas).getRemotePath();

        // get nas
        NasModel nas = _nasStore.getNasByIp(remoteNas);

        String vdsUid = _vsUtil.getDsUid(ds.uiResourceRef, ds.dsMorValue);
        if (nas == null) {
                _vsUtil.setVsTask(_task, -1);
            return false;
        }
        boolean bOnline = nas.isOnline();
        if (bOnline == false) {
                _vsUtil.setVsTask(_task, -1);
            return false;
        }

        if (nas.isOnline(false) == false) {
                _vsUtil.setVsTask(_task, -1, "The nas is not online");
            return false;
        }
        // Check whether has snapsync job
        QRemoteApiClient client = nas.getQRemoteApiClient();
        Map<String, Object> syncVolList = null;

        // A negative resultCode is read as no sync job.
        syncVolList = client.checkVolHasSyncJob(sharePath, false);

        int resultCode = (int) syncVolList.get("resultCode");
        boolean bSyncJobResult = true;
        if (resultCode < 0) {
            bSyncJobResult = false;
        } else {
            bSyncJobResult = (boolean) syncVolList.get("bSync");
        }

        if (bSyncJobResult) {
            String message = "The volume which used in the Datastore has a snapsync job on NAS, so it cannot be destroyed.You must remove the snap sync job first.";

            _vsUtil.setVsTask(_task, -1, message);
            return false;
        }

        try{
                    //Get local QoS
                    QoSModel qos = _qosStore.getQoSByDsUid(vdsUid);
                    client.deleteQoSPolicy(qos.getQoSName());
                    client.deleteQoSGroup(qos.getQoSName());
                    _qosStore.removeQoS(vdsUid);
        }catch(Exception e){
            ;
        }
        
        // unregister vm
        _vsUtil.setVsTask(_task, 10, "Unregister VMs");
        if (_vsUtil.unregisterVm(ds.uiResourceRef, ds.vmMorValues, ds.vmPowerOption) == false) {
            _vsUtil.setVsTask(_task, -1, "Unregister VMs failed");
            return false;
        }

        // unmount Ds from hosts
        _vsUtil.setVsTask(_task, 50, "Unmount all hosts");
        if (_vsUtil.unmountDatastore(ds.uiResourceRef, ds.dsMorValue) == false) {
            _vsUtil.setVsTask(_task, -1);
            return false;
        }

		// True removes the volume or folder on the NAS; false only drops NFS ACLs and ends without
		// touching the record.
		boolean isDatastoreDisconnected = _vsUtil.isDatastoreDisconnected(ds.uiResourceRef, ds.dsMorValue); 

		if(isDatastoreDisconnected) {
            Map<String, Object> volumeDestroyable = client.isVolumeDestroyable(sharePath, false);

            if ((boolean)volumeDestroyable.get("bDatastoreDestroyable")) {
                Map<String, Object> removeVolume = client.removeVolume(sharePath);
                boolean bRemoveResult = (boolean) removeVolume.get("result");

                //Remove the volume failure
                if (bRemoveResult == false) {
                        _vsUtil.setVsTask(_task, -1);
                    return false;
                }
            } else {
                // Removes an optional leading '/share' and the next slash: '/share/dsvm1' gives
                // 'dsvm1', '/dsvm1' gives 'dsvm1' and '/share/a/b' gives 'a/b'. A path without a
                // leading slash does not match and fails the task.
                Pattern pattern = Pattern.compile("^(?<fullName>(?<share>/share)?/(?<folderName>.+))$");
                Matcher matcher = pattern.matcher(sharePath);
    
                String folderName;
    
                if (matcher.find()) {
                    folderName = matcher.group("folderName");
    
                } else {
                    _vsUtil.setVsTask(_task, -1);
                    return false;
                }
    
                Map<String, Object> removeResult = client.removeFolder(folderName);
                if (!(boolean) removeResult.get("result")) {
                    _vsUtil.setVsTask(_task, -1);
                    return false;
                }
    
            }
			
        } else {
                if (nas.getBNfsSecurity()) {
                    // Collects every IP of every host under the resource into one list for the ACL
                    // removal.
                    List<VsHostSystem> hsList = getHsList(ds.uiResourceRef);
                    List<String> allowIP = new ArrayList<>();
                    for (VsHostSystem hs : hsList) {
                        List<String> ipList = hs.getIpList();
                        allowIP.addAll(ipList);
            	    } 
                    client.deleteNfsAcl(sharePath, allowIP.toArray(new String[0]));
                }

                _vsUtil.setVsTask(_task, 100);
				return true;

		}

        // Write record to DB
        _vsUtil.setVsTask(_task, 90, "Write to config file");
        _dsStore.removeDsRecordMapByVsDsUid(vdsUid);

        // Save to config
        DatabaseCtrl dbCtrl = DatabaseCtrl.getInstance();
        dbCtrl.save(true);

        _vsUtil.setVsTask(_task, 100);

        return true;
    }

	/**
	 * Returns true as soon as any listed VMFS datastore has a mounted host. Other types are
	 * skipped, and an empty list gives false.
	 */
	@Override
	public Boolean hasMountedHost(Object uiResourceRef, List<String> dsMorList) throws Exception {

		Boolean result = false;

		for (String dsMor : dsMorList) {

			VsDatastore ds = _vsUtil.getDatastoreByDsMorValue(uiResourceRef, dsMor);

			if (!ds.getType().toString().equals("VMFS"))
				continue;
			
			List<VsHostSystem> hsList = ds.getMountedHostList();
			if (hsList.size() != 0) {
				result = true;
				break;
			}

		}

		return result;
	}
	
	/**
	 * Starts from all hosts of the datastore's scope, removes those already mounting it (matched
	 * by MOR value), then keeps connected hosts only. NFS41 also needs host version '6.0.0' or
	 * above, compared as strings with String.compareTo. The break right after each remove stops
	 * iterating a list that just changed.
	 */
	@Override
	public Map<String, Object> getConnectableHostSystemListByRef(Object dsRef) throws Exception {

		List<VsHostSystem> hsList = _vsUtil.getAllHostsystemByRef(dsRef);
		List<VsHostSystem> mountedHsList = _vsUtil.getMountedHostSystemListByDsRef(dsRef);
		VsDatastore ds = _vsUtil.getDatastoreByRef(dsRef);
		String dsType = ds.getType().toString();

		for (VsHostSystem mountedHs : mountedHsList) {

			String morValue = mountedHs.getVimMor().getValue();

			for (VsHostSystem hs : hsList) {

				if (morValue.equals(hs.getVimMor().getValue())) {
					hsList.remove(hs);
					break;
				}
			}
		}

		Map<String, String> hss = new HashMap<String, String>();

		for (VsHostSystem hs : hsList) {

			if (!hs.isConnected())
				continue;

			String hsVersion = hs.getHsVersion();

			if (dsType.equals("NFS41")) {

				if (hsVersion.compareTo("6.0.0") < 0)
					continue;
			}

			String hsMorValue = hs.getVimMor().getValue();
			hss.put(hs.getName(), hsMorValue);
		}

		Map<String, Object> result = new HashMap<String, Object>();
		result.put("hostsystem", hss);
		return result;
	}

	@Override
	public Map<String, Object> getExistingDatastoreListByRef(Object hsRef) throws Exception {
		VsHostSystem hs = _vsUtil.getHostsystemByRef(hsRef);
		return getConnectableDatastoreListByHsMorValue(hs.getVimMor().getValue(), hsRef);
	}
	
	/**
	 * Builds the datastores a host may connect. It adds vCenter datastores outside the resource's
	 * list that are not mounted on the host (for VMFS, also unmounted overall; other types unless
	 * unknown). It keeps those whose first remote entry is a registered NAS and drops those
	 * mounted on the host, giving name to [MOR, type]. It then adds saved NFS, NFS41 and VVOL
	 * records marked 'Disconnected' whose NAS is online, with a null MOR. NFS41 needs host version
	 * '6.0.0' or above.
	 */
	@Override
	public Map<String, Object> getConnectableDatastoreListByHsMorValue(String hsMorValue, Object ref) throws Exception {
		
		List<VsDatastore> vCenterDsList = _vsUtil.getAllDatastores();
		List<VsDatastore> dsList = _vsUtil.getDsList(ref);

		List<VsDatastore> exceptDsList = new ArrayList<VsDatastore>(); // vCenterDs - dsList

		VsHostSystem selectedHs = _vsUtil.getHostSystemByHsMorValue(ref, hsMorValue);
		String hsVersion = selectedHs.getHsVersion();

		for (VsDatastore sysDs : vCenterDsList) {

			boolean found = false;

			for (VsDatastore vds : dsList) {

				if (sysDs.getUID().equals(vds.getUID()))
					found = true;
			}

			if (!found)
				exceptDsList.add(sysDs);
		}

		for (VsDatastore ds : exceptDsList) {

			// VMFS datastores qualify only when not mounted anywhere; other types qualify unless
			// their type is Unknow.
			if (!(ds.getType() == VsUtil.DsType.VMFS ? ds.isMounted() : ds.getType() == VsUtil.DsType.Unknow)) {
				
				if (!ds.isMountedOnHost(selectedHs))
					dsList.add(ds);
			}
		}
		
		List<VsDatastore> qnapDsList = new ArrayList<VsDatastore>();

		for (VsDatastore ds : dsList) {

			List<VsRemoteNas> remoteNasList = ds.getRemoteNasList();

			if (remoteNasList.size() == 0)
				continue;
			
			if (ds.getType() == VsUtil.DsType.NFS41) {
				
				if(hsVersion.compareTo("6.0.0") < 0)
					continue;
			}

			VsRemoteNas remoteNas = remoteNasList.get(0);
			NasModel nas = _nasStore.getNasByRemoteNas(remoteNas);

			if (nas == null)
				continue;

			qnapDsList.add(ds);
		}
		
		List<VsDatastore> mountedDsList = _vsUtil.getMountedDatastoreListByHsMorValue(hsMorValue, ref);
		
		for (VsDatastore mountedDs : mountedDsList) {
			for (VsDatastore ds : qnapDsList) {
				
				if (mountedDs.getVimMor().getValue().equals(ds.getVimMor().getValue())) {
					qnapDsList.remove(ds);
					break;
				}
			}
		}

		Map<String, Object> dss = new HashMap<String, Object>();

		for (VsDatastore vds : qnapDsList) {

			List<String> dsPros = new ArrayList<String>();
			// List.add(index, value) on an empty list only accepts index 0. The entries rely on
			// the constants' values to place the MOR value and type in position.
			dsPros.add(DsDestroyInfo.DS_MOR_VALUE, vds.getVimMor().getValue());
			dsPros.add(DsDestroyInfo.DS_TYPE, vds.getType().toString());
			dss.put(vds.getName(), dsPros);
		}
		
		List<DsModel> nfsDsList = new ArrayList<DsModel>();
	
		List<DsModel> nfs3DsList = _dsStore.getDsList("NFS");
		List<DsModel> nfs41DsList = _dsStore.getDsList("NFS41");
		
		nfsDsList.addAll(nfs3DsList);
		nfsDsList.addAll(nfs41DsList);
		
		List<DsModel> vvolDsList = _dsStore.getDsList("VVOL");
		List<String> checkedNasOnlineLiist = new ArrayList<String>();
		
		for (DsModel dsModel : nfsDsList) {
			
			List<String> dsPros = new ArrayList<String>();
			
			if (dsModel.getConnectedStatus().equals("Disconnected")) {
				
				NasModel nas = _nasStore.getNasByIp(dsModel.getServer());
				
				if (nas == null)
					continue;

				if (dsModel.getDsType().equals("NFS41")) {
					
					if(hsVersion.compareTo("6.0.0") < 0)
						continue;
					else {
					
						// The first record for a server checks isOnline(false); later records for
						// that server check isOnline(true). checkedNasOnlineLiist remembers which
						// servers were already checked.
						if (!checkedNasOnlineLiist.contains(dsModel.getServer())) {

							if (nas.isOnline(false)) {

								dsPros.add(DsDestroyInfo.DS_MOR_VALUE, null);

								if(dsModel.getDsType().equals("NFS"))
									dsPros.add(DsDestroyInfo.DS_TYPE, "NFS");
								else
									dsPros.add(DsDestroyInfo.DS_TYPE, "NFS41");
									
								dss.put(dsModel.getDsName(), dsPros);
							}

							checkedNasOnlineLiist.add(dsModel.getServer());
						} else {

							if (nas.isOnline(true)) {
								dsPros.add(DsDestroyInfo.DS_MOR_VALUE, null);
								if(dsModel.getDsType().equals("NFS"))
									dsPros.add(DsDestroyInfo.DS_TYPE, "NFS");
								else
									dsPros.add(DsDestroyInfo.DS_TYPE, "NFS41");
								dss.put(dsModel.getDsName(), dsPros);
							}
						}
					}
					
				}else{
					
					if (!checkedNasOnlineLiist.contains(dsModel.getServer())) {

						if (nas.isOnline(false)) {

							dsPros.add(DsDestroyInfo.DS_MOR_VALUE, null);

							if(dsModel.getDsType().equals("NFS"))
								dsPros.add(DsDestroyInfo.DS_TYPE, "NFS");
							else
								dsPros.add(DsDestroyInfo.DS_TYPE, "NFS41");
								
							dss.put(dsModel.getDsName(), dsPros);
						}

						checkedNasOnlineLiist.add(dsModel.getServer());
					} else {

						if (nas.isOnline(true)) {
							dsPros.add(DsDestroyInfo.DS_MOR_VALUE, null);
							if(dsModel.getDsType().equals("NFS"))
								dsPros.add(DsDestroyInfo.DS_TYPE, "NFS");
							else
								dsPros.add(DsDestroyInfo.DS_TYPE, "NFS41");
							dss.put(dsModel.getDsName(), dsPros);
						}
					}
				}
			}
		}
		
		// VVol records follow the same online rule, sharing the checked-server list with the NFS
		// loop.
		for (DsModel dsModel : vvolDsList) {

			List<String> dsPros = new ArrayList<String>();

			if (dsModel.getConnectedStatus().equals("Disconnected")) {

				NasModel nas = _nasStore.getNasByIp(dsModel.getServer());

				if (nas == null)
					continue;

				if (!checkedNasOnlineLiist.contains(dsModel.getServer())) {

					if (nas.isOnline(false)) {

						dsPros.add(DsDestroyInfo.DS_MOR_VALUE, null);
						dsPros.add(DsDestroyInfo.DS_TYPE, "VVOL");
						dss.put(dsModel.getDsName(), dsPros);
					}

					checkedNasOnlineLiist.add(dsModel.getServer());
				} else {

					if (nas.isOnline(true)) {
						dsPros.add(DsDestroyInfo.DS_MOR_VALUE, null);
						dsPros.add(DsDestroyInfo.DS_TYPE, "VVOL");
						dss.put(dsModel.getDsName(), dsPros);
					}
				}
			}
		}

		Map<String, Object> result = new HashMap<String, Object>();
		result.put("datastores", dss);
		return result;
	}

	/**
	 * Lists datastores mounted on the host reference whose first remote entry belongs to a
	 * registered NAS, as name to [MOR value, type].
	 */
	@Override
	public Map<String, Object> getDisconnectableDatastoreListByRef(Object ref) throws Exception {
		List<VsDatastore> mountedDsList = _vsUtil.getMountedDatastoreListByHsRef(ref);
		List<VsDatastore> qnapDsList = new ArrayList<VsDatastore>();

		for (VsDatastore mountedDs : mountedDsList) {

			List<VsRemoteNas> remoteNasList = mountedDs.getRemoteNasList();

			if (remoteNasList.size() == 0)
				continue;

			VsRemoteNas remoteNas = remoteNasList.get(0);

			NasModel nas = _nasStore.getNasByRemoteNas(remoteNas);
			
			if (nas != null) {
				qnapDsList.add(mountedDs);
			}
		}

		Map<String, Object> dss = new HashMap<String, Object>();
		for (VsDatastore vds : qnapDsList) {
			List<String> dsPros = new ArrayList<String>();
			dsPros.add(DsDestroyInfo.DS_MOR_VALUE, vds.getVimMor().getValue());
			dsPros.add(DsDestroyInfo.DS_TYPE, vds.getType().toString());
			dss.put(vds.getName(), dsPros);
		}
		Map<String, Object> result = new HashMap<String, Object>();
		result.put("datastores", dss);
		return result;
	}
	
	/**
	 * Lists the resource's datastores that _isManagedByPlugin accepts, as name to [MOR value,
	 * type]. Names that repeat keep the last datastore.
	 */
	@Override
	public Map<String, Object> getDsList(DsDestroyInfo ds) throws Exception {
		
		List<VsDatastore> dsList = _vsUtil.getDsList(ds.uiResourceRef);
		
		Map<String, Object> dss = new HashMap<String, Object>();

		for (VsDatastore vds : dsList) {

			if (!_isManagedByPlugin(vds))
				continue;

			List<String> dsPros = new ArrayList<String>();
			dsPros.add(DsDestroyInfo.DS_MOR_VALUE, vds.getVimMor().getValue());
			dsPros.add(DsDestroyInfo.DS_TYPE, vds.getType().toString());
			dss.put(vds.getName(), dsPros);
		}

		Map<String, Object> result = new HashMap<String, Object>();
		result.put("datastores", dss);
		return result;
	}

	/**
	 * Same filter and shape as getDsList, for the destroy selection.
	 */
	@Override
	public Map<String, Object> getDestroyDsList(DsDestroyInfo ds) throws Exception {
		
		List<VsDatastore> dsList = _vsUtil.getDsList(ds.uiResourceRef);

		Map<String, Object> dss = new HashMap<String, Object>();

		for (VsDatastore vds : dsList) {
			
			if (!_isManagedByPlugin(vds))
				continue;
			
			List<String> dsPros = new ArrayList<String>();
			dsPros.add(DsDestroyInfo.DS_MOR_VALUE, vds.getVimMor().getValue());
			dsPros.add(DsDestroyInfo.DS_TYPE, vds.getType().toString());
			dss.put(vds.getName(), dsPros);
		}

		Map<String, Object> result = new HashMap<String, Object>();
		result.put("datastores", dss);
		return result;
	}
	
	/**
	 * Fills dsMorValue from the UI resource when it is missing, changing the caller's object. It
	 * then maps each VM name to its host, MOR value and power-state label.
	 */
	@Override
	public Map<String, Object> getVmListByDsMorValue(DsDestroyInfo ds) throws Exception {

		if(ds.dsMorValue == null)
			ds.dsMorValue = _vsUtil.getDatastoreByRef(ds.uiResourceRef).getVimMor().getValue();
		
		List<VsVirtualMachine> vmList = _vsUtil.getVmsByDsMorValue(ds.uiResourceRef, ds.dsMorValue);

		Map<String, Object> vsvms = new HashMap<String, Object>();
		for (VsVirtualMachine vm : vmList) {
			Map<String, String> vmInfo = new HashMap<String, String>();
			vmInfo.put("hostName", vm.getHostSystem().getName());
			vmInfo.put("vmMorValue", vm.getVimMor().getValue());
			vmInfo.put("powerState", ConvertToVmPowerStateString(vm.getPowerState().value()));
			vsvms.put(vm.getName(), vmInfo);
		}

		Map<String, Object> result = new HashMap<String, Object>();
		result.put("vms", vsvms);
		return result;
	}
	
	/**
	 * Maps vSphere power-state values to display labels. Any other value gives 'Unknow'.
	 */
	public String ConvertToVmPowerStateString(String powerState) {

		switch (powerState) {

		case "poweredOn":
			return "Power On";

		case "poweredOff":
			return "Power Off";

		case "suspended":
			return "Suspended";

		default:
			return "Unknow";
		}
	}
	
	@Override
	public Map<String, String> getDatastoreProps(DsDestroyInfo ds) throws Exception {
		return _vsUtil.getDatastoreProps(ds.uiResourceRef);
	}

	@Override
	public Map<String, String> getHsName(DsCreationInfo ds) throws Exception {
		
		VsHostSystem vhs = _vsUtil.getHostsystemByRef(ds.uiResourceRef);
		
		Map<String, String> result = new HashMap<String, String>();
		
		String hsName = vhs.getName();
		result.put("hs", hsName);
		
		return result;
	}
	
	@Override
	public Map<String, Object> getHsVersion(DsCreationInfo ds) throws Exception {
		Map<String, Object> result = new HashMap<String, Object>();
		result.put("hsVersion", _vsUtil.getHsVersion(ds));
		return result;
	}	
	
	@Override
	public Boolean isHsConnected(Object uiResourceRef) throws Exception {
		
		VsHostSystem vhs = _vsUtil.getHostsystemByRef(uiResourceRef);
		
		boolean bConnected = vhs.isConnected();
				
		return bConnected;
	}	
	
	/**
	 * Only connected hosts are listed, as name to MOR value under 'hss'.
	 */
	@Override
	public Map<String, Object> getHsList(DsCreationInfo ds) throws Exception {
			
		List<VsHostSystem> hsList = _vsUtil.getHsList(ds.uiResourceRef);

		Map<String, String> vshss = new HashMap<String, String>();

		for (VsHostSystem hs : hsList) {

			if (hs.isConnected()) {
				vshss.put(hs.getName(), hs.getVimMor().getValue());
			}
		}

		Map<String, Object> result = new HashMap<String, Object>();
		result.put("hss", vshss);
		return result;
	}
		
	/**
	 * Raw host list without filtering. _destroyNfsDs uses it to gather host IPs.
	 */
	public List<VsHostSystem> getHsList(Object uiResourceRef) throws Exception {
			
		List<VsHostSystem> hsList = _vsUtil.getHsList(uiResourceRef);
		
		return hsList;
	}

	@Override
	public Map<String, Object> getHbaList(DsCreationInfo ds) throws Exception {
		Map<String, Object> result = new HashMap<String, Object>();

		result.put("hbas", _vsUtil.getHbaList(ds));

		return result;
	}

	/**
	 * For a datastore reference, only hosts that could still connect it are used; otherwise every
	 * host of the reference. Each host name maps to the WWPN strings of its bound FC HBAs.
	 */
	@Override
	public Map<String, Object> getFcHbaList(Object targetRef) throws Exception {
		List<VsHostSystem> hosts = null;
		if (_vsUtil.getObjTypeByRef(targetRef).equals("Datastore")) {
			@SuppressWarnings("unchecked")
			Map<String, String> hostMor = (Map<String, String>) getConnectableHostSystemListByRef(targetRef).get("hostsystem");
			hosts= _vsUtil.gethosts(targetRef, hostMor.values().toArray(new String[0]));
		}else{
			hosts= _vsUtil.gethosts(targetRef);
		}

		Map<String, Object> result = new HashMap<String, Object>();
		for (VsHostSystem host : hosts) {
			List<String> wwpnList = new ArrayList<String>();
			for (HostFibreChannelHba hba : host.getFibreChannelHbaList()) {
				if(hba.getStatus().equals("unbound"))
					continue;
				wwpnList.add(_vsUtil.wwpnLongToString(hba.getPortWorldWideName()));
			}
			
			result.put(host.getName(), wwpnList);
		}

		return result;
	}
	
	/**
	 * Requires resultCode exactly 0. It returns the WWPN of each NAS FC port with Status 1 whose
	 * connected list contains initiatorWwpn. The break adds each port at most once.
	 */
	private List<String> getTargetWwpns(String initiatorWwpn, NasModel nas) throws Exception {
		
		QRemoteApiClient qapi = nas.getQRemoteApiClient();
		
		Map<String, Object> result = qapi.getFcAdapterPortList();
		
		if ((Integer) result.get("resultCode") != 0)
			throw new Exception("Fail to get NAS adapter port list.");
		
		Object[] adapterPortList = (Object[]) result.get("fcAdapterPortList");
		
		List<String> targetWwpns = new ArrayList<String>();
		
		for (Object portData : adapterPortList) {
			
			@SuppressWarnings("unchecked")
			Map<String, Object> port = (Map<String, Object>) portData;
			
			int status = (Integer)port.get("Status");
			
			if (status == 1) {
				
				Object[] connectedWwpns = (Object[])port.get("connectedWwpns");
				
				for (Object wwpn : connectedWwpns) {
					
					if (initiatorWwpn.equals(wwpn)) {	
						targetWwpns.add((String)port.get("Wwpn"));
						break;
					}
				}
			}
		}
		
		return targetWwpns;
	}
	
	@Override
	public List<String> getTargetWwpns(String initiatorWwpn, String nasIp) throws Exception {
		
		NasModel nas = _nasStore.getNasByIp(nasIp);
		
		return getTargetWwpns(initiatorWwpn, nas);
	}
	
	@Override
	public List<String> getTargetWwpns(String initiatorWwpn, String moid, Object uiResourceRef) throws Exception {
		
		ManagedObjectReference mor = new ManagedObjectReference();
		mor.setType("Datastore");
		mor.setValue(moid);
		
		String serverGuid = _vsUtil.getVimObjRefService().getServerGuid(uiResourceRef);
		VsUtil vsClientUtil = _vsUtil.getVsUtil(serverGuid);
		VsDatastore datastoreMor = vsClientUtil.createDatastore(mor);
		
		List<String> naas = datastoreMor.getFcPartitionDiskNames();
		
		NasModel nas = _nasStore.getNasByLunNaa(naas.get(0));
		
		return getTargetWwpns(initiatorWwpn, nas);
	}
	
	@Override
	public Map<String, Object> getHbaListByRef(Object dsRef) throws Exception {
		Map<String, Object> result = new HashMap<String, Object>();
		result.put("hbas", _vsUtil.getHbaList(dsRef));
		return result;
	}
	
	@Override
	public Map<String, Object> getHbaListByHsMorValue(DsConnectionInfo ds) throws Exception {
		Map<String, Object> result = new HashMap<String, Object>();
		result.put("hbas", (_vsUtil.getHbaList(ds)));
		return result;
	}
	
	@Override
	public Map<String, Object> getCurrentUsingHbaList(DsConnectionInfo ds) throws Exception{
		Map<String, Object> result = new HashMap<String, Object>();
		result.put("remoteIscsi", (_vsUtil.getCurrentUsingHbaList(ds)));
		return result;
	}

	@Override
	public Map<String, Object> checkVVolSupport(DsCreationInfo ds) throws Exception {
		return _vsUtil.checkVVolSupport(ds.uiResourceRef);
	}
	
	/**
	 * Only the first comma-separated IP is used. The name of the last returned container wins, and
	 * it is empty when none is returned. An unknown NAS or any error gives null.
	 */
	@Override
	public Map<String, String> getStorageContainerName(String nasIp, String containerId) throws Exception {
		try {
			nasIp = nasIp.split(",")[0];
			NasModel nas = _nasStore.getNasByIp(nasIp);
			if (nas == null)
				return null;

			String containerName = "";
			QRemoteApiClient3 client3 = nas.getQRemoteApiClient3();
			Map<String, Object> storageContainer = client3.vasaGetStorageContainers(new String[] { containerId }, false);
			Object[] containers = (Object[]) storageContainer.get("containers");
			for (Object container : containers) {
				@SuppressWarnings("unchecked")
				Map<String, Object> containerMap = (Map<String, Object>) container;
				containerName = containerMap.get("name").toString();
			}

			Map<String, String> result = new HashMap<String, String>();
			result.put("containerName", containerName);
			return result;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Finds the vCenter datastore for the saved record, takes its QoS entry, and picks the policy
	 * in getQosInfoResult with the same name. Any error is swallowed. isQosEnable is always set,
	 * staying -1 if the failure came before it was read.
	 */
	@Override
	public Map<String, Object> getQoSPolicyByRef(Map<String, Object> getQosInfoResult, String dsUid, String server) throws Exception {

		Map<String, Object> result = new HashMap<String, Object>();
		VsDatastore ds = null;
		int qosStatus = -1;
		try {
			DsRecord dsRecord = _dsStore.getDsRecordByDsUid(dsUid);
			List<VsDatastore> vCenterDsList = _vsUtil.getAllDatastores();
			for (VsDatastore vCenterDs : vCenterDsList) {
				if (vCenterDs.getUID().equals(dsRecord.getVsDsUid())) {
					ds = vCenterDs;
					break;
				}
			}
			QoSModel qos = _qosStore.getQoSByDsUid(ds.getUID());

			qosStatus = (Integer)getQosInfoResult.get("isQosEnable");
			Object[] qosPolicyList = (Object[]) getQosInfoResult.get("qosPolicyList");
			
			for(Object qosPolicyObj: qosPolicyList){
				Map<String, Object> qosPolicyStruct = (Map<String, Object>) qosPolicyObj;
				String qosName = (String) qosPolicyStruct.get("policyName");
				if(qos.getQoSName().equals(qosName)){
					result.put("qos", qosPolicyObj);
					break;
				}
			}
			

		} catch (Exception e) {

		}
		result.put("isQosEnable", qosStatus);

		return result;
	}

	/**
	 * Returns SIOC enable, limits and shares from the saved QoS entry. There is no catch, so an
	 * unknown UID throws to the caller.
	 */
	@Override
	public Map<String, Object> getSIOCInfo(String dsUid) throws Exception {

		DsRecord dsRecord = _dsStore.getDsRecordByDsUid(dsUid);
		List<VsDatastore> vCenterDsList = _vsUtil.getAllDatastores();
		VsDatastore ds = null;
		for (VsDatastore vCenterDs : vCenterDsList) {
			if (vCenterDs.getUID().equals(dsRecord.getVsDsUid())) {
				ds = vCenterDs;
				break;
			}
		}
		QoSModel qos = _qosStore.getQoSByDsUid(ds.getUID());

		Map<String, Object> result = new HashMap<String, Object>();
		result.put("SIOCEnable", qos.getQoSSIOCEnable());
		result.put("Limits", qos.getLimits());
		result.put("Shares", qos.getshares());

		return result;
	}

	/**
	 * Copies the datastore UID from the QoS entry with the same name, updates the store, and turns
	 * SIOC on or off on the matching vCenter datastore. It then changes the NAS policy through the
	 * NAS that owns the data-port IP, and saves. The store is updated before the NAS call, and a
	 * later failure returns false without undoing it.
	 */
	@Override
	public Boolean ModifyQoS(QoSModel qosModel) throws Exception {

		try {
			QoSModel qos = _qosStore.getQoSByQoSName(qosModel.getQoSName());
			qosModel.setDsUid(qos.getDsUid());

			_qosStore.upDateQoS(qosModel);

			List<VsDatastore> datastoreList = _vsUtil.getAllDatastores();
			for(VsDatastore datastore:datastoreList){
				if(datastore.getUID().equals(qos.getDsUid())){
					if(qosModel.getQoSSIOCEnable())
						datastore.enableSIOC();
					else
						datastore.disableSIOC();
				}
			}

			NasModel nas = _nasStore.getNasModelByDataPortIP(qosModel.getServer());
			QRemoteApiClient client = nas.getQRemoteApiClient();
			client.modifyQoSPolicy(qosModel.getQoSName(), qosModel.getWeight(), qosModel.getIOType(), qosModel.getIOMax(), qosModel.getIOMin(), qosModel.getIOBurst(), qosModel.getIOBurstTime());

			DatabaseCtrl dbCtrl = DatabaseCtrl.getInstance();
			dbCtrl.save(true);

			return true;
		} catch (Exception e) {
			return false;
		}
	}
	
	/**
	 * Reads the first remote entry's kind: 0 for iSCSI, 1 for FC, 2 for NFS, -1 otherwise. A
	 * datastore with no remote entries throws.
	 */
	@Override
	public int getDatastoreProtocolType(Object uiResourceRef, String datastoreMoid){
		
		VsDatastore datastore = _vsUtil.getDatastoreByDsMorValue(uiResourceRef, datastoreMoid);
		
		VsRemoteNas remoteNas = datastore.getRemoteNasList().get(0);
		
		if (remoteNas instanceof VsRemoteIscsi)
			return 0;
		
		if (remoteNas instanceof VsRemoteFc)
			return 1;
		
		if (remoteNas instanceof VsRemoteNfs)
			return 2;
		
		return -1;
	}

}
