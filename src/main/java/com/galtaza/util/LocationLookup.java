/*
 * Translates between location names, codes and list positions kept in string resource arrays, with
 * separate work and search sets whose name and code arrays are read by the same position.
 * Top-level methods read fixed arrays. Second-level methods first turn a province position into
 * the resource id of that province's own array through the four *ResId switches, then search or
 * index that array. Searches compare whole entries ignoring case, except the *Containing methods,
 * which test whether the input contains an entry. On a miss, index searches return 0 or -1
 * depending on the method, name reads return an empty string or entry 0, and code reads fall back
 * to entry 0.
 */
package com.galtaza.util;

import android.content.Context;

import com.galtaza.R;

public class LocationLookup {

	/**
	 * Falls back to 0 on a miss, so an unknown or null province can't be told apart from the first
	 * entry; equalsIgnoreCase returns false for null rather than throwing.
	 */
	public static int indexOfWorkLocation( Context context, String province ) {
		int index = 0;
		String[] locationString = context.getResources().getStringArray(R.array.work_location_array);
		for ( int i = 0; i < locationString.length; i++ ) {
			if ( locationString[i].equalsIgnoreCase(province) ) {
				// Returning at the first match means duplicate entries resolve to the lower
				// position.
				return i;
			}
		}
		return index;
	}
	
	/**
	 * Unlike the work version, a miss returns -1, so callers can tell not-found from position 0.
	 */
	public static int indexOfSearchLocation( Context context, String province ) {
		int index = -1;
		String[] locationString = context.getResources().getStringArray(R.array.search_location_array);
		for ( int i = 0; i < locationString.length; i++ ) {
			if ( locationString[i].equalsIgnoreCase(province) ) {
				return i;
			}
		}
		return index;
	}
	
	/**
	 * Matches against codes rather than names, ignoring case, and returns -1 on a miss; a null
	 * code never matches.
	 */
	public static int indexOfWorkLocationCode( Context context, String code ) {
		int index = -1;
		String[] codeString = context.getResources().getStringArray(R.array.work_location_code_array);
		for ( int i = 0; i < codeString.length; i++ ) {
			if ( codeString[i].equalsIgnoreCase(code) ) {
				return i;
			}
		}
		return index;
	}
	
	/**
	 * This is the same search over the search set's top-level code array, with -1 on a miss.
	 */
	public static int indexOfSearchLocationCode( Context context, String code ) {
		int index = -1;
		String[] codeString = context.getResources().getStringArray(R.array.search_location_code_array);
		for ( int i = 0; i < codeString.length; i++ ) {
			if ( codeString[i].equalsIgnoreCase(code) ) {
				return i;
			}
		}
		return index;
	}
	
	/**
	 * Out-of-range positions, including the -1 miss value from the index searches, give an empty
	 * string instead of an exception.
	 */
	public static String workLocationName( Context context, int index ) {
		String ret = "";
		String[] locationString = context.getResources().getStringArray(R.array.work_location_array);
		if ( index >= 0 && index < locationString.length ) {
			ret = locationString[index];
		}
		return ret;
	}
	
	/**
	 * Uses the same bounds rule as workLocationName, over the search names.
	 */
	public static String searchLocationName( Context context, int index ) {
		String ret = "";
		String[] locationString = context.getResources().getStringArray(R.array.search_location_array);
		if ( index >= 0 && index < locationString.length ) {
			ret = locationString[index];
		}
		return ret;
	}
	
	/**
	 * Out-of-range positions are clamped to 0, so -1 from indexOfWorkLocationCode returns the
	 * first code rather than failing.
	 */
	public static String workLocationCode( Context context, int index ) {
		String[] locationString = context.getResources().getStringArray(R.array.work_location_code_array);
		if ( index < 0 || index >= locationString.length ) {
			index = 0;
		}
		return locationString[index];
	}
	
	/**
	 * Clamps exactly as workLocationCode does, over the search code array.
	 */
	public static String searchLocationCode( Context context, int index ) {
		String[] locationString = context.getResources().getStringArray(R.array.search_location_code_array);
		if ( index < 0 || index >= locationString.length ) {
			index = 0;
		}
		return locationString[index];
	}
	
	/**
	 * province is a position in the work top-level list; workLocationNameResId picks that
	 * province's city array, and a miss returns 0.
	 */
	public static int indexOfWorkSubLocation( Context context, int province, String city ) {
		int index = 0;
		String[] locationString = context.getResources().getStringArray(LocationLookup.workLocationNameResId(province));
		for ( int i = 0; i < locationString.length; i++ ) {
			if ( locationString[i].equalsIgnoreCase(city) ) {
				return i;
			}
		}
		return index;
	}
	
