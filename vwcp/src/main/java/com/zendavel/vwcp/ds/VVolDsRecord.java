/*
 * Extends the datastore record with an iSCSI target IQN, a container id and a protocol endpoint
 * NAA. Each is a plain mutable field that the constructor sets and a setter can replace later.
 */
package com.zendavel.vwcp.ds;

public class VVolDsRecord extends DsRecord {
	private String _targetIqn;
	private String _containerId;
	private String _protocolEndpointNaa;
	
	/**
	 * Takes no port argument; the superclass receives the port as a fixed string along with the
	 * five shared identifiers.
	 */
	public VVolDsRecord(String dsUid, String vsDsUid, String dsName, String dsType, String nasServer, String targetIqn, String containerId, String protocolEndpointNaa) {
		// The port is always fixed at 3260, the standard iSCSI port.
		super(dsUid, vsDsUid, dsName, dsType, nasServer, "3260");
		_targetIqn = targetIqn;
		_containerId = containerId;
		_protocolEndpointNaa = protocolEndpointNaa;
	}
	
	public void setTargetIqn(String targetIqn){
		_targetIqn = targetIqn;
	}
	
	public String getTargetIqn(){
		return _targetIqn;
	}
	
	public void setContainerId(String containerId){
		_containerId = containerId;
	}
	
	public String getContainerId(){
		return _containerId;
	}

	public void setProtocolEndpointNaa(String protocolEndpointNaa){
		_protocolEndpointNaa = protocolEndpointNaa;
	}
	
	public String getprotocolEndpointNaa(){
		return _protocolEndpointNaa;
	}
	
}
