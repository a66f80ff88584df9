package art.library.model.devices.colors.controller.M;

import art.library.model.devices.DeviceRealtime;
import art.library.model.devices.colors.controller.M.realtime.M_ControllerRealtimeCountingDetector;
import art.library.model.devices.colors.controller.M.realtime.M_ControllerRealtimeGroup;
import art.library.model.devices.colors.controller.M.realtime.M_ControllerRealtimePresenceDetector;
import art.library.model.devices.colors.controller.M.realtime.M_ControllerRealtimeSubcontroller;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the framework's realtime data of an M controller.
 */
public class M_ControllerRealtime extends DeviceRealtime
{
    public long controllerDateTime = 0;
    public List<M_ControllerRealtimeSubcontroller> lsubcontroller = new ArrayList<M_ControllerRealtimeSubcontroller>();
    public List<M_ControllerRealtimeGroup> lgroup = new ArrayList<M_ControllerRealtimeGroup>();
    public List<M_ControllerRealtimePresenceDetector> lpresence = new ArrayList<M_ControllerRealtimePresenceDetector>();
    public List<M_ControllerRealtimeCountingDetector> lcounting = new ArrayList<M_ControllerRealtimeCountingDetector>();
}
