package com.zendavel.vwcp.nas;

import java.util.Map;

/**
 * NAS registration and settings. createNas and setNasCredentials return the NAS reference (a
 * java.net.URI), hence Object. The lookups answer {"nas": NasModel}.
 */
public interface NasService {
	public Object createNas(NasModel nas) throws Exception;
	public boolean removeNas(Object nasRef) throws Exception;
	public Object setNasCredentials(NasModel nas) throws Exception;

	public Map<String, Object> getNasByRef(Object nasRef, boolean cacheUsed) throws Exception;
	/**
	 * Returns null, not an empty map, for an address no registered NAS has.
	 */
	public Map<String, Object> getNasByIp(String ip) throws Exception;
	public Map<String, Object> getDiscoveredNas() throws Exception;
	public boolean getNasOnline(Object nasRef) throws Exception;

	public Map<String, Object> getNasProtocol(NasModel nas) throws Exception;
	public Object setNasProtocol(NasModel nas) throws Exception;
	public Object enableQoS(NasModel nas) throws Exception;
	public boolean enableQos(NasModel nas, int qosStatus) throws Exception;
	public boolean isSupportFc(String nasIp);

	public boolean getDotNetStatus() throws Exception;
}
