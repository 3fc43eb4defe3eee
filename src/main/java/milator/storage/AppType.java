/*
 * Maps the app's fixed package identifiers to its behaviour: the display name, which country chart
 * codes are offered, whether a store market check or in-app billing applies, which Base64
 * licensing key and review URL are used, and which device-ID suffix is appended. Two values drive
 * every query: getPackageName, which returns FREE, and getPackageNameForLicensing, which returns
 * CLIENT_PKG. Each public query compares one of them against the string constants with ordered
 * equals chains, so the first matching branch decides. Country codes are integers from 0 to 41,
 * and -1 means the package is not tied to a single country. getSupportedCountries caches its list
 * in two static fields and rebuilds it when the debug option read from TrackStorePreferences
 * changes. When the package gives no country, getStartCountryWhenAppIsLaunched falls back to the
 * default locale's language and three-letter country.
 */
package milator.storage;

import java.util.Locale;

import milator.util.IntVector;

/**
 * Every member is static and the class keeps no per-instance data; the only mutable state is the
 * pair of static fields behind getSupportedCountries, which every caller shares.
 */
public class AppType
{
    private final static String DEFAULT_OLD_BASE64_PUBLIC_KEY =
            "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAng4aBK5o+JhYeyn5bxD592CzjIegmlULNSIPT4jGHwbLiPD6dAwUw7HXR6eKdsVISac31BVSEBsG+3+mi8kf4BToAeMBhEjhY3n52j+mW8ZRMDqDuYj4eee0qAzVnUJpMWB/LhGvwOGIyEqLK4ScqqfYCIlfFl1rVXujKOAc2FOxrNiR6mlHPHwIGHAvpRSTPBwZlKBAb2BuI1g5TwST+ugBBr0n8YI/P8nd3kBGIDWCFqCmYAWQubSreQkwK1CwPGANKqj+DeMxoLzdPmlt3LUGYx7G50HK8Ge03aZpH6DmXrWNaRvacbThErxV86FDf53ogb2/M3KNS+5MLWus5wIDAQAB";

    private static final boolean ALLOW_IN_APP_SUPPORT = true;
    private static final String AMAZON_STORE = "amazon";

    /**
     * Value returned by getPackageName. It holds the same string as WEBSITE_PKG, so
     * okayToUpdateFromWebsite returns true for it, getCheckForKeys returns true, and
     * getCountryCodeFromPackage stops at its first, empty branch and returns -1.
     */
    private static final String FREE = "com.milator.gpsnauticalcharts";
        
    /**
     * Carrier build package strings. In getCountryCodeFromPackage US_VZW_ANDROID maps to code 0
     * and UK_CAR_ANDROID to 3. US_CAR_ANDROID and CB_CAR_ANDROID hold the same strings as
     * PACKAGE_TYPE_NOLIC_US and PACKAGE_TYPE_NOLIC_CB, and they are the only packages for which
     * showExactlyMatchingCountry can return true.
     */
    private static final String US_VZW_ANDROID = "com.milator.nauticalcharts_us_vzw_android";
    private static final String US_CAR_ANDROID = "com.milator.nauticalcharts_us_car_android";
    private static final String CB_CAR_ANDROID = "com.milator.nauticalcharts_cb_car_android";
    private static final String UK_CAR_ANDROID = "com.milator.nauticalcharts_uk_car_android";

    /**
     * getForceDisableMarketCheck compares the manifest package against all of these carrier
     * strings. getCountryCodeFromPackage and getAppName map only some of them: the US, UK, IS, II,
     * LV and PT carriers have no branch there, so they yield -1 and an empty name suffix.
     */
    private static final String NL_CARRIER = "com.milator.nautical_carrier_nl";
    private static final String BE_CARRIER = "com.milator.nautical_carrier_be";
    private static final String NZ_CARRIER = "com.milator.nautical_carrier_nz";
    private static final String US_CARRIER = "com.milator.nautical_carrier_us";
    private static final String UK_CARRIER = "com.milator.nautical_carrier_uk";
    private static final String DE_CARRIER = "com.milator.nautical_carrier_de";
    private static final String DK_CARRIER = "com.milator.nautical_carrier_dk";
    private static final String HR_CARRIER = "com.milator.nautical_carrier_hr";
    private static final String ES_CARRIER = "com.milator.nautical_carrier_es";
    private static final String BR_CARRIER = "com.milator.nautical_carrier_br";
    private static final String AR_CARRIER = "com.milator.nautical_carrier_ar";
    private static final String OM_CARRIER = "com.milator.nautical_carrier_om";
    private static final String EE_CARRIER = "com.milator.nautical_carrier_ee";
    private static final String ZA_CARRIER = "com.milator.nautical_carrier_za";
    private static final String MT_CARRIER = "com.milator.nautical_carrier_mt";
    private static final String IS_CARRIER = "com.milator.nautical_carrier_is";
    private static final String LV_CARRIER = "com.milator.nautical_carrier_lv";
    private static final String II_CARRIER = "com.milator.nautical_carrier_ii";
    private static final String PT_CARRIER = "com.milator.nautical_carrier_pt";

    /**
     * getStoreName reports AMAZON_STORE for this licensing package and 'unknown' for every other
     * one. getShowPurchaseCharts also returns true for it even when getInAppBillingNeeded is
     * false.
     */
    private static final String CARRIER_LITE = "com.milator.nautical_carrier_lite";

    /**
     * PLAYBOOK_* package strings. getCountryCodeFromPackage maps each country variant to its code
     * (PLAYBOOK_NL gives 4, PLAYBOOK_AT gives 19). PLAYBOOK_LITE has an empty branch and gives -1.
     * It is the only string isPackageLite accepts, and getCheckForKeys leaves it out.
     */
    private static final String PLAYBOOK_LITE = "com.milator.gpsnauticalcharts_lite_pb";
    private static final String PLAYBOOK_UK = "com.milator.gpsnauticalcharts_playbook";
    private static final String PLAYBOOK_US = "com.milator.gpsnauticalcharts_playbook_us";
    private static final String PLAYBOOK_NL = "com.milator.gpsnauticalcharts_playbook_nl";
    private static final String PLAYBOOK_CA = "com.milator.gpsnauticalcharts_playbook_ca";
    private static final String PLAYBOOK_BE = "com.milator.gpsnauticalcharts_playbook_be";
    private static final String PLAYBOOK_IS = "com.milator.gpsnauticalcharts_playbook_is";
    private static final String PLAYBOOK_DE = "com.milator.gpsnauticalcharts_playbook_de";
    private static final String PLAYBOOK_CB = "com.milator.gpsnauticalcharts_playbook_cb";
    private static final String PLAYBOOK_ZA = "com.milator.gpsnauticalcharts_playbook_za";
    private static final String PLAYBOOK_HR = "com.milator.gpsnauticalcharts_playbook_hr";
    private static final String PLAYBOOK_OM = "com.milator.gpsnauticalcharts_playbook_om";
    private static final String PLAYBOOK_EE = "com.milator.gpsnauticalcharts_playbook_ee";
    private static final String PLAYBOOK_AR = "com.milator.gpsnauticalcharts_playbook_ar";
    private static final String PLAYBOOK_MT = "com.milator.gpsnauticalcharts_playbook_mt";
    private static final String PLAYBOOK_ES = "com.milator.gpsnauticalcharts_playbook_es";
    private static final String PLAYBOOK_PT = "com.milator.gpsnauticalcharts_playbook_pt";
    private static final String PLAYBOOK_BR = "com.milator.gpsnauticalcharts_playbook_br";
    private static final String PLAYBOOK_LV = "com.milator.gpsnauticalcharts_playbook_lv";
    private static final String PLAYBOOK_AT = "com.milator.gpsnauticalcharts_playbook_at";

    // server
    private static final String SERVER_LITE_PKG = "com.milator.gpsnauticalcharts_lite_pb";
    /**
     * SERVER_PACKAGE_* strings map to country codes in getCountryCodeFromPackage and to short name
     * suffixes in getAppName. Several share their exact string with an ANDROID_MARKET_PACKAGE_*
     * constant. For example, SERVER_PACKAGE_CA and ANDROID_MARKET_PACKAGE_CA_LEGACY are both the
     * _can package, and SERVER_PACKAGE_UK equals ANDROID_MARKET_PACKAGE_UK_LEGACY. An equals check
     * against either name therefore matches the same package.
     */
    private static final String SERVER_PACKAGE_UK = "com.milator.nautical_astore_uk";
    private static final String SERVER_PACKAGE_CA = "com.milator.nautical_astore_can";
    private static final String SERVER_PACKAGE_NL = "com.milator.nautical_astore_nl";
    private static final String SERVER_PACKAGE_BE = "com.milator.nautical_astore_be";
    private static final String SERVER_PACKAGE_HR = "com.milator.nautical_astore_hrv";
    private static final String SERVER_PACKAGE_NZ = "com.milator.nautical_astore_nz";
    private static final String SERVER_PACKAGE_US = "com.milator.nautical_astore_us";
    private static final String SERVER_PACKAGE_DE = "com.milator.nautical_astore_de";
    private static final String SERVER_PACKAGE_CB = "com.milator.nautical_astore_cb";
    private static final String SERVER_PACKAGE_ZA = "com.milator.nautical_astore_za";
    private static final String SERVER_PACKAGE_II = "com.milator.nautical_astore_ii";
    private static final String SERVER_PACKAGE_OM = "com.milator.nautical_astore_om";
    private static final String SERVER_PACKAGE_EE = "com.milator.nautical_astore_ee";
    private static final String SERVER_PACKAGE_AR = "com.milator.nautical_astore_ar";
    private static final String SERVER_PACKAGE_MT = "com.milator.nautical_astore_mt";
    private static final String SERVER_PACKAGE_ES = "com.milator.nautical_astore_es";
    private static final String SERVER_PACKAGE_PT = "com.milator.nautical_astore_pt";
    private static final String SERVER_PACKAGE_BR = "com.milator.nautical_astore_br";
    private static final String SERVER_PACKAGE_LV = "com.milator.nautical_astore_lv";
    private static final String SERVER_PACKAGE_AT = "com.milator.nautical_astore_at";
    private static final String SERVER_PACKAGE_DK = "com.milator.nautical_astore_dk";
    private static final String SERVER_PACKAGE_FI = "com.milator.nautical_astore_fi";
    private static final String SERVER_PACKAGE_NO = "com.milator.nautical_astore_no";
    private static final String SERVER_PACKAGE_SE = "com.milator.nautical_astore_se";
    private static final String SERVER_PACKAGE_UA = "com.milator.nautical_astore_ua";
    private static final String SERVER_PACKAGE_AU = "com.milator.nautical_astore_au";
    private static final String SERVER_PACKAGE_RU = "com.milator.nautical_astore_ru";
    private static final String SERVER_PACKAGE_SA = "com.milator.nautical_astore_sa";
    private static final String SERVER_PACKAGE_ID = "com.milator.nautical_astore_id";
    private static final String SERVER_PACKAGE_XM = "com.milator.nautical_astore_xm";
    private static final String SERVER_PACKAGE_MU = "com.milator.nautical_astore_mu";
    private static final String SERVER_PACKAGE_LK = "com.milator.nautical_astore_lk";
    private static final String SERVER_PACKAGE_FK = "com.milator.nautical_astore_fk";
    private static final String SERVER_PACKAGE_XS = "com.milator.nautical_astore_xs";
    private static final String SERVER_PACKAGE_FJ = "com.milator.nautical_astore_fj";
    private static final String SERVER_PACKAGE_GL = "com.milator.nautical_astore_gl";
    private static final String SERVER_PACKAGE_FO = "com.milator.nautical_astore_fo";
    private static final String SERVER_PACKAGE_FR = "com.milator.nautical_astore_fr";
    private static final String SERVER_PACKAGE_IT = "com.milator.nautical_astore_it";
    private static final String SERVER_PACKAGE_GR = "com.milator.nautical_astore_gr";
    private static final String SERVER_PACKAGE_TR = "com.milator.nautical_astore_tr";

    // marketplace
    private static final String ANDROID_MARKET_PACKAGE_CA = "com.milator.nautical_astore_canusa";
    /**
     * Same string as SERVER_PACKAGE_CA. As a licensing package it selects LICENSING_KEY_CA_LEGACY,
     * the empty device-ID suffix and a true getDoLegacyDataCopy. ANDROID_MARKET_PACKAGE_CA selects
     * LICENSING_KEY_CA, the .blc suffix and none of the legacy behaviour.
     */
    private static final String ANDROID_MARKET_PACKAGE_CA_LEGACY = "com.milator.nautical_astore_can";

    /**
     * The UK and US pairs follow the CA pattern. The non-legacy name gets the current licensing
     * key. The _LEGACY name, equal to SERVER_PACKAGE_UK or SERVER_PACKAGE_US, gets the legacy key
     * and makes getDoLegacyDataCopy true. Only the US legacy package gets the .mlc device-ID
     * suffix.
     */
    private static final String ANDROID_MARKET_PACKAGE_UK = "com.milator.nautical_astore_ukirl";
    private static final String ANDROID_MARKET_PACKAGE_UK_LEGACY = "com.milator.nautical_astore_uk";
    private static final String ANDROID_MARKET_PACKAGE_US = "com.milator.nautical_astore_usa";
    private static final String ANDROID_MARKET_PACKAGE_US_LEGACY = "com.milator.nautical_astore_us";

