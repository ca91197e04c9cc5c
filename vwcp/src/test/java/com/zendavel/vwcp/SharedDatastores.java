package com.zendavel.vwcp;

import static org.junit.Assert.assertEquals;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.vmware.vim25.ManagedObjectReference;
import com.zendavel.stubs.nas.NasStandIn;
import com.zendavel.stubs.nas.NasState;
import com.zendavel.stubs.vcenter.VCenter;

/**
 * The datastores the datastore tests share, each made once per test JVM through DsActionService.createDs as the UI asks for it
 * (and made again if a test destroyed it): NFS and NFS 4.1 by a NAS data-port address, iSCSI, VVol and FC.
 */
public abstract class SharedDatastores extends PluginTest {
	static final String HV1_IQN = "iqn.2000-01.local.hv:hv1-4f2a9c1b", HV2_IQN = "iqn.2000-01.local.hv:hv2-7d31e0a5";
	static final String HV3_IQN = "iqn.2000-01.local.hv:hv3-0c8b6f42";
	static final String HV1_WWPN = "21:00:00:24:ff:5a:01:10", HV2_WWPN = "21:00:00:24:ff:5a:01:11";
	static final String CLUSTER = vc("ClusterComputeResource", "domain-c7");
	static final String HOSTS_10_11 = "\"hsMorValues\":[\"host-10\",\"host-11\"]";
	static final String HBAS_10_11 = "\"hbaIscsiNames\":[{\"hs\":\"hv1\",\"hba\":\"" + HV1_IQN + "\"},{\"hs\":\"hv2\",\"hba\":\"" + HV2_IQN + "\"}]";

	static String nfs() throws Exception {
		return _ds("sharednfs", "127.0.0.11", "\"uiResourceRef\":\"" + CLUSTER + "\"," + HOSTS_10_11 + ",\"server\":\"127.0.1.11\",\"dsType\":2,"
				+ "\"poolId\":\"1\",\"poolOwner\":\"SCA\",\"volCapacity\":\"20\",\"bCreateFromPool\":true");
	}

	/** On the NAS with QoS on, with a QoS policy; mounted on hv1 only. */
	static String nfs41() throws Exception {
		registeredNas("127.0.0.12", "admin", "admin12");
		post("getQoSStatus", "server", "127.0.0.12"); // as the wizard does: the NAS's QoS state read afresh
		return _ds("sharednfs41", "127.0.0.12", "\"uiResourceRef\":\"" + vc("HostSystem", "host-10") + "\",\"hsMorValues\":[\"host-10\"],"
				+ "\"server\":\"127.0.1.21\",\"dsType\":3,\"poolId\":\"1\",\"poolOwner\":\"SCA\",\"volCapacity\":\"20\",\"bCreateFromPool\":true,"
				+ "\"priority\":1,\"ioType\":\"4k\",\"ioMax\":1000,\"ioMin\":100,\"ioBurst\":2000,\"ioBurstTime\":10,\"SIOCEnable\":true,\"limits\":500,\"shares\":1000");
	}

	/** With CHAP and SIOC. */
	static String iscsi() throws Exception {
		return _ds("sharedisc", "127.0.0.11", "\"uiResourceRef\":\"" + CLUSTER + "\"," + HOSTS_10_11 + "," + HBAS_10_11 + ",\"server\":\"127.0.0.11\","
				+ "\"dsType\":1,\"poolId\":\"1\",\"poolOwner\":\"SCA\",\"lunType\":0,\"lunAllocate\":1,\"lunSize\":10,"
				+ "\"nasPorts\":[\"1-eth0:127.0.1.11/invalid(1)\"],\"SIOCEnable\":true,\"limits\":300,\"shares\":500,"
				+ "\"chap\":1,\"chapName\":\"shareduser\",\"chapSecret\":\"sharedsecret0001\"");
	}

	static String vvol() throws Exception {
		VasaTest.registerVasa();
		return _ds("sharedvv", "127.0.0.11", "\"uiResourceRef\":\"" + CLUSTER + "\"," + HOSTS_10_11 + "," + HBAS_10_11 + ",\"server\":\"127.0.0.11\","
				+ "\"dsType\":4,\"poolId\":\"2\",\"poolNameText\":\"Pool 2\",\"poolOwner\":\"SCA\",\"vvolSize\":10,"
				+ "\"vvolDefaultStorageProfile\":\"Thin Provisioning\",\"nasPorts\":[\"1-eth0:127.0.1.11/invalid(1)\"]");
	}

	/** On hv1 through the NAS's first FC port. */
	static String fc() throws Exception {
		return _ds("sharedfc", "127.0.0.11", "\"uiResourceRef\":\"" + vc("HostSystem", "host-10") + "\",\"hsMorValues\":[\"host-10\"],"
				+ "\"fcInitiatorWwpns\":[{\"hs\":\"hv1\",\"hba\":\"" + HV1_WWPN + "\"}],\"fcTargetWwpns\":[{\"WWPN\":\"21:00:00:0e:1e:11:00:01\"}],"
				+ "\"server\":\"127.0.0.11\",\"dsType\":5,\"poolId\":\"1\",\"poolOwner\":\"SCA\",\"lunType\":0,\"lunAllocate\":1,\"lunSize\":10");
	}

	/** The vCenter task of each datastore's creation. */
	static final Map<String, Map<String, Object>> CREATED = new HashMap<>();

	private static synchronized String _ds(String name, String nas, String info) throws Exception {
		String moid = moid(name);
		if (moid == null) {
			registeredNas(nas, "admin", nas.equals("127.0.0.11") ? "admin11" : "admin12");
			Answer created = createDs("\"dsName\":\"" + name + "\"," + info);
			assertEquals(created.toString(), "true", created.body);
			CREATED.put(name, lastTask());
			moid = moid(name);
		}
		return moid;
	}

	static Answer createDs(String info) throws Exception {
		return remoting("DsActionService", "createDs", "[{" + info + "}]");
	}

	static String moid(String dsName) {
		ManagedObjectReference mor = VCenter.get().find("Datastore", dsName);
		return mor == null ? null : mor.getValue();
	}

	/** Host ids that have the datastore mounted. */
	static List<String> mountedOn(String moid) {
		return VCenter.get().dsHosts(moid, true);
	}

	static NasState.Nas nas(String address) {
		return NasStandIn.state().nasByAddress(address);
	}

	static Map<String, Object> lastTask() {
		List<Map<String, Object>> tasks = VCenter.get().tasks();
		return tasks.get(tasks.size() - 1);
	}

	/** The plug-in's Qnap:Ds id of a datastore, as the UI gets it. */
	static String dsId(String moid) {
		return "urn:pluginref:Qnap%3ADs:QDatastore-" + VCenter.get().dsUid(moid);
	}
}
