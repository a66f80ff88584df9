package art.library.model.devices.colors.controller.M.tables.subcontroller.SPTP;

import art.library.model.devices.colors.controller.M.configuration.SPTP.*;
import art.library.model.devices.colors.controller.M.tables.M_ControllerReader;
import art.library.model.devices.colors.controller.M.tables.M_TableWriter;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the framework's SPTP table 0x41 (enabled, maximum delay high, low): serialize gives the whole table,
 * STX to ETX; deserialize takes its data bytes alone.
 */
public class M_Table_SPTP_GeneralParameters
{
    public byte[] serialize(int subcontroller, M_SPTP_Configuration configuration)
    {
        List<int[]> lrecord = new ArrayList<int[]>();
        lrecord.add(new int[]{configuration.enabled, configuration.maximumDelay >> 7, configuration.maximumDelay});
        return M_TableWriter.toArray(M_TableWriter.table(subcontroller, 0x41, lrecord));
    }
}
