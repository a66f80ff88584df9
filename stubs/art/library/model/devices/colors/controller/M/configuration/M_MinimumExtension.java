package art.library.model.devices.colors.controller.M.configuration;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the framework's numbered table of minimum times (seconds), one per phase of the
 * structure in order.
 */
public class M_MinimumExtension
{
    public int number = 0;
    public List<Integer> lMinimum = new ArrayList<Integer>();
}
