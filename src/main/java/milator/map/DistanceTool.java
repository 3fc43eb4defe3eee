package milator.map;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Typeface;

import milator.grid.WGS84Position;
import milator.storage.TrackStorePreferences;
import milator.util.BearingUtil;
import milator.util.MathUtil;

/**
 * Draws up to three distance rings around a point, each labelled with the ground distance it
 * stands for, plus a line to the target.
 */
public class DistanceTool {

  private static int CIRCLE_COLOR = 0xff461b7e;
  private final static short MAX_CIRCLES = 3;
  private int _circleRadiusInPixels = 0;
  private Paint _circlePaint;
  private Paint _circleLabelTextPaint;
  private Paint _circleLabelBgPaint;

  private TrackStorePreferences _prefs = TrackStorePreferences.getInstance();

  /**
   * The ring spacing is set only when a context is given; with a null context the radius stays 0,
   * and every later draw stops before its first circle.
   */
  public DistanceTool(MapDrawContext mdc) {
    if (mdc != null) {
      int screentlx = mdc.screentlx;
      int screently = mdc.screently;
      int screenbrx = mdc.screenbrx;
      int screenbry = mdc.screenbry;

      int width = Math.abs(screenbrx - screentlx);
      int height = Math.abs(screenbry - screently);

      init(width, height);
    }

    _circlePaint = new Paint();
    _circlePaint.setColor(CIRCLE_COLOR);
    _circlePaint.setStyle(Style.STROKE);
    _circlePaint.setStrokeWidth(2);
    _circlePaint.setAntiAlias(true);

    _circleLabelTextPaint = new Paint();
    _circleLabelTextPaint.setColor(Color.BLACK);
    _circleLabelTextPaint.setStyle(Style.STROKE);
    _circleLabelTextPaint.setTypeface(Typeface.DEFAULT_BOLD);
    _circleLabelTextPaint.setAntiAlias(true);

    _circleLabelBgPaint = new Paint();
    _circleLabelBgPaint.setColor(Color.WHITE);
    _circleLabelBgPaint.setStyle(Style.FILL);
    _circleLabelBgPaint.setAntiAlias(true);
  }

  public void init(int width, int height) {
    // A quarter of the screen diagonal
    double circleRadius = Math.sqrt(width * width + height * height) / 4.0;
    _circleRadiusInPixels = (int) circleRadius;
  }

