/*
 * Loads a per-resort table of feature attributes (id, name, type, length, segment count) from an
 * encrypted file and caches the last table loaded. getFeatureAttributesTable gets the file path
 * from MapDb and uses the line-based reader for a .txt suffix, or the XML reader for any other
 * suffix. Both readers decrypt the whole file into memory, map each record's mptype and mdlayer
 * pair to a type through getFeatureType, check the record and add it, then append the reserved -2
 * entry. Either reader returns null on any failure, so one bad record discards the whole table.
 */
package milator.storage;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import milator.util.EncryptionUtil;

/** 
 * Follows singleton pattern.
 */
public class FidToName {
 	  /**
 	   * Only a path ending in exactly this suffix goes to the plain-text loader; every other path
 	   * is parsed as XML.
 	   */
 	  private static final String TXT_EXT = ".txt";

	private static FidToName _singleton = null;
	/**
	 * Resort whose table is cached; each request is compared with it to decide whether to reload.
	 */
	private String _lastResortName = null;
	/**
	 * Table for _lastResortName, or null after a failed load, which forces a reload on the next
	 * call.
	 */
	private FeatureAttributesTable _lastResortFeatureTable = null;

   /**
    * The instance is created on the first call and returned on every later call, so the cached
    * resort name and table persist across callers.
    */
   public static FidToName getInstance() {
    	if (_singleton == null) {
    		_singleton = new FidToName();
    	}	    	
    	return _singleton;
    }
  
  /**
   * Maps an mptype code to a FeatureAttributesTable type, or to -1 when mptype matches none of the
   * six codes handled. Only "0x0A" and "0x16" look at mdlayer: both test the same nine layer names
   * and fall back to BLUE_TRAIL for any other layer. For example, ("0x16", "lot_dblblck") gives
   * BLACK_TRAIL, ("0x0A", "other") gives BLUE_TRAIL, ("0x0C", anything) gives BLACK_TRAIL and
   * ("0x20", anything) gives -1. mptype must be non-null, and so must mdlayer under the two
   * layered codes, or equals throws.
   */
  private static short getFeatureType(String mptype, String mdlayer) {
    return mptype.equals("0x05") ?
	FeatureAttributesTable.LIFT
	:
	mptype.equals("0x0A") ?
	(mdlayer.equals("ltr_green") ?
	 FeatureAttributesTable.GREEN_TRAIL
	 :
	 (mdlayer.equals("ltr_blue") ?
	  FeatureAttributesTable.BLUE_TRAIL
	  :
	  (mdlayer.equals("ltr_black") ?
	   FeatureAttributesTable.BLACK_TRAIL
	   :
	   (mdlayer.equals("ltr_red") ?
	    FeatureAttributesTable.RED_TRAIL
	    :
	    (mdlayer.equals("lot_green") ?
	     FeatureAttributesTable.GREEN_TRAIL
	     :
	     (mdlayer.equals("lot_blue") ?
	      FeatureAttributesTable.BLUE_TRAIL
	      :
	      (mdlayer.equals("lot_black") ?
	       FeatureAttributesTable.BLACK_TRAIL
	       :
		(mdlayer.equals("lot_dblblck") ?
		 FeatureAttributesTable.BLACK_TRAIL
		 :
		 (mdlayer.equals("lot_red") ?
		  FeatureAttributesTable.RED_TRAIL
		  :
		  FeatureAttributesTable.BLUE_TRAIL
		  )))))))))
	  :
	  mptype.equals("0x16") ?
    	(mdlayer.equals("lot_green") ?
	 FeatureAttributesTable.GREEN_TRAIL
	 :
	 (mdlayer.equals("lot_blue") ?
	  FeatureAttributesTable.BLUE_TRAIL
	  :
	  (mdlayer.equals("lot_black") ?
	   FeatureAttributesTable.BLACK_TRAIL
	   :
	   (mdlayer.equals("lot_dblblck") ?
	    FeatureAttributesTable.BLACK_TRAIL
	    :
	    (mdlayer.equals("lot_red") ?
	     FeatureAttributesTable.RED_TRAIL
	    :
	    (mdlayer.equals("ltr_green") ?
	     FeatureAttributesTable.GREEN_TRAIL
	     :
	     (mdlayer.equals("ltr_blue") ?
	      FeatureAttributesTable.BLUE_TRAIL
	      :
	      (mdlayer.equals("ltr_black") ?
	       FeatureAttributesTable.BLACK_TRAIL
	       :
	       (mdlayer.equals("ltr_red") ?
		FeatureAttributesTable.RED_TRAIL
		:	    
		FeatureAttributesTable.BLUE_TRAIL
		  )))))))))
 	  :
	  mptype.equals("0x0B") ?
	       FeatureAttributesTable.BLUE_TRAIL
	       :
	       (
	       mptype.equals("0x10") ?
		FeatureAttributesTable.RED_TRAIL
		:
		(
		mptype.equals("0x0C") ?
		FeatureAttributesTable.BLACK_TRAIL
		:
		(short) -1
		)
	       )
    ;
  }

