/*
 * Extends the generic point with a short category code and holds the names and codes used for
 * ski-area categories. Lifts and trail colours map to codes 0 to 6 through initCategoryTable,
 * while labels such as lodge and bowl are plain strings. Only getType, getCategory and toString
 * are overridden, so the binary, text and waypoint forms are the inherited ones and carry no
 * category.
 */
package milator.pois;

import java.util.Hashtable;

public class PoiGenericWithCategory extends PoiGeneric
{

    /**
     * Label strings that have no code of their own and are not included in initCategoryTable.
     */
    public static final String LODGE_STR                = "Lodge";
    public static final String BOWL_STR                 = "Bowl";
    public static final String RESTROOM_STR             = "Restroom";
    public static final String PARKING_STR              = "Parking";
    public static final String TICKET_STR               = "Ticket";
    public static final String DROPOFF_STR              = "Drop Off";
    public static final String TERRAIN_PARK_STR         = "Terrain Park";        
    private short _category;

/**
 * Codes 0 to 6, each paired with its display name; getCategory returns the stored short widened to
 * int.
 */
public static final short LIFT              = 0;
public static final String LIFTS_CAT_STR    = "Lifts";
public static final short GREEN             = 1;
public static final String GREEN_CAT_STR    = "Green Trails";
public static final short BLUE              = 2;
public static final String BLUE_CAT_STR     = "Blue Trails";
public static final short BLACK             = 3;
public static final String BLACK_CAT_STR    = "Black Trails";
public static final short RED               = 4;
public static final String RED_CAT_STR      = "Red Trails";


public static final short DOUBLE_BLUE          = 5;
public static final String DOUBLE_BLUE_CAT_STR = "Double Blue Trails";

public static final short DOUBLE_BLACK          = 6;
public static final String DOUBLE_BLACK_CAT_STR = "Double Black Trails";

    public PoiGenericWithCategory(float latitude, float longitude, short category)
    {
        super(latitude, longitude);
        _category = category;
    }
    
    /**
     * Type 2 distinguishes this class from the base (0) and altitude (1) variants, and compare
     * checks both type and category.
     */
    public int getType()
    {
        return (2);
    }    
    
    public int getCategory()
    {
        return _category;
    }
    
    public String toString()
    {
        String result = super.toString();
        return (result + ":categrory=" + _category);
    }

    // Maps category names to category codes.
    public static Hashtable initCategoryTable(Hashtable categoryToNameTable)
    {
        // Clears the passed table, or creates a new one when it is null, then fills it and returns
        // that same table, so any earlier entries are lost. Keys are display names and values are
        // Short codes; for example, Blue Trails gives 2.
        if (categoryToNameTable == null)
            categoryToNameTable = new Hashtable();
        
        categoryToNameTable.clear();        
        categoryToNameTable.put(LIFTS_CAT_STR, new Short(LIFT));
        categoryToNameTable.put(GREEN_CAT_STR, new Short(GREEN));
        categoryToNameTable.put(BLUE_CAT_STR, new Short(BLUE));
        categoryToNameTable.put(BLACK_CAT_STR, new Short(BLACK));
        categoryToNameTable.put(RED_CAT_STR, new Short(RED));
        categoryToNameTable.put(DOUBLE_BLUE_CAT_STR, new Short(DOUBLE_BLUE));
        categoryToNameTable.put(DOUBLE_BLACK_CAT_STR, new Short(DOUBLE_BLACK));
        return (categoryToNameTable);
    }
}
