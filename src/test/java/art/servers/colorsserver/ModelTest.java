/*
 * Checks that Model.updateDevice copies an update into the device object the model already holds
 * for that identifier. References held elsewhere therefore see the new alarms, and the model still
 * holds one device afterwards.
 */
package art.servers.colorsserver;

import art.library.model.devices.colors.controller.M.M_Controller;
import art.servers.colorsserver.configuration.Configuration;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

public class ModelTest
{
	@Test
	public void anUpdateGoesIntoTheDeviceThatDriversHold()
	{
		Configuration configuration = new Configuration();
		M_Controller device = new M_Controller();
		device.information.identifier = "controller-00010";
		configuration.devices.add(device);
		Model model = new Model(configuration);
		M_Controller updated = new M_Controller();
		updated.information.identifier = "controller-00010";
		updated.setAlarm("alarm_offline", 5L);
		model.updateDevice(device, updated);
		assertSame(device, model.getDevice("controller-00010"));
		assertEquals(5L, device.alarms.alarm_offline);
		assertEquals(1, model.getDevices().length);
	}
}
