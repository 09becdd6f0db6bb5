/*
 * Turns stored profile and search-filter codes into the localized labels held in Android
 * string-array resources, and turns a picked label back into a code or an array position. Label
 * getters index a resource array with the given int, each with its own convention: direct
 * position, one-based, tens-scaled, or clamped so out-of-range input falls back to the first
 * entry. Code getters and index getters search the same arrays case-insensitively and return a
 * string code or an int position, with a fixed default when nothing matches. Most methods load
 * their array into the shared static options field and read it at once, so no call order is needed
 * and no state survives between calls.
 */
package com.galtaza.util;

import android.content.Context;

import com.galtaza.R;

public class OptionLookup {

    /**
     * Shared scratch slot that most lookups overwrite with the array they just loaded and then
     * index on the next line. Its contents after a call are whatever array that call used, so
     * callers should not read it to get a particular list.
     */
    public static String[] options;

    public static final int code232 = 232;
    public static final int code127 = 127;
    public static final int code128 = 128;
    public static final int code129 = 129;
    public static final int code130 = 130;
    public static final int code131 = 131;
    public static final int code132 = 132;
    public static final int code133 = 133;
    public static final int code134 = 134;
    public static final int code135 = 135;

    public static final int code300 = 300;
    public static final int code136 = 136;
    public static final int code137 = 137;
    public static final int code200 = 200;
    public static final int code201 = 201;
    public static final int code202 = 202;
    public static final int code203 = 203;
    public static final int code204 = 204;
    public static final int code205 = 205;
    public static final int code206 = 206;
    public static final int code221 = 221;
    public static final int code231 = 231;
    public static final int code158 = 158;
    public static final int code124 = 124;
    public static final int code148 = 148;
    public static final int code149 = 149;
    public static final int code186 = 186;
    public static final int code145 = 145;
    public static final int code187 = 187;
    public static final int code156 = 156;
    public static final int code153 = 153;
    public static final int code163 = 163;
    public static final int code119 = 119;
    public static final int code154 = 154;
    public static final int code171 = 171;
    public static final int code120 = 120;
    public static final int code175 = 175;
    public static final int code176 = 176;
    public static final int code235 = 235;
    public static final int code236 = 236;
    public static final int code147 = 147;
    public static final int code123 = 123;
    public static final int code146 = 146;
    public static final int code113 = 113;
    public static final int code181 = 181;
    public static final int code126 = 126;
    public static final int code184 = 184;
    public static final int code74 = 74;
    public static final int code179 = 179;
    public static final int code180 = 180;
    public static final int code160 = 160;
    public static final int code152 = 152;
    public static final int code150 = 150;
    public static final int code151 = 151;
    public static final int code162 = 162;
    public static final int code161 = 161;
    public static final int code155 = 155;
    public static final int code157 = 157;
    public static final int code168 = 168;
    public static final int code169 = 169;
    public static final int code170 = 170;
    public static final int code174 = 174;
    public static final int code182 = 182;
    public static final int code102 = 102;
    public static final int code103 = 103;
    public static final int code185 = 185;

    public static final int code1 = 1;
    public static final int code2 = 2;
    public static final int code3 = 3;
    public static final int code4 = 4;
    public static final int code5 = 5;
    public static final int code6 = 6;
    public static final int code100 = 100;
    public static final int code101 = 101;
    public static final int code104 = 104;
    public static final int code105 = 105;
    public static final int code106 = 106;
    public static final int code107 = 107;
    public static final int code109 = 109;
    public static final int code110 = 110;
    public static final int code111 = 111;
    public static final int code112 = 112;
    public static final int code114 = 114;
    public static final int code115 = 115;
    public static final int code116 = 116;
    public static final int code117 = 117;
    public static final int code118 = 118;
    public static final int code121 = 121;
    public static final int code122 = 122;
    public static final int code125 = 125;
    public static final int code234 = 234;

    /**
     * The comparison ignores case, so "m" and "M" both give entry 0; every other value, including
     * an empty string, gives entry 1. A null gender throws NullPointerException, because
     * equalsIgnoreCase is called on it.
     */
    public static String getSexLabel(Context context, String gender) {
        options = context.getResources().getStringArray(R.array.profile_sex_array);
        return gender.equalsIgnoreCase("m") ? options[0] : options[1];
    }

