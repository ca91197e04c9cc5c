/*
 * Builds and caches QNAP virtual volume models keyed by their vSphere object uid. getVvolMapByNas
 * reads vvol and container config data from a NAS over its remote API client, turns the container
 * entries into a container-id-to-profile map with getContainerInfo, then hands each vvol entry and
 * that map to getVvolInfo. getVvolInfo joins in VM names and datastore names from vSphere and
 * writes the chosen models into the shared map. The accessors lock on the map itself and hand out
 * copies of it, and entries leave it only through clearVvolMap.
 */
package com.zendavel.vwcp.vvol;

import com.zendavel.vsclient.util.vsphere.VsDatastore;
import com.zendavel.vsclient.util.vsphere.VsVirtualMachine;
import com.zendavel.vwcp.ds.DsStore;
import com.zendavel.vwcp.nas.NasModel;
import com.zendavel.vwcp.nas.NasStore;
import com.zendavel.vwcp.util.VSphereUtil;
import com.vmware.vise.vim.data.VimObjectReferenceService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import qnap3.remoteAPI.xmlRpcClient.QRemoteApiClient3;

//Keep Qnap Vvol properties
public class VvolStore {
	// vvol uid - vvol model
	private final Map<String, VvolModel> _vvolMap = new HashMap<>();
	private static int _index = 0;
    private final static String VVOL_TYPE = "Qnap:Vvol";
    /**
     * Stored as pool and profile name when a vvol's container id has no entry in the container
     * map.
     */
    private final static String NO_VALUE = "N/A";

	private final VimObjectReferenceService _vimObjRefService;

	private final NasStore _nasStore;
    private final DsStore _dsStore;
	private final VSphereUtil _vsUtil;

	public VvolStore(VimObjectReferenceService vimObjReferenceService, VSphereUtil vsUtil,
                     DsStore dsStore, NasStore nasStore) {
		this._vimObjRefService = vimObjReferenceService;
		this._vsUtil = vsUtil;
        this._dsStore = dsStore;
		this._nasStore = nasStore;
	}

	public void init() {

	}

	public void destroy() {

	}

	/**
	 * Returns VM id to VM name for every VM VSphereUtil lists; if an id repeats, the first name
	 * seen is kept.
	 */
	public Map<String, String> getAllVm() {
        List<VsVirtualMachine> vmList = _vsUtil.getAllVirtualMachines();
        Map<String, String> vmNameList = new HashMap<String, String>();
        for (VsVirtualMachine vm : vmList) {
            String vmName = vm.getName();
            String vmId = vm.getVmId();
            // Keyed by VM id, so VMs that share a name each keep their entry.
            if (!vmNameList.containsKey(vmId)) {
                vmNameList.put(vmId, vmName);
            }
        }
        return vmNameList;
    }

	/**
	 * Returns the name of the datastore whose UID matches the container id in vvol form, or ""
	 * when none matches; if several match, the last one wins.
	 */
	public String getDsName(String containerId) {
        String dsName = "";
        List<VsDatastore> allDs = _vsUtil.getAllDatastores();
        for (VsDatastore ds : allDs) {
            String dsID = ds.getUID();
            // Example: container id "0123456789abcdef0011" becomes "vvol:0123456789abcdef-0011";
            // an id shorter than 16 characters makes substring throw once any datastore exists.
            String storageContainerId = String.format("vvol:%s-%s", containerId.substring(0, 16), containerId.substring(16));
            if (dsID.equals(storageContainerId)) {
                dsName = ds.getName();
            }
        }
        return dsName;
    }

