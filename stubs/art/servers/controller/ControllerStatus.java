package art.servers.controller;

/**
 * Stand-in for the framework's view of the running application: the service name it publishes.
 */
public class ControllerStatus
{
    public static class Information
    {
        public String serverServiceName = null;
    }

    public static class Application
    {
        private final Information information = new Information();

        public Information getDeviceInformation()
        {
            return information;
        }
    }

    private final Application application = new Application();

    public Application getApplication()
    {
        return application;
    }
}
