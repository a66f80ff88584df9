package art.library.interop;

import art.library.interop.serialization.Serialization;
import art.library.interop.serialization.SerializationException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the framework's interop call parameters: named values, the request body under
 * "body-content" as bytes.
 */
public class InteropParameters
{
    public static final String BODY_CONTENT = "body-content";

    private final Map<String, Object> parameters = new LinkedHashMap<String, Object>();

    public void addParameter(String name, Object value)
    {
        parameters.put(name, value);
    }

    /** Stores the object as the JSON body of the call. */
    public void addBodycontent(Object content) throws SerializationException
    {
        parameters.put(BODY_CONTENT, Serialization.toString(content).getBytes(StandardCharsets.UTF_8));
    }

    public boolean hasParameter(String name)
    {
        return parameters.containsKey(name);
    }

    public Object getParameterValue(String name)
    {
        return parameters.get(name);
    }

    /** The JSON body read as the given type. */
    @SuppressWarnings("unchecked")
    public <T> T getBodyContentValue(Class<T> type) throws SerializationException
    {
        byte[] body = (byte[]) parameters.get(BODY_CONTENT);
        if (body == null) throw new SerializationException("No body content");
        return (T) Serialization.deserialize(type, new String(body, StandardCharsets.UTF_8));
    }
}
