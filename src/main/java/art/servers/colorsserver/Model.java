package art.servers.colorsserver;

import art.library.model.devices.Device;
import art.library.model.devices.DeviceAction;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Model of the server: the devices of the configuration, kept by identifier and replaced by the
 * drivers as their state changes, and the actions run on them.
 */
public class Model {

	public static final int MAX_ACTIONS = 1000;

	private final LinkedHashMap<String, Device> hdevice = new LinkedHashMap<String, Device>();
	private final List<DeviceAction> laction = new ArrayList<DeviceAction>();

	public Model(art.servers.configuration.Configuration configuration) {
		for (Device device : configuration.devices) {
			hdevice.put(device.getIdentifier(), device);
		}
	}

	public synchronized Device[] getDevices() {
		return hdevice.values().toArray(new Device[hdevice.size()]);
	}

	public synchronized Device getDevice(String identifier) {
		return hdevice.get(identifier);
	}

	/**
	 * Takes the updated copy into the current device; with no current device the copy is added.
	 */
	public synchronized void updateDevice(Device current, Device updated) {
		if (current == null) {
			hdevice.put(updated.getIdentifier(), updated);
			return;
		}
		// The device object stays the same, so whoever holds it sees the update.
		hdevice.remove(current.getIdentifier());
		current.information = updated.information;
		current.configuration = updated.configuration;
		current.status = updated.status;
		current.realtime = updated.realtime;
		current.alarms = updated.alarms;
		hdevice.put(current.getIdentifier(), current);
	}

	/**
	 * Adds a device at run time and hands it to the factory of drivers.
	 */
	public void addDevice(Device device) {
		updateDevice(getDevice(device.getIdentifier()), device);
		Shared.factoryController.addController(device);
	}

	/**
	 * Keeps the last MAX_ACTIONS actions run on the devices.
	 */
	public synchronized void addAction(DeviceAction action) {
		laction.add(action);
		if (laction.size() > MAX_ACTIONS) {
			laction.remove(0);
		}
	}
}
