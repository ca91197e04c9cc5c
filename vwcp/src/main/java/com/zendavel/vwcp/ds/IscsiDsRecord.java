/*
 * Datastore record for iSCSI that adds a settable target IQN; its constructor takes the IQN before
 * the port, while the base constructor receives the port last.
 */
package com.zendavel.vwcp.ds;

public class IscsiDsRecord extends DsRecord
{
    private String _targetIqn;
    
    public IscsiDsRecord(String dsUid, String vsDsUid, String dsName, String dsType, String nasServer, String targetIqn, String iSCSIPort)
    {
        super(dsUid, vsDsUid, dsName, dsType, nasServer, iSCSIPort);
        
        _targetIqn = targetIqn;
    }
    
    public void setTargetIqn(String targetIqn)
    {
        _targetIqn = targetIqn;
    }
    
    public String getTargetIqn()
    {
        return _targetIqn;
    }
}
