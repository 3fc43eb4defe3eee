/*
 * Collects the static and voyage details of one AIS target from AIS messages. Each value is paired
 * with a flag that is set only when a message supplies it, so callers test hasX before getX,
 * because defaults such as -1, 0 and "" are just placeholders. The factory builds an instance from
 * one message and gives null when none of the handled message kinds add anything.
 * updateFromAisMessage can then merge later messages, and newer values overwrite older ones.
 */
package milator.aissupport;

import dk.dma.ais.message.AisMessage;
import dk.dma.ais.message.AisMessage5;
import dk.dma.ais.message.AisStaticCommon;
import dk.dma.ais.message.IDimensionMessage;
import dk.dma.ais.message.INameMessage;
import dk.dma.ais.message.ShipTypeCargo;

import java.util.Date;

class AisTargetStaticInfo {
	
	String _name = "";
	boolean _nameSet = false;

	int _shipType = -1;
	boolean _shipTypeSet = false;

	int _dimBow = -1;
	boolean _dimBowSet = false;

	int _dimStern = -1;
	boolean _dimSternSet = false;

	int _dimPort = -1;
	boolean _dimPortSet = false;

	int _dimStarboard = -1;
	boolean _dimStarboardSet = false;

	// destination
	String _dest = "";
	boolean _destSet = false;

	Date _eta = null;
	boolean _etaSet = false;

	long _imo = 0;
	boolean _imoSet = false;

	String _callsign = "";
	boolean _callsignSet = false;

	int _draught = 0;
	boolean _draughtSet = false;

	/**
	 * Defaults to true until a message supplies a value.
	 */
	boolean _dte = true;
	boolean _dteSet = false;

	/**
	 * Private, so instances come only from AisTargetStaticInfoFromAisMessage.
	 */
	private AisTargetStaticInfo() {
	}

	private void setName(String val) {
		_name = val;
		_nameSet = true;
	}

	private void setShipType(int val) {
		_shipType = val;
		_shipTypeSet = true;
	}

	private void setDimBow(int val) {
		_dimBow = val;
		_dimBowSet = true;
	}

	private void setDimStern(int val) {
		_dimStern = val;
		_dimSternSet = true;
	}

	private void setDimPort(int val) {
		_dimPort = val;
		_dimPortSet = true;
	}

	private void setDimStarboard(int val) {
		_dimStarboard = val;
		_dimStarboardSet = true;
	}

	boolean hasName() {
		return _nameSet;
	}

	String getName() {
		return _name;
	}

	boolean hasDimBow() {
		return _dimBowSet;
	}

	int getDimBow() {
		return _dimBow;
	}

	boolean hasDimStern() {
		return _dimSternSet;
	}

	int getDimStern() {
		return _dimStern;
	}

	boolean hasDimPort() {
		return _dimPortSet;
	}

	int getDimPort() {
		return _dimPort;
	}

	boolean hasDimStarboard() {
		return _dimStarboardSet;
	}

	int getDimStarboard() {
		return _dimStarboard;
	}

	boolean hasShipType() {
		return _shipTypeSet;
	}

	/**
	 * Turns the raw type code into text through ShipTypeCargo each time it is called; gives ""
	 * when no type has been received.
	 */
	String getShipType() {
		String s = "";
		if (hasShipType()) {
			ShipTypeCargo stc = new ShipTypeCargo(_shipType);
			s = stc.toString();
		}
		return s;
	}

	void setDest(String val) {
		_dest = val;
		_destSet = true;
	}

	boolean hasDest() {
		return _destSet;
	}

	String getDest() {
		// Maps a null destination taken from a message to "".
		return (_dest != null) ? _dest : "";
	}

	void setEta(Date val) {
		// A null ETA is ignored, which keeps any earlier ETA and its flag.
		if (val != null) {
			_eta = val;
			_etaSet = true;
		}
	}

	boolean hasEta() {
		return _etaSet;
	}

	Date getEtaDate() {
		return _eta;
	}

	void setImo(long val) {
		_imo = val;
		_imoSet = true;
	}

	boolean hasImo() {
		return _imoSet;
	}

	long getImo() {
		return _imo;
	}

	void setCallsign(String val) {
		_callsign = val;
		_callsignSet = true;
	}

	boolean hasCallsign() {
		return _callsignSet;
	}

	String getCallsign() {
		return (_callsign != null) ? _callsign : "";
	}

	void setDraught(int val) {
		_draught = val;
		_draughtSet = true;
	}

	boolean hasDraught() {
		return _draughtSet;
	}

	int getDraught() {
		return _draught;
	}

	void setDte(int val) {
		// Any positive value gives true, and 0 or a negative value gives false; e.g. 1 gives true
		// and 0 gives false.
		_dte = (val > 0) ? true : false;
		_dteSet = true;
	}

	boolean hasDte() {
		return _dteSet;
	}

	boolean getDte() {
		return _dte;
	}

	/**
	 * Each interface is tested on its own because one message can implement several of them, and
	 * the result is true if any of them added data. A name is taken only when non-empty, so a
	 * blank name keeps the earlier one. Other values are overwritten as received.
	 */
	boolean updateFromAisMessage(AisMessage aisMessage) {
		boolean found = false;

		if (aisMessage instanceof INameMessage) {
			INameMessage nameMessage = (INameMessage) aisMessage;
			String name = nameMessage.getName();
			if ((name != null) && (!name.equals(""))) {
				setName(name);
				found = true;
			}
		}

		if (aisMessage instanceof IDimensionMessage) {
			IDimensionMessage dimMessage = (IDimensionMessage) aisMessage;
			// Dimensions are copied as received, zero included, and each one is marked as set.
			setDimBow(dimMessage.getDimBow());
			setDimStern(dimMessage.getDimStern());
			setDimPort(dimMessage.getDimPort());
			setDimStarboard(dimMessage.getDimStarboard());
			found = true;
		}

		if (aisMessage instanceof AisStaticCommon) {
			AisStaticCommon aisCommon = (AisStaticCommon) aisMessage;  
			int shipType = aisCommon.getShipType();
			setShipType(shipType);
			// The callsign is stored as received; getCallsign maps null to "".
			setCallsign(aisCommon.getCallsign());
			found = true;
		}

		if (aisMessage instanceof AisMessage5) {
			AisMessage5 msg5 = (AisMessage5) aisMessage;
			setDest(msg5.getDest());
			setEta(msg5.getEtaDate());
			setImo(msg5.getImo());
			setDraught(msg5.getDraught());
			setDte(msg5.getDte());
			found = true;
		}

		return found;
	}

	/**
	 * Gives null when the message adds nothing, e.g. a message that only carries an empty name.
	 */
	static AisTargetStaticInfo AisTargetStaticInfoFromAisMessage(AisMessage aisMessage) {
		AisTargetStaticInfo sinfo = new AisTargetStaticInfo();
		boolean found = sinfo.updateFromAisMessage(aisMessage);
		if (! found) {
			sinfo = null;
		}
		return sinfo;
	}
}
