package art.library.model.devices.colors.controller.M.commands;

/**
 * Stand-in for the framework's request of the bus demands of a period (epoch milliseconds).
 */
public class M_ControllerCommands_SPTP_Demands
{
    public long starttime = 0;
    public long endtime = 0;
}
