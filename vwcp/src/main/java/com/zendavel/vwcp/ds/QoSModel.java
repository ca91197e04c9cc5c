/*
 * Holds QoS settings for one datastore on one server: the SIOC flag, limits and shares, plus a
 * named policy's weight, IO type, maximum, minimum, burst and burst time. It is a plain bean
 * filled either through the full constructor or through setters after the empty constructor. Of
 * all its fields only the QoS name is reachable through getProperty. String fields start empty and
 * int fields at zero.
 */
package com.zendavel.vwcp.ds;

import com.zendavel.vwcp.template.ObjectModel;

public class QoSModel extends ObjectModel
{
    /**
     * The single property key getProperty recognises.
     */
    private static final String FIELD_QOSNAME = "QoSName";
    private String _dsUid = "";
    private String _server = "";
    private boolean _SIOCEnable = false;
    private int _limits = 0;
    private int _shares = 0;
    private String _qosName = "";
    private int _ioMax = 0;
    private int _ioMin = 0;
    private int _ioBurst =  0;
    private int _weight;
    private String _ioType = "";
    private String _ioSize = "4k";
    private int _ioBurstTime;

    /**
     * Leaves every field at its default, for callers that fill values in through the setters.
     */
    public QoSModel()
    {

    }

    /**
     * Sets every field but IO size. Weight and IO type come before IO max, min and burst in the
     * argument order, unlike the field declarations.
     */
    public QoSModel(String dsUid, String server, boolean SIOCEnable, int limits, int shares, String qosName, int weight, String ioType, int ioMax, int ioMin, int ioBurst, int ioBurstTime)
    {
        _dsUid = dsUid;
        _server = server;
        _SIOCEnable = SIOCEnable;
        _limits = limits;
        _shares = shares;
        _qosName = qosName;
        _weight = weight;
        _ioType = ioType;
        _ioMax = ioMax;
        _ioMin = ioMin;
        _ioBurst = ioBurst;
        _ioBurstTime = ioBurstTime;
    }

    /**
     * Does nothing, since the model holds no cached state.
     */
    public void clearCache()
    {

    }

    public void setDsUid(String dsUid)
    {
        _dsUid = dsUid;
    }
    public void setServer(String server)
    {
        _server = server;
    }
    public void setQoSSIOCEnable(boolean SIOCEnable)
    {
        _SIOCEnable = SIOCEnable;
    }
    public void setLimits(int limits)
    {
        _limits = limits;
    }
    public void setshares(int shares)
    {
        _shares = shares;
    }
    public void setQoSName(String qosName)
    {
        _qosName = qosName;
    }

    public void setWeight(int weight)
    {
        _weight = weight;
    }

    public void setIOType(String ioType)
    {
        _ioType = ioType;
    }

    public void setIOMax(int ioMax)
    {
        _ioMax = ioMax;
    }

    public void setIOMin(int ioMin)
    {
        _ioMin = ioMin;
    }

    public void setIOBurst(int ioBurst)
    {
        _ioBurst = ioBurst;
    }

    public void setIOBurstTime(int ioBurstTime)
    {
        _ioBurstTime = ioBurstTime;
    }

    public String getDsUid()
    {
        return _dsUid;
    }
    public String getServer()
    {
        return _server;
    }
    public boolean getQoSSIOCEnable()
    {
        return _SIOCEnable;
    }
    public int getLimits()
    {
        return _limits;
    }
    public int getshares()
    {
        return _shares;
    }

    public String getQoSName()
    {
        return _qosName;
    }

    public int getWeight()
    {
        return _weight;
    }

    public String getIOType()
    {
        return _ioType;
    }

    public int getIOMax()
    {
        return _ioMax;
    }

    public int getIOMin()
    {
        return _ioMin;
    }

    public int getIOBurst()
    {
        return _ioBurst;
    }

    public int getIOBurstTime()
    {
        return _ioBurstTime;
    }

    /**
     * Only "QoSName" returns a value; every other key, null included, returns null because the
     * constant is the receiver of equals.
     */
    @Override
    public Object getProperty(String property)
    {
        if(FIELD_QOSNAME.equals(property))
        {
            return getQoSName();
        }

        return null;
    }


}