  /**
   * Draws concentric circles given a starting radius, increment radius, number of
   * circles and relative center.
   * 
   * @param mdc
   * @param graphics
   * @param startRadius
   * @param incrRadius
   * @param numCircles
   * @param cx
   * @param cy
   * @param labelNorthSouth : if true, labels the concentric circles on the north and south
   *    poles of the bisector, otherwise on the east and west poles of the bisector
   * @param startDistance : the distance to be labelled on the 1st concentric circle
   * @param incrDistance
   * @param decrRadius
   */
  private void drawConcentricCircles(MapDrawContext mdc, Canvas graphics,
      int startRadius, int incrRadius, int numCircles, int cx, int cy,
      boolean labelNorthSouth, float startDistance, float incrDistance,
      boolean decrRadius) {

    // Going inward means negating both steps, so the radius and the labelled distance shrink
    // together.
    if (decrRadius) {
      incrRadius = -incrRadius;
      incrDistance = -incrDistance;
    }
    int radius = startRadius;
    float currDistance = startDistance;
    for (int i = 0; i < numCircles; i++) {
      // Inward rings stop once the radius reaches zero or goes negative, even before numCircles
      // are drawn.
      if (radius <= 0) {
        break;
      }
      graphics.drawCircle(cx, cy, radius, _circlePaint);

      int xf, yf;
      String circleLabel = null;
      // labelIndex is never changed, so the first visible pole always builds the label; the second
      // pole reuses it or builds it if the first was off screen.
      int labelIndex = 0;
      if (labelNorthSouth) {
        xf = cx;
        yf = cy + radius;
      } else {
        xf = cx + radius;
        yf = cy;
      }
      int screentlx = mdc.screentlx;
      int screently = mdc.screently;
      int screenbrx = mdc.screenbrx;
      int screenbry = mdc.screenbry;
      int width = Math.abs(screenbrx - screentlx);
      int height = Math.abs(screenbry - screently);
      // Labels are drawn only at poles that lie inside the view rectangle, so a ring that crosses
      // the edge is labelled only on its visible side.
      boolean inView = MathUtil.getPointInRectangle(screentlx, screently, width, height, xf, yf);
      if (inView) {
        if (labelIndex == 0) {
          circleLabel = _prefs.getDistance(currDistance) + " " + _prefs.getDistanceUnits();
        }
        AbstractMapProvider.drawMarker(graphics, circleLabel, xf, yf,
            _circleLabelTextPaint, _circleLabelBgPaint);
      }

      if (labelNorthSouth) {
        xf = cx;
        yf = cy - radius;
      } else {
        xf = cx - radius;
        yf = cy;
      }
      inView = MathUtil.getPointInRectangle(screentlx, screently, width, height, xf, yf);
      if (inView) {
        if (circleLabel == null) {
          circleLabel = _prefs.getDistance(currDistance) + " " + _prefs.getDistanceUnits();
        }
        AbstractMapProvider.drawMarker(graphics, circleLabel, xf, yf,
            _circleLabelTextPaint, _circleLabelBgPaint);
      }

      radius += incrRadius;
      currDistance += incrDistance;
    }
  }

  /**
   * Draws distance circles centered on the given point.
   * 
   * @param mdc
   * @param graphics
   * @param cx : the center of the circles
   * @param cy
   * @param targetx : the position to which the distances are computed
   * @param targety
   * @param distCenterToBearingMark : the distance from the center to the target
   */
  public void drawDistanceCircles(MapDrawContext mdc, Canvas graphics, int cx, int cy,
      int targetx, int targety, float distCenterToBearingMark) {

    boolean labelNorthSouth;
    int startRadius;
    float startDistance;
    int screentlx = mdc.screentlx;
    int screently = mdc.screently;
    int screenbrx = mdc.screenbrx;
    int screenbry = mdc.screenbry;
    int width = Math.abs(screenbrx - screentlx);
    int height = Math.abs(screenbry - screently);

    // With the reference on screen, the rings start one spacing out from it. Otherwise the first
    // ring passes through the screen center, so its label is the full distance to the reference.
    boolean bearingRefInside = MathUtil.getPointInRectangle(screentlx, screently, width, height, cx, cy);
    if (bearingRefInside) {
      // position where the bearing mark is will be the origin of labels
      startRadius = _circleRadiusInPixels;
      labelNorthSouth = true;
      // pixelSize is in meters per pixel, so 233 pixels at 2.0 gives a first label of 466 meters.
      startDistance = (float) (startRadius * mdc.pixelSize);
    } else {
      // Figure out the intersection and compute the distance to reach there
      startDistance = distCenterToBearingMark;

      // Assume screen center is the origin
      int centerX = (screentlx + screenbrx) / 2;
      int centerY = (screently + screenbry) / 2;

      // TODO: This code is not entirely correct since we are not
      // for aspect ratio in all the computations.
      int xradius = Math.abs(cx - centerX);
      int yradius = Math.abs(cy - centerY);
      // Labels go on the axis where the reference is nearer in pixels to the screen center, so
      // they land toward the middle of the view.
      if (xradius > yradius) {
        // label the left and right border
        labelNorthSouth = false;
      } else {
        // label the top and bottom border
        labelNorthSouth = true;
      }
      // This is the pixel distance from the reference to the screen center, truncated to a whole
      // number.
      float actualDist = (int) Math.sqrt(xradius * xradius + yradius * yradius);
      startRadius = (int) actualDist;
    }

    int incrRadius = _circleRadiusInPixels;
    float incrDistance = (float) (incrRadius * mdc.pixelSize);

    drawConcentricCircles(mdc, graphics, startRadius, incrRadius, MAX_CIRCLES,
        cx, cy, labelNorthSouth, startDistance, incrDistance, false);

    // When the reference is off screen, two more rings are drawn inside the starting ring,
    // labelled with shorter distances.
    if (!bearingRefInside) {
      // Draw the closest preceding circle(s)
      int circleCount = 1;
      // This always ends with two inward rings.
      if (circleCount == 1) {
        circleCount = 2;
      }
      drawConcentricCircles(mdc, graphics, startRadius, incrRadius, circleCount,
          cx, cy, labelNorthSouth, startDistance, incrDistance, true);
    }
    AbstractMapProvider.drawMarker(graphics, "*", cx, cy,
        _circleLabelTextPaint, _circleLabelBgPaint);

    // Draw the line connecting the center of the screen and the bearing ref.
    graphics.drawLine(cx, cy, targetx, targety, _circlePaint);
  }

