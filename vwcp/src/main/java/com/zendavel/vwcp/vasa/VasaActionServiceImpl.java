/*
 * Carries out storage-profile changes through VasaStore and persists each change with
 * DatabaseCtrl.save(true) only when the store reports success. Registration and unregistration
 * query the SMS provider list first. For each NAS in NasStore, registration opens a
 * QRemoteApiClient3 session, initialises it and logs in, then adds the NAS to the provider.
 * Unregistration removes every NAS listed by the provider. The resolved provider server is written
 * back into VasaStore.
 */
package com.zendavel.vwcp.vasa;

import com.zendavel.vsclient.util.vsphere.VsSms;
import com.zendavel.vwcp.db.DatabaseCtrl;
import com.zendavel.vwcp.nas.NasModel;
import com.zendavel.vwcp.nas.NasStore;
import com.zendavel.vwcp.util.VSphereUtil;
import com.vmware.vise.vim.data.VimObjectReferenceService;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import qnap3.remoteAPI.xmlRpcClient.QRemoteApiClient3;

public class VasaActionServiceImpl implements VasaActionService
{
	private final VimObjectReferenceService _vimObjectRefService;
	private final VasaStore                 _vasaStore;
	private final VSphereUtil               _vsUtil;
	private final NasStore                  _nasStore;

	public VasaActionServiceImpl(VimObjectReferenceService   vimObjectRefService,
            VasaStore vasaStore, VSphereUtil vsUtil,
            NasStore nasStore) {
		_vimObjectRefService = vimObjectRefService;
		_vasaStore           = vasaStore;
		_vsUtil              = vsUtil;
		_nasStore            = nasStore;
	}

	/**
	 * Returns the new profile's reference, or Boolean false when the store returns null.
	 */
	public Object createStorageProfile(VasaModel    storageProfile)
			throws Exception {
		storageProfile =_vasaStore.addProfile(storageProfile);
		if (storageProfile == null) {
			return false;
		}

		DatabaseCtrl dbCtrl = DatabaseCtrl.getInstance();
		dbCtrl.save(true);

		return storageProfile.getProfileReference();
	}

	public Object modifyStorageProfile(VasaModel    storageProfile)
            throws Exception {
		// Same contract as create: Boolean false on a null result, otherwise the reference after
		// saving.
		storageProfile = _vasaStore.updateProfile(storageProfile);
		if (storageProfile == null) {
			return false;
		} else {
			DatabaseCtrl dbCtrl = DatabaseCtrl.getInstance();
			dbCtrl.save(true);
		}

		return storageProfile.getProfileReference();
	}

	public boolean removeStorageProfile(Object        vasaRef)
            throws Exception {
		// The reference is turned into a uid because the store keys profiles by uid.
		String uid = _vimObjectRefService.getUid(vasaRef);
		VasaModel profile = _vasaStore.removeProfile(uid);
		if (profile == null) {
			return false;
		}

		DatabaseCtrl dbCtrl = DatabaseCtrl.getInstance();
		dbCtrl.save(true);

		return true;
	}

