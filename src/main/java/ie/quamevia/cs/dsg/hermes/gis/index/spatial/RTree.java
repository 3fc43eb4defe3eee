/*
 * R-tree over IndexEntry bounds, with nodes held by a PageStore. The public search, insert and
 * delete methods take a shared or exclusive lock from the store and release it in a finally block,
 * and private methods do the work. Search descends from the root into each child whose entry
 * bounds intersect the query and collects matching leaf entries. Insert places an entry in a leaf,
 * then adjustTree walks up, refreshes parent bounds and carries splits upward, adding a new root
 * when the old one splits. Delete finds the leaf with equal bounds, removes the entry, condenses
 * the tree and reinserts entries from removed nodes. close sets the store to null, after which
 * checkOpen makes the guarded methods throw.
 */
package ie.quamevia.cs.dsg.hermes.gis.index.spatial;

import ie.quamevia.cs.dsg.hermes.gis.MobileGIS;
import ie.quamevia.cs.dsg.hermes.gis.asynch.Lock;
import ie.quamevia.cs.dsg.hermes.gis.asynch.LockTimeoutException;
import ie.quamevia.cs.dsg.hermes.gis.geometry.Rectangle;
import ie.quamevia.cs.dsg.hermes.gis.geometry.Shape;
import ie.quamevia.cs.dsg.hermes.gis.geometry.ShapeList;
import ie.quamevia.cs.dsg.hermes.gis.index.IndexEntry;
import ie.quamevia.cs.dsg.hermes.gis.io.ShapeRecord;
import ie.quamevia.cs.dsg.hermes.gis.tools.benchmark.IOAccounting;

import java.util.Enumeration;
import java.util.Vector;

public class RTree implements IOAccounting {
    public static final String NODE_SPLIT_PROPERTY = "index.spatial.rtree.nodesplit";
    public static final String SPLIT_LINEAR = "Linear";
    public static final String SPLIT_QUADRATIC = "Quadratic";

    /**
     * Becomes null after close; checkOpen tests this field.
     */
    protected PageStore store;
    private String nodeSplitAlgorithm;
    /**
     * Node capacity bounds come from the properties; a node with more than maxNodeEntries entries
     * is split.
     */
    private int minNodeEntries;
    private int maxNodeEntries;

    public RTree(PageStore store) {
        this.store = store;
        nodeSplitAlgorithm = MobileGIS.getProperties().getProperty(NODE_SPLIT_PROPERTY);
        minNodeEntries = Integer.parseInt(MobileGIS.getProperties().getProperty("index.spatial.rtree.minnodecapacity"));
        maxNodeEntries = Integer.parseInt(MobileGIS.getProperties().getProperty("index.spatial.rtree.maxnodecapacity"));
        // Integer division applies here: with max 9, max/2 is 4, so min must be 3 or less. A bad
        // pair is only logged, and the tree is still built.
        if (minNodeEntries >= maxNodeEntries / 2) {
            MobileGIS.log.error("RTree Entries per Node parameters are incorrect.", this);
        }
        if (MobileGIS.DEBUG) {
            MobileGIS.log.debug("RTree() Loading Node Splitting Algorithm: " + nodeSplitAlgorithm + ", Min Node Entries: "
                    + minNodeEntries + ", Max Node Entries: " + maxNodeEntries, this);
        }
    }

    /**
     * The bounds of this Tree. An MBR encapsulating all data in the tree.
     * This is the same as the bounds of the root node.
     * Returns null if the tree is empty!
     *
     * @return Rectangle
     */
    public Rectangle getBounds() throws TreeException {
        checkOpen();
        TreeNode root = store.getRoot();
        return root == null ? null : root.getBounds();
    }

    /**
     * Search with shared (read) lock.
     */
    public ShapeList search(Rectangle query) throws TreeException, LockTimeoutException {
        // Shared lock, so several searches can run together while writers wait for the exclusive
        // lock.
        Lock lock = store.getReadLock();
        ShapeList ret;
        try {
            ret = search(query, lock);
        } finally {
            store.releaseLock(lock);
        }
        return ret;
    }

    /**
     * Search the RTree
     * @param query
     * @return List containing the Objects selected by the queryBox.
     */
    private ShapeList search(Rectangle query, Lock lock) throws TreeException, LockTimeoutException {
        checkOpen();
        ShapeList matches = new ShapeList(50, false);
        TreeNode root = store.getRoot();
        // A null root (empty tree) yields no matches.
        if (root != null) {
            searchNode(query, root, matches);
        }
        return matches;
    }

