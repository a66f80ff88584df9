package art.library.model.devices.colors.controller.M.status;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the framework's alarm status of one group.
 */
public class M_ControllerStatusGroup
{
    public int number = 0;
    public int redOutputBlown = 0;
    public int yellowOutputBlown = 0;
    public int greenOutputBlown = 0;
    public int redOutputDamaged = 0;
    public int yellowOutputDamaged = 0;
    public int greenOutputDamaged = 0;
    public List<Integer> lincompatibility = new ArrayList<Integer>();
}
