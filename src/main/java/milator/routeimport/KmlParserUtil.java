/*
 * Turns the text of a KML coordinates element into numbers. A small state machine first rewrites
 * the text so that tuples of the form lon,lat[,alt] are separated by single spaces. Each tuple is
 * then split on commas and read as floats. The Poi overload reads one tuple into a point, the
 * Track overload turns every tuple into a GpsPosition, and parseCoordinates only prints the tuples
 * it can read.
 */
package milator.routeimport;

import milator.pois.Poi;
import milator.tracker.GpsPosition;
import milator.tracker.Track;
import milator.util.StringUtil;

public class KmlParserUtil {
  /**
   * JUST_STARTING lasts until the first non-whitespace character; SEEN_WHITESPACE follows an
   * emitted space so further whitespace is dropped; SEEN_COMMA swallows whitespace that follows a
   * comma.
   */
  private static final int JUST_STARTING   = 0;
  private static final int DEFAULT         = 1;
  private static final int SEEN_WHITESPACE = 2;
  private static final int SEEN_COMMA      = 3;

  private static final boolean isComma(char ch) {
    return ch == ','?true:false;
  }
  /**
   * Only space, tab, CR and LF count as whitespace here; any other character, including a form
   * feed, is copied as ordinary text.
   */
  private static final boolean isNewLine(char ch) {
    return ch == '\r' || ch == '\n'?true:false;
  }
  private static final boolean isSpace(char ch) {
    return ch == ' ' || ch == '\t'?true:false;
  }


  /**
   * For "\n  1.5, 2.5 ,0.\n  3,4\n" the result is "1.5,2.5 ,0. 3,4 ": whitespace before a comma
   * stays as one space, and trailing whitespace leaves one trailing space.
   */
  public static final String createCanonicalKmlCoordString(String str) {
    // Drops leading whitespace and whitespace after commas, and collapses
    // any other run of whitespace into a single space separating the
    // coordinate tuples (lon,lat[,alt]).

    StringBuffer buf = new StringBuffer();

    char[] chars = str.toCharArray();
    int state = JUST_STARTING;
    for (int i = 0; i < chars.length; i++) {
      char ch = chars[i];

      switch(state) {
        case JUST_STARTING: 
            // A leading comma is kept and goes straight to SEEN_COMMA, so an empty first field
            // survives.
            if (isSpace(ch) || isNewLine(ch)) {
              // don't change state
            } else if (isComma(ch)) {
              buf.append(ch);
              state = SEEN_COMMA;
            } else {
              buf.append(ch);
              state = DEFAULT;
            }
            break;
        case DEFAULT: 
            if (isSpace(ch) || isNewLine(ch)) {
              buf.append(' ');
              state = SEEN_WHITESPACE;
            } else if (isComma(ch)) {
              buf.append(ch);
              state = SEEN_COMMA;
            } else {
              buf.append(ch);
            }
            break;
        case SEEN_COMMA: 
            if (isSpace(ch) || isNewLine(ch)) {
              // don't change state
            } else {
              buf.append(ch);
              state = DEFAULT;
            }
            break;
        case SEEN_WHITESPACE: 
            if (isSpace(ch) || isNewLine(ch)) {
              // don't append, don't change state
            } else if (isComma(ch)) {
              buf.append(ch);
              state = SEEN_COMMA;
            } else {
              buf.append(ch);
              state = DEFAULT;
            }
            break;
      } 

    }

    return buf.toString();
  }


