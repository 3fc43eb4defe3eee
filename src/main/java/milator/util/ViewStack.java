package milator.util;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Class to maintain navigation between views
 */
public class ViewStack
{
	private Vector _vec;
	
	public ViewStack() {
	_vec = new Vector();
	}
	
	/**
	 * If viewIndex is already on the stack, everything above it is popped into viewsPopped, top
	 * first, and nothing is pushed. With 1 2 3 and a push of 1, viewsPopped becomes 3, 2. An index
	 * of -1 is never pushed. viewsPopped must not be null and is always cleared first.
	 */
	public void pushNewView(int viewIndex, Vector viewsPopped) {
		// viewsPopped holds the popped views within the pushed view index - applicable when
		// currently viewstack is: 1 2 3, and pushNewView is called with 1
		viewsPopped.removeAllElements();
		Enumeration iter = _vec.elements();
		int currIndex = 0;
		boolean found = false;
		while (iter.hasMoreElements()) {
			Integer integ = (Integer)iter.nextElement();
			if (integ.intValue() == viewIndex) {
				found = true;
				break;
			}
			currIndex++;
		}
		if (found) {
			// pop to this view
			int numToPop = _vec.size()-currIndex-1;
			for (int ii=0; ii<numToPop; ii++) {
				Object obj = pop();
				if (obj != null) {
					viewsPopped.addElement(obj);
				}
			}
		} else {
			if (viewIndex != -1) {
				_vec.addElement(new Integer(viewIndex));
			}
		}
	}
	
	/**
	 * Returns null on an empty stack instead of throwing.
	 */
	public Object pop() {
	int sz = _vec.size();
	Object o;
	if (sz > 0) {
		o = _vec.elementAt(sz-1);
		_vec.removeElementAt(sz-1);
	}
	else   {
		o = null;
	}
	return o;
	}
	
	public Object peek() {
	int sz = _vec.size();
	return ((sz > 0) ? _vec.elementAt(sz-1) : null);
	}
	
	public boolean empty() {
	int sz = _vec.size();
	return sz == 0;
	}
	
	public int size() {
	return _vec.size();
	}

}