    /**
     * Uses the code directly as a zero-based position with no bounds check, so the code must be
     * from 0 to length minus 1 or ArrayIndexOutOfBoundsException is thrown.
     */
    public static String getSexLabelByCode(Context context, int code01) {
        options = context.getResources().getStringArray(R.array.profile_sex_array);
        return options[code01];
    }

    public static String getEducationLabel(Context context, int code01) {
        options = context.getResources().getStringArray(R.array.search_condition_education);
        // Codes are tens-scaled: the entry position is code divided by ten. With six entries, 30
        // gives entry 3, 59 gives entry 5 through integer division, and anything below 10 or at
        // least 60 falls back to entry 0.
        return options[(code01 >= 10 && code01 < options.length * 10) ? (code01 / 10) : 0];
    }

    public static String getSearchMarriageLabel(Context context, int code01) {
        options = context.getResources().getStringArray(R.array.search_condition_marriage);
        // The code is a zero-based position here. Negative codes and codes past the end are
        // clamped to entry 0 instead of throwing.
        return options[(code01 < 0 || code01 >= options.length) ? 0 : code01];
    }

    public static String getProfileEducationLabel(Context context, int code01) {
        options = context.getResources().getStringArray(R.array.profile_education_array);
        // One-based with no bounds check: code 1 reads entry 0, while code 0 or anything above the
        // array length throws ArrayIndexOutOfBoundsException.
        return options[code01 - 1];
    }

    public static String getProfileMarriageLabel(Context context, int code01) {
        options = context.getResources().getStringArray(R.array.profile_marriage_array);
        // One-based with clamping: with five entries, code 3 reads entry 2, while 0, negative
        // values and 6 all fall back to entry 0. getMarriageCode produces codes in this same
        // one-based form.
        return options[(code01 > 0 && code01 <= options.length) ? (code01 - 1) : 0];
    }

    /**
     * 从profile_industry_array中取行业名称
     */
    public static String getIndustryLabel(Context context, int code01) {
        options = context.getResources().getStringArray(R.array.profile_industry_array);
        // Zero-based with no bounds check, so the code must lie inside the array or
        // ArrayIndexOutOfBoundsException is thrown.
        return options[code01];
    }

    /**
     * 从search_condition_profession中取行业名称
     */
    public static String getSearchProfessionLabel(Context context, int code01) {
        options = context.getResources().getStringArray(R.array.search_condition_profession);
        // Entry 0 is both the answer for code 0 and the fallback for any code that is negative or
        // past the end. Only codes from 1 to length minus 1 select their own entry.
        return (code01 > 0 && code01 < options.length) ? (options[code01]) : (options[0]);
    }

    public static String getSearchCompanyLabel(Context context, int code01) {
        options = context.getResources().getStringArray(R.array.search_condition_company);
        // Same zero-based-with-fallback rule as the profession lookup above, applied to the
        // company array.
        return (code01 > 0 && code01 < options.length) ? (options[code01]) : (options[0]);
    }

    public static String getChildrenLabel(Context context, int code01) {
        options = context.getResources().getStringArray(R.array.profile_children_array);
        // Zero-based with no bounds check. getChildrenCode and getChildrenIndex both produce
        // positions in this same zero-based form.
        return options[code01];
    }

    /**
     * 取数组元素值 若数组元素不存在，返回 未填写
     */
    public static String getArrayItemOrDefault(Context ctx, int code01, int code02) { // index
        // Here code01 is the resource id of any string array and code02 a zero-based position.
        // Positions outside 0 to length minus 1 return the R.string.notwrite text instead of
        // throwing.
        String[] index = ctx.getResources().getStringArray(code01);
        return code02 < index.length && code02 >= 0 ? index[code02] : ctx.getResources().getString(R.string.notwrite);
    }

