/*
 * Part of the stand-in for the app's backend, which can't be had (see BackendServer).
 * The code-to-text dictionaries for the calls that answer display texts (profile page, lists).
 * Profile codes count from 1, as the client's pickers send them; 0 is "not given". When the
 * server runs beside the app it takes the texts from the app's own arrays.xml, so both agree.
 */
package com.galtaza.server;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Labels {
    private static final Pattern ARRAY = Pattern.compile("<string-array name=\"(\\w+)\"[^>]*>(.*?)</string-array>",
        Pattern.DOTALL);
    private static final Pattern ITEM = Pattern.compile("<item>(.*?)</item>", Pattern.DOTALL);
    /** Each labelled profile field and the app's array of its texts. */
    private static final String[] FIELDS = {"sex", "profile_sex_array", "education", "profile_education_array", "marriage", "profile_marriage_array",
        "salary", "profile_income_array", "house", "profile_house_array", "car", "profile_auto_array", "body",
        "profile_shape_array", "smoke", "profile_smoke_type_array", "drink", "profile_drink_type_array", "child",
        "profile_children_array", "childplan", "profile_child_want_array", "marriageplan", "profile_marriage_plan_array",
        "work_states", "profile_work_status_array", "company", "profile_company_type_array", "career",
        "profile_profession_array", "money", "profile_money_array"};
    private static final Map<String, List<String>> TABLES = new HashMap<String, List<String>>();
    private static final Map<String, String> PLACES = new HashMap<String, String>();

    static {
        table("sex", "Female", "Male");
        table("education", "Junior high or below", "High school", "Technical school", "Junior college", "Bachelor",
            "Master", "Doctorate");
        table("marriage", "Never married", "Divorced", "Widowed");
        table("salary", "Under 1,000", "1,000-2,000", "2,000-5,000", "5,000-10,000", "10,000-20,000", "20,000-50,000",
            "Over 50,000");
        table("house", "Living with parents", "Renting", "Own home with mortgage", "Own home", "Company housing");
        table("car", "No car", "Own a car");
        String[] provinces = {"11", "Beijing", "12", "Tianjin", "13", "Hebei", "14", "Shanxi", "15", "Inner Mongolia",
            "21", "Liaoning", "22", "Jilin", "23", "Heilongjiang", "31", "Shanghai", "32", "Jiangsu", "33", "Zhejiang",
            "34", "Anhui", "35", "Fujian", "36", "Jiangxi", "37", "Shandong", "41", "Henan", "42", "Hubei", "43",
            "Hunan", "44", "Guangdong", "45", "Guangxi", "46", "Hainan", "50", "Chongqing", "51", "Sichuan", "52",
            "Guizhou", "53", "Yunnan", "54", "Tibet", "61", "Shaanxi", "62", "Gansu", "63", "Qinghai", "64", "Ningxia",
            "65", "Xinjiang", "71", "Taiwan", "81", "Hong Kong", "82", "Macau"};
        for (int i = 0; i < provinces.length; i += 2) {
            PLACES.put(provinces[i], provinces[i + 1]);
        }
    }

    private Labels() {
    }

    private static void table(String field, String... texts) {
        TABLES.put(field, Arrays.asList(texts));
    }

    /** Takes the field texts and the place names (provinces and their cities) from the app's arrays.xml. */
    static synchronized void load(File arraysXml) {
        Map<String, List<String>> arrays = new HashMap<String, List<String>>();
        try {
            Matcher a = ARRAY.matcher(new String(Files.readAllBytes(arraysXml.toPath()), StandardCharsets.UTF_8));
            while (a.find()) {
                List<String> items = new ArrayList<String>();
                for (Matcher i = ITEM.matcher(a.group(2)); i.find();) {
                    items.add(unescape(i.group(1).trim()));
                }
                arrays.put(a.group(1), items);
            }
        } catch (IOException e) {
            BackendServer.log("no " + arraysXml + "; using its own labels");
            return;
        }
        for (int i = 0; i < FIELDS.length; i += 2) {
            if (arrays.containsKey(FIELDS[i + 1])) {
                TABLES.put(FIELDS[i], arrays.get(FIELDS[i + 1]));
            }
        }
        places(arrays.get("work_location_code_array"), arrays.get("work_location_array"));
        for (int n = 0; arrays.containsKey("work_location_code_array_" + n); n++) {
            places(arrays.get("work_location_code_array_" + n), arrays.get("work_location_name_array_" + n));
        }
    }

    private static void places(List<String> codes, List<String> names) {
        for (int i = 0; codes != null && names != null && i < Math.min(codes.size(), names.size()); i++) {
            PLACES.put(codes.get(i), names.get(i));
        }
    }

    /** The text of an Android string resource's value. */
    static String unescape(String s) {
        return s.replace("\\'", "'").replace("\\\"", "\"").replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&");
    }

    /** The text of a field's code, "" for 0 or a code it does not know. */
    static synchronized String label(String field, String code) {
        List<String> table = TABLES.get(field);
        int i = Json.toInt(code, 0) - 1;
        return table == null || i < 0 || i >= table.size() ? "" : table.get(i);
    }

    /** The text of a sex code (1 male, 0 female), as the relation lists compare it with the app's str_man. */
    static String sex(String code) {
        return label("sex", "1".equals(code) ? "2" : "1");
    }

    static synchronized String location(String code) {
        String name = PLACES.get(code);
        return name == null ? "" : name;
    }

    /** A province and city, e.g. "Beijing Haidian". */
    static String location(String province, String city) {
        String p = location(province), c = location(city);
        return c.isEmpty() || c.equals(p) ? p : (p + " " + c).trim();
    }
}
