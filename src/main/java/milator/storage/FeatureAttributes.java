/*
 * Holds the attributes of one map feature, namely name, type code, length and segment count, and
 * classifies it as a lift or a trail by its type code.
 */
package milator.storage;

public class FeatureAttributes
{
	String _name;
	short _type;
	double _length;
	short _numSegments;
	
	public FeatureAttributes(String name, short type, double length, short numSegments)
	{
		_name = name;
		_type = type;
		_length = length;
		_numSegments = numSegments;
	}
	
	public String getName()
	{
		return _name;
	}
	
	public short getType()
	{
		return _type;
	}

	public double getLength()
	{
		return _length;
	}
	
	public short getNumSegments()
	{
		return _numSegments;
	}
	
	public boolean isLift()
	{
		return _type == FeatureAttributesTable.LIFT;
	}
	
	/**
	 * Any code other than LIFT counts as a trail, including RUN and codes not listed in
	 * FeatureAttributesTable.
	 */
	public boolean isTrail()
	{
		return _type != FeatureAttributesTable.LIFT;
	}

	/**
	 * For example "name= A:type=3:length=1.5:numseg=2".
	 */
	public String toString()
	{
		String result = "name= " + _name + ":type=" + _type + ":length=" + _length +
				":numseg=" + _numSegments;
		return result;
	}
}
