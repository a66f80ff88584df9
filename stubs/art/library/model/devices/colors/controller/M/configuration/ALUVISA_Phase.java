package art.library.model.devices.colors.controller.M.configuration;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the framework's phase of a worked-out plan: its number, time (seconds) and the
 * groups green in it.
 */
public class ALUVISA_Phase
{
    public int number = 0;
    public int maximumTime = 0;
    public List<Integer> lgroup = new ArrayList<Integer>();
}
