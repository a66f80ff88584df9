package art.library.model.devices.colors.controller.M;

import art.library.model.devices.colors.controller.M.configuration.M_Plan;

/**
 * Stand-in for the framework's status of one subcontroller; -1 means not known.
 */
public class M_ControllerStatusSubcontroller
{
    public int number = 0;
    public int colorsMode = -1;
    public int planSelection = -1;
    public int planSelectionComputer = -1;
    public int adaptativeDetectors = -1;
    public int coordinationMode = -1;
    public int centralizedMode = -1;
    public int localControl = -1;
    public int userControlManual = -1;
    public int userControlPlan = -1;
    public int controlComputerDirectGroups = -1;
    public int operationMode = -1;
    public int emergency = -1;
    public int sptpOperation = -1;
    public int plan = -1;
    public M_Plan recordablePlan = null;
}
