/* Stand-in for the server-client library's VsEvent: an event history collector and the property filter spec on it. */
package com.zendavel.vsclient.util.vsphere;

import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.ObjectSpec;
import com.vmware.vim25.PropertyFilterSpec;
import com.vmware.vim25.PropertySpec;
import com.zendavel.stubs.vcenter.VCenter;

public class VsEvent {
	private final VCenter _vc;
	private ManagedObjectReference _collector;

	VsEvent(VCenter vc) {
		_vc = vc;
	}

	/** The collector of this helper (created on first call); it sees the events logged after its creation. */
	public synchronized ManagedObjectReference getEventHistoryCollector() {
		if (_collector == null) _collector = _vc.createEventCollector();
		return _collector;
	}

	/** A filter spec on the collector's "latestPage"; waitForUpdates then gives one PropertyChange per new Event. */
	public PropertyFilterSpec createEventFilterSpec() {
		ObjectSpec o = new ObjectSpec();
		o.setObj(getEventHistoryCollector());
		PropertySpec p = new PropertySpec();
		p.setType("EventHistoryCollector");
		p.getPathSet().add("latestPage");
		PropertyFilterSpec spec = new PropertyFilterSpec();
		spec.getObjectSet().add(o);
		spec.getPropSet().add(p);
		return spec;
	}
}