	/**
	 * Returns false for null input. Otherwise it attaches every NAS to the provider, registering
	 * the provider first if none is listed.
	 */
	public boolean registerVasa(VasaModel vasa) throws Exception {
		if (vasa == null) {
			return false;
		}

		VsSms sms = _vsUtil.getVsUtil().createSms();
		Map<String, String> result = sms.listProviders();

		// A provider is already listed, so its reported server is reused and no new registration
		// is made.
		if (result != null && result.get("Name").equals("N/A")==false) {

			// As in the branch below, each NAS gets its own client and session; login exceptions propagate.
			for (NasModel nas : _nasStore.getNasMap().values()) {
				QRemoteApiClient3 client3_remote = null;

				String qapiServer = result.get("Server");
				client3_remote = new QRemoteApiClient3(
				         qapiServer);

				Map<String, Object> sessionResult = null;

				// A failure here is mapped to null, so checkResult judges the null result. Login
				// exceptions are not caught, so they abort the loop with earlier NAS already
				// added.
				try {
					sessionResult = client3_remote.createSession();
				} catch (Exception e) {
					sessionResult = null;
				}

				client3_remote.checkResult(sessionResult);

				Map<String, Object> initResult = null;

				try {
					initResult = client3_remote.init(nas.server, nas.port,
					         nas.protocolType);
				} catch (Exception e) {
					initResult = null;
				}

				client3_remote.checkResult(initResult);

				Map<String, Object> result3 = client3_remote.login(
				         nas.username, nas.password);
				client3_remote.checkResult(result3);

				// The NAS keeps the client before it is added, so later calls through the NAS use
				// this session.
				nas.setQRemoteApiClient3(client3_remote);
				client3_remote.dbAddNas(nas.getNasObject());
			}

			// This branch returns before registerProvider and before the database save below.
			return true;
		} else {

			QRemoteApiClient3 client3_remote = null;

			// extract the VASA host from its version.xml URL
			String IPPATTERN = "^https://(\\S+):8443/QVASA/version.xml$";
			Pattern pattern = Pattern.compile(IPPATTERN);
			Matcher matcher = pattern.matcher(vasa.server);
			String qapiServer = null;

			if (matcher.matches()) {
				qapiServer = matcher.group(1);
			}

			for (NasModel nas : _nasStore.getNasMap().values()) {

				// Each NAS gets its own client and session.
				client3_remote = new QRemoteApiClient3(
				          qapiServer);

				Map<String, Object> sessionResult = null;

				try {
					sessionResult = client3_remote.createSession();
				} catch (Exception e) {
					sessionResult = null;
				}

				client3_remote.checkResult(sessionResult);

				Map<String, Object> initResult = null;

				try {
					initResult = client3_remote.init(nas.server, nas.port,
					         nas.protocolType);
				} catch (Exception e) {
					initResult = null;
				}

				client3_remote.checkResult(initResult);

				Map<String, Object> result3 = client3_remote.login(
				         nas.username, nas.password);
				client3_remote.checkResult(result3);

				nas.setQRemoteApiClient3(client3_remote);
				client3_remote.dbAddNas(nas.getNasObject());
			}

			try {
				// Registration happens after the NAS are attached. On failure the method returns
				// false, and the NAS additions above stay in place.
				sms.registerProvider(vasa.server, vasa.username, vasa.password);
			}
			catch(Exception e) {
				e.printStackTrace();
				return false;
			}

			_vasaStore.setVasaServer(qapiServer);

			// Lists providers again after registration; the result is not used.
			sms.listProviders();
		}

		// Reached only on the new-registration path.
		DatabaseCtrl dbCtrl = DatabaseCtrl.getInstance();
		dbCtrl.save(true);

		return true;
	}

	public boolean unregisterVasa() throws Exception {
		VsSms sms = _vsUtil.getVsUtil().createSms();
		Map<String, String> result = sms.listProviders();

		// When no provider is listed, only the local server reset and the save below run.
		if (result != null && result.get("Name").equals("N/A") == false) {

			QRemoteApiClient3 client3_remote = null;

			String qapiServer = result.get("Server");
			client3_remote = new QRemoteApiClient3(
			         qapiServer);

			Map<String, Object> sessionResult = null;

			try {
				sessionResult = client3_remote.createSession();
			} catch (Exception e) {
				sessionResult = null;
			}

			// If the session fails, NAS removal is skipped but the provider is still unregistered.
			if (sessionResult != null) {
				client3_remote.checkResult(sessionResult);

				Map<String, Object> dbNasList =
				client3_remote.dbGetNasList();
				// The reply is expected to hold an array of maps, each carrying an "id".
				Object[] nasList = (Object[]) dbNasList.get("nasList");

				for (int i = 0; i < nasList.length; i++) {
					Map<String, String> nas = (Map<String, String>) nasList[i];
					String id = nas.get("id");

					client3_remote.dbRemoveNas(id);
				}
			}

			sms.unregisterProvider();
		}

		// Runs on both paths, so the store shows no server afterwards. The method returns true
		// unless a call throws.
		_vasaStore.setVasaServer("N/A");

		DatabaseCtrl dbCtrl = DatabaseCtrl.getInstance();
		dbCtrl.save(true);

		return true;
	}

	public boolean setVasaCredentials(VasaModel vasa) throws Exception {
		// A null reference from the store means the credentials were not stored, so nothing is
		// saved.
		Object vasaRef = _vasaStore.setVasaCredentials(vasa);
		if (vasaRef == null) {
			return false;
		}

		DatabaseCtrl dbCtrl = DatabaseCtrl.getInstance();
		dbCtrl.save(true);

		return true;
	}

	public Map<String, String> getVasaProvider() throws Exception {
		VsSms sms = _vsUtil.getVsUtil().createSms();
		Map<String, String> result = sms.listProviders();

		// Each call overwrites the stored server with whatever the provider list reports.
		_vasaStore.setVasaServer(result.get("Server"));
		return result;
	}

	public Map<String, Object> getStorageProfile(Object vasaRef)
			throws Exception {
		String uid = _vimObjectRefService.getUid(vasaRef);
		VasaModel storageProfile = _vasaStore.getVasa(uid);
		Map<String, Object> result = new HashMap<String, Object>();
		// The model is wrapped under the key "storageProfile".
		result.put("storageProfile", storageProfile);
		return result;
	}
}
