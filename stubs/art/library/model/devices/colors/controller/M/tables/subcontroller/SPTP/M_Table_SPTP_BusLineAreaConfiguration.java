package art.library.model.devices.colors.controller.M.tables.subcontroller.SPTP;

import art.library.model.devices.colors.controller.M.configuration.SPTP.*;
import art.library.model.devices.colors.controller.M.tables.M_ControllerReader;
import art.library.model.devices.colors.controller.M.tables.M_TableWriter;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the framework's SPTP table 0x42 (per area: line, start angle high, low, end angle high, low, demand): serialize gives the whole table,
 * STX to ETX; deserialize takes its data bytes alone.
 */
public class M_Table_SPTP_BusLineAreaConfiguration
{
    public byte[] serialize(int subcontroller, M_SPTP_Configuration configuration)
    {
        List<int[]> lrecord = new ArrayList<int[]>();
        for (M_SPTP_Configuration_BusLineAreaConfiguration area : configuration.lbusLineArea)
        {
            lrecord.add(new int[]{area.line, area.trackAngleStart >> 7, area.trackAngleStart, area.trackAngleEnd >> 7, area.trackAngleEnd, area.demand});
        }
        return M_TableWriter.toArray(M_TableWriter.table(subcontroller, 0x42, lrecord));
    }

    public List<M_SPTP_Configuration_BusLineAreaConfiguration> deserialize(byte[] data)
    {
        List<M_SPTP_Configuration_BusLineAreaConfiguration> result = new ArrayList<M_SPTP_Configuration_BusLineAreaConfiguration>();
        for (int[] record : M_ControllerReader.records(data))
        {
            M_SPTP_Configuration_BusLineAreaConfiguration area = new M_SPTP_Configuration_BusLineAreaConfiguration();
            area.line = record[0];
            area.trackAngleStart = (record[1] << 7) + record[2];
            area.trackAngleEnd = (record[3] << 7) + record[4];
            area.demand = record[5];
            result.add(area);
        }
        return result;
    }
}
