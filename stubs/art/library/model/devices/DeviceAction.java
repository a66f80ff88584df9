package art.library.model.devices;

import art.library.interop.InteropParameters;

/**
 * Stand-in for the framework's record of an action asked of a device: who asked, what and how
 * it ended. The device may be unknown (null).
 */
public class DeviceAction
{
    public String identifier = null;
    public String actionName = null;
    public String username = null;
    public String language = null;
    public long timestamp = 0;
    public Object command = null;
    public DeviceActionResult result = null;

    public DeviceAction()
    {
    }

    public DeviceAction(Device device, InteropParameters parameters, Object command)
    {
        this.identifier = (device == null) ? null : device.getIdentifier();
        this.username = (String)parameters.getParameterValue("username");
        this.language = (String)parameters.getParameterValue("language");
        this.timestamp = System.currentTimeMillis();
        this.command = command;
    }

    public void setResult(DeviceActionResult result)
    {
        this.result = result;
    }
}
