package cn.sharesdk.wechat.friends;

/** Stand-in for ShareSDK's Wechat platform (see cn.sharesdk.framework.ShareSDK): its name. */
public class Wechat {
    public static final String NAME = "Wechat";
}
