/*
 * Parses a catalog XML file into a Vector of CatalogEntry objects and reports success or failure
 * to a CatalogFileLoadListener. run calls populateFromDisk, which fills _vec or _errorMessage, and
 * then notifies the listener unless cancel was called first. Cancelling does not stop the parse;
 * it only suppresses the callback.
 */
package milator.storage;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import milator.util.Cancellable;
import milator.util.FileUtil;

public class CatalogFileLoadWorker implements Runnable, Cancellable {
	private static String ITEM_TAG = "item";
	private static String SKU_ATTR = "sku";
	private static String MANAGED_ATTR = "managed";
	/**
	 * Only "1" and "0" are recognised; any other value of the managed attribute leaves the default
	 * MANAGED.
	 */
	private static String IS_MANAGED_ATTR_VALUE = "1";
	private static String ISNOT_MANAGED_ATTR_VALUE = "0";
	
	private String _fileName;
	private CatalogFileLoadListener _listener;
	private Vector _vec;
	private String _errorMessage;
	private boolean _cancelled;
	
	public CatalogFileLoadWorker(String fileName, CatalogFileLoadListener listener) {
		_fileName = fileName;
		_listener = listener;
		_vec = null;
		_errorMessage = "";
		_cancelled = false;
	}
	
	public void cancel() {
		_cancelled = true;
	}
	
	private boolean getCancelled() {
		return _cancelled;
	}
	
	public void run() {
		boolean succeeded = populateFromDisk(_fileName);
		if (succeeded) {
			if (! getCancelled() && _listener != null) {
				_listener.catalogFileLoaded(true, _vec, "");
			}
		}
		else {
			if (! getCancelled() && _listener != null) {
				_listener.catalogFileLoaded(false, null, _errorMessage);
			}
		}
	}
	
	/**
	 * Returns true after reading every item element into _vec, or false with _errorMessage set
	 * when the file is missing or reading or parsing throws.
	 */
	public boolean populateFromDisk(String resortFileUrl) {
		long starttime = System.currentTimeMillis();
		
		boolean fileExists = FileUtil.exists(resortFileUrl);
		if (fileExists) {
			try {
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				// External entity resolution is turned off where the parser supports it; a parser
				// that rejects these features is still used, with its defaults.
				try {
					factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
					factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				}
				catch (Exception e) {
					//Parser does not support these features
				}
				DocumentBuilder builder = factory.newDocumentBuilder();
				// The whole file is read into memory before parsing.
				InputStream inputStream = new ByteArrayInputStream(
						FileUtil.readBytesFromFile(resortFileUrl));
				Document document = builder.parse(inputStream);
				
				_vec = new Vector();
				Element rootElement = document.getDocumentElement();
				rootElement.normalize();
				// getElementsByTagName searches all descendants, so item elements at any depth are
				// collected, in document order.
				NodeList countryList = rootElement.getElementsByTagName(ITEM_TAG);
				int numCountries = countryList.getLength();
				for (int jj = 0; jj < numCountries; jj ++) {
					Node countryNode = countryList.item(jj);
					if (countryNode.getNodeType() == Node.ELEMENT_NODE) {
						Element countryElem = (Element) countryNode;
						
						String sku = countryElem.getAttribute(SKU_ATTR);
						// Per DOM, a missing attribute yields an empty string, so an item without
						// a managed attribute counts as MANAGED.
						String managedStr = countryElem.getAttribute(MANAGED_ATTR);
						CatalogEntry.Managed managed = CatalogEntry.Managed.MANAGED;
						if (managedStr != null) {
							if (managedStr.equals(IS_MANAGED_ATTR_VALUE)) {
								managed = CatalogEntry.Managed.MANAGED;
							}
							else if (managedStr.equals(ISNOT_MANAGED_ATTR_VALUE)) {
								managed = CatalogEntry.Managed.UNMANAGED;
							}
						}
						// The display name is the first child's value: the text of <item
						// sku="a">Name</item> gives "Name", while an item whose first child is an
						// element gets a null name.
						Node firstChild = countryElem.getFirstChild();
						String displayName = "";
						if (firstChild != null) {
							displayName = firstChild.getNodeValue();
						}
						CatalogEntry centry = new CatalogEntry(sku, displayName, managed);
						_vec.addElement(centry);
					}
				}
				long endtime = System.currentTimeMillis();
				System.out.println("Time taken = " + (endtime - starttime));
				return true;
			}
			catch (Exception ex) {
				_errorMessage = "Error occured while parsing the catalog list file." + 
						ex.toString();
			}
		}
		else {
			_errorMessage = "File does not exist:" + _fileName;
		}
		return false;
	}
}
