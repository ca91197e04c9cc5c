/* Stand-in for the server-client library's VsTask: a handle on a task of the management server. */
package com.zendavel.vsclient.util.vsphere;

import com.vmware.vim25.ManagedObjectReference;
import com.zendavel.stubs.vcenter.VCenter;

import java.util.Map;

public class VsTask {
	/** Kind of task. */
	public static enum TaskId { CreateDatastore, ConnectDatastore, DisconnectDatastore, DestroyDatastore, CloneVm, dotNet45Checking }

	private final VCenter _vc;
	private final ManagedObjectReference _mor;
	private final TaskId _id;

	VsTask(VCenter vc, ManagedObjectReference mor, TaskId id) {
		_vc = vc;
		_mor = mor;
		_id = id;
	}

	public ManagedObjectReference getTaskMor() { return _mor; }

	public TaskId getTaskId() { return _id; }

	/** Progress 0..99 (running), 100 (success) or -1 (error; the message is the error); ignored once the task ended. */
	public void update(int progress, String message) {
		_vc.updateTask(_mor.getValue(), progress, message);
	}

	/** state ("running", "success", "error"), progress, message, messages, entity, user, ... */
	public Map<String, Object> getInfo() {
		return _vc.taskInfo(_mor.getValue());
	}
}
