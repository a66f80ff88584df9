package art.library.model.devices;

/**
 * Stand-in for the framework's base of device realtime data.
 */
public class DeviceRealtime
{
    public String identifier = null;
    public long timestamp = 0;
    public long lastTimestampUpdate = 0;
}
