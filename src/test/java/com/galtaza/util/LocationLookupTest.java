/*
 * Round-trips every province and city through LocationLookup's name, code and index functions, and
 * checks the fallbacks for unknown input. The work family indexes from 0. The search family is
 * shifted by one at both levels, so work province p and city c appear as search p + 1 and c + 1.
 * Every city code must begin with its province's code.
 */
package com.galtaza.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.galtaza.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The place pickers' lookups over the shipped province and city arrays. */
@RunWith(RobolectricTestRunner.class)
public class LocationLookupTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void everyPlaceGoesFromNameToCodeAndBackInBothFamilies() {
        int provinces = context.getResources().getStringArray(R.array.work_location_array).length;
        // The search array must hold exactly one more entry than the work array.
        assertEquals(provinces + 1, context.getResources().getStringArray(R.array.search_location_array).length);
        for (int p = 0; p < provinces; p++) {
            String code = LocationLookup.workLocationCode(context, p);
            assertEquals(p, LocationLookup.indexOfWorkLocationCode(context, code));
            assertEquals(p, LocationLookup.indexOfWorkLocation(context, LocationLookup.workLocationName(context, p)));
            // The search family is the work family after its leading "any" entry.
            assertEquals(code, LocationLookup.searchLocationCode(context, p + 1));
            assertEquals(p + 1, LocationLookup.indexOfSearchLocation(context, LocationLookup.workLocationName(context, p)));
            // Each province's cities sit in a separate array resource, found through
            // workLocationNameResId.
            int cities = context.getResources().getStringArray(LocationLookup.workLocationNameResId(p)).length;
            assertTrue(cities > 0);
            for (int c = 0; c < cities; c++) {
                String cityCode = LocationLookup.workSubLocationCode(context, p, c);
                // false asks for the plain city list; true for a municipality gives its district
                // list instead, as checked below.
                String city = LocationLookup.workSubLocationName(context, p, c, false);
                assertTrue(city + " " + cityCode, cityCode.startsWith(code));
                assertEquals(c, LocationLookup.indexOfWorkSubLocationCode(context, p, cityCode));
                assertEquals(c, LocationLookup.indexOfWorkSubLocation(context, p, city));
                assertEquals(cityCode, LocationLookup.searchSubLocationCode(context, p + 1, c + 1));
                assertEquals(city, LocationLookup.searchSubLocationName(context, p + 1, c + 1, false));
            }
        }
    }

    @Test
    public void unknownPlacesFallBackAsTheCallersExpect() {
        // Unknown input falls back in different ways: an unknown work name gives index 0, while a
        // search name or a work code gives -1. Index -1 reads as index 0's code, and an index past
        // the end gives an empty name.
        assertEquals(0, LocationLookup.indexOfWorkLocation(context, "Atlantis"));
        assertEquals(-1, LocationLookup.indexOfSearchLocation(context, "Atlantis"));
        assertEquals(-1, LocationLookup.indexOfWorkLocationCode(context, "77"));
        assertEquals(LocationLookup.workLocationCode(context, 0), LocationLookup.workLocationCode(context, -1));
        assertEquals("", LocationLookup.workLocationName(context, 999));
        // Municipalities offer city districts and suburban counties instead of their own list.
        String[] districts = context.getResources().getStringArray(R.array.work_location_name_array_36);
        // Province 0 is a municipality, so with true its city 1 comes from
        // work_location_name_array_36.
        assertEquals(districts[1], LocationLookup.workSubLocationName(context, 0, 1, true));
        assertTrue(LocationLookup.isMunicipality(0));
    }
}
