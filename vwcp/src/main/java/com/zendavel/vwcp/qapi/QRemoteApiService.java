/*
 * Declares the NAS operations the rest of the code calls: creating and deleting iSCSI targets,
 * LUNs and initiator ACLs, creating volumes and NFS shares, setting NFS ACLs, and reading pool,
 * capability, volume, share, network, system and QoS details. Every method takes the server as its
 * first argument and returns a string-keyed map. QRemoteApiServiceImpl returns null whenever the
 * lookup or the call throws, so callers must treat null as failure.
 */
package com.zendavel.vwcp.qapi;

import java.util.Map;

public interface QRemoteApiService {
	
    Map<String, Object> clearCache(String server);
	public Map<String, Object> createTarget(String server, String targetName,
			String controllerName, int clusterEnabled);
	
    /**
     * Takes the same arguments as createFileBasedLunOnTarget except the fifth, which is a pool ID
     * here and a path there.
     */
    public Map<String, Object> createBlockBasedLunOnTarget(String server,
			int lunAllocatedType, String lunName, int lunCapacity,
			String poolID, int targetIndex);

    public Map<String, Object> createFileBasedLunOnTarget(String server,
			int lunAllocatedType, String lunName, int lunCapacity,
			String lunPath, int targetIndex);
    
    public Map<String, Object> createNfsShare(String server,
    		String volName, int subnode);
    
    public Map<String, Object> createVolume(String server,  String volume_label, String storage_pool_id,    
        		int thick_type, String volume_total_size_mb);
    
    public Map<String, Object> addTargetInit(String server,
			int targetIndex, String initIqn);
    
    public Map<String, Object> setNfsAcl(String server,
    		String volName, String path, String[] aclNameList,
			String[] permissionList, String[] squashOptionList,
			String[] anonGidList, String[] anonUidList);
    
    public Map<String, Object> waitVolReadyAfterCreating(
    		String server, int subnodeNumber);
    public Map<String, Object> getPoolList(String server);
    
    /**
     * Both capability queries take arrays of IDs, and in QRemoteApiServiceImpl they go through
     * QRemoteApiClient3.
     */
    public Map<String, Object> getPoolCapabilitys(String server, String[] poolid);
    
    public Map<String, Object> getVvolCapabilitys(String server, String[] volid);
    
    public Map<String, Object> getModelLimit(String server);   
    
    public Map<String, Object> getFeatureSet(String server);
    
    public Map<String, Object> getCacheVolInfo(String server);
    
    public Map<String, Object> getIscsiPortalInfo(String server);
    
    public Map<String, Object> getVolsInfo(String server, Object[] volNo);
    
    public Map<String, Object> getSharesInfo(String server);
    
    public Map<String, Object> getLunList(String server);
    
    public Map<String, Object> getSystemInfo(String server);
    
    public Map<String, Object> getNetworkInfo(String server);
    
    public Map<String, Object> getQoSPolicyInfo(String server);
    
    public Map<String, Object> deleteTarget(String server, int targetIndex);
    
    public Map<String, Object> deleteIscsiLun(String server, int lunIndex);
    
    /**
     * Names the ACL to remove by target IQN and initiator IQN, where the other deletes take an
     * index.
     */
    public Map<String, Object> deleteIscsiAcl(String server, String targetIQN, String initiatorIQN);    
    
}
