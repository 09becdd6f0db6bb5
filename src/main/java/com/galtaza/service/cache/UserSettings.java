/*
 * Holds one user's preferences as string fields, each with a default set in the constructor, and
 * converts them to and from a Map keyed by names such as "notify_music". fromMap and toMap cover
 * every field except context. set and get use the same names but match the notify keys by suffix
 * and leave out the id and guide keys. Values are strings such as "true", "false" or a time range
 * like "08:00-24:00", and nothing here parses them.
 */
package com.galtaza.service.cache;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class UserSettings {

    public Context context;
    /**
     * Filled only by fromMap from "id"; set cannot change it.
     */
    public String userId;

    /**
     * The flags below hold the strings "true" or "false", not booleans, and pass through the map
     * as they are.
     */
    public String acceptHeterosexual;
    public String economizeFlow;
    public String first3GEconomizeFlow;
    public String wifiTo3gEconomizeFlow;

    public String notifyTime;
    public String notifyMusic;
    public String notifyVibrator;
    public String notifyContactMessage;
    public String notifyCustomerService;
    public String notifyAnswerRequire;
    public String notifyQuestionNewStatus;
    public String notifyPhotoNewDynamic;
    public String notifyAnswerZan;

    /**
     * Guide flags are read and written only through fromMap and toMap, not through set or get.
     */
    public String guideDetail;
    public String guideHepai;
    public String guideQuestionSucc;

    /**
     * Defaults apply only to a newly built object; fromMap replaces every field, even with null.
     */
    public UserSettings() {

        acceptHeterosexual = "true";
        economizeFlow = "false";
        first3GEconomizeFlow = "false";
        wifiTo3gEconomizeFlow = "false";
        // Default notification window as a start-end string; nothing here checks its format.
        notifyTime = "08:00-24:00";
        notifyMusic = "true";
        notifyVibrator = "false";
        notifyContactMessage = "true";
        notifyCustomerService = "true";
        notifyAnswerRequire = "true";
        notifyQuestionNewStatus = "true";
        notifyPhotoNewDynamic = "true";
        notifyAnswerZan = "true";
        guideDetail = "false";
        guideHepai = "false";
        guideQuestionSucc = "false";
    }

    public void setContext(Context context) {

        this.context = context;
    }

    /**
     * Each field takes the value under its key, so a key missing from data sets the field to null
     * instead of keeping the default, and a non-String value throws ClassCastException. Example: a
     * map holding only "id" leaves notifyMusic null.
     */
    public void fromMap(Map<String, Object> data) {

        this.userId = (String) data.get("id");
        this.acceptHeterosexual = (String) data.get("accept_Heterosexual");
        this.economizeFlow = (String) data.get("economize_flow");
        this.first3GEconomizeFlow = (String) data.get("first3G_economize_flow");
        this.wifiTo3gEconomizeFlow = (String) data.get("wifi_to_3g_economize_flow");
        this.notifyTime = (String) data.get("notify_time");
        this.notifyMusic = (String) data.get("notify_music");
        this.notifyVibrator = (String) data.get("notify_vibrator");
        this.notifyContactMessage = (String) data.get("notify_contactmessage");
        this.notifyCustomerService = (String) data.get("notify_customerservice");
        this.notifyPhotoNewDynamic = (String) data.get("notify_photo_newdynamic");
        this.notifyQuestionNewStatus = (String) data.get("notify_question_newstatus");
        this.notifyAnswerRequire = (String) data.get("notify_answer_require");
        this.notifyAnswerZan = (String) data.get("notify_answer_zan");
        this.guideDetail = (String) data.get("guide_detail");
        this.guideHepai = (String) data.get("guide_hepai");
        this.guideQuestionSucc = (String) data.get("guide_question_succ");
    }

    /**
     * Uses the same keys as fromMap, so fromMap(toMap()) restores every field but context; null
     * fields become null entries in the map.
     */
    public Map<String, Object> toMap() {

        Map<String, Object> map = new HashMap<>();
        map.put("id", this.userId);
        map.put("accept_Heterosexual", this.acceptHeterosexual);
        map.put("economize_flow", this.economizeFlow);
        map.put("first3G_economize_flow", this.first3GEconomizeFlow);
        map.put("wifi_to_3g_economize_flow", this.wifiTo3gEconomizeFlow);
        map.put("notify_time", this.notifyTime);
        map.put("notify_music", this.notifyMusic);
        map.put("notify_vibrator", this.notifyVibrator);
        map.put("notify_contactmessage", this.notifyContactMessage);
        map.put("notify_customerservice", this.notifyCustomerService);
        map.put("notify_photo_newdynamic", this.notifyPhotoNewDynamic);
        map.put("notify_question_newstatus", this.notifyQuestionNewStatus);
        map.put("notify_answer_require", this.notifyAnswerRequire);
        map.put("notify_answer_zan", this.notifyAnswerZan);
        map.put("guide_detail", this.guideDetail);
        map.put("guide_hepai", this.guideHepai);
        map.put("guide_question_succ", this.guideQuestionSucc);
        return map;
    }

    /**
     * The key must not be null. Unknown keys, "id" and the guide keys are ignored without any
     * error.
     */
    public void set(String key, String value) {

        // The economize_flow variants are matched exactly, so each key reaches only its own field.
        if (key.equals("accept_Heterosexual")) {
            this.acceptHeterosexual = value;
        } else {
            if (key.equals("first3G_economize_flow")) {
                this.first3GEconomizeFlow = value;
            } else {
                if (key.equals("wifi_to_3g_economize_flow")) {
                    this.wifiTo3gEconomizeFlow = value;
                } else {
                    if (key.equals("economize_flow")) {
                        this.economizeFlow = value;
                    } else if (key.endsWith("notify_time")) {
                        this.notifyTime = value;
                    } else if (key.endsWith("notify_music")) {
                        this.notifyMusic = value;
                    } else if (key.endsWith("notify_vibrator")) {
                        this.notifyVibrator = value;
                    } else if (key.endsWith("notify_contactmessage")) {
                        this.notifyContactMessage = value;
                    } else if (key.endsWith("notify_customerservice")) {
                        this.notifyCustomerService = value;
                    } else if (key.endsWith("notify_photo_newdynamic")) {
                        this.notifyPhotoNewDynamic = value;
                    } else if (key.endsWith("notify_question_newstatus")) {
                        this.notifyQuestionNewStatus = value;
                    } else if (key.endsWith("notify_answer_require")) {
                        this.notifyAnswerRequire = value;
                    } else if (key.endsWith("notify_answer_zan")) {
                        this.notifyAnswerZan = value;
                    }
                }
            }
        }
    }

    /**
     * Lookup is looser than in set. "first3G_economize_flow" and "wifi_to_3g_economize_flow"
     * return their own flags, and any other key ending in "economize_flow" returns economizeFlow.
     * Guide keys and unknown keys return null.
     */
    public String get(String key) {

        // Stays null for any key that no branch matches.
        String value = null;
        if (key.equals("accept_Heterosexual")) {
            value = this.acceptHeterosexual;
        } else if (key.equals("first3G_economize_flow")) {
            value = this.first3GEconomizeFlow;
        } else if (key.equals("wifi_to_3g_economize_flow")) {
            value = this.wifiTo3gEconomizeFlow;
        } else if (key.endsWith("economize_flow")) {
            value = this.economizeFlow;
        } else if (key.endsWith("notify_time")) {
            value = this.notifyTime;
        } else if (key.endsWith("notify_music")) {
            value = this.notifyMusic;
        } else if (key.endsWith("notify_vibrator")) {
            value = this.notifyVibrator;
        } else if (key.endsWith("notify_contactmessage")) {
            value = this.notifyContactMessage;
        } else if (key.endsWith("notify_customerservice")) {
            value = this.notifyCustomerService;
        } else if (key.endsWith("notify_photo_newdynamic")) {
            value = this.notifyPhotoNewDynamic;
        } else if (key.endsWith("notify_question_newstatus")) {
            value = this.notifyQuestionNewStatus;
        } else if (key.endsWith("notify_answer_require")) {
            value = this.notifyAnswerRequire;
        } else if (key.endsWith("notify_answer_zan")) {
            value = this.notifyAnswerZan;
        }
        return value;
    }
}