	/**
	 * This is the search-set counterpart and returns -1 on a miss; province goes through
	 * searchLocationNameResId, whose fallback is array 0 rather than 36.
	 */
	public static int indexOfSearchSubLocation( Context context, int province, String city ) {
		int index = -1;
		String[] locationString = context.getResources().getStringArray(LocationLookup.searchLocationNameResId(province));
		for ( int i = 0; i < locationString.length; i++ ) {
			if ( locationString[i].equalsIgnoreCase(city) ) {
				return i;
			}
		}
		return index;
	}
	
	/**
	 * Searches the province's work code array from workLocationCodeResId and returns -1 on a miss.
	 */
	public static int indexOfWorkSubLocationCode( Context context, int province, String code ) {
		int index = -1;
		String[] codeString = context.getResources().getStringArray(LocationLookup.workLocationCodeResId(province));
		for ( int i = 0; i < codeString.length; i++ ) {
			if ( codeString[i].equalsIgnoreCase(code) ) {
				return i;
			}
		}
		return index;
	}
	
	/**
	 * The same search runs over the search code array from searchLocationCodeResId.
	 */
	public static int indexOfSearchSubLocationCode( Context context, int province, String code ) {
		int index = -1;
		String[] codeString = context.getResources().getStringArray(LocationLookup.searchLocationCodeResId(province));
		for ( int i = 0; i < codeString.length; i++ ) {
			if ( codeString[i].equalsIgnoreCase(code) ) {
				return i;
			}
		}
		return index;
	}
	
	/**
	 * Gives the city name at position city inside province's work name array, or an empty string
	 * if city is out of range.
	 */
	public static String workSubLocationName( Context context, int province, int city, boolean isMunicipality ) {
		// Only when the caller passes true and province is 0, 1, 8 or 21 (the set isMunicipality
		// reports) is province replaced by 36. For example, province 8 then reads
		// work_location_name_array_36, the same array workLocationNameResId returns for any
		// unlisted province.
		if ( isMunicipality ) {
			switch ( province ) {
			case 0:
			case 1:
			case 8:
			case 21:
				province = 36;
				break;
			default:
				break;
			}
		}
		String ret = "";
		String[] locationString = context.getResources().getStringArray(LocationLookup.workLocationNameResId(province));
		// The check also catches a -1 from indexOfWorkSubLocationCode, returning an empty string.
		if ( city >= 0 && city < locationString.length ) {
			ret = locationString[city];
		}
		return ret;
	}
	
	/**
	 * In this search-set version, a city out of range returns entry 0 of the chosen array, not an
	 * empty string.
	 */
	public static String searchSubLocationName( Context context, int province, int city, boolean isMunicipality ) {
		if ( isMunicipality ) {
			// This switch lists 1, 2, 9 and 22, each one above the work switch's 0, 1, 8 and 21,
			// and maps them to 37; province 9, for example, reads search_location_name_array_37.
			switch ( province ) {
			case 1:
			case 2:
			case 9:
			case 22:
				province = 37;
				break;
			default:
				break;
			}
		}
		String[] locationString = context.getResources().getStringArray(LocationLookup.searchLocationNameResId(province));
		if ( city >= 0 && city < locationString.length ) {
			return locationString[city];
		}
		return locationString[0];
	}
	
	/**
	 * A city out of range, such as -1 from a failed code search, is clamped to 0 before indexing
	 * the province's work code array.
	 */
	public static String workSubLocationCode( Context context, int province, int city ) {
		String[] locationString = context.getResources().getStringArray(LocationLookup.workLocationCodeResId(province));
		if ( city < 0 || city >= locationString.length ) {
			city = 0;
		}
		return locationString[city];
	}
	
	/**
	 * Clamps city the same way over the province's search code array.
	 */
	public static String searchSubLocationCode( Context context, int province, int city ) {
		String[] locationString = context.getResources().getStringArray(LocationLookup.searchLocationCodeResId(province));
		if ( city < 0 || city >= locationString.length ) {
			city = 0;
		}
		return locationString[city];
	}
	