	@SuppressWarnings("unchecked")
	public void getVvolInfo(NasModel nas, Map<String, Object> configInfo, Map<String,
                                 Map<String, String>> containerInfo) throws Exception {

        String vvolId = "";
		String vvolName = "";
		String vvolSize = "";
		String vvolStatus = "OK";

		Map<String, String> allVm = getAllVm();
        List<VvolModel> configVvolList = new ArrayList<VvolModel>();
        List<VvolModel> otherVvolList = new ArrayList<VvolModel>();

        // Each element of "data" is one vvol's string properties, and each one becomes a
        // VvolModel.
        Object[] dataInfos = (Object[]) configInfo.get("data");
		for(int j = 0; j < dataInfos.length; j++) {
		    Map<String, String> vvolProperties = (Map<String, String>) dataInfos[j];

            vvolId = vvolProperties.get("id");
            vvolName = vvolProperties.get("VMW_VVolName");
            String vvolType = vvolProperties.get("VMW_VVolType");
            vvolSize = vvolProperties.get("VP_LogicalSize");
            String nameSpace = vvolProperties.get("VMW_VVolNamespace");
			String containerId = vvolProperties.get("VMW_ContainerId");
            String vmId = vvolProperties.get("VMW_VmID");
            // A vvol whose container id is not in containerInfo has no pool or profile to show.
            Map<String, String> container = containerInfo.get(containerId);
            String poolName = container == null ? NO_VALUE : container.get("poolName");
            String vvolProfileName = container == null ? NO_VALUE : container.get("profileId");
            // Null when the vvol's VM id is not among the VMs vSphere lists.
            String vmName = allVm.get(vmId);

            // Lists every datastore once per vvol; the "" returned for an unmatched container is
            // what the later filter tests for.
            String containerName = getDsName(containerId);

            VvolModel vvol = new VvolModel();
            vvol.setServer(nas.server);
            vvol.setVvolId(vvolId);
            vvol.setVvolName(vvolName);
            vvol.setVvolType(vvolType);
            vvol.setVvolProfile(vvolProfileName);
            vvol.setSize(vvolSize);
            vvol.setContainer(containerName);
            vvol.setPool(poolName);
            vvol.setVmName(vmName);
            vvol.setVvolStatus(vvolStatus);
            vvol.setNameSpace(nameSpace);

            // The reference is built from the fixed type and "QnapVvol-" plus the vvol id, and its
            // uid becomes the map key, so the same vvol id maps to the same key on every refresh.
            Object vvolReference = _vimObjRefService.getReference(VVOL_TYPE, "QnapVvol-" + vvolId, null);
            vvol.setVvolReference(vvolReference);
            String uid = _vimObjRefService.getUid(vvolReference);
            vvol.setVvolUId(uid);

            // A vvol without VMW_VVolType makes this throw, and getVvolMapByNas wraps the error as
            // a read failure.
            if (vvol.getVvolType().equals("Config")) {
                configVvolList.add(vvol);
            } else {
                otherVvolList.add(vvol);
            }

        }

        // Keep config vvols on a known datastore, plus the vvols in their namespace
        for (VvolModel configVvol : configVvolList) {
            if (configVvol.getContainer() == "") {
                continue;
            }

            // Putting under an existing uid replaces the older model, so repeated refreshes update
            // entries rather than duplicate them.
            _vvolMap.put(configVvol.getVvolUId(), configVvol);

            for (VvolModel otherVvol : otherVvolList) {
                // A non-config vvol is kept only if its namespace ends with a kept config vvol's
                // id, for example namespace "/x/abc" with config id "abc"; it then takes that
                // config vvol's VM name, and one matched by none is never stored.
                if (otherVvol.getNameSpace().endsWith(configVvol.getVvolId())) {
                    otherVvol.setVmName(configVvol.getVmName());
                    _vvolMap.put(otherVvol.getVvolUId(), otherVvol);
                }
            }
        }

	}

