package art.library.model.devices.colors.controller.M;

import art.library.model.devices.colors.controller.M.status.M_ControllerStatusGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the framework's status of an M controller: per subcontroller, the pending
 * updates asked of each one, and per group.
 */
public class M_ControllerStatus
{
    public int detectorsRealtime = 0;
    public int groupsRealtime = 0;
    public List<M_ControllerStatusSubcontroller> lsubcontroller = new ArrayList<M_ControllerStatusSubcontroller>();
    public List<M_ControllerStatusSubcontroller> lsubcontrollerUpdate = new ArrayList<M_ControllerStatusSubcontroller>();
    public List<M_ControllerStatusGroup> lgroup = new ArrayList<M_ControllerStatusGroup>();

    public M_ControllerStatusSubcontroller getStatusSubcontroller(int number)
    {
        return find(lsubcontroller, number);
    }

    public M_ControllerStatusSubcontroller getStatusSubcontrollerUpdate(int number)
    {
        return find(lsubcontrollerUpdate, number);
    }

    private static M_ControllerStatusSubcontroller find(List<M_ControllerStatusSubcontroller> list, int number)
    {
        for (M_ControllerStatusSubcontroller status : list)
        {
            if (status.number == number) return status;
        }
        return null;
    }
}
