package art.library.model.devices.colors.controller.M.realtime;

/**
 * Stand-in for the framework's realtime outputs of one group.
 */
public class M_ControllerRealtimeGroup
{
    public int number = 0;
    public int tilt = 0;
    public byte redOutputStatus = 0;
    public byte yellowOutputStatus = 0;
    public byte greenOutputStatus = 0;
}
