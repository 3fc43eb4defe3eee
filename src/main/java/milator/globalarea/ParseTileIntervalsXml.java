/*
 * Builds a TileIntervals from the XML file. The root must hold exactly one "zoomintervals"
 * element, whose "i" children give the allowed zoom ranges with "l" and "h". Each "zoom" element
 * carries its level in "z". A zoom element with "xmin" becomes a ZoomInfoLinearized with decimal
 * index intervals. A zoom element without it becomes a ZoomInfoApprox with separate "xintervals"
 * and "yintervals" lists. Any error at all makes the whole result null; no partial result is
 * returned.
 */
package milator.globalarea;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

import milator.util.DoublePair;
import milator.util.FileUtil;
import milator.util.IntPair;

class ParseTileIntervalsXml {
	private static final String XINTERVALS_ELEM = "xintervals";
	private static final String YINTERVALS_ELEM = "yintervals";
	private static final String ZOOM_ELEM = "zoom";
	private static final String INTERVAL_ELEM = "i";

	private static final String ZOOM_ATTR = "z";
	private static final String LOW_ATTR = "l";
	private static final String HIGH_ATTR = "h";
	private static final String XMIN_ATTR = "xmin";
	private static final String XMAX_ATTR = "xmax";
	private static final String YMIN_ATTR = "ymin";
	private static final String YMAX_ATTR = "ymax";
	private static final String ZOOMINTERVALS_ELEM = "zoomintervals";
	
