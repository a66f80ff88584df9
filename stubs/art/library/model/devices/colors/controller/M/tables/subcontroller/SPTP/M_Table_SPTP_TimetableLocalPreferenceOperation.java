package art.library.model.devices.colors.controller.M.tables.subcontroller.SPTP;

import art.library.model.devices.colors.controller.M.configuration.SPTP.*;
import art.library.model.devices.colors.controller.M.tables.M_ControllerReader;
import art.library.model.devices.colors.controller.M.tables.M_TableWriter;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the framework's SPTP table 0x44 (per entry: day type, hour, minute, operation): serialize gives the whole table,
 * STX to ETX; deserialize takes its data bytes alone.
 */
public class M_Table_SPTP_TimetableLocalPreferenceOperation
{
    public byte[] serialize(int subcontroller, M_SPTP_Configuration configuration)
    {
        List<int[]> lrecord = new ArrayList<int[]>();
        for (M_SPTP_ConfigurationTimetableLocalPreferenceOperation preference : configuration.ltimetableLocalPreference)
        {
            lrecord.add(new int[]{preference.dayType, preference.hour, preference.minute, preference.operation});
        }
        return M_TableWriter.toArray(M_TableWriter.table(subcontroller, 0x44, lrecord));
    }

    public List<M_SPTP_ConfigurationTimetableLocalPreferenceOperation> deserialize(byte[] data)
    {
        List<M_SPTP_ConfigurationTimetableLocalPreferenceOperation> result = new ArrayList<M_SPTP_ConfigurationTimetableLocalPreferenceOperation>();
        for (int[] record : M_ControllerReader.records(data))
        {
            M_SPTP_ConfigurationTimetableLocalPreferenceOperation preference = new M_SPTP_ConfigurationTimetableLocalPreferenceOperation();
            preference.dayType = record[0];
            preference.hour = record[1];
            preference.minute = record[2];
            preference.operation = record[3];
            result.add(preference);
        }
        return result;
    }
}
