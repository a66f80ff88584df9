package art.library.model.devices.colors.controller.M.commands;

/**
 * Stand-in for the framework's special demand command: the demand number and, for a selection,
 * how long it stays active (seconds).
 */
public class M_ControllerCommandsSpecialDemand
{
    public int demand = 0;
    public int duration = 0;
}
