package art.library.model.devices.colors.controller.M.commands;

/**
 * Stand-in for the framework's bus priority (SPTP) commands. The configuration travels as JSON
 * text of an M_SPTP_Configuration.
 */
public class M_ControllerCommands_SPTP
{
    public M_ControllerCommands_SPTP_OperationMode operationMode = null;
    public String configuration = null;
    public M_ControllerCommands_SPTP_Demands demands = null;
}
