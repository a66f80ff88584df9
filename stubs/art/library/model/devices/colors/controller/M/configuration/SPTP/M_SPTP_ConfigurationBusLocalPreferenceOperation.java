package art.library.model.devices.colors.controller.M.configuration.SPTP;

/**
 * Stand-in for the framework's preference operation of a bus line.
 */
public class M_SPTP_ConfigurationBusLocalPreferenceOperation
{
    public int line = 0;
    public int operation = 0;
}
