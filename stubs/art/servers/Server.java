package art.servers;

import art.library.interop.serialization.Serialization;
import art.servers.configuration.Configuration;
import art.servers.controller.ControllerDatabase;
import art.servers.controller.ControllerListener;
import art.servers.controller.FactoryController;
import java.io.File;

/**
 * Stand-in for the framework's server start-up: command line, configuration file
 * ("<application name>.json" in the working folder), historical database, device driver factory
 * and interop listener.
 */
public class Server
{
    public static boolean existParameter(String[] args, String name)
    {
        for (String arg : args) if (arg.equalsIgnoreCase(name)) return true;
        return false;
    }

    /** The value after the flag, or null. */
    public static String getParameter(String[] args, String name)
    {
        for (int i = 0; i < args.length - 1; i++) if (args[i].equalsIgnoreCase(name)) return args[i + 1];
        return null;
    }

    public static void preinitialise(String[] args, Class<? extends Configuration> type) throws Exception
    {
        Shared.configuration = (Configuration) Serialization.deserialize(type, new File(Shared.getApplicationName() + ".json"));
        Shared.controllerStatus.getApplication().getDeviceInformation().serverServiceName = Shared.getApplicationName();
    }

    public static void postinitialise(String[] args) throws Exception
    {
        if (Shared.configuration.database.url != null)
        {
            try
            {
                Shared.controllerDatabase = new ControllerDatabase(Shared.configuration.database);
            }
            catch (Exception e)
            {
                Shared.printstack("Database", e);
            }
        }
        Shared.factoryController = (FactoryController) Class.forName(Shared.getApplicationName() + ".controller.FactoryController").getDeclaredConstructor().newInstance();
        Shared.controllerListener = new ControllerListener(Shared.configuration.listener.address, Shared.configuration.listener.port);
        Shared.println("Server", Shared.getApplicationName() + " listening on " + Shared.configuration.listener.address + ":" + Shared.configuration.listener.port);
    }
}
