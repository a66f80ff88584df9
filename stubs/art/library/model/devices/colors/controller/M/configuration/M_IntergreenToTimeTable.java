package art.library.model.devices.colors.controller.M.configuration;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the framework's table that gives each intergreen its times table.
 */
public class M_IntergreenToTimeTable
{
    public int number = 0;
    public List<M_Assignment> lAssignment = new ArrayList<M_Assignment>();
}