    public static String getArrayItemByIndexString(Context ctx, int code01, String code02) { // index
        String rlt;
        // A null or empty index string skips parsing entirely and yields the R.string.notwrite
        // text.
        if (code02 == null || code02.equals("")) {
            rlt = ctx.getResources().getString(R.string.notwrite);
        } else {
            // The text is turned into an int by CommonUtils.toInt; the accepted range below then
            // decides whether that number selects an entry.
            int index = CommonUtils.toInt(code02);
            String[] arrays = ctx.getResources().getStringArray(code01);
            // The index string is one-based: "3" reads arrays[2], while "0", negative numbers and
            // values above the array length give the R.string.notwrite text.
            rlt = (index <= arrays.length && index > 0) ? arrays[index - 1] : ctx.getResources().getString(R.string.notwrite);
        }
        return rlt;
    }

    //查找字符串在数组里的位置，index+1
    public static int findArrayIndexPlusOne(Context ctx, int code01, String code02) {
        // Returns the one-based position of the first entry that equals the text, ignoring case. 0
        // is left free to mean no match, since a match always yields at least 1. A null text
        // matches nothing, because equalsIgnoreCase returns false for null.
        String[] arrays = ctx.getResources().getStringArray(code01);
        for (int i = 0; i < arrays.length; i++) {
            if (arrays[i].equalsIgnoreCase(code02)) {
                return i + 1;
            }
        }
        return 0;
    }

    /**
     * Zero-based counterpart of findArrayIndexPlusOne. Because a miss also returns 0, the result
     * alone does not tell a match on the first entry apart from no match at all.
     */
    public static int findArrayIndex(Context ctx, int code01, String code02) {
        String[] arrays = ctx.getResources().getStringArray(code01);
        for (int i = 0; i < arrays.length; i++) {
            if (arrays[i].equalsIgnoreCase(code02)) {
                return i;
            }
        }
        return 0;
    }

    public static String getSearchChildrenLabel(Context context, int code01) {
        options = context.getResources().getStringArray(R.array.search_condition_children);
        // Zero-based. A code of 0 or below, or one past the end, reads entry 0, so entry 0 acts as
        // the catch-all value.
        return options[(code01 <= 0 || code01 >= options.length) ? 0 : code01];
    }

    public static String getLevelLabel(Context context, int code01) {
        options = context.getResources().getStringArray(R.array.profile_level_array);
        // One-based with clamping to entry 0, the same scheme as the marriage and zodiac label
        // lookups.
        return options[(code01 > 0 && code01 <= options.length) ? (code01 - 1) : 0];
    }

    public static String getSearchLevelLabel(Context context, int code01) {
        options = context.getResources().getStringArray(R.array.search_condition_level);
        return options[(code01 <= 0 || code01 >= options.length) ? 0 : code01];
    }

    public static String getNationLabel(Context context, int code01) {
        options = context.getResources().getStringArray(R.array.profile_nation_array);
        // Zero-based with no bounds check; getNationCode and getNationIndex give positions in the
        // same form.
        return options[code01];
    }

    public static String getSearchNationLabel(Context context, int code01) {
        options = context.getResources().getStringArray(R.array.search_condition_nation);
        // Zero-based with fallback to entry 0, the same rule used by the other search-condition
        // label lookups in this class.
        return options[(code01 <= 0 || code01 >= options.length) ? 0 : code01];
    }

    public static String getSearchBeliefLabel(Context context, int code01) {
        options = context.getResources().getStringArray(R.array.search_condition_belief);
        return options[(code01 <= 0 || code01 >= options.length) ? 0 : code01];
    }

    public static String getIncomeLabel(Context context, int code01) {
        options = context.getResources().getStringArray(R.array.profile_income_array);
        // One-based with no bounds check: code 1 reads entry 0, and code 0 throws
        // ArrayIndexOutOfBoundsException. getIncomeCode produces tens-scaled codes, so its output
        // is not in this one-based form.
        return options[code01 - 1];
    }

