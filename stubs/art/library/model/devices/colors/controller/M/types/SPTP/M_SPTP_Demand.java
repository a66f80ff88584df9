package art.library.model.devices.colors.controller.M.types.SPTP;

/**
 * Stand-in for the framework's bus priority demand, as the controller reports it.
 */
public class M_SPTP_Demand
{
    public String device = null;
    public int line = 0;
    public int trackAngle = 0;
    public String vehicleIdentifier = null;
    public int delay = 0;
    public long timestampActivation = 0;
    public long timestampDeactivation = 0;
    public boolean granted = false;
    public int discardReason = 0;
}