    private static final String ANDROID_MARKET_PACKAGE_NL = "com.milator.nautical_astore_nld";
    private static final String ANDROID_MARKET_PACKAGE_BE = "com.milator.nautical_astore_be";
    private static final String ANDROID_MARKET_PACKAGE_IS = "com.milator.nautical_astore_isl";
    /**
     * Second string accepted for country code 6. getCountryCodeFromPackage and getAppName accept
     * either IS constant, but getNeedsMarketCheck and getBase64LicensingKey test only
     * ANDROID_MARKET_PACKAGE_IS.
     */
    private static final String ANDROID_MARKET_PACKAGE_IS_SERVER = "com.milator.nautical_astore_is";
    private static final String ANDROID_MARKET_PACKAGE_DE = "com.milator.nautical_astore_deu";
    private static final String ANDROID_MARKET_PACKAGE_DE_LEGACY = "com.milator.nautical_astore_de";
    private static final String ANDROID_MARKET_PACKAGE_CB = "com.milator.nautical_astore_cb";
    /**
     * Same string as ANDROID_MARKET_PACKAGE_CB and SERVER_PACKAGE_CB. The EE, AR, ES, DK, BR and
     * NZ _LEGACY constants below also equal their non-legacy twins, so any equals test written
     * against one of the pair also matches the other.
     */
    private static final String ANDROID_MARKET_PACKAGE_CB_LEGACY = "com.milator.nautical_astore_cb";
    private static final String ANDROID_MARKET_PACKAGE_ZA = "com.milator.nautical_astore_zaf";
    private static final String ANDROID_MARKET_PACKAGE_II = "com.milator.nautical_astore_ieu";
    private static final String ANDROID_MARKET_PACKAGE_II_LEGACY = "com.milator.nautical_astore_ii";
    private static final String ANDROID_MARKET_PACKAGE_HR = "com.milator.nautical_astore_hrvv";
    private static final String ANDROID_MARKET_PACKAGE_HR_LEGACY = "com.milator.nautical_astore_hrv";
    private static final String ANDROID_MARKET_PACKAGE_OM = "com.milator.nautical_astore_om";
    private static final String ANDROID_MARKET_PACKAGE_EE = "com.milator.nautical_astore_ee";
    private static final String ANDROID_MARKET_PACKAGE_EE_LEGACY = "com.milator.nautical_astore_ee";
    private static final String ANDROID_MARKET_PACKAGE_AR = "com.milator.nautical_astore_ar";
    private static final String ANDROID_MARKET_PACKAGE_AR_LEGACY = "com.milator.nautical_astore_ar";
    private static final String ANDROID_MARKET_PACKAGE_MT = "com.milator.nautical_astore_mt";
    private static final String ANDROID_MARKET_PACKAGE_ES = "com.milator.nautical_astore_es";
    private static final String ANDROID_MARKET_PACKAGE_ES_LEGACY = "com.milator.nautical_astore_es";
    private static final String ANDROID_MARKET_PACKAGE_PT = "com.milator.nautical_astore_pteu";
    private static final String ANDROID_MARKET_PACKAGE_DK = "com.milator.nautical_astore_dk";
    private static final String ANDROID_MARKET_PACKAGE_DK_LEGACY = "com.milator.nautical_astore_dk";
    private static final String ANDROID_MARKET_PACKAGE_BR = "com.milator.nautical_astore_br";
    private static final String ANDROID_MARKET_PACKAGE_BR_LEGACY = "com.milator.nautical_astore_br";
    private static final String ANDROID_MARKET_PACKAGE_NZ = "com.milator.nautical_astore_nzd";
    private static final String ANDROID_MARKET_PACKAGE_NZ_LEGACY = "com.milator.nautical_astore_nzd";
    /**
     * Same string as SERVER_PACKAGE_NZ. getCountryCodeFromPackage and getAppName reach code 2 and
     * the NZ suffix through SERVER_PACKAGE_NZ or ANDROID_MARKET_PACKAGE_NZ, so both the _nz and
     * _nzd strings lead there.
     */
    private static final String ANDROID_MARKET_PACKAGE_NZ_SERVER = "com.milator.nautical_astore_nz";
    /**
     * Besides the getDoLegacyDataCopy packages, this is the only licensing package that makes
     * getInAppBillingNeeded true. It also selects LICENSING_KEY_LITE, and getNeedsMarketCheck does
     * not list it.
     */
    private static final String ANDROID_MARKET_PACKAGE_LITE = "com.milator.nautical_astore_lite";
    private static final String ANDROID_MARKET_PACKAGE_LV = "com.milator.nautical_astore_lv";
    private static final String ANDROID_MARKET_PACKAGE_AT = "com.milator.nautical_astore_at";

    /**
     * Each market string from here to the end of the group equals its SERVER_PACKAGE_* twin. One
     * package string therefore drives the market check, the licensing key, the country code and
     * the name suffix together.
     */
    private static final String ANDROID_MARKET_PACKAGE_FI = "com.milator.nautical_astore_fi";
    private static final String ANDROID_MARKET_PACKAGE_FJ = "com.milator.nautical_astore_fj";
    private static final String ANDROID_MARKET_PACKAGE_FK = "com.milator.nautical_astore_fk";
    private static final String ANDROID_MARKET_PACKAGE_GL = "com.milator.nautical_astore_gl";
    private static final String ANDROID_MARKET_PACKAGE_FO = "com.milator.nautical_astore_fo";
    private static final String ANDROID_MARKET_PACKAGE_FR = "com.milator.nautical_astore_fr";
    private static final String ANDROID_MARKET_PACKAGE_GR = "com.milator.nautical_astore_gr";
    private static final String ANDROID_MARKET_PACKAGE_ID = "com.milator.nautical_astore_id";
    private static final String ANDROID_MARKET_PACKAGE_IT = "com.milator.nautical_astore_it";
    private static final String ANDROID_MARKET_PACKAGE_XM = "com.milator.nautical_astore_xm";
    private static final String ANDROID_MARKET_PACKAGE_MU = "com.milator.nautical_astore_mu";
    private static final String ANDROID_MARKET_PACKAGE_LK = "com.milator.nautical_astore_lk";
    private static final String ANDROID_MARKET_PACKAGE_TR = "com.milator.nautical_astore_tr";
    private static final String ANDROID_MARKET_PACKAGE_XS = "com.milator.nautical_astore_xs";
    private static final String ANDROID_MARKET_PACKAGE_RU = "com.milator.nautical_astore_ru";
    private static final String ANDROID_MARKET_PACKAGE_SA = "com.milator.nautical_astore_sa";
    private static final String ANDROID_MARKET_PACKAGE_SE = "com.milator.nautical_astore_se";
    private static final String ANDROID_MARKET_PACKAGE_UA = "com.milator.nautical_astore_ua";
    private static final String ANDROID_MARKET_PACKAGE_AU = "com.milator.nautical_astore_au";
    private static final String ANDROID_MARKET_PACKAGE_NO = "com.milator.nautical_astore_no";

    // default
    private static final String DEVICE_ID_SUFFIX = ".blc";
    /**
     * getDeviceIdSuffix returns this for the legacy-copy packages other than the US legacy one, so
     * for them the suffix contributes no characters.
     */
    private static final String DEVICE_ID_EMPTY_SUFFIX = "";
    // used for the legacy US package
    private static final String DEVICE_ID_SUFFIX_LEGACY_MIGRATED_APP = ".mlc";

    /**
     * Base64 licensing key texts, one per market package. getBase64LicensingKey picks one by
     * licensing package name and falls back to LICENSING_KEY_US_LEGACY. This class only passes
     * them on as text and never parses them.
     */
    private static final String LICENSING_KEY_CA = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAyFSrqu5vkwjFx521IjDkq+8luG5rTG3UOwJzctzzubDrMNSbK9SBKznIWaTprb9jy4dveEAXgTlEK+Ca9wVoSF2tBKq4TAbC2ieSPFQ5Bp5DgRBy5UACEaEd1VdK9247QCstOUTBF6Oz6ccsThncyFfPByWxpmC08+NymdGqy926Vjr1qXxj2Gtd0YXbUi3sM/lmG9J7sA6pRhG6LthlQkD+jelZjI5Zv7RaD4/ncAF0sjbL3VWZfPSDKby+0HGHIf/07QXrJbaK88herC1JyuNv9LpbTtIuw8nA2WW77JZdXM4LIA7TVGENWdmjuMiammaQShFwS4i1fBk3qkTw/wIDAQAB";
    private static final String LICENSING_KEY_UK = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAptcxE3r9YSU4VKKSNRmO0vf5hpxTbCV6xZqHNznB6fEMND7u2sPCw+nm+LT9GxhlRCwk4zw9z7m3pNjOmaI/t0JJo9ev5aV9vB+fr3U/0NM26LjDdU0fe/LV6XCz8To+f2RDoMpc3U842NqLotzyaQUQL8Q7vFbm4QRE/Qs6gxHrZB9sOvaX+L/d4+4CPs/5kkDdAgWdD4WQCZwtKpOFAhxF25igAL6+hrPlwyfH5A7r+2KkLIJJWQJArfhuSwqg2xGWqLp/fmawutzFccZoqSk+VyQUyVO/3fiOxq2DbiiDND6YwBZI6NU6tzYTYUsuzRr25vbFbCV4b7hiHlDrUwIDAQAB";
    private static final String LICENSING_KEY_NZ = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEArEcudHw5RX7q4xJ7TfSnSG4W42qmn5ZdcUVinCcOYXvVLzPOOql/4KMpNPlUNcx4/1bRK6U+pWoi8lpvk4YkBj9L2JY4YAQdzv8lFwHuV0i6pygJdgNsdz++XQzHisFJ0APwqPKQts8LAyWq2xEiU3Rb2UddvtaAmmM2JLDbDcqXmtX4v8CEfrU473u6PtZWas/pfujMPa319Tl6QJ+VZ7KjpMS0M8CNSkddLjeXkGj88/2PW7srn+bAV6/5iLq6BJfVJxuJPeJ+WfvnWDe2GGW6oPjIhfmIfkTWeKS2TNdkbxfBsRzt/hnkr/+ZtaZd8pLWs80JXXz48O731w4vEQIDAQAB"; 
    private static final String LICENSING_KEY_BR = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAn5ZruMn+3+nkoyPXdIgzZK5s2bOi1dLGIt2C5VRLdJyyxgUdFTVwBtt4t4XsCvMpf2/1Azbd09RNexdEa0Giav2t7eu/qtnUjnKlS1ZgX4PsC1vkupq4uo6Gp0tPXrITZus4n1q4CN0BN2Tb9p0KuSFxOSEbfcWB7oEyD64PF3YnyMrH6DeaDDR/Qor0PCS1YDIThan+mOabZZpfAn8+m+KoH1pbIrY1l1cr/zu4rBrcnS7N0GqNaclgeNCjyqZW+9q221aSeOA+NZiiVDLw6C7Ut8YCt4fPigcf2PUtujPH/5+72UDYKdmz4srW4TWM7lPrPMApcp2PfrDRSrnTMQIDAQAB";
    private static final String LICENSING_KEY_NL = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAuBvOu7sIncPCFdjfUhPwD+59FsyatEr76zikUN/pkijP6hvLeBdAFxlKPbBoD3OVVVkVo3HPM3Zp+DjSQxytSYYK24eAV7cdf9EjmLskvC2sQ1CYGG2Omw++GmVEkIBB/V9OypJ6BLmHDc/k6sryaA02iPvPM9s7ZaUj9WVa/h8qA7d81AjwW45JKMqTcXk51jB0TRJxYyE/2YjePbs0vghcRbaQYdmG3gpUIcSSkuBfpemGlR4ueAhMrpvzbZDARmob/hHRdJGdiIDnlfW8X+c1sZkVwG/uZDES0SdYqQ/tjbQWdnNK9Ta/Xc4cnjMCupCiKPlHxmlnW2vNuZT2pQIDAQAB";
    private static final String LICENSING_KEY_DK = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAxQm0gAqokCgvMpgZFKZ9Vw4mOqTLDLkqRqJg+1Bh8p5fbnO6kyDvlbCYAhfqa8GuFGBC8YQtghU5i3s2poi85/Myrd9mGlcOUwdtYeziqMmNUkNj8MqGIvOIyRXKW8rPlvHajOyNX1rB/4G0aPrcV5prgeLYGovwp7Ul659vZrss/KuPfSL0hWxGI7JSKesxpuJVXeFUCjJaYflYmE70r84o0CUOrrQgDs0ddgX9mcFKK/B9h7VtgxolUQYAepMAWoNjsDvnMshhvEzi8ZYlscLIlnkctlyMIPmmYW3xzpJf0KPi7Hgo8aub+/kgKu/Va8O0D6Ptjew4lkJ8oSf1swIDAQAB";
    private static final String LICENSING_KEY_IS = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAtEHthDnEkQ8LCnln1LB6tWZurNAFzqhnvay6DgeJMSvWgyhGe4WrxNXMekiFXQCMfPXnTcMMxYy9OGpx6t6lUlm/HnMvBDqGTTiHFKIk044M3/kAVtkWqunEL8NBMag9tMYWac69EYw7xN7uYU7p4owPPB722qQkTuJn8QUpJw+X3jhGSYeuUjTNEs4qr3jpPj1D9UriDVy1oxeausMj/dO1RwToUhEiJCwngFTYKtq0c8AubOm9z3sWInZq3pczUJDSjiYBPSqHS1BUe5MEF6ebHbwtLBCw5nasxH6CIYDEsgXsIQkc1wGcM70V8B7lhubdjTV60CFnR3Onw+wuQQIDAQAB";    
    private static final String LICENSING_KEY_DE = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAnzhoJFGQc2xrc2nG6EMeUhOkxaBH4Udjcy/ejfR5z1uo1K69XSOENdJvrPScVe47alcl5R1AeHIfSpIDYL+7iKGehbhbYWaWPL531Gnyx3vyIBVxxK0p6BsC9ep0omBcaO3n4L3QAB8+uYM7HRPHQGquClzcWSiIofVJ+BK5gOEuoHlBxugC2XmU/Uofio9yAyb4Jtvovxt1EVUcAsBfo6v3D4UAwA6xqLyZpBmJcQGdNB+mMzlZHvXcM5ZL6lqCTCxjqgt2ZF3BYHKbH0RahHNVgFurRkU9KIhhBpG22dODYkRvzdLo2Wh35l9N5vgx82FUHdzMEdPumNpd83W2BwIDAQAB";
    private static final String LICENSING_KEY_ZA = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAgsmK4t9m2ZRxeTnU9MNOrPPGOrLzr1+4pOSxJwCIZCwUFO7HBsl29Fg+5FAI4i1lBZulL455wI5tzNSEHZY0UMs+1yUcgAJ8IpZGTbWtMx50qE69q+I4wTnOfTck8jzRM4wkqj32L0cZ5wcWIHLZaHFEYOBsznMeM9tJX/z5GEAMK+XSjTHsfnxU2DnDQWckAdRC7QL0pR56Sn9lh/nWr8CaDkb0DAZxglZPn67ZxJZUrp8xvKjSmjdPa0/iuCazF71BWfU8NGjPGudj/Azwo9OAYwjQeZURZhN4X9Tr8ZXtR+aXHAtTwBnqtkga4B4s9spblJVaBf9LGcl0A6To7QIDAQAB"; 
    private static final String LICENSING_KEY_HR = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAsMF11fERzlzlL9EZ6lB5AiTAks1/ArvdedjFuJXo55g1YgbBSzdNgpSV+YLJgv7d8+o5HZUUY+p4sNIPg6Etydjyg/0Xcu4VmIbS8ynLm7voIfKZ3eRjoYOc+6zKs+uPIn5sVZONYu6d7hd03gB1ukb1yHb98T8E+k8iZoGFKrCl3BTRPk5ldqbeAgw/W2Lb7gN60uqd3lUXkTk/RtiT4Y6U2JkI6vsMwNg0SxWIMEtH2cBxL9aGHUtm03Q5G7AvdRs4peV/lzSDMXe38Ds+9DPdxvrCJhRvKl0hREd541it5Y1LbzITDvOPWSRiNDKrzpRfPgLyuf4QpEt0Zq4IsQIDAQAB";
    private static final String LICENSING_KEY_OM = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAxfl4/DNMMQhM7214qaJ/DMdbN4xxmMtBFElZPyYBM3G75DfnyeLT4loo/+tEXVYtgQuCzDT9TyS4RvvkMSlwgNu181dr+LPnJhVWlcF4th2YTJECwIWaBcQSfuqebhIXiJ+QTSq6msx5SB+T7dAsc07/v310hGtKR3KYgbwK3LEnhLGEbps3PxPc6KynfhzsE+/aGFzMakKak6yLXi9IJlNnqnKGvZCYi3rQ0fdLLlnRbn3EepodCqD73VlsMSFDRRx9/mzNfuBaDTnYt8px20RbNElpBWGWbjFn63c/rF7tcV0bqli/7wy1dMPE44rB7A+c73e+bBg5rvNUggkjXQIDAQAB";
    private static final String LICENSING_KEY_EE = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAkETjnXK9tYpb5hWzR9G0ZKVV/CaTwl20tnfwE5yNl/EXNJEZWaqr1nZb3Ycny3TRvpVpUcnhvFxmdU3afO3C/lcPb0Q+7WaMU6ZAOrGCHiTz5WW8F1F1uAQGTORIslHmRpmqd3k/4tNozWuLdh5swPUV+xx3A3lIpRzwCOT4ACxVlDb+CrndxnyX4TaainOc9v7VKPkXM8f1BbvlYpVMV7QO2gY4M1m6IAqDw4yueuPRUiz1+AKugmg0MMH/xgoA+I6SQxO+Aan1onQJLf7qzsnWghhTIb7GLAAoJIrrlEo0P03A/v9BH/F/FgN6mSQvbq9EI4AM+qyngK90ZJGyHQIDAQAB";
    private static final String LICENSING_KEY_AR = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAkWDbIUIhDnGD5DrkdcPQrRKHWYKz6sMIbMvW4ECtki+kS8RzmKug3NTaLgHDHkoL0AMdl1lKos7xku52Ghb8fN6ZNa8A7pHOOmevzz27qq2IzwbqiWi07M0rWNor6mNFBugAof1qPE2Hkv+eTjtRcHtB9fcq6cY0fXn5YYM4IYiQ6EedfpA6TnOPsO6c0uaoSGTU9DZ/k57C6i66rIb2yBNAFVg4W0sKEuUiIYA75/IqvdEjN+I53BQVGFo9a/5w0fhfJsoaSUvxCu7vUnTl6tdq0gNf18giHDsNO2Gu/HjzxJBOK64kVpfJcYDRp2mcnylikyJna5HdY8ZPY7oyUQIDAQAB";
    private static final String LICENSING_KEY_MT = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAq0vUJYRvoK1RH79oIkZHxJMI9O9EA3UdN1o+8JHo/jJO5OY6FxxwPhSP/iTEGx0xAxSuXEdrbkNLWPoi8iKMM49v21kdEoSosWT4Y690SvsmYRjH7aWUsHpwi2nJuLGJPri13PJWmHCzuh4Pcd3KtCtHf9rIFcj1NXrvMtdLOdbAUdeZ7N2tmo5u8P71qcacnFtF7+XbZIj5W3wMVwA7l6L+NoEVqezTST3j6dXodckwG7joJ5cXntcokDB79pGkwdTMXq8VfqGf43smz/Xq1X70rXQZto745nPULRVj8rHNCWLs6DtptRKuR12jzYEHZHaUBXoXCNxmrN/zLKd6FwIDAQAB";
    private static final String LICENSING_KEY_ES = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAkj89OIrYTnKNa55B5Oo43kn6qPzgj/rO8WpZSgday7Y4IN+qlorH6RSp54aWfYIHMFAPvFRLww1Kr19PwJnrkm8+jH8qFPxTh1qiAi5thfJmb67LL57gwX6Tl1i7/QonIcQ4rNrN5oiiaYCgq5zs8Ldxk1iO7fI+lX+pL0vRYuFBlQDqXKHyuLpJCBO/QboO70P7oYyMhSfyyyH2yZ48k0d7IJ3d8qN20pk8fbF6ZHVhfzUle9gutZrtCmCF5sKKca1X8Et9Dy0HzciGMbE24iHhpMyfrm6vV0Q7zDWy+92HZtGtxag4fE64wZ35ebRPOe5S2+GiguQiF2O/AiDFuwIDAQAB";
    private static final String LICENSING_KEY_PT = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAwROP/CVpQjF/OPc75e9pFN0KMd3JkOJdUybo1BXVuoS45XZ4uJbZNAhmmjGKyZXftspQVdUAEOu4hvdoqyGhjSyhC5KkyrH1udznXBJ9js+yQPUBglLhlx6EVmY5dbmVt0eS1w2Ckq4Afj/Cc8wMuGk3iY03w88PTPcII7P66NM5aZHyGmdkr7ozwdUDTyd9Oe/QpAk4ObDHxVdssZXrBBlcKXnrkXkyCVMSUUzHWFrLJsHm6/cSV/zNQ3JYE3CQx3dEZtitWQXuSqVtB8Lta2EqEQOP0zrMe9jURHn6uMZr+2LyfGFdSPIgPAtzmKK3KVpm9BjBLrCwgRGR0Zyf9wIDAQAB";
    private static final String LICENSING_KEY_LV = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAyp+lVu0VIurl/5HTvyEWWhs7lwyBtgp87KHU1kJQZ1Q46cpkqDlJM6O02lc/RJxV6VE+LnHnxNB4C9GV1jppOTrmbrmv2tN0Z0W6zHAI4dmGzee1bhpjjHNLW2ealHyNVhf+JrLwkCIt91ui+Fwd3ThBpbU0/rzJxLR1rMDw2QuBu+8rrg3D7MR09+svswa3/IgfuuvlPjtmTsDl2UA8U8bRmevSqOr6IRL3RzE2lr0X6RB5bmGjKhkOKph8AjVtGDoWBZ6iZH8XZvD5ErlbmTPZSPxO6tnN/LcAYnDQFDpAREQaU3KHSANhSoXA1lPCEWqZgdymMfKuSEkO8CD6ZQIDAQAB";
    private static final String LICENSING_KEY_AT = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAgjbTXrBVCGc3i9lV1jBnjzz/bUuy1yAVhlHSQxXXOHJtTcboY9/IBR4+qpVRLevStDIGCClpl4jRf9Fhz7tjz5Gd5S2QirzzA/YbzohKpJbHo7qaPaF4j/20ezCKrH6rhy/YYVs0DXfud/rG3L3WvCWr9PVNnNPn12iDuP+kwNAUoNSnCojxBUVBh60AgC494DabzCaAVy72p0BAy97AKw2qBjbiRXVFbc2KW8zTaJmcqZ8BSpEZCEUKP8fR26XjmZBGSHzgwhp8gXLTqpLUOZhKi0dqdgHGxK4o4vJXoUVO/JwcPflShURupbJnFLQ2Kphnwsw5ePAnZKwKgCL0cQIDAQAB";

