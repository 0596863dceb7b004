package alvodor;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kvmdevice.DeviceStandIn;

/** The launcher start against the device stand-in. */
class SessionTest {
	@Test
	void launcherStartShowsTheRemoteScreen() throws Exception {
		DeviceStandIn device = TestDevice.start();
		TestDevice.launcherStart();
		assertEquals(1024, ClientFrame.m_rfb.imageCenter.getRenderImage().getWidth());
	}
}
