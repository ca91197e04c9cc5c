/*
 * Datastore record for NFS that adds a settable remote path and always passes port "2049", the
 * standard NFS port, to the base record.
 */
package com.zendavel.vwcp.ds;

public class NfsDsRecord extends DsRecord
{
    private String _remotePath;
    
    public NfsDsRecord(String dsUid, String vsDsUid, String dsName, String dsType, String nasServer, String remotePath)
    {
        super(dsUid, vsDsUid, dsName, dsType, nasServer, "2049");
        
        _remotePath = remotePath;
    }
    
    public void setRemotePath(String remotePath)
    {
        _remotePath = remotePath;
    }
    
    public String getRemotePath()
    {
        return _remotePath;
    }
}
