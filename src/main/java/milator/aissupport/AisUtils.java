/*
 * Turns a decoded AIS message into display data: an ordered list of label and value Pair entries,
 * a flattened string of those entries, and an icon image path and density for drawing the target.
 * Fields carried by the message itself take priority. An optional AisTargetStaticInfo fills in
 * name, dimensions and ship type only when the message type lacks them, and also adds destination,
 * ETA, callsign, IMO, draught and DTE. An optional AisTargetOverlay adds the age of the last
 * report. AisMessageToString passes neither extra, so its output holds only message fields.
 */
package milator.aissupport;

import dk.dma.ais.message.AisMessage;
import dk.dma.ais.message.AisPositionMessage;
import dk.dma.ais.message.AisStaticCommon;
import dk.dma.ais.message.AisTargetType;
import dk.dma.ais.message.IDimensionMessage;
import dk.dma.ais.message.INameMessage;
import dk.dma.ais.message.IVesselPositionMessage;
import dk.dma.ais.message.ShipTypeCargo;
import dk.dma.enav.model.geometry.Position;

import java.util.Date;
import java.util.Vector;

import milator.storage.TrackStorePreferences;
import milator.util.DateTimeUtil;
import milator.util.Dbg;
import milator.util.Pair;

class AisUtils
{
	
