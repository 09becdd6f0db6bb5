/*
 * Builds the two-part automatic login request (path in the first entry, query in the second) from
 * a stored user profile. A profile can be supplied through setUserInfo; if none is set,
 * buildLoginUrls loads the last logged-in profile from the profile manager and keeps it for later
 * calls. Only open type 0 with a non-empty username and password fills the result. Every other
 * case returns two empty strings.
 */
package com.galtaza.service.callback;

import android.content.Context;
import android.location.Location;

import com.galtaza.service.ServiceLocator;
import com.galtaza.service.login.ProfileManager;
import com.galtaza.service.login.UserProfile;
import com.galtaza.util.CommonUtils;

import org.json.JSONObject;

public class AutoLoginHelper {
    /**
     * Profile the URLs are built from. It stays null until setUserInfo is called, or until
     * buildLoginUrls finds a last logged-in uid with a stored profile.
     */
    private UserProfile currentUser;

    protected Context context;

    public AutoLoginHelper(Context ctx) {
        this.context = ctx;
    }

    public void setUserInfo(UserProfile user) {
        this.currentUser = user;
    }

    public UserProfile getUserInfo() {
        return this.currentUser;
    }

    /**
     * Writes into the current profile's md5Password field, so a profile must already be set. With
     * none, this throws NullPointerException.
     */
    public void setPassword(String pass) {
        this.currentUser.md5Password = pass;
    }

    /**
     * Same precondition as setPassword: the current profile must be non-null.
     */
    public void setUid(String uid) {
        this.currentUser.uid = uid;
    }

    /**
     * The caller's builder is scratch space and should be empty on entry, because its contents
     * become part of the path. With an empty builder and type 0, the result is
     * ["cmiajax/?mod=login&func=doLogin", "&form={...}"]. On return, the builder still holds the
     * query.
     */
    protected String[] buildLoginUrls(StringBuilder cachedBuilder) {
        String[] urls = new String[2];
        urls[0] = "";
        urls[1] = "";

        // Loads the profile only when none was set, so an explicitly supplied profile is never
        // replaced here.
        if (currentUser == null) {
            ProfileManager userManager = ServiceLocator.getInstance(context)
                    .getUserInfoProvider();

            String lastLoginId = userManager.getCurrentUid();
            if (!CommonUtils.isEmpty(lastLoginId)) {

                currentUser = userManager.getProfileByUid(lastLoginId);
            }
        }

        if (currentUser != null) {
            String userName = currentUser.username;
            String password = currentUser.password;
            int openType = currentUser.openType;
            String openId = currentUser.openId;
            Location mCurrentLocation = ServiceLocator.getInstance(context).getTaskRunner()
                    .getLocation();
            try {
                if (openType == 0) {

                    if (!CommonUtils.isEmpty(password) && !CommonUtils.isEmpty(userName)) {
                        cachedBuilder.append("cmiajax/?");
                        cachedBuilder.append("mod=login&func=doLogin");
                        urls[0] = cachedBuilder.toString();
                        // Clears the builder after copying the path, so the query is built from
                        // scratch in the same buffer.
                        cachedBuilder.setLength(0);
                        JSONObject jobj = new JSONObject();
                        jobj.put("username", userName);
                        jobj.put("password", password);
                        jobj.put("lng", mCurrentLocation.getLongitude());
                        jobj.put("lat", mCurrentLocation.getLatitude());
                        cachedBuilder.append("&form=");

                        cachedBuilder.append(jobj.toString());

                        urls[1] = cachedBuilder.toString();
                    }
                } else if (openType == 1 || openType == 2) {
                    if (!CommonUtils.isEmpty(openId)) {
                    }
                } else if (openType == 3) {
                    if (!CommonUtils.isEmpty(openId) && !CommonUtils.isEmpty(password)) {
                    }
                }
            } catch (Exception e) {
                // Failures are only printed. The path may already be in the first entry while the
                // query entry stays empty.
                e.printStackTrace();
            }

        }

        return urls;
    }
}
