package com.zendavel.vwcp.ds;

import com.zendavel.vwcp.db.DatabaseCtrl;
import com.vmware.vise.vim.data.VimObjectReferenceService;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds CHAP models keyed by datastore name; every access synchronizes on the map itself. The
 * store registers with the database so its entries are saved and read back with the rest.
 */
public class ChapStore {

	private final VimObjectReferenceService _vimObjRefService;
	private Map<String, ChapModel> _chapMap = new HashMap<String, ChapModel>();

	public ChapStore(VimObjectReferenceService vimObjReferenceService) {
		_vimObjRefService = vimObjReferenceService;
	}

	public void init() throws Exception {

		DatabaseCtrl dbCtrl = DatabaseCtrl.getInstance();
		dbCtrl.setChapStore(this);
	}

	public void destroy() {
	}

	/**
	 * Returns a copy, so callers can iterate it without holding the lock.
	 */
	public Map<String, ChapModel> getChapMap() {
		synchronized (_chapMap) {
			return new HashMap<String, ChapModel>(_chapMap);
		}
	}

	/**
	 * Returns null when the datastore has no CHAP entry.
	 */
	public ChapModel getChapByDsName(String dsName) {
		synchronized (_chapMap) {
			return _chapMap.get(dsName);
		}
	}

	public void clearChapMap() {
		synchronized (_chapMap) {
			_chapMap.clear();
		}
	}

	/**
	 * A second entry for the same datastore name replaces the first.
	 */
	public ChapModel addChap(ChapModel chap) {
		synchronized (_chapMap) {
			_chapMap.put(chap.getDsName(), chap);
		}
		return chap;
	}

	public ChapModel upDateChap(ChapModel chap) {
		synchronized (_chapMap) {
			_chapMap.remove(chap.getDsName());
			_chapMap.put(chap.getDsName(), chap);
		}
		return chap;
	}

	/**
	 * Returns the removed model, or null if the name was absent.
	 */
	public ChapModel removeChap(String dsName) {
		synchronized (_chapMap) {
			return _chapMap.remove(dsName);
		}
	}
}