   /**
     * This returns null on any errors.
     * The table has an entry with Fid = -2 that is reserved for general purposed.
     */
    private FeatureAttributesTable loadFeatureAttributesFile(String fileUrl) {
        FeatureAttributesTable ht = null;
	InputStream inputStream = null;

	try {
	    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
	    DocumentBuilder builder = factory.newDocumentBuilder();
            File connection  = new File(fileUrl);
            inputStream =
		new FileInputStream(connection);

	    // The file length plus 100, truncated to int, is passed to decrypt as its size argument; a
	    // 4000-byte file passes 4100.
	    long filesize = connection.length(); 
	    byte[] plainText = EncryptionUtil.decrypt(EncryptionUtil.encryptionKey, 
						      (InputStream)inputStream, 
						      (int)(100 + filesize));
	    InputStream inputStreamClearText = new ByteArrayInputStream(plainText);

	    // The decrypted bytes are parsed in memory; output that is not well-formed XML throws
	    // here, and the method returns null.
	    Document document = builder.parse(inputStreamClearText);
	    ht = new FeatureAttributesTable();
	    Element rootElement = document.getDocumentElement();
	    rootElement.normalize();

	    // getElementsByTagName searches all descendants, so FEATURE elements at any depth are
	    // read, in document order.
	    NodeList nodeList = rootElement.getElementsByTagName("FEATURE");

	    int len = nodeList.getLength();
	    for (int i = 0; i < len; ++i) { // for each feature
		Node nd = nodeList.item(i);
		if (nd.getNodeType() == Node.ELEMENT_NODE) {
		    String name=  null;
		    // id and length stay -1 when their tag is absent, and the checks after the loop reject
		    // that; numSegments defaults to 0, and a missing name later becomes an empty string.
		    int id = -1;
		    String mptype = null;
		    String mdlayer = null;
		    double length = -1;
		    short numSegments = 0;
		    Element elem = (Element)nd;
		    NodeList childNodes = elem.getChildNodes();
		    int childLen = childNodes.getLength();
		    for (int jj = 0; jj < childLen; ++jj) { // for each feature attribute
			Node childNode = childNodes.item(jj);
			if (childNode.getNodeType() == Node.ELEMENT_NODE) {
			    Element childElem = (Element)childNode;
			    Node firstChild = childElem.getFirstChild();
			    // An empty element such as <NAME/> has no child and yields an empty string; for
			    // ID, LENGTH or NUMSEGMENTS that empty string fails to parse and aborts the whole
			    // load.
			    String firstChildValue = "";
			    if (firstChild != null) {
				firstChildValue = firstChild.getNodeValue();
			    }
			    String elemName = childElem.getTagName();
			    // A repeated tag overwrites the earlier value, so the last one wins; unrecognised
			    // tags are ignored.
			    if (elemName.equals("ID")) {
				id = Integer.parseInt(firstChildValue);
			    } else if (elemName.equals("NAME")) {
				name = firstChildValue;
			    } else if (elemName.equals("MP_TYPE")) {
				mptype = firstChildValue;
			    } else if (elemName.equals("MDLAYER")) {
				mdlayer = firstChildValue;
			    } else if (elemName.equals("LENGTH")) {
				length = Double.parseDouble(firstChildValue);
			    } else if (elemName.equals("NUMSEGMENTS")) {
				// The value is parsed as an int and then narrowed, so out-of-range counts wrap:
				// 70000 becomes 4464.
				numSegments = (short)Integer.parseInt(firstChildValue);
			    }
			} // for each feature attribute
		    }
		    // Checks run only after all children are read, so the order of tags inside a FEATURE
		    // does not matter.
		    short type = getFeatureType(mptype, mdlayer);
		    if (type == -1) {
			throw new IOException("Invalid mptype or mdlayer ");
		    }
		    if (length < 0) {
			throw new IOException("Invalid length ");
		    }
		    if (id < 0) {
			throw new IOException("Invalid id ");
		    }
		    if (name == null) {
			name = "";
		    }
		    ht.addEntry(id, name, type, length, numSegments);
		} else {
		    throw new IOException("Invalid xml format type");
		}
	    }
	    // Appended after every file entry, and only when the whole file was read without error.
	    ht.addEntry(-2, "UNKNOWN", FeatureAttributesTable.UKNOWN_TRAIL, 0, (short) 0);
	    if (inputStream != null) {
		try {
		    inputStream.close();
		} catch (IOException e) {
		}	    
	    }
	    return ht;
	} catch (Exception e) {
	    if (inputStream != null) {
		try {
		    inputStream.close();
		} catch (IOException ioe) {
		}	    
	    }
	    return null;
	} finally {
	    if (inputStream != null) {
		try {
		    inputStream.close();
		} catch (IOException e) {
		}	    
	    }
	}
    }