    private void searchNode(Rectangle query, TreeNode node, ShapeList matches) throws TreeException {
        // Depth-first: every entry whose bounds intersect the query is followed, so overlapping
        // siblings can all be visited.
        for (int i = 0; i < node.getEntriesCount(); i++) {
            IndexEntry entry = node.getEntry(i);
            if (entry.bounds.intersects(query)) {
                if (node.isLeaf()) {
                    // A leaf hit is added only while matches.count is below the length of
                    // matches.data; once it is full, further hits are skipped.
                    if (matches.count < matches.data.length) {
                        matches.addElement(new ShapeRecord(entry));
                    }
                } else {
                    searchNode(query, store.getNode(entry, node), matches);
                }
            }
        }
    }

    public void insert(IndexEntry entry) throws TreeException, LockTimeoutException {
        // Exclusive lock, held across the whole descent, split and upward adjustment.
        Lock lock = store.getWriteLock();
        try {
            insert(lock, entry);
        } finally {
            store.releaseLock(lock);
        }
    }

    private void insert(Lock lock, IndexEntry entry) throws TreeException {

        checkOpen();
        TreeNode leaf = chooseLeaf(store.getRoot(), entry);
        leaf.addEntry(entry);
        // Example: with maxNodeEntries 8, a leaf holding 8 entries reaches 9 after addEntry, so it
        // is split and adjustTree gets both halves.
        if (leaf.getEntriesCount() <= maxNodeEntries) {
            // The leaf is saved here because adjustTree saves only the parents it touches, not the
            // starting node.
            leaf.save();
            adjustTree(leaf, null);
        } else {
            TreeNode[] split = splitNode(leaf);
            adjustTree(split[0], split[1]);
        }
    }

    /**
     * Not implemented; always throws.
     */
    private TreeNode chooseLeaf(TreeNode node, IndexEntry newEntry) throws TreeException {
        throw new TreeException("Not Supported yet");
    }

    /**
     * Not implemented; always throws.
     */
    private TreeNode[] splitNode(TreeNode node) throws TreeException {
        throw new TreeException("Not Supported yet");
    }

    /**
     * Picks the pair whose shared rectangle wastes the most area (union area minus both areas).
     * Example: unit squares at x 0..1 and 2..3 on the same row give a union of 3, so 3-1-1 = 1.
     * With fewer than two entries both slots stay null.
     */
    private IndexEntry[] quadraticPickSeeds(IndexEntry[] entries) {
        IndexEntry[] ret = new IndexEntry[2];
        // Starting at negative infinity means the first pair is always taken, even when overlap
        // makes every difference negative.
        double choosedD = Double.NEGATIVE_INFINITY;
        for (int i = 0; i < entries.length - 1; i++) {
            for (int j = i + 1; j < entries.length; j++) {
                // union of just this pair
                Rectangle env = new Rectangle(entries[i].bounds.getLatLonPoints());
                env.union(entries[j].bounds);
                double actualD = getAreaDifference(env, entries[i], entries[j]);
                if (actualD > choosedD) {
                    choosedD = actualD;
                    ret[0] = entries[i];
                    ret[1] = entries[j];
                }
            }
        }
        return ret;
    }

    /**
     * Picks the pair with the greatest Shape.getMinimumDistance between their bounds; ties keep
     * the earlier pair because the test is strictly greater.
     */
    private IndexEntry[] linearPickSeeds(IndexEntry[] entries) {
        IndexEntry[] ret = new IndexEntry[2];
        double choosedD = Double.NEGATIVE_INFINITY;
        for (int i = 0; i < entries.length - 1; i++) {
            for (int j = i + 1; j < entries.length; j++) {
                double actualD = Shape.getMinimumDistance(entries[i].bounds, entries[j].bounds);
                if (actualD > choosedD) {
                    choosedD = actualD;
                    ret[0] = entries[i];
                    ret[1] = entries[j];
                }
            }
        }
        return ret;
    }

    /**
     * Returns the entry whose area increase differs most between the two groups, i.e. the one with
     * the strongest preference for one group; an empty vector returns null.
     */
    private IndexEntry quadraticPickNext(TreeNode[] nodes, Vector entries) {
        IndexEntry ret = null;
        double[] d = new double[]{0, 0};
        double maxDiff = Double.NEGATIVE_INFINITY;
        for (int i = 0; i < entries.size(); i++) {
            Rectangle e = ((IndexEntry) entries.elementAt(i)).bounds;
            d[0] = getAreaIncrease(nodes[0].getBounds(), e);
            d[1] = getAreaIncrease(nodes[1].getBounds(), e);
            double diff = Math.abs(d[0] - d[1]);
            if (diff > maxDiff) {
                maxDiff = diff;
                ret = ((IndexEntry) entries.elementAt(i));
            }
        }
        return ret;
    }

