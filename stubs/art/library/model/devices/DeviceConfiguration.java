package art.library.model.devices;

/**
 * Stand-in for the framework's base of device configurations.
 */
public class DeviceConfiguration
{
}
