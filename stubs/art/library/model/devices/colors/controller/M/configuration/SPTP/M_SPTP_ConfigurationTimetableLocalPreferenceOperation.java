package art.library.model.devices.colors.controller.M.configuration.SPTP;

/**
 * Stand-in for the framework's preference operation from a day type and time on.
 */
public class M_SPTP_ConfigurationTimetableLocalPreferenceOperation
{
    public int dayType = 0;
    public int hour = 0;
    public int minute = 0;
    public int operation = 0;
}
