package aluvisa.applications.teddy.reports;

import art.library.model.devices.colors.controller.M.M_ControllerConfiguration;
import art.library.model.devices.colors.controller.M.M_SubcontrollerConfiguration;
import art.library.model.devices.colors.controller.M.configuration.M_Plan;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the report of one subcontroller's configuration: phases, structures, plans and
 * timetable, in the formats of ReportGeneralController.
 */
public class ReportSubcontroller extends ReportGeneralController
{
    private int subcontroller = 0;

    public ReportSubcontroller(String language, int subcontroller, M_ControllerConfiguration configuration, String template, String binaryPath)
    {
        super(language, configuration, template, binaryPath);
        this.subcontroller = subcontroller;
    }

    protected List<String[]> rows()
    {
        List<String[]> result = new ArrayList<String[]>();
        M_SubcontrollerConfiguration configurationSubcontroller = configuration.getSubcontroller(subcontroller);
        if (configurationSubcontroller == null) return result;
        result.add(new String[]{"Subcontroller", "" + subcontroller});
        for (M_SubcontrollerConfiguration.PhaseStable phase : configurationSubcontroller.lphaseStable)
        {
            result.add(new String[]{"Phase " + phase.number, "Groups", join(phase.lgroup)});
        }
        for (M_SubcontrollerConfiguration.Structure structure : configurationSubcontroller.lstructure)
        {
            result.add(new String[]{"Structure " + structure.number, "Phases", join(structure.lphase)});
        }
        for (M_Plan plan : configurationSubcontroller.lplan)
        {
            result.add(new String[]{"Plan " + plan.number, "Structure " + plan.structure, "Offset " + plan.offset, "Cycle " + plan.cycleTime, join(plan.lPhaseTime)});
        }
        for (M_SubcontrollerConfiguration.Timetable entry : configurationSubcontroller.ltimetable)
        {
            result.add(new String[]{"Timetable", "Day " + entry.dayType, String.format("%02d:%02d", entry.hour, entry.minute), "Plan " + entry.plan});
        }
        return result;
    }
}
