package art.library.model.devices.colors.controller.M.realtime;

/**
 * Stand-in for the framework's counting and occupancy of one detector.
 */
public class M_ControllerRealtimeCountingDetector
{
    public int number = 0;
    public int counting = 0;
    public int occupancy = 0;
    public long timestamp = 0;
}
