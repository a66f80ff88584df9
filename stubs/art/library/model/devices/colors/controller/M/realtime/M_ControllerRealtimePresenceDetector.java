package art.library.model.devices.colors.controller.M.realtime;

/**
 * Stand-in for the framework's realtime presence of one detector.
 */
public class M_ControllerRealtimePresenceDetector
{
    public int number = 0;
    public int presence = 0;
    public long timestamp = 0;
}
