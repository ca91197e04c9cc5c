package com.zendavel.vwcp;

import static org.junit.Assert.assertEquals;

import java.util.Map;

import org.junit.Test;

import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.SharesInfo;
import com.vmware.vim25.SharesLevel;
import com.vmware.vim25.StorageIOAllocationInfo;
import com.vmware.vim25.VirtualDevice;
import com.vmware.vim25.VirtualDeviceConfigSpec;
import com.vmware.vim25.VirtualDeviceConfigSpecOperation;
import com.vmware.vim25.VirtualDisk;
import com.vmware.vim25.VirtualHardware;
import com.vmware.vim25.VirtualMachineConfigSpec;
import com.zendavel.stubs.nas.NasStandIn;
import com.zendavel.stubs.nas.NasState;
import com.zendavel.stubs.vcenter.VCenter;

/**
 * The event collector, running since the start: VM events on a NAS datastore with QoS and SIOC make it
 * recompute the datastore's NAS policy (max = sum of the first-disk limits of the powered-on VMs, min = sum
 * of their shares), and a new VM's first disk gets the datastore's limit and shares.
 */
public class VmEventCollectorTest extends PluginTest {

	/** "ioMax/ioMin" of the NAS policy of 127.0.0.12 once it reads expected, or what it reads after ~20 s. */
	private static String awaitPolicy(String policy, String expected) throws InterruptedException {
		String seen = null;
		for (int i = 0; i < 100 && !expected.equals(seen); i++) {
			Thread.sleep(200);
			NasState s = NasStandIn.state();
			synchronized (s) {
				Map<String, Object> p = s.nasByAddress("127.0.0.12").qosPolicies.get(policy);
				seen = p == null ? null : p.get("ioMax") + "/" + p.get("ioMin");
			}
		}
		return seen;
	}

	private static VirtualDisk firstDisk(String vm) throws Exception {
		VirtualHardware hw = (VirtualHardware) VCenter.get().property(VCenter.get().mor(vm), "config.hardware");
		for (VirtualDevice d : hw.getDevice()) {
			if (d instanceof VirtualDisk) {
				return (VirtualDisk) d;
			}
		}
		return null;
	}

	private static String createVm(String name) throws Exception {
		return control("createVm", "name=" + name + "&datastore=testqos1").json().getAsJsonObject().get("value").getAsString();
	}

	@Test
	public void vmEventsKeepTheNasPolicyInStep() throws Exception {
		registeredNas("127.0.0.12", "admin", "admin12");
		// the wizard reads the NAS's QoS state before it offers QoS settings
		assertEquals("1", post("getQoSStatus", "server", "127.0.0.12").body);
		String port = "1-eth0:127.0.1.21/invalid(1)";
		VmTest.createNfs("127.0.0.12", port, "testqos1", "1", ",\"priority\":1,\"ioType\":\"iops\",\"ioMax\":9000,\"ioMin\":100,\"ioBurst\":12000,"
				+ "\"ioBurstTime\":60,\"SIOCEnable\":true,\"limits\":700,\"shares\":1500");
		String other = VmTest.createNfs("127.0.0.12", port, "testqos2", "1", "");

		String vm1 = createVm("testqvm1");
		String vm2 = createVm("testqvm2");
		control("powerOn", "vm=testqvm1");
		control("powerOn", "vm=testqvm2");
		assertEquals("1400/3000", awaitPolicy("dstestqos1", "1400/3000"));
		VirtualDisk disk = firstDisk(vm1);
		assertEquals(700L, (long) disk.getStorageIOAllocation().getLimit());
		assertEquals(1500, disk.getStorageIOAllocation().getShares().getShares());

		// vm1 off, and a user gives vm2's disk another limit
		control("powerOff", "vm=testqvm1");
		setLimit(vm2, 200L);
		assertEquals("200/1500", awaitPolicy("dstestqos1", "200/1500"));

		// vm2 moves to another datastore: no powered-on VM is left on it
		assertEquals(200, control("migrate", "vm=testqvm2&datastore=" + other).status);
		assertEquals("0/0", awaitPolicy("dstestqos1", "0/0"));

		// an unlimited disk (-1) adds no limit: vm1, powered on elsewhere, moves back, then is switched off and on
		setLimit(vm1, -1L);
		assertEquals(200, control("migrate", "vm=testqvm1&datastore=" + other).status);
		control("powerOn", "vm=testqvm1");
		assertEquals(200, control("migrate", "vm=testqvm1&datastore=testqos1").status);
		assertEquals("0/1500", awaitPolicy("dstestqos1", "0/1500"));
		control("powerOff", "vm=testqvm1");
		assertEquals("0/0", awaitPolicy("dstestqos1", "0/0"));
		control("powerOn", "vm=testqvm1");
		assertEquals("0/1500", awaitPolicy("dstestqos1", "0/1500"));
	}

	/** A user gives the VM's first disk another limit (shares 1500). */
	private static void setLimit(String vm, long limit) throws Exception {
		VirtualDisk disk = firstDisk(vm);
		StorageIOAllocationInfo io = new StorageIOAllocationInfo();
		io.setLimit(limit);
		SharesInfo shares = new SharesInfo();
		shares.setLevel(SharesLevel.CUSTOM);
		shares.setShares(1500);
		io.setShares(shares);
		disk.setStorageIOAllocation(io);
		VirtualDeviceConfigSpec change = new VirtualDeviceConfigSpec();
		change.setDevice(disk);
		change.setOperation(VirtualDeviceConfigSpecOperation.EDIT);
		VirtualMachineConfigSpec spec = new VirtualMachineConfigSpec();
		spec.getDeviceChange().add(change);
		VCenter.get().getVimPort().reconfigVMTask(new ManagedObjectReference("VirtualMachine", vm, GUID), spec);
	}
}
