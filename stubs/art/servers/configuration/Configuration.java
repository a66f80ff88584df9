package art.servers.configuration;

import art.library.model.devices.colors.controller.M.M_Controller;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the framework's server configuration, read from "<application name>.json" in the
 * working folder: the interop listener, the historical database and the devices.
 */
public class Configuration
{
    public static class Listener
    {
        public String address = "localhost";
        public int port = 8080;
        public String addressExternal = null;
        public int portExternal = -1;
    }

    public static class Database
    {
        public String url = null;
        public String user = null;
        public String password = null;
    }

    public Listener listener = new Listener();
    public Database database = new Database();
    public List<M_Controller> devices = new ArrayList<M_Controller>();
}
