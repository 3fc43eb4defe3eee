package milator.util;

import java.util.Enumeration;

/**
 * Implements the usual Tree data structure. A Tree can have any number of root
 * nodes. A TreeNode may or may not have any children.
 * 
 * <p>
 * Initially, in this class we are not supposing to add/remove children/root
 * nodes in random order, only adding in the order is supported. This class can
 * be extended to support interspersing of adds/removes of nodes.
 * </p>
 * 
 * 
 * 
 */
public abstract class Tree {

	/**
	 * Roots are only appended, and positions are the order of insertion.
	 */
	abstract public void addRoot(TreeNode tn);

	/**
	 * Returns null, not an empty enumeration, when there are no roots or children.
	 */
	abstract public Enumeration getRootVI();
	abstract public int getNumRoots();
	abstract public TreeNode getRootAt(int pos);
	abstract public TreeNode makeTreeNode(boolean isLeaf);

	/**************************************************/
	public static Tree makeNewTree() {
		Tree retVal = new TreeImpl();
		return retVal;
	}
	/**************************************************/

	public interface TreeNode {
		public void setData(Object data);
		public Object getData();
		

		
		
		/* getter/setter for children */
		public boolean isLeaf();
		public Enumeration getChildrenVI();
		/**
		 * Leaf nodes throw IllegalStateException, so only non-leaf nodes accept children.
		 */
		public void addChild(TreeNode childTN) throws IllegalStateException;
		public int getNumChildren(); // 0 for leaf nodes
		public TreeNode getChildAt(int pos); // ditto
		

	}
}
