/*
 * Holds planetary constants (pole latitudes, dateline, longitude span and radius) in fixed model
 * instances and exposes them through static getters that all read one lazily chosen default model.
 * Each getter calls initModel first, which picks TESTMODEL when the "gis.projection.model"
 * property equals "TESTMODEL" and EARTH otherwise. The circumference is derived from the radius on
 * first request and cached on the model, and radiansToMeters and getDistanceToHorizon build on
 * these values.
 */
package ie.quamevia.cs.dsg.hermes.gis.projection.model;

import ie.quamevia.cs.dsg.hermes.gis.MobileGIS;

public class WorldModel
{
    private static WorldModel _default;

    public static WorldModel EARTH = new WorldModel(90.0f,-90.0f,180.0f,360.0f,6378137f, "EARTH");
    public static WorldModel MARS = new WorldModel(90.0f,-90.0f,180.0f,360.0f,6378137f, "MARS");
    public static WorldModel TESTMODEL = new WorldModel(1000.0F, -1000.0F, 18000.0F, 36000.0F, 10.0F, "TEST");

    private final float northPole;
    private final float southPole;
    private final float dateline;
    private final float lonRange;
    private final float planetRadius;
    /**
     * Holds -1 until getPlanetEquatorialCircumference first computes it.
     */
    private transient float planetCircumference;
    public final String key;

    private WorldModel(float north_pole , float south_pole, float dateline, float lon_range, float planet_radius, String key)
    {
        this.northPole = north_pole;
        this.southPole = south_pole;
        this.dateline = dateline;
        this.lonRange = lon_range;
        this.planetRadius = planet_radius;
        planetCircumference = -1.0F;
        this.key = key;
    }

    /**
     * The property is read only while _default is null, so a later change to it has no effect on
     * the chosen model.
     */
    private static void initModel() {
        if(_default == null) {
            if("TESTMODEL".equals(MobileGIS.getProperties().getProperty("gis.projection.model")))
                    _default = TESTMODEL;
            else
                _default = EARTH;
        }
    }

    public static float getNorthPole() {
        initModel();
        return _default.northPole;
    }

    public static float getSouthPole() {
        initModel();
        return _default.southPole;
    }

    public static float getDateline() {
        initModel();
        return _default.dateline;
    }

    public static float getLonRange() {
        initModel();
        return _default.lonRange;
    }

    public static final float getPlanetRadius() {
        initModel();
        return _default.planetRadius;
    }

    public static final double getDistanceToHorizon(int heightAboveSurface)
    {
        // Straight-line distance to the horizon, sqrt(h(2R + h)), in the radius's units; on EARTH,
        // h = 100 gives sqrt(100 * 12756374) ≈ 35716 m.
        return Math.sqrt(heightAboveSurface * (2.0D * WorldModel.getPlanetRadius() + heightAboveSurface));
    }

    public static final float getPlanetEquatorialCircumference()
    {
        initModel();
        float planetCircumference;
        if(_default.planetCircumference != -1.0F)
            planetCircumference = _default.planetCircumference;
        else
        {
            // compute once and cache on the model
            WorldModel _tmp1 = _default;
            // 6.2831855F is 2π as a float, so EARTH gives about 40,075,017 m.
            planetCircumference = 6.2831855F * _default.planetRadius;
            _tmp1.planetCircumference = planetCircumference;
        }
        return planetCircumference;
    }

    public static final float radiansToMeters(float distRad)
    {
        // Scales the fraction of a full turn by the circumference; π/2 on EARTH gives a quarter of
        // it, about 10,018,754 m.
        return getPlanetEquatorialCircumference() * (distRad / 6.2831855F);
    }


}
