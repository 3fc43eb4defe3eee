/*
 * Holds one summary item of a user's day: a feature type, a name and an accumulated
 * TrailAnalysisEntry, printed as text or as an XML element. The type picks the XML form: lifts
 * give only their name, RUN gives statistics without a name, and other types give statistics, a
 * type string and the name.
 */
package milator.analyzer;

import milator.storage.FeatureAttributesTable;

/**
 * A collection of contiguous similar segments collapsed into a single item,
 * holding a TrailAnalysisEntry with the accumulated values.
 */
public final class UserRunSegment
{
    public short _type; // feature type from FeatureAttributesTable
    private String _name; // name of the lift or the trail
    public TrailAnalysisEntry _entry;

    public UserRunSegment(short type, String name, TrailAnalysisEntry entry) {
        _type = type;
        _name = name;
        // The entry is kept by reference, so later merges through _entry change what toString and
        // getXmlString report.
        _entry = entry;
    }

    public String getName() { return _name; }

    @Override
    public String toString() {
        // Any type other than LIFT, RUN included, is labelled TRAIL here.
        String typeStr = _type == FeatureAttributesTable.LIFT ? "LIFT " : "TRAIL ";
        String retVal = typeStr + _name + ": " + _entry.toString();

        return retVal;
    }

    public boolean isLift() {
        return (_type == FeatureAttributesTable.LIFT);
    }

    public String getXmlString() {
        String retVal;
        if (_type == FeatureAttributesTable.LIFT) {
            retVal = "<lift><![CDATA[" + getName() + "]]></lift>";
        }
        else {
            if (_type == FeatureAttributesTable.RUN) {
                // Altitude is written as an absolute value, so an altitude of -120.5 is written as
                // a="120.5".
                retVal = "<run d=\"" + _entry.distance +
                         "\" max=\"" + _entry.max_speed + 
                         "\" avg=\"" + _entry.avg_speed +  
                         "\" t=\"" +   _entry.totaltime + 
                         "\" a=\"" + Math.abs(_entry.altitude) +
                         "\">";
            }
            else {
                String typeString = FeatureAttributesTable.getTypeString(_type);
                retVal = "<trail d=\"" + _entry.distance +
                         "\" max=\"" + _entry.max_speed + 
                         "\" avg=\"" + _entry.avg_speed +  
                         "\" t=\"" +   _entry.totaltime + 
                         "\" type=\"" + typeString + 
                         "\" a=\"" + Math.abs(_entry.altitude) +
                         "\"><![CDATA[" + getName() + "]]></trail>";
            }
        }

        return retVal;
    }
}
