/*
 * Keeps the profile models in memory, keyed by the uid of each model's object reference, and hands
 * them to the query adapter. Every map access synchronizes on the map itself. getVasaMap returns a
 * copy, so callers can iterate without holding the lock. init registers the store with the
 * DatabaseCtrl singleton. The reference counter and the server name are static, so every instance
 * shares them.
 */
package com.zendavel.vwcp.vasa;

import com.zendavel.qapi.client.QRemoteApiClient;
import com.zendavel.vwcp.db.DatabaseCtrl;
import com.vmware.vise.vim.data.VimObjectReferenceService;

import java.util.HashMap;
import java.util.Map;

public class VasaStore {
	
	 private final Map<String, VasaModel> _vasaMap = new HashMap<String, VasaModel>();
     private static String _vasaServer = "N/A";
     private static int _index = 0;
     
     private static final String VASA_TYPE = "Qnap:Vasa";
     private static final String NO_VALUE = "N/A";
     
	 private final VimObjectReferenceService _vimObjRefService; 
   
     public VasaStore(VimObjectReferenceService vimObjReferenceService) {
        _vimObjRefService = vimObjReferenceService;
     }
     
     public void init() throws Exception {
    	 DatabaseCtrl dbCtrl = DatabaseCtrl.getInstance();
    	 dbCtrl.setVasaStore(this);
     }
     
     public void destroy() {
        
     }
	 
     public VasaModel addProfile(VasaModel profile) throws Exception {
          synchronized(_vasaMap) {
             // Each new profile gets a reference id from the running counter: the first call
             // creates "QnapVasa-0" and the next "QnapVasa-1". The uid of that reference becomes
             // the map key.
             Object profileReference = _vimObjRefService.getReference(VASA_TYPE, "QnapVasa-"+ _index++, null);
             profile.setProfileReference(profileReference);
             String uid = _vimObjRefService.getUid(profileReference);
             _vasaMap.put(uid, profile);
       }
       return profile;
    }
    
    public VasaModel updateProfile(VasaModel profile) throws Exception {
          synchronized(_vasaMap) {
             // Re-keys the model by the uid of the UI-supplied reference and adopts that
             // reference, replacing any model already stored under it.
             String uid = _vimObjRefService.getUid(profile.uiResourceRef);
             profile.setProfileReference(profile.uiResourceRef);
             _vasaMap.put(uid, profile);
          }
          return profile;
    }
    
	public VasaModel removeProfile(String uid) {
           synchronized(_vasaMap) {
               return _vasaMap.remove(uid);
           }
        }   
        
    public Map<String, VasaModel> getVasaMap() {
        synchronized(_vasaMap) {
        	return new HashMap<String, VasaModel>(_vasaMap);
        }
     }
        
    public VasaModel getVasa(String uid) {
        synchronized(_vasaMap) {
        	return _vasaMap.get(uid);
        }
    }
        
    /**
     * Returns the first model whose server equals the argument, in HashMap iteration order, which
     * is unspecified when several models share a server; the server must be non-null.
     */
    public VasaModel getVasaByServer(String server) {
        synchronized(_vasaMap) {
            for (VasaModel vasa : _vasaMap.values()) {
                if (server.equals(vasa.server)) {
                    return vasa;
                }
            }
        }
        return null;
    }
        
    public VasaModel getVasaByName(String name) {
        synchronized(_vasaMap) {
            for (VasaModel vasa : _vasaMap.values()) {
                if (name.equals(vasa.profileName)) {
                    return vasa;
                }
            }
        }
        return null;
    }
    
    /**
     * Writes the static field, so the value is seen through every instance and through the static
     * getter.
     */
    public void setVasaServer(String vasaServer) {
    	_vasaServer = vasaServer;	
    }
    
    public static String getVasaServer() {
       return _vasaServer;
    }
        
    /**
     * Logs in with the supplied username and password and passes the result to checkResult before
     * touching the map. If a stored model has the same server, only its password is updated, it is
     * re-put under its existing uid, and its reference is returned; otherwise the result is null.
     * The nested getVasaByServer call re-enters the same monitor, which Java's reentrant intrinsic
     * locks allow.
     */
    public Object setVasaCredentials(VasaModel vasa) throws Exception {
        synchronized(_vasaMap) {
        	QRemoteApiClient client = new QRemoteApiClient();
        	Map<String,Object> result = client.login(vasa.username, vasa.password);
        	client.checkResult(result);
        	VasaModel targetVasa = getVasaByServer(vasa.server);
            if (targetVasa != null) {
            	String uid = _vimObjRefService.getUid(targetVasa.getProfileReference());
            	targetVasa.setPassword(vasa.password);
            	_vasaMap.put(uid, targetVasa);
            	return targetVasa.getProfileReference();
            }
		}	
        return null;
    }
    
    public boolean containsVasa(String server) {
           synchronized (_vasaMap) {
	           for (VasaModel vasa : _vasaMap.values()) {
	                return false;
	            }
	        }
	        return false;
    }
    
    public QRemoteApiClient getQRemoteApiClient(String server) {
       synchronized(_vasaMap) {
    	   for (VasaModel vasa : _vasaMap.values()) {
                if (server.equals(vasa.server)) {
                	return null;
                }
           }
       }
       return null;
    }
    
    public void clearVasaMap(){
   	    synchronized (_vasaMap){
   		   _vasaMap.clear();
   	    }
    }
    
    /**
     * An exception from init is swallowed and a null result is handed to checkResult instead, so
     * what a failed init leads to is decided by checkResult.
     */
    public QRemoteApiClient createQRemoteApiClient(String server, int port, int protocolType) throws Exception {
	   	 QRemoteApiClient client = new QRemoteApiClient();
 	     Map<String,Object> result = null;
 	     try{
 	          result = client.init(server, port , protocolType);
   		 } catch (Exception e){
   			 result = null;
   		 }
 	     client.checkResult(result);
 	     return client;
    }
        
}
