/*
 * Exposes HTTP endpoints under /services that a client UI calls, all of them POST. Each handler
 * reads request parameters and, where needed, decodes a JSON parameter with Gson into a model
 * object. Most datastore handlers also turn a string id into an object reference through
 * ObjectReferenceService. The work is then handed to one of five injected services, and the
 * service's return value is sent back as the response body. Any exception thrown by a handler ends
 * in handleException, which answers with status 500 and a small message map. The class holds no
 * per-request state, only final service references set at construction.
 */
package com.zendavel.vwcp.mvc;

import com.google.gson.Gson;
import com.zendavel.vwcp.ds.DsActionService;
import com.zendavel.vwcp.ds.DsConnectionInfo;
import com.zendavel.vwcp.ds.DsCreationInfo;
import com.zendavel.vwcp.ds.DsDestroyInfo;
import com.zendavel.vwcp.nas.NasModel;
import com.zendavel.vwcp.nas.NasService;
import com.zendavel.vwcp.qapi.QRemoteApiService;
import com.zendavel.vwcp.settings.SettingModel;
import com.zendavel.vwcp.settings.SettingService;
import com.zendavel.vwcp.vasa.VasaActionService;
import com.zendavel.vwcp.vasa.VasaModel;
import com.vmware.vise.data.query.ObjectReferenceService;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Spring registers this class as a controller, and the class-level mapping prefixes every handler
 * path with /services, so getDiscoveredNas answers at /services/getDiscoveredNas.
 */
@Controller
@RequestMapping("/services")
public class ServicesController {
   /**
    * Static logger shared by all instances; createNas writes info lines to it, and handleException
    * records each failure with its stack trace.
    */
   private static final Log _logger = LogFactory.getLog(ServicesController.class);
   
   /**
    * Service references are final and set only by the constructors, so concurrent requests share
    * the same instances and this class never reassigns them.
    */
   private final NasService _nasActionService;
   private final DsActionService _dsActionService;
   private final VasaActionService _vasaActionService;
   private final SettingService _settingActionService;
   private final QRemoteApiService _qRemoteApiService;
   /**
    * Converts between the string ids the client sends and the platform's object references; most
    * datastore handlers call getReference first, so the downstream service receives a reference
    * rather than a raw id.
    */
   private final ObjectReferenceService _objectReferenceService;
   
   @Autowired
   public ServicesController(NasService nasActionService,
                             VasaActionService vasaActionService,
                             SettingService settingActionService,
                             QRemoteApiService qRemoteApiService,
                             ObjectReferenceService objectReferenceService,
                             @Qualifier("DsActionService") DsActionService dsActionService) {
      _nasActionService = nasActionService;
      _vasaActionService = vasaActionService;
      _settingActionService = settingActionService;
      _qRemoteApiService = qRemoteApiService;
      _objectReferenceService = objectReferenceService;
      _dsActionService = dsActionService;
   }

   /**
    * Sets every service field to null, so an instance built this way needs no Spring context. On
    * such an instance only echo completes; any other handler throws NullPointerException at its
    * first service call, and handleException turns that into a 500 reply.
    */
   public ServicesController() {
      _nasActionService = null;
      _vasaActionService = null;
      _settingActionService = null;
      _qRemoteApiService = null;
      _objectReferenceService = null;
      _dsActionService = null;
   }

   @RequestMapping(value = "/getDiscoveredNas", method = RequestMethod.POST)
   @ResponseBody
   public Map<String, Object> getDiscoveredNas() throws Exception {
      // Takes no parameters; the NAS service's map is returned unchanged and Spring serializes it
      // into the response body.
      Map<String, Object> result = _nasActionService.getDiscoveredNas();
      return result;
   }

   
   @RequestMapping(value = "/getDotNetStatus", method = RequestMethod.POST)
   @ResponseBody
   public Boolean getDotNetStatus() throws Exception {
	   // The boxed result from the service is passed through as is, with no conversion or default.
	   Boolean result = _nasActionService.getDotNetStatus();
      return result;
   }
   
   @RequestMapping(value = "/getQoSStatus", method = RequestMethod.POST)
   @ResponseBody
   public int getQoSStatus(@RequestParam(value = "server", required = true) String server) throws Exception {
      // Looks the NAS up by address and expects the device under the key "nas"; if the map has no
      // such entry, the cast yields null and getQosStatus throws NullPointerException, which
      // handleException reports as a 500.
      Map<String, Object> result = _nasActionService.getNasByIp(server);
      NasModel nas = (NasModel)result.get("nas");
      // The status goes back as a bare number that forms the whole response body.
      int qosStatus = nas.getQosStatus();
      return qosStatus;
   }
   
