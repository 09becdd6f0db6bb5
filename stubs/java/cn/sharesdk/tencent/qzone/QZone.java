package cn.sharesdk.tencent.qzone;

/** Stand-in for ShareSDK's QZone platform (see cn.sharesdk.framework.ShareSDK): its name. */
public class QZone {
    public static final String NAME = "QZone";
}
