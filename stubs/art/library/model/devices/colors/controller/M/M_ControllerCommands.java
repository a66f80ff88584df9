package art.library.model.devices.colors.controller.M;

import art.library.model.devices.colors.controller.M.commands.M_ControllerCommandsSpecialDemand;
import art.library.model.devices.colors.controller.M.commands.M_ControllerCommands_SPTP;
import art.library.model.devices.colors.controller.M.configuration.ALUVISA_Plan;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the framework's commands to an M controller. A number field of -1 (or a null
 * object) is not asked; clearAlarms, shiftPhase and updateTime are asked with 1.
 */
public class M_ControllerCommands
{
    public int operationMode = -1;
    public int userControlManual = -1;
    public int shiftPhase = -1;
    public int userControlPlan = -1;
    public ALUVISA_Plan recordablePlan = null;
    public ForceCycle forceCycle = null;
    public int localPlan = -1;
    public int clearAlarms = -1;
    public int colorsMode = -1;
    public int updateTime = -1;
    public int realtime = -1;
    public int emergency = -1;
    public int centralized = -1;
    public M_ControllerCommandsSpecialDemand specialDemandSelection = null;
    public M_ControllerCommandsSpecialDemand specialDemandCancel = null;
    public M_ControllerCommands_SPTP sptp = null;

    /** A cycle and the split of each phase, in percent, forced on the plan with that structure. */
    public static class ForceCycle
    {
        public int structure = 0;
        public int cycle = 0;
        public List<Double> lphases = new ArrayList<Double>();
    }

    /** Name of the first command asked. */
    @JsonIgnore
    public String getActionName()
    {
        if (operationMode != -1) return "Operation mode";
        if (userControlManual != -1) return "User control manual";
        if (shiftPhase == 1) return "Shift phase";
        if (userControlPlan != -1) return "User control plan";
        if (recordablePlan != null) return "Recordable plan";
        if (forceCycle != null) return "Force cycle";
        if (localPlan != -1) return "Local plan";
        if (clearAlarms == 1) return "Clear alarms";
        if (colorsMode != -1) return "Colors mode";
        if (updateTime == 1) return "Update time";
        if (realtime != -1) return "Realtime";
        if (emergency != -1) return "Emergency";
        if (centralized != -1) return "Centralized";
        if (specialDemandSelection != null) return "Special demand selection";
        if (specialDemandCancel != null) return "Special demand cancel";
        if (sptp != null) return "SPTP";
        return "Commands";
    }
}
