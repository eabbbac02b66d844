/*
 * Holds constant int tables, each paired with index constants that name positions within it. Each
 * index must stay equal to its entry's place in the array, so reordering or inserting entries
 * without renumbering shifts every later lookup.
 */
package wan.util.showtime;

public final class ShowTimeStyleables {

    /**
     * Example: FontFamily_fontProviderQuery is 5, the sixth and last of six entries, so these
     * indexes cover 0 to 5 with no gaps.
     */
    public static final int[] FontFamily = {
            0x7f030006, 0x7f030007, 0x7f030008, 0x7f030009,
            0x7f03000a, 0x7f03000b
    };
    public static final int FontFamily_fontProviderAuthority = 0;
    public static final int FontFamily_fontProviderCerts = 1;
    public static final int FontFamily_fontProviderFetchStrategy = 2;
    public static final int FontFamily_fontProviderFetchTimeout = 3;
    public static final int FontFamily_fontProviderPackage = 4;
    public static final int FontFamily_fontProviderQuery = 5;

    /**
     * Three entries, so the valid indexes are 0 to 2.
     */
    public static final int[] FontFamilyFont = {
            0x7f030005, 0x7f03000c, 0x7f03000d
    };
    public static final int FontFamilyFont_font = 0;
    public static final int FontFamilyFont_fontStyle = 1;
    public static final int FontFamilyFont_fontWeight = 2;


    //Ad
    public static final int[] AdsAttrs = {
            0x7f030000, 0x7f030001, 0x7f030002
    };
    public static final int AdsAttrs_adSize = 0;
    public static final int AdsAttrs_adSizes = 1;
    public static final int AdsAttrs_adUnitId = 2;

    public static final int[] IABLayout = {
            0x7f03001a
    };
    /**
     * Written in hex like the two constants groups below, but these are plain indexes: 0x00000000
     * is 0.
     */
    public static final int IABLayout_supportLongClick = 0x00000000;

    public static final int[] ShowTimeTextView = {
            0x7f03001b, 0x7f03001c, 0x7f03001d
    };
    public static final int ShowTimeTextView_textStroke = 0x00000000;
    public static final int ShowTimeTextView_textStrokeColor = 0x00000001;
    public static final int ShowTimeTextView_textStrokeWidth = 0x00000002;

    public static final int[] TalkMediaAdView = {
            0x7f030003, 0x7f030004
    };
    public static final int TalkMediaAdView_adfit_mediaMaxHeight = 0;
    public static final int TalkMediaAdView_adfit_mediaMaxWidth = 1;

    public static final int[] ShowTimeNumberPicker = {
            0x7f03000e, 0x7f03000f, 0x7f030010, 0x7f030011, 0x7f030012,
            0x7f030016, 0x7f030017, 0x7f030018, 0x7f030019, 0x7f030021
    };
    /**
     * Ten entries, indexed 0 to 9 in array order.
     */
    public static final int ShowTimeNumberPicker_internalLayout = 0;
    public static final int ShowTimeNumberPicker_internalMaxHeight = 1;
    public static final int ShowTimeNumberPicker_internalMaxWidth = 2;
    public static final int ShowTimeNumberPicker_internalMinHeight = 3;
    public static final int ShowTimeNumberPicker_internalMinWidth = 4;
    public static final int ShowTimeNumberPicker_selectionDivider = 5;
    public static final int ShowTimeNumberPicker_selectionDividerHeight = 6;
    public static final int ShowTimeNumberPicker_selectionDividersDistance = 7;
    public static final int ShowTimeNumberPicker_solidColor = 8;
    public static final int ShowTimeNumberPicker_virtualButtonPressedDrawable = 9;

    public static final int[] wan_util_showtime = {
            0x7f030013, 0x7f030014, 0x7f03001e, 0x7f03001f, 0x7f030020
    };
    /**
     * Five entries, indexed 0 to 4 in array order.
     */
    public static final int wan_util_showtime_interval = 0;
    public static final int wan_util_showtime_min = 1;
    public static final int wan_util_showtime_unitsLeft = 2;
    public static final int wan_util_showtime_unitsMarker = 3;
    public static final int wan_util_showtime_unitsRight = 4;

}
