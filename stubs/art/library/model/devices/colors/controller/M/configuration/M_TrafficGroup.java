package art.library.model.devices.colors.controller.M.configuration;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the framework's traffic group (signal head) and the groups it conflicts with.
 */
public class M_TrafficGroup
{
    public int number = 0;
    public List<Integer> lincompatibility = new ArrayList<Integer>();
}
