package art.library.interop;

/**
 * Stand-in for the framework's interop answer: a value answered as JSON, or bytes answered as a
 * file with its mime type and name.
 */
public class InteropResponse
{
    public Object value;
    public String mime = null;
    public String name = null;

    public InteropResponse(Object value)
    {
        this.value = value;
    }
}
