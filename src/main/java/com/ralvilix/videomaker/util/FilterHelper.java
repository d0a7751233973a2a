/*
 * Keeps a registry of image filter classes and short codes, filled once by the static block when
 * the class loads. Each addFilter call appends the class to FILTERS, which keeps registration
 * order, and maps it to its code in FILTER_NAMES; a registration with a date is skipped when
 * isValid rejects that date. getNameByCode turns a code into a localized display name by its first
 * letter.
 */
package com.ralvilix.videomaker.util;

import android.content.Context;

import com.ralvilix.videomaker.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;

import net.dorderel.rawvideo.filter.Filter001;
import net.dorderel.rawvideo.filter.Filter002;
import net.dorderel.rawvideo.filter.Filter003;
import net.dorderel.rawvideo.filter.Filter004;
import net.dorderel.rawvideo.filter.Filter005;
import net.dorderel.rawvideo.filter.Filter006;
import net.dorderel.rawvideo.filter.Filter007;
import net.dorderel.rawvideo.filter.Filter009;
import net.dorderel.rawvideo.filter.Filter010;
import net.dorderel.rawvideo.filter.Filter011;
import net.dorderel.rawvideo.filter.Filter012;
import net.dorderel.rawvideo.filter.Filter013;
import net.dorderel.rawvideo.filter.Filter014;
import net.dorderel.rawvideo.filter.Filter015;

@SuppressWarnings("unchecked")
public class FilterHelper {

    /**
     * Raw types, with the unchecked warnings suppressed on the class; the list holds Class objects
     * in the order they were registered.
     */
    public static final List<Class> FILTERS;
    public static final Map FILTER_NAMES;

    static {
        FILTERS = new ArrayList<>();
        FILTER_NAMES = new HashMap<Class<? extends GPUImageFilter>, String>();
        // Every registration here passes no date, so all fifteen classes are added whenever the
        // class loads.
        addFilter(GPUImageFilter.class, "OR");
        addFilter(Filter002.class, "S1");
        addFilter(Filter003.class, "S2");
        addFilter(Filter015.class, "B1");
        addFilter(Filter001.class, "B2");
        addFilter(Filter014.class, "Y1");
        addFilter(Filter004.class, "Y2");
        addFilter(Filter005.class, "T1");
        addFilter(Filter006.class, "T2");
        addFilter(Filter007.class, "T3");
        addFilter(Filter009.class, "C1");
        addFilter(Filter010.class, "C2");
        addFilter(Filter011.class, "C3");
        addFilter(Filter012.class, "G1");
        addFilter(Filter013.class, "G2");
    }

    private static void addFilter(Class glfilter, String code) {
        addFilter(glfilter, code, null);
    }

    private static void addFilter(Class glfilter, String code, String enableDate) {
        // A filter with an expiry date is only added until one day after that date
        if (!isValid(enableDate))
            return;
        FILTERS.add(glfilter);
        FILTER_NAMES.put(glfilter, code);
    }

    /**
     * The date is parsed as yyyy/MM/dd at midnight in the default time zone and compared with the
     * current time plus 24 hours, 86,400,000 ms; any parse failure counts as invalid, while a null
     * date is valid.
     */
    private static boolean isValid(String date) {
        if (date != null) {
            try {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");
                long sd = sdf.parse(date).getTime();
                long cd = System.currentTimeMillis();
                if (cd >= sd + 24 * 3600 * 1000) {
                    return false;
                }
            } catch (Exception e) {
                return false;
            }
        }
        return true;
    }

    public static String getNameByCode(Context con, String code) {
        String s = con.getString(R.string.filter_name_origin);
        // Only the first letter counts, so S1 and S2 share one name; OR and any code with an
        // unmatched first letter keep the origin name, and a null code throws
        // NullPointerException.
        if (code.startsWith("S")) {
            s = con.getString(R.string.filter_name_summer);
        } else if (code.startsWith("B")) {
            s = con.getString(R.string.filter_name_bar);
        } else if (code.startsWith("Y")) {
            s = con.getString(R.string.filter_name_young);
        } else if (code.startsWith("T")) {
            s = con.getString(R.string.filter_name_thick);
        } else if (code.startsWith("C")) {
            s = con.getString(R.string.filter_name_classic);
        } else if (code.startsWith("G")) {
            s = con.getString(R.string.filter_name_girls);
        }
        return s;
    }
}