    private static final String LICENSING_KEY_II = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEA4Jie4W8aD/vigwu4VK5iKUtgS8n+ElNL0lbFUO6Cg+x0MzFt7+RRhZVcVg0oz/EfR/72h7nKbhPZbVPOV9REwgwYCEye05xKxwlil8dD3oFVv4j9sHlgDdqZ0JCWcfVxQ/ICsKHMd2o2IbMYc9LqCZQAuywob3HwVfSwp4kZEJckSIEBP9W7+bVFGe1Vq47JrFuzRwyQA+KlAmJpvxFCLTIES027FRtytLg02m0yH8J+2eMQ7JjTldW5qJri6z0+F5woaCkvwXkstsQAju70aogUpRTHGCTHBLDWXwesxOxKAgKGiRFdqeQOYDAEvpBLg8ZZc/GZl0hq1ZnOu865dwIDAQAB";
    private static final String LICENSING_KEY_IT = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAnivJXwb153o8epu+MToZdmsAU/aZBlomVQdplpJv2h2aRW3itvxHcAy2h0MAZ1+sDkx/er7BTUvoiFutwvSsftNafjZW2nmMO7xd6ENzEN+4gq4cg24lraWGL1ND9TdIuGrwueKyuzQ91Qyvs+YCuu68KufTlSASB1LrlFAzlym2LPfKxLpo7jwyXdlZsAiRg4L2pAUseKD5KV/anLog3lzIc/Sc1dRB8RFKqY/w9ElnkQQYWFysV9jcUBjq6cS3SYnWvt29Z2zICswIywn657/DdAnCzQl5ZDDxNjXtPxYUF+kciVvob7OuS7daWlFOfUDeofvkYJAiiqNlmfkgHwIDAQAB";
    private static final String LICENSING_KEY_DE_LEGACY = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAng4aBK5o+JhYeyn5bxD592CzjIegmlULNSIPT4jGHwbLiPD6dAwUw7HXR6eKdsVISac31BVSEBsG+3+mi8kf4BToAeMBhEjhY3n52j+mW8ZRMDqDuYj4eee0qAzVnUJpMWB/LhGvwOGIyEqLK4ScqqfYCIlfFl1rVXujKOAc2FOxrNiR6mlHPHwIGHAvpRSTPBwZlKBAb2BuI1g5TwST+ugBBr0n8YI/P8nd3kBGIDWCFqCmYAWQubSreQkwK1CwPGANKqj+DeMxoLzdPmlt3LUGYx7G50HK8Ge03aZpH6DmXrWNaRvacbThErxV86FDf53ogb2/M3KNS+5MLWus5wIDAQAB";
    private static final String LICENSING_KEY_CA_LEGACY = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEA3flbYliq21Hho7Vtajw6criGkBpbIJD8uQjjuZUuil25u1/dFYlK1iWEmHZ3jSudsdGM6Lzx4j839p72e/up+em/gYt99aJsjMVxBhufTKy/yHkyWj7ovv2IkByoftSGlhXvChZRr4kwG5yYr3XpVSt228M+xtvKRbD8TrqIVbUPjxP9XTX7jN0qdlvtbTJ0SgBaPSkRA0lPLo4GBajhOj9+mdQEF57pDtaBO/KxDQG11wYm20blrNOxhVZ4OXxkpAs7scxsCfJeRX62K6wEXlw7uSb4hrh/7edzt6Um8bN2X2SUgLkz15iNf2TLcMjfTIYISTosPtEcMiM+IHNjywIDAQAB";
    private static final String LICENSING_KEY_LITE = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAgpnQvwtnZRcRmJR+4w1kSP/iJ5wDr96dFjsKmN1VqxFTBMmq20Mivi9Jr+JId2jtGBubmzVdNLPr9mGmVbjaE3hysNesR5rk32lvNHXPxyRCK5U7WWVviLgxzQb5mAZXoZ3Ivbpxv1ZGDdYAjVqJUCpY3C1WVA0/zznYFD2sjEjrDBS7bNwpNDSGjK49XLXBbd4NPEe6vTv+F2byiHRaAv0JVLfKEey4PuVv2CiSua9BBqTimgNZNxMMdiiDr3dHSbOxGY89cNzER2xbuD025EbE85gc8S2me/yQHsjhxqDZXi9HS49KNZwFPKuU35xqssi62nGBT/VwK2YaV05HzwIDAQAB";
    private static final String LICENSING_KEY_US = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEA8fC6CmOkw/Fu0brV4X0U9VBuiu8BOAI/BxZW9M/HM6kiyVpa6uZgdzH4UqF5KgYp3IVWWp8WH1bDdZMfTYJS3LSr+ab8amllt9ogKkr95XOSk+ekgkgdpFFSF9uJ+JNdsiLiZ4Uqb69cw4XicPeZk6eYY7JF3KqxNmo5cJoowYKqj/J+fK635xb9Ih8x6U/d5Na/3urVjVILm4/0PRuscgQwhfB1d9BTWLUbcd2kxvYwTMAQBEflXRbdbtTb2fIqgRcfX3UF/3AImxSHqn4InlvyUj/MSP8VL9WjtZtcFJ3k7TpqkSAl2YNSzPOUdfN2UdxSewlyQgsfXrBAvjBYAQIDAQAB";
    private static final String LICENSING_KEY_US_LEGACY = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAng4aBK5o+JhYeyn5bxD592CzjIegmlULNSIPT4jGHwbLiPD6dAwUw7HXR6eKdsVISac31BVSEBsG+3+mi8kf4BToAeMBhEjhY3n52j+mW8ZRMDqDuYj4eee0qAzVnUJpMWB/LhGvwOGIyEqLK4ScqqfYCIlfFl1rVXujKOAc2FOxrNiR6mlHPHwIGHAvpRSTPBwZlKBAb2BuI1g5TwST+ugBBr0n8YI/P8nd3kBGIDWCFqCmYAWQubSreQkwK1CwPGANKqj+DeMxoLzdPmlt3LUGYx7G50HK8Ge03aZpH6DmXrWNaRvacbThErxV86FDf53ogb2/M3KNS+5MLWus5wIDAQAB";
    private static final String LICENSING_KEY_UK_LEGACY = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAng4aBK5o+JhYeyn5bxD592CzjIegmlULNSIPT4jGHwbLiPD6dAwUw7HXR6eKdsVISac31BVSEBsG+3+mi8kf4BToAeMBhEjhY3n52j+mW8ZRMDqDuYj4eee0qAzVnUJpMWB/LhGvwOGIyEqLK4ScqqfYCIlfFl1rVXujKOAc2FOxrNiR6mlHPHwIGHAvpRSTPBwZlKBAb2BuI1g5TwST+ugBBr0n8YI/P8nd3kBGIDWCFqCmYAWQubSreQkwK1CwPGANKqj+DeMxoLzdPmlt3LUGYx7G50HK8Ge03aZpH6DmXrWNaRvacbThErxV86FDf53ogb2/M3KNS+5MLWus5wIDAQAB";
    private static final String LICENSING_KEY_ES_LEGACY = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAkj89OIrYTnKNa55B5Oo43kn6qPzgj/rO8WpZSgday7Y4IN+qlorH6RSp54aWfYIHMFAPvFRLww1Kr19PwJnrkm8+jH8qFPxTh1qiAi5thfJmb67LL57gwX6Tl1i7/QonIcQ4rNrN5oiiaYCgq5zs8Ldxk1iO7fI+lX+pL0vRYuFBlQDqXKHyuLpJCBO/QboO70P7oYyMhSfyyyH2yZ48k0d7IJ3d8qN20pk8fbF6ZHVhfzUle9gutZrtCmCF5sKKca1X8Et9Dy0HzciGMbE24iHhpMyfrm6vV0Q7zDWy+92HZtGtxag4fE64wZ35ebRPOe5S2+GiguQiF2O/AiDFuwIDAQAB";
    private static final String LICENSING_KEY_II_LEGACY = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAlOnpjAxc1LnKpH7Im/Drz+uia3Fkgt0+NToWsInVcOpZOUgsCwlKhrhtISrXeVEabWw/VY8fzpz1tW4h3v7qSN7CBKoqy7oIbQ2wcO+SBfJI4Igdd6gQbPIkUTzI7bHtvgQD2yRLrAPayfcWFOrk9weKaPd1jYn4HJZ2dTmvkZKgx9lDvYOjYGclnPQr0ks3qsZ5vOugirUiAs/+aEICUBSEZ0vR1aBEzeu79+IX8HZh0sVfcPZNgJj22O53sFFDlS+RDL0akTmCyvdRmAQ9SCpHD0MCZoQ0OOhPfM/hYCaWVvHjOYlOCdbA0fA8omZNnSu7bJvlH0crUtJRCvf5RwIDAQAB";
    private static final String LICENSING_KEY_HR_LEGACY = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAqPE5vEaLXTl2BpK5aRBhbnWdwjeJ0m1NdxiMJti8MgFtRqV8ZhA1QUNCb77zzGTVjMT6RGu9HTCk9nsdgzQgTUQ912IimQTIVCJ+PjL69fB2jDttRsV5rWgmTtUyg6tpp3oNVfi0jaZIoOJJvThChZ0Mmiv9hb3h8nXfSp3nl/UGpFbpTqu6CtN6mKsYeCrsGYfcJJfUx2p/1k9Fp1dkxZ1nzi6YE63qD/8RrplskGk0rtWDpIF7U0vbG0tzJ102wgS1vP2/RAo8MBFfCDT4jaLJa/2qNooy9ulEc6IgJPv6XJ/qmjSxfDnkCrzbAKf6aR91SA5qtoG3ZjGK3SBzyQIDAQAB";
    private static final String LICENSING_KEY_FI = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEA4q1AMr2xkurQYj6U4UdeaO2P+W+5+a2ABge80qtNtsxAu82qk3G8ljd5BT7GPV/9TV3vzBiWYX+YIHUOLRJQFy/irwL41uT7tKHkDDQ8KuYCSmffH1kkMtIwRiihabiaWPjdV5JTDMcgE4QQE9pw6VDQvln38ChSSgjIR071JPG5jAhIjjE4RTPS5tp/AlZLXY40CHx6ngYdAIxsyiqax0e0Om1XN7JfxoJq6vuU2OYvfuh38Pqi+SwAqn4Z8fZHPysRZFdRnUCg4EtElE8UiGbaShKyWIsfYZi2VcwDVT2acUBT+LlMyEc1h8AAhg3GoC2ZKBnI0/1prfO1CmT1ywIDAQAB";
    private static final String LICENSING_KEY_NO = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAiKCrj5lylYqVV/oca4mAirIweLfPQYt3MmOso/vTyGl0PLXncKyFxto3FINgL7iJAs89XWD4QvAokEVCcyyWvwZH6FfZu7LHDqC9Q64iEirSMRmC7mpiE4eQWsZwKv226uRsKIdTNLNtGG4FHqrxVtduGke3ST6Sbj1S4nhT6GW9+1YQsyQxl7WXRXyIR7MrL+2JY3ajwbCI6VWJXOBhOrnlRXkgOtYHZIM5/W9l9rZEmrZmEMLBQu1f525vvHOA1YHi/Ts6ZqbcTCGhMZT2mzt6Bup0ock++CbH5ATDhaIrLCFSjOGZ053bCpwj7BvdBJ9bE7LWzEkZg5xSdK/hhwIDAQAB";
    private static final String LICENSING_KEY_SE = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAishB6aQ4+yE2UOS8bwcJyBjrMvbOZ1doiD67x3zUJ7fgX7eaEVMdIa4WpiIx/v/3cScX1usC4I2IgiiIH03r4q2YAocFNvotX0Iopi2IYlKZYlJprBk2wjgNv284pRV/wgGCkmUqTB4GmkfxFLa/Ynjy7Msi3ltj/xjFwyIGbD6AyyE2oUdH6rU4hcW/WWlC9bL0mWIwQ/M89Wg8dYQWpE49U90IfbLeZkTaZvS/bZBWuPl5aOQB7DoY7ERANlLQjVGQNWgmRRJytD4ACncnAQ1C3061UpAv+F8cjrIFlfRhLdsCfDhwPkX3yzBmYZpuZ0eC1HhFl2i6PkBpU8JR1wIDAQAB";
    private static final String LICENSING_KEY_UA = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAh7eXaFUzaG6g1iMWbeU6NI9EpO0vS3q00S6+Skie5erDM1c/9rCq0OWcpPufE0RUX2zSiC4rSYseBDZGhxDZbt7DJymSpk7/eFCyor3FSsEFLKYL1rNrweE/utpOzzC4MZ5ESvxlzS8Rd/ovrE+7iM0EUB1i3Kh3pAxl7Tmqi0BGIj3Rb2pUf7dghLj0y72IXUmioKD1HRSBcdWztqeNFGVV8beaUj8w0Ati1IeQGjWqUInfuy5iIMJfIHkkSzzfgv8zNUC2UWbyKqES95EM/gXhKNzZTDT2qnvaEi1KXuSwW5LjjSYA6HYrprQT4s7sKL7PbsV6pgUpt39wPMc76QIDAQAB";
    private static final String LICENSING_KEY_AU = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAyWQA60266CwvCCTZaSgPUehp+cv1Y46LyzfKFrJ6CTYU2jki0LA6MUb1DMwGHTQu+GYtS/dnCttOc18t9GeOrP+AaHdX6wdihuR6OOCyHSOPqKA2AaDAqmVdgYOcPwEGRWeXC+T3UZ81BgOnCso48DpCsiNxGCjiVoIAym3jzSah8+c67C8uXlymKeBgI8UI/gyqULBoJvFuP0MJwvm/iWeLhqYbJV3eh2102KvzMNy0oGbR1u7CV41+D4055FzE+UJftgttmuhezK23y/QqlU1ppuAqFv+GoPq31IXUSL/b5raS4wIAy8XMuZs1JWbMMKDr5Xx2GQTshiBYxmeV0wIDAQAB";
    private static final String LICENSING_KEY_RU = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAmtphgMSMWiIlrg4xfEKLnuyt9feat1/ujk6MQWCODbehsrewPIqcN8JdSOH73BQzTnguz/4ZOMayPXtdXyrYrB87LhnirsQ8MyWU854YNrdmRp6uEBZ9fS3CP8UC7WDOxGbqG3EvnkA+3UJA7aX5GRHWAkp8ZXXFg355HUDUwr5sdISLQfOsYCTUPFvIy8zzl3LlVsSRT1ch8tJ06z2MJaPPItmuQg9f+H5zZ6wan4Cd/DG/6Fu02/fQdKZeuNJuOQEluKsNwFylG+kdXLJKzCC0N6ORsSkx6EHQ8D15Ai4m0T+xC3NRCmJzNdKJUH9Mrhz43aNlIeeIca1KbMFaTwIDAQAB";
    private static final String LICENSING_KEY_SA = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAok/M7afixdBg0qJXXU0ZxRbHUrcXeODPlP4SuQzPrNsgyxwCl29C2wa6yFL2Y8W0rrG/yW8pg13yqd1DJzXff4ykWn6YtxTzcoz4mubnybQlHa5Q+M7Coj38Pz/HBKgg/yqacJpO6anJsKpNhPv1ts4rPFhYW21rh//rHgXw1RNNbZVIIYmrVCy1rvEU5N8pdhBHbcg61bE4HV2cmEpAfCrCJuzhchZxBTj/q6T+T2WXZ0+dEqZT5G4nsQnrJqpoiY2bKsHUSgl5AQM1+82mDvb4XV1dKJShEH577njP14PspVENWO9qXAyiBaRAJ+lvZSReLbojmUcPp1dLKqTGMwIDAQAB";
    private static final String LICENSING_KEY_ID = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAlTsOwU0wAk+FCfR+YOF35qHGJCsyCQB9ifyNc962tj4+M0lX+p3TI3oNgC9KPT3AD7ptWX1Naj1Vs2xozLHqOnjiA7mJqG3MSWvdMXBZeOo30p5mzWBvZQ+bR7mw+VzuFrAxD7Ose1CSFikiE2t2wbWyUG6j9dSvivYo+N6iJ+BcKuLCpWCt6JsP5VBTWamLigP+j6yLnSsjCFOho72nh7C8Y5wrP5M9h31OgE4x5E08to37rXGaIslwWOJyoy3Rc3txyzSfJmgL0jLMOVbWxeSmsuc9p3lec5uiTnGU+e67n9/rZKU0zrrddbiHQ+9B1K+R2ZxKsYvBGwr3DOHU+QIDAQAB";
    private static final String LICENSING_KEY_XM = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAmoto+ijtytfoKFznG3TJQUfXtbQHq5QB8lbTPzSC+icg01TbdrIVl0efjK4S+Rn0R1C3ywUacSVCxvPPHOh9erTeZW9IPALBNi4Tn0GjLPjK4yu9SvVBPieohpjYYbqTPnoTZEXnhCYUFxO+PgucvqhJYAT+h3krBAYOaOBPZmE51EpLX0zZ2du6yBnlSPab172dVUkIWrSKkXM1QibX5QUXaMWirmuWVr/gjunU4TNPLXLEDg4S62p7uQTBejDcjMdwNfTrBAIN535ZEK4maa/XPmcJSGFVrvnLqlFQhdXjmvyhjBhGJlpl6AanP11lgLDHIEU/u57LxnWH+81howIDAQAB";
    private static final String LICENSING_KEY_MU = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAvS/EsFXK30RnJPAtbhXK134e31qz451so2gYdU+QbEok5D348NFTVvQLWjlMBdmocsuC/QJMwhuQiro0QHpfohqfcIN9xCesvTNtorPYwILFrW3+GuIo4Hs42pYsDbhHHCcBStEFWIW6UJY0cj4XBugIFOUJ0g4XnzO1/AdM1TmO+mdr5WdRqFTgI0aSLz4nmJM/wejg8a4Uyrc+x7JRH3h7R8LSML8QZ+wjWdXsteTpWyuyCCmKPcQL072Kts4fdt/36RXeVFdNqMiGzAwM36LMB2riaJGKbckxpCrvCulK1PC47CZ5MrpdFoLdRX3+v/ItF5J2PIPz3IvPnfdV0QIDAQAB";
    private static final String LICENSING_KEY_LK = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAw72r+qUlEUT5YzEFyNLAECXETRU9aCUZd1WCaR0bb3/+3acOuEBwaW+gZguMGtGKwsM3YZdXF2zYzTJ749A/C33wLxKnwhszKLcq9OnV7x6pjek1Dp3CjnYhXf36dNKg56xlesDXuH6JDyyh6yz2nXQas/h5/txz4r4Vji4HL7nliZk8e7eFdZ3YB7XYjn2cz0A4uz2rGl1c6PTF2JPBus3LA+DSKOOtZ4BJL6aUV5yca+f1B8K/iAqPyUEGJGI4hjVh3g+bnencCIFWnBVpXwcWZ4CDukL+PRlZPJ7ZZl9b2eT5G8pb2a5+UZmdG1wlrCK2CzYGIQ1TkxRMo16HVQIDAQAB";
    private static final String LICENSING_KEY_FK = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAubG0qeVDwnBpIRWhiZKYSTFKnNd4uTHPbDNDKR8nO91w9w9zE9y05LB/Zv1G/nGkYd5FO2vDLYHLtv8WqDqKwyVb5RandDaB6vRIe8KZ1km/Nn3/v8FKQkInNplQAt6429ltqeArIyV6moTiv18o7war3oMb7ZlowiOoohUb7TWbt/807pizkENYV3ioR4tvee5+2Vz0GzmGrT5VjbK4BmJfwahEs4P0OW54vpUUCEMeCGACJrblMMakNyHtQDoZQ8BPsvSjN+lnnKjWndgRzPjRAA24mZF7YObd1falqvMXkopS7ucAjF+nXk162tf4QF2/GBfiGKgdB3r5tINifQIDAQAB";
    private static final String LICENSING_KEY_XS = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAiT/LGiFB73/9hK3jmVhQBCz+rowNAQ6zbd7iIzV2+BT6gpI56B9cOAQriRuZjT8mJMfdUI9KfVgAw/1XMSObSWiHwxdx+W+kvcjRI7qsdPb90XYSpG+Sas4YH+eEUCGv3cb1DyjJh8PkZ+s11TpV8e7BjtWfAT67JDfK34jKOepnYFsLMVJSstXvKID7lURfERlrlfB5uhyAFtbkeoi782cna/NUXdUdUhuRLhyY9JOAjWXrzCE9KzrI9aTxEpdDB+kaBTSGka6UjtqlKUkBiYur8Uo66EgOf1gNqd4Z8qu5HOEatLoQl+okaXK5IfEAVzV4V7hy5VZ5tdXuMq0GfQIDAQAB";
    private static final String LICENSING_KEY_FJ = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAkTx9l7QykFEFRKuTiURFxiFOYjsZwBxnUFZQDTVPT4AAbWkUZRm2w6lrPKrZxcYFPNRr4of1onUF6uWYuWYa7DUXEzG5mmcDtihmp8KEFtTzWNtLQxuM2mDy0fJjLR+HuGRYgXzQ6GOt6okX7b/oYi7MgXTfnXLf0cmJxS3NC0rFNm0Mc0JhNDtlEd2oaHbktXC6pqDz0o3c2Cp9m8o5K/+4nv1h2vQiJIF7T3dLyU+iw08/ux56NAlfKXD9xWFfaCj93eKEyGLfb5F819Hb4FcF0BxPL2V+g9COje7zat4phUn+U7/aeW9ivoqMLg9UFKWEVyJkZV+cJzvSzpjNawIDAQAB";
    private static final String LICENSING_KEY_GL = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAouy0rQkPonX4yVh9Un+XtS97rh6a3DgHK8A1u8D2nA6gO3gKtfoG18OUuoPHMDVMtqTx0GosudM/JtDI9FHFLqpVA9JrLf/mQceIwnsPl7SRPcMwq4WIADUChJmISIaGDpPRfJgsPy+XP0ZBSQno8lVJ3U1a+BH56S1gign6Oa0JnVw0zddWQZafgHwCQMqTNUUb/u2LgHShylmtShx2Uy7yRpjnURW0icrT48JY+nuwoPN7hhpHD6qSgccudcOwXuij31TGjZnKelUv7iqqXTmD8O72K3CcEpIziBVeTIqZsO1B/bUyujH2WmyBDPgo44wZ7S5hgO9qNbG9LemJEQIDAQAB";
    private static final String LICENSING_KEY_FO = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAg7JlMrvRjwHILTA2GfZeNfNMru+kMbTF5SGBy0omitdgM6re9CZwX9phyeYbRs6TdkgflHhpR5UhMo0dxnl1PzUHNmJpkcytgu0MCeJVe3dNXocl0qaqUX14/Z+Q/0y8OjiPp1OJn/033VfgAl6TjzDQOLcJxuRO9ymFskhwWN8ShX+/mxfBn6s14p7wgFyDXeWs8jz41WavmK0NIRu5PIR1pd5ZL48H48O8lvDzwaHHv8iQ/3qRh1gbg47xmn0NcZ+cVOjYD7I1h5lQewyKGVdVMnAG38Bsvl5ZY66JOWvf6++i6KMGyCDbL22+tnyZdTp675scVic5bQZF6WRrQQIDAQAB";
    private static final String LICENSING_KEY_FR = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAid4XA4rhiEj7nMXG6h5Y8s1n0E81xj7RqTX/r8aPUPi60A+jDHbN99MJkaF9zyo2RsEF5hQkopM5HUIUE++gTjAQ1pd/yCyww8FnUixH7ny2LlTQsVqt7Off7jx2Nds1VvzH2F51mWyzSn3Do5jqar4AVG3k7cU4p0ZBVbDU9zPmjl5GApH60ZOft+SOh0GWT1CNK+coa8LZOgQXLbZdrBHP8LlI40xIjuHrPUfahNF0CeTFECep+cdctOiuRBNy1yFQ9jqo0b/1cM0NYtmzWcrVZxt3HkSZiSEvg+ejqeZ8Kt9CRtZVFws3somR1/fdrGSYlLL22OXMYlAj5ZTk6QIDAQAB";
    private static final String LICENSING_KEY_GR = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAj+Gwxh/9X7nSFzMKh7jTHU7nxy6i0bsoEKWd6p3lJPKqdIrqUNkhEq4ksYWTdWcIDJ5pqrCe99J5qbAXogBonZxBvvj9q1edSaJTL6WbzTM2XBtKygpP07huouT9cT5gPtI7EnLtSKtMU5Nl7BF74qKjhMt/s1NJaW8jRXhXtwJNx8/l/rB9c/+gWQbp+n7f6LxGxCdcSZDU8KwYIMKx2ZufsZsfeagbyBCD9FThuCXu7pIMv0vOcPkDyHDxIv7YZ0c5kaNpUEivwAz4SpR9mgM6OrprJzFgCgGPspFF/bQd0plAHr0aI0LyEupAveMujh/ewo1MizR1bDXkvQev1QIDAQAB";
    private static final String LICENSING_KEY_TR = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAhI9Dhq4f2Fu2E+2i16SdQnIjRnpORRHdZs4WECLe4QoHHZnPPjssgHiJKi0vwEucVu9acZ6MnbyDpUAriACx3PZuhVPy4IUo0sO1B+TU2DcRRYSGWNzpDxAKw6a0s9ZRnmrphNjzp/USOVueUuS140o1g1KouqDxzRkEZg6vNu9jKiOCPtAQXbcNem4yZQhN/AnpFzt/2/9EGbkDAsB9SWJWEQsDgTt+9u95TrRNmors+KS1Jq+HO5uBAqYY4vd3jn+L9jIziGK8VRnXx/ULnnZQk6aSd3X73zdnfOpVZCd5WB392+HPdI2/baCxiCLceWf/n75UFl1C23JloPtjeQIDAQAB";

