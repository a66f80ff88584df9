package art.library.utils.common;

/**
 * Stand-in for the framework's array helpers: only the conversion the M protocol uses.
 */
public class ArrayUtils
{
    public static byte[] toByteArray(int[] data)
    {
        byte[] result = new byte[data.length];
        for (int i = 0; i < data.length; i++) result[i] = (byte) data[i];
        return result;
    }
}
