package art.library.gui.flat;

/**
 * Stand-in for the framework's dialog: on a server it prints its title and message.
 */
public class FlatDialog
{
    public static void showDialog(Object parent, String title, String message, boolean modal, byte type)
    {
        System.err.println(title + ": " + message);
    }
}