    /**
     * PACKAGE_TYPE_NOLIC holds the same string as US_VZW_ANDROID, and the _US, _UK and _CB
     * variants equal the matching *_CAR_ANDROID constants. PACKAGE_TYPE_NOLIC_CA has no twin; it
     * maps to code 1 and to the '(CA)' carrier suffix.
     */
    private static final String PACKAGE_TYPE_NOLIC = "com.milator.nauticalcharts_us_vzw_android";
    private static final String PACKAGE_TYPE_NOLIC_US = "com.milator.nauticalcharts_us_car_android";
    private static final String PACKAGE_TYPE_NOLIC_CA = "com.milator.nauticalcharts_ca_car_android";
    private static final String PACKAGE_TYPE_NOLIC_UK = "com.milator.nauticalcharts_uk_car_android";
    private static final String PACKAGE_TYPE_NOLIC_CB = "com.milator.nauticalcharts_cb_car_android";

    /**
     * Equal to FREE. okayToUpdateFromWebsite compares getPackageName against this, and it is the
     * first, empty branch of getCountryCodeFromPackage, so it gives -1.
     */
    private static final String WEBSITE_PKG = "com.milator.gpsnauticalcharts";
    /**
     * Package used for every licensing-side decision. getPackageNameForLicensing returns it, and
     * getForceDisableMarketCheck compares it. Changing it changes the market check, licensing key,
     * store name, review URL, in-app billing flag and device-ID suffix all at once.
     */
    private static final String CLIENT_PKG = "com.milator.nautical_webvec";
        