   @RequestMapping(value = "/setQosStatus", method = RequestMethod.POST)
   @ResponseBody
   public Boolean setQosStatus(@RequestParam(value = "serverIp", required = true) String serverIp,
		   									@RequestParam(value = "qosStatus", required = true) String qosStatus) throws Exception {
      // The NAS lookup runs before the qosStatus string is parsed, so a request with a bad
      // qosStatus still performs the lookup first.
      Map<String, Object> result = _nasActionService.getNasByIp(serverIp);
      NasModel nas = (NasModel)result.get("nas");
      // Integer.parseInt turns "1" into 1; a non-numeric value such as "on" throws
      // NumberFormatException, and the client receives a 500 carrying that exception's message.
      return _nasActionService.enableQos(nas, Integer.parseInt(qosStatus));
   }
   
   @RequestMapping(value="/createNas", method = RequestMethod.POST)
   @ResponseBody
   public Object createNas(@RequestParam(value = "actionUid", required = true) String actionUid,
                           @RequestParam(value = "nasInfo", required = true) String json) throws Exception {
      Gson gson = new Gson();
      // nasInfo must be a JSON object whose field names match NasModel; Gson fills matching
      // fields, ignores unknown ones and leaves absent ones at their defaults.
      NasModel nas = gson.fromJson(json, NasModel.class);
      _logger.info("add NAS test");
      _logger.info("add NAS test2");
      
      Object result = new HashMap();
      // The service's return replaces the empty map built on the line above, so that map never
      // reaches the client.
      result = _nasActionService.createNas(nas);
      
      // vCenter's Result
      ActionResult actionResult  = new ActionResult(actionUid, "__bundleName__");
      // Casting to URI means createNas must return a URI or null; any other type throws
      // ClassCastException before a response is written, and the response body is that same
      // service value.
      actionResult.setObjectAddedResult((URI)result, "Qnap:Nas", null);
      return result;
   }

   @RequestMapping(value = "/isSupportFc", method = RequestMethod.POST)
   @ResponseBody
   public Boolean isSupportFc(@RequestParam(value = "nasIp", required = true) String nasIp) throws Exception {
      // The answer depends only on the NAS address, so no reference lookup is done here.
      return _nasActionService.isSupportFc(nasIp);
   }

   @RequestMapping(value = "/setCredentials", method = RequestMethod.POST)
   @ResponseBody
   public Object setCredentials(@RequestParam(value = "actionUid", required = true) String actionUid,
                                @RequestParam(value = "nasInfo", required = true) String json) throws Exception {
      
      Gson gson = new Gson();
      // Same JSON-to-NasModel decoding as createNas; the decoded model goes whole to
      // setNasCredentials.
      NasModel nas = gson.fromJson(json, NasModel.class);
      
      Object result = new HashMap();
      result = _nasActionService.setNasCredentials(nas);
      
      // vCenter's Result
      ActionResult actionResult  = new ActionResult(actionUid, "__bundleName__");
      // As in createNas, the service must return a URI or null for this cast to succeed, and the
      // client receives the service value itself.
      actionResult.setObjectAddedResult((URI)result, "Qnap:Nas", null);
      return result;
   }

   @RequestMapping(value="/getNasProtocol", method = RequestMethod.POST)
   @ResponseBody
   public Map<String, Object> getNasProtocol(@RequestParam(value = "nasInfo", required = true) String json) throws Exception {
      Gson gson = new Gson();
      NasModel nas = gson.fromJson(json, NasModel.class);
      
      Map<String, Object> result = new HashMap<String, Object>();
      // The NAS is identified only by what the decoded JSON contains; no reference lookup takes
      // part in this call.
      result = _nasActionService.getNasProtocol(nas);
      
      return result;
   }
   
   @RequestMapping(value = "/getNasId", method = RequestMethod.POST)
   @ResponseBody
   public String getNasId(@RequestParam(value = "server", required = true) String server) throws Exception {
	   
      // Resolves the NAS by address; a missing "nas" entry makes the getNasReference call below
      // throw NullPointerException.
      Map<String, Object> result = _nasActionService.getNasByIp(server);
      NasModel retrivedNas = (NasModel)result.get("nas");
      Object nasRef = retrivedNas.getNasReference();
      // Here a reference goes in and a string id comes out, the opposite direction from the
      // getReference calls in the other handlers; the returned uid is the whole response body.
      String uid = _objectReferenceService.getUid(nasRef);
      return uid;
   }
   
