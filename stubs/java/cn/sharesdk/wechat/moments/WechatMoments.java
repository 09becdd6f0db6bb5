package cn.sharesdk.wechat.moments;

/** Stand-in for ShareSDK's WechatMoments platform (see cn.sharesdk.framework.ShareSDK): its name. */
public class WechatMoments {
    public static final String NAME = "WechatMoments";
}