    /**
     * Debug-option value the cached country list was built under. It starts false, so if the first
     * call sees debug options on, the cache is cleared before the list is built; either way the
     * list is built on first use.
     */
    private static boolean s_cachedEnableDebugOpts = false;
    /**
     * Cached result of getSupportedCountries; null means rebuild on the next call. Every caller
     * gets the same IntVector instance until the debug flag changes and the field is cleared.
     */
    private static IntVector s_supportedCountryCodes = null;

    /**
     * Maps a package string to a country code, or -1 when the package is not tied to one country.
     * Each branch is a plain equals test tried in order, and the first match wins. A null argument
     * throws NullPointerException at the first equals call. Examples: SERVER_PACKAGE_CA returns 1,
     * ANDROID_MARKET_PACKAGE_IS_SERVER returns 6, SERVER_PACKAGE_TR returns 41, and FREE or
     * PLAYBOOK_LITE return -1.
     */
    private static int getCountryCodeFromPackage(String packageName) {
        // -1 is the all-countries marker that getSupportedCountries and
        // getStartCountryWhenAppIsLaunched test for. Any string matched by no branch keeps it.
        int retVal = -1;
        // check default
        do {
            // Empty branch: the website package ends the chain here with retVal still -1, so it is
            // treated as covering every country.
            if (packageName.equals(WEBSITE_PKG) ) {
            } else if (packageName.equals(US_VZW_ANDROID)) {
                // Several packages share code 0: US_VZW_ANDROID, PACKAGE_TYPE_NOLIC_US,
                // PLAYBOOK_US and SERVER_PACKAGE_US.
                retVal = 0;
            }  else if (packageName.equals(UK_CAR_ANDROID)) {
                retVal = 3;
            }  else if (packageName.equals(NL_CARRIER)) {
                retVal = 4;
            }  else if (packageName.equals(DE_CARRIER)) {
                retVal = 7;
            }  else if (packageName.equals(DK_CARRIER)) {
                retVal = 20;
            }  else if (packageName.equals(BE_CARRIER)) {
                retVal = 5;
            }  else if (packageName.equals(HR_CARRIER)) {
                retVal = 11;
            }  else if (packageName.equals(ES_CARRIER)) {
                retVal = 15;
            }  else if (packageName.equals(BR_CARRIER)) {
                retVal = 17;
            } else if (packageName.equals(AR_CARRIER)) {
                retVal = 13;
            } else if (packageName.equals(OM_CARRIER)) {
                retVal = 10;
            } else if (packageName.equals(EE_CARRIER)) {
                retVal = 12;
            } else if (packageName.equals(ZA_CARRIER)) {
                retVal = 9;
            } else if (packageName.equals(MT_CARRIER)) {
                retVal = 14;
            } else if (packageName.equals(NZ_CARRIER)) {
                retVal = 2;
            } else if (packageName.equals(PACKAGE_TYPE_NOLIC_US)) {
                retVal = 0;
            } else if (packageName.equals(PACKAGE_TYPE_NOLIC_CA)) {
                retVal = 1;
            } else if (packageName.equals(PACKAGE_TYPE_NOLIC_CB)) {
                retVal = 8;
            } else if (packageName.equals(PLAYBOOK_UK)) {
              retVal = 3;
            } else if (packageName.equals(PLAYBOOK_LITE)) {
            } else if (packageName.equals(PLAYBOOK_US)) {
                retVal = 0;
            } else if (packageName.equals(PLAYBOOK_NL)) {
                retVal = 4;
            } else if (packageName.equals(PLAYBOOK_BE)) {
                retVal = 5;
            } else if (packageName.equals(PLAYBOOK_IS)) {
                retVal = 6;
            } else if (packageName.equals(PLAYBOOK_CA)) {
                retVal = 1;
            } else if (packageName.equals(PLAYBOOK_DE)) {
                retVal = 7;
            } else if (packageName.equals(PLAYBOOK_CB)) {
                retVal = 8;
            } else if (packageName.equals(PLAYBOOK_ZA)) {
                retVal = 9;
            } else if (packageName.equals(PLAYBOOK_HR)) {
                retVal = 11;
            } else if (packageName.equals(PLAYBOOK_OM)) {
                retVal = 10;
            } else if (packageName.equals(PLAYBOOK_EE)) {
                retVal = 12;
            } else if (packageName.equals(PLAYBOOK_AR)) {
                retVal = 13;
            } else if (packageName.equals(PLAYBOOK_MT)) {
                retVal = 14;
            } else if (packageName.equals(PLAYBOOK_ES)) {
                retVal = 15;
            } else if (packageName.equals(PLAYBOOK_PT)) {
                retVal = 16;
            } else if (packageName.equals(PLAYBOOK_BR)) {
                retVal = 17;
            } else if (packageName.equals(PLAYBOOK_LV)) {
                retVal = 18;
            } else if (packageName.equals(PLAYBOOK_AT)) {
                retVal = 19;
            } else if (packageName.equals(SERVER_PACKAGE_UK)) {
                retVal = 3;
            } else if (packageName.equals(SERVER_PACKAGE_DE)) {
                retVal = 7;
            } else if (packageName.equals(SERVER_PACKAGE_CB)) {
                retVal = 8;
            } else if (packageName.equals(SERVER_PACKAGE_US)) {
                retVal = 0;
            } else if (packageName.equals(SERVER_PACKAGE_NL)) {
                retVal = 4;
            } else if (packageName.equals(SERVER_PACKAGE_BE)) {
                retVal = 5;
            } else if (packageName.equals(ANDROID_MARKET_PACKAGE_IS) || packageName.equals(ANDROID_MARKET_PACKAGE_IS_SERVER)){
                retVal = 6;
            } else if (packageName.equals(SERVER_PACKAGE_CA)) {
                retVal = 1;
            } else if (packageName.equals(SERVER_PACKAGE_ZA)) {
                retVal = 9;
            } else if (packageName.equals(SERVER_PACKAGE_HR)) {
                retVal = 11;
            } else if (packageName.equals(SERVER_PACKAGE_OM)) {
                retVal = 10;
            } else if (packageName.equals(SERVER_PACKAGE_EE)) {
                retVal = 12;
            } else if (packageName.equals(SERVER_PACKAGE_AR)) {
                retVal = 13;
            } else if (packageName.equals(SERVER_PACKAGE_MT)) {
                retVal = 14;
            } else if (packageName.equals(SERVER_PACKAGE_ES)) {
                retVal = 15;
            } else if (packageName.equals(SERVER_PACKAGE_PT)) {
                retVal = 16;
            } else if (packageName.equals(SERVER_PACKAGE_BR)) {
                retVal = 17;
            } else if (packageName.equals(SERVER_PACKAGE_LV)) {
                retVal = 18;
            } else if (packageName.equals(SERVER_PACKAGE_AT)) {
                retVal = 19;
            } else if (packageName.equals(SERVER_PACKAGE_DK)) {
                retVal = 20;
            } else if (packageName.equals(SERVER_PACKAGE_NZ) || packageName.equals(ANDROID_MARKET_PACKAGE_NZ)){
                retVal = 2;
            } else if (packageName.equals(SERVER_PACKAGE_II)) {
                retVal = 21;
            } else if (packageName.equals(SERVER_PACKAGE_FI)) {
                retVal = 22;
            } else if (packageName.equals(SERVER_PACKAGE_NO)) {
                retVal = 23;
            } else if (packageName.equals(SERVER_PACKAGE_SE)) {
                retVal = 24;
            } else if (packageName.equals(SERVER_PACKAGE_UA)) {
                retVal = 25;
            } else if (packageName.equals(SERVER_PACKAGE_AU)) {
                retVal = 26;
            } else if (packageName.equals(SERVER_PACKAGE_RU)) {
                retVal = 27;
            } else if (packageName.equals(SERVER_PACKAGE_SA)) {
                retVal = 28;
            } else if (packageName.equals(SERVER_PACKAGE_ID)) {
                retVal = 29;
            } else if (packageName.equals(SERVER_PACKAGE_XM)) {
                retVal = 30;
            } else if (packageName.equals(SERVER_PACKAGE_MU)) {
                retVal = 31;
            } else if (packageName.equals(SERVER_PACKAGE_LK)) {
                retVal = 32;
            } else if (packageName.equals(SERVER_PACKAGE_FK)) {
                retVal = 33;
            } else if (packageName.equals(SERVER_PACKAGE_XS)) {
                // XS gives 35 and FJ gives 34. Codes follow the constant, not the order of the
                // branches, so read each value rather than counting.
                retVal = 35;
            } else if (packageName.equals(SERVER_PACKAGE_FJ)) {
                retVal = 34;
            } else if (packageName.equals(SERVER_PACKAGE_GL)) {
                retVal = 36;
            } else if (packageName.equals(SERVER_PACKAGE_FO)) {
                retVal = 37;
            } else if (packageName.equals(SERVER_PACKAGE_FR)) {
                retVal = 38;
            } else if (packageName.equals(SERVER_PACKAGE_IT)) {
                retVal = 39;
            } else if (packageName.equals(SERVER_PACKAGE_GR)) {
                retVal = 40;
            } else if (packageName.equals(SERVER_PACKAGE_TR)) {
                retVal = 41;
            }
        } while (false);
        // The highest value returned is 41, which is why getSupportedCountries loops with the
        // bound 42.
        return retVal;
    }
    
