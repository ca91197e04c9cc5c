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

	/** NAA (hex) of the protocol endpoint serving this storage container (32 hex digits), as the VASA provider tells the server; null when none. */
	String protocolEndpointNaa(String containerId);

	/** "capacity" and "free" (bytes, Long) of the NFS share exported at this address and path to the host with this IP; null when not exported to it. */
	Map<String, Object> nfsExport(String address, String path, String hostIp);

	/** Holder for the one network of this JVM. */
	final class Holder {
		private static volatile StorageNetwork _network;
		private Holder() {}
		public static void set(StorageNetwork network) { _network = network; }
		public static StorageNetwork get() { return _network; }
	}
}