   @RequestMapping(value = "/getUiResourceRef", method = RequestMethod.POST)
   @ResponseBody
   public Object getUiResourceRef(@RequestParam(value = "hostId", required = true) String hostId) throws Exception {
      // Besides serving its own endpoint, this method is called directly by getTargetWwpns and
      // getDatastoreProtocol to turn an id into a reference; those calls are plain method calls
      // that go through no request mapping.
      Object objectRef = null;
      objectRef = _objectReferenceService.getReference(hostId);
      return objectRef;
   }
		  
   @RequestMapping(value = "/getHsList", method = RequestMethod.POST)
   @ResponseBody
   public Map<String, Object> getHsList(@RequestParam(value = "hostId", required = true) String hostId) throws Exception {
      // Most host-scoped handlers below share this shape: build an info object, store the
      // reference from getReference in its uiResourceRef field, and pass the object to the
      // datastore service.
      Map<String, Object> result = new HashMap<String, Object>();
      Object objectRef = null;
      
      DsCreationInfo ds = new DsCreationInfo();
      objectRef = _objectReferenceService.getReference(hostId);
      // Only uiResourceRef is filled; any other DsCreationInfo fields keep their defaults, so the
      // service must not depend on them for this call.
      ds.uiResourceRef = objectRef;
      
      result = _dsActionService.getHsList(ds);
            
      return result;
   }

   @RequestMapping(value = "/getHsName", method = RequestMethod.POST)
   @ResponseBody
   public Map<String, String> getHsName(@RequestParam(value = "hostId", required = true) String hostId) throws Exception {
      Map<String, String> result = new HashMap<String, String>();
      Object objectRef = null;
      
      DsCreationInfo ds = new DsCreationInfo();
      objectRef = _objectReferenceService.getReference(hostId);
      ds.uiResourceRef = objectRef;
      
      // The service returns a string-to-string map, matching this endpoint's declared response
      // type.
      result = _dsActionService.getHsName(ds);
            
      return result;
   }

   @RequestMapping(value = "/getHsVersion", method = RequestMethod.POST)
   @ResponseBody
   public Map<String, Object> getHsVersion(@RequestParam(value = "hostId", required = true) String hostId) throws Exception {
      Map<String, Object> result = new HashMap<String, Object>();
      Object objectRef = null;
      
      DsCreationInfo ds = new DsCreationInfo();
      objectRef = _objectReferenceService.getReference(hostId);
      ds.uiResourceRef = objectRef;
      
      result = _dsActionService.getHsVersion(ds);
      return result;
   }

   @RequestMapping(value = "/getHbaList", method = RequestMethod.POST)
   @ResponseBody
   public Map<String, Object> getHbaList(@RequestParam(value = "hostId", required = true) String hostId) throws Exception {
      Map<String, Object> result = new HashMap<String, Object>();
      Object objectRef = null;
      
      DsCreationInfo ds = new DsCreationInfo();
      objectRef = _objectReferenceService.getReference(hostId);
      ds.uiResourceRef = objectRef;
      
      // Same host-reference pattern as getHsList; only the service method called differs.
      result = _dsActionService.getHbaList(ds);
      
      return result;
   }
   
   @RequestMapping(value = "/getFcHbaList", method = RequestMethod.POST)
   @ResponseBody
   public Map<String, Object> getFcHbaList(@RequestParam(value = "targetRef", required = true) String targetRef) throws Exception {
	   // The reference is resolved inline from targetRef and passed directly, without being
	   // wrapped in an info object.
	   return _dsActionService.getFcHbaList(_objectReferenceService.getReference(targetRef));
   }
   
   /**
    * Shares its Java name with the next handler; Spring tells them apart by path, and this one
    * identifies the target by NAS address with no reference lookup.
    */
   @RequestMapping(value = "/getTargetWwpnsByNas", method = RequestMethod.POST)
   @ResponseBody
   public Object getTargetWwpns(@RequestParam(value = "initiatorWwpn", required = true) String initiatorWwpn,
		   										@RequestParam(value = "nasIp", required = true) String nasIp) throws Exception {
	   return _dsActionService.getTargetWwpns(initiatorWwpn, nasIp);
   }
   