    /**
     * Reports whether the manifest package is one of the carrier packages, which turns off the
     * market check. packageNameInManifest is fixed to CLIENT_PKG, which equals none of the carrier
     * strings listed, so the expression evaluates to false and getNeedsMarketCheck goes on to test
     * the licensing package.
     */
    private static boolean getForceDisableMarketCheck() {
        // Every comparison below is made against this one fixed string.
        String packageNameInManifest = CLIENT_PKG;
        boolean result = 
                packageNameInManifest.equals(NL_CARRIER) ||
                packageNameInManifest.equals(US_CARRIER) ||
                packageNameInManifest.equals(UK_CARRIER) ||
                packageNameInManifest.equals(DE_CARRIER) ||
                packageNameInManifest.equals(DK_CARRIER) ||
                packageNameInManifest.equals(BE_CARRIER) ||
                packageNameInManifest.equals(HR_CARRIER) ||
                packageNameInManifest.equals(ES_CARRIER) ||
                packageNameInManifest.equals(BR_CARRIER) ||
                packageNameInManifest.equals(AR_CARRIER) ||
                packageNameInManifest.equals(OM_CARRIER) ||
                packageNameInManifest.equals(EE_CARRIER) ||
                packageNameInManifest.equals(ZA_CARRIER) ||
                packageNameInManifest.equals(MT_CARRIER) ||
                packageNameInManifest.equals(NZ_CARRIER) ||
                packageNameInManifest.equals(IS_CARRIER) ||
                packageNameInManifest.equals(II_CARRIER) ||
                packageNameInManifest.equals(LV_CARRIER) ||
                packageNameInManifest.equals(PT_CARRIER);
        return result;
    }
    
    /**
     * Returns true only when the manifest package is not a carrier package and the licensing
     * package is one of the listed ANDROID_MARKET_PACKAGE_* strings. canPromptForRatingsForThisApp
     * relies on it. With CLIENT_PKG as the licensing package none of the strings match, so the
     * result is false.
     */
    public static boolean getNeedsMarketCheck() {
        boolean result = false;
        // A carrier manifest package skips the list below entirely and leaves the result false,
        // whatever the licensing name is.
        if (!getForceDisableMarketCheck()) {
            // The licensing package, not getPackageName, decides the market check.
            String packageName = getPackageNameForLicensing();
            // The list names the legacy strings for UK, US, CA, DE, HR and II directly. The other
            // _LEGACY constants share their string with a listed name, so they match too.
            // ANDROID_MARKET_PACKAGE_LITE, ANDROID_MARKET_PACKAGE_IS_SERVER and
            // ANDROID_MARKET_PACKAGE_NZ_SERVER are not matched.
            if (packageName.equals(ANDROID_MARKET_PACKAGE_UK) ||
                packageName.equals(ANDROID_MARKET_PACKAGE_UK_LEGACY) ||
                packageName.equals(ANDROID_MARKET_PACKAGE_US) ||
                packageName.equals(ANDROID_MARKET_PACKAGE_US_LEGACY) ||
                packageName.equals(ANDROID_MARKET_PACKAGE_NL) ||
                packageName.equals(ANDROID_MARKET_PACKAGE_BE) ||
                packageName.equals(ANDROID_MARKET_PACKAGE_IS) ||
                packageName.equals(ANDROID_MARKET_PACKAGE_DE) ||
                packageName.equals(ANDROID_MARKET_PACKAGE_CB) ||
                packageName.equals(ANDROID_MARKET_PACKAGE_CA) ||
                packageName.equals(ANDROID_MARKET_PACKAGE_CA_LEGACY) ||
                
                packageName.equals(ANDROID_MARKET_PACKAGE_HR) ||
                packageName.equals(ANDROID_MARKET_PACKAGE_II) ||
                
                packageName.equals(ANDROID_MARKET_PACKAGE_DE_LEGACY) ||
                packageName.equals(ANDROID_MARKET_PACKAGE_ZA) ||
                packageName.equals(ANDROID_MARKET_PACKAGE_HR_LEGACY) ||
                packageName.equals(ANDROID_MARKET_PACKAGE_OM) ||
                packageName.equals(ANDROID_MARKET_PACKAGE_EE) ||
                packageName.equals(ANDROID_MARKET_PACKAGE_AR) ||
                packageName.equals(ANDROID_MARKET_PACKAGE_MT) ||
                packageName.equals(ANDROID_MARKET_PACKAGE_ES) ||
                packageName.equals(ANDROID_MARKET_PACKAGE_PT) ||
                packageName.equals(ANDROID_MARKET_PACKAGE_BR) ||
                packageName.equals(ANDROID_MARKET_PACKAGE_LV) ||
                packageName.equals(ANDROID_MARKET_PACKAGE_AT) ||
                
                packageName.equals(ANDROID_MARKET_PACKAGE_DK) ||
                packageName.equals(ANDROID_MARKET_PACKAGE_NZ) ||
                
                packageName.equals(ANDROID_MARKET_PACKAGE_FI) ||
                packageName.equals(ANDROID_MARKET_PACKAGE_NO) ||
                packageName.equals(ANDROID_MARKET_PACKAGE_SE) ||
                packageName.equals(ANDROID_MARKET_PACKAGE_UA) ||
                packageName.equals(ANDROID_MARKET_PACKAGE_AU) ||
                packageName.equals(ANDROID_MARKET_PACKAGE_RU) ||
                packageName.equals(ANDROID_MARKET_PACKAGE_SA) ||
                packageName.equals(ANDROID_MARKET_PACKAGE_ID) ||
                packageName.equals(ANDROID_MARKET_PACKAGE_XM) ||
                packageName.equals(ANDROID_MARKET_PACKAGE_MU) ||
                packageName.equals(ANDROID_MARKET_PACKAGE_LK) ||
                packageName.equals(ANDROID_MARKET_PACKAGE_FK) ||
                packageName.equals(ANDROID_MARKET_PACKAGE_XS) ||
                packageName.equals(ANDROID_MARKET_PACKAGE_FJ) ||
                packageName.equals(ANDROID_MARKET_PACKAGE_GL) ||
                packageName.equals(ANDROID_MARKET_PACKAGE_FO) ||
                packageName.equals(ANDROID_MARKET_PACKAGE_FR)||
                packageName.equals(ANDROID_MARKET_PACKAGE_IT)||
                packageName.equals(ANDROID_MARKET_PACKAGE_GR)||
                packageName.equals(ANDROID_MARKET_PACKAGE_TR) ||
                
                packageName.equals(ANDROID_MARKET_PACKAGE_II_LEGACY)) {
                result = true;
            }
        }
        return result;
    }
    
    /**
     * Returns FREE. getAppName, getCheckForKeys, okayToUpdateFromWebsite,
     * showExactlyMatchingCountry, getSupportedCountries, getSupportedCountry and
     * canPromptForRatingsForThisApp branch on this value, which is separate from the licensing
     * package that getPackageNameForLicensing returns.
     */
    public static String getPackageName() {
        String retVal = FREE;
        return retVal;
    }
    
    /**
     * Builds the display name as a fixed base plus a suffix chosen from getPackageName. The chain
     * covers nearly the same packages, in nearly the same order, as getCountryCodeFromPackage.
     * Examples: PLAYBOOK_NL appends ' HD - (Netherlands)', SERVER_PACKAGE_II appends ' - Europe
     * Rivers & Waterways', and NL_CARRIER appends ' - Carrier Specific(NL)'.
     */
    public static String
    getAppName() {
            String result = "i-Boating";
            String packageName = getPackageName();
            String suffix = "";
            // FREE and PLAYBOOK_LITE have empty branches, so they keep the empty suffix and return
            // only the base name. FREE is what getPackageName returns, so that is the result here.
            if (packageName.equals(FREE) ) {
            } else if (packageName.equals(US_VZW_ANDROID)) {
              suffix = " - Carrier Specific(US)";
            } else if (packageName.equals(UK_CAR_ANDROID)) {
              suffix = " - Carrier Specific(UK)";
            } else if (packageName.equals(NL_CARRIER)) {
              suffix = " - Carrier Specific(NL)";
            } else if (packageName.equals(DE_CARRIER)) {
              suffix = " - Carrier Specific(DE)";
            } else if (packageName.equals(DK_CARRIER)) {
              suffix = " - Carrier Specific(DK)";
            } else if (packageName.equals(BE_CARRIER)) {
              suffix = " - Carrier Specific(BE)";
            } else if (packageName.equals(HR_CARRIER)) {
              suffix = " - Carrier Specific(HR)";
            } else if (packageName.equals(ES_CARRIER)) {
              suffix = " - Carrier Specific(ES)";
            } else if (packageName.equals(BR_CARRIER)) {
              suffix = " - Carrier Specific(BR)";
            } else if (packageName.equals(AR_CARRIER)) {
              suffix = " - Carrier Specific(AR)";
            } else if (packageName.equals(OM_CARRIER)) {
              suffix = " - Carrier Specific(OM)";
            } else if (packageName.equals(EE_CARRIER)) {
              suffix = " - Carrier Specific(EE)";
            } else if (packageName.equals(ZA_CARRIER)) {
              suffix = " - Carrier Specific(ZA)";
            } else if (packageName.equals(MT_CARRIER)) {
              suffix = " - Carrier Specific(MT)";
            }  else if (packageName.equals(NZ_CARRIER)) {
                suffix = " - Carrier Specific(NZ)";
            } else if (packageName.equals(PACKAGE_TYPE_NOLIC_US)) {
              suffix = " - Carrier Specific(US)";
            }  else if (packageName.equals(PACKAGE_TYPE_NOLIC_CA)) {
              suffix = " - Carrier Specific(CA)";
            } else if (packageName.equals(PACKAGE_TYPE_NOLIC_CB)) {
              suffix = " - Carrier Specific(CB)";
            } else if (packageName.equals(PLAYBOOK_UK)) {
            	suffix = " HD - (UK)";
            } else if (packageName.equals(PLAYBOOK_LITE)) {
            } else if (packageName.equals(PLAYBOOK_US)) {
            	suffix = " HD - (US)";
            } else if (packageName.equals(PLAYBOOK_NL)) {
            	suffix = " HD - (Netherlands)";
            } else if (packageName.equals(PLAYBOOK_BE)) {
            	suffix = " HD - (Belgium)";
            } else if (packageName.equals(PLAYBOOK_IS)) {
            	suffix = " HD - (Iceland)";
            } else if (packageName.equals(PLAYBOOK_CA)) {
            	suffix = " HD - (Canada)";
            } else if (packageName.equals(PLAYBOOK_DE)) {
            	suffix = " HD - (Germany)";
            } else if (packageName.equals(PLAYBOOK_CB)) {
            	suffix = " HD - (Caribbean)";
            } else if (packageName.equals(PLAYBOOK_ZA)) {
            	suffix = " HD - (South Africa)";
            } else if (packageName.equals(PLAYBOOK_HR)) {
            	suffix = " HD - (Croatia)";
            } else if (packageName.equals(PLAYBOOK_OM)) {
            	suffix = " HD - (Oman)";
            } else if (packageName.equals(PLAYBOOK_EE)) {
            	suffix = " HD - (Estonia)";
            } else if (packageName.equals(PLAYBOOK_AR)) {
            	suffix = " HD - (Argentina)";
            } else if (packageName.equals(PLAYBOOK_MT)) {
            	suffix = " HD - (Malta)";
            } else if (packageName.equals(PLAYBOOK_ES)) {
            	suffix = " HD - (Spain)";
            } else if (packageName.equals(PLAYBOOK_PT)) {
            	suffix = " HD - (Portugal)";
            } else if (packageName.equals(PLAYBOOK_BR)) {
            	suffix = " HD - (Brazil)";
            } else if (packageName.equals(PLAYBOOK_LV)) {
            	suffix = " HD - (Latvia)";
            } else if (packageName.equals(PLAYBOOK_AT)) {
            	suffix = " HD - (Austria)";
            } else if (packageName.equals(SERVER_PACKAGE_UK)) {
              suffix = " - UK";
            } else if (packageName.equals(SERVER_PACKAGE_DE)) {
              suffix = " - DE";
            } else if (packageName.equals(SERVER_PACKAGE_CB)) {
              suffix = " - CB";
            } else if (packageName.equals(SERVER_PACKAGE_US)) {
              suffix = " - US";
            } else if (packageName.equals(SERVER_PACKAGE_NL)) {
              suffix = " - NL";
            } else if (packageName.equals(SERVER_PACKAGE_BE)) {
              suffix = " - BE";
            } else if (packageName.equals(ANDROID_MARKET_PACKAGE_IS) || packageName.equals(ANDROID_MARKET_PACKAGE_IS_SERVER)){
                suffix = " - IS";
            } else if (packageName.equals(SERVER_PACKAGE_CA)) {
                // The CA server string, which is also ANDROID_MARKET_PACKAGE_CA_LEGACY, is
                // labelled ' - CA & US', while getCountryCodeFromPackage still gives it the single
                // code 1.
                suffix = " - CA & US";
            } else if (packageName.equals(SERVER_PACKAGE_ZA)) {
                suffix = " - ZA";
            } else if (packageName.equals(SERVER_PACKAGE_HR)) {
                suffix = " - HR";
            } else if (packageName.equals(SERVER_PACKAGE_OM)) {
                suffix = " - OM";
            } else if (packageName.equals(SERVER_PACKAGE_EE)) {
                suffix = " - EE";
            } else if (packageName.equals(SERVER_PACKAGE_AR)) {
                suffix = " - AR";
            } else if (packageName.equals(SERVER_PACKAGE_MT)) {
                suffix = " - MT";
            } else if (packageName.equals(SERVER_PACKAGE_ES)) {
                suffix = " - ES";
            } else if (packageName.equals(SERVER_PACKAGE_PT)) {
                suffix = " - PT";
            } else if (packageName.equals(SERVER_PACKAGE_BR)) {
                suffix = " - BR";
            } else if (packageName.equals(SERVER_PACKAGE_LV)) {
                suffix = " - LV";
            } else if (packageName.equals(SERVER_PACKAGE_AT)) {
                suffix = " - AT";
            } else if (packageName.equals(SERVER_PACKAGE_DK)) {
                suffix = " - DK";
            } else if (packageName.equals(SERVER_PACKAGE_NZ) || packageName.equals(ANDROID_MARKET_PACKAGE_NZ)) {
                suffix = " - NZ";
            } else if (packageName.equals(SERVER_PACKAGE_II)) {
                suffix = " - Europe Rivers & Waterways";
            } else if (packageName.equals(SERVER_PACKAGE_FI)) {
                suffix = " - FI";
            } else if (packageName.equals(SERVER_PACKAGE_NO)) {
                suffix = " - NO";
            } else if (packageName.equals(SERVER_PACKAGE_SE)) {
                suffix = " - SE";
            } else if (packageName.equals(SERVER_PACKAGE_UA)) {
                suffix = " - UA";
            } else if (packageName.equals(SERVER_PACKAGE_AU)) {
                suffix = " - AU";
            } else if (packageName.equals(SERVER_PACKAGE_RU)) {
                suffix = " - RU";
            } else if (packageName.equals(SERVER_PACKAGE_SA)) {
                suffix = " - SA";
            } else if (packageName.equals(SERVER_PACKAGE_ID)) {
                suffix = " - ID";
            } else if (packageName.equals(SERVER_PACKAGE_XM)) {
                suffix = " - XM";
            } else if (packageName.equals(SERVER_PACKAGE_MU)) {
                suffix = " - MU";
            } else if (packageName.equals(SERVER_PACKAGE_LK)) {
                suffix = " - LK";
            } else if (packageName.equals(SERVER_PACKAGE_FK)) {
                suffix = " - FK";
            } else if (packageName.equals(SERVER_PACKAGE_XS)) {
                suffix = " - XS";
            } else if (packageName.equals(SERVER_PACKAGE_FJ)) {
                suffix = " - FJ";
            } else if (packageName.equals(SERVER_PACKAGE_GL)) {
                suffix = " - GL";
            } else if (packageName.equals(SERVER_PACKAGE_FO)) {
                suffix = " - FO";
            } else if (packageName.equals(SERVER_PACKAGE_FR)) {
                suffix = " - FR";
            } else if (packageName.equals(SERVER_PACKAGE_IT)) {
                suffix = " - IT";
            } else if (packageName.equals(SERVER_PACKAGE_GR)) {
                suffix = " - GR";
            } else if (packageName.equals(SERVER_PACKAGE_TR)) {
                suffix = " - TR";
            }
            
            // A package that matches no branch falls through with the empty suffix, so the result
            // is never null and always starts with the base name.
            result += suffix;
            return result;
    }   

