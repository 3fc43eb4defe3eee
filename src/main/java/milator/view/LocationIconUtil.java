/*
 * Decodes one of four location marker bitmaps from app resources on request and caches it in a
 * static array, so each icon is decoded and scaled at most once per successful load. getIconBitmap
 * creates the cache on first use, returns a cached bitmap when one exists, and otherwise decodes
 * the drawable, shrinks it through downscaleBitmapToOrig and stores the result. Types outside the
 * valid range yield null.
 */
package milator.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import milator.storage.DeviceContext;

class LocationIconUtil
{
  public static final int YELLOW_ICON      = 0;
  public static final int RED_ICON         = 1;
  public static final int DARKGREEN_ICON   = 2;
  public static final int DARKVIOLET_ICON  = 3;
  /**
   * Sizes the cache and bounds the valid type values; it must stay one past the highest icon
   * constant.
   */
  public static final int NUMICONS_AVAILABLE   = 4;
  private static Bitmap[] s_icons = null;

  public static Bitmap getIconBitmap(Context theContext, int type)
  {
    if(s_icons == null)
    {
      s_icons = new Bitmap[NUMICONS_AVAILABLE];
      for(int i = 0; i < NUMICONS_AVAILABLE; i++)
        s_icons[i] = null;
    }
    Bitmap bmp = null;
    // For example, a type of 4 or -1 returns null before any resources are read.
    if(type < 0 || type >= NUMICONS_AVAILABLE)
      return bmp;
    bmp = s_icons[type];
    if(bmp == null)
    {
       Resources res = theContext.getResources();
       switch(type)
       {
         case YELLOW_ICON:
              bmp = BitmapFactory.decodeResource(res, R.drawable.yellow_location_icon);
              break;
         case RED_ICON:
              bmp = BitmapFactory.decodeResource(res, R.drawable.red_location_icon);
              break;
         case DARKGREEN_ICON:
              bmp = BitmapFactory.decodeResource(res, R.drawable.darkgreen_location_icon);
              break;
         case DARKVIOLET_ICON:
              bmp = BitmapFactory.decodeResource(res, R.drawable.darkviolet_location_icon);
              break;
         default:
              break;
       }

       // A failed decode leaves the slot null, so the next call for that type tries to decode
       // again.
       if(bmp != null)
       {
          bmp = downscaleBitmapToOrig(bmp);
          s_icons[type] = bmp;
       }
    }
    return bmp;
  }

  // Scales the icon down by the device density factor; falls back to the
  // unscaled icon if scaling fails.
  private static Bitmap downscaleBitmapToOrig(Bitmap bmp)
  {
    Bitmap ret = bmp; // err on safe side
    try
    {
      float densityFactor = DeviceContext.getDensityScaleFactor();
      // For example, a 96-pixel-wide icon with a factor of 2.0 becomes 48 pixels; the cast
      // truncates fractions.
      int iconWidth = (int)(bmp.getWidth()/densityFactor);
      int iconHeight = (int)(bmp.getHeight()/densityFactor);
      ret = Bitmap.createScaledBitmap(bmp, iconWidth, iconHeight, true);
    }
    catch (Exception e)
    {
    }
    return ret;
  }
}
