/*
 * Abstract base for a grid position that can copy itself, give its WGS84 equivalent, name itself,
 * and convert to and from a string array.
 */
package milator.grid;

public abstract class GridPosition
{
  public abstract GridPosition cloneGridPosition();
  public abstract WGS84Position getAsWGS84Position();
  public abstract String getIdentifier();
  public abstract String[] serialize();
  public abstract GridPosition unserialize(String[] wgpStrArray) throws Exception;
}
