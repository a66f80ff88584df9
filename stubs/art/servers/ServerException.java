package art.servers;

/**
 * Stand-in for the framework's server error.
 */
public class ServerException extends Exception
{
    public ServerException(String message)
    {
        super(message);
    }

    public ServerException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
