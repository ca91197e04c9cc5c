/*
 * Stand-in: the storage network between the stand-in ESXi hosts and the stand-in NAS units.
 * The NAS stand-in registers itself here; the vCenter stand-in asks it what a host sees.
 */
package com.zendavel.stubs;

import java.util.List;
import java.util.Map;

public interface StorageNetwork {

	/** LUNs ("naa", "capacity" in bytes as Long) that the iSCSI target with this IQN at this address shows to the initiator; empty when none or not allowed. */
	List<Map<String, Object>> iscsiLuns(String address, String targetIqn, String initiatorIqn);

	/** LUNs ("naa", "capacity" in bytes as Long) that the NAS units' FC groups show to any of these host port WWPNs. */
	List<Map<String, Object>> fcLuns(List<String> hostWwpns);

	/** "capacity" and "free" (bytes, Long) of the NFS share exported at this address and path to the host with this IP; null when not exported to it. */
	Map<String, Object> nfsExport(String address, String path, String hostIp);

	/**
	 * The VASA provider's side of placing a VM on a VVOL datastore: a config vvol and one data vvol per disk (sizes in
	 * bytes) in the storage container "vvol:<16 hex>-<16 hex>"; nothing when no NAS has that container.
	 */
	void createVvols(String containerId, String vmUuid, String vmName, List<Long> diskBytes);

	/** Size in bytes of the storage container "vvol:<16 hex>-<16 hex>"; 0 when no NAS has that container. */
	long containerCapacity(String containerId);

	/** Holder for the one network of this JVM. */
	final class Holder {
		private static volatile StorageNetwork _network;
		private Holder() {}
		public static void set(StorageNetwork network) { _network = network; }
		public static StorageNetwork get() { return _network; }
	}
}