   /**
    * Second overload: the target is found through a datastore moid plus a host, so hostId must
    * first become a reference.
    */
   @RequestMapping(value = "/getTargetWwpnsByDatastore", method = RequestMethod.POST)
   @ResponseBody
   public Object getTargetWwpns(@RequestParam(value = "initiatorWwpn", required = true) String initiatorWwpn,
		   									@RequestParam(value = "moid", required = true) String moid,
		   									@RequestParam(value = "hostId", required = true) String hostId) throws Exception {
	   // Reuses the getUiResourceRef handler as an ordinary method to run the same getReference
	   // lookup.
	   Object uiResourceRef = getUiResourceRef(hostId);
	   
	   return _dsActionService.getTargetWwpns(initiatorWwpn, moid, uiResourceRef);
   }
   
   @RequestMapping(value = "/getStorageContainerName", method = RequestMethod.POST)
   @ResponseBody
   public Map<String, String> getStorageContainerName(@RequestParam(value = "server", required = true) String server,
		   											  @RequestParam(value = "storageContainer", required = true) String storageContainer) throws Exception {
	   Map<String, String> result = new HashMap<String, String>();
	   // Both parameters reach the service as the raw strings the client sent.
	   result = _dsActionService.getStorageContainerName(server, storageContainer);
      return result;
   }

   @RequestMapping(value = "/getDatastoreProtocolType", method = RequestMethod.POST)
   @ResponseBody
   public int getDatastoreProtocol(@RequestParam(value = "focusObjectId", required = true) String focusObjectId,
		   										@RequestParam(value = "datastoreMoid", required = true) String datastoreMoid) throws Exception {
	   // focusObjectId is resolved the same way host ids are, while datastoreMoid stays a plain
	   // string.
	   Object uiResourceRef = getUiResourceRef(focusObjectId);
	   // The response body is the int protocol code exactly as the service returns it.
	   return _dsActionService.getDatastoreProtocolType(uiResourceRef, datastoreMoid);
   }
   
   @RequestMapping(value = "/isHsConnected", method = RequestMethod.POST)
   @ResponseBody
   public Boolean isHsConnected(@RequestParam(value = "hostId", required = true) String hostId) throws Exception {
      Object objectRef = null;

      objectRef = _objectReferenceService.getReference(hostId);

      // Passes the bare reference rather than an info object.
      Boolean result = _dsActionService.isHsConnected(objectRef);
      
      return result;
   }
   
   @RequestMapping(value = "/hasMountedHost", method = RequestMethod.POST)
   @ResponseBody
   public Boolean hasMountedHost(@RequestParam(value = "hostId", required = true) String hostId,
                                 @RequestParam(value = "dsConnectionInfo", required = true) String json) throws Exception {
      Gson gson = new Gson();
      // dsConnectionInfo carries the datastore side of the request. If the parameter is the JSON
      // literal null, ds is null and the assignment below throws NullPointerException.
      DsConnectionInfo ds = gson.fromJson(json, DsConnectionInfo.class);
      
      Object objectRef = null;
      objectRef = _objectReferenceService.getReference(hostId);
      // The reference resolved from hostId overwrites any uiResourceRef value decoded from the
      // JSON, so the host always comes from the id parameter.
      ds.uiResourceRef = objectRef;
            
      // Only the reference and dsMorValues are passed, so other fields of the decoded object play
      // no part in this call.
      Boolean result = _dsActionService.hasMountedHost(ds.uiResourceRef, ds.dsMorValues);
      return result;
   }
   
   @RequestMapping(value = "/getHbaListByHsMorValue", method = RequestMethod.POST)
   @ResponseBody
   public Map<String, Object> getHbaListByHsMorValue(@RequestParam(value = "hostId", required = true) String hostId,
                                                     @RequestParam(value = "dsConnectionInfo", required = true) String json) throws Exception {
      Gson gson = new Gson();
      DsConnectionInfo ds = gson.fromJson(json, DsConnectionInfo.class);
      
      Object objectRef = null;
      objectRef = _objectReferenceService.getReference(hostId);
      ds.uiResourceRef = objectRef;
            
      Map<String, Object> result = new HashMap<String, Object>();
      // The whole decoded object goes to the service, including the reference just stored in it.
      result = _dsActionService.getHbaListByHsMorValue(ds);
      return result;
   }
   
   @RequestMapping(value = "/getHbaListByRef", method = RequestMethod.POST)
   @ResponseBody
   public Map<String, Object> getHbaListByRef(@RequestParam(value = "hostId", required = true) String hostId,
                                              @RequestParam(value = "dsConnectionInfo", required = true) String json) throws Exception {
      Gson gson = new Gson();
      DsConnectionInfo ds = gson.fromJson(json, DsConnectionInfo.class);
      
      Object objectRef = null;
      objectRef = _objectReferenceService.getReference(hostId);
      ds.uiResourceRef = objectRef;
      
      Map<String, Object> result = new HashMap<String, Object>();
      // Only the reference is passed. The JSON must still parse to a non-null object, or the field
      // assignment above fails first.
      result = _dsActionService.getHbaListByRef(ds.uiResourceRef);
      return result;
   }
   
