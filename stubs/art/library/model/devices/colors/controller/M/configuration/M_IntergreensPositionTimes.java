package art.library.model.devices.colors.controller.M.configuration;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the framework's numbered table of intergreen times.
 */
public class M_IntergreensPositionTimes
{
    public int number = 0;
    public List<M_IntergreenPositionTimes> lIntegreenTimes = new ArrayList<M_IntergreenPositionTimes>();

    public M_IntergreenPositionTimes getTimes(int intergreen)
    {
        for (M_IntergreenPositionTimes times : lIntegreenTimes) if (times.intergreen == intergreen) return times;
        return null;
    }
}
