package art.servers;

import art.servers.configuration.Configuration;
import art.servers.controller.ControllerDatabase;
import art.servers.controller.ControllerDevice;
import art.servers.controller.ControllerListener;
import art.servers.controller.ControllerStatus;
import art.servers.controller.FactoryController;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Stand-in for the framework's shared server state: configuration, model, device drivers,
 * listener, historical database, messages and traces. Messages are returned untranslated.
 */
public class Shared
{
    private static String applicationCode = null;
    private static String applicationName = null;

    public static Configuration configuration = null;
    /** The application's model of devices and actions. */
    public static art.servers.colorsserver.Model model = null;
    public static ControllerStatus controllerStatus = new ControllerStatus();
    public static ControllerDatabase controllerDatabase = null;
    public static ControllerListener controllerListener = null;
    public static ControllerListener controllerListenerHttps = null;
    public static FactoryController factoryController = null;
    public static List<ControllerDevice> lcontroller = Collections.synchronizedList(new ArrayList<ControllerDevice>());

    private static final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

    public static void setApplicationCode(String code) { applicationCode = code; }
    public static String getApplicationCode() { return applicationCode; }
    public static void setApplicationName(String name) { applicationName = name; }
    public static String getApplicationName() { return applicationName; }

    public static boolean isServerEnabled()
    {
        return true;
    }

    public static String getMessage(String message)
    {
        return message;
    }

    public static String getMessage(String language, String message)
    {
        return message;
    }

    /** The driver of the device with that identifier. */
    public static ControllerDevice getDeviceController(String identifier) throws ServerException
    {
        synchronized (lcontroller)
        {
            for (ControllerDevice controller : lcontroller)
            {
                if (controller.getDevice().getIdentifier().equals(identifier)) return controller;
            }
        }
        throw new ServerException(getMessage("Device does not exist") + ": " + identifier);
    }

    public static List<ControllerDevice> getDeviceControllers()
    {
        synchronized (lcontroller)
        {
            return new ArrayList<ControllerDevice>(lcontroller);
        }
    }

    public static synchronized void println(String name, String message)
    {
        System.out.println(format.format(new Date()) + " " + name + ": " + message);
    }

    public static void println(String name, Object message)
    {
        println(name, String.valueOf(message));
    }

    public static void println(String name, Exception exception)
    {
        println(name, exception.toString());
    }

    public static void printstack(String name, Exception exception)
    {
        println(name, exception.toString());
        exception.printStackTrace(System.out);
    }

    public static void traceInformation(String name, String message)
    {
        println(name, "INFO " + message);
    }

    public static void traceInformation(String name, String message, String resource)
    {
        println(name, "INFO " + message + " [" + resource + "]");
    }

    public static void traceError(String name, String message, Exception exception)
    {
        println(name, "ERROR " + message + ": " + exception);
    }
}
