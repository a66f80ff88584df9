package art.library.model.devices.colors.controller.M.configuration;

/**
 * Stand-in for the framework's assignment of a times table to an intergreen.
 */
public class M_Assignment
{
    public int intergreen = 0;
    public int timetable = 0;
}
