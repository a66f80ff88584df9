package art.library.model.devices.colors.controller.M.configuration;

/**
 * Stand-in for the framework's intergreen: the transition from one stable phase to another.
 */
public class M_Intergreen
{
    public int number = 0;
    public int origin = 0;
    public int destination = 0;
}