	/**
	 * Returns search_location_name_array_0 for 0 and for any value outside 1-37, so negative or
	 * too-large positions read array 0.
	 */
	public static int searchLocationNameResId( int province ) {
		// Starting from array 0 lets the switch list only 1 upward.
		int id = R.array.search_location_name_array_0;
		switch ( province ) {
		case 1:
			id = R.array.search_location_name_array_1;
			break;
		case 2:
			id = R.array.search_location_name_array_2;
			break;
		case 3:
			id = R.array.search_location_name_array_3;
			break;
		case 4:
			id = R.array.search_location_name_array_4;
			break;
		case 5:
			id = R.array.search_location_name_array_5;
			break;
		case 6:
			id = R.array.search_location_name_array_6;
			break;
		case 7:
			id = R.array.search_location_name_array_7;
			break;
		case 8:
			id = R.array.search_location_name_array_8;
			break;
		case 9:
			id = R.array.search_location_name_array_9;
			break;
		case 10:
			id = R.array.search_location_name_array_10;
			break;
		case 11:
			id = R.array.search_location_name_array_11;
			break;
		case 12:
			id = R.array.search_location_name_array_12;
			break;
		case 13:
			id = R.array.search_location_name_array_13;
			break;
		case 14:
			id = R.array.search_location_name_array_14;
			break;
		case 15:
			id = R.array.search_location_name_array_15;
			break;
		case 16:
			id = R.array.search_location_name_array_16;
			break;
		case 17:
			id = R.array.search_location_name_array_17;
			break;
		case 18:
			id = R.array.search_location_name_array_18;
			break;
		case 19:
			id = R.array.search_location_name_array_19;
			break;
		case 20:
			id = R.array.search_location_name_array_20;
			break;
		case 21:
			id = R.array.search_location_name_array_21;
			break;
		case 22:
			id = R.array.search_location_name_array_22;
			break;
		case 23:
			id = R.array.search_location_name_array_23;
			break;
		case 24:
			id = R.array.search_location_name_array_24;
			break;
		case 25:
			id = R.array.search_location_name_array_25;
			break;
		case 26:
			id = R.array.search_location_name_array_26;
			break;
		case 27:
			id = R.array.search_location_name_array_27;
			break;
		case 28:
			id = R.array.search_location_name_array_28;
			break;
		case 29:
			id = R.array.search_location_name_array_29;
			break;
		case 30:
			id = R.array.search_location_name_array_30;
			break;
		case 31:
			id = R.array.search_location_name_array_31;
			break;
		case 32:
			id = R.array.search_location_name_array_32;
			break;
		case 33:
			id = R.array.search_location_name_array_33;
			break;
		case 34:
			id = R.array.search_location_name_array_34;
			break;
		case 35:
			id = R.array.search_location_name_array_35;
			break;
		case 36:
			id = R.array.search_location_name_array_36;
			break;
		case 37:
			id = R.array.search_location_name_array_37;
			break;
		default:
			break;
		}
		return id;
	}
	
	/**
	 * Covers 0-35 only; 36 and every other value fall to work_location_name_array_36, which is
	 * also where workSubLocationName sends the four remapped provinces.
	 */
	public static int workLocationNameResId( int province ) {
		int id = R.array.work_location_name_array_36;
		switch ( province ) {
		case 0:
			id = R.array.work_location_name_array_0;
			break;
		case 1:
			id = R.array.work_location_name_array_1;
			break;
		case 2:
			id = R.array.work_location_name_array_2;
			break;
		case 3:
			id = R.array.work_location_name_array_3;
			break;
		case 4:
			id = R.array.work_location_name_array_4;
			break;
		case 5:
			id = R.array.work_location_name_array_5;
			break;
		case 6:
			id = R.array.work_location_name_array_6;
			break;
		case 7:
			id = R.array.work_location_name_array_7;
			break;
		case 8:
			id = R.array.work_location_name_array_8;
			break;
		case 9:
			id = R.array.work_location_name_array_9;
			break;
		case 10:
			id = R.array.work_location_name_array_10;
			break;
		case 11:
			id = R.array.work_location_name_array_11;
			break;
		case 12:
			id = R.array.work_location_name_array_12;
			break;
		case 13:
			id = R.array.work_location_name_array_13;
			break;
		case 14:
			id = R.array.work_location_name_array_14;
			break;
		case 15:
			id = R.array.work_location_name_array_15;
			break;
		case 16:
			id = R.array.work_location_name_array_16;
			break;
		case 17:
			id = R.array.work_location_name_array_17;
			break;
		case 18:
			id = R.array.work_location_name_array_18;
			break;
		case 19:
			id = R.array.work_location_name_array_19;
			break;
		case 20:
			id = R.array.work_location_name_array_20;
			break;
		case 21:
			id = R.array.work_location_name_array_21;
			break;
		case 22:
			id = R.array.work_location_name_array_22;
			break;
		case 23:
			id = R.array.work_location_name_array_23;
			break;
		case 24:
			id = R.array.work_location_name_array_24;
			break;
		case 25:
			id = R.array.work_location_name_array_25;
			break;
		case 26:
			id = R.array.work_location_name_array_26;
			break;
		case 27:
			id = R.array.work_location_name_array_27;
			break;
		case 28:
			id = R.array.work_location_name_array_28;
			break;
		case 29:
			id = R.array.work_location_name_array_29;
			break;
		case 30:
			id = R.array.work_location_name_array_30;
			break;
		case 31:
			id = R.array.work_location_name_array_31;
			break;
		case 32:
			id = R.array.work_location_name_array_32;
			break;
		case 33:
			id = R.array.work_location_name_array_33;
			break;
		case 34:
			id = R.array.work_location_name_array_34;
			break;
		case 35:
			id = R.array.work_location_name_array_35;
			break;
		default:
			break;
		}
		return id;
	}
	
