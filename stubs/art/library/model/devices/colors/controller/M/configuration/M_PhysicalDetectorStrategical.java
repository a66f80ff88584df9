package art.library.model.devices.colors.controller.M.configuration;

/**
 * Stand-in for the framework's strategical (counting) detector.
 */
public class M_PhysicalDetectorStrategical
{
    public int number = 0;
}
