/*
 * Holds QoS models in memory keyed by datastore uid, and every access locks the map itself. init
 * hands this store to the DatabaseCtrl singleton. Readers get either a copy of the map or the
 * first match found by scanning its values.
 */
package com.zendavel.vwcp.ds;

import com.zendavel.vwcp.db.DatabaseCtrl;
import com.vmware.vise.vim.data.VimObjectReferenceService;

import java.util.HashMap;
import java.util.Map;

public class QoSStore{
	
	private final VimObjectReferenceService _vimObjRefService;
	private Map<String, QoSModel> _QoSMap = new HashMap<String, QoSModel>();
	
	public QoSStore(VimObjectReferenceService vimObjReferenceService) {
        _vimObjRefService = vimObjReferenceService;
    }
	
	public void init() throws Exception {
	    	
    	DatabaseCtrl dbCtrl = DatabaseCtrl.getInstance();
    	dbCtrl.setQoSStore(this);
	  }

	  public void destroy() {
	  }
	  
	public Map<String, QoSModel> getQoSMap(){

		// Copying under the lock lets callers iterate the result without holding the lock or
		// seeing later changes. The models themselves are shared with the store.
		synchronized (_QoSMap) {
			return new HashMap<String, QoSModel>(_QoSMap);
		}
	}
	
	
	public QoSModel getQoSByQoSName(String qosName){
		synchronized (_QoSMap) {
	    	// Scans every value, so cost grows with map size. If two models share a name, the
	    	// first one met in hash order wins.
	    	for(QoSModel qos:_QoSMap.values() ){
	    		if(qosName.equals(qos.getQoSName())){
	    			return qos;
	    		}
	    	}
	    	return null;
		}
	}
	
	public QoSModel getQoSByDsUid(String dsUid){
		synchronized (_QoSMap) {
	    	for(QoSModel qos:_QoSMap.values() ){
	    		if(dsUid.equals(qos.getDsUid())){
	    			return qos;
	    		}
	    	}
	    	return null;
		}
	}
	
	public void clearQoSMap(){
		synchronized (_QoSMap) {
			_QoSMap.clear();
		}
	}
	
	public QoSModel removeQoS(String dsUid){
		synchronized (_QoSMap) {
			return _QoSMap.remove(dsUid);
		}
	}
	
	public QoSModel addQoS(QoSModel qos){
		synchronized (_QoSMap) {
			// A model whose dsUid is already present replaces the old entry.
			_QoSMap.put(qos.getDsUid(), qos);
		}
		return qos;
	}
	
	public QoSModel upDateQoS(QoSModel qos){
		synchronized (_QoSMap) {
			// removeQoS takes the lock this thread already holds, which Java monitors allow, so
			// other threads see the remove and put as one step.
			removeQoS(qos.getDsUid());
			_QoSMap.put(qos.getDsUid(), qos);
		}
		return qos;
	}
	
}
