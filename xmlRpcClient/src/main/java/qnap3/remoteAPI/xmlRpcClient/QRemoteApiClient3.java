package qnap3.remoteAPI.xmlRpcClient;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.Map;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.client.XmlRpcClient;

import com.zendavel.qapi.client.QRemoteApiException;
import com.zendavel.qapi.client.QRemoteApiWire;

/**
 * Client of the VASA provider's API: each remote method is one XML-RPC call "qapi3.<method name>"
 * with the provider session first (createSession opens it, init binds it to one NAS).
 *
 * Where the calls go: the constructor's vasaServer is what the plug-in knows of the provider, a
 * host (VasaStore.getVasaServer() cuts it out of the provider's version.xml URL; the SMS provider
 * list gives it too). The bridge service plays the provider, so for a host the calls go to the
 * bridge (QRemoteApiWire.bridgeUrl(), 127.0.0.1:11170 unless qapi.bridge.host/qapi.bridge.port say
 * otherwise) and createSession names the provider with that string. Only a string that is itself a
 * URL ("http://..." or "https://...") is taken as the provider's XML-RPC address and called directly.
 */
public class QRemoteApiClient3 {
	private final XmlRpcClient _rpc;
	private final String _vasaServer;
	private String _session = "";

	public QRemoteApiClient3(String vasaServer) throws MalformedURLException {
		boolean isUrl = vasaServer != null && vasaServer.matches("(?i)^https?://.*");
		_rpc = QRemoteApiWire.open(isUrl ? new URL(vasaServer) : QRemoteApiWire.bridgeUrl());
		_vasaServer = vasaServer != null ? vasaServer : "";
	}

	private Map<String, Object> call(String method, Object... args) throws XmlRpcException {
		Map<String, Object> result = QRemoteApiWire.call(_rpc, "qapi3." + method, _session, args);
		if (result.get("sessionId") instanceof String) {
			_session = (String) result.get("sessionId");
		}
		return result;
	}

	public void checkResult(Map<String, Object> result) throws QRemoteApiException { QRemoteApiWire.checkResult(result); }

	// Session
	public Map<String, Object> createSession() throws XmlRpcException { return call("createSession", _vasaServer); }
	public Map<String, Object> init(String server, int port, int protocolType) throws XmlRpcException { return call("init", server, port, protocolType); }
	public Map<String, Object> login(String username, String password) throws XmlRpcException { return call("login", username, password); }

	// The provider's NAS database
	public Map<String, Object> dbAddNas(Object nasObject) throws XmlRpcException { return call("dbAddNas", nasObject); }
	public Map<String, Object> dbModifyNas(Object nasObject) throws XmlRpcException { return call("dbModifyNas", nasObject); }
	public Map<String, Object> dbRemoveNas(String id) throws XmlRpcException { return call("dbRemoveNas", id); }
	public Map<String, Object> dbGetNasList() throws XmlRpcException { return call("dbGetNasList"); }

	// Storage containers, protocol endpoints, config data, capabilities
	public Map<String, Object> vasaCreateStorageContainer(String poolId, String containerName, String containerSizeBytes, int peType) throws XmlRpcException { return call("vasaCreateStorageContainer", poolId, containerName, containerSizeBytes, peType); }
	public Map<String, Object> vasaDeleteStorageContainer(String containerId) throws XmlRpcException { return call("vasaDeleteStorageContainer", containerId); }
	public Map<String, Object> vasaGetStorageContainers(String[] containerIds, boolean useCache) throws XmlRpcException { return call("vasaGetStorageContainers", containerIds, useCache); }
	public Map<String, Object> vasaCreateProtocolEndpoint(String containerId, int peType) throws XmlRpcException { return call("vasaCreateProtocolEndpoint", containerId, peType); }
	public Map<String, Object> vasaMapProtocolEndpoint(String targetName, String peId) throws XmlRpcException { return call("vasaMapProtocolEndpoint", targetName, peId); }
	public Map<String, Object> vasaUnmapProtocolEndpoint(String peId) throws XmlRpcException { return call("vasaUnmapProtocolEndpoint", peId); }
	public Map<String, Object> vasaDeleteProtocolEndpoint(String peId) throws XmlRpcException { return call("vasaDeleteProtocolEndpoint", peId); }
	public Map<String, Object> vasaGetProtocolEndpoints(String[] peIds, boolean useCache) throws XmlRpcException { return call("vasaGetProtocolEndpoints", peIds, useCache); }
	public Map<String, Object> vasaWriteConfigData(List<Map<String, Object>> configDataList) throws XmlRpcException { return call("vasaWriteConfigData", configDataList); }
	public Map<String, Object> vasaReadConfigData(List<List<String>> keyLists) throws XmlRpcException { return call("vasaReadConfigData", keyLists); }
	public Map<String, Object> vasaGetPoolCapabilitys(String[] poolIds) throws XmlRpcException { return call("vasaGetPoolCapabilitys", (Object) poolIds); }
	public Map<String, Object> vasaGetVvolCapabilitys(String[] vvolIds, boolean useCache) throws XmlRpcException { return call("vasaGetVvolCapabilitys", vvolIds, useCache); }
}
