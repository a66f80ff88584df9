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
 * Stand-in for the framework's reader of M tables, one after another as the controller sends
 * them (STX, controller, table code, records, ETX), into a configuration. The layout is the
 * one M_ControllerWriter gives.
 */
public class M_ControllerReader
{
    public M_ControllerConfiguration load(byte[] data) throws Exception
    {
        M_ControllerConfiguration configuration = new M_ControllerConfiguration();
        int i = 0;
        while (i < data.length)
        {
            if (data[i] != 0x02) { i++; continue; }
            int controller = data[i + 1] & 0x7F;
            int tableCode = data[i + 2] & 0x7F;
            int end = i + 3;
            while (end < data.length && data[end] != 0x03) end++;
            byte[] content = new byte[end - i - 3];
            System.arraycopy(data, i + 3, content, 0, content.length);
            List<int[]> lrecord = records(content);
            if (controller == 0) loadController(configuration, tableCode, lrecord);
            else loadSubcontroller(getSubcontroller(configuration, controller), tableCode, lrecord);
            i = end + 1;
        }
        return configuration;
    }

    /** Splits table data at each EOB12 into records of 7-bit values. */
    public static List<int[]> records(byte[] content)
    {
        List<int[]> result = new ArrayList<int[]>();
        List<Integer> lvalue = new ArrayList<Integer>();
        for (byte b : content)
        {
            if ((b & 0x80) != 0) { lvalue.add(b & 0x7F); continue; }
            if (b != 0x0A) continue;
            int[] record = new int[lvalue.size()];
            for (int j = 0; j < record.length; j++) record[j] = lvalue.get(j);
            result.add(record);
            lvalue.clear();
        }
        return result;
    }

    private static M_SubcontrollerConfiguration getSubcontroller(M_ControllerConfiguration configuration, int number)
    {
        M_SubcontrollerConfiguration subcontroller = configuration.getSubcontroller(number);
        if (subcontroller == null)
        {
            subcontroller = new M_SubcontrollerConfiguration();
            subcontroller.number = number;
            configuration.lsubcontroller.add(subcontroller);
        }
        return subcontroller;
    }

    private static List<Integer> rest(int[] record, int from)
    {
        List<Integer> result = new ArrayList<Integer>();
        for (int j = from; j < record.length; j++) result.add(record[j]);
        return result;
    }

    private static String text(int[] record)
    {
        StringBuilder result = new StringBuilder();
        for (int value : record) result.append((char)value);
        return result.toString();
    }

    private static void loadController(M_ControllerConfiguration configuration, int tableCode, List<int[]> lrecord)
    {
        for (int[] record : lrecord)
        {
            if (record.length == 0 && tableCode != 9) continue;
            switch (tableCode)
            {
                case 1:
                    M_TrafficGroup group = new M_TrafficGroup();
                    group.number = record[0];
                    configuration.ltrafficGroup.add(group);
                    break;
                case 2:
                    M_PhysicalDetectorStrategical detector = new M_PhysicalDetectorStrategical();
                    detector.number = record[0];
                    configuration.lstrategicalDetector.add(detector);
                    break;
                case 5:
                    for (M_TrafficGroup trafficGroup : configuration.ltrafficGroup)
                    {
                        if (trafficGroup.number == record[0]) trafficGroup.lincompatibility.addAll(rest(record, 1));
                    }
                    break;
                case 9:
                    if (record == lrecord.get(0)) configuration.propietary.configurationCode = text(record);
                    else configuration.propietary.controllerNumber = text(record);
                    break;
            }
        }
    }

    private static void loadSubcontroller(M_SubcontrollerConfiguration subcontroller, int tableCode, List<int[]> lrecord)
    {
        for (int[] record : lrecord)
        {
            if (record.length == 0) continue;
            switch (tableCode)
            {
                case 15:
                    M_SubcontrollerConfiguration.PhaseStable phase = new M_SubcontrollerConfiguration.PhaseStable();
                    phase.number = record[0];
                    phase.lgroup = rest(record, 1);
                    subcontroller.lphaseStable.add(phase);
                    break;
                case 17:
                    M_Intergreen intergreen = new M_Intergreen();
                    intergreen.number = record[0];
                    intergreen.origin = record[1];
                    intergreen.destination = record[2];
                    subcontroller.lintergreen.add(intergreen);
                    break;
                case 18:
                    M_SubcontrollerConfiguration.Structure structure = new M_SubcontrollerConfiguration.Structure();
                    structure.number = record[0];
                    structure.lphase = rest(record, 1);
                    subcontroller.lstructure.add(structure);
                    break;
                case 20:
                    M_IntergreenToTimeTable assignments = new M_IntergreenToTimeTable();
                    assignments.number = record[0];
                    for (int j = 1; j + 1 < record.length; j += 2)
                    {
                        M_Assignment assignment = new M_Assignment();
                        assignment.intergreen = record[j];
                        assignment.timetable = record[j + 1];
                        assignments.lAssignment.add(assignment);
                    }
                    subcontroller.lintergreenToTimeTable.add(assignments);
                    break;
                case 21:
                    M_IntergreensPositionTimes table = null;
                    try { table = subcontroller.getIntergreensPositionTimes(record[0]); }
                    catch (Exception e)
                    {
                        table = new M_IntergreensPositionTimes();
                        table.number = record[0];
                        subcontroller.lintergreensPositionTimes.add(table);
                    }
                    M_IntergreenPositionTimes times = new M_IntergreenPositionTimes();
                    times.intergreen = record[1];
                    times.times = rest(record, 2);
                    table.lIntegreenTimes.add(times);
                    break;
                case 22:
                    M_MinimumExtension minimum = new M_MinimumExtension();
                    minimum.number = record[0];
                    minimum.lMinimum = rest(record, 1);
                    subcontroller.lminimumExtension.add(minimum);
                    break;
                case 23:
                    M_Plan plan = new M_Plan();
                    plan.number = record[0];
                    plan.structure = record[1];
                    plan.transitionsToTimesTable = record[2];
                    plan.minimumAndExtensionTimesTable = record[3];
                    plan.offset = (record[4] << 7) + record[5];
                    plan.controlMode = record[6];
                    plan.lPhaseTime = rest(record, 7);
                    subcontroller.lplan.add(plan);
                    break;
                case 27:
                    M_SubcontrollerConfiguration.Timetable entry = new M_SubcontrollerConfiguration.Timetable();
                    entry.dayType = record[0];
                    entry.hour = record[1];
                    entry.minute = record[2];
                    entry.plan = record[3];
                    subcontroller.ltimetable.add(entry);
                    break;
            }
        }
    }
}
