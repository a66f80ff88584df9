package art.library.model.devices.colors.controller.M.configuration;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the framework's times (seconds) of the steps of one intergreen.
 */
public class M_IntergreenPositionTimes
{
    public int intergreen = 0;
    public List<Integer> times = new ArrayList<Integer>();
}