	/**
	 * Builds the rows in a fixed order: name, MMSI, target type, voyage data, report age,
	 * position, dimensions, ship type, motion fields, position-report fields, draught and DTE,
	 * then message ID and repeat indicator. Keys and values are all Strings. Both sinfo and
	 * aoverlay may be null, and each optional row is added only when its source has the value, so
	 * the row count varies with the message type.
	 */
	public static Vector 
	AisMessageToKeyValuePairs(AisMessage aisMessage, AisTargetStaticInfo sinfo, AisTargetOverlay aoverlay)
	{
		boolean hasStaticInfo = sinfo != null;
		String key;
		String value;
		Vector vec = new Vector();
		// If the message type carries a name, the static-info name is never consulted, even when
		// the message name is null or empty, so such a target gets no Name row.
		if (aisMessage instanceof INameMessage)
		{
			INameMessage namemessage = (INameMessage)aisMessage;
			if ((value = namemessage.getName()) != null && !value.equals(""))
			{
				key = "Name";
				vec.addElement(new Pair(key, value));
			}
		}
		else if(hasStaticInfo == true && sinfo.hasName() == true)
		{
			vec.addElement(new Pair("Name", sinfo.getName()));
			Dbg.println("AisTargetStaticInfo used");
		}
		int userId = aisMessage.getUserId();
		value = new StringBuilder().append(userId).append("").toString();
		key = "User ID (MMSI)";
		vec.addElement(new Pair(key, value));
		AisTargetType aisTargetType = aisMessage.getTargetType();
		if (aisTargetType != null)
		{
			key = "Ais Target Type";
			value = "Unknown";
			// Only the five listed kinds get a label and any other constant keeps "Unknown"; a
			// null type adds no row at all.
			switch (aisTargetType)
			{
				case A:
						value = "Class A";
					break;
				case B:
						value = "Class B";
					break;
				case BS:
						value = "Basestation";
					break;
				case ATON:
						value = "ATON (Aid To Navigation)";
					break;
				case SART:
						value = "SART(Search & Rescue Target)";
					break;
				default:
					break;
			}
			vec.addElement(new Pair(key, value));
		}
		if (hasStaticInfo)
		{
			if (sinfo.hasDest())
			{
				vec.addElement(new Pair("Dest.", sinfo.getDest()));
			}
			if (sinfo.hasEta())
			{
				final Date eta = sinfo.getEtaDate();
				if (eta != null)
				{
					String etaStr = sinfo.getEtaDate().toString();
					vec.addElement(new Pair("ETA (GMT+0000)", etaStr));
				}
			}
			if (sinfo.hasCallsign() && (value = sinfo.getCallsign()) != null && !value.equals(""))
			{
				vec.addElement(new Pair("Callsign", value));
			}
			if (sinfo.hasImo())
			{
				long endIdx = sinfo.getImo();
				value = new StringBuilder().append(endIdx).append("").toString();
				vec.addElement(new Pair("IMO Number", value));
			}
		}
		if (aoverlay != null)
		{
			key = "Report Age";
			// Age is measured against the device clock; for example, an overlay updated 90000 ms
			// ago passes 90000 to DateTimeUtil.getTimeInterval for formatting.
			long deltaT = System.currentTimeMillis() - aoverlay.lastUpdateTime;
			value = milator.util.DateTimeUtil.getTimeInterval(deltaT);
			vec.addElement(new Pair(key, value));
		}
		// When getValidPosition returns null no Position row is added. Otherwise the coordinates
		// are narrowed to float, TrackStorePreferences formats each one, and the row joins them
		// with a comma.
		Position position = aisMessage.getValidPosition();
		if(position != null)
		{
			float latitude = (float) position.getLatitude();
			float longitude = (float) position.getLongitude();
			TrackStorePreferences trackStorePref = TrackStorePreferences.getInstance();
			String latStr = trackStorePref.getLatitude(latitude);
			String lonStr = trackStorePref.getLongitude(longitude);
			key = "Position";
			value = latStr + "," + lonStr;
			vec.addElement(new Pair(key, value));
		}
		// Dimensions from the message replace the stored ones entirely; the stored dimensions are
		// checked one by one only for message types that lack them.
		if (aisMessage instanceof IDimensionMessage)
		{
			final IDimensionMessage dimMessage = (IDimensionMessage)aisMessage;
			vec.addElement(new Pair("Dim Bow", "" + dimMessage.getDimBow()));
			vec.addElement(new Pair("Dim Stern", "" + dimMessage.getDimStern()));
			vec.addElement(new Pair("Dim Port", "" + dimMessage.getDimPort()));
			vec.addElement(new Pair("Dim Starboard", "" + dimMessage.getDimStarboard()));
		}
		else if(hasStaticInfo == true)
		{
			if(sinfo.hasDimBow() == true)
			{
				vec.addElement(new Pair("Dim Bow", "" + sinfo.getDimBow()));
			}
			if(sinfo.hasDimStern() == true)
			{
				vec.addElement(new Pair("Dim Stern", "" + sinfo.getDimStern()));
			}
			if(sinfo.hasDimPort() == true)
			{
				vec.addElement(new Pair("Dim Port", "" + sinfo.getDimPort()));
			}
			if(sinfo.hasDimStarboard() == true)
			{
				vec.addElement(new Pair("Dim Starboard", "" + sinfo.getDimStarboard()));
			}
		}
		if (aisMessage instanceof AisStaticCommon)
		{
			final AisStaticCommon aisCommon = (AisStaticCommon)aisMessage;
			final int shipType = aisCommon.getShipType();
			// ShipTypeCargo turns the raw ship type number into text, whereas the stored fallback
			// is already a string.
			final ShipTypeCargo stc = new ShipTypeCargo(shipType);
			key = "Type";
			value = stc.toString();
			vec.addElement(new Pair(key, value));
		}
		else if(hasStaticInfo == true)
		{
			if(sinfo.hasShipType() == true)
			{
				vec.addElement(new Pair("Type", sinfo.getShipType()));
				Dbg.println("AisTargetStaticInfo used");
			}
		}
		
		// Heading, COG and SOG appear only when the message flags them as valid; RAIM and position
		// accuracy are always added for these messages.
		if (aisMessage instanceof IVesselPositionMessage)
		{
			final IVesselPositionMessage posMessage = (IVesselPositionMessage)aisMessage;
			if (posMessage.isHeadingValid())
			{
				key = "True heading";
				value = "" + posMessage.getTrueHeading();
				vec.addElement(new Pair(key, value));
			}
			if (posMessage.isCogValid())
			{
				key = "COG";
				value = "" + posMessage.getCog();
				vec.addElement(new Pair(key, value));
			}
			if (posMessage.isSogValid())
			{
				key = "SOG";
				value = "" + posMessage.getSog();
				vec.addElement(new Pair(key, value));
			}
			key = "RAIM";
			value = "" + posMessage.getRaim();
			vec.addElement(new Pair(key, value));
			
			key = "Position Accuracy";
			value = "" + posMessage.getPosAcc();
			vec.addElement(new Pair(key, value));
		}
		
		if (aisMessage instanceof AisPositionMessage)
		{
			final AisPositionMessage posMessage = (AisPositionMessage)aisMessage;
			if (posMessage.isRotValid())
			{
				key = "ROT";
				value = "" + posMessage.getRot();
				vec.addElement(new Pair(key, value));
			}
			key = "Spare";
			value = "" + posMessage.getSpare();
			vec.addElement(new Pair(key, value));
			key = "Special manoeuvre indicator";
			value = "" + posMessage.getSpecialManIndicator();
			vec.addElement(new Pair(key, value));
			key = "Navigational status";
			final int navStatus = posMessage.getNavStatus();
			value = new StringBuilder().append(navStatus).append("").toString();
			vec.addElement(new Pair(key, value));
		}
		// Draught and DTE exist only in the static info, so they are added whatever the message
		// type.
		if(hasStaticInfo == true)
		{
			if(sinfo.hasDraught() == true)
			{
				value = "" + sinfo.getDraught();
				vec.addElement(new Pair("Draught", value));
			}
			if(sinfo.hasDte() == true)
			{
				key = "Data Terminal Equipment";
				if(sinfo.getDte() == true)
					value = "Not Available";	// A set DTE flag means the terminal is not available.
				else
					value = "Available";
				vec.addElement(new Pair(key, value));
			}
		}
		// Message ID and repeat indicator close every list, so a message with no optional data
		// still yields MMSI, these two rows and, when set, the target type.
		value = new StringBuilder().append(aisMessage.getMsgId()).append("").toString();
		key = "Message ID";
		vec.addElement(new Pair(key, value));
		
		key = "Repeat Indicator";
		value = "" + aisMessage.getRepeat();
		vec.addElement(new Pair(key, value));
		
		return vec;
	}
	
