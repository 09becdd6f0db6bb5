package cn.sharesdk.framework;

/** Stand-in for ShareSDK's PlatformDb (see ShareSDK): the signed-in account of a platform. */
public class PlatformDb {
    String userId;

    public String getUserId() {
        return userId;
    }
}
