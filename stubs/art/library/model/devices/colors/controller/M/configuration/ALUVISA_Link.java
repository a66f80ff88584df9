package art.library.model.devices.colors.controller.M.configuration;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the framework's link between two phases of a plan, with one step per time of
 * its intergreen.
 */
public class ALUVISA_Link
{
    public int origin = 0;
    public int destination = 0;
    public List<ALUVISA_Phase> lTransition = new ArrayList<ALUVISA_Phase>();
}