	/**
	 * Flattens the rows as key=value, each followed by @@@@, including after the last one; for
	 * example, a row Message ID/1 becomes Message ID=1@@@@.
	 */
	public static String
	AisMessageToString(AisMessage aisMessage)
	{
		Vector vec = AisMessageToKeyValuePairs(aisMessage, null, null);
		int pairCnt = vec.size();
		StringBuffer sBuf = new StringBuffer();
		for(int i = 0; i < pairCnt; i++)
		{
			Pair pair = (Pair)vec.elementAt(i);
			String key = (String)pair.first;
			sBuf.append(key);
			sBuf.append("=");
			String val = (String)pair.second;
			sBuf.append(val);
			sBuf.append("@@@@");
		}
		return sBuf.toString();
	}
	
	/**
	 * A stale message gets aged_ whatever its type; otherwise the prefix follows the target type,
	 * with rest_ for a null or unlisted type.
	 */
	private static String 
	getPrefixForIcon(AisMessage aisMessage, boolean isMessageStale)
	{
		if(isMessageStale == true)
			return "aged_";
		final AisTargetType aisTargetType = aisMessage.getTargetType();
		if (aisTargetType != null) {
			switch (aisTargetType)
			{
				case A:
					return "classa_";
				case B:
					return "classb_";
				case BS:
					return "bs_";
				case ATON:
					return "aton_";
				case SART:
					return "sart_";
				default:
					break;
			}
		}
		return "rest_";
	}

	/**
	 * Only messages with vessel position data get a type-specific prefix. They get the extended
	 * image when the heading is valid and the circle otherwise; a fresh class A report with a
	 * valid heading yields styles/naut_images/classa_ais_extended.png. Other messages get only the
	 * aged or rest circle.
	 */
	public static String
	get_ais_target_icon_path(AisMessage aisMessage, boolean isMessageStale)
	{
		if(aisMessage instanceof IVesselPositionMessage)
		{
			IVesselPositionMessage posMessage = (IVesselPositionMessage)aisMessage;	
			String prefix = getPrefixForIcon(aisMessage, isMessageStale);
			if(posMessage.isHeadingValid()){
				return "styles/naut_images/" + prefix + "ais_extended.png";
			}else{
				return "styles/naut_images/" + prefix + "ais_circle.png";
			}
		}else{
			if(isMessageStale == true)
				return "styles/naut_images/aged_ais_circle.png";
			else
				return "styles/naut_images/rest_ais_circle.png";
		}
	}

	/**
	 * Returns 3.0 for every message; neither argument affects the result.
	 */
	public static float
	get_ais_target_density(AisMessage aisMessage, boolean isMessageStale)
	{return 3.0F;}
}
