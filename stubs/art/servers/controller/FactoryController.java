package art.servers.controller;

import art.library.model.devices.Device;

/**
 * Stand-in for the framework's factory of device drivers; the application gives its own subclass.
 */
public abstract class FactoryController
{
    public abstract ControllerDevice addController(Device device);

    public abstract void removeController(ControllerDevice controller);
}
