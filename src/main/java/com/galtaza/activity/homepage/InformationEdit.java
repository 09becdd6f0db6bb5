/*
 * Edits a user's basic profile: nickname, area, children, salary, career, house and car. onCreate
 * fills the labels from display texts passed in the starting Intent and loads numeric ids from the
 * stored profile into editData. editData is the state shared by the pickers, onActivityResult and
 * saveInfo. Tapping a row opens ScrollPicker, or an input dialog for the nickname, and each picker
 * result updates both the label and the matching id. The save button checks the ids and sends them
 * to the server, and the reply reaches resultHandler through onReponse. On success the local
 * profile is updated and the new labels go back to the caller before the screen closes.
 */
package com.galtaza.activity.homepage;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galtaza.R;
import com.galtaza.activity.AgentApplication;
import com.galtaza.activity.BaseActivity;
import com.galtaza.activity.commen.ScrollPicker;
import com.galtaza.util.CommonUtils;
import com.galtaza.service.callback.ResponseCallback;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 编辑用户信息界面，专门编辑用户的信息， 使用一个滚动选择器控件来完成一组数据的选择
 */
public class InformationEdit extends BaseActivity implements View.OnClickListener, ResponseCallback {

    /**
     * Message codes handled by resultHandler: the server reply to a save, text from the nickname
     * dialog, and a connection error.
     */
    private static final int MSG_SAVE_RESULT = 0;
    private static final int MSG_SET_NICK = 2;
    private static final int MSG_NETWORK_ERROR = 3;

    /**
     * The same keys are used in both directions: onCreate reads the starting display texts under
     * them, and the success branch of resultHandler writes the edited texts back under them,
     * except the nickname, which is only read.
     */
    public final static String EXTRA_NICK_NAME = "nick_name";
    public final static String EXTRA_AREA = "area";
    public final static String EXTRA_CHILD = "child";
    public final static String EXTRA_SALARY = "salary";
    public final static String EXTRA_CAREER = "career";
    public final static String EXTRA_HOUSE = "house";
    public final static String EXTRA_CAR = "car";
    /**
     * Key under which editData is handed to ScrollPicker. Every picker launch uses
     * REQUEST_CODE_PICK, so onActivityResult tells the pickers apart only by result code.
     */
    public static final String EXTRA_INFORMATION_DATA = "informationData";
    public static final int REQUEST_CODE_PICK = 1000;
    