   @RequestMapping(value = "/getCurrentUsingHbaList", method = RequestMethod.POST)
   @ResponseBody
   public Map<String, Object> getCurrentUsingHbaList(@RequestParam(value = "hostId", required = true) String hostId,
                                                     @RequestParam(value = "dsConnectionInfo", required = true) String json) throws Exception {
      Gson gson = new Gson();
      DsConnectionInfo ds = gson.fromJson(json, DsConnectionInfo.class);
      
      Object objectRef = null;
      objectRef = _objectReferenceService.getReference(hostId);
      ds.uiResourceRef = objectRef;
      
      Map<String, Object> result = new HashMap<String, Object>();
      // The whole object goes to the service, as in getHbaListByHsMorValue.
      result = _dsActionService.getCurrentUsingHbaList(ds);
      return result;
   }
   
   @RequestMapping(value = "/getChapPropertyByDsList", method = RequestMethod.POST)
   @ResponseBody
   public Map<String, Object> getChapPropertyByDsList(@RequestParam(value = "hostId", required = true) String hostId,
                                                      @RequestParam(value = "dsConnectionInfo", required = true) String json) throws Exception {
      Gson gson = new Gson();
      DsConnectionInfo ds = gson.fromJson(json, DsConnectionInfo.class);
      
      Object objectRef = null;
      objectRef = _objectReferenceService.getReference(hostId);
      ds.uiResourceRef = objectRef;
      
      Map<String, Object> result = new HashMap<String, Object>();
      // Only the decoded dsList goes to the service.
      result = _dsActionService.getChapPropertyByDsList(ds.dsList);
      return result;
   }
   
   @RequestMapping(value = "/getConnectableDatastoreListByHsMorValue", method = RequestMethod.POST)
   @ResponseBody
   public Map<String, Object> getConnectableDatastoreListByHsMorValue(@RequestParam(value = "hsMorValue", required = true) String hsMorValue,
                                                                      @RequestParam(value = "hostId", required = true) String hostId) throws Exception {
      Object objectRef = null;
      objectRef = _objectReferenceService.getReference(hostId);
      
      Map<String, Object> result = new HashMap<String, Object>();
      // hsMorValue is passed as the raw string, and the resolved host reference is passed after
      // it.
      result = _dsActionService.getConnectableDatastoreListByHsMorValue(hsMorValue, objectRef);
      
      return result;
   }
   
   @RequestMapping(value = "/getHostSystemByRef", method = RequestMethod.POST)
   @ResponseBody
   public Map<String, String> getHostSystemByRef(@RequestParam(value = "hostId", required = true) String hostId) throws Exception {
      Map<String, String> result = new HashMap<String, String>();
      Object objectRef = null;
      
      objectRef = _objectReferenceService.getReference(hostId);
      // The service result is a string-to-string map and is returned unchanged.
      result = _dsActionService.getHostSystemByRef(objectRef);
      
      return result;
   }
   
   @RequestMapping(value = "/getExistingDatastoreListByRef", method = RequestMethod.POST)
   @ResponseBody
   public Map<String, Object> getExistingDatastoreListByRef(@RequestParam(value = "hostId", required = true) String hostId) throws Exception {
      Map<String, Object> result = new HashMap<String, Object>();
      Object objectRef = null;
      
      objectRef = _objectReferenceService.getReference(hostId);

      // The reference goes straight to the service; no info object is built.
      result = _dsActionService.getExistingDatastoreListByRef(objectRef);
      
      return result;
   }
   
   @RequestMapping(value = "/getDisconnectableDatastoreListByRef", method = RequestMethod.POST)
   @ResponseBody
   public Map<String, Object> getDisconnectableDatastoreListByRef(@RequestParam(value = "hostId", required = true) String hostId) throws Exception {
      Map<String, Object> result = new HashMap<String, Object>();
      Object objectRef = null;
     
      objectRef = _objectReferenceService.getReference(hostId);
      // The reference goes straight to the service, as in getExistingDatastoreListByRef.
      result = _dsActionService.getDisconnectableDatastoreListByRef(objectRef);
     
      return result;
   }   
   
