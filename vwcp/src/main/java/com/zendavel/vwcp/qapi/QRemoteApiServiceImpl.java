/*
 * Implements QRemoteApiService by forwarding each call to a client for the given server, obtained
 * from the NasStore passed to the constructor. Each method resolves the client, makes one call and
 * returns the client's map unchanged. Any exception from the lookup or the call is printed and the
 * method returns null, so null means a failure and not an empty result. Most methods use
 * getQRemoteApiClient, the two capability queries use getQRemoteApiClient3, and getQoSPolicyInfo
 * resolves a NasModel itself. The class keeps no state besides the store.
 */
package com.zendavel.vwcp.qapi;

import com.zendavel.qapi.client.QRemoteApiClient;
import com.zendavel.vwcp.nas.NasModel;
import com.zendavel.vwcp.nas.NasStore;

import java.util.Map;

import qnap3.remoteAPI.xmlRpcClient.QRemoteApiClient3;

public class QRemoteApiServiceImpl
	implements QRemoteApiService
{
	/**
	 * Set once by the constructor and read by every method. If it is null, each method's first
	 * call on it throws a NullPointerException, which the catch turns into a null return.
	 */
	private NasStore _nasStore = null;
	
	public QRemoteApiServiceImpl(NasStore nas) { this._nasStore = nas; }

	public Map<String, Object> clearCache(String server)
	{
		// The lookup sits inside the try, so an unknown server or a failing lookup lands in the
		// same catch as a failed remote call. The same shape repeats in every method below.
		try {
			QRemoteApiClient client = this._nasStore.getQRemoteApiClient(server);
			return  client.clearCache();
		} catch (Exception e) {
			e.printStackTrace(); 
		}
		
		// Null is the only failure signal here, and the stack trace goes to standard error rather
		// than to a log.
		return null;
	}

	public Map<String, Object> createTarget(String server, String targetName,
			String controllerName,  int clusterEnabled)
	{
		try {
			QRemoteApiClient client = this._nasStore.getQRemoteApiClient(server);
			return  client.createTarget(targetName, controllerName, clusterEnabled);
			} catch (Exception e) {
				e.printStackTrace(); 
			}
			
			return null;
	}

	public Map<String, Object> createBlockBasedLunOnTarget(
			String server, int lunAllocatedType, String lunName,
			int lunCapacity, String poolID, int targetIndex)
	{
		try {
			QRemoteApiClient client = this._nasStore.getQRemoteApiClient(server);
			// Block-based LUNs take a pool ID, while the file-based variant below takes a path in
			// that position, with the other arguments in the same order.
			return  client.createBlockBasedLunOnTarget(lunAllocatedType, lunName, 
					lunCapacity, poolID, targetIndex);
			} catch (Exception e) {
				e.printStackTrace(); 
			}
			
			return null;
	}

	public Map<String, Object> createFileBasedLunOnTarget(
			String server, int lunAllocatedType, String lunName,
			int lunCapacity, String lunPath, int targetIndex)
	{
		try {
			QRemoteApiClient client = this._nasStore.getQRemoteApiClient(server);
			return  client.createFileBasedLunOnTarget(lunAllocatedType, lunName, 
					lunCapacity, lunPath, targetIndex);
			} catch (Exception e) {
				e.printStackTrace(); 
			}
			
			return null;
	}

	public Map<String, Object> addTargetInit(String server, int targetIndex,
			String initIQN)
	{
		try {
			QRemoteApiClient client = this._nasStore.getQRemoteApiClient(server);
			return  client.addTargetInit(targetIndex, initIQN);
			} catch (Exception e) {
				e.printStackTrace(); 
			}
			
			return null;
	}
	
	public Map<String, Object> createNfsShare(String server, String vol,
			int subnodeNumber)
	{
		try {
			QRemoteApiClient client = this._nasStore.getQRemoteApiClient(server);
			return  client.createNfsShare(vol, subnodeNumber);
			} catch (Exception e) {
				e.printStackTrace(); 
			}
			
			return null;
	}
	
	/**
	 * Not declared in QRemoteApiService, so callers holding only the interface type cannot reach
	 * it. It takes capacity as a string and a pool label rather than a pool ID.
	 */
	public Map<String, Object> createNfsShareOnPool(String server, String volume_label,
			String capacity, String pool_label, int thick_type)
	{
		try {
			QRemoteApiClient client = this._nasStore.getQRemoteApiClient(server);
			return  client.createNfsShareOnPool(volume_label, capacity, pool_label, thick_type);
			} catch (Exception e) {
				e.printStackTrace(); 
			}
			
			return null;
	}
	
	public Map<String, Object> createVolume(String server, String  volume_label, String storage_pool_id, 
			int thick_type, String  volume_total_size_mb )
	{
		try {
			QRemoteApiClient client = this._nasStore.getQRemoteApiClient(server);
			// volume_total_size_mb is a string and is forwarded unparsed, so any format check is
			// left to the client.
			return  client.createVolume(volume_label, storage_pool_id, 
					thick_type, volume_total_size_mb);
			} catch (Exception e) {
				e.printStackTrace(); 
			}
			
			return null;
	}

	public Map<String, Object> setNfsAcl(String server,
			String volName, String path, String[] aclNameList,
			String[] permissionList, String[] squashOptionList,
			String[] anonGidList, String[] anonUidList)
	{
		try {
			QRemoteApiClient client = this._nasStore.getQRemoteApiClient(server);
			// The five arrays go to the client as given, with no length or null check here, so
			// lists of different lengths are not caught at this layer.
			return  client.setNfsAcl(volName, path, aclNameList, 
					permissionList, squashOptionList, anonGidList, anonUidList);
			} catch (Exception e) {
				e.printStackTrace(); 
			}
			
			return null;
	}

	public Map<String, Object> waitVolReadyAfterCreating(String server, int subnodeNumber)
	{
		try {
			QRemoteApiClient client = this._nasStore.getQRemoteApiClient(server);
			return  client.waitVolReadyAfterCreating(subnodeNumber);
			} catch (Exception e) {
				e.printStackTrace(); 
			}
			
			return null;
	}
	
	public Map<String, Object>getPoolList(String server){
		try {
			QRemoteApiClient client = this._nasStore.getQRemoteApiClient(server);
			return  client.getPoolList();
			} catch (Exception e) {
				e.printStackTrace(); 
			}
			return null;
	}
	
	public Map<String, Object> getPoolCapabilitys(String server, String[] poolid) {
		try {
			// Capability queries use the separate QRemoteApiClient3 from getQRemoteApiClient3
			// rather than the client the other methods use.
			QRemoteApiClient3 client3 = this._nasStore.getQRemoteApiClient3(server);
			return client3.vasaGetPoolCapabilitys(poolid);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	public Map<String, Object> getVvolCapabilitys(String server, String[] volid) {
		try {
			QRemoteApiClient3 client3 = this._nasStore.getQRemoteApiClient3(server);
			return client3.vasaGetVvolCapabilitys(volid, false);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	public Map<String, Object> getModelLimit(String server) {
		try {
			QRemoteApiClient client = this._nasStore.getQRemoteApiClient(server);
			return client.getModelLimit();
		} catch (Exception e) {
				e.printStackTrace();
		}
		return null;
	}
	
	public Map<String, Object> getCacheVolInfo(String server) {
		try {
				QRemoteApiClient client = this._nasStore.getQRemoteApiClient(server);
				return client.getCacheVolInfo();
		}catch(Exception e) {
				e.printStackTrace();
		}
	return null;
	}
	
	public Map<String, Object> getFeatureSet(String server) {
		try {
				QRemoteApiClient client = this._nasStore.getQRemoteApiClient(server);
				return client.getFeatureSet();
		}catch(Exception e) {
				e.printStackTrace();
		}
		return null;
	}
	
	public Map<String, Object> getIscsiPortalInfo(String server) {
		try {
				QRemoteApiClient client = this._nasStore.getQRemoteApiClient(server);
				return client.getIscsiPortalInfo();
		}catch(Exception e) {
				e.printStackTrace();
		}
		return null;
	}
	
	public Map<String, Object> getVolsInfo(String server, Object[] volNo) {
		try {
				QRemoteApiClient client = this._nasStore.getQRemoteApiClient(server);
				// volNo is an Object array handed over unchanged, so its element types are
				// whatever the caller supplies.
				return client.getVolsInfo(volNo);
		}catch(Exception e) {
				e.printStackTrace();
		}
		return null;
	}
	
	public Map<String, Object> getSharesInfo(String server) {
		try {
				QRemoteApiClient client = this._nasStore.getQRemoteApiClient(server);
				return client.getSharesInfo();
		}catch(Exception e) {
				e.printStackTrace();
		}
		return null;
	}
	
	public Map<String, Object> getLunList(String server) {
		try {
				QRemoteApiClient client = this._nasStore.getQRemoteApiClient(server);
				return client.getLunList();
		}catch(Exception e) {
				e.printStackTrace();
		}
		return null;
	}
	public Map<String, Object> getSystemInfo(String server) {
		try {
				QRemoteApiClient client = this._nasStore.getQRemoteApiClient(server);
				return client.getSystemInfo();
		}catch(Exception e) {
				e.printStackTrace();
		}
		return null;
	}
	
	public Map<String, Object> getNetworkInfo(String server) {		
		try {
				QRemoteApiClient client = this._nasStore.getQRemoteApiClient(server);
				return client.getNetworkInfo();
		}catch(Exception e) {
				e.printStackTrace();
		}
		return null;
	}
	
	public Map<String, Object> getQoSPolicyInfo(String server) {		
		try {
				// If getNasByIp does not know the server address, the data-port lookup below is
				// tried next. If that also yields null, nas.getQRemoteApiClient() throws a
				// NullPointerException and the method returns null.
				NasModel nas = this._nasStore.getNasByIp(server);
				if (nas == null) {
					// Try to find a NAS match with the data port
		            nas = this._nasStore.getNasModelByDataPortIP(server);
				}
				// Unlike the other methods, this one takes the client from the resolved NasModel
				// rather than from _nasStore.getQRemoteApiClient(server), and it calls getQosInfo.
				QRemoteApiClient client = nas.getQRemoteApiClient();
				return client.getQosInfo();
		}catch(Exception e) {
				e.printStackTrace();
		}
		return null;
	}
	
	public Map<String, Object> deleteTarget(String server, int targetIndex) {
		try {
			QRemoteApiClient client = this._nasStore.getQRemoteApiClient(server);
			// Targets and LUNs are deleted by index, while deleteIscsiAcl below picks what to
			// remove by target IQN and initiator IQN.
			return client.deleteTarget(targetIndex);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return null;
		
	}
	
	public Map<String, Object> deleteIscsiLun(String server, int lunIndex) {
		try {
			QRemoteApiClient client = this._nasStore.getQRemoteApiClient(server);
			return client.deleteIscsiLun(lunIndex);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return null;
		
	}

	public Map<String, Object> deleteIscsiAcl(String server, String targetIQN, String initiatorIQN){
		try {
			QRemoteApiClient client = this._nasStore.getQRemoteApiClient(server);
			return client.deleteIscsiAcl(targetIQN, initiatorIQN);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return null;
	}
	
}
