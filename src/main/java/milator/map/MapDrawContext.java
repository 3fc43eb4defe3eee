package milator.map;

import android.graphics.Canvas;

import milator.grid.GridPosition;
import milator.grid.WGS84Position;
import milator.util.ProjectionUtil;

/**
 * Holds the view rectangle, the zoom and map positions in both grid and canvas form. Each canvas
 * point must be recomputed whenever the zoom changes.
 */
public class MapDrawContext {

  public Canvas g; // Graphics interface
  public int screentlx; // Screen top left
  public int screently;
  public int screenbrx; // Screen bottom right
  public int screenbry;

  private GridPosition mapCenter; // coordinates of the screen center
  public int zoomLevel; // zoom level of the drawing

  // Canvas representation of center position
  private CanvasPoint mercMapCenter;

  public GridPosition currLocation;
  public CanvasPoint mercCurrLocation;

  public GridPosition bearingReference;
  public CanvasPoint mercBearingReference;
  public double pixelSize; // Pixel size in meters

  private static final boolean ALLOW_ROTATION = true;
  public float rotationAngle = 0;
  public float densityScaleFactor = 1.0f;

  public MapDrawContext(Canvas canvas, GridPosition center, int zoom,
      int topleftX, int topleftY, int bottomrightX, int bottomrightY, float scaleFactor) {
    g = canvas;
    // coordinates of the screen center
    mapCenter = center; 
    screentlx = topleftX;
    screently = topleftY;
    screenbrx = bottomrightX;
    screenbry = bottomrightY;
    zoomLevel = zoom;

    // getMapCenter must not be null here; the constructor reads it right away.
    mercMapCenter = ProjectionUtil.toCanvasPoint(
        mapCenter.getAsWGS84Position().getLatitude(),
        mapCenter.getAsWGS84Position().getLongitude(), zoomLevel);

    currLocation = null;
    mercCurrLocation = null;
    bearingReference = null;
    mercBearingReference = null;
    // pixelSize stays 0 until a bearing reference is set, and distance labels read it.
    pixelSize = 0;
    rotationAngle = 0;
    densityScaleFactor = scaleFactor;
  }

  public Canvas getCanvas() {
    return g;
  }
  public void setCanvas(Canvas canvas) {
    g = canvas;
  }

  public GridPosition getMapCenter() {
    return mapCenter;
  }

  public void setMapCenter(GridPosition newCenter) {
    mapCenter = newCenter;
    mercMapCenter = ProjectionUtil.toCanvasPoint(
        mapCenter.getAsWGS84Position().getLatitude(),
        mapCenter.getAsWGS84Position().getLongitude(), zoomLevel);
  }

  /**
   * The point is first taken as a canvas position at cpZoom, then reprojected to the current zoom
   * when the two differ.
   */
  public void setMapCenter(CanvasPoint newCenter, int cpZoom) {
    mercMapCenter = newCenter;
    mapCenter = ProjectionUtil.toGridPosition(newCenter, cpZoom);

    if (cpZoom != zoomLevel) {
      mercMapCenter = ProjectionUtil.toCanvasPoint(
          mapCenter.getAsWGS84Position().getLatitude(),
          mapCenter.getAsWGS84Position().getLongitude(), zoomLevel);
    }
  }

  public void setupViewRectangle(int topleftX, int topleftY,
      int bottomrightX, int bottomrightY) {
    screentlx = topleftX;
    screently = topleftY;
    screenbrx = bottomrightX;
    screenbry = bottomrightY;
  }

  public int getZoomLevel() {
    return zoomLevel;
  }

  public void setZoomLevel(int newZoom) {
    // Recompute all canvas related parameters
    if (zoomLevel != newZoom) {
      zoomLevel = newZoom;
      mercMapCenter = ProjectionUtil.toCanvasPoint(
          mapCenter.getAsWGS84Position().getLatitude(),
          mapCenter.getAsWGS84Position().getLongitude(), zoomLevel);

      if (currLocation != null) {
        mercCurrLocation = ProjectionUtil.toCanvasPoint(
            currLocation.getAsWGS84Position().getLatitude(),
            currLocation.getAsWGS84Position().getLongitude(), zoomLevel);
      } else {
        mercCurrLocation = null;
      }

      if (bearingReference != null) {
        WGS84Position wgsPos = bearingReference.getAsWGS84Position();
        double bearLat = wgsPos.getLatitude();
        double bearLong = wgsPos.getLongitude();
        mercBearingReference =
          ProjectionUtil.toCanvasPoint(bearLat, bearLong, zoomLevel); 
        pixelSize = ProjectionUtil.pixelSize(bearLat, bearLong, zoomLevel);
      } else {
        mercBearingReference = null;
      }
    }
  }