    public static String getSearchIncomeLabel(Context context, int code01) {
        options = context.getResources().getStringArray(R.array.search_condition_income);
        // Tens-scaled: the upper limit is (length minus 1) times 10, the largest code whose tenth
        // is still a valid position. With eight entries the limit is 70, so 69 gives entry 6, 70
        // gives entry 7, and 71 falls back to entry 0. getSearchIncomeCode produces codes in this
        // same form.
        return options[(code01 >= 10 && code01 <= (options.length - 1) * 10) ? (code01 / 10) : 0];
    }

    public static String getBloodtypeLabel(Context context, int code01) {
        options = context.getResources().getStringArray(R.array.profile_bloodtype_array);
        // Zero-based with no bounds check.
        return options[code01];
    }

    public static String getSearchBloodtypeLabel(Context context, int code01) {
        options = context.getResources().getStringArray(R.array.search_condition_bloodtype);
        return options[(code01 <= 0 || code01 >= options.length) ? 0 : code01];
    }

    public static String getZodiacLabel(Context context, int code01) {
        options = context.getResources().getStringArray(R.array.profile_zodiac_array);
        // One-based with clamping: code 1 gives entry 0, and codes at or below 0 or above the
        // length also give entry 0.
        return options[(code01 > 0 && code01 <= options.length) ? (code01 - 1) : 0];
    }

    public static String getSearchZodiacLabel(Context context, int code01) {
        options = context.getResources().getStringArray(R.array.search_condition_zodiac);
        return options[(code01 <= 0 || code01 >= options.length) ? 0 : code01];
    }

    public static String getChineseZodiacLabel(Context context, int code01) {
        options = context.getResources().getStringArray(R.array.profile_chinese_zodiac_array);
        // Same one-based clamped scheme as the zodiac label lookup.
        return options[(code01 > 0 && code01 <= options.length) ? (code01 - 1) : 0];
    }

    public static String getHouseLabel(Context context, int code01) {
        options = context.getResources().getStringArray(R.array.profile_house_array);
        // Zero-based with no bounds check; getHouseCode returns positions in this same form.
        return options[code01];
    }

    public static String getSearchHouseLabel(Context context, int code01) {
        options = context.getResources().getStringArray(R.array.search_condition_house);
        return options[(code01 <= 0 || code01 >= options.length) ? 0 : code01];
    }

    public static String getAutoLabel(Context context, int code01) {
        options = context.getResources().getStringArray(R.array.profile_auto_array);
        // Zero-based with no bounds check; getAutoCode returns positions in this same form.
        return options[code01];
    }

    public static String getSearchAutoLabel(Context context, int code01) {
        options = context.getResources().getStringArray(R.array.search_condition_auto);
        return options[(code01 <= 0 || code01 >= options.length) ? 0 : code01];
    }

    public static String getCharactersLabel(Context context, int code01) {
        options = context.getResources().getStringArray(R.array.profile_characters_array);
        // Zero-based with no bounds check.
        return options[code01];
    }

    public static String getCertifiedLabel(Context context, int code01) {
        options = context.getResources().getStringArray(R.array.profile_certified_array);
        // Only codes 0 and 1 are honored; any other value reads entry 0. The array therefore needs
        // at least two entries for code 1 to work.
        return (code01 >= 0 && code01 <= 1) ? options[code01] : options[0];
    }

    public static String getAvatarLabel(Context context, int code01) {
        options = context.getResources().getStringArray(R.array.profile_avatar_array);
        // Same two-value rule as the certified lookup: 0 and 1 select their entry, anything else
        // gives entry 0.
        return (code01 >= 0 && code01 <= 1) ? options[code01] : options[0];
    }

    public static String getOnlineLabel(Context context, int code01) {
        options = context.getResources().getStringArray(R.array.profile_online_array);
        // Zero-based with no bounds check.
        return options[code01];
    }

    public static int getRegisterHeightValue(Context context, int code01) {
        options = context.getResources().getStringArray(R.array.register_height_picker);
        // Reads the picker entry at the given position and parses it as an int. An entry that is
        // not a plain integer string makes Integer.parseInt throw NumberFormatException.
        return Integer.parseInt(options[code01]);
    }

    public static String getAgeRangeMinLabel(Context context, int code01) {
        options = context.getResources().getStringArray(R.array.age_range_picker_min);
        // The age and height range getters below all index their picker arrays directly, with no
        // bounds check. The matching getAgeRangeMinIndex and related methods give the positions
        // they expect.
        return options[code01];
    }