    /**
     * Takes the middle element: size 5 gives (int)2.5 = 2, and size 1 gives index 0. An empty
     * vector makes elementAt throw ArrayIndexOutOfBoundsException.
     */
    private IndexEntry linearPickNext(TreeNode[] nodes, Vector entries) {
        IndexEntry entry;
        if (entries.size() == 1) {
            entry = ((IndexEntry) entries.elementAt(0));
            return entry;
        } else {
            int i = (int) (0.5 * entries.size());
            entry = ((IndexEntry) entries.elementAt(i));
            return entry;
        }
    }

    /**
     * Ascend from a leaf node L to the root, adjusting covering rectangles and propagating node splits as necessary.
     * <pre>
     *     N=L;
     *     if L was split previously, set NN to be the resulting second node.
     *     for all levhels on the Node but the Root {
     *       P=the parent of N;
     *       Adjust EntryN's rectangle in P
     *       if NN != null
     *         Ei= entry in P which points to NN
     *         if P has room for Ei {
     *           add Ei to P
     *           set NN = null;
     *         } else
     *           split P (LinearSplit/QuadraticSplit)
     *           Nn=the newly created node;
     *       Ni=P;
     *     }
     *     if NN != null create a new root with children N and NN;
     * </pre>
     */
    private void adjustTree(TreeNode node1, TreeNode node2) throws TreeException {
        // n is the node being ascended and nn is its split sibling, or null when no split is
        // pending.
        TreeNode n = node1;
        TreeNode nn = node2;
        whileloop:
        while (!n.equals(store.getRoot())) {
            TreeNode p = n.getParent();
            IndexEntry e = p.getEntry(n);
            // The parent's entry for n is given n's current bounds, so shrinking or growth moves
            // up one level per iteration.
            e.setBounds(new Rectangle(n.getBounds().getLatLonPoints()));
            if (nn != null) {
                IndexEntry e2 = store.createEntryPointingNode(nn);
                p.addEntry(e2);
                // The parent overflowed on the extra entry: its two halves become the new n and
                // nn, and the loop restarts from them.
                if (p.getEntriesCount() > maxNodeEntries) {
                    TreeNode[] split = splitNode(p);
                    n = split[0];
                    nn = split[1];
                    // Skips n = p, because split[0] already replaces p as the node to ascend from.
                    continue whileloop;
                } else {
                    p.save();
                    nn = null;
                }
            } else {
                p.save();
            }
            n = p;
        }
        // The split reached the top, so a new non-leaf root gets one entry per half. Both halves
        // are reparented and saved after the root is set.
        if (nn != null) {
            TreeNode newRoot = store.getEmptyNode(false);
            IndexEntry e = store.createEntryPointingNode(n);
            newRoot.addEntry(e);
            e = store.createEntryPointingNode(nn);
            newRoot.addEntry(e);
            newRoot.save();
            store.setRoot(newRoot);
            n.setParent(newRoot);
            nn.setParent(newRoot);
            n.save();
            nn.save();
        } else {
            // n equals the current root here, so the root is set again to the same node.
            store.setRoot(n);
        }
    }

    /**
     * Searches for env then if found it sends it for deletion.
     * @param env the Rectangle to be deleted.
     * @throws TreeException if env not found
     */
    public void delete(Rectangle env) throws TreeException, LockTimeoutException {
        // Checked before locking, so a closed tree throws without touching the lock manager.
        checkOpen();
        Lock lock = store.getWriteLock();
        try {
            // findLeaf returns null when no leaf holds an entry with exactly these bounds, which
            // gives the exception below.
            TreeNode node = findLeaf(store.getRoot(), env);
            if (node == null) {
                throw new TreeException("No node found with the supplied envelope: " + env);
            }
            for (int i = 0; i < node.getEntriesCount(); i++) {
                IndexEntry e = node.getEntry(i);
                // Only the first entry with equal bounds is removed; return leaves the method, and
                // the finally block still releases the lock.
                if (e.bounds.equals(env)) {
                    doDelete(lock, node, e);
                    return;
                }
            }
        } finally {
            store.releaseLock(lock);
        }
    }

