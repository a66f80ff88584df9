package art.library.gui;

/**
 * Stand-in for the framework's look and feel set-up: a server shows no window, so it does nothing.
 */
public class FlatGUI
{
    public static void initialise()
    {
    }
}
