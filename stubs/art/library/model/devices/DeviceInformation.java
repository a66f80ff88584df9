package art.library.model.devices;

/**
 * Stand-in for the framework's device information: identity, address and polling settings
 * (polling periods in seconds, timeout in milliseconds).
 */
public class DeviceInformation
{
    public String identifier = null;
    public String name = null;
    public int number = 0;
    public int type = 0;
    public String address = null;
    public int portM = 0;
    public int timeout = 0;
    public int subcontroller = 1;
    public int pollingStatus = 5;
    public int pollingRealtime = 1;
    public int pollingTrafficData = 60;
    public int pollingTables = 3600;
    public String serverServiceName = null;
    public String serverAddress = null;
    public int serverPort = 0;
    public String serverAddressExternal = null;
    public int serverPortExternal = 0;
    public String configurationCode = null;
    public String controllerNumber = null;

    public String getIdentifier()
    {
        return identifier;
    }

    public void setIdentifier(String identifier)
    {
        this.identifier = identifier;
    }
}
