package art.library.utils.synchro;

/**
 * Stand-in for the framework's read/write lock. It is not bound to a thread: a write lock taken by
 * one thread may be released by another, which M_Request relies on to hand a reply over.
 */
public class Mutex
{
    private int readers = 0;
    private boolean writer = false;

    public synchronized boolean lockWrite() throws InterruptedException
    {
        return lockWrite(0);
    }

    /** Waits at most timeout milliseconds (0 waits for ever); returns false when it gave up. */
    public synchronized boolean lockWrite(long timeout) throws InterruptedException
    {
        long end = System.currentTimeMillis() + timeout;
        while (writer || readers > 0)
        {
            long wait = end - System.currentTimeMillis();
            if (timeout > 0 && wait <= 0) return false;
            wait(timeout > 0 ? wait : 0);
        }
        writer = true;
        return true;
    }

    public synchronized void releaseWrite()
    {
        writer = false;
        notifyAll();
    }

    public synchronized void lockRead() throws InterruptedException
    {
        while (writer) wait();
        readers++;
    }

    public synchronized void releaseRead()
    {
        if (readers > 0) readers--;
        notifyAll();
    }
}
