/*
 * Keeps the registry of NAS devices known to the plugin, a map from a vSphere object uid to its
 * NasModel, along with the broker the remote API clients depend on. init must run before the other
 * calls: it starts the broker and hands this store to DatabaseCtrl, and destroy stops the broker.
 * addNas logs in, validates the device and assigns it a new reference and uid. The other methods
 * find a model by uid, server, any assigned IP, data port IP or LUN NAA, or update its credentials
 * and QoS. Every access to the map happens while holding the map's own monitor.
 */
package com.zendavel.vwcp.nas;

import com.zendavel.qapi.client.QRemoteApiClient;
import com.zendavel.vsclient.util.vsphere.VsRemoteFc;
import com.zendavel.vsclient.util.vsphere.VsRemoteNas;
import com.zendavel.vsclient.util.vsphere.VsTask;
import com.zendavel.vsclient.util.vsphere.VsUtil;
import com.zendavel.vwcp.db.DatabaseCtrl;
import com.zendavel.vwcp.exceptiontranslator.QnapPluginException;
import com.zendavel.vwcp.qapi.QRemoteApiServiceBroker;
import com.zendavel.vwcp.util.VSphereUtil;
import com.zendavel.vwcp.vasa.VasaStore;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vise.vim.data.VimObjectReferenceService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import qnap3.remoteAPI.xmlRpcClient.QRemoteApiClient3;

public class NasStore
{
    /**
     * Keyed by the uid that _vimObjRefService derives from each NAS reference. Guarded by
     * synchronizing on the map itself, which also serializes addNas and the update methods.
     */
    private final Map<String, NasModel> _nasMap = new HashMap<String, NasModel>();
    /**
     * Static, so the suffix of generated references keeps counting across all NasStore instances.
     * Each addNas that gets past validation consumes one value.
     */
    private static int _index = 0;

    private static final String NAS_TYPE = "Qnap:Nas";
    /**
     * Marker for a missing value; a serial number equal to it blocks the duplicate check.
     */
    private static final String NO_VALUE = "N/A";
    private final VimObjectReferenceService _vimObjRefService;
    private QRemoteApiServiceBroker _qServiceBroker;
    private final VasaStore _vasaStore;
    private final VSphereUtil _vsUtil;
    /**
     * Holds the most recent task created by checkDotNet45.
     */
    private VsTask _task;

    public NasStore(VimObjectReferenceService vimObjReferenceService, VasaStore vasaStore, VSphereUtil vsUtil)
    {
        this._vimObjRefService = vimObjReferenceService;
        this._vasaStore = vasaStore;
        this._vsUtil = vsUtil;
    }

    public void init() throws Exception
    {
        _qServiceBroker = new QRemoteApiServiceBroker();
        _qServiceBroker.start();

        DatabaseCtrl dbCtrl = DatabaseCtrl.getInstance();
        dbCtrl.setNasStore(this);
    }

    public void destroy()
    {
        _qServiceBroker.stop();
    }

    /**
     * When the broker reports no .NET 4.5 support, records a vSphere task carrying the broker's
     * status message, then asks the broker for its status again and returns it. Any failure while
     * creating the task returns false.
     */
    public Boolean checkDotNet45()
    {
        if (!_qServiceBroker.getDotNet45SupportStatus())
        {
            try
            {
                VsUtil vsUtil = _vsUtil.getVsUtil();
                ArrayList<?> dcs = vsUtil.getMorList(null, "Folder");
                ManagedObjectReference mor = null;
                // Each list entry is an Object[] whose first element is the reference. An empty
                // list makes get(0) throw, which lands in the catch and returns false.
                Object[] dcObject = (Object[]) dcs.get(0);
                mor = (ManagedObjectReference) dcObject[0];
                _task = vsUtil.createTask(mor, VsTask.TaskId.dotNet45Checking, vsUtil.getCurrentSessionUserName());
                _vsUtil.setVsTask(_task, -1, _qServiceBroker.getStatusMessage());
            }
            catch (Exception e)
            {
                return false;
            }
        }

        return _qServiceBroker.getDotNet45SupportStatus();
    }

