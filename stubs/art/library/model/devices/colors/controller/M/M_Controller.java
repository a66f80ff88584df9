package art.library.model.devices.colors.controller.M;

import art.library.model.devices.Device;
import art.library.model.devices.DeviceInformation;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonSetter;

/**
 * Stand-in for the framework's M traffic controller device. The JSON setters keep the concrete
 * M types when a controller is read or cloned.
 */
public class M_Controller extends Device
{
    public M_Controller()
    {
        configuration = new M_ControllerConfiguration();
        status = new M_ControllerStatus();
        realtime = new M_ControllerRealtime();
    }

    @JsonSetter("configuration")
    public void setConfiguration(M_ControllerConfiguration configuration)
    {
        this.configuration = configuration;
    }

    @JsonSetter("status")
    public void setStatus(M_ControllerStatus status)
    {
        this.status = status;
    }

    @JsonSetter("realtime")
    public void setRealtime(M_ControllerRealtime realtime)
    {
        this.realtime = realtime;
    }

    @JsonIgnore
    public DeviceInformation getDeviceInformation()
    {
        return information;
    }

    @JsonIgnore
    public M_ControllerConfiguration getDeviceConfiguration()
    {
        return (M_ControllerConfiguration)configuration;
    }

    @JsonIgnore
    public M_ControllerStatus getDeviceStatus()
    {
        return (M_ControllerStatus)status;
    }

    @JsonIgnore
    public M_ControllerRealtime getDeviceRealtime()
    {
        return (M_ControllerRealtime)realtime;
    }
}
