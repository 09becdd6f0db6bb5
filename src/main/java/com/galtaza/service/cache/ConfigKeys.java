/*
 * String get/set contract for configuration values, plus three shared key-name constants;
 * XmlConfig implements it.
 */
package com.galtaza.service.cache;

public interface ConfigKeys {

    public static final String CHANNEL_ID = "channelID";
    public static final String OPERATE_ID = "operateID";
    public static final String CLIENT_ID = "clientID";

    public String get(String key);

    public void set(String key, String value);

}