    public static String getAgeRangeMaxLabel(Context context, int code01) {
        options = context.getResources().getStringArray(R.array.age_range_picker_max);
        return options[code01];
    }

    public static String getHeightRangeMinLabel(Context context, int code01) {
        options = context.getResources().getStringArray(R.array.height_range_picker_min);
        return options[code01];
    }

    public static String getHeightRangeMaxLabel(Context context, int code01) {
        options = context.getResources().getStringArray(R.array.height_range_picker_max);
        return options[code01];
    }

    public static String getSexCodeFromText(Context context, String code) {
        // Compares the text, ignoring case, with the R.string.register_text_man string. A match
        // yields "1" and anything else "0". A null text throws NullPointerException.
        return code.equalsIgnoreCase(context.getString(R.string.register_text_man)) ? "1" : "0";
    }

    public static String getMarriageCode(Context context, String code) {
        options = context.getResources().getStringArray(R.array.profile_marriage_array);
        for (int i = 0; i < options.length; i++) {
            if (options[i].equalsIgnoreCase(code)) {
                // Codes are one-based: the third entry gives "3", which getProfileMarriageLabel
                // turns back into position 2.
                return "" + (i + 1);
            }
        }
        // With no match the result is "1", the same code the first entry produces, so a miss reads
        // back as the first label.
        return "1";
    }

    public static String getSearchMarriageCode(Context context, String code) {
        options = context.getResources().getStringArray(R.array.search_condition_marriage);
        for (int i = 0; i < options.length; i++) {
            if (options[i].equalsIgnoreCase(code)) {
                // Zero-based, matching getSearchMarriageLabel, and the default "0" is also the
                // code of the first entry.
                return "" + (i);
            }
        }
        return "0";
    }

    public static String getEducationCode(Context context, String code) {
        options = context.getResources().getStringArray(R.array.profile_education_array);
        for (int i = 0; i < options.length; i++) {
            if (options[i].equalsIgnoreCase(code)) {
                // Tens-scaled and one-based: the second entry gives "20". The default "10" is the
                // same code the first entry yields.
                return "" + (i + 1) * 10;
            }
        }
        return "10";
    }

    public static String getSearchEducationCode(Context context, String code) {
        options = context.getResources().getStringArray(R.array.search_condition_education);
        for (int i = 0; i < options.length; i++) {
            if (options[i].equalsIgnoreCase(code)) {
                // Tens-scaled and zero-based: position 3 gives "30", and getEducationLabel divides
                // by ten to read position 3 again. The first entry and a miss both give "0".
                return "" + (i) * 10;
            }
        }
        return "0";
    }

    public static String getIncomeCode(Context context, String code) {
        options = context.getResources().getStringArray(R.array.profile_income_array);
        for (int i = 0; i < options.length; i++) {
            if (options[i].equalsIgnoreCase(code)) {
                // Tens-scaled and one-based, like getEducationCode: the fourth entry gives "40",
                // and a miss gives "10".
                return "" + (i + 1) * 10;
            }
        }
        return "10";
    }

    public static String getSearchIncomeCode(Context context, String code) {
        options = context.getResources().getStringArray(R.array.search_condition_income);
        for (int i = 0; i < options.length; i++) {
            if (options[i].equalsIgnoreCase(code)) {
                // Tens-scaled and zero-based: position 4 gives "40", which getSearchIncomeLabel
                // turns back into position 4. A miss gives "0".
                return "" + (i) * 10;
            }
        }
        return "0";
    }

    public static String getChildrenCode(Context context, String code) {
        options = context.getResources().getStringArray(R.array.profile_children_array);
        for (int i = 0; i < options.length; i++) {
            if (options[i].equalsIgnoreCase(code)) {
                // Zero-based position as a string, the form getChildrenLabel reads.
                return "" + i;
            }
        }
        // A miss returns "1", which is also the code of the second entry, not the first. The
        // nation, industry, house, auto and character code getters below use the same default.
        return "1";
    }