   @RequestMapping(value = "/getDestroyDsList", method = RequestMethod.POST)
   @ResponseBody
   public Map<String, Object> getDestroyDsList(@RequestParam(value = "hostId", required = true) String hostId) throws Exception {
      Map<String, Object> result = new HashMap<String, Object>();
      Object objectRef = null;
      
      // Uses DsDestroyInfo rather than DsCreationInfo and fills only uiResourceRef before handing
      // it to the service.
      DsDestroyInfo ds = new DsDestroyInfo();
      objectRef = _objectReferenceService.getReference(hostId);
      ds.uiResourceRef = objectRef;
     
      result = _dsActionService.getDestroyDsList(ds);
      return result;
   }

   @RequestMapping(value = "/checkVVolSupport", method = RequestMethod.POST)
   @ResponseBody
   public Map<String, Object> checkVVolSupport(@RequestParam(value = "hostId", required = true) String hostId) throws Exception {
      Map<String, Object> result = new HashMap<String, Object>();
      Object objectRef = null;
      
      DsCreationInfo ds = new DsCreationInfo();
      objectRef = _objectReferenceService.getReference(hostId);
      ds.uiResourceRef = objectRef;
            
      // Same host-reference pattern with a DsCreationInfo whose only filled field is
      // uiResourceRef.
      result = _dsActionService.checkVVolSupport(ds);
      return result;
   }
    
   @RequestMapping(value = "/getHostSystemListByRef", method = RequestMethod.POST)
   @ResponseBody
   public Map<String, Object> getHostSystemListByRef(@RequestParam(value = "hostId", required = true) String hostId) throws Exception {
      Map<String, Object> result = new HashMap<String, Object>();
      Object objectRef = null;
      
      objectRef = _objectReferenceService.getReference(hostId);
      // The reference goes straight to the service, which returns the host list map.
      result = _dsActionService.getHostSystemListByRef(objectRef);
   
      return result;
   }

   @RequestMapping(value = "/getConnectableHostSystemListByRef", method = RequestMethod.POST)
   @ResponseBody
   public Map<String, Object> getConnectableHostSystemListByRef(@RequestParam(value = "hostId", required = true) String hostId) throws Exception {
      Map<String, Object> result = new HashMap<String, Object>();
      Object objectRef = null;
      
      objectRef = _objectReferenceService.getReference(hostId);
      // The reference goes straight to the service, as in getHostSystemListByRef.
      result = _dsActionService.getConnectableHostSystemListByRef(objectRef);
   
      return result;
   }
      
   @RequestMapping(value = "/getDatastoreByRef", method = RequestMethod.POST)
   @ResponseBody
   public Map<String, String> getDatastoreByRef(@RequestParam(value = "hostId", required = true) String hostId) throws Exception {
      Map<String, String> result = new HashMap<String, String>();
      Object objectRef = null;
      
      objectRef = _objectReferenceService.getReference(hostId);
      // The reference goes straight to the service; the result is a string-to-string map.
      result = _dsActionService.getDatastoreByRef(objectRef);
      
      return result;
   }

   @RequestMapping(value = "/getVmListByDsMorValue", method = RequestMethod.POST)
   @ResponseBody
   public Map<String, Object> getVmListByDsMorValue(@RequestParam(value = "hostId", required = true) String hostId,
                                                    @RequestParam(value = "dsDestroyInfo", required = true) String json) throws Exception {
      Gson gson = new Gson();
      // dsDestroyInfo is decoded into a DsDestroyInfo; as in the connection handlers, the
      // reference from hostId then replaces any decoded uiResourceRef.
      DsDestroyInfo ds = gson.fromJson(json, DsDestroyInfo.class);
      
      Object objectRef = null;
      objectRef = _objectReferenceService.getReference(hostId);
      ds.uiResourceRef = objectRef;
      
      Map<String, Object> result = new HashMap<String, Object>();
      result = _dsActionService.getVmListByDsMorValue(ds);
      
      return result;
   }

   @RequestMapping(value = "/getDatastoreProps", method = RequestMethod.POST)
   @ResponseBody
   public Map<String, String> getDatastoreProps(@RequestParam(value = "hostId", required = true) String hostId,
                                                @RequestParam(value = "dsDestroyInfo", required = true) String json) throws Exception {
      Gson gson = new Gson();
      DsDestroyInfo ds = gson.fromJson(json, DsDestroyInfo.class);
      
      Object objectRef = null;
      objectRef = _objectReferenceService.getReference(hostId);
      ds.uiResourceRef = objectRef;

      Map<String, String> result = new HashMap<String, String>();
      // The whole destroy info, including the fresh reference, goes to the service, which returns
      // a string-to-string map.
      result = _dsActionService.getDatastoreProps(ds);
      
      return result;
   }