 /**
     * This returns null on any errors.
     */
    private FeatureAttributesTable loadTextFeatureAttributesFile(String fileUrl) {
        FeatureAttributesTable ht = null;
	InputStream din = null;
	try {
            File connection  = new File(fileUrl);
	    long filesize = connection.length();
            din = new FileInputStream(connection);
	    byte[] plainText = EncryptionUtil.decrypt(EncryptionUtil.encryptionKey, 
						      (InputStream)din, 
						      (int)(100 + filesize));
	    InputStream inputStreamClearText = new ByteArrayInputStream(plainText);
	    InputStreamReader istreamReader = new InputStreamReader(inputStreamClearText);
	    LineNumberReader reader = new LineNumberReader(istreamReader);

	    // The first line is read and discarded; records start on the second line.
	    String versionString = reader.readLine();
	    ht = new FeatureAttributesTable();
	    // Each record is seven lines: id, name, mptype, mdlayer, length, segment count, and a
	    // separator line whose content is ignored. The loop ends only through the EOFException
	    // thrown when an id line is missing, and that is the success path.
	    while (true) {
		String idStr = reader.readLine();
		if (idStr == null) {
		    throw new EOFException("EOF file reached.");
		}
		String featureName = reader.readLine();
		String mptype = reader.readLine();
		String mdlayer = reader.readLine();
		String lengthStr = reader.readLine();
		// If the file ends partway through a record, readLine returns null and this constructor
		// throws NullPointerException, so the method returns null instead of a table.
		String numSegmentsStr = new String(reader.readLine());
		String blank = reader.readLine();
		double length = Double.parseDouble(lengthStr);
		// Unlike the XML loader, this rejects an out-of-range count such as 70000 instead of
		// wrapping it.
		short numSegments = Short.parseShort(numSegmentsStr);
		int fid = Integer.parseInt(idStr);
		short type = getFeatureType(mptype, mdlayer);
		if (type == -1) {
		    throw new IOException("Invalid mptype or mdlayer ");
		}
		if (length < 0) {
		    throw new IOException("Invalid length ");
		}
		if (fid < 0) {
		    throw new IOException("Invalid id ");
		}
		if (featureName == null) {
		    featureName = "";
		}
		ht.addEntry(fid, featureName, type, length, numSegments);
	    }
		
	} catch (EOFException e) {
		    // Normal completion: ht was created before the loop, and the reserved entry is added
		    // after the last full record.
		    ht.addEntry(-2, "UNKNOWN", FeatureAttributesTable.UKNOWN_TRAIL, 0, (short) 0);
	    	if (din != null) {
		    try {
			din.close();
		    } catch (IOException ioe) {
		    }	    
		}
	    return ht;
    
	} catch (Exception e) {
	    if (din != null) {
		try {
		    din.close();
		} catch (IOException ioe) {
		}	    
	    }
	    return null;
	} finally {
	    if (din != null) {
		try {
		    din.close();
		} catch (IOException ioe) {
		}
		
	    }
	}
    }

    /**
     * Returns the cached table when resortName equals the last name requested and a table is held;
     * otherwise it loads the resort's file again. For calls with "A", "A", "B", the file is read
     * on the first and third calls only.
     */
    public FeatureAttributesTable getFeatureAttributesTable(String resortName) {
	boolean loadFromScratch = false;
	if (_lastResortName == null || !_lastResortName.equals(resortName)) {
	    // The name is recorded before loading and stays even if the load fails; the null table
	    // still forces a retry.
	    _lastResortName = resortName;
	    loadFromScratch = true;
	}
	if (_lastResortFeatureTable == null) {
	    loadFromScratch = true;
	}

	if (loadFromScratch) {
	    if (_lastResortFeatureTable != null) {
		// The previous table is cleared and dropped before the load, so a failed load leaves
		// nothing stale cached.
		_lastResortFeatureTable.clear();
		_lastResortFeatureTable = null;
	    }
	    // MapDb supplies the resort's file path; its suffix picks the format below.
	    String fileUrl = MapDb.getInstance().getFeaturNamesFileUrl(resortName);
	    if (fileUrl.endsWith(TXT_EXT)) {
		_lastResortFeatureTable = loadTextFeatureAttributesFile(fileUrl);
	    } else {
		_lastResortFeatureTable = loadFeatureAttributesFile(fileUrl);
	    }
	}
	return _lastResortFeatureTable;
    }
}