    /**
     * Invoked by delete(). Do not call externally.
     * @param node
     * @param entry
     * @see #delete(Rectangle)
     */
    private void doDelete(Lock lock, TreeNode node, IndexEntry entry) throws TreeException {
        // The leaf is saved before condenseTree so that the condensing step reads its reduced
        // contents.
        node.removeEntry(entry);
        node.save();
        Vector toRemove = condenseTree(node);
        //get the root
        TreeNode root = store.getRoot();
        //if the root has only one elem, and its not a leaf then make this its
        //new root
        if (root.getEntriesCount() == 1 && !root.isLeaf()) {
            root = store.getNode(root.getEntry(0), root);
            store.setRoot(root);
        }
        //get all entries contained in these nodes
        Vector entries = new Vector();
        Enumeration iter = toRemove.elements();
        while (iter.hasMoreElements()) {
            free((TreeNode) iter.nextElement(), entries);
        }
        Enumeration ee = entries.elements();
        while (ee.hasMoreElements()) {
            IndexEntry e = (IndexEntry) ee.nextElement();
            // Reinserts through the private insert with the exclusive lock delete already holds,
            // so no second lock is requested.
            insert(lock, e); //will add the entry as if it were a new one
        }

    }

    private void free(TreeNode node, Vector entries) throws TreeException {
        throw new TreeException("Free not implemented");
    }

    public void close() throws TreeException {
        if (store != null) {
            store.close();
        }
        store = null;
    }

    private void checkOpen() throws TreeException {
        if (store == null) {
            throw new TreeException("The index is closed!");
        }
    }

    /**
     * Depth-first search that enters only children whose bounds contain the envelope and matches
     * leaf entries by exact bounds equality; it returns null if no leaf matches.
     */
    private TreeNode findLeaf(TreeNode node, Rectangle envelope) throws TreeException {
        TreeNode ret = null;
        for (int i = 0; i < node.getEntriesCount(); i++) {
            IndexEntry entry = node.getEntry(i);
            if (node.isLeaf()) {
                if (entry.bounds.equals(envelope)) {
                    ret = node;
                }
            } else {
                if (entry.bounds.contains(envelope)) {
                    ret = findLeaf(store.getNode(entry, node), envelope);
                }
            }
            // Stops at the first leaf found; a null result from one child lets the loop try the
            // next sibling.
            if (ret != null && ret.isLeaf()) {
                break;
            }
        }

        return ret;
    }

    /**
     * Not implemented; always throws.
     */
    private Vector condenseTree(TreeNode node) throws TreeException {

        throw new TreeException("condenseTree not implemented");
    }

    /**
     * Area growth of orig when it is stretched to cover add. Example: orig 2x2 (area 4) and a unit
     * square just beside it give a 3x2 union, so the result is 6-4 = 2.
     */
    private double getAreaIncrease(Rectangle orig, Rectangle add) {
        Rectangle c = new Rectangle(add.getLatLonPoints());
        c.union(orig);
        return c.getArea() - orig.getArea();
    }

    /**
     * Area of env not covered by either entry; overlap between the two entries can make it
     * negative.
     */
    private double getAreaDifference(Rectangle env, IndexEntry e1, IndexEntry e2) {
        return env.getArea() - e1.bounds.getArea() - e2.bounds.getArea();
    }

    /**
     * Returns the nodes of this tree in string form.
     */
    public String toString() {
        String ret = null;
        TreeNode root = store.getRoot();
        try {
            ret = dump(root, 0);
        } catch (TreeException e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Recurses through all nodes of the tree.
     */
    public void recurseall() {
        try {
            TreeNode root = store.getRoot();
            if (root != null) {
                recurseall(root);
            }
        } catch (TreeException e) {
            e.printStackTrace();
        }

    }

    public void recurseall(TreeNode node) throws TreeException {
        for (int i = 0; i < node.getEntriesCount(); i++) {
            node.getEntry(i);
            if (!node.isLeaf()) {
                recurseall(store.getNode(node.getEntry(i), node));
            }
        }
    }

    /**
     * The node's bounds print at indent tabs and its entries at one more tab; children recurse
     * with indent + 1, so each level nests one tab deeper.
     */
    private String dump(TreeNode node, int indent) throws TreeException {
        StringBuffer spc = new StringBuffer();
        for (int i = 0; i < indent; i++) {
            spc.append("\t");
        }
        StringBuffer ret = new StringBuffer();
        ret.append(spc);
        ret.append("Node: ").append(node.getBounds());
        ret.append(System.getProperty("line.separator"));
        spc.append("\t");
        for (int i = 0; i < node.getEntriesCount(); i++) {
            ret.append(spc).append(node.getEntry(i)).append(System.getProperty("line.separator"));
            if (!node.isLeaf()) {
                ret.append(dump(store.getNode(node.getEntry(i), node), indent + 1));
            }
        }
        return ret.toString();
    }

    /**
     * Byte counters come from the store, so they include every node load and save it performs.
     */
    public int getBytesWritten() {
        return store.getBytesWritten();
    }

    public int getBytesRead() {
        return store.getBytesRead();
    }
}
