package cn.sharesdk.framework;

import android.content.Context;
import android.widget.Button;

import cn.sharesdk.framework.authorize.AuthorizeAdapter;

import java.util.HashMap;

/**
 * Stand-in for ShareSDK's Platform (see ShareSDK). Signing in opens the platform's page, and the
 * listener hears of it on a thread of its own once the user signed in there; a share reports at once.
 */
public class Platform {
    public static final int ACTION_AUTHORIZING = 1;
    public static final int ACTION_USER_INFOR = 8;
    public static final int ACTION_SHARE = 9;

    /** What a share sends, by field name (title, text, imageUrl, url ...). */
    public static class ShareParams extends HashMap<String, Object> {
    }

    private final Context context;
    private final String name;
    private final PlatformDb db = new PlatformDb();
    private PlatformActionListener listener;

    Platform(Context context, String name) {
        this.context = context;
        this.name = name;
    }

    /** There is no platform client app to sign in through here, so the sign-in page is always used. */
    public void SSOSetting(boolean disabled) {
    }

    public void setPlatformActionListener(PlatformActionListener listener) {
        this.listener = listener;
    }

    public PlatformDb getDb() {
        return db;
    }

    public void authorize() {
        signIn(ACTION_AUTHORIZING);
    }

    /** Signs in and reports the user signed in; no other user's details are to be had here. */
    public void showUser(String account) {
        signIn(ACTION_USER_INFOR);
    }

    public void removeAccount() {
        db.userId = null;
    }

    public void share(ShareParams params) {
        if (listener != null) {
            listener.onComplete(this, ACTION_SHARE, params);
        }
    }

    /**
     * Opens the sign-in page, with the app's AuthorizeAdapter on it. The user's tap on its button
     * signs in as the account the run handed ShareSDK (none: a cancel) and closes the page.
     */
    private void signIn(final int action) {
        new FakeActivity() {
            @Override
            public void onCreate() {
                final AuthorizeAdapter adapter = AuthorizeAdapter.open(activity, name);
                Button signIn = new Button(activity);
                signIn.setText("Sign in to " + name);
                signIn.setOnClickListener(v -> {
                    finish();
                    if (adapter != null) {
                        adapter.onDestroy();
                    }
                    new Thread(() -> signedIn(action)).start();
                });
                activity.setContentView(signIn);
            }
        }.show(context, null);
    }

    private void signedIn(int action) {
        db.userId = ShareSDK.getAccount(name);
        if (listener == null) {
            return;
        }
        if (db.userId != null) {
            listener.onComplete(this, action, new HashMap<String, Object>());
        } else {
            listener.onCancel(this, action);
        }
    }
}
