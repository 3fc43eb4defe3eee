/*
 * Backs the Tree abstraction with Vectors. The tree keeps its roots in a Vector that is created on
 * the first addRoot. makeTreeNode returns either a leaf, which refuses children, or a non-leaf,
 * which creates its own child Vector on the first addChild. Both node kinds keep their data in a
 * shared base class. Before anything is added, counts report 0 and enumerations are null; index
 * lookups give null when out of range. Roots and children keep insertion order.
 */
package milator.util;

import java.util.Enumeration;
import java.util.Vector;

/*
 * Implementation of Tree and TreeNode defined in Tree.
 * 
 * 
 */
class TreeImpl extends Tree {

	//all the root nodes
	private Vector _rootV = null;

	public TreeImpl() {
	}

	public void addRoot(TreeNode tn) {
		if (_rootV == null)
			_rootV = new Vector();
		_rootV.addElement(tn);
	}

	public TreeNode makeTreeNode(boolean isLeaf) {
		TreeNode retVal = null;
		if (isLeaf)
			retVal = new TreeNodeLeaf();
		else
			retVal = new TreeNodeNonLeaf();
		return retVal;
	}

	public Enumeration getRootVI() {
		return _rootV != null ? _rootV.elements() : null;
	}

	public int getNumRoots() {
		return _rootV != null ? _rootV.size() : 0;
	}

	public TreeNode getRootAt(int pos) {
		// A negative position, or one at or past the count, gives null instead of the Vector's
		// exception.
		return (_rootV != null && pos >= 0 && pos < getNumRoots()) ? (TreeNode) _rootV.elementAt(pos) : null;
	}

	private static class TreeNodeCommon {
		private Object _data = null;

		public TreeNodeCommon() {
		}

		public void setData(Object data) {
			_data = data;
		}

		public Object getData() {
			return _data;
		}
	}

	/**				
	 * 
	 * A Node with no children
	 * 
	 */				
	private static class TreeNodeLeaf extends TreeNodeCommon implements TreeNode {

		public TreeNodeLeaf() {
		}

		/* getter/setters for children/data */
		public Enumeration getChildrenVI() {
			return null;
		}

		public void addChild(TreeNode childTN) throws IllegalStateException {
			// Adding to a leaf always fails, so a node that will have children must be made with
			// makeTreeNode(false).
			throw new IllegalStateException("TreeNodeLeaf.addChild should not be called.");
		}

		public TreeNode getChildAt(int pos) {
			return null;
		}

		public int getNumChildren() {
			return 0;
		}

		public boolean isLeaf() {
			return true;
		}

	}

	/*
	 * A TreeNode with children
	 */
	private static class TreeNodeNonLeaf extends TreeNodeCommon implements TreeNode {

		//All the children of this node
		private Vector _childrenV = null;

		public TreeNodeNonLeaf() {
		}

		/* getter/setters for children */
		public Enumeration getChildrenVI() {
			return _childrenV != null ? _childrenV.elements() : null;
		}

		public void addChild(TreeNode childTN) throws IllegalStateException {
			if (_childrenV == null)
				_childrenV = new Vector();
			_childrenV.addElement(childTN);
		}

		public TreeNode getChildAt(int pos) {
			return (_childrenV != null && pos >= 0 && pos < _childrenV.size()) ? (TreeNode) _childrenV.elementAt(pos) : null;
		}

		public int getNumChildren() {
			return _childrenV != null ? _childrenV.size() : 0;
		}

		public boolean isLeaf() {
			return false;
		}

	}

}