   @RequestMapping(value = "/getSIOCInfo", method = RequestMethod.POST)
   @ResponseBody
   public Map<String, Object> getSIOCInfo(@RequestParam(value = "dsID", required = true) String dsID) throws Exception {
	   Map<String, Object> result = new HashMap<String, Object>();
      // dsID is passed as sent, with no conversion to a reference.
      result = _dsActionService.getSIOCInfo(dsID);
      
      return result;
   }
   
   @RequestMapping(value = "/getVasaProvider", method = RequestMethod.POST)
   @ResponseBody
   public Map<String, String> getVasaProvider() throws Exception {
      Map<String, String> result = new HashMap<String, String>();
      // Takes no parameters; the service supplies the provider data.
      result = _vasaActionService.getVasaProvider();
      return result;
   }

   @RequestMapping(value = "/registerVasa", method = RequestMethod.POST)
   @ResponseBody
   public Boolean registerVasa(@RequestParam(value = "vasa", required = true) String json) throws Exception {
      Gson gson = new Gson();
      // The vasa parameter must be a JSON object matching VasaModel's fields; the decoded model
      // goes whole to registerVasa.
      VasaModel vasa = gson.fromJson(json, VasaModel.class);
      
      Boolean result = _vasaActionService.registerVasa(vasa);
      return result;
   }

   @RequestMapping(value = "/getStorageProfile", method = RequestMethod.POST)
   @ResponseBody
   public Map<String, Object> getStorageProfile(@RequestParam(value = "spId", required = true) String spId) throws Exception {
      Object objectRef = null;
      
      // spId is resolved like a host id, so it must be an id that ObjectReferenceService can turn
      // into a reference.
      objectRef = _objectReferenceService.getReference(spId);
      Map<String, Object> result = _vasaActionService.getStorageProfile(objectRef);
      return result;
   }
   
   @RequestMapping(value = "/unregisterVasa", method = RequestMethod.POST)
   @ResponseBody
   public Boolean unregisterVasa() throws Exception {
      // Takes no parameters; the client receives the service's Boolean result.
      Boolean result = _vasaActionService.unregisterVasa();
      return result;
   }

   @RequestMapping(value = "/getQapSendRecord", method = RequestMethod.POST)
   @ResponseBody
   public Boolean getQapSendRecord() throws Exception {
      Boolean result = _settingActionService.getQapSendRecord();
      return result;
   }

   @RequestMapping(value = "/updateSettings", method = RequestMethod.POST)
   @ResponseBody
   public Boolean updateSettings(@RequestParam(value = "sendRecord", required = true) String sendRecord) throws Exception {
      
      // Boolean.valueOf yields true only for "true" in any letter case; "yes", "1" or an empty
      // string all give false, so an unexpected value turns the setting off rather than failing.
      Boolean qapSendRecord = Boolean.valueOf(sendRecord);
      
      SettingModel settingModel = new SettingModel();
      // Only qapSendRecord is set on the new model; its other fields keep their defaults when the
      // model is passed to updateSettings.
      settingModel.qapSendRecord = qapSendRecord;
      Boolean result = _settingActionService.updateSettings(settingModel);
      
      return result;
   }
   
   @RequestMapping(value = "/getModelLimit", method = RequestMethod.POST)
   @ResponseBody
   public Map<String, Object> getModelLimit(@RequestParam(value = "server", required = true) String server) throws Exception {
      Map<String, Object> result = new HashMap<String, Object>();
      // The server string goes to the remote API service unchanged, and its map is returned.
      result = _qRemoteApiService.getModelLimit(server);
      return result;
   }

   @RequestMapping(value = "/getFeatureSet", method = RequestMethod.POST)
   @ResponseBody
   public Map<String, Object> getFeatureSet(@RequestParam(value = "server", required = true) String server) throws Exception {
      Map<String, Object> result = new HashMap<String, Object>();
      result = _qRemoteApiService.getFeatureSet(server);
      return result;
   }
   
   @RequestMapping(value = "/getCacheVolInfo", method = RequestMethod.POST)
   @ResponseBody
   public Map<String, Object> getCacheVolInfo(@RequestParam(value = "server", required = true) String server) throws Exception {
      Map<String, Object> result = new HashMap<String, Object>();
      result = _qRemoteApiService.getCacheVolInfo(server);
      return result;
   }