    /**
     * Zoom infos are added in document order and are not sorted. TileIntervalsImpl binary-searches
     * them, so the file must list zoom elements in ascending "z" order.
     */
    private static TileIntervals parseTileIntervalsXml(String xml) {
    	TileIntervalsImpl retVal = null;
    	try {
    		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    		DocumentBuilder builder = factory.newDocumentBuilder();
    		// Never resolve external entities or DTDs.
    		builder.setEntityResolver(new EntityResolver() {
    			public InputSource resolveEntity(String publicId, String systemId) {
    				// Every external entity or DTD reference resolves to empty input, so parsing
    				// never reads another file or URL.
    				return new InputSource(new StringReader(""));
    			}
    		});
    		// The string is re-encoded as UTF-8 bytes and parsed from those. The parser then
    		// decodes using the document's own declared encoding, or UTF-8 by default.
    		InputStream inputStream = new ByteArrayInputStream(xml.getBytes("UTF-8"));
    		Document document = builder.parse(inputStream);
    		Element rootElement = document.getDocumentElement();
    		rootElement.normalize();
    		
    		NodeList zoomIntervals = rootElement.getElementsByTagName(ZOOMINTERVALS_ELEM);
    		
    		// Zero or several "zoomintervals" elements anywhere under the root both make the file
    		// count as invalid.
    		if (zoomIntervals.getLength() != 1) {
    			retVal = null;
    		} else {
    			Element zoomintervalelem = (Element)zoomIntervals.item(0);
    			retVal = new TileIntervalsImpl();
    			// getElementsByTagName searches all descendants, not only direct children, so any
    			// nested "i" element inside "zoomintervals" is also read as a zoom range.
    			NodeList intervalList = zoomintervalelem.getElementsByTagName(INTERVAL_ELEM);
    			int numIntervals = intervalList.getLength();
    			for (int i = 0; i < numIntervals; ++i) {
    				Element intervalElem = (Element)intervalList.item(i);
    			    IntPair pair = parseIntervalToIntPair(intervalElem);
    			    retVal.addZoomInterval(pair);
    			}
    			
    			// This search is across the whole document, not only direct children of the root.
    			NodeList zoomList = rootElement.getElementsByTagName(ZOOM_ELEM);
    			int zoomListLen = zoomList.getLength();
    			for (int i = 0; i < zoomListLen; ++i) {
    				Element zoomElem = (Element)zoomList.item(i);
    				String zoomattr = zoomElem.getAttribute(ZOOM_ATTR);
    				int zoom = Integer.parseInt(zoomattr, 10);
    				ZoomInfo zoomInfo;
    				boolean islinearized = false;
    				
    				// The check looks only at "xmin". If "xmin" is present but another bound is
    				// missing, getAttribute returns "", parseInt throws, and the whole result
    				// becomes null.
    				boolean hasxmin = zoomElem.hasAttribute(XMIN_ATTR);
    				if (!hasxmin) {
    					zoomInfo = new ZoomInfoApprox(zoom);
    				} else {
    					String xminattr = zoomElem.getAttribute(XMIN_ATTR);
    					String yminattr = zoomElem.getAttribute(YMIN_ATTR);
    					String xmaxattr = zoomElem.getAttribute(XMAX_ATTR);
    					String ymaxattr = zoomElem.getAttribute(YMAX_ATTR);
    					int xmin = Integer.parseInt(xminattr, 10);
    					int ymin = Integer.parseInt(yminattr, 10);
    					int xmax = Integer.parseInt(xmaxattr, 10);
    					int ymax = Integer.parseInt(ymaxattr, 10);
    					zoomInfo = new ZoomInfoLinearized(zoom, xmin, ymin, xmax, ymax);
    					islinearized = true;
    				}
    				
    				retVal.addZoomInfo(zoomInfo);
    				
    				/*
    				 * Now parse the intervals.
    				 */
    				if (islinearized) {
    					ZoomInfoLinearized zoomInfoLinearized = (ZoomInfoLinearized)zoomInfo;
    					// Every "i" element under this zoom element is read as a linear index
    					// range. The "l" and "h" values may be decimals.
    					intervalList = zoomElem.getElementsByTagName(INTERVAL_ELEM);
    					numIntervals = intervalList.getLength();
    					for (int j = 0; j < numIntervals; ++j) {
    						Element intervalElem = (Element)intervalList.item(j);
    						DoublePair pair = parseIntervalToDoublePair(intervalElem);
    						zoomInfoLinearized.addInterval(pair);
    					}
    				} else {
    					ZoomInfoApprox zoomInfoApprox = (ZoomInfoApprox)zoomInfo;
    					NodeList xintervalsList = zoomElem.getElementsByTagName(XINTERVALS_ELEM);
    					// If "xintervals" or "yintervals" is missing, item(0) is null. The next
    					// call then throws, and the exception handler below turns the whole result
    					// into null.
    					Element xintervalsElem = (Element)xintervalsList.item(0);
    					intervalList = xintervalsElem.getElementsByTagName(INTERVAL_ELEM);
    					numIntervals = intervalList.getLength();
    					for (int j = 0; j < numIntervals; ++j) {
    					    Element intervalElem = (Element)intervalList.item(j);
    					    IntPair pair = parseIntervalToIntPair(intervalElem);
    						zoomInfoApprox.addXInterval(pair);
    					}				
    					NodeList yintervalsList = zoomElem.getElementsByTagName(YINTERVALS_ELEM);
    					Element yintervalsElem = (Element)yintervalsList.item(0);
    					intervalList = yintervalsElem.getElementsByTagName(INTERVAL_ELEM);
    					numIntervals = intervalList.getLength();
    					for (int j = 0; j < numIntervals; ++j) {
    					    Element intervalElem = (Element)intervalList.item(j);
    					    IntPair pair = parseIntervalToIntPair(intervalElem);
    						zoomInfoApprox.addYInterval(pair);
    					}				
    				}
    			}
    		}
    	} catch(Exception e) {
    		// A missing or non-numeric attribute ends up here, for example when "l" is absent and
    		// parseInt("") throws.
    		retVal = null;
    	}
    	return retVal;
    }
    
    /**
     * Returns null when the file cannot be read as well as when its contents are invalid.
     */
    public static TileIntervals parseTileIntervalsXmlFromFile(String fileUrl) {
    	TileIntervals intervals = null;;
    	try {
    		String str = FileUtil.readStringFromFile(fileUrl);
    		intervals = parseTileIntervalsXml(str);
    	} catch (Exception e) {
    		intervals = null;
    	}
    	return intervals;
    }
    
    private static IntPair parseIntervalToIntPair(Element intervalElem) {
		String lattr = intervalElem.getAttribute(LOW_ATTR);
		String hattr = intervalElem.getAttribute(HIGH_ATTR);
		int l = Integer.parseInt(lattr, 10);
		int h = Integer.parseInt(hattr, 10);
		IntPair pair = new IntPair(l, h);
		return pair;
    }
    
    private static DoublePair parseIntervalToDoublePair(Element intervalElem) {
		String lattr = intervalElem.getAttribute(LOW_ATTR);
		String hattr = intervalElem.getAttribute(HIGH_ATTR);
		double l = Double.parseDouble(lattr);
		double h = Double.parseDouble(hattr);
		DoublePair pair = new DoublePair(l, h);
		return pair;
    }
}