    /**
     * Returns false for every package.
     */
    public static boolean
    isPlaybook()
    {
            return false;
    }
    
    
    /**
     * True when getPackageName is FREE or one of the country PLAYBOOK_* packages. PLAYBOOK_LITE is
     * not listed, so it gets false. Since getPackageName returns FREE, the first comparison
     * already succeeds.
     */
    public static boolean
    getCheckForKeys()
    {
        String packageName = getPackageName();
        return packageName.equals(FREE) ||
                packageName.equals(PLAYBOOK_UK) ||
                packageName.equals(PLAYBOOK_US) ||
                packageName.equals(PLAYBOOK_NL) ||
                packageName.equals(PLAYBOOK_BE) ||
                packageName.equals(PLAYBOOK_CA) ||
                packageName.equals(PLAYBOOK_CB) ||
                packageName.equals(PLAYBOOK_ZA) ||
                packageName.equals(PLAYBOOK_HR) ||
                packageName.equals(PLAYBOOK_OM) ||
                packageName.equals(PLAYBOOK_EE) ||
                packageName.equals(PLAYBOOK_AR) ||
                packageName.equals(PLAYBOOK_MT) ||
                packageName.equals(PLAYBOOK_ES) ||
                packageName.equals(PLAYBOOK_PT) ||
                packageName.equals(PLAYBOOK_BR) ||
                packageName.equals(PLAYBOOK_LV) ||
                packageName.equals(PLAYBOOK_AT) ||
                packageName.equals(PLAYBOOK_DE) ||
                packageName.equals(PLAYBOOK_IS);
    }
    
    /**
     * True only when getPackageName equals WEBSITE_PKG. That string is the same as FREE, so the
     * free package qualifies.
     */
    public static boolean okayToUpdateFromWebsite() {
        return getPackageName().equals(WEBSITE_PKG);
    }
    
    /**
     * In-app billing is needed for the lite market package and for every package that
     * getDoLegacyDataCopy reports. Editing that list changes this result and getShowPurchaseCharts
     * as well.
     */
    public static boolean
    getInAppBillingNeeded()
    {
        String packageName = getPackageNameForLicensing();
        // The lite comparison runs first; getDoLegacyDataCopy is called only when it fails.
        return packageName.equals(ANDROID_MARKET_PACKAGE_LITE) || getDoLegacyDataCopy();
    }

    /**
     * Extends the packages of getInAppBillingNeeded with CARRIER_LITE. Under CLIENT_PKG none of
     * them match, so the result is false.
     */
    public static boolean
    getShowPurchaseCharts()
    {
        boolean inappsupported = getInAppBillingNeeded();
        return inappsupported || 
                (getPackageNameForLicensing().equals(CARRIER_LITE));
    }
    
    /**
     * True only when debug options are off and getPackageName is US_CAR_ANDROID or CB_CAR_ANDROID.
     * getSupportedCountries then offers that package's own country alone. Turning debug options on
     * makes every package show the full list.
     */
    private static boolean showExactlyMatchingCountry() {
        boolean result = false;
        // The preferences singleton is read on every call, so the result follows the current debug
        // setting rather than a cached one.
        TrackStorePreferences prefs = TrackStorePreferences.getInstance();
        if (!prefs.getEnableDebugOpts()) {
            String pkgName = AppType.getPackageName();
            // Through their PACKAGE_TYPE_NOLIC twins these two packages map to codes 0 and 8, so
            // those are the only codes that can be shown alone.
            if (pkgName.equals(US_CAR_ANDROID) || 
                    pkgName.equals(CB_CAR_ANDROID)) {
                result = true;
            }
        }
        return result;
    }
    
    
    /**
     * Returns the country codes to offer, with the package's own code first. The list is kept in
     * s_supportedCountryCodes and rebuilt only when the debug option differs from
     * s_cachedEnableDebugOpts. Examples: code -1 gives [0, 1, ..., 41]; code 8 with showOneOnly
     * false gives [8, 0, ..., 7, 9, ..., 41], 42 entries; code 8 with showOneOnly true gives [8].
     */
    public static IntVector
    getSupportedCountries()
    {
        // we cache the value; it is recomputed when the debug option changes
        TrackStorePreferences prefs = TrackStorePreferences.getInstance();
        // Read on every call, even when the list is cached, because this flag is the only cache
        // key.
        boolean enableDebugOpts = prefs.getEnableDebugOpts();
        // Only the debug flag clears the cache. The package name is not part of the key, which
        // holds as long as getPackageName returns a constant.
        if (s_cachedEnableDebugOpts != enableDebugOpts) {
            s_cachedEnableDebugOpts = enableDebugOpts;
            // force re-compute below
            s_supportedCountryCodes = null;
        }
        // Null on the first call, or after the flag change above cleared it.
        if (s_supportedCountryCodes == null) {
            s_supportedCountryCodes = new IntVector();
            String packageName = AppType.getPackageName();

            int countryCode = getCountryCodeFromPackage(packageName);
            // -1 means no single country, so every code from 0 to 41 is added in ascending order.
            if (countryCode == -1) {
                // all countries supported.
                for (int i = 0; i < 42; i++) {
                    s_supportedCountryCodes.addElement(i);
                }
            } else {
                // The package's own code is added first, so index 0 always holds it in this
                // branch.
                s_supportedCountryCodes.addElement(countryCode);
                // show everything if we are in debug mode.
                boolean showOneOnly = showExactlyMatchingCountry();
                // showExactlyMatchingCountry is false whenever debug options are on, so in debug
                // mode the list always holds all 42 codes.
                if (!showOneOnly) {
                    for (int i = 0; i < 42; i++) {
                        // Skips the code already placed at index 0, so no code appears twice and
                        // the total stays 42.
                        if (i != countryCode) {
                            s_supportedCountryCodes.addElement(i);
                        }
                    }
                }
            }
        }
        // Callers receive the cached instance itself; the same object comes back until the cache
        // is rebuilt.
        return s_supportedCountryCodes;
    }
    
    /**
     * Returns CLIENT_PKG, the package behind the market check, licensing key, store name, review
     * URL and device-ID suffix.
     */
    public static String
    getPackageNameForLicensing()
    {
        String retVal = US_CARRIER;
        // default
        do {
          // The single pass of this do/while(false) replaces the initial US_CARRIER value, so
          // US_CARRIER is never returned.
          retVal = CLIENT_PKG;
        }  while (false);
        return retVal;
    }

    /**
     * Alias for getPackageNameForLicensing; both return the same string.
     */
    public static String
    getClientPackageName()
    {
        return getPackageNameForLicensing();
    }
    
    /**
     * Reports AMAZON_STORE for CARRIER_LITE and 'unknown' for any other licensing package,
     * CLIENT_PKG included. Nothing here fails on an unrecognised package.
     */
    public static String
    getStoreName()
    {
        String retVal = "unknown";
        String pkg = getPackageNameForLicensing();

        if (pkg.equals(CARRIER_LITE)) {
            retVal = AMAZON_STORE;
        }
        return retVal;
    }
    
    /**
     * Only getUrlToLaunchForReview uses this to pick the link scheme.
     */
    private static boolean isAmazonPackage() {
        return getStoreName().equals(AMAZON_STORE);
    }
    
    /**
     * Chooses the Base64 licensing key for the licensing package with an ordered equals chain,
     * falling back to LICENSING_KEY_US_LEGACY when nothing matches, which is the result for
     * CLIENT_PKG. The ES, BR, AR and EE market constants share a string with their _LEGACY twins,
     * so the first branch holding that string decides the key, and reordering branches can change
     * what is returned.
     */
    public static String
    getBase64LicensingKey()
    {
        // Default for any licensing package the chain does not list.
        String retVal = LICENSING_KEY_US_LEGACY;
        // default
        String clientPackage = getPackageNameForLicensing();
        if (clientPackage.equals(ANDROID_MARKET_PACKAGE_US)) {
            retVal = LICENSING_KEY_US;
        } else if (clientPackage.equals(ANDROID_MARKET_PACKAGE_US_LEGACY)) {
            retVal = LICENSING_KEY_US_LEGACY;
        } else if (clientPackage.equals(ANDROID_MARKET_PACKAGE_UK)) {
            retVal = LICENSING_KEY_UK;
        } else if (clientPackage.equals(ANDROID_MARKET_PACKAGE_UK_LEGACY)) {
            retVal = LICENSING_KEY_UK_LEGACY;
        } else if (clientPackage.equals(ANDROID_MARKET_PACKAGE_NL)) {
            retVal = LICENSING_KEY_NL;
        } else if (clientPackage.equals(ANDROID_MARKET_PACKAGE_IS)) {
            retVal = LICENSING_KEY_IS;
        } else if (clientPackage.equals(ANDROID_MARKET_PACKAGE_DE)) {
            retVal = LICENSING_KEY_DE;
        } else if (clientPackage.equals(ANDROID_MARKET_PACKAGE_CA)) {
            retVal = LICENSING_KEY_CA;
        } else if (clientPackage.equals(ANDROID_MARKET_PACKAGE_CA_LEGACY)) {
            retVal = LICENSING_KEY_CA_LEGACY;
        } else if (clientPackage.equals(ANDROID_MARKET_PACKAGE_HR)) {
            retVal = LICENSING_KEY_HR;
        } else if (clientPackage.equals(ANDROID_MARKET_PACKAGE_II)) {
            retVal = LICENSING_KEY_II;
        } else if (clientPackage.equals(ANDROID_MARKET_PACKAGE_LITE)) {
            retVal = LICENSING_KEY_LITE;
        } else if (clientPackage.equals(ANDROID_MARKET_PACKAGE_DE_LEGACY)) {
            retVal = LICENSING_KEY_DE_LEGACY;
        } else if (clientPackage.equals(ANDROID_MARKET_PACKAGE_II_LEGACY)) {
            retVal = LICENSING_KEY_II_LEGACY;
        } else if (clientPackage.equals(ANDROID_MARKET_PACKAGE_ZA)) {
            retVal = LICENSING_KEY_ZA;
        } else if (clientPackage.equals(ANDROID_MARKET_PACKAGE_HR_LEGACY)) {
            retVal = LICENSING_KEY_HR_LEGACY;
        } else if (clientPackage.equals(ANDROID_MARKET_PACKAGE_OM)) {
            retVal = LICENSING_KEY_OM;
        } else if (clientPackage.equals(ANDROID_MARKET_PACKAGE_EE)) {
            retVal = LICENSING_KEY_EE;
        } else if (clientPackage.equals(ANDROID_MARKET_PACKAGE_AR)) {
            retVal = LICENSING_KEY_AR;
        } else if (clientPackage.equals(ANDROID_MARKET_PACKAGE_MT)) {
            retVal = LICENSING_KEY_MT;
        } else if (clientPackage.equals(ANDROID_MARKET_PACKAGE_ES)) {
            retVal = LICENSING_KEY_ES;
        } else if (clientPackage.equals(ANDROID_MARKET_PACKAGE_PT)) {
            retVal = LICENSING_KEY_PT;
        } else if (clientPackage.equals(ANDROID_MARKET_PACKAGE_BR)) {
            retVal = LICENSING_KEY_BR;
        } else if (clientPackage.equals(ANDROID_MARKET_PACKAGE_LV)) {
            retVal = LICENSING_KEY_LV;
        } else if (clientPackage.equals(ANDROID_MARKET_PACKAGE_AT)) {
            retVal = LICENSING_KEY_AT;
        } else if (clientPackage.equals(ANDROID_MARKET_PACKAGE_ES_LEGACY)) {
            retVal = LICENSING_KEY_ES_LEGACY;
        } else if (clientPackage.equals(ANDROID_MARKET_PACKAGE_BR_LEGACY)) {
            // The BR, AR and EE legacy names map to the same keys as their current packages rather
            // than to separate legacy keys.
            retVal = LICENSING_KEY_BR;
        } else if (clientPackage.equals(ANDROID_MARKET_PACKAGE_AR_LEGACY)) {
            retVal = LICENSING_KEY_AR;
        } else if (clientPackage.equals(ANDROID_MARKET_PACKAGE_EE_LEGACY)) {
            retVal = LICENSING_KEY_EE;
        } else if (clientPackage.equals(ANDROID_MARKET_PACKAGE_DK)) {
            retVal = LICENSING_KEY_DK;
        } else if (clientPackage.equals(ANDROID_MARKET_PACKAGE_NZ)) {
            retVal = LICENSING_KEY_NZ;
        } else if (clientPackage.equals(ANDROID_MARKET_PACKAGE_FI)) {
            retVal = LICENSING_KEY_FI;
        } else if (clientPackage.equals(ANDROID_MARKET_PACKAGE_NO)) {
            retVal = LICENSING_KEY_NO;
        } else if (clientPackage.equals(ANDROID_MARKET_PACKAGE_SE)) {
            retVal = LICENSING_KEY_SE;
        } else if (clientPackage.equals(ANDROID_MARKET_PACKAGE_UA)) {
            retVal = LICENSING_KEY_UA;
        } else if (clientPackage.equals(ANDROID_MARKET_PACKAGE_AU)) {
            retVal = LICENSING_KEY_AU;
        } else if (clientPackage.equals(ANDROID_MARKET_PACKAGE_RU)) {
            retVal = LICENSING_KEY_RU;
        } else if (clientPackage.equals(ANDROID_MARKET_PACKAGE_SA)) {
            retVal = LICENSING_KEY_SA;
        } else if (clientPackage.equals(ANDROID_MARKET_PACKAGE_ID)) {
            retVal = LICENSING_KEY_ID;
        } else if (clientPackage.equals(ANDROID_MARKET_PACKAGE_XM)) {
            retVal = LICENSING_KEY_XM;
        } else if (clientPackage.equals(ANDROID_MARKET_PACKAGE_MU)) {
            retVal = LICENSING_KEY_MU;
        } else if (clientPackage.equals(ANDROID_MARKET_PACKAGE_LK)) {
            retVal = LICENSING_KEY_LK;
        } else if (clientPackage.equals(ANDROID_MARKET_PACKAGE_FK)) {
            retVal = LICENSING_KEY_FK;
        } else if (clientPackage.equals(ANDROID_MARKET_PACKAGE_XS)) {
            retVal = LICENSING_KEY_XS;
        } else if (clientPackage.equals(ANDROID_MARKET_PACKAGE_FJ)) {
            retVal = LICENSING_KEY_FJ;
        } else if (clientPackage.equals(ANDROID_MARKET_PACKAGE_GL)) {
            retVal = LICENSING_KEY_GL;
        } else if (clientPackage.equals(ANDROID_MARKET_PACKAGE_FO)) {
            retVal = LICENSING_KEY_FO;
        } else if (clientPackage.equals(ANDROID_MARKET_PACKAGE_FR)) {
            retVal = LICENSING_KEY_FR;
        } else if (clientPackage.equals(ANDROID_MARKET_PACKAGE_IT)) {
            retVal = LICENSING_KEY_IT;
        } else if (clientPackage.equals(ANDROID_MARKET_PACKAGE_GR)) {
            retVal = LICENSING_KEY_GR;
        } else if (clientPackage.equals(ANDROID_MARKET_PACKAGE_TR)) {
            retVal = LICENSING_KEY_TR;
        }
        return retVal;
    }
    
