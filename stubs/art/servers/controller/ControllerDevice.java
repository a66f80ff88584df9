package art.servers.controller;

import art.library.model.devices.Device;

/**
 * Stand-in for the framework's device driver thread: a worker bound to one device.
 */
public class ControllerDevice extends Controller
{
    protected Device device = null;

    public ControllerDevice(Device device)
    {
        this.device = device;
    }

    public Device getDevice()
    {
        return device;
    }
}
