package art.library.utils.licence;

/**
 * Stand-in for the framework's licence codec. It decodes and encodes nothing: every call fails,
 * and its caller ignores the failure.
 */
public class Licence
{
    public static String encrypt(String text) throws Exception
    {
        throw new Exception("Licence codec not available");
    }

    public static String decrypt(String text) throws Exception
    {
        throw new Exception("Licence codec not available");
    }
}