   @RequestMapping(value = "/getPoolList", method = RequestMethod.POST)
   @ResponseBody
   public Map<String, Object> getPoolList(@RequestParam(value = "server", required = true) String server) throws Exception {
      Map<String, Object> result = new HashMap<String, Object>();
      result = _qRemoteApiService.getPoolList(server);
      return result;
   }
   
   @RequestMapping(value = "/getPoolCapabilitys", method = RequestMethod.POST)
   @ResponseBody
   public Map<String, Object> getPoolCapabilitys(@RequestParam(value = "server", required = true) String server,
		   											 @RequestParam(value = "poolName", required = true) String json) throws Exception {
       Gson gson = new Gson();
       // poolName holds a JSON array of strings, so ["Pool1","Pool2"] decodes to a two-element
       // array; a value that is not a JSON array makes Gson throw, and the client gets a 500.
       String[] poolName = gson.fromJson(json, String[].class);
       
       Map<String, Object> result = new HashMap<String, Object>();
       result = _qRemoteApiService.getPoolCapabilitys(server, poolName);
       return result;
   }
   
   @RequestMapping(value = "/getVolsInfo", method = RequestMethod.POST)
   @ResponseBody
   public Map<String, Object> getVolsInfo(@RequestParam(value = "server", required = true) String server,
		   								  @RequestParam(value = "volNo", required = true) String json) throws Exception {
       Gson gson = new Gson();
       // volNo is decoded the same way as poolName in getPoolCapabilitys and must likewise be a
       // JSON array of strings.
       String[] volNo = gson.fromJson(json, String[].class);
	   
       Map<String, Object> result = new HashMap<String, Object>();
       result = _qRemoteApiService.getVolsInfo(server, volNo);
       return result;
   }
   
   @RequestMapping(value = "/getVvolCapabilitys", method = RequestMethod.POST)
   @ResponseBody
   public Map<String, Object> getVvolCapabilitys(@RequestParam(value = "server", required = true) String server,
		   									 @RequestParam(value = "vvolID", required = true) String json) throws Exception {
       Gson gson = new Gson();
       // vvolID is decoded the same way and must be a JSON array of strings.
       String[] vvolID = gson.fromJson(json, String[].class);
	   
       Map<String, Object> result = new HashMap<String, Object>();
       result = _qRemoteApiService.getVvolCapabilitys(server, vvolID);
       return result;        
   }
	
	@RequestMapping(value = "/getQoSPolicyInfo", method = RequestMethod.POST)
	@ResponseBody
	public Map<String, Object> getQoSPolicyInfo(@RequestParam(value = "dsID", required = true) String dsID,
												@RequestParam(value = "server", required = true) String server) throws Exception {
		// Two steps in a fixed order: the policy data is fetched from the remote API by server
		// first, because the datastore service's call on the next line takes that result as input
		// together with dsID and server.
		Map<String, Object> getQosInfoResult = _qRemoteApiService.getQoSPolicyInfo(server);
		Map<String, Object> result =  _dsActionService.getQoSPolicyByRef(getQosInfoResult, dsID, server);
		return result;
	}
	 
	@RequestMapping(value = "/echo", method = RequestMethod.POST)
	@ResponseBody
	public Map<String, String> echo(@RequestParam(value = "message", required = true) String message) throws Exception {
	   Map<String, String> result = new HashMap<String, String>();
	   // The only handler that touches no service; it returns the message under the key "message",
	   // for example {"message":"hi"} for message=hi.
	   result.put("message", message);
       return result;
    }
	 
   /**
    * Spring routes any Exception thrown by a handler in this controller here instead of to its
    * default error handling.
    */
   @ExceptionHandler(Exception.class)
   @ResponseBody
   public Map<String, String> handleException(Exception ex, HttpServletResponse response) {
      // Sets the status on the servlet response, so the client gets a 500 whose body is the map
      // built below.
      response.setStatus(HttpStatus.INTERNAL_SERVER_ERROR.value());
      Map<String, String> errorMap = new HashMap<String, String>();
      // getMessage can return null, and HashMap accepts null values, so the "message" entry may be
      // null.
      errorMap.put("message", ex.getMessage());
      
      // Only the immediate cause is reported; messages of deeper causes are not added to the map.
      if (ex.getCause() != null) {
    	  errorMap.put("cause", ex.getCause().getMessage());
      }
      // The stack trace goes to the server log only; the client never sees the internal call path.
      _logger.error(ex.getMessage(), ex);
      
      return errorMap;
   }
}
