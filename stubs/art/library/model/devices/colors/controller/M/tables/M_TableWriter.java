package art.library.model.devices.colors.controller.M.tables;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the framework's writer of one M table: STX, controller, table code, records of
 * 7-bit data bytes (high bit set) each closed by EOB12, then ETX.
 */
public class M_TableWriter
{
    private ByteArrayOutputStream bos = new ByteArrayOutputStream();

    public void STX()
    {
        bos.write(0x02);
    }

    public void write(int data)
    {
        bos.write(0x80 + (data & 0x7F));
    }

    public void EOB12()
    {
        bos.write(0x0A);
    }

    public void ETX()
    {
        bos.write(0x03);
    }

    public byte[] toByteArray()
    {
        return bos.toByteArray();
    }

    /** A table with no record is not sent: it gives an empty list. */
    public static List<Byte> table(int controller, int tableCode, List<int[]> lrecord)
    {
        List<Byte> result = new ArrayList<Byte>();
        if (lrecord.size() == 0) return result;
        M_TableWriter writer = new M_TableWriter();
        writer.STX();
        writer.write(controller);
        writer.write(tableCode);
        for (int[] record : lrecord)
        {
            for (int value : record) writer.write(value);
            writer.EOB12();
        }
        writer.ETX();
        for (byte b : writer.toByteArray()) result.add(b);
        return result;
    }

    public static byte[] toArray(List<Byte> table)
    {
        byte[] result = new byte[table.size()];
        for (int i = 0; i < result.length; i++) result[i] = table.get(i);
        return result;
    }
}
