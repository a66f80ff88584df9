package art.library.model.devices.colors.controller.M.commands;

/**
 * Stand-in for the framework's SPTP operation mode command: 0 off, 1 or 2 on.
 */
public class M_ControllerCommands_SPTP_OperationMode
{
    public int mode = -1;
}
