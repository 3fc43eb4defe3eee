/*
 * Keeps a count of shared holders and one exclusive flag under this object's monitor; acquirers
 * wait on it and release wakes them all to recheck. A lock is only a token carrying its type, so
 * any thread may release it.
 */
package ie.quamevia.cs.dsg.hermes.gis.asynch;

/**
 * Reader/writer lock, not bound to a thread: any number of shared locks, or one exclusive lock.
 * A caller that cannot get its lock within TIMEOUT milliseconds gets a LockTimeoutException.
 */
public class LockManager {

    public static final long TIMEOUT = 10000;

    private int readers = 0;
    private boolean writer = false;

    /**
     * Waits while a writer or any reader holds a lock.
     */
    public synchronized Lock aquireExclusive() throws LockTimeoutException {
        // The deadline is fixed once, so repeated wake-ups never stretch the total wait past
        // TIMEOUT.
        long deadline = System.currentTimeMillis() + TIMEOUT;
        while (writer || readers > 0) {
            waitUntil(deadline);
        }
        writer = true;
        return new SimpleLock(Lock.EXCLUSIVE);
    }

    /**
     * Waits only while a writer holds the lock.
     */
    public synchronized Lock aquireShared() throws LockTimeoutException {
        long deadline = System.currentTimeMillis() + TIMEOUT;
        while (writer) {
            waitUntil(deadline);
        }
        readers++;
        return new SimpleLock(Lock.SHARED);
    }

    public synchronized void release(Lock lock) {
        if (lock.getType() == Lock.EXCLUSIVE) {
            writer = false;
        } else if (readers > 0) {
            readers--;
        }
        // Wakes every waiter, since a shared or an exclusive caller may now proceed.
        notifyAll();
    }

    private void waitUntil(long deadline) throws LockTimeoutException {
        long left = deadline - System.currentTimeMillis();
        if (left <= 0) {
            throw new LockTimeoutException("Timed out waiting for a lock");
        }
        try {
            wait(left);
        } catch (InterruptedException e) {
            // An interrupt is reported as a timeout too.
            throw new LockTimeoutException(e);
        }
    }

    private static class SimpleLock implements Lock {
        private final short type;

        SimpleLock(short type) {
            this.type = type;
        }

        public short getType() {
            return type;
        }
    }
}
