package art.library.model.devices.colors.controller.M.configuration.SPTP;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the framework's bus priority (SPTP) configuration of a subcontroller.
 */
public class M_SPTP_Configuration
{
    public int enabled = 0;
    public int maximumDelay = 0;
    public List<M_SPTP_Configuration_BusLineAreaConfiguration> lbusLineArea = new ArrayList<M_SPTP_Configuration_BusLineAreaConfiguration>();
    public List<M_SPTP_ConfigurationBusLocalPreferenceOperation> lbusLocalPreference = new ArrayList<M_SPTP_ConfigurationBusLocalPreferenceOperation>();
    public List<M_SPTP_ConfigurationTimetableLocalPreferenceOperation> ltimetableLocalPreference = new ArrayList<M_SPTP_ConfigurationTimetableLocalPreferenceOperation>();
}
