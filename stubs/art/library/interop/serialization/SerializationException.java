package art.library.interop.serialization;

/**
 * Stand-in for the framework's interop error: its message is what a caller of the listener gets.
 */
public class SerializationException extends Exception
{
    public SerializationException(String message)
    {
        super(message);
    }

    public SerializationException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