    public static String getBloodtypeCode(Context context, String code) {
        options = context.getResources().getStringArray(R.array.profile_bloodtype_array);
        for (int i = 0; i < options.length; i++) {
            if (options[i].equalsIgnoreCase(code)) {
                return "" + i;
            }
        }
        return "1";
    }

    public static String getNationCode(Context context, String code) {
        options = context.getResources().getStringArray(R.array.profile_nation_array);
        for (int i = 0; i < options.length; i++) {
            if (options[i].equalsIgnoreCase(code)) {
                return "" + i;
            }
        }
        return "1";
    }

    public static String getIndustryCode(Context context, String code) {
        options = context.getResources().getStringArray(R.array.profile_industry_array);
        for (int i = 0; i < options.length; i++) {
            if (options[i].equalsIgnoreCase(code)) {
                return "" + i;
            }
        }
        return "1";
    }

    public static String getHouseCode(Context context, String code) {
        options = context.getResources().getStringArray(R.array.profile_house_array);
        for (int i = 0; i < options.length; i++) {
            if (options[i].equalsIgnoreCase(code)) {
                return "" + i;
            }
        }
        return "1";
    }

    public static String getAutoCode(Context context, String code) {
        options = context.getResources().getStringArray(R.array.profile_auto_array);
        for (int i = 0; i < options.length; i++) {
            if (options[i].equalsIgnoreCase(code)) {
                return "" + i;
            }
        }
        return "1";
    }

    public static String getComplainReasonLabel(Context context, int code01) {
        options = context.getResources().getStringArray(R.array.complain_reason_array);
        // One-based with clamping: code 2 reads entry 1, while 0, negative values and codes above
        // the length read entry 0.
        return options[(code01 > 0 && code01 <= options.length) ? (code01 - 1) : 0];
    }

    public static String getCharactersCode(Context context, String code) {
        options = context.getResources().getStringArray(R.array.profile_characters_array);
        for (int i = 0; i < options.length; i++) {
            if (options[i].equalsIgnoreCase(code)) {
                return "" + i;
            }
        }
        return "1";
    }

    public static String getCertifiedCode(Context context, String code) {
        options = context.getResources().getStringArray(R.array.profile_certified_array);
        for (int i = 0; i < options.length; i++) {
            if (options[i].equalsIgnoreCase(code)) {
                return "" + i;
            }
        }
        // For the certified and avatar code getters a miss gives "0", the code of the first entry,
        // matching the fallback of getCertifiedLabel and getAvatarLabel.
        return "0";
    }

    public static String getAvatarCode(Context context, String code) {
        options = context.getResources().getStringArray(R.array.profile_avatar_array);
        for (int i = 0; i < options.length; i++) {
            if (options[i].equalsIgnoreCase(code)) {
                return "" + i;
            }
        }
        return "0";
    }

    public static int getSexIndex(Context context, String code) {
        options = context.getResources().getStringArray(R.array.profile_sex_array);
        for (int i = 0; i < options.length; i++) {
            if (options[i].equalsIgnoreCase(code)) {
                return i;
            }
        }
        // This and each index getter below return the zero-based position of the first
        // case-insensitive match. When nothing matches, including a null code, they also return 0,
        // which is indistinguishable from a match on the first entry.
        return 0;
    }

    public static int getSearchMarriageIndex(Context context, String code) {
        options = context.getResources().getStringArray(R.array.search_condition_marriage);
        for (int i = 0; i < options.length; i++) {
            if (options[i].equalsIgnoreCase(code)) {
                return i;
            }
        }
        return 0;
    }

    public static int getSearchEducationIndex(Context context, String code) {
        options = context.getResources().getStringArray(R.array.search_condition_education);
        for (int i = 0; i < options.length; i++) {
            if (options[i].equalsIgnoreCase(code)) {
                return i;
            }
        }
        return 0;
    }

    public static int getMarriageIndex(Context context, String code) {
        options = context.getResources().getStringArray(R.array.profile_marriage_array);
        for (int i = 0; i < options.length; i++) {
            if (options[i].equalsIgnoreCase(code)) {
                return i;
            }
        }
        return 0;
    }

