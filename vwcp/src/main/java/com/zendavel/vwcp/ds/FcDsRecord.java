/*
 * Datastore record for Fibre Channel datastores, adding to the base record a LUN NAA that is fixed
 * at construction.
 */
package com.zendavel.vwcp.ds;

public class FcDsRecord extends DsRecord
{
    private String lunNaa;

    public FcDsRecord(String dsUid, String vsDsUid, String dsName, String dsType, String nasServer, String port, String lunNaa)
    {
        super(dsUid, vsDsUid, dsName, dsType, nasServer, port);

        this.lunNaa = lunNaa;
    }

    public String getLunNaa()
    {
        return lunNaa;
    }
}
