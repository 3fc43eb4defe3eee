package com.mapbox.mapboxgl.views;

public final class R {
    public static final class attr {
        public static final int centerLatitude=0x7f01001d;
        public static final int centerLongitude=0x7f01001e;
        public static final int debugActive=0x7f01001f;
        public static final int direction=0x7f010020;
        public static final int rotateEnabled=0x7f01002d;
        public static final int scrollEnabled=0x7f01002e;
        public static final int styleUrl=0x7f01003d;
        public static final int zoomEnabled=0x7f010046;
        public static final int zoomLevel=0x7f010047;
    }
    public static final class styleable {
        /** Attributes that can be used with a MapView. */
        public static final int[] MapView = {
                0x7f01001d, 0x7f01001e, 0x7f01001f, 0x7f010020,
                0x7f01002d, 0x7f01002e, 0x7f01003d, 0x7f010046,
                0x7f010047
        };
        // offsets of each attribute's value in the MapView array
        public static final int MapView_centerLatitude = 0;
        public static final int MapView_centerLongitude = 1;
        public static final int MapView_debugActive = 2;
        public static final int MapView_direction = 3;
        public static final int MapView_rotateEnabled = 4;
        public static final int MapView_scrollEnabled = 5;
        public static final int MapView_styleUrl = 6;
        public static final int MapView_zoomEnabled = 7;
        public static final int MapView_zoomLevel = 8;
    };
}
