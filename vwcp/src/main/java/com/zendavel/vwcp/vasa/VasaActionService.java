/*
 * Contract for managing storage profiles and registering or unregistering the VASA provider.
 * Profile creation and modification return an Object, and the other actions report success as a
 * boolean.
 */
package com.zendavel.vwcp.vasa;

import java.util.Map;

public interface VasaActionService {
	public Object createStorageProfile(VasaModel    storageProfile) throws Exception;
	public Object modifyStorageProfile(VasaModel    storageProfile) throws Exception;
	public boolean    removeStorageProfile(Object    vasaRef) throws Exception;
	public boolean registerVasa(VasaModel vasa) throws Exception;
	public boolean unregisterVasa() throws Exception;
	public boolean setVasaCredentials(VasaModel vasa) throws Exception;
	public Map<String, String> getVasaProvider() throws Exception;
	public Map<String, Object> getStorageProfile(Object    vasaRef) throws Exception;
}