    public static int getEducationIndex(Context context, String code) {
        options = context.getResources().getStringArray(R.array.profile_education_array);
        for (int i = 0; i < options.length; i++) {
            if (options[i].equalsIgnoreCase(code)) {
                return i;
            }
        }
        return 0;
    }

    public static int getChildrenIndex(Context context, String code) {
        options = context.getResources().getStringArray(R.array.profile_children_array);
        for (int i = 0; i < options.length; i++) {
            if (options[i].equalsIgnoreCase(code)) {
                return i;
            }
        }
        return 0;
    }

    public static int getBloodtypeIndex(Context context, String code) {
        options = context.getResources().getStringArray(R.array.profile_bloodtype_array);
        for (int i = 0; i < options.length; i++) {
            if (options[i].equalsIgnoreCase(code)) {
                return i;
            }
        }
        return 0;
    }

    public static int getNationIndex(Context context, String code) {
        options = context.getResources().getStringArray(R.array.profile_nation_array);
        for (int i = 0; i < options.length; i++) {
            if (options[i].equalsIgnoreCase(code)) {
                return i;
            }
        }
        return 0;
    }

    public static int getIndustryIndex(Context context, String code) {
        options = context.getResources().getStringArray(R.array.profile_industry_array);
        for (int i = 0; i < options.length; i++) {
            if (options[i].equalsIgnoreCase(code)) {
                return i;
            }
        }
        return 0;
    }

    public static int getIncomeIndex(Context context, String code) {
        options = context.getResources().getStringArray(R.array.profile_income_array);
        for (int i = 0; i < options.length; i++) {
            if (options[i].equalsIgnoreCase(code)) {
                return i;
            }
        }
        return 0;
    }

    public static int getSearchIncomeIndex(Context context, String code) {
        options = context.getResources().getStringArray(R.array.search_condition_income);
        for (int i = 0; i < options.length; i++) {
            if (options[i].equalsIgnoreCase(code)) {
                return i;
            }
        }
        return 0;
    }

    public static int getHouseIndex(Context context, String code) {
        options = context.getResources().getStringArray(R.array.profile_house_array);
        for (int i = 0; i < options.length; i++) {
            if (options[i].equalsIgnoreCase(code)) {
                return i;
            }
        }
        return 0;
    }

    public static int getAutoIndex(Context context, String code) {
        options = context.getResources().getStringArray(R.array.profile_auto_array);
        for (int i = 0; i < options.length; i++) {
            if (options[i].equalsIgnoreCase(code)) {
                return i;
            }
        }
        return 0;
    }

    public static int getCharactersIndex(Context context, String code) {
        options = context.getResources().getStringArray(R.array.profile_characters_array);
        for (int i = 0; i < options.length; i++) {
            if (options[i].equalsIgnoreCase(code)) {
                return i;
            }
        }
        return 0;
    }

    public static int getCertifiedIndex(Context context, String code) {
        options = context.getResources().getStringArray(R.array.profile_certified_array);
        for (int i = 0; i < options.length; i++) {
            if (options[i].equalsIgnoreCase(code)) {
                return i;
            }
        }
        return 0;
    }

    public static int getAvatarIndex(Context context, String code) {
        options = context.getResources().getStringArray(R.array.profile_avatar_array);
        for (int i = 0; i < options.length; i++) {
            if (options[i].equalsIgnoreCase(code)) {
                return i;
            }
        }
        return 0;
    }

    public static int getAgeRangeMinIndex(Context context, String code) {
        options = context.getResources().getStringArray(R.array.age_range_picker_min);
        for (int i = 0; i < options.length; i++) {
            if (options[i].equalsIgnoreCase(code)) {
                return i;
            }
        }
        return 0;
    }

    public static int getAgeRangeMaxIndex(Context context, String code) {
        options = context.getResources().getStringArray(R.array.age_range_picker_max);
        for (int i = 0; i < options.length; i++) {
            if (options[i].equalsIgnoreCase(code)) {
                return i;
            }
        }
        return 0;
    }

