package quabedex.base.datatransfer.adb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.junit.jupiter.api.Test;

import quabedex.html.server.TestServer;

/** The admin's device actions through HTTP, answered by the adb script (settings adb, adbport) and the device stand-in. */
class DeviceActionsTest {

	@Test
	void deviceActionsReachTheDevice() throws Exception {
		try (AdbDeviceStandIn device = new AdbDeviceStandIn(0);
				TestServer server = new TestServer("adb=" + new File("stubs/bin/adb").getAbsolutePath(), "adbport=" + device.getPort())) {
			String ok = "{\"success\":true,\"data\":{\"noDevice\":false}}";
			// Only this first request carries the login parameters; the later requests in this
			// test send none.
			assertEquals(ok, server.get("action", "checkdeviceowner", "company", "demo", "name", "admin", "password", "admin").body);
			assertEquals(ok, server.get("action", "setdeviceoption", "on", "true").body);
			assertTrue(device.autostartAppBlock);
			server.get("action", "resetdevicestate");
			assertTrue(device.appBlock);
			server.get("action", "pausedevice");
			assertTrue(device.netBlock);
			server.get("action", "startdevice");
			assertFalse(device.appBlock);
			server.get("action", "stopdevice");
			assertFalse(device.netBlock);
			assertEquals(ok, server.get("action", "resetdevice").body);
			assertFalse(device.deviceOwner);
			// After the reset the same ownership check no longer succeeds, and only the start of
			// its error text is compared.
			String noOwner = server.get("action", "checkdeviceowner").body;
			assertTrue(noOwner.startsWith("{\"success\":false,\"msg\":\"Error: "), noOwner);
		}
	}
}