    /**
     * Registers a NAS. It logs in through both API clients and rejects non-admin accounts,
     * unsupported firmware or models, and duplicate serial numbers; it then creates a reference
     * and stores the model under its uid. All checks run under the map lock, so two concurrent
     * registrations of one device can't both pass the duplicate check. If a check fails after the
     * clients are set on nas, the model keeps them but is not put in the map.
     */
    public NasModel addNas(NasModel nas) throws Exception
    {
        synchronized (this._nasMap)
        {
            QRemoteApiClient client = null;

            // Init qremoteapiclient api client.
            client = createQRemoteApiClient(nas.server, nas.port, nas.protocolType);
            Map<String, Object> result = client.login(nas.username, nas.password);
            client.checkResult(result);

            // The login result reports admin rights as a string; only "0" is rejected here.
            String isAdmin = (String) result.get("isAdmin");
            if (isAdmin.equals("0"))
            {
                String msg = "The user account must have administrator privileges";
                throw new QnapPluginException(msg, QnapPluginException.ERROR_NAS_USER_NOT_SUPPORT);
            }
            nas.setQRemoteApiClient(client);

            // Init qremoteapiclient3 api client.
            QRemoteApiClient3 client3 = createQRemoteApiClient3(nas.server, nas.port, nas.protocolType);
            if (client3 != null)
            {
                Map<String, Object> result3 = client3.login(nas.username, nas.password);
                client3.checkResult(result3);
                nas.setQRemoteApiClient3(client3);
            }

            if (!nas.isSupported())
            {
                String msg = String.format(
                        "Failed. The NAS version is %s v%s. TS Firmware version 4.2.0 or above is required.",
                        nas.getModelName(), nas.getFirmware());
                throw new QnapPluginException(msg,
                        QnapPluginException.ERROR_NAS_MODEL_NOT_SUPPORT);
            }
            if (!nas.isFlexibleVolumeSupport())
            {
                String msg = "This NAS model is not supported.";
                throw new QnapPluginException(msg, QnapPluginException.ERROR_NAS_MODEL_NOT_SUPPORT);
            }

            // The same NAS can't be registered twice
            if (this._isNasAlreadyRegistered(nas))
            {
                throw new QnapPluginException("Failed. The NAS is already being registered.",
                        QnapPluginException.ERROR_NAS_DUPLICATED_REGISTER);
            }

            // The address used to register becomes the master IP.
            nas.setMasterIp(nas.server);

            // A model that forces security gets both iSCSI and NFS security turned on, whatever
            // the request said.
            if(nas.isForceToEnableSecurity())
            {
                nas.setBIscsiSecurity(true);
                nas.setBNfsSecurity(true);
            }

            // Add NAS.
            Object nasReference = _vimObjRefService.getReference(NAS_TYPE, "QnapNas-" + _index++, null);
            nas.setNasReference(nasReference);
            String uid = _vimObjRefService.getUid(nasReference);
            this._nasMap.put(uid, nas);
        }
        return nas;
    }