  // TODO: Fix distance computation
  public String draw(MapDrawContext mdc) {

    Canvas graphics = mdc.g;
    int screentlx = mdc.screentlx;
    int screently = mdc.screently;
    int screenbrx = mdc.screenbrx;
    int screenbry = mdc.screenbry;

    // Compute the center of the screen
    int centerX = (screentlx + screenbrx) / 2;
    int centerY = (screently + screenbry) / 2;

    int targetX = centerX;
    int targetY = centerY;

    CanvasPoint mercBearingReference = mdc.mercBearingReference;
    CanvasPoint mapMercCenter = mdc.getMapCenterMerc();
    // Takes the reference from map canvas coordinates to screen coordinates by moving it relative
    // to the map center and then to the screen center.
    int relBearingX = mercBearingReference.X - mapMercCenter.X + centerX;
    int relBearingY = mercBearingReference.Y - mapMercCenter.Y + centerY;

    // Draw the circles right away.
    // Compute the distance between centered marker position and the bearing mark position.
    WGS84Position centerPos = mdc.getMapCenter().getAsWGS84Position();
    WGS84Position bearingPos = mdc.bearingReference.getAsWGS84Position();
    float lat1 = (float) centerPos.getLatitude();
    float lon1 = (float) centerPos.getLongitude();
    float lat2 = (float) bearingPos.getLatitude();
    float lon2 = (float) bearingPos.getLongitude();
    // The distance comes from lat/long, not from pixels, so it does not depend on zoom or on
    // pixelSize.
    double distFromBearingToTarget = MathUtil.distanceLatLongAccurate(lat1, lon1, lat2, lon2);
    String distaToTarget =_prefs.getDistance(distFromBearingToTarget) + " " + _prefs.getDistanceUnits();
    drawDistanceCircles(mdc, graphics, relBearingX, relBearingY, targetX, targetY, (float)distFromBearingToTarget);

    String bearing;
    double course;
    boolean bearingFromCenter = false;
    // Always false, so the course always runs from the reference to the screen center.
    if (bearingFromCenter) {
      // compute the bearing from the current position to the center
      // x increases from left to right, y increases from top to bottom. Subtract y's to make the
      // results work out correctly
      course = BearingUtil.getCourseFromPosition(-centerY, centerX, -relBearingY, relBearingX);
    } else {
      // compute the bearing from center to the mark bearing position
      // x increases from left to right, y increases from top to bottom. Subtract y's to make the
      // results work out correctly
      course = BearingUtil.getCourseFromPosition(-relBearingY, relBearingX, -centerY, centerX);
    }

    // Create the string to show the distances and course
    bearing = _prefs.getBearing(course);
    String infoString = "Dist:" + distaToTarget + " Bearing:" + bearing;

    return infoString;
  }
}
