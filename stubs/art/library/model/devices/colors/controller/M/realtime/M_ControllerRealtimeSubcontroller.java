package art.library.model.devices.colors.controller.M.realtime;

/**
 * Stand-in for the framework's realtime timing of one subcontroller.
 */
public class M_ControllerRealtimeSubcontroller
{
    public int number = 0;
    public int plan = 0;
    public int phase = 0;
    public int cycle = 0;
    public int adjust = 0;
    public long startTimestamp = 0;
}
