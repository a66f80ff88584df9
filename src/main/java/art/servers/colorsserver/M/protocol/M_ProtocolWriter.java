/*
 * Assembles one outgoing M protocol frame in an in-memory byte buffer and hands it out as bytes,
 * unsigned ints or an M_Message. A caller writes STX(), then payload values through write, which
 * forces the high bit on, plus raw, DET or end-of-block bytes. ETX(hasCRC) then appends an
 * optional checksum over everything after the first byte, followed by the terminator. The buffer
 * is never reset, so each writer serves one frame, and the readers at the end copy whatever has
 * been written so far.
 */
package art.servers.colorsserver.M.protocol;

import java.io.ByteArrayOutputStream;

public class M_ProtocolWriter {
    
    public static final int STX = 0x02;
    public static final int ETX = 0x03;
    public static final int EOB12 = 0x0A;
    public static final int EOB14 = 0x0C;
    public static final int EOB15 = 0x0D;
    
    /**
     * These share values with directive codes below: DET and M_READ_TABLE_FULL are both 0x20, HTR
     * and M_CURRENT_COUNTING_DETECTORS are 0x33, and PRH and M_SET_REALTIME_BUS_DETECTIONS_ENABLE
     * are 0x40, so a bare value cannot tell them apart.
     */
    public static final int HTR = 0x33;
    public static final int PRH = 0x40;
    public static final int DET = 0x20;
    
    /*Acciones sobre las tablas permitidas por el protocolo M*/
    public static final int M_READ_TABLE_FULL = 0x20;
    public static final int M_WRITE_TABLE_FULL = 0x60;
    public static final int M_READ_TABLE_PARTIAL = 0x21;
    public static final int M_WRITE_TABLE_PARTIAL = 0x61;
    
    /**
     * Each recording reply code is its command with bit 0x40 cleared, 0x59 to 0x19 and 0x5A to
     * 0x1A; ControllerConnection matches replies on these codes.
     */
    public static final int M_START_RECORDING = 0x59;
    public static final int M_START_RECORDING_RESPONSE = 0x19;
    public static final int M_END_RECORDING = 0x5A;
    public static final int M_END_RECORDING_RESPONSE = 0x1A;
    
    /*Controlador: Descripción del tráfico*/
    public static final int M_RECORDABLE_PLAN_QUERY = 0x10;
    public static final int M_CURRENT_PLAN_QUERY = 0x11;
    public static final int M_CURRENT_TIME_QUERY = 0x12;
    public static final int M_CURRENT_SUBCONTROLLER_STATE_QUERY = 0x14;
    public static final int M_CURRENT_PRESENCE_DETECTORS = 0x30;
    public static final int M_CURRENT_COUNTING_DETECTORS_DATETIME = 0x32;
    public static final int M_CURRENT_COUNTING_DETECTORS = 0x33;
    public static final int M_ALARMS_QUERY = 0x34;
    public static final int M_BLOWN_LAMPS_ALARMS_QUERY = 0x35;
    public static final int M_DAMAGED_GROUP_ALARMS_QUERY = 0x36;
    public static final int M_INCOMPATIBILITY_ALARMS_QUERY = 0x37;
    public static final int M_CURRENT_STATUS_GROUPS_QUERY = 0x39;
    public static final int M_SET_REALTIME_BUS_DETECTIONS_ENABLE = 0x40;
    public static final int M_SET_REALTIME_BUS_DETECTIONS_DISABLE = 0x41;
    public static final int M_REALTIME_BUS_DETECTIONS = 0x3B;
    public static final int M_BUS_DETECTIONS_QUERY = 0x3C;
    public static final int M_SAVE_RECORDABLE_PLAN = 0x50;
    public static final int M_SELECT_PLAN = 0x51;
    public static final int M_SET_TIME = 0x52;
    public static final int M_SET_REALTIME_DETECTORS = 0x53;
    public static final int M_SET_STATE = 0x54;
    public static final int M_PHASE_CHANGING = 0x55;
    public static final int M_DIRECT_GROUP_OUTPUT = 0x56;
    public static final int M_GROUPS_REALTIME_ENABLE = 0x5B;
    public static final int M_GROUPS_REALTIME_DISABLE = 0x5C;
    
    public static final int M_ERASE_ALARMS = 0x5D;
    public static final int M_SELECT_SPECIAL_DEMAND = 0x5E;
    public static final int M_CANCEL_SPECIAL_DEMAND = 0x5F;
    
    private ByteArrayOutputStream bos = null;

    public M_ProtocolWriter() {
        bos = new ByteArrayOutputStream();
    }
    
    /**
     * Only the low seven bits of data survive and the high bit is always set, so 0x05 and 0x85
     * both go out as 0x85.
     */
    public void write(int data) {
        int d = 0x80 + (data & 0x7F);
        bos.write(d);
    }
    
    public void writeRaw(int data) {
        bos.write(data);
    }
    
    public void writeEOB(int data) {
        bos.write(data & 0x7F);
    }
    
    public void write(int[] data) {
        for (int i = 0; i < data.length; i++)
            write(data[i]);
    }
    
    public void STX() {
        bos.write(STX);
    }
    
    public void DET() {
        bos.write(DET);
    }
    
    /**
     * Must come after all payload, because the checksum covers only bytes already buffered.
     * Subtracting 0x80 from a signed byte and masking with 0x7F leaves the XOR of the low seven
     * bits of each byte after the first. For STX, write(0x05), write(0x03) the bytes are 02 85 83,
     * the checksum is 5 ^ 3 = 6, and 86 then 03 are appended.
     */
    public void ETX(boolean hasCRC) {
        if (hasCRC) {
            byte[] data = toByteArray();
            byte crc = 0;
            for (int i = 1; i < data.length; i++) {
                crc = (byte)(crc ^ (data[i] - 0x80));
            }
            bos.write(0x80 + (crc & 0x7F));
        }

        bos.write(ETX);

    }
    
    public void EOB12() {
        bos.write(EOB12);
    }
    
    public void EOB14() {
        bos.write(EOB14);
    }
    
    public void EOB15() {
        bos.write(EOB15);
    }
    
    public byte[] toByteArray() {
        return bos.toByteArray();
    }
    
    /**
     * Masks with 0xFF so each byte becomes 0 to 255, e.g. 0x85 is 133 rather than -123.
     */
    public int[] toIntegerArray() {
        byte[] data = bos.toByteArray();
        int[] result = new int[data.length];
        for (int i = 0; i < data.length; i++)
            result[i] = data[i] & 0xFF;
        return result;
    }

    /**
     * The message gets a copy of the buffered bytes, so later writes do not reach it; controller
     * is set before fillInformation runs.
     */
    public M_Message createMessage(int controllerCode) {
        M_Message message = new M_Message();
        message.controller = controllerCode;
        message.setData(toByteArray());
        message.fillInformation();
        return message;
    }
    
}
