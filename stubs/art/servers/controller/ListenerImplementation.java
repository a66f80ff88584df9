package art.servers.controller;

import art.library.interop.InteropParameters;
import art.library.interop.InteropResponse;
import art.library.interop.serialization.SerializationException;
import art.library.model.devices.colors.controller.M.M_Controller;
import java.time.LocalDateTime;
import java.time.ZoneId;

/**
 * Stand-in for the framework's interop job set: each job answers "not supported" until the
 * application overrides it. The listener calls the job named by the request path.
 */
public class ListenerImplementation
{
    /** A timestamp parameter: milliseconds, or a local date and time such as 2026-12-25T10:00:00. */
    public static long getTimestamp(String value)
    {
        try
        {
            return Long.parseLong(value.trim());
        }
        catch (NumberFormatException e)
        {
            return LocalDateTime.parse(value.trim()).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
        }
    }

    private InteropResponse notSupported() throws SerializationException
    {
        throw new SerializationException("Not supported");
    }

    public InteropResponse sendCommands(InteropParameters parameters) throws SerializationException { return notSupported(); }
    public InteropResponse getBusDemands(InteropParameters parameters) throws SerializationException { return notSupported(); }
    public InteropResponse addBusDemands(InteropParameters parameters) throws SerializationException { return notSupported(); }
    public InteropResponse getTrafficDataPeriod(InteropParameters parameters) throws SerializationException { return notSupported(); }
    public InteropResponse getRealtimeTrafficData(InteropParameters parameters) throws SerializationException { return notSupported(); }
    public InteropResponse listMaps(InteropParameters parameters) throws SerializationException { return notSupported(); }
    public InteropResponse getMap(InteropParameters parameters) throws SerializationException { return notSupported(); }
    public InteropResponse addMap(InteropParameters parameters) throws SerializationException { return notSupported(); }
    public InteropResponse deleteMap(InteropParameters parameters) throws SerializationException { return notSupported(); }
    public InteropResponse getDiagramPlan(InteropParameters parameters) throws SerializationException { return notSupported(); }
    public InteropResponse getDiagramPhases(InteropParameters parameters) throws SerializationException { return notSupported(); }
    public InteropResponse getDiagramConflicts(InteropParameters parameters) throws SerializationException { return notSupported(); }
    public InteropResponse getDiagramTimetable(InteropParameters parameters) throws SerializationException { return notSupported(); }
    /** Adds a device at run time: the body is the controller, whose driver the factory starts. */
    public InteropResponse addDevice(InteropParameters parameters) throws SerializationException
    {
        art.servers.Shared.model.addDevice(parameters.getBodyContentValue(M_Controller.class));
        return new InteropResponse(Boolean.TRUE);
    }

    public InteropResponse print(InteropParameters parameters) throws SerializationException { return notSupported(); }
}
