/*
 * Keeps one AIS vessel's latest static and position records and sends each incoming message to the
 * record kind that matches its type. update checks the message class and either updates the
 * current record in place, when it is the matching class-A or class-B kind, or replaces it with
 * one built from the message. It then passes every message on to the superclass.
 */
package dk.alrorio.ais.data;

import dk.alrorio.ais.message.AisMessage;
import dk.alrorio.ais.message.AisMessage18;
import dk.alrorio.ais.message.AisMessage19;
import dk.alrorio.ais.message.AisMessage24;
import dk.alrorio.ais.message.AisMessage5;
import dk.alrorio.ais.message.AisPositionMessage;

/**
 * An AisVesselTarget represents a vessel target from AIS data, holding its
 * static and position data.
 */
public abstract class AisVesselTarget extends AisTarget {

    private static final long serialVersionUID = 1L;

    /**
     * Null until a matching message arrives or a setter is called.
     */
    protected AisVesselStatic vesselStatic;
    protected AisVesselPosition vesselPosition;
    
    /**
     * Update the vessel target with the given message
     * @param aisMessage the message
     */
    @Override
    public void update(AisMessage aisMessage) {

        // The branches are tested in this order and only the first match runs, so a message that
        // is an instance of several of these types is handled by the earliest.
        if (aisMessage instanceof AisMessage5) {
            if (this.vesselStatic != null
                    && this.vesselStatic instanceof AisClassAStatic) {
                ((AisClassAStatic)this.vesselStatic).update((AisMessage5)aisMessage);
            } else {
                // A class-B static record is replaced rather than merged. For example, if
                // vesselStatic holds an AisClassBStatic, a type 5 message discards it for a new
                // AisClassAStatic.
                this.vesselStatic = new AisClassAStatic((AisMessage5) aisMessage);
            }
        } else if (aisMessage instanceof AisPositionMessage) {
            if (this.vesselPosition != null
                    && this.vesselPosition instanceof AisClassAPosition) {
                ((AisClassAPosition)this.vesselPosition).update((AisPositionMessage)aisMessage);
            } else {
                // A class-B position is likewise dropped for a new class-A one.
                this.vesselPosition = new AisClassAPosition((AisPositionMessage)aisMessage);
            }
        } else if (aisMessage instanceof AisMessage18) {
            if (this.vesselPosition != null
                    && this.vesselPosition instanceof AisClassBPosition) {
                ((AisClassBPosition)this.vesselPosition).update((AisMessage18)aisMessage);
            } else {
                this.vesselPosition = new AisClassBPosition((AisMessage18)aisMessage);
            }
            
        } else if (aisMessage instanceof AisMessage24) {
            if (this.vesselStatic != null
                    && this.vesselStatic instanceof AisClassBStatic) {
                ((AisClassBStatic)this.vesselStatic).update((AisMessage24)aisMessage);
            } else {
                this.vesselStatic = new AisClassBStatic((AisMessage24)aisMessage);
            }
            
        } else if (aisMessage instanceof AisMessage19) {
            // A type 19 message feeds both records, position first and then static, and each is
            // updated or created on its own.
            if (this.vesselPosition != null
                    && this.vesselPosition instanceof AisClassBPosition) {
                ((AisClassBPosition)this.vesselPosition).update((AisMessage19)aisMessage);
            } else {
                this.vesselPosition = new AisClassBPosition((AisMessage19)aisMessage);
            }
            if (this.vesselStatic != null
                    && this.vesselStatic instanceof AisClassBStatic) {
                ((AisClassBStatic)this.vesselStatic).update((AisMessage19)aisMessage);
            } else {
                this.vesselStatic = new AisClassBStatic((AisMessage19)aisMessage);
            }
        }
        // Runs after the vessel records are refreshed, for every message, including types that no
        // branch above matched.
        super.update(aisMessage);
    }

    public AisVesselStatic getVesselStatic() {
        return vesselStatic;
    }

    /**
     * Replaces the record outright. A later update keeps it only while its class matches the
     * incoming message.
     */
    public void setVesselStatic(AisVesselStatic vesselStatic) {
        this.vesselStatic = vesselStatic;
    }

    public AisVesselPosition getVesselPosition() {
        return vesselPosition;
    }

    public void setVesselPosition(AisVesselPosition vesselPosition) {
        this.vesselPosition = vesselPosition;
    }
    
}
