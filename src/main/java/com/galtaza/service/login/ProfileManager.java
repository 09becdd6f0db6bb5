/*
 * Stores and looks up UserProfile objects by uid and tracks the current profile and uid.
 * UserProfile.init obtains an implementation through ServiceLocator's getUserInfoProvider, and
 * init takes the Android Context.
 */
package com.galtaza.service.login;

import android.content.Context;

import java.util.List;

public interface ProfileManager {
    public void init(Context context);

    public void updateProfile(UserProfile profile);

    public void removeProfile(String uid);

    public void clearProfiles();

    public void addProfile(UserProfile profile);

    public UserProfile getProfileByUid(String uid);

    public UserProfile getProfile();

    /**
     * @param profile
     *            Current UserProfile
     */
    public void setProfile(UserProfile profile);

    public List<UserProfile> getAllProfiles();

    public void setCurrentUid(String uid);

    public String getCurrentUid();

    public String getCurrentUsername();

}
