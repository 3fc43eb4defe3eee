package milator.map;

import android.graphics.Matrix;

import milator.globalarea.TileIntervals;
import milator.grid.GridPosition;
import milator.pois.PoiCollection;
import milator.tracker.EdgeUniqueTrack;
import milator.tracker.EditableRoute;
import milator.tracker.UniqueTrack;
import milator.view.MapViewParams;

public interface MapProvider {
  /**
   * Values passed to setState.
   */
  public static final int INACTIVE = 2;
  public static final int ACTIVE = 1;
  /**
   * Implementations are expected to define how this is used.
   */
  public static final int OUTER_LONGER_DELTA = 40;
  
  public void drawCenterCircle(MapDrawContext mdc, boolean drawOldStyle);
  
  public void setTileIntervals(TileIntervals tileIntervals);

  // Draw the map associated with this MapProvider
  public void drawMap(MapDrawContext mdc);
  
  public void drawMapUsingExistingTiles(MapDrawContext mdc);

  // tells the map provider about fade in state activity
  public void setState(int s);
  
  public void setOpacity(int opacity);
  
  // Draws the route using tracks
  public void drawTrail(MapDrawContext mdc,
      MapViewParams mapViewParams,
      EdgeUniqueTrack athleteTrack,
      int styleId, boolean propertiesResident);

  public void drawTrail(MapDrawContext mdc,
      MapViewParams mapViewParams,
      UniqueTrack athleteTrack,
      int styleId);

  public void drawEditableRoute(MapDrawContext mdc,
      MapViewParams mapViewParams,
      EditableRoute er,
      int currentSelection, int radius);

  /**
   * The result is written into the result array passed in.
   */
  public void getPointClickedOnEditableRoute(MapDrawContext mdc, EditableRoute er, int x, int y, int [] result);

  public void drawAugmentedRoute(MapDrawContext mdc,
                              MapViewParams mapViewParams,
                              EditableRoute er,
                              int currentSelection);
  
  public void getPointClickedOnAugmentedRoute(MapDrawContext mdc, EditableRoute er, int x, int y, int [] result);

  public void drawCurrentLocation(MapDrawContext mdc,
                                  Matrix matrixToUse,
                                  boolean followCurrentLocationOnMap);

  public boolean isCurrentLocationClicked(MapDrawContext mdc, int x, int y);
  
  /**
   * Converts a grid position to screen pixels for the given context.
   */
  public CanvasPoint convertPositionToScreen(MapDrawContext mdc, GridPosition position);

  /**
   * The inverse of convertPositionToScreen: screen pixels to a grid position.
   */
  public GridPosition pixelCoordsToGridPosition(MapDrawContext mdc, int x, int y);

  public void drawPoiCollection(MapDrawContext mdc, PoiCollection pois, int currentX, int currentY, int radius);
  
  // Returns the point (encoded point number) to bubble to. Does not return bubbleMarkerPos
  // TODO: find a better way to pass in the return value
  public int findPointToBubble(MapDrawContext mdc,
      PoiDrawInfo pdi, int lastBubblePos, int bubbleMarkerPos, int radius);
  
  public int findPointToBubble(MapDrawContext mdc,
      PoiCollection pois, int bubbleMarkerX, int bubbleMarkerY);

  public void drawPoiBubble(PoiDrawInfo pdi, MapDrawContext mdc, EditableRoute cr,
      EdgeUniqueTrack athleteTrack, Matrix matrixToUse);

  public void paintPoiCreateInfo(MapDrawContext mdc, PoiCreateInfo pci);

  public void drawPois(PoiDrawInfo pdi, MapDrawContext mdc,
      short specialPoiIndex);
  
  // TODO: Move ROUTE V2 functionality out of the map provider into the
  //   visible viewport, so that the map provider can be a pure data source
  public GridPosition getCenterPositionWith2DMovement(MapDrawContext mdc,
      int dx, int dy);

  public GridPosition getCenterPositionWhenMoving(MapDrawContext mdc,
      int dx, int dy);
  
  public double getPixelSize(MapDrawContext mdc);
  
  public boolean isCenterTileAvailableAtLowerZoom(MapDrawContext mdc);

  
  // TODO: Move into an interface for all map coordinates and tiles:
  public static final int NORTH = 1;
  public static final int SOUTH = 2;
  public static final int EAST = 4;
  public static final int WEST = 8;
}