  public CanvasPoint getMapCenterMerc() {
    return mercMapCenter;
  }

  public void setCurrLocation(GridPosition currLoc) {
    currLocation = currLoc;
    if (currLocation != null) {
      mercCurrLocation = ProjectionUtil.toCanvasPoint(
          currLocation.getAsWGS84Position().getLatitude(),
          currLocation.getAsWGS84Position().getLongitude(), zoomLevel);
    } else {
      mercCurrLocation = null;
    }
  }

  public CanvasPoint getCurrLocationMerc() {
    return mercCurrLocation;
  }

  /**
   * Updates the bearing reference for this mdc. Also updates the pixel
   * size, based on the current bearing reference's lat-long.
   * @param bearingRef
   */
  public void setBearingReference(GridPosition bearingRef){
    bearingReference = bearingRef;
    if (bearingReference != null) {
      WGS84Position wgsPos = bearingReference.getAsWGS84Position();
      double bearLat = wgsPos.getLatitude();
      double bearLong = wgsPos.getLongitude();
      mercBearingReference =
        ProjectionUtil.toCanvasPoint(bearLat, bearLong, zoomLevel);
      pixelSize = ProjectionUtil.pixelSize(bearLat, bearLong, zoomLevel);
    } else {
      mercBearingReference = null;
    }
  }

  // TODO: Take aspect ratio into account
  public boolean isCurrentLocationInScreen() {
    boolean inScreen = false;

    CanvasPoint currLoc = getCurrLocationMerc();
    if (currLoc != null) {

      // TODO: Write a method
      // Compute current location screen position
      CanvasPoint centerPoint = getMapCenterMerc();

      // Compute the center of the screen
      int screentlx = this.screentlx;
      int screently = this.screently;
      int screenbrx = this.screenbrx;
      int screenbry = this.screenbry;
      int centerX = (screentlx + screenbrx) / 2;
      int centerY = (screently + screenbry) / 2;
      int relativeX = currLoc.X - centerPoint.X + centerX;
      int relativeY = currLoc.Y - centerPoint.Y + centerY;

      // Check if origin of current position marker marker is in
      // the screen rectangle the view of whose size is [w,h].
      if ((relativeX >= screentlx && relativeX < screenbrx) &&
          (relativeY >= screently && relativeY < screenbry)) {
        inScreen = true;
      }
    }
    return inScreen;
  }

  public void setAngleRotation(float angleInDegrees) {
    // Has no effect when ALLOW_ROTATION is false.
    if (ALLOW_ROTATION)
    rotationAngle = angleInDegrees;
  }
  public float getAngleRotation() {
    return rotationAngle;
  }

  public float getDensityScaleFactor() {
    return densityScaleFactor;
  }

  /**
   * res must hold at least two elements; it receives the screen x and y.
   */
  public static void getScreenCoordinates(MapDrawContext mdc, int mercx,
      int mercy, int atzoom, int[] res) {
    // Transform the MAP canvas point to Screen coordinate system
    if (atzoom != mdc.zoomLevel) {
      // Convert the mercx,mercy point at atZoom level to the point
      // at zoom level of map owner
      // TODO: Do this computation outside the per element loop
      // Take the difference in atZoom and current zoom level
      int currZoom = mdc.zoomLevel;
      int shiftAmount = currZoom - atzoom;
      boolean leftShift = true;
      if (shiftAmount < 0) {
        // negative difference: need to right shift these numbers
        shiftAmount = -shiftAmount;
        leftShift = false;
      }

      if (leftShift) {
        // Each zoom step doubles the canvas coordinates. Example: x=100 at zoom 10 becomes 400 at
        // zoom 12, and going down shifts right and drops the low bits.
        mercx = mercx << shiftAmount;
        mercy = mercy << shiftAmount;
      } else {
        mercx = mercx >> shiftAmount;
        mercy = mercy >> shiftAmount;
      }
    }

    // Compute current location screen position
    CanvasPoint centerPoint = mdc.getMapCenterMerc();

    // Compute the center of the screen
    int screentlx = mdc.screentlx;
    int screently = mdc.screently;
    int screenbrx = mdc.screenbrx;
    int screenbry = mdc.screenbry;
    int centerX = (screentlx + screenbrx) / 2;
    int centerY = (screently + screenbry) / 2;
    int relativeX = mercx - centerPoint.X + centerX;
    int relativeY = mercy - centerPoint.Y + centerY;

    res[0] = relativeX;
    res[1] = relativeY;
  }
}
