package art.library.model.devices.colors.controller.M.configuration.SPTP;

/**
 * Stand-in for the framework's area (track angles) where a bus line asks for the demand.
 */
public class M_SPTP_Configuration_BusLineAreaConfiguration
{
    public int line = 0;
    public int trackAngleStart = 0;
    public int trackAngleEnd = 0;
    public int demand = 0;
}