	/**
	 * Covers 1-36; 0 and anything outside that range give search_location_code_array_0, and unlike
	 * searchLocationNameResId, 37 is not listed, so it also yields array 0.
	 */
	public static int searchLocationCodeResId( int province ) {
		int id = R.array.search_location_code_array_0;
		switch ( province ) {
		case 1:
			id = R.array.search_location_code_array_1;
			break;
		case 2:
			id = R.array.search_location_code_array_2;
			break;
		case 3:
			id = R.array.search_location_code_array_3;
			break;
		case 4:
			id = R.array.search_location_code_array_4;
			break;
		case 5:
			id = R.array.search_location_code_array_5;
			break;
		case 6:
			id = R.array.search_location_code_array_6;
			break;
		case 7:
			id = R.array.search_location_code_array_7;
			break;
		case 8:
			id = R.array.search_location_code_array_8;
			break;
		case 9:
			id = R.array.search_location_code_array_9;
			break;
		case 10:
			id = R.array.search_location_code_array_10;
			break;
		case 11:
			id = R.array.search_location_code_array_11;
			break;
		case 12:
			id = R.array.search_location_code_array_12;
			break;
		case 13:
			id = R.array.search_location_code_array_13;
			break;
		case 14:
			id = R.array.search_location_code_array_14;
			break;
		case 15:
			id = R.array.search_location_code_array_15;
			break;
		case 16:
			id = R.array.search_location_code_array_16;
			break;
		case 17:
			id = R.array.search_location_code_array_17;
			break;
		case 18:
			id = R.array.search_location_code_array_18;
			break;
		case 19:
			id = R.array.search_location_code_array_19;
			break;
		case 20:
			id = R.array.search_location_code_array_20;
			break;
		case 21:
			id = R.array.search_location_code_array_21;
			break;
		case 22:
			id = R.array.search_location_code_array_22;
			break;
		case 23:
			id = R.array.search_location_code_array_23;
			break;
		case 24:
			id = R.array.search_location_code_array_24;
			break;
		case 25:
			id = R.array.search_location_code_array_25;
			break;
		case 26:
			id = R.array.search_location_code_array_26;
			break;
		case 27:
			id = R.array.search_location_code_array_27;
			break;
		case 28:
			id = R.array.search_location_code_array_28;
			break;
		case 29:
			id = R.array.search_location_code_array_29;
			break;
		case 30:
			id = R.array.search_location_code_array_30;
			break;
		case 31:
			id = R.array.search_location_code_array_31;
			break;
		case 32:
			id = R.array.search_location_code_array_32;
			break;
		case 33:
			id = R.array.search_location_code_array_33;
			break;
		case 34:
			id = R.array.search_location_code_array_34;
			break;
		case 35:
			id = R.array.search_location_code_array_35;
			break;
		case 36:
			id = R.array.search_location_code_array_36;
			break;
		default:
			break;
		}
		return id;
	}
	