    /**
     * Matches the serial number against every stored model. A serial equal to NO_VALUE throws
     * instead of answering. Called with the map lock held.
     */
    private boolean _isNasAlreadyRegistered(NasModel nas) throws QnapPluginException
    {
        String serialNumber = nas.getSerialNumber();
        if (serialNumber.equals(NO_VALUE))
        {
            throw new QnapPluginException("Failed. Cannot check NAS duplicated, please to check your NAS status.",
                    QnapPluginException.ERROR_NAS_CHECK_DUPLICATED);
        }
        for (NasModel nasElm : this._nasMap.values())
        {
            if (nas.getSerialNumber().equals(nasElm.getSerialNumber()))
            {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Returns the removed model, or null when the uid isn't registered.
     */
    public NasModel removeNas(String uid)
    {
        NasModel model;
        synchronized (this._nasMap)
        {
            model = this._nasMap.remove(uid);
        }
        return model;
    }

    /**
     * Returns a snapshot copy, so callers can iterate it without the lock; the NasModel objects
     * inside are shared, not copied.
     */
    public Map<String, NasModel> getNasMap()
    {
        HashMap<String, NasModel> map;
        synchronized (this._nasMap)
        {
            map = new HashMap<String, NasModel>(this._nasMap);
        }
        return map;
    }

    public NasModel getNas(String uid)
    {
        NasModel model;
        synchronized (this._nasMap)
        {
            model = this._nasMap.get(uid);
        }
        return model;
    }

    /**
     * Get NAS model by server IP. The server IP can be any IP, assigned on this
     * NAS.
     * 
     * @param ip
     */
    public NasModel getNasByIp(String ip)
    {
        // The first match in HashMap iteration order wins; null when no model lists the IP.
        synchronized (this._nasMap)
        {
            for (NasModel nas : this._nasMap.values())
            {
                if (nas.getIPs().contains(ip))
                {
                    return nas;
                }
            }
        }
        return null;
    }
    
    /**
     * Get NAS model by server. This usually is the primary IP of this NAS.
     * 
     * @param server
     */
    public NasModel getNasByServer(String server)
    {
        synchronized (this._nasMap)
        {
            for (NasModel nas : this._nasMap.values())
            {
                if (server.equals(nas.getServer()))
                {
                    return nas;
                }
            }
        }
        return null;
    }
    
    /**
     * Fibre Channel targets are looked up through their LUN NAA; every other kind is matched by
     * its remote host against each NAS's IP list.
     */
    public NasModel getNasByRemoteNas(VsRemoteNas remoteNas)
    {
        if (remoteNas instanceof VsRemoteFc)
        {
            return getNasByLunNaa(((VsRemoteFc) remoteNas).getLunNaa());
        }
        return getNasByIp(remoteNas.getRemoteHost());
    }

    /**
     * Asks each registered NAS for its LUN list and returns the first one whose LUN NAA appears
     * inside naa. The test is a substring match, so naa "naa.abc123" matches a stored "abc123". A
     * NAS whose result code is negative is skipped, but any exception ends the whole search with
     * null. The remote calls run while holding the map lock, so other store calls wait until they
     * return.
     */
    public NasModel getNasByLunNaa(String naa)
    {
        synchronized (this._nasMap)
        {
            try
            {
                for (NasModel nas : this._nasMap.values())
                {
                    QRemoteApiClient client = nas.getQRemoteApiClient();
                    Map<String, Object> result = client.getLunList(false);
                    if ((Integer) result.get("resultCode") < 0)
                    {
                        continue;
                    }
    
                    Object[] lunList = (Object[]) result.get("lunList");
                    for (Object lunData : lunList)
                    {
                        @SuppressWarnings("unchecked")
                        Map<String, Object> lun = (Map<String, Object>) lunData;
                        String lunNaa = (String) lun.get("lunNaa");
                        if (naa.contains(lunNaa))
                        {
                            return nas;
                        }
                    }
                }
    
            }
            catch (Exception e)
            {
                return null;
            }
        }
        return null;
    }

    public int getNasNum()
    {
        synchronized (this._nasMap)
        {
            return this._nasMap.size();
        }
    }

    /**
     * The new credentials are logged in before the stored model is touched, so a failed login
     * leaves the registered NAS unchanged. A NAS not found by server returns null.
     */
    public Object setNasCredentials(NasModel nas) throws Exception
    {
        synchronized (this._nasMap)
        {
            // Login to check credential.
            QRemoteApiClient client = createQRemoteApiClient(nas.server, nas.port,
                    nas.protocolType);
            Map<String, Object> result = client.login(nas.username, nas.password);
            client.checkResult(result);

            // Get target NAS.
            NasModel targetNas = this.getNasByServer(nas.server);
            // An unregistered server leaves nothing to update, so the new client is released
            // before returning null.
            if (targetNas == null)
            {
                client.release();
                return null;
            }

            // Update NAS object.
            targetNas.getQRemoteApiClient().release();

            String uid = _vimObjRefService.getUid(targetNas.getNasReference());
            targetNas.setUsername(nas.username);
            targetNas.setPassword(nas.password);
            targetNas.setPort(nas.port);
            targetNas.setBIscsiSecurity(nas.bIscsiSecurity);
            targetNas.setBNfsSecurity(nas.bNfsSecurity);
            targetNas.setProtocolType(nas.protocolType);
            targetNas.setQRemoteApiClient(client);

            this._nasMap.put(uid, targetNas);
            return targetNas.getNasReference();
        }
    }

    /**
     * Turns QoS on for a registered NAS only when the request asks for 1 and the stored state is
     * 0; no other combination changes anything, so a request for 0 never turns QoS off. Logs in
     * again with the stored credentials before calling enableQoS, and returns the NAS reference.
     */
    public Object enableQoS(NasModel nas) throws Exception
    {
        synchronized (this._nasMap)
        {
            NasModel targetNas = this.getNasByServer(nas.server);
            QRemoteApiClient client = this.getQRemoteApiClient(nas.server);
            if (client == null)
            {
                throw new Exception("NAS may not found.");
            }
            Map<String, Object> result = client.login(targetNas.username, targetNas.password);
            client.checkResult(result);
            if (nas.qosStatus == 1 && targetNas.qosStatus == 0)
            {
                result = client.enableQoS();
                client.checkResult(result);
                targetNas.qosStatus = nas.qosStatus;
            }

            String uid = _vimObjRefService.getUid(targetNas.getNasReference());
            this._nasMap.put(uid, targetNas);
            return targetNas.getNasReference();
        }
    }

    /**
     * Same flow as enableQoS, with the requested status passed separately. Returns true on every
     * path that doesn't throw.
     */
    public boolean enableQos(NasModel nas, int qosStatus) throws Exception
    {
        synchronized (this._nasMap)
        {
            NasModel targetNas = this.getNasByServer(nas.server);
            QRemoteApiClient client = this.getQRemoteApiClient(nas.server);
            if (client == null)
            {
                throw new Exception("NAS may not found.");
            }
            Map<String, Object> result = client.login(targetNas.username, targetNas.password);
            client.checkResult(result);
            if (qosStatus == 1 && targetNas.qosStatus == 0)
            {
                result = client.enableQoS();
                client.checkResult(result);
                targetNas.qosStatus = qosStatus;
            }

            String uid = _vimObjRefService.getUid(targetNas.getNasReference());
            this._nasMap.put(uid, targetNas);
            return true;
        }
    }

    /**
     * True when server equals any IP of any registered NAS.
     */
    public boolean containsNas(String server)
    {
        synchronized (this._nasMap)
        {
            for (NasModel nas : this._nasMap.values())
            {
                for (String ip : nas.getIPs())
                {
                    if (server.equals(ip))
                    {
                        return true;
                    }
                }
            }
            return false;
        }
    }

    /**
     * Matched on the server field used at registration, not on the IP lists; null when none
     * matches.
     */
    public QRemoteApiClient getQRemoteApiClient(String server)
    {
        synchronized (this._nasMap)
        {
            for (NasModel nas : this._nasMap.values())
            {
                if (server.equals(nas.server))
                {
                    return nas.getQRemoteApiClient();
                }
            }
        }
        return null;
    }

    /**
     * Same lookup for the second client. The result can be null even for a registered NAS when
     * addNas created no second client.
     */
    public QRemoteApiClient3 getQRemoteApiClient3(String server)
    {
        synchronized (this._nasMap)
        {
            for (NasModel nas : this._nasMap.values())
            {
                if (server.equals(nas.server))
                {
                    return nas.getQRemoteApiClient3();
                }
            }
        }
        return null;
    }

    /**
     * Scans every port of every controller of every NAS and returns the first NAS with a port
     * whose IPv4 equals server.
     */
    public NasModel getNasModelByDataPortIP(String server)
    {
        synchronized (this._nasMap)
        {
            for (NasModel nas : this._nasMap.values())
            {
                for (NasController nasController : nas.getNasControllerList())
                {
                    for (NasPort nasPort : nasController.getPortList())
                    {
                        if (nasPort.getIpv4().equals(server))
                        {
                            return nas;
                        }
                    }
                }

            }
            return null;
        }
    }

    public void clearNasMap()
    {
        synchronized (this._nasMap)
        {
            this._nasMap.clear();
        }
    }

    /**
     * Creates and initializes a client for one NAS. If init throws and the broker reports .NET 4.5
     * support, the broker is started again and init is retried once, and a second failure
     * propagates. Otherwise result is left null and handed to checkResult.
     */
    public QRemoteApiClient createQRemoteApiClient(String server, int port, int protocolType) throws Exception
    {
        QRemoteApiClient client = new QRemoteApiClient();
        Map<String, Object> result = null;
        try
        {
            result = client.init(server, port, protocolType);
        }
        catch (Exception e)
        {
            if (_qServiceBroker.getDotNet45SupportStatus())
            {
                _qServiceBroker.start();
                result = client.init(server, port, protocolType);
            }
            else
            {
                result = null;
            }
        }
        
        client.checkResult(result);
        
        
        return client;
    }

    /**
     * Builds the second client through the VASA server. Returns null when the VASA server is
     * "N/A", or when createSession or init throws. The checkResult calls sit outside the try
     * blocks, so whatever they throw reaches the caller.
     */
    public QRemoteApiClient3 createQRemoteApiClient3(String server, int port, int protocolType) throws Exception
    {
        String qapiServer = VasaStore.getVasaServer();
        if (qapiServer.equals("N/A"))
        {
            return null;
        }
        QRemoteApiClient3 client3 = new QRemoteApiClient3(qapiServer);
        Map<String, Object> sessionResult = null;
        try
        {
            sessionResult = client3.createSession();
        }
        catch (Exception e)
        {
            return null;
        }

        client3.checkResult(sessionResult);

        Map<String, Object> result = null;
        try
        {
            result = client3.init(server, port, protocolType);
        }
        catch (Exception e)
        {
            return null;
        }

        client3.checkResult(result);
        
        return client3;
        
    }
}
