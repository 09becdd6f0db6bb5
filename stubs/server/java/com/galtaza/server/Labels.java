/*
 * Part of the stand-in for the app's backend, which can't be had (see BackendServer).
 * The server's own code-to-text dictionaries for the calls that answer display texts (profile page,
 * lists). The client keeps codes; these texts are only shown.
 */
package com.galtaza.server;

import java.util.HashMap;
import java.util.Map;

final class Labels {
    /** Fields whose codes count from 1 (as the client's pickers send them); the others count from 0. */
    private static final String ONE_BASED = "education marriage salary";
    private static final Map<String, String[]> TABLES = new HashMap<String, String[]>();
    private static final Map<String, String> PROVINCES = new HashMap<String, String>();

    static {
        TABLES.put("education", new String[] {"Junior school", "High school", "Vocational school", "College",
            "Bachelor", "Master", "Doctor"});
        TABLES.put("marriage", new String[] {"Single", "Divorced", "Widowed"});
        TABLES.put("salary", new String[] {"Under 2000", "2000-5000", "5000-10000", "10000-20000", "20000-50000",
            "Over 50000"});
        TABLES.put("house", new String[] {"", "Living with family", "Renting", "Own flat", "Own house"});
        TABLES.put("car", new String[] {"", "No car", "Has a car"});
        TABLES.put("body", new String[] {"", "Slim", "Average", "Athletic", "Curvy", "Large"});
        TABLES.put("smoke", new String[] {"", "Never", "Sometimes", "Often"});
        TABLES.put("drink", new String[] {"", "Never", "Sometimes", "Often"});
        TABLES.put("child", new String[] {"", "None", "Yes, living with me", "Yes, not living with me"});
        TABLES.put("childplan", new String[] {"", "Wants children", "Does not want children", "Undecided"});
        TABLES.put("marriageplan", new String[] {"", "Within a year", "In one to two years", "In three years",
            "When the time is right"});
        TABLES.put("work_states", new String[] {"", "Regular hours", "Shifts", "Often travelling", "Free"});
        TABLES.put("company", new String[] {"", "State agency", "State company", "Private company",
            "Foreign company", "Own business", "Student"});
        TABLES.put("career", new String[] {"", "IT", "Finance", "Education", "Health", "Trade", "Industry",
            "Arts", "Public service", "Other"});
        TABLES.put("money", new String[] {"", "Saves", "Spends as earned", "Spends freely"});
        String[] provinces = {"11", "Beijing", "12", "Tianjin", "13", "Hebei", "14", "Shanxi", "15", "Inner Mongolia",
            "21", "Liaoning", "22", "Jilin", "23", "Heilongjiang", "31", "Shanghai", "32", "Jiangsu", "33", "Zhejiang",
            "34", "Anhui", "35", "Fujian", "36", "Jiangxi", "37", "Shandong", "41", "Henan", "42", "Hubei", "43",
            "Hunan", "44", "Guangdong", "45", "Guangxi", "46", "Hainan", "50", "Chongqing", "51", "Sichuan", "52",
            "Guizhou", "53", "Yunnan", "54", "Tibet", "61", "Shaanxi", "62", "Gansu", "63", "Qinghai", "64", "Ningxia",
            "65", "Xinjiang", "71", "Taiwan", "81", "Hong Kong", "82", "Macau"};
        for (int i = 0; i < provinces.length; i += 2) {
            PROVINCES.put(provinces[i], provinces[i + 1]);
        }
    }

    private Labels() {
    }

    /** The text of a field's code, "" for a code it does not know. */
    static String label(String field, String code) {
        String[] table = TABLES.get(field);
        int i = Json.toInt(code, -1) - (ONE_BASED.contains(field) ? 1 : 0);
        return table == null || i < 0 || i >= table.length ? "" : table[i];
    }

    /** A province's name; a city is named by its province and its code. */
    static String location(String code) {
        String name = PROVINCES.get(code);
        if (name == null && code.length() > 2) {
            name = PROVINCES.get(code.substring(0, 2));
            return name == null ? "" : name + " " + code.substring(2);
        }
        return name == null ? "" : name;
    }

    static String location(String province, String city) {
        String p = location(province), c = location(city);
        return c.startsWith(p) ? c : (p + " " + c).trim();
    }
}
