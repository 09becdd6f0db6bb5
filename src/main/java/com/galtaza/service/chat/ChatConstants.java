/*
 * Shared chat codes: message type ids, MIME types for text, AMR audio and JPEG images, status
 * values, an upload request code and numbered action codes. The class holds only constants, so
 * every use reads a fixed value.
 */
package com.galtaza.service.chat;

/**
 * @描述 聊天相关动作
 */
public class ChatConstants {

    /**
     * 0 is also the value an int type field holds before anything sets it.
     */
    public static final int TYPE_NONE = 0;
    public static final int TYPE_CHAT_SEND = 3000;
    public static final int TYPE_CHAT_RECEIVE = 3001;
    public static final int TYPE_CHAT_ACK = 3002;
    public static final int TYPE_SYSTEM = 203;

    public static final String MIME_TEXT = "text/plain";
    public static final String MIME_AUDIO = "audio/amr";
    public static final String MIME_IMAGE = "image/jpeg";
    public static final String DYNAMIC_TYPE = "dynamic";

    public static final int STATUS_SENT = 2;
    public static final int STATUS_READ = 1;

    public static final int REQUEST_CODE_UPLOAD = 2101;
    /**
     * Action codes are named only by their numbers; their meaning is set by the code that sends or
     * handles them.
     */
    public static final int ACTION_2000 = 2000;
    public static final int ACTION_2001 = 2001;
    public static final int ACTION_2002 = 2002;
    public static final int ACTION_2003 = 2003;
    public static final int ACTION_2004 = 2004;
    public static final int ACTION_2005 = 2005;
    public static final int ACTION_2006 = 2006;
    public static final int ACTION_2007 = 2007;
    public static final int ACTION_2008 = 2008;
    public static final int ACTION_2009 = 2009;
    public static final int ACTION_2010 = 2010;
    public static final int ACTION_2011 = 2011;
    public static final int ACTION_2012 = 2012;
    public static final int ACTION_2014 = 2014;
    public static final int ACTION_2099 = 2099;
    public static final int ACTION_2100 = 2100;
    public static final int ACTION_2102 = 2102;
    public static final int ACTION_2103 = 2103;

    public static final int STATE_ACTIVE = 1;

}