    public static int getRegisterHeightIndex(Context context, String code) {
        options = context.getResources().getStringArray(R.array.register_height_picker);
        for (int i = 0; i < options.length; i++) {
            if (options[i].equalsIgnoreCase(code)) {
                return i;
            }
        }
        // The returned position is the one getRegisterHeightValue expects, so a label missing from
        // the array reads back as the first height.
        return 0;
    }

    public static int getHeightRangeMinIndex(Context context, String code) {
        options = context.getResources().getStringArray(R.array.height_range_picker_min);
        for (int i = 0; i < options.length; i++) {
            if (options[i].equalsIgnoreCase(code)) {
                return i;
            }
        }
        return 0;
    }

    public static int getHeightRangeMaxIndex(Context context, String code) {
        options = context.getResources().getStringArray(R.array.height_range_picker_max);
        for (int i = 0; i < options.length; i++) {
            if (options[i].equalsIgnoreCase(code)) {
                return i;
            }
        }
        return 0;
    }

    public static String getPhotoPrivacySubjectLabel(Context context, int code01) {
        options = context.getResources().getStringArray(R.array.profile_photo_privacy_subject_array);
        // Codes above 0 are treated as one-based with no upper check, so a code past the length
        // throws ArrayIndexOutOfBoundsException. Code 0 and negative codes read entry 0.
        return (options[code01 > 0 ? code01 - 1 : 0]);
    }

    public static String getPhotoPrivacySubscriptionLabel(Context context, int code01) {
        options = context.getResources().getStringArray(R.array.profile_photo_privacy_subscription_array);
        // Same one-based scheme as the subject lookup, applied to the subscription array.
        return (options[code01 > 0 ? code01 - 1 : 0]);
    }

    public static String getPhotoPrivacySubjectCode(Context context, String code) {
        options = context.getResources().getStringArray(R.array.profile_photo_privacy_subject_array);
        for (int i = 0; i < options.length; i++) {
            if (options[i].equalsIgnoreCase(code)) {
                // One-based string code, the form getPhotoPrivacySubjectLabel subtracts one from.
                // The miss default "1" also maps back to the first entry.
                return "" + (i + 1);
            }
        }
        return "1";
    }

    public static String getPhotoPrivacySubscriptionCode(Context context, String code) {
        options = context.getResources().getStringArray(R.array.profile_photo_privacy_subscription_array);
        for (int i = 0; i < options.length; i++) {
            if (options[i].equalsIgnoreCase(code)) {
                return "" + (i + 1);
            }
        }
        return "1";
    }

    public static int getPhotoPrivacySubjectIndex(Context context, String code) {
        options = context.getResources().getStringArray(R.array.profile_photo_privacy_subject_array);
        for (int i = 0; i < options.length; i++) {
            if (options[i].equalsIgnoreCase(code)) {
                // Zero-based position, one less than the code getPhotoPrivacySubjectCode returns
                // for the same label.
                return i;
            }
        }
        return 0;
    }

    //按给定的index取string数组中的元素，并转成int
    public static int[] getParsedIntArray(Context context, int[] filterValueArray, int filterResid) {
        // filterValueArray holds zero-based positions into the array named by filterResid. Each
        // selected entry is parsed as an int and returned in the same order, so positions {0, 2}
        // give the values of entries 0 and 2. The resource array is loaded into options before the
        // input is checked, even when nothing is selected.
        options = context.getResources().getStringArray(filterResid);
        int[] returnIntArray = null;
        // A null or empty position list yields null, not an empty array, so callers must check for
        // null.
        if (filterValueArray != null && filterValueArray.length > 0) {
            returnIntArray = new int[filterValueArray.length];
            for (int i = 0; i < filterValueArray.length; i++) {
                // A position outside the array throws ArrayIndexOutOfBoundsException, and an entry
                // that is not a plain integer makes Integer.parseInt throw NumberFormatException.
                // Either failure ends the call with no partial result.
                returnIntArray[i] = Integer.parseInt(options[filterValueArray[i]]);
            }
            return returnIntArray;
        } else {
            // This branch returns the still-null result variable, so a null or empty input gives
            // null.
            return returnIntArray;
        }
    }
}