    private RelativeLayout nickLayout, areaLayout, carLayout, carSubLayout,
            careerLayout, childLayout, houseLayout, houseSubLayout, salaryLayout, salarySubLayout;
    private TextView nickText, areaText, carText, careerText, childText,
            houseText, salaryText, incomeText, verifyCarText, verifyHouseText;
    private Button leftButton, rightButton;// 左右按钮，右侧按钮为信息保存
    /**
     * Display texts from the starting Intent; they are used only to fill the labels in onCreate.
     */
    private String initialNickName, initialArea, initialCar, initialCareer, initialChild,
            initialHouse, initialSalary;
    /**
     * Id returned by sendRequestWithParams for the last save; onReponse compares incoming ids
     * against it.
     */
    private Object pendingRequestId;//请求id
    /**
     * redColor marks required fields left unset on save; fontColor restores a label once a value
     * has been picked.
     */
    private int redColor, fontColor;
    /**
     * Numeric choice ids sent on save, where 0 in any field means not chosen and blocks saving.
     * Filled from the profile in onCreate, changed by onActivityResult, read by saveInfo and
     * copied back to the profile after a successful save.
     */
    private final EditInformationDataCell editData = new EditInformationDataCell();
    Handler placeholderHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {

                default:
                    break;
            }
        };
    };

    /**
     * A Handler made with no Looper argument is bound to the thread that creates it, which is the
     * UI thread for this Activity field, so network callbacks post here instead of touching views.
     * Every message must carry a non-null obj, since toString is called before the switch.
     */
    private final Handler resultHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            final String str = msg.obj.toString();
            switch (msg.what) {
                case MSG_SAVE_RESULT:
                    // Closes the progress dialog opened by saveInfo before the reply is parsed,
                    // whatever the outcome.
                    dismissMyDialog(-1);
                    try {
                        JSONObject jObject = new JSONObject(str);
                        // Success needs both fields. For
                        // {"retcode":1,"retmean":"CMI_AJAX_RET_CODE_SUCC"} the profile is updated.
                        // Retcode 1 with any other retmean, or a reply with no retcode (getInt
                        // throws and the catch below runs), shows the failure toast and keeps the
                        // screen open.
                        if (jObject.getInt("retcode") == 1 && "CMI_AJAX_RET_CODE_SUCC".equals(jObject.optString("retmean"))) {
                            CommonUtils.showToast(mContext,
                                    getString(R.string.str_save_successful));//保存成功
                            //将编辑数据保存到本地
                            userManager.getProfile().nickname = ""
                                    + nickText.getText();
                            // Ids are stored on the profile as strings, with "0" for an unset
                            // field; salary is assigned without conversion.
                            userManager.getProfile().liveLocation = String
                                    .valueOf(editData.locationId);
                            userManager.getProfile().liveSubLocation = String
                                    .valueOf(editData.subLocationId);
                            userManager.getProfile().child = String
                                    .valueOf(editData.childId);
                            userManager.getProfile().salary = editData.salaryId;
                            userManager.getProfile().career = String
                                    .valueOf(editData.careerId);
                            userManager.getProfile().car = String
                                    .valueOf(editData.carId);
                            userManager.getProfile().house = String
                                    .valueOf(editData.houseId);
                            // The fields above were changed in place on the object getProfile
                            // returns, and setProfile is then given that same object.
                            userManager.setProfile(userManager.getProfile());
                            //回传修改信息给主的消息界面，改变文字内容
                            final Intent intent = new Intent();
                            // The caller receives the label texts, not the ids, and the nickname
                            // is not among them.
                            intent.putExtra(EXTRA_AREA, "" + areaText.getText());
                            intent.putExtra(EXTRA_CAR, "" + carText.getText());
                            intent.putExtra(EXTRA_CAREER,
                                    "" + careerText.getText());
                            intent.putExtra(EXTRA_CHILD,
                                    "" + childText.getText());
                            intent.putExtra(EXTRA_HOUSE,
                                    "" + houseText.getText());
                            intent.putExtra(EXTRA_SALARY,
                                    "" + salaryText.getText());
                            // The caller gets result code 15 with this Intent. finish runs only on
                            // success, so after a failed save the edits stay on screen for another
                            // try.
                            setResult(15, intent);
                            finish(true);
                        } else {
                            CommonUtils.showToast(mContext,
                                    getString(R.string.str_save_failed));//保存失败
                        }
                    } catch (JSONException e) {
                        CommonUtils.showToast(mContext,
                                getString(R.string.str_save_failed));//保存失败
                        e.printStackTrace();
                    }
                    break;
                case MSG_SET_NICK:
                    // Text entered in the nickname dialog started from onClick arrives here. It
                    // only reaches the server on the next save.
                    nickText.setText(str);
                    break;
                case MSG_NETWORK_ERROR:
                    final String errStr = getString(R.string.network_error_str);
                    CommonUtils.showToast(mContext, errStr);
                    break;

                default:
                    break;
            }
        };
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before the findViewById calls below.
        setContentView(R.layout.activity_information);
        mContext = this;
        final Intent intent = getIntent();
        // 初始化用到的颜色资源及传入的初始信息
        redColor = getResources().getColor(R.color.free_red);
        fontColor = getResources().getColor(R.color.global_font_color2);
        // A missing extra gives null here, and setText(null) leaves the label empty.
        initialNickName = intent.getStringExtra(EXTRA_NICK_NAME);
        initialArea = intent.getStringExtra(EXTRA_AREA);
        initialCar = intent.getStringExtra(EXTRA_CAR);
        initialCareer = intent.getStringExtra(EXTRA_CAREER);
        initialChild = intent.getStringExtra(EXTRA_CHILD);
        initialHouse = intent.getStringExtra(EXTRA_HOUSE);
        initialSalary = intent.getStringExtra(EXTRA_SALARY);
        //完成页面的控件初始化
        leftButton = (Button) findViewById(R.id.header_btn_left);
        rightButton = (Button) findViewById(R.id.header_right_btn);
        nickLayout = (RelativeLayout) findViewById(R.id.information_edit_rl_nick);
        nickText = (TextView) findViewById(R.id.information_edit_et_nick);
        areaText = (TextView) findViewById(R.id.information_edit_tv_area);
        areaLayout = (RelativeLayout) findViewById(R.id.information_edit_rl_area);
        carText = (TextView) findViewById(R.id.information_edit_tv_car);
        carLayout = (RelativeLayout) findViewById(R.id.information_edit_rl_car);
        carSubLayout = (RelativeLayout) findViewById(R.id.information_edit_rl_car_sub);
        careerText = (TextView) findViewById(R.id.information_edit_tv_career);
        careerLayout = (RelativeLayout) findViewById(R.id.information_edit_rl_career);
        childText = (TextView) findViewById(R.id.information_edit_tv_child);
        childLayout = (RelativeLayout) findViewById(R.id.information_edit_rl_child);
        houseText = (TextView) findViewById(R.id.information_edit_tv_house);
        houseLayout = (RelativeLayout) findViewById(R.id.information_edit_rl_house);
        houseSubLayout = (RelativeLayout) findViewById(R.id.information_edit_rl_house_sub);
        salaryText = (TextView) findViewById(R.id.information_edit_tv_salary);
        salaryLayout = (RelativeLayout) findViewById(R.id.information_edit_rl_salary);
        incomeText = (TextView) findViewById(R.id.information_edit_tv_income);
        verifyCarText = (TextView) findViewById(R.id.information_edit_tv_verify_car);
        verifyHouseText = (TextView) findViewById(R.id.information_edit_tv_verify_house);
        salarySubLayout = (RelativeLayout) findViewById(R.id.information_edit_sub_rl_salary);
        leftButton.setText(R.string.home_main_text_basic_infor);
        rightButton.setText(R.string.str_save);
        final Drawable img_on = getResources().getDrawable(R.drawable.icn_back);
        leftButton
                .setBackgroundResource(R.drawable.button_right_header_selector);
        leftButton.setCompoundDrawablesWithIntrinsicBounds(img_on, null, null,
                null);
        rightButton.setVisibility(View.VISIBLE);
        rightButton
                .setBackgroundResource(R.drawable.button_right_header_selector);
        //设置初始信息
        nickText.setText(initialNickName);
        areaText.setText(initialArea);
        carText.setText(initialCar);
        careerText.setText(initialCareer);
        childText.setText(initialChild);
        houseText.setText(initialHouse);
        salaryText.setText(initialSalary);
        //设置个人信息到编辑选择器
        editData.locationId = Integer
                .valueOf(CommonUtils.isEmpty(userManager.getProfile().liveLocation) ? "0"
                        : userManager.getProfile().liveLocation);
        editData.subLocationId = Integer
                .valueOf(CommonUtils.isEmpty(userManager.getProfile().liveSubLocation) ? "0"
                        : userManager.getProfile().liveSubLocation);
        editData.carId = Integer
                .valueOf(CommonUtils.isEmpty(userManager.getProfile().car) ? "0"
                        : userManager.getProfile().car);
        editData.careerId = Integer
                .valueOf(CommonUtils.isEmpty(userManager.getProfile().career) ? "0"
                        : userManager.getProfile().career);
        editData.childId = Integer
                .valueOf(CommonUtils.isEmpty(userManager.getProfile().child) ? "0"
                        : userManager.getProfile().child);
        editData.houseId = Integer
                .valueOf(CommonUtils.isEmpty(userManager.getProfile().house) ? "0"
                        : userManager.getProfile().house);
        editData.salaryId = Integer.valueOf(userManager.getProfile().salary);

        // 设置相应控件的监听
        leftButton.setOnClickListener(this);
        rightButton.setOnClickListener(this);
        areaLayout.setOnClickListener(this);
        carLayout.setOnClickListener(this);
        careerLayout.setOnClickListener(this);
        childLayout.setOnClickListener(this);
        houseLayout.setOnClickListener(this);
        salaryLayout.setOnClickListener(this);
        nickLayout.setOnClickListener(this);
        //对用户认证信息进行判断
        if (userManager.getProfile().income == 1) {//收入认证
            incomeText.setVisibility(View.VISIBLE);
            salaryLayout.setClickable(false);
            salarySubLayout.setBackgroundResource(R.color.white);
            Resources resource = getResources();
            ColorStateList csl = resource
                    .getColorStateList(R.color.select_title);
            salaryText.setTextColor(csl);
        }
        if (userManager.getProfile().verifyCar == 1) {//车辆认证
            verifyCarText.setVisibility(View.VISIBLE);
            carLayout.setClickable(false);
            carSubLayout.setBackgroundResource(R.color.white);
            Resources resource = getResources();
            ColorStateList csl = resource
                    .getColorStateList(R.color.select_title);
            carText.setTextColor(csl);
        }
        if (userManager.getProfile().verifyHouse == 1) {//房产认证
            verifyHouseText.setVisibility(View.VISIBLE);
            houseLayout.setClickable(false);
            houseSubLayout.setBackgroundResource(R.color.white);
            Resources resource = getResources();
            ColorStateList csl = resource
                    .getColorStateList(R.color.select_title);
            houseText.setTextColor(csl);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.information_edit_rl_nick:
                // Only the first 10 characters prefill the dialog, matching its limit hint; a
                // 14-character nickname opens with its first 10.
                String nick_name = nickText.getText().toString();
                if (nick_name.length() > 10) {
                    nick_name = nick_name.substring(0, 10);
                }
                // The dialog reports back to resultHandler with MSG_SET_NICK rather than returning
                // a value here.
                CommonUtils.showInputDialog(mContext,
                        getString(R.string.str_limit_10), MSG_SET_NICK,
                        resultHandler, nick_name);
                break;
            case R.id.information_edit_rl_area:
                // Every picker gets the same request code, a type string that selects its list,
                // scrollDataType 1 and the current editData. The answer comes back in
                // onActivityResult, told apart by result code.
                final Intent cityIntent = new Intent(mContext,
                        ScrollPicker.class);
                cityIntent.putExtra("type", "city");
                cityIntent.putExtra("scrollDataType", 1);
                cityIntent.putExtra(EXTRA_INFORMATION_DATA, editData);
                startActivityForResult(cityIntent, REQUEST_CODE_PICK);
                break;
            case R.id.information_edit_rl_child:
                final Intent childIntent = new Intent(mContext,
                        ScrollPicker.class);
                childIntent.putExtra("type", "child");
                childIntent.putExtra("scrollDataType", 1);
                childIntent.putExtra(EXTRA_INFORMATION_DATA, editData);
                startActivityForResult(childIntent, REQUEST_CODE_PICK);
                break;
            case R.id.information_edit_rl_salary:
                final Intent salaryIntent = new Intent(mContext,
                        ScrollPicker.class);
                salaryIntent.putExtra("type", "salary");
                salaryIntent.putExtra("scrollDataType", 1);
                salaryIntent.putExtra(EXTRA_INFORMATION_DATA, editData);
                startActivityForResult(salaryIntent, REQUEST_CODE_PICK);
                break;
            case R.id.information_edit_rl_career:
                final Intent careerIntent = new Intent(mContext,
                        ScrollPicker.class);
                careerIntent.putExtra("type", "career");
                careerIntent.putExtra("scrollDataType", 1);
                careerIntent.putExtra(EXTRA_INFORMATION_DATA, editData);
                startActivityForResult(careerIntent, REQUEST_CODE_PICK);
                break;
            case R.id.information_edit_rl_house:
                final Intent houseIntent = new Intent(mContext,
                        ScrollPicker.class);
                houseIntent.putExtra("type", "house");
                houseIntent.putExtra("scrollDataType", 1);
                houseIntent.putExtra(EXTRA_INFORMATION_DATA, editData);
                startActivityForResult(houseIntent, REQUEST_CODE_PICK);
                break;
            case R.id.information_edit_rl_car:
                final Intent carIntent = new Intent(mContext, ScrollPicker.class);
                // The car picker is chosen with the type string "auto".
                carIntent.putExtra("type", "auto");
                carIntent.putExtra("scrollDataType", 1);
                carIntent.putExtra(EXTRA_INFORMATION_DATA, editData);
                startActivityForResult(carIntent, REQUEST_CODE_PICK);
                break;

            case R.id.header_btn_left:
                // Back closes the screen without saveInfo, so no result Intent is set and unsaved
                // picks are not sent.
                finish(true);
                break;
            case R.id.header_right_btn:
                saveInfo();
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        AgentApplication.foreground = true;
        // Only picker results are handled. An unlisted result code leaves labels and ids
        // untouched.
        if (requestCode == REQUEST_CODE_PICK) {
            String itemName, itemId;
            switch (resultCode) {
                case 202:// 返回所在城市地区
                    // Area ids arrive as strings and are stored as given, with no offset; the
                    // label joins the two names without a separator.
                    String pName = data.getExtras().getString("pName");
                    String cName = data.getExtras().getString("cName");
                    String pId = data.getExtras().getString("pId");
                    String cId = data.getExtras().getString("cId");
                    editData.locationId = Integer.valueOf(pId);
                    editData.subLocationId = Integer.valueOf(cId);
                    areaText.setText(pName + cName);
                    // Resetting the color clears the red that a failed save may have set.
                    areaText.setTextColor(fontColor);
                    break;
                case 214:// 返回子女状态
                    itemName = data.getExtras().getString("itemName");
                    itemId = data.getExtras().getString("itemId");
                    // Picker item ids are shifted up by one, so index "0" is stored as 1 and never
                    // equals 0, which saveInfo treats as not chosen. Salary, career, house and car
                    // get the same shift.
                    editData.childId = Integer.valueOf(itemId) + 1;
                    childText.setText(itemName);
                    childText.setTextColor(fontColor);
                    break;
                case 207:// 返回收入
                    itemName = data.getExtras().getString("itemName");
                    itemId = data.getExtras().getString("itemId");
                    editData.salaryId =  Integer.valueOf(itemId) + 1;
                    salaryText.setText(itemName);
                    salaryText.setTextColor(fontColor);
                    break;
                case 213:// 返回职业
                    itemName = data.getExtras().getString("itemName");
                    itemId = data.getExtras().getString("itemId");
                    editData.careerId = Integer.valueOf(itemId) + 1;
                    careerText.setText(itemName);
                    careerText.setTextColor(fontColor);
                    break;
                case 208:// 返回房产
                    itemName = data.getExtras().getString("itemName");
                    itemId = data.getExtras().getString("itemId");
                    editData.houseId = Integer.valueOf(itemId) + 1;
                    houseText.setText(itemName);
                    houseText.setTextColor(fontColor);
                    break;
                case 209:// 返回车产
                    itemName = data.getExtras().getString("itemName");
                    itemId = data.getExtras().getString("itemId");
                    editData.carId = Integer.valueOf(itemId) + 1;
                    carText.setText(itemName);
                    carText.setTextColor(fontColor);
                    break;
                default:
                    break;
            }
        }
        // super runs after the local handling, for every request code.
        super.onActivityResult(requestCode, resultCode, data);
    }

    // 信息修改保存到服务器
    public void saveInfo() {
        // The progress dialog stays up until resultHandler handles the reply, or is closed below
        // when a required field is missing.
        showDialog(2);
        try {
            // Builds a query of the form mod=profile&func=basicinfo_save&form=<encoded JSON>,
            // where the JSON is {"uid":…,"basic":{…}}.
            StringBuilder request = new StringBuilder();
            request.append("mod=profile&");
            request.append("func=basicinfo_save&");
            request.append("form=");
            final JSONObject form = new JSONObject();
            form.put("uid", this.userManager.getProfile().uid);
            final JSONObject json = new JSONObject();
            // The nickname is sent as is, even when empty; only the numeric fields are required.
            json.put("nick", nickText.getText() + "");
            // flag drops to false for any id still at 0. Every check still runs, so all missing
            // rows turn red in one pass, and the area row turns red if either of its two ids is 0.
            boolean flag = true;
            if (editData.locationId != 0) {
                json.put("live_location", editData.locationId + "");
            } else {
                areaText.setTextColor(redColor);
                flag = false;
            }
            if (editData.subLocationId != 0) {
                json.put("live_sublocation", editData.subLocationId + "");
            } else {
                areaText.setTextColor(redColor);
                flag = false;
            }
            if (editData.salaryId != 0) {
                json.put("salary", editData.salaryId + "");
            } else {
                salaryText.setTextColor(redColor);
                flag = false;
            }
            if (editData.houseId != 0) {
                json.put("house", editData.houseId + "");
            } else {
                houseText.setTextColor(redColor);
                flag = false;
            }
            if (editData.carId != 0) {
                json.put("car", editData.carId + "");
            } else {
                carText.setTextColor(redColor);
                flag = false;
            }
            if (editData.careerId != 0) {
                json.put("career", editData.careerId + "");
            } else {
                careerText.setTextColor(redColor);
                flag = false;
            }
            if (editData.childId != 0) {
                json.put("child", editData.childId + "");
            } else {
                childText.setTextColor(redColor);
                flag = false;
            }
            // The request is sent only when all seven ids are set. For example, with only careerId
            // at 0, the career label turns red, a toast asks for the required input and nothing is
            // sent.
            if (flag) {
                form.put("basic", json);
                // Uri.encode percent-encodes the JSON so its quotes, braces and commas cannot
                // break the query string.
                request.append(Uri.encode(form.toString()));
                // The returned id is kept so onReponse can match the reply to this save.
                this.pendingRequestId = this.httpService.sendRequestWithParams(this,
                        new String[]{"cmiajax/?", request.toString()}, null,
                        "REQUEST_TYPE_DATA", "SERVER_TYPE_NORMAL");
            } else {
                //必填项显示红色
                CommonUtils.showToast(mContext,
                        getString(R.string.str_must_input));
                // No request went out, so no reply will close the dialog; it is closed here
                // instead.
                dismissMyDialog(-1);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onReponse(Object id, InputStream stream) throws IOException {
        // Reads the whole body into one string because resultHandler works only with text in
        // msg.obj. cancelRequest is called with the id once the body has been read.
        final String str = new String(CommonUtils.readBytes(stream));
        httpService.cancelRequest(id);
        // obtainMessage returns a pooled Message already targeted at resultHandler.
        final Message msg = this.resultHandler.obtainMessage();
        msg.obj = str;
        if (id.equals(this.pendingRequestId)) {
            msg.what = MSG_SAVE_RESULT;
        }
        // All view updates for the reply happen on resultHandler's thread, not in this callback.
        this.resultHandler.sendMessage(msg);
    }

    @Override
    public void onFileDownloaded(Object id, InputStream stream)
            throws IOException {

    }

    @Override
    public void onEvent(Object sender, String event) {
        if (event.equals("com.galtaza.http.ConnectionError")) {
            // obj is an empty string, not null, because resultHandler calls toString on obj before
            // switching.
            final Message msg = new Message();
            msg.obj = "";
            msg.what = MSG_NETWORK_ERROR;
            this.resultHandler.sendMessage(msg);
        }
        // super still receives every event, including the one handled here.
        super.onEvent(sender, event);
    }
}
