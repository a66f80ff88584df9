package art.library.interop.serialization;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import java.io.File;

/**
 * Stand-in for the framework's JSON serialization, done with Jackson.
 */
public class Serialization
{
    public static final ObjectMapper mapper = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
            .configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);

    public static Object deserialize(Class<?> type, File file) throws SerializationException
    {
        try
        {
            return mapper.readValue(file, type);
        }
        catch (Exception e)
        {
            throw new SerializationException(file + ": " + e.getMessage(), e);
        }
    }

    public static Object deserialize(Class<?> type, String json) throws SerializationException
    {
        try
        {
            return mapper.readValue(json, type);
        }
        catch (Exception e)
        {
            throw new SerializationException(e.getMessage(), e);
        }
    }

    public static String toString(Object object) throws SerializationException
    {
        try
        {
            return mapper.writeValueAsString(object);
        }
        catch (Exception e)
        {
            throw new SerializationException(e.getMessage(), e);
        }
    }

    public static String toPrettyString(Object object) throws SerializationException
    {
        try
        {
            return mapper.writerWithDefaultPrettyPrinter().writeValueAsString(object);
        }
        catch (Exception e)
        {
            throw new SerializationException(e.getMessage(), e);
        }
    }

    /** A deep copy through JSON; a failure is unchecked, as callers don't expect one. */
    public static Object clone(Object object)
    {
        try
        {
            return deserialize(object.getClass(), toString(object));
        }
        catch (SerializationException e)
        {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    public static boolean equals(Object object1, Object object2)
    {
        try
        {
            return mapper.readTree(toString(object1)).equals(mapper.readTree(toString(object2)));
        }
        catch (Exception e)
        {
            return false;
        }
    }
}
