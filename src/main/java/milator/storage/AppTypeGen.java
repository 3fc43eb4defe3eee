/*
 * Holds three fixed package-name strings as public constants, two of them identical.
 */
package milator.storage;

public class AppTypeGen
{
    public final static String packageName = "com.milator.gpsnauticalcharts";
    public final static String packageNameForLicensing = "com.milator.nautical_webvec";
    public final static String packgeNameInManifest = "com.milator.nautical_webvec";
}
