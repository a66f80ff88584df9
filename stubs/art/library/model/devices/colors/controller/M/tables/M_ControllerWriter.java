package art.library.model.devices.colors.controller.M.tables;

import art.library.model.devices.colors.controller.M.M_ControllerConfiguration;
import art.library.model.devices.colors.controller.M.M_SubcontrollerConfiguration;
import art.library.model.devices.colors.controller.M.configuration.M_Assignment;
import art.library.model.devices.colors.controller.M.configuration.M_Intergreen;
import art.library.model.devices.colors.controller.M.configuration.M_IntergreenPositionTimes;
import art.library.model.devices.colors.controller.M.configuration.M_IntergreenToTimeTable;
import art.library.model.devices.colors.controller.M.configuration.M_IntergreensPositionTimes;
import art.library.model.devices.colors.controller.M.configuration.M_MinimumExtension;
import art.library.model.devices.colors.controller.M.configuration.M_PhysicalDetectorStrategical;
import art.library.model.devices.colors.controller.M.configuration.M_Plan;
import art.library.model.devices.colors.controller.M.configuration.M_TrafficGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the framework's writer of a configuration into M tables; M_ControllerReader
 * reads the same layout back. Records by table code:
 * controller 1 groups [number]; 2 strategical detectors [number]; 5 incompatibilities
 * [group, incompatible groups...]; 9 [configuration code chars], [controller number chars].
 * Subcontroller 15 stable phases [number, green groups...]; 17 intergreens [number, origin,
 * destination]; 18 structures [number, phases...]; 20 transitions to times [number,
 * (intergreen, times table)...]; 21 times [number, intergreen, times...]; 22 minimums [number,
 * minimum per phase...]; 23 plans [number, structure, transitions table, minimums table,
 * offset high, offset low, control mode, phase times...]; 27 timetable [day type, hour,
 * minute, plan]. Other codes hold nothing here.
 */
public class M_ControllerWriter
{
    public static List<Byte> getTableController(M_ControllerConfiguration configuration, int tableCode)
    {
        List<int[]> lrecord = new ArrayList<int[]>();
        switch (tableCode)
        {
            case 1:
                for (M_TrafficGroup group : configuration.ltrafficGroup) lrecord.add(new int[]{group.number});
                break;
            case 2:
                for (M_PhysicalDetectorStrategical detector : configuration.lstrategicalDetector) lrecord.add(new int[]{detector.number});
                break;
            case 5:
                for (M_TrafficGroup group : configuration.ltrafficGroup)
                {
                    if (group.lincompatibility.size() > 0) lrecord.add(values(group.number, group.lincompatibility));
                }
                break;
            case 9:
                lrecord.add(chars(configuration.propietary.configurationCode));
                lrecord.add(chars(configuration.propietary.controllerNumber));
                break;
        }
        return M_TableWriter.table(0, tableCode, lrecord);
    }

    public static List<Byte> getTableSubcontroller(M_ControllerConfiguration configuration, M_SubcontrollerConfiguration subcontroller, int tableCode)
    {
        List<int[]> lrecord = new ArrayList<int[]>();
        switch (tableCode)
        {
            case 15:
                for (M_SubcontrollerConfiguration.PhaseStable phase : subcontroller.lphaseStable) lrecord.add(values(phase.number, phase.lgroup));
                break;
            case 17:
                for (M_Intergreen intergreen : subcontroller.lintergreen) lrecord.add(new int[]{intergreen.number, intergreen.origin, intergreen.destination});
                break;
            case 18:
                for (M_SubcontrollerConfiguration.Structure structure : subcontroller.lstructure) lrecord.add(values(structure.number, structure.lphase));
                break;
            case 20:
                for (M_IntergreenToTimeTable table : subcontroller.lintergreenToTimeTable)
                {
                    List<Integer> lvalue = new ArrayList<Integer>();
                    for (M_Assignment assignment : table.lAssignment)
                    {
                        lvalue.add(assignment.intergreen);
                        lvalue.add(assignment.timetable);
                    }
                    lrecord.add(values(table.number, lvalue));
                }
                break;
            case 21:
                for (M_IntergreensPositionTimes table : subcontroller.lintergreensPositionTimes)
                {
                    for (M_IntergreenPositionTimes times : table.lIntegreenTimes)
                    {
                        List<Integer> lvalue = new ArrayList<Integer>();
                        lvalue.add(times.intergreen);
                        lvalue.addAll(times.times);
                        lrecord.add(values(table.number, lvalue));
                    }
                }
                break;
            case 22:
                for (M_MinimumExtension table : subcontroller.lminimumExtension) lrecord.add(values(table.number, table.lMinimum));
                break;
            case 23:
                for (M_Plan plan : subcontroller.lplan)
                {
                    List<Integer> lvalue = new ArrayList<Integer>();
                    lvalue.add(plan.structure);
                    lvalue.add(plan.transitionsToTimesTable);
                    lvalue.add(plan.minimumAndExtensionTimesTable);
                    lvalue.add(plan.offset >> 7);
                    lvalue.add(plan.offset);
                    lvalue.add(plan.controlMode);
                    lvalue.addAll(plan.lPhaseTime);
                    lrecord.add(values(plan.number, lvalue));
                }
                break;
            case 27:
                for (M_SubcontrollerConfiguration.Timetable entry : subcontroller.ltimetable) lrecord.add(new int[]{entry.dayType, entry.hour, entry.minute, entry.plan});
                break;
        }
        return M_TableWriter.table(subcontroller.number, tableCode, lrecord);
    }

    private static int[] values(int first, List<Integer> lvalue)
    {
        int[] result = new int[lvalue.size() + 1];
        result[0] = first;
        for (int i = 0; i < lvalue.size(); i++) result[i + 1] = lvalue.get(i);
        return result;
    }

    private static int[] chars(String text)
    {
        int[] result = new int[(text == null) ? 0 : text.length()];
        for (int i = 0; i < result.length; i++) result[i] = text.charAt(i);
        return result;
    }
}
