/*
 * Keeps a node's entries, leaf flag and parent link in memory; subclasses find the entry pointing
 * to a child and write the node out with save. getBounds folds the entries' boxes into one.
 */
package ie.quamevia.cs.dsg.hermes.gis.index.spatial;

import ie.quamevia.cs.dsg.hermes.gis.geometry.Rectangle;
import ie.quamevia.cs.dsg.hermes.gis.index.IndexEntry;

import java.util.Vector;

/**
 * One page of an R-tree: leaf entries point to records, inner entries to child nodes. The
 * PageStore that made the node knows where it lives and how to save it.
 */
public abstract class TreeNode {

    protected Vector entries = new Vector();
    protected boolean leaf;
    /**
     * Not touched by addEntry or removeEntry; callers set it with setParent.
     */
    protected TreeNode parent;

    public TreeNode(boolean leaf) {
        this.leaf = leaf;
    }

    /**
     * A new box covering all entries, or Rectangle.EMPTY for a node without entries.
     */
    public Rectangle getBounds() {
        if (entries.isEmpty()) {
            return Rectangle.EMPTY;
        }
        // The first box is copied before union grows it, so no entry's own bounds change.
        Rectangle bounds = new Rectangle(getEntry(0).bounds.getLatLonPoints());
        for (int i = 1; i < entries.size(); i++) {
            bounds.union(getEntry(i).bounds);
        }
        return bounds;
    }

    public int getEntriesCount() {
        return entries.size();
    }

    public IndexEntry getEntry(int index) {
        return (IndexEntry) entries.elementAt(index);
    }

    /**
     * The entry of this node that points to child, or null.
     */
    public abstract IndexEntry getEntry(TreeNode child);

    public boolean isLeaf() {
        return leaf;
    }

    public void addEntry(IndexEntry entry) {
        entries.addElement(entry);
    }

    public void removeEntry(IndexEntry entry) {
        // Removes the first entry equal to the argument; nothing happens when none matches.
        entries.removeElement(entry);
    }

    /**
     * Writes the node to its page.
     */
    public abstract void save() throws TreeException;

    public TreeNode getParent() {
        return parent;
    }

    public void setParent(TreeNode parent) {
        this.parent = parent;
    }
}