  /**
   * Writes longitude, latitude and altitude into indexes 0, 1 and 2, so the array needs at least
   * three slots; altitude stays NaN when the tuple has only two fields. The Poi path passes raw
   * element text and asks for canonicalizing, while the Track path passes tokens that are already
   * canonical.
   */
  private static void parseSingleCoordinateTuple(
          String coordStr, float[] lonlatalts, boolean canonicalize)
    throws IllegalArgumentException
  {
    if (canonicalize) {
      coordStr = KmlParserUtil.createCanonicalKmlCoordString(coordStr);
    }
    String latLonAlts[] = StringUtil.split(coordStr, ",");
    if (latLonAlts.length < 2) {
      throw new IllegalArgumentException(
          "At least longitude and latitude must be specified for each coordinate"
          + coordStr);
    } else {
      boolean err = false; 
      String lonStr = latLonAlts[0];
      float longitude = Float.NaN;
      try { longitude= Float.parseFloat(lonStr); }
      catch (Exception ex) { err = true; }
      String latStr = latLonAlts[1];
      float latitude = Float.NaN;
      try { latitude = Float.parseFloat(latStr); } 
      catch (Exception ex) { err = true;  }
      float altitude = Float.NaN;
      if (latLonAlts.length >= 3) {
        String altStr = latLonAlts[2];
        try { altitude = Float.parseFloat(altStr); } 
        catch (Exception ex) { err = true;  }
      }
      // One unreadable field among the first three rejects the whole tuple and leaves the array
      // unchanged; fields after the third are never read.
      if (err) {
        throw new IllegalArgumentException(
            "Invalid coordinate string:" + coordStr);
      } else {
        lonlatalts[0] = longitude;
        lonlatalts[1] = latitude;
        lonlatalts[2] = altitude;
      }
    }
  }

  /**
   * Prints each readable tuple to standard output; short or unparsable tuples are skipped without
   * raising an error, and nothing is returned.
   */
  public static void parseCoordinates(String str)
  {
    String canonicalString = createCanonicalKmlCoordString(str);
    String[] individualCoords = StringUtil.split(canonicalString, " ");

    int numCoords = individualCoords.length;
    for (int i = 0; i < numCoords; i++) {
      String[] latLonAlts = StringUtil.split(individualCoords[i], ",");
      if (latLonAlts.length < 2) {
        System.out.println(
            "At least longitude and latitude must be specified for each coordinate");
        continue;
      }

      boolean err = false; 
      String lonStr = latLonAlts[0];
      float longitude = Float.NaN;
      try { longitude= Float.parseFloat(lonStr); }
      catch (Exception ex) { err = true; }
      String latStr = latLonAlts[1];
      float latitude = Float.NaN;
      try { latitude = Float.parseFloat(latStr); } 
      catch (Exception ex) { err = true;  }
      float altitude = Float.NaN;
      if (latLonAlts.length >= 3) {
        String altStr = latLonAlts[2];
        try { altitude = Float.parseFloat(altStr); } 
        catch (Exception ex) { err = true;  }
      }

      if (!err) {
        System.out.println(longitude + "," + latitude + "," + altitude);
      } 
    }
  }

  public static void parseKmlCoordinateString(Poi poi, String str)
    throws IllegalArgumentException
  {
    float[] tmpfloats = new float[3];

    parseSingleCoordinateTuple(str, tmpfloats, true);
    poi.setLonLat(tmpfloats[0], tmpfloats[1]);
    // A missing altitude is NaN, so the point's altitude is set only when one was given.
    if (!Float.isNaN(tmpfloats[2])) {
      poi.setAltitude(tmpfloats[2]);
    }
  }

  public static void parseKmlCoordinateString(Track track, String str)
    throws IllegalArgumentException
  {
    float[] tmpfloats = new float[3];

    String canonicalStr = createCanonicalKmlCoordString(str);
    String[] individualCoords = StringUtil.split(canonicalStr, " ");
    int numCoords = individualCoords.length;
    int timeOffset = 0;

    float speed = Float.NaN;
    float horizontalAccuracy = Float.NaN;

    // A bad tuple throws midway through the loop, and the positions added before it stay in the
    // track.
    for (int i = 0; i < numCoords; i++) {
      String coordStr = individualCoords[i];
      parseSingleCoordinateTuple(coordStr, tmpfloats, false);
      float longitude = tmpfloats[0];
      float latitude = tmpfloats[1];
      float altitude = tmpfloats[2];

      // GpsPosition takes latitude first, so the KML lon,lat order is swapped here; speed and
      // accuracy are always NaN.
      GpsPosition pos = new GpsPosition(latitude, 
                                        longitude,
                                        speed, 
                                        timeOffset,
                                        horizontalAccuracy,
                                        altitude);
      track.addPosition(pos);

      // Timestamps are synthetic: 9 tuples get offsets of 0, 1000, up to 8000 ms.
      timeOffset += 1000; // 1 second per position...
    }
  }
}