    /**
     * True for the PLAYBOOK_LITE package or whenever getNeedsMarketCheck is true. With
     * getPackageName returning FREE and CLIENT_PKG as the licensing package, both parts are false.
     */
    public static boolean
    canPromptForRatingsForThisApp()
    {
        return isPackageLite(getPackageName()) || getNeedsMarketCheck();
    }
    
    public static String
    getUrlToLaunchForReview()
    {
        String retVal = null;
        if (isAmazonPackage()) {
            retVal = 
                "amzn://apps/android?p=" + getPackageNameForLicensing();
        } else {
            retVal = 
               String.format("market://details?id=%s", getPackageNameForLicensing());
        } 
        return retVal;
    }
 
    /**
     * Country code of the package from getPackageName, or -1 when it has no single country. Unlike
     * getSupportedCountries, it ignores debug options and keeps no cache.
     */
    public static int
    getSupportedCountry()
    {
        String packageName = AppType.getPackageName();
        int countryCode = getCountryCodeFromPackage(packageName);
        return countryCode;
    }

    /**
     * Compares against PLAYBOOK_LITE only; a null argument throws NullPointerException.
     */
    public static boolean
    isPackageLite(String packageName)
    {
        return packageName.equals(PLAYBOOK_LITE);
    }
    
    /**
     * Returns PLAYBOOK_LITE, the one string isPackageLite accepts.
     */
    public static String
    getLitePackageName()
    {
        return PLAYBOOK_LITE;
    }
    
    /**
     * Guesses a country code from the default Locale. The language code is tested first, and the
     * three-letter country code is used only when the language matches none of the listed ones.
     * Examples: a de_AT locale gives 7 from the language test, not 19 from AUT; en_GB falls
     * through to GBR and gives 3; a locale matching nothing gives -1.
     */
    private static int
    guessCountryCodeUsingPreferredLanguage()
    {
        int countryCode = -1;
        try {
            // Locale.getDefault() returns the JVM default at call time, so a locale change between
            // calls can change the guess.
            Locale currentLocale = Locale.getDefault();
            String localeString = currentLocale.getLanguage();
            // default to Dutch charts
            countryCode = 4;
            // Languages are tested in this order. 'no' and 'nb' both give 23, and 'dk' or 'da'
            // gives 20.
            if (localeString.equals("de")) {
                countryCode = 7;
            } else if (localeString.equals("nl")) {
                countryCode = 4;
            } else if (localeString.equals("fi")) {
                countryCode = 22;
            } else if (localeString.equals("no")) {
                countryCode = 23;
            } else if (localeString.equals("nb")) {
                countryCode = 23;
            } else if (localeString.equals("se")) {
                countryCode = 24;
            } else if (localeString.equals("ua")) {
                countryCode = 25;
            } else if (localeString.equals("au")) {
                countryCode = 26;
            } else if (localeString.equals("ru")) {
                countryCode = 27;
            } else if (localeString.equals("fr")) {
                countryCode = 38;
            } else if (localeString.equals("dk") || localeString.equals("da")) {
                countryCode = 20;
            } else {
                // getISO3Country returns an empty string for a locale without a country, which
                // matches nothing below and ends at -1. It throws MissingResourceException when no
                // three-letter code exists, and the catch below turns that into -1.
                String threecc = currentLocale.getISO3Country();
                // Uppercasing with Locale.ENGLISH keeps the comparison independent of the default
                // locale's case rules.
                threecc = threecc.toUpperCase(Locale.ENGLISH);
                if (threecc.equals("USA")) {
                    countryCode = 0;
                } else if (threecc.equals("CAN")) {
                    countryCode = 1;
                } else if (threecc.equals("NZL")) {
                    countryCode = 2;
                } else if (threecc.equals("GBR")) {
                    countryCode = 3;
                } else if (threecc.equals("NLD")) {
                    countryCode = 4;
                } else if (threecc.equals("BEL")) {
                    countryCode = 5;
                } else if (threecc.equals("ISL")) {
                    countryCode = 6;
                }else if (threecc.equals("ZAF")) {
                    countryCode = 9;
                } else if (threecc.equals("OMN")) {
                    countryCode = 10;
                } else if (threecc.equals("HRV")) {
                    countryCode = 11;
                } else if (threecc.equals("EST")) {
                    countryCode = 12;
                } else if (threecc.equals("ARG")) {
                    countryCode = 13;
                } else if (threecc.equals("MLT")) {
                    countryCode = 14;
                } else if (threecc.equals("ESP")) {
                    countryCode = 15;
                } else if (threecc.equals("PRT")) {
                    countryCode = 16;
                } else if (threecc.equals("BRA")) {
                    countryCode = 17;
                } else if (threecc.equals("LVA")) {
                    countryCode = 18;
                } else if (threecc.equals("AUT")) {
                    countryCode = 19;
                } else if (threecc.equals("DNK")) {
                    countryCode = 20;
                } else if (threecc.equals("FIN")) {
                    countryCode = 22;
                } else if (threecc.equals("NOR")) {
                    countryCode = 23;
                } else if (threecc.equals("SWE")) {
                    countryCode = 24;
                } else if (threecc.equals("UKR")) {
                    countryCode = 25;
                } else if (threecc.equals("AUS")) {
                    countryCode = 26;
                } else if (threecc.equals("RUS")) {
                    countryCode = 27;
                } else if (threecc.equals("FRA")) {
                    countryCode = 38;
                } else if (threecc.equals("MYS")) {
                    // Some codes take two countries: MUS and SYC both give 31, and MDV and LKA
                    // both give 32.
                    countryCode = 29;
                } else if (threecc.equals("CYP")) {
                    countryCode = 30;
                } else if (threecc.equals("MUS")) {
                    countryCode = 31;
                } else if (threecc.equals("SYC")) {
                    countryCode = 31;
                } else if (threecc.equals("MDV")) {
                    countryCode = 32;
                } else if (threecc.equals("LKA")) {
                    countryCode = 32;
                } else if (threecc.equals("FLK")) {
                    countryCode = 33;
                } else if (threecc.equals("FJI")) {
                    countryCode = 34;
                } else if (threecc.equals("SGS")) {
                    countryCode = 35;
                } else if (threecc.equals("FRA")) {
                    countryCode = 38;
                } else if (threecc.equals("ITA")) {
                    countryCode = 39;
                } else if (threecc.equals("GRC")) {
                    countryCode = 40;
                } else if (threecc.equals("TUR")) {
                    countryCode = 41;
                } else {
                    // A country not listed gives -1, so getStartCountryWhenAppIsLaunched can still
                    // return -1.
                    countryCode = -1;
                }
            }
        } catch (Exception ex) {
            // Any exception from the locale calls gives -1, the same value as no match, so callers
            // cannot tell the two cases apart.
            countryCode = -1;
        }
        return countryCode;
    }
    
    /**
     * Package-private. Uses the package's own country code and consults the locale guess only when
     * that code is -1. The result can still be -1 when neither source gives a code, so callers
     * must handle that value.
     */
    static int
    getStartCountryWhenAppIsLaunched()
    {
        int countryCode = getSupportedCountry();
        if (countryCode == -1) {
            countryCode = guessCountryCodeUsingPreferredLanguage();
        }
        return countryCode;
    }
    
    /**
     * Reports true for the listed market packages. getInAppBillingNeeded, and through it
     * getShowPurchaseCharts, return true for the same set. Because CB, ES, BR, AR, EE, DK and NZ
     * share strings with their _LEGACY constants, those legacy names match too.
     */
    public static boolean
    getDoLegacyDataCopy() {
        String packageName = getPackageNameForLicensing();
        // CLIENT_PKG is not in this list, so the result is false under the current licensing
        // package.
        return packageName.equals(ANDROID_MARKET_PACKAGE_US_LEGACY) ||
                packageName.equals(ANDROID_MARKET_PACKAGE_CA_LEGACY) ||
                packageName.equals(ANDROID_MARKET_PACKAGE_UK_LEGACY) ||
                packageName.equals(ANDROID_MARKET_PACKAGE_CB) ||
                packageName.equals(ANDROID_MARKET_PACKAGE_HR_LEGACY) ||
                packageName.equals(ANDROID_MARKET_PACKAGE_II_LEGACY) ||
                packageName.equals(ANDROID_MARKET_PACKAGE_ES) ||
                packageName.equals(ANDROID_MARKET_PACKAGE_BR) ||
                packageName.equals(ANDROID_MARKET_PACKAGE_AR) ||
                packageName.equals(ANDROID_MARKET_PACKAGE_EE) ||
                packageName.equals(ANDROID_MARKET_PACKAGE_DK) ||
                packageName.equals(ANDROID_MARKET_PACKAGE_NZ) ||
                packageName.equals(ANDROID_MARKET_PACKAGE_DE_LEGACY);
    }
    
    
    /**
     * Chooses the device-ID suffix by licensing package: empty for the legacy-copy packages, .mlc
     * for the US legacy package and .blc otherwise. The empty-suffix list is the
     * getDoLegacyDataCopy list without ANDROID_MARKET_PACKAGE_US_LEGACY, which has its own branch,
     * so the two lists need to change together. CLIENT_PKG gives .blc.
     */
    public static String
    getDeviceIdSuffix() {
        String packageName = getPackageNameForLicensing();
        String result = DEVICE_ID_SUFFIX;
        // These are the getDoLegacyDataCopy packages except the US legacy one.
        if (packageName.equals(ANDROID_MARKET_PACKAGE_CA_LEGACY) ||
            packageName.equals(ANDROID_MARKET_PACKAGE_UK_LEGACY) ||
            packageName.equals(ANDROID_MARKET_PACKAGE_CB) ||
            packageName.equals(ANDROID_MARKET_PACKAGE_HR_LEGACY) ||
            packageName.equals(ANDROID_MARKET_PACKAGE_II_LEGACY) ||
            packageName.equals(ANDROID_MARKET_PACKAGE_ES) ||
            packageName.equals(ANDROID_MARKET_PACKAGE_BR) ||
            packageName.equals(ANDROID_MARKET_PACKAGE_AR) ||
            packageName.equals(ANDROID_MARKET_PACKAGE_EE) ||
            packageName.equals(ANDROID_MARKET_PACKAGE_DK) ||
            packageName.equals(ANDROID_MARKET_PACKAGE_NZ)  ||
            packageName.equals(ANDROID_MARKET_PACKAGE_DE_LEGACY)) {
          result = DEVICE_ID_EMPTY_SUFFIX;
        } else if (packageName.equals(ANDROID_MARKET_PACKAGE_US_LEGACY)) {
            result = DEVICE_ID_SUFFIX_LEGACY_MIGRATED_APP;
        } else {
            result = DEVICE_ID_SUFFIX;
        }
        return result;
    }
};
