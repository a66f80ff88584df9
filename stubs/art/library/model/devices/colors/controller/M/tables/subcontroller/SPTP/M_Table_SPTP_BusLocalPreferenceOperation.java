package art.library.model.devices.colors.controller.M.tables.subcontroller.SPTP;

import art.library.model.devices.colors.controller.M.configuration.SPTP.*;
import art.library.model.devices.colors.controller.M.tables.M_ControllerReader;
import art.library.model.devices.colors.controller.M.tables.M_TableWriter;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the framework's SPTP table 0x43 (per line: line, operation): serialize gives the whole table,
 * STX to ETX; deserialize takes its data bytes alone.
 */
public class M_Table_SPTP_BusLocalPreferenceOperation
{
    public byte[] serialize(int subcontroller, M_SPTP_Configuration configuration)
    {
        List<int[]> lrecord = new ArrayList<int[]>();
        for (M_SPTP_ConfigurationBusLocalPreferenceOperation preference : configuration.lbusLocalPreference)
        {
            lrecord.add(new int[]{preference.line, preference.operation});
        }
        return M_TableWriter.toArray(M_TableWriter.table(subcontroller, 0x43, lrecord));
    }

    public List<M_SPTP_ConfigurationBusLocalPreferenceOperation> deserialize(byte[] data)
    {
        List<M_SPTP_ConfigurationBusLocalPreferenceOperation> result = new ArrayList<M_SPTP_ConfigurationBusLocalPreferenceOperation>();
        for (int[] record : M_ControllerReader.records(data))
        {
            M_SPTP_ConfigurationBusLocalPreferenceOperation preference = new M_SPTP_ConfigurationBusLocalPreferenceOperation();
            preference.line = record[0];
            preference.operation = record[1];
            result.add(preference);
        }
        return result;
    }
}
