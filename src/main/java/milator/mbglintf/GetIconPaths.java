/*
 * Supplies fixed asset paths, under "styles/", for the images and data file that the map layer
 * draws with. Most icon kinds have a pair of methods: one returns the image path and the other
 * returns the density value that is passed along with that path. In this document, MGLOverlayUtil
 * passes the default-marker pair as the icon and final argument of MapView.addMarker. Several
 * kinds share one image, such as darkred_marker.png for the default marker, the target route point
 * and the high/low tide station. The density is 3.0 unless stated otherwise below.
 */
package milator.mbglintf;

class GetIconPaths {
    static String get_default_marker_icon_path()
    {
        return "styles/naut_images/darkred_marker.png";
    }
    /**
     * The float returned here is the last argument MGLOverlayUtil.PoiCollectionToMarkerGroup
     * passes to addMarker for ordinary POI markers.
     */
    static float get_default_marker_density()
    {
        float imageDensityMarker = 3.0f;
        return imageDensityMarker;
    }

    static String get_geotagged_photo_icon_path()
    {
        return "styles/naut_images/red_marker.png";
    }
    static float get_geotagged_photo_density()
    {
        float imageDensityPhoto = 3.0f;
        return imageDensityPhoto;
    }
    static String get_mylocation_icon_path()
    {
        return "styles/naut_images/myloc.png";
    }
    static float get_mylocation_density()
    {
        float imageDensity = 3.0f;
        return imageDensity;
    }

    static String get_predictedpath_icon_path()
    {
        return "styles/naut_images/predicted_path.png";
    }
    /**
     * Predicted-path images use 2.0 rather than the 3.0 used by most markers.
     */
    static float get_predictedpath_density()
    {
        float imageDensity = 2.0f;
        return imageDensity;
    }

    static String get_onroutepoint_icon_path()
    {
        return "styles/naut_images/darkviolet_marker.png";
    }
    static float get_onroutepoint_density()
    {
        float imageDensity = 3.0f;
        return imageDensity;
    }

    static String get_targetroutepoint_icon_path()
    {
        return "styles/naut_images/darkred_marker.png";
    }
    static float get_targetroutepoint_density()
    {
        float imageDensity = 3.0f;
        return imageDensity;
    }

    static String get_alongroutepoint_icon_path()
    {
        return "styles/naut_images/orange_marker.png";
    }
    static float get_alongroutepoint_density()
    {
        float imageDensity = 3.0f;
        return imageDensity;
    }

    static String get_longtouch_for_object_query_icon_path()
    {
        return "styles/naut_images/purple_marker.png";
    }
    static float get_longtouch_for_object_query_density()
    {
        float imageDensity = 3.0f;
        return imageDensity;
    }

    /**
     * Builds the path by plain string concatenation, with no checks on the name. For example,
     * "abc" gives "styles/naut_images/imak/abc.png", and a null name gives ".../imak/null.png".
     */
    static String get_imak_icon_path(String imak)
    {
        String retval = "styles/naut_images/imak/" + imak + ".png";
        return retval;
    }

    /**
     * Points to a text file rather than an image, so it has no density method.
     */
    static String get_s57obj_type_desc_file_path()
    {
        return "styles/s57types.txt";
    }

    static String get_search_result_icon_path()
    {
        return "styles/naut_images/red_marker.png";
    }
    static float get_search_result_density()
    {
        float imageDensity = 3.0f;
        return imageDensity;
    }

    static String get_high_low_tide_station_icon_path()
    {
        return "styles/naut_images/darkred_marker.png";
    }
    static float get_high_low_tide_station_density()
    {
        float imageDensity = 3.0f;
        return imageDensity;
    }

    static String get_tidal_current_station_icon_path()
    {
        return "styles/naut_images/darkgreen_marker.png";
    }
    static float get_tidal_current_station_density()
    {
        float imageDensity = 3.0f;
        return imageDensity;
    }

    static String get_active_current_station_icon_path()
    {
        return "styles/naut_images/darkviolet_marker.png";
    }
    static float get_active_current_station_density()
    {
        float imageDensity = 3.0f;
        return imageDensity;
    }

    static String get_ball_icon_path()
    {
        return "styles/naut_images/ball.png";
    }
    /**
     * The ball image uses 1.0, the lowest density returned here.
     */
    static float get_ball_density()
    {
        float imageDensity = 1.0f;
        return imageDensity;
    }

    static String get_wind_direction_icon_path()
    {
        return "styles/naut_images/wind_direction.png";
    }
    static float get_wind_direction_density()
    {
        float imageDensity = 3.0f;
        return imageDensity;
    }
}
