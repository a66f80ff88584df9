package art.servers.controller;

/**
 * Stand-in for the framework's worker thread: run loops until exit is set by close.
 */
public class Controller extends Thread
{
    public volatile boolean exit = false;

    public void close()
    {
        exit = true;
        interrupt();
    }
}
