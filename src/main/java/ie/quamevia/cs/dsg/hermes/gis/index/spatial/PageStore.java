/*
 * Abstract page storage behind an RTree. Subclasses supply node creation, root access, loading a
 * child node from its pointing entry, freeing and closing. The base class holds three things: a
 * LockManager that hands out shared and exclusive locks, a page size read from the properties when
 * the object is built, and a replaceable stack of free pages.
 */
package ie.quamevia.cs.dsg.hermes.gis.index.spatial;

import ie.quamevia.cs.dsg.hermes.gis.MobileGIS;
import ie.quamevia.cs.dsg.hermes.gis.asynch.Lock;
import ie.quamevia.cs.dsg.hermes.gis.asynch.LockManager;
import ie.quamevia.cs.dsg.hermes.gis.asynch.LockTimeoutException;
import ie.quamevia.cs.dsg.hermes.gis.index.IndexEntry;
import ie.quamevia.cs.dsg.hermes.gis.tools.benchmark.IOAccounting;

import java.util.Stack;

/**
 * Handles raw page storage.
 * 
 * This class also provides a LockManager (Locks) for the tree.
 */
public abstract class PageStore implements IOAccounting {
    public static final String PAGE_SIZE_PROPERTY = "index.spatial.storage.pagesize";
    private LockManager lockManager = new LockManager();
    /**
     * Read once when the object is built; Integer.parseInt throws NumberFormatException if the
     * property is absent or is not an integer.
     */
    private int pageSize = Integer.parseInt(MobileGIS.getProperties().getProperty(PAGE_SIZE_PROPERTY));
    /**
     * Raw Stack of free pages; setFreePages swaps in a different stack wholesale.
     */
    private Stack freePages = new Stack();

    public Stack getFreePages() {
        return freePages;
    }

    public void setFreePages(Stack stack) {
        freePages = stack;
    }

    public abstract TreeNode getEmptyNode(boolean isleaf);

    public abstract TreeNode getRoot();

    public abstract void setRoot(TreeNode root) throws TreeException;

    public abstract void free(TreeNode node);

    public abstract IndexEntry createEntryPointingNode(TreeNode nn);

    /**
     * Exclusive lock for writers; each Lock returned here or by getReadLock must be passed to
     * releaseLock, and LockTimeoutException is thrown if it cannot be obtained.
     */
    public Lock getWriteLock() throws LockTimeoutException {
        return lockManager.aquireExclusive();
    }

    /**
     * Loads the child node that entry points to; parent is given so the loaded node can be linked
     * to it.
     */
    public abstract TreeNode getNode(IndexEntry entry, TreeNode parent) throws TreeException;

    public Lock getReadLock() throws LockTimeoutException {
        return lockManager.aquireShared();
    }

    public void releaseLock(Lock lock) {
        lockManager.release(lock);
    }

    public int getPageSize() {
        return pageSize;
    }

    public abstract void close() throws TreeException;
}
