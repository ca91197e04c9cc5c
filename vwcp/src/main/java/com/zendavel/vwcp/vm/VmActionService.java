/*
 * Contract for listing a VM's pool-mate NFS datastores and cloning a VM.
 */
package com.zendavel.vwcp.vm;

import java.util.Map;

public interface VmActionService {
	public Map<String, Object> getNfsDsListByRef(Object vmRef) throws Exception;
	public Boolean cloneVm(VmCloneInfo vmCloneInfo) throws Exception;
}
