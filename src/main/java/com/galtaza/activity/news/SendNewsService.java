/*
 * Posts a news item, with optional images, as a chain of HTTP requests. onHandleIntent reads the
 * text and image URIs, clears the saved draft, and starts uploading images one at a time. Each
 * response comes back through onReponse, which maps the stored request handle to a handler
 * message. A successful upload starts the next one; after the last upload, the service requests
 * the user's unpublished pictures. Their ids are then sent with the text in publishNews. Any
 * failed step, or a connection-error event, saves the draft, stops further uploads and posts a
 * failure notification.
 */
package com.galtaza.activity.news;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.content.CursorLoader;

import com.galtaza.R;
import com.galtaza.service.ServiceLocator;
import com.galtaza.service.event.EventBus;
import com.galtaza.service.event.EventListener;
import com.galtaza.service.callback.ResponseCallback;
import com.galtaza.service.callback.HttpRequestSender;
import com.galtaza.util.CommonUtils;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SendNewsService extends IntentService implements EventListener,
        com.galtaza.service.callback.ResponseCallback {
    /**
     * The news text arrives under this key; the image URIs come from the "data" extra.
     */
    public static final String NEWS_TEXT_EXTRA = "news_text";
    private String newsText;
    private HttpRequestSender requester;
    private EventBus connectionEvents;

    /**
     * These are the handles returned by the requester, and onReponse compares them by identity.
     * There is one upload slot per image index, 0 to 3.
     */
    private Object uploadRequest0, uploadRequest1, uploadRequest2, uploadRequest3, unpubRequestId,
            publishRequestId;

    private static final int MSG_UPLOAD_DONE = 10, MSG_UNPUB_LOADED = 11, MSG_PUBLISH_DONE = 12,
            MSG_NETWORK_ERROR = 13;
    /**
     * Only notifyFailure sets this to false. uploadImageAt checks it, so no further upload starts
     * after a failure.
     */
    private boolean running = false;
    private ArrayList<Uri> imageUris = new ArrayList<Uri>();
    private final Context context = this;
    /**
     * totalCount is the number of images, and sentCount is the number of successful uploads, which
     * also serves as the next index. With 3 images, uploads 0, 1 and 2 run in turn, and when
     * sentCount reaches 3 the unpublished-picture request is sent.
     */
    private int totalCount, sentCount;
    /**
     * Filled from the keys of the unpublished-picture reply and sent as its JSON text, for example
     * [12,15], in the pid parameter.
     */
    private final JSONArray pictureIds;
    /**
     * Set just before each notifyFailure call, and shown as the text of the failure notification.
     */
    String errorMessage = "";

    /**
     * Each step of the chain is decided here from the message that onReponse or onEvent posts, so
     * the next request is sent from the handler rather than from the response callback.
     */
    Handler handler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case MSG_UPLOAD_DONE:
                    try {
                        JSONObject jsonObject = new JSONObject(msg.obj.toString());
                        // A reply counts as a success only if retcode is "1" and retmean matches
                        // the success constant; any other reply, or a body that is not JSON, is
                        // treated as a failure.
                        if (jsonObject.optString("retcode").equals("1")
                                && "CMI_AJAX_RET_CODE_SUCC".equals(jsonObject.optString("retmean"))) {
                            sentCount++;
                            if (sentCount < totalCount) {
                                /** 开始下一张图片上传 */
                                uploadImageAt(sentCount);
                            }

                            if (sentCount == totalCount) {
                                /** 请求未发表图片，获取到图片id后发送动态 */
                                requestUnpublishedPictures();
                            }
                        } else {
                            errorMessage = getString(R.string.str_send_news_failed_try_again);
                            notifyFailure();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        errorMessage = getString(R.string.str_send_news_failed_try_again);
                        notifyFailure();
                    }
                    break;
                case MSG_UNPUB_LOADED:
                    try {
                        JSONObject jsonObject = new JSONObject(msg.obj.toString());
                        if (jsonObject.optString("retcode").equals("1")
                                && "CMI_AJAX_RET_CODE_SUCC".equals(jsonObject.optString("retmean"))) {
                            JSONObject data = jsonObject.optJSONObject("data");
                            if (data != null) {
                                // Only the keys, which are numeric picture ids, are used; the
                                // values are ignored. An empty data object still publishes, with
                                // pid=[].
                                for (Iterator iterator = data.keys(); iterator.hasNext(); ) {
                                    int key = Integer.valueOf((String) iterator.next());
                                    pictureIds.put(key);
                                }

                                publishNews();
                            } else {
                                errorMessage = getString(R.string.str_send_news_failed_try_again);
                                notifyFailure();
                            }
                        } else {
                            errorMessage = getString(R.string.str_send_news_failed_try_again);
                            notifyFailure();
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                        errorMessage = getString(R.string.str_send_news_failed_try_again);
                        notifyFailure();
                    }
                    break;
                case MSG_PUBLISH_DONE:
                    try {
                        JSONObject jsonObject = new JSONObject(msg.obj.toString());
                        if (jsonObject.optString("retcode").equals("1")
                                && "CMI_AJAX_RET_CODE_SUCC".equals(jsonObject.optString("retmean"))) {
                            notifySuccess();
                        } else {
                            errorMessage = getString(R.string.str_send_news_failed_try_again);
                            notifyFailure();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        errorMessage = getString(R.string.str_send_news_failed_try_again);
                        notifyFailure();
                    }
                    break;

                // Posted by onEvent for any connection error the event bus reports.
                case MSG_NETWORK_ERROR:
                    errorMessage = getString(R.string.str_network_error_send_news_failed);
                    notifyFailure();
                    break;
            }
        }
    };

    /**
     * pictureIds is final and created here, so each service instance collects ids into its own
     * array.
     */
    public SendNewsService() {
        super("com.galtaza.activity.news.sendNewsService");
        running = true;
        sentCount = 0;
        totalCount = 0;
        pictureIds = new JSONArray();
    }

    @Override
    public void onCreate() {
        // The requests outlive onHandleIntent and onDestroy, so this subscription is removed when
        // the send succeeds or fails. Connection errors from any request end up as
        // MSG_NETWORK_ERROR.
        connectionEvents = ServiceLocator.getInstance(getApplicationContext()).getEventDispatcher();
        connectionEvents.subscribe(this, "com.galtaza.http.ConnectionError");
        super.onCreate();
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void onHandleIntent(Intent arg0) {
        // The requester must be set before any send method runs, because onReponse also uses it to
        // cancel finished requests.
        requester = ServiceLocator.getInstance(context).getHttpSession();
        newsText = arg0.getStringExtra(NEWS_TEXT_EXTRA);
        imageUris = arg0.getParcelableArrayListExtra("data");
        /** 正在发送清空草稿 */
        clearDraft();
        // With no images the chain skips straight to publishing, with an empty pid array.
        totalCount = imageUris.size();
        if (totalCount <= 0) {
            publishNews();
        } else {
            uploadImageAt(sentCount);
        }
    }

    /**
     * Resolves the URI at index i to a file path, then uploads that file. It is called first from
     * onHandleIntent and then from the handler after each successful upload.
     */
    private void uploadImageAt(int i) {
        if (running) {
            Uri uri = imageUris.get(i);
            String img_path = "";
            if (uri != null) {
                // A file URI gives its path directly, and a content URI is resolved through the
                // MediaStore DATA column. Any other scheme leaves the path empty, and the send
                // is reported as failed.
                if (uri.getScheme().equals("file")) {
                    img_path = uri.getPath();
                } else if (uri.getScheme().equals("content")) {
                    String[] projection = {MediaStore.Images.Media.DATA};
                    CursorLoader loader = new CursorLoader(this, uri, projection, null, null, null);

                    // 查询图片数据
                    Cursor cursor = loader.loadInBackground();
                    // 获得图片路径所在列的索引值
                    int column_index = cursor
                            .getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                    // 将光标移至开头 ，这个很重要，不小心很容易引起越界
                    cursor.moveToFirst();
                    // 最后根据索引值获取图片路径
                    img_path = cursor.getString(column_index);
                    cursor.close();
                }
                if (img_path != null && !img_path.equals("")) {
                    uploadImage(img_path, i);
                } else {
                    errorMessage = getString(R.string.str_send_news_failed_try_again);
                    notifyFailure();
                }
            }
        }
    }

    @Override
    public synchronized void onReponse(Object id, InputStream data) throws IOException {
        // The body is read and the request finished before dispatch. The senders and this method
        // are synchronized, so a quick reply waits until its handle is stored. An id matching none
        // of the stored handles leaves what at 0, which no case handles.
        String str = new String(CommonUtils.readBytes(data));
        // The request is cancelled only after its body has been fully read into str.
        requester.cancelRequest(id);

        Message msg = handler.obtainMessage();
        msg.obj = str;

        if (uploadRequest0 == id || uploadRequest1 == id || uploadRequest2 == id
                || uploadRequest3 == id) {
            msg.what = MSG_UPLOAD_DONE;
        } else if (unpubRequestId == id) {
            msg.what = MSG_UNPUB_LOADED;
        } else if (publishRequestId == id) {
            msg.what = MSG_PUBLISH_DONE;
        }
        handler.sendMessage(msg);
    }

    @Override
    public void onFileDownloaded(Object id, InputStream data) throws IOException {

    }

    /**
     * The reply's data object is keyed by picture id, and the handler collects those keys into
     * pictureIds.
     */
    private synchronized void requestUnpublishedPictures() {
        StringBuilder sb = new StringBuilder();
        sb.append("mod=photo&func=get_user_unpub_picture");
        unpubRequestId = this.requester.sendRequestWithParams(this, new String[]{"cmiajax/?", sb.toString()},
                null, "REQUEST_TYPE_DATA",
                "SERVER_TYPE_NORMAL");
    }

    /**
     * Opens the file and sends it as the "upload" form field. index chooses which handle slot
     * stores the request, so onReponse can recognise the reply. A missing file is reported as a
     * failure.
     */
    public synchronized void uploadImage(String pathName, int index) {
        try {
            if (pathName != null && !pathName.equals("")) {
                StringBuilder sBuilder = new StringBuilder();
                sBuilder.append("mod=photo&func=upload_user_picture");
                String formName = "upload";
                FileInputStream fileInputStream = new FileInputStream(pathName);
                switch (index) {
                    case 0:
                        uploadRequest0 = this.requester.sendUploadRequest(this,
                                new String[]{"cmiajax/?", sBuilder.toString()}, formName,
                                fileInputStream, "REQUEST_TYPE_DATA",
                                "SERVER_TYPE_NORMAL");
                        break;
                    case 1:
                        uploadRequest1 = this.requester.sendUploadRequest(this,
                                new String[]{"cmiajax/?", sBuilder.toString()}, formName,
                                fileInputStream, "REQUEST_TYPE_DATA",
                                "SERVER_TYPE_NORMAL");
                        break;
                    case 2:
                        uploadRequest2 = this.requester.sendUploadRequest(this,
                                new String[]{"cmiajax/?", sBuilder.toString()}, formName,
                                fileInputStream, "REQUEST_TYPE_DATA",
                                "SERVER_TYPE_NORMAL");
                        break;
                    case 3:
                        uploadRequest3 = this.requester.sendUploadRequest(this,
                                new String[]{"cmiajax/?", sBuilder.toString()}, formName,
                                fileInputStream, "REQUEST_TYPE_DATA",
                                "SERVER_TYPE_NORMAL");
                        break;
                }
            }
        } catch (FileNotFoundException e) {
            errorMessage = getString(R.string.str_send_news_failed_try_again);
            notifyFailure();
            e.printStackTrace();
        }
    }

    /**
     * Saves the draft before stopping, so the text and image URIs can be restored. Notification id
     * 1 is shared with the success path, so the newer notification replaces the older one. Tapping
     * the notification opens CreateNews.
     */
    private void notifyFailure() {
        saveDraft();
        running = false;
        connectionEvents.unsubscribe(this, "com.galtaza.http.ConnectionError");

        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        Notification n = new Notification(R.drawable.icn_news_fail, getString(R.string.str_send_failed),
                System.currentTimeMillis());
        n.flags = Notification.FLAG_AUTO_CANCEL;

        Intent i = new Intent(context, CreateNews.class);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent contentIntent = PendingIntent.getActivity(context, R.string.app_name, i,
                PendingIntent.FLAG_UPDATE_CURRENT);
        n.setLatestEventInfo(context, getString(R.string.str_reminder), errorMessage,
                contentIntent);
        nm.notify(1, n);
        NewsMain.sNewsEndReached = false;

    }

    /**
     * No draft is saved here, because clearDraft already emptied it when sending began. The event
     * subscription ends here just as it does on failure.
     */
    private void notifySuccess() {
        /** 通知主界面刷新消息数 */
        CommonUtils.sendActionBroadcast(context, "com.galtaza.activity.mainBox", "getMsgCount");
        connectionEvents.unsubscribe(this, "com.galtaza.http.ConnectionError");

        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        Notification n = new Notification(R.drawable.icn_news_success,getString(R.string.str_send_successful),
                System.currentTimeMillis());
        n.flags = Notification.FLAG_AUTO_CANCEL;

        Intent i = new Intent(context, CreateNews.class);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent contentIntent = PendingIntent.getActivity(context, R.string.app_name, i,
                PendingIntent.FLAG_UPDATE_CURRENT);
        n.setLatestEventInfo(context, getString(R.string.str_reminder),
                getString(R.string.str_send_news_successful), contentIntent);
        nm.notify(1, n);
        nm.cancel(1);
        NewsMain.sNewsEndReached = true;

    }

    private synchronized void publishNews() {
        StringBuilder sBuilder = new StringBuilder();
        sBuilder.append("mod=snsfeed&func=publish_dyn");
        // The text is URI-encoded. pictureIds is appended through its JSON text form, for example
        // &pid=[3,7].
        sBuilder.append("&tvalue=" + Uri.encode(newsText));
        sBuilder.append("&pid=" + pictureIds);
        publishRequestId = this.requester.sendRequestWithParams(this, new String[]{"cmiajax/?", sBuilder.toString()},
                null, "REQUEST_TYPE_DATA",
                "SERVER_TYPE_NORMAL");
    }

    /**
     * 发送失败时保存草稿
     */
    private void saveDraft() {

        // The draft lives in a per-user preference file named after the profile uid. It is cleared
        // and then rewritten with "news", "Status_size" and one "Status_i" entry per URI; for
        // example, two images give Status_0 and Status_1.
        final SharedPreferences sp = getSharedPreferences("news_shared_preferences_"
                        + ServiceLocator.getInstance(getApplicationContext()).getUserInfoProvider().getProfile().uid,
                MODE_PRIVATE);
        SharedPreferences.Editor mEdit;
        mEdit = sp.edit();
        mEdit.clear();
        mEdit.putString("news", newsText);
        mEdit.putInt("Status_size", /* 大小 */imageUris.size());

        for (int i = 0; i < imageUris.size(); i++) {
            mEdit.remove("Status_" + i);
            mEdit.putString("Status_" + i, imageUris.get(i).toString());
        }
        mEdit.commit();
    }

    /**
     * Runs when sending starts, so a draft survives only if a later failure writes it back through
     * saveDraft.
     */
    private void clearDraft() {
        final SharedPreferences sp = getSharedPreferences("news_shared_preferences_"
                        + ServiceLocator.getInstance(getApplicationContext()).getUserInfoProvider().getProfile().uid,
                MODE_PRIVATE);
        SharedPreferences.Editor mEdit;
        mEdit = sp.edit();
        mEdit.clear();
        mEdit.commit();
    }

    @Override
    public void onEvent(Object source, String event) {
        // Only ConnectionError is acted on, and it goes through the handler so that failure
        // handling runs in the same place as the response steps.
        if (event.equals("com.galtaza.http.ConnectionError")) {
            handler.sendEmptyMessage(MSG_NETWORK_ERROR);
        }
    }
}