	/**
	 * Covers 1-35; 0, 36 and anything else give work_location_code_array_0, unlike
	 * workLocationNameResId, whose fallback is array 36.
	 */
	public static int workLocationCodeResId( int province ) {
		int id = R.array.work_location_code_array_0;
		switch ( province ) {
		case 1:
			id = R.array.work_location_code_array_1;
			break;
		case 2:
			id = R.array.work_location_code_array_2;
			break;
		case 3:
			id = R.array.work_location_code_array_3;
			break;
		case 4:
			id = R.array.work_location_code_array_4;
			break;
		case 5:
			id = R.array.work_location_code_array_5;
			break;
		case 6:
			id = R.array.work_location_code_array_6;
			break;
		case 7:
			id = R.array.work_location_code_array_7;
			break;
		case 8:
			id = R.array.work_location_code_array_8;
			break;
		case 9:
			id = R.array.work_location_code_array_9;
			break;
		case 10:
			id = R.array.work_location_code_array_10;
			break;
		case 11:
			id = R.array.work_location_code_array_11;
			break;
		case 12:
			id = R.array.work_location_code_array_12;
			break;
		case 13:
			id = R.array.work_location_code_array_13;
			break;
		case 14:
			id = R.array.work_location_code_array_14;
			break;
		case 15:
			id = R.array.work_location_code_array_15;
			break;
		case 16:
			id = R.array.work_location_code_array_16;
			break;
		case 17:
			id = R.array.work_location_code_array_17;
			break;
		case 18:
			id = R.array.work_location_code_array_18;
			break;
		case 19:
			id = R.array.work_location_code_array_19;
			break;
		case 20:
			id = R.array.work_location_code_array_20;
			break;
		case 21:
			id = R.array.work_location_code_array_21;
			break;
		case 22:
			id = R.array.work_location_code_array_22;
			break;
		case 23:
			id = R.array.work_location_code_array_23;
			break;
		case 24:
			id = R.array.work_location_code_array_24;
			break;
		case 25:
			id = R.array.work_location_code_array_25;
			break;
		case 26:
			id = R.array.work_location_code_array_26;
			break;
		case 27:
			id = R.array.work_location_code_array_27;
			break;
		case 28:
			id = R.array.work_location_code_array_28;
			break;
		case 29:
			id = R.array.work_location_code_array_29;
			break;
		case 30:
			id = R.array.work_location_code_array_30;
			break;
		case 31:
			id = R.array.work_location_code_array_31;
			break;
		case 32:
			id = R.array.work_location_code_array_32;
			break;
		case 33:
			id = R.array.work_location_code_array_33;
			break;
		case 34:
			id = R.array.work_location_code_array_34;
			break;
		case 35:
			id = R.array.work_location_code_array_35;
			break;
		default:
			break;
		}
		return id;
	}
	
	/**
	 * True for 0, 1, 8 and 21, the positions workSubLocationName remaps; the search set's remapped
	 * 1, 2, 9 and 22 are not covered.
	 */
	public static boolean isMunicipality( int province ) {
		boolean ret = false;
		switch ( province ) {
		case 0:
		case 1:
		case 8:
		case 21:
			ret = true;
			break;
		default:
			break;
		}
		return ret;
	}

    /**
     * Matches when the input contains an entry rather than equals one, so longer free text can
     * still be placed. The test is case-sensitive, a miss returns 0, and a null province throws
     * NullPointerException.
     */
    public static int indexOfWorkLocationContaining(Context context, String province) {
        int index = 0;
        String[] locationString = context.getResources().getStringArray(R.array.work_location_array);
        for (int i = 0; i < locationString.length; i++) {
            // The first contained entry in array order wins, so if "Ab" came before "Abc", the
            // input "Abc x" would match "Ab".
            if (province.contains(locationString[i])) {
                return i;
            }
        }
        return index;
    }

    /**
     * Performs the same lookup and clamping as workLocationCode.
     */
    public static String workLocationCodeLenient(Context context, int index) {
        String[] locationString = context.getResources().getStringArray(R.array.work_location_code_array);
        if (index < 0 || index >= locationString.length) {
            index = 0;
        }
        return locationString[index];
    }

    /**
     * Applies a containment match within province's work city array from workLocationNameResId;
     * like indexOfWorkLocationContaining, it takes the first contained entry, returns 0 on a miss
     * and needs a non-null city.
     */
    public static int indexOfSubLocationContaining(Context context, int province, String city) {
        int index = 0;
        String[] locationString = context.getResources().getStringArray(LocationLookup.workLocationNameResId(province));
        for (int i = 0; i < locationString.length; i++) {
            if (city.contains(locationString[i])) {
                return i;
            }
        }
        return index;
    }

    /**
     * Performs the same lookup and clamping as workSubLocationCode.
     */
    public static String workSubLocationCodeLenient(Context context, int province, int city) {
        String[] locationString = context.getResources().getStringArray(LocationLookup.workLocationCodeResId(province));
        if (city < 0 || city >= locationString.length) {
            city = 0;
        }
        return locationString[city];
    }
}