	@SuppressWarnings("unchecked")
    public Map<String, Map<String, String>> getContainerInfo(Map<String, Object> configInfo) throws Exception {
	    // Maps each container id to its defaultProfile map, from which getVvolInfo reads poolName
	    // and profileId; when an id repeats, the later entry wins.
	    Map<String, Map<String, String>> containerInfo = new HashMap<String, Map<String, String>>();
        Object[] dataInfos = (Object[]) configInfo.get("data");
        for (int i = 0; i < dataInfos.length; i++) {
            Map<String, Object> containerProperties = (Map<String, Object>) dataInfos[i];
            Map<String, String> container = new HashMap<String, String>();
            String containerId = (String) containerProperties.get("id");
            Object profileInfo = containerProperties.get("defaultProfile");
            container = (Map<String, String>) profileInfo;
            containerInfo.put(containerId, container);
        }
        return containerInfo;
	}

	@SuppressWarnings("unchecked")
	public Map<String, VvolModel> getVvolMapByNas(NasModel nas) throws Exception {
        // Holds the lock for the whole remote fetch. A copy is returned, so callers can iterate
        // it without holding the lock.
        synchronized (_vvolMap) {
            // A NAS as the UI sends it carries no client; the registered one holds it.
            NasModel registered = _nasStore.getNasByIp(nas.server);
            // Uses the registered NAS's client when one exists for that server address, otherwise
            // the client of the NAS passed in.
            QRemoteApiClient3 client3 = (registered != null ? registered : nas).getQRemoteApiClient3();

            // Without a client the cache is returned as it stands, with no refresh.
            if (client3 == null) {
                return new HashMap<String, VvolModel>(_vvolMap);
            }

            // Get Container & vvol
            List<List<String>> configKeyList = new ArrayList<List<String>>();

            // Each config key is sent as its own one-element list, asking for vvol data and
            // container data in one call.
            List<String> configVvol = new ArrayList<String>();
            configVvol.add("vvol");
            configKeyList.add(configVvol);

            List<String> configCont = new ArrayList<String>();
            configCont.add("container");
            configKeyList.add(configCont);

            Map<String, Object> result = new HashMap<String, Object>();
            try {
                result = client3.vasaReadConfigData(configKeyList);
                client3.checkResult(result);
            } catch (Exception e) {
                // The cache is left unchanged here, since nothing has been written yet.
                throw new Exception("Read VVol config data failed: " + e.toString());
            }

            // Container Info
            Map<String, Map<String, String>> containerInfo = new HashMap<String, Map<String, String>>();
            // Containers are parsed in a first pass so that the map is complete before any vvol is
            // read; a later container entry replaces the earlier map, and a parse error leaves the
            // earlier map, so those vvols get N/A.
            Object[] configData = (Object[]) result.get("configData");
            for (int i = 0; i < configData.length; i++) {
                Map<String, Object> configInfo = (Map<String, Object>) configData[i];
                String type = (String) configInfo.get("type");
                if (type.equals("container")) {
                    try {
                        containerInfo = getContainerInfo(configInfo);
                    } catch (Exception e) {}
                }
            }

            // Vvol Info
            for (int i = 0; i < configData.length; i++) {
                Map<String, Object> configInfo = (Map<String, Object>) configData[i];
                String type = (String) configInfo.get("type");
                if (type.equals("vvol")) {
                    try {
                        // The NAS passed in, not the registered one, supplies the server stamped
                        // on each model; an error here can leave part of the vvols already written
                        // into the cache.
                        getVvolInfo(nas, configInfo, containerInfo);
                    } catch (Exception e) {
                        throw new Exception("Read VVol info failed: " + e.toString());
                    }
                }
            }

            return new HashMap<String, VvolModel>(_vvolMap);
        }
	}
	
	public Map<String, VvolModel> getVvolMap() {
		synchronized (_vvolMap) {
			return new HashMap<String, VvolModel>(_vvolMap);
		}
	}

	/**
	 * Returns the shared model itself, or null for an unknown uid.
	 */
	public VvolModel getVvol(String uid) {
		synchronized (_vvolMap) {
			return _vvolMap.get(uid);
		}
	}

	/**
	 * The only way entries are removed; refreshes otherwise only add or replace.
	 */
	public void clearVvolMap() {
		synchronized (_vvolMap) {
			_vvolMap.clear();
		}
	}
}
