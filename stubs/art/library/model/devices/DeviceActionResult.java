package art.library.model.devices;

/**
 * Stand-in for the framework's result of a device action: 1 done, 2 failed, 3 pending.
 */
public class DeviceActionResult
{
    public byte type = 0;
    public String description = null;

    public DeviceActionResult()
    {
    }

    public DeviceActionResult(byte type)
    {
        this.type = type;
    }

    public DeviceActionResult(byte type, String description)
    {
        this.type = type;
        this.description = description;
    }

    public DeviceActionResult(byte type, Exception exception)
    {
        this(type, exception.getMessage());
    }
}
