/*
 * Holds one latitude and longitude pair in degrees as a GridPosition. It converts to text and back
 * through serialize and unserialize, identified by a fixed tag. Its fields are public and mutable,
 * so copies are made only where cloneGridPosition or unserialize build new objects.
 */
package milator.grid;

/**
 * A latitude/longitude position in degrees on the WGS84 datum.
 */
public class WGS84Position extends GridPosition
{
  public double latitude;
  public double longitude;

  public WGS84Position(double latitude, double longitude)
  {
    this.latitude = latitude;
    this.longitude = longitude;
  }

  public double getLatitude()
  {
    return latitude;
  }

  public double getLongitude()
  {
    return longitude;
  }

  public GridPosition cloneGridPosition()
  {
    // A new object, so later changes to the clone's public fields leave this position alone.
    return new WGS84Position(latitude, longitude);
  }

  public WGS84Position getAsWGS84Position()
  {
    // Returns this object, not a copy, so changes to the result change this position.
    return this;
  }

  public String getIdentifier()
  {
    return "WGS84";
  }

  /**
   * Gives { identifier, latitude, longitude }; unserialize reads the same order.
   */
  public String[] serialize()
  {
    // Double.toString keeps enough digits for parseDouble in unserialize to restore the exact
    // value.
    return new String[] { getIdentifier(), Double.toString(latitude), Double.toString(longitude) };
  }

  public GridPosition unserialize(String[] wgpStrArray) throws Exception
  {
    // Elements after the third are ignored. A bad number in either slot makes parseDouble throw
    // NumberFormatException.
    if (wgpStrArray == null || wgpStrArray.length < 3 || !getIdentifier().equals(wgpStrArray[0]))
    {
      throw new Exception("Not a WGS84 position");
    }
    // Builds a new position and leaves this one unchanged.
    return new WGS84Position(Double.parseDouble(wgpStrArray[1]), Double.parseDouble(wgpStrArray[2]));
  }
}
