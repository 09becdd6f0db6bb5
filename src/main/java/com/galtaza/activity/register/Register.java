/*
 * Drives a two-page sign-up screen in which a ViewPager holds a mobile form (page 0) and an email
 * form (page 1), and registerType tracks which one is active. Clicks and page changes call the
 * validation methods. These check input locally, highlight the first bad field through
 * setInputState, and otherwise send a cmiajax request whose returned handle is kept in a field.
 * onReponse matches each reply against those handles and posts a numbered message to the handler,
 * which updates the form on the thread that created the activity. A successful SMS-code or email
 * check ends in goToRegisterDetail, which hands the entered data to RegisterDetail; the header's
 * right button instead fetches a state value and opens LoginHaveAccount.
 */
package com.galtaza.activity.register;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.galtaza.R;
import com.galtaza.activity.AgentApplication;
import com.galtaza.activity.BaseActivity;
import com.galtaza.activity.Guide;
import com.galtaza.activity.GuideNew;
import com.galtaza.activity.login.JYLoginDataCell;
import com.galtaza.activity.login.LoginHaveAccount;
import com.galtaza.log.Logger;
import com.galtaza.service.ServiceLocator;
import com.galtaza.service.callback.ResponseCallback;
import com.galtaza.util.CommonUtils;
import com.galtaza.widget.ValidateImageView;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * Acts as its own text watcher and its own click, focus and HTTP response listener, so every field
 * and button on both pages funnels into the shared callbacks below, which tell their sources apart
 * by view id, focus or request handle.
 */
public class Register extends BaseActivity implements TextWatcher, View.OnClickListener, View.OnFocusChangeListener, ResponseCallback{

	// 1 = email registration, 2 = mobile registration
	private int registerType = 2;
    /**
     * Handles returned by sendRequestWithParams for each request kind; onReponse compares an
     * incoming handle with these by equals to pick the handler message, and a reply matching none
     * of them is ignored.
     */
    private Object sendMobileCodeRequest;
    private Object checkMobileCodeRequest;
    private Object checkMobileRequest;
    private Object checkEmailRequest;
    /**
     * Hold the values last read by the validation methods, which goToRegisterDetail forwards; on
     * the mobile page username is the number as typed, on the email page the trimmed address.
     */
    private String username;
    private String password;
    /**
     * Text of the current captcha image, set by refreshValidateCode and compared
     * case-insensitively in checkEmailStep.
     */
    private String validationCode;
    /**
     * SMS code typed on the mobile page, sent to check_mobilecode and forwarded to the next
     * screen.
     */
    private String authCode;
    /**
     * Seconds left before the auth-code button is enabled again; decremented on the timer thread
     * and reset to 60 by stopCountdown.
     */
    public int countdown = 60;
    /**
     * Created lazily by startCountdown and cancelled and cleared by stopCountdown, so each
     * countdown gets a new pair.
     */
    public Timer timer = null;
    public TimerTask countdownTask = null;
    /**
     * Optional data from the jyData extra; it prefills fields and, after being updated with the
     * entered username, is passed on to RegisterDetail.
     */
    public JYLoginDataCell loginData = null;
    /**
     * openType, openId and state come from the launching intent and are forwarded to the next
     * screen; state is also replaced by a successful reply to requestPreventCall.
     */
    private int openType;
    private String openId;
    private String state;
    
    private Object preventCallRequest;
    
    private Button headerBackButton;
    private Button headerRightButton;
    private Button switchToMobileButton;
    private Button switchToEmailButton;
    private ViewPager viewPager;
    private View mobileView;
    private View emailView;
    /**
     * Fixed list of the two inflated pages, index 0 mobile and index 1 email, which the adapter
     * serves directly.
     */
    private ArrayList<View> pageViews;
    private RegisterPagerAdapter pagerAdapter;
    
    private EditText mobileEdit;
    private Button mobileClearButton;
    private Button authCodeButton;
    private EditText authCodeEdit;
    private EditText mobilePasswordEdit;
    private Button mobilePasswordClearButton;
    private EditText emailEdit;
    private EditText emailPasswordEdit;
    private EditText emailAuthCodeEdit;
    private ValidateImageView validateImage;
    private CheckBox mobileProvisionCheck;
    private Button mobileProvisionLink;
    private CheckBox emailProvisionCheck;
    private Button emailProvisionLink;
    private Button mobileNextButton;
    private Button emailNextButton;
    private Button emailClearButton;
    private Button emailPasswordClearButton;
    private TextView mobileWelcomeText;
    private TextView emailWelcomeText;
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);
		mContext = this;
		
		// Both pages are inflated up front without a parent, so the adapter can add and remove the
		// same View objects as the pager scrolls.
		pageViews = new ArrayList<View>();
		mobileView = LayoutInflater.from(mContext).inflate(R.layout.activity_register_mobile_entry, null);
		emailView = LayoutInflater.from(mContext).inflate(R.layout.activity_register_email_entry, null);
		pageViews.add(mobileView);
		pageViews.add(emailView);
		
		headerBackButton = (Button) this.findViewById(R.id.header_btn_left);
		headerRightButton = (Button) this.findViewById(R.id.header_right_btn);
		switchToEmailButton = (Button) mobileView.findViewById(R.id.registerButtonEmail);
		switchToMobileButton = (Button) emailView.findViewById(R.id.registerButtonMobile);
		viewPager = (ViewPager) this.findViewById(R.id.register_viewpager);
		mobileEdit = (EditText) mobileView.findViewById(R.id.regMobile);
		authCodeButton = (Button) mobileView.findViewById(R.id.getAuthCodeButton);
		authCodeEdit = (EditText) mobileView.findViewById(R.id.authCode);
		mobilePasswordEdit = (EditText) mobileView.findViewById(R.id.regPassword);
		mobileProvisionCheck = (CheckBox) mobileView.findViewById(R.id.regProvision);
		mobileProvisionLink = (Button) mobileView.findViewById(R.id.regProvisionTxt);
		mobileClearButton = (Button) mobileView.findViewById(R.id.regMobileDel);
		mobilePasswordClearButton = (Button) mobileView.findViewById(R.id.regPasswordDel);
		mobileNextButton = (Button) mobileView.findViewById(R.id.registerButtonMobileNext);
		mobileWelcomeText = (TextView) mobileView.findViewById(R.id.registerMobileWelcomeInfo);
		emailEdit = (EditText) emailView.findViewById(R.id.regEmail);
		emailClearButton = (Button) emailView.findViewById(R.id.regEmailDel);
		emailPasswordEdit = (EditText) emailView.findViewById(R.id.regEmailPassword);
		emailPasswordClearButton = (Button) emailView.findViewById(R.id.regEmailPasswordDel);
		emailProvisionCheck = (CheckBox) emailView.findViewById(R.id.regEmailProvision);
		emailProvisionLink = (Button) emailView.findViewById(R.id.regEmailProvisionTxt);
		emailNextButton = (Button) emailView.findViewById(R.id.registerButtonEmailNext);
		emailAuthCodeEdit = (EditText) emailView.findViewById(R.id.emailAuthCode);
		validateImage = (ValidateImageView) emailView.findViewById(R.id.ivEmailAuthCodeShow);
		emailWelcomeText = (TextView) emailView.findViewById(R.id.registerEmailWelcomeInfo);
		
		headerBackButton.setText(R.string.str_register_step_1);
    	headerBackButton.setCompoundDrawablesWithIntrinsicBounds(this.getResources().getDrawable(R.drawable.icn_back), null, null, null);
		
    	mobileProvisionLink.setText(Html.fromHtml(getString(R.string.str_agree_agreement)));
    	authCodeButton.setText(Html.fromHtml(getString(R.string.str_get_auth_code)));
    	emailProvisionLink.setText(Html.fromHtml(getString(R.string.str_agree_agreement)));
    	
    	emailEdit.setHint(R.string.str_email);
    	emailEdit.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS | InputType.TYPE_CLASS_TEXT);
    	
    	// A right padding of 60dp on the four fields that carry a clear button leaves room for
    	// that button; setInputState reapplies the same values after swapping backgrounds.
    	int bothSidePadding = getResources().getDimensionPixelSize(R.dimen.global_px15dp);
		int rightSizePadding = getResources().getDimensionPixelSize(R.dimen.global_px60dp);
    	mobileEdit.setPadding(bothSidePadding, bothSidePadding, rightSizePadding, 0);
    	authCodeEdit.setPadding(bothSidePadding, bothSidePadding, bothSidePadding, 0);
    	mobilePasswordEdit.setPadding(bothSidePadding, bothSidePadding, rightSizePadding, 0);
    	emailEdit.setPadding(bothSidePadding, bothSidePadding, rightSizePadding, 0);
    	emailPasswordEdit.setPadding(bothSidePadding, bothSidePadding, rightSizePadding, 0);
    	emailAuthCodeEdit.setPadding(bothSidePadding, bothSidePadding, bothSidePadding, 0);
    	
		pagerAdapter = new RegisterPagerAdapter();
		viewPager.setAdapter(pagerAdapter);
		// Page 0 is shown first, so the button that would switch to it starts disabled; the
		// listener keeps both switch buttons, registerType and the captcha in step with the
		// selected page.
		switchToMobileButton.setEnabled(false);
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			@Override
			public void onPageSelected(int arg0) {
				if(arg0 == 0) {
					switchToMobileButton.setEnabled(false);
					switchToEmailButton.setEnabled(true);
					registerType = 2;
				} else if(arg0 == 1) {
					switchToMobileButton.setEnabled(true);
					switchToEmailButton.setEnabled(false);
					registerType = 1;
					// Entering the email page draws a fresh captcha, which also sets
					// validationCode before checkEmailStep compares against it.
					refreshValidateCode();
				}
			}
			
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {}
			
			@Override
			public void onPageScrollStateChanged(int arg0) {}
		});
		
		// Extras are read only when present, so otherwise openType stays 0 and openId and state
		// stay null.
		if(getIntent().hasExtra("openType")) {
			openType = getIntent().getIntExtra("openType", 0);
		}
		if(getIntent().hasExtra("openId")) {
			openId = getIntent().getStringExtra("openId");
		}
		if(getIntent().hasExtra("state")) {
			state = getIntent().getStringExtra("state");
		}
		if(getIntent().hasExtra("jyData")) {
			loginData = getIntent().getParcelableExtra("jyData");
			// Only values that already pass the same checks the validation methods apply are
			// prefilled, so an invalid stored email or number leaves its field empty.
			if(loginData.email != null && !CommonUtils.isEmpty(loginData.email) && CommonUtils.isValidEmail(loginData.email)) {
				emailEdit.setText(loginData.email);
			}
			if(loginData.mobile != null && !CommonUtils.isEmpty(loginData.mobile) && CommonUtils.isMobileNumber(loginData.mobile)) {
				mobileEdit.setText(loginData.mobile);
			}
		}
		
		// With an openType above zero and a non-empty openId, the header's right button and both
		// welcome texts are shown, and that button leads to requestPreventCall.
		if(openType > 0 && !CommonUtils.isEmpty(openId)) {
			headerRightButton.setText(R.string.str_use_exist_account);
			headerRightButton.setVisibility(View.VISIBLE);
			headerRightButton.setOnClickListener(this);
			emailWelcomeText.setVisibility(View.VISIBLE);
	    	mobileWelcomeText.setVisibility(View.VISIBLE);
		}

		// All six fields share this activity as their text watcher, so onTextChanged can recompute
		// the clear buttons and Next buttons after any edit.
		mobileEdit.addTextChangedListener(this);
		mobilePasswordEdit.addTextChangedListener(this);
		emailEdit.addTextChangedListener(this);
		emailPasswordEdit.addTextChangedListener(this);
		authCodeEdit.addTextChangedListener(this);
		emailAuthCodeEdit.addTextChangedListener(this);
		
		headerBackButton.setOnClickListener(this);
		switchToEmailButton.setOnClickListener(this);
		switchToMobileButton.setOnClickListener(this);
		authCodeButton.setOnClickListener(this);
		mobileClearButton.setOnClickListener(this);
		mobilePasswordClearButton.setOnClickListener(this);
		mobileProvisionLink.setOnClickListener(this);
		mobileNextButton.setOnClickListener(this);
		
		emailClearButton.setOnClickListener(this);
		emailPasswordClearButton.setOnClickListener(this);
		emailProvisionLink.setOnClickListener(this);
		emailNextButton.setOnClickListener(this);
		validateImage.setOnClickListener(this);
		
		mobileEdit.setOnFocusChangeListener(this);
		mobilePasswordEdit.setOnFocusChangeListener(this);
		emailEdit.setOnFocusChangeListener(this);
		emailPasswordEdit.setOnFocusChangeListener(this);
		
		AgentApplication ag = (AgentApplication) mContext.getApplicationContext();
		ag.addOtherActivity(this);
		// The switch-to-email button is hidden, which leaves swiping as the way to reach the email
		// page.
		switchToEmailButton.setVisibility(View.GONE);
	}

	@Override
    protected void onResume() {
    	super.onResume();
    	// Returning to the email page clears the typed captcha and draws a new one, so a code
    	// typed before leaving no longer matches validationCode.
    	if(registerType == 1) {
    		emailAuthCodeEdit.setText("");
    		refreshValidateCode();
    	}
    	// Reports a registration step to the user store on every resume, including the first one
    	// after onCreate.
    	ServiceLocator.getInstance(getApplicationContext()).getUserStore().registerStep("200417", null);
    }
	
	/**
	 * A state of 0 marks a field as wrong: the field takes focus and gets the error background. A
	 * state of 1 restores the normal background, and any other value changes nothing. Padding is
	 * set again afterwards because setting a background resource replaces the view's padding with
	 * the drawable's.
	 */
	private void setInputState(EditText et, int state) {
		int bothSidePadding = getResources().getDimensionPixelSize(R.dimen.global_px15dp);
		int rightPadding = (et == mobileEdit || et == mobilePasswordEdit || et == emailEdit || et == emailPasswordEdit)
				? getResources().getDimensionPixelSize(R.dimen.global_px60dp) : bothSidePadding;
		switch (state) {
		case 0:
			//error
			et.requestFocus();
			et.setBackgroundResource(R.drawable.edittext_error_bg);
			et.setPadding(bothSidePadding, bothSidePadding, rightPadding, 0);
			break;
		case 1:
			//common
			et.setBackgroundResource(R.drawable.edittext_bg);
			et.setPadding(bothSidePadding, bothSidePadding, rightPadding, 0);
			break;
		
		default:
			break;
		}
	}

	/**
	 * Single click dispatcher for the buttons registered in onCreate, keyed by view id; an id not
	 * listed falls through with no effect.
	 */
	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.header_btn_left:
			goBack();
			break;
		case R.id.header_right_btn:
			requestPreventCall();
			break;
		case R.id.registerButtonEmail:
			viewPager.setCurrentItem(1, true);
			break;
		case R.id.registerButtonMobile:
			viewPager.setCurrentItem(0, true);
			break;
		// The auth-code button first asks the server whether the number can be used; only a
		// retcode of 1 in handler case 5 goes on to sendMobileCode.
		case R.id.getAuthCodeButton:
			checkMobileNumber();
			break;
		case R.id.regMobileDel:
			mobileEdit.requestFocus();
			mobileEdit.setText("");
			break;
		case R.id.regPasswordDel:
			mobilePasswordEdit.requestFocus();
			mobilePasswordEdit.setText("");
			break;
		case R.id.regProvisionTxt:
			Intent intent = new Intent(mContext, Provision.class);
    		startActivity(intent);
    		this.setActivityInAnimation();
			break;
		case R.id.registerButtonMobileNext:
			verifyMobileStep();
			break;
		case R.id.registerButtonEmailNext:
			checkEmailStep();
			break;
		case R.id.regEmailDel:
			emailEdit.requestFocus();
			emailEdit.setText("");
			break;
		case R.id.regEmailPasswordDel:
			emailPasswordEdit.requestFocus();
			emailPasswordEdit.setText("");
			break;
		case R.id.regEmailProvisionTxt:
			Intent intentEmail = new Intent(mContext, Provision.class);
    		startActivity(intentEmail);
    		this.setActivityInAnimation();
			break;
		case R.id.ivEmailAuthCodeShow:
			refreshValidateCode();
			break;
		}
	}
	
	private void goBack() {
		// When the screen was launched with from set to guide, GuideNew is started before this
		// screen finishes, so Back leads there.
		if(this.getIntent().hasExtra("from") && this.getIntent().getStringExtra("from").equals("guide")) {
			Intent intentGuide = new Intent(mContext, Guide.class);
			Intent intent = new Intent(mContext, GuideNew.class);
			this.startActivity(intent);
		}
		finish(true);
	}
	
	/**
	 * Opens the existing-account login with whichever of openType, openId and state are set, then
	 * finishes this screen so it does not stay on the back stack.
	 */
	private void goToLoginHaveAccount() {
		Intent intent = new Intent(this, LoginHaveAccount.class);
		intent.putExtra("type", "haveAccount");
		if(openType > 0) {
			intent.putExtra("openType", openType);
		}
		if(openId != null && !CommonUtils.isEmpty(openId)) {
			intent.putExtra("openId", openId);
		}
		if(state != null && !CommonUtils.isEmpty(state)) {
			intent.putExtra("state", state);
		}
		this.startActivity(intent);
		this.finish();
		this.setActivityInAnimation();
	}
	
	/**
	 * Ticks once per second after a one-second delay on the Timer's own thread, and hands each
	 * tick to the handler so the button is changed on the handler's thread. Example: from 60, the
	 * first tick leaves 59 and sends message 4, which shows 59; the sixtieth tick reaches 0 and
	 * sends message 3, which restores the button and calls stopCountdown.
	 */
	private void startCountdown() {
		if(timer == null) {
			timer = new Timer();
		}
		if(countdownTask == null) {
			countdownTask = new TimerTask() {

				@Override
				public void run() {
					countdown--;
					if(countdown  <= 0){
						handler.sendEmptyMessage(3);
					}else {
						handler.sendEmptyMessage(4);
					}
				}
				
			};
		}
		timer.schedule(countdownTask, 1000,1000);
	}
	
	/**
	 * Resets countdown to 60 and discards both timer objects; a cancelled java.util.Timer cannot
	 * schedule again, so startCountdown has to create new ones.
	 */
	private void stopCountdown() {
		countdown = 60;
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		if (countdownTask != null) {
			countdownTask.cancel();
			countdownTask = null;
		}
	}
	
	/**
	 * Asks the server for a state value on the existing-account path; the reply is handled inside
	 * onReponse itself rather than through the handler.
	 */
	public synchronized void requestPreventCall(){
		StringBuilder url = new StringBuilder();
		url.append("mod=login&func=doPrevetCall");

		String[] urls = new String[] { "cmiajax/?", url.toString() };
		this.preventCallRequest = httpService.sendRequestWithParams(this, urls, null, "REQUEST_TYPE_DATA", "SERVER_TYPE_NORMAL");
	}
	
	/**
	 * getValidataAndSetImage draws a new image and returns its text, which becomes the expected
	 * captcha; the typed code is cleared because it belonged to the old image.
	 */
	public void refreshValidateCode() {
		validationCode = validateImage.getValidataAndSetImage();
		validateImage.setVisibility(View.VISIBLE);
		emailAuthCodeEdit.setText("");
	}
	
	/**
	 * The checks run in order and stop at the first failure: address empty or invalid, password
	 * length outside 6 to 20, a space in the password, captcha mismatch, agreement unchecked.
	 * Example: a 5-character password sets errId 2 and highlights the password field, while an
	 * unchecked agreement leaves errId at 0, so only the toast appears.
	 */
	public synchronized void checkEmailStep() {
		username = emailEdit.getText().toString().trim();
		password = emailPasswordEdit.getText().toString();
		// Lower-casing both sides makes the captcha case-insensitive, so typing abc3 matches an
		// image text of ABC3.
		String wCode = emailAuthCodeEdit.getText().toString().trim().toLowerCase();
		String errMsg = "";
		int errId = 0;
		if(CommonUtils.isEmpty(username) || !CommonUtils.isValidEmail(username)) {
			errMsg = getString(R.string.str_email_wrong);
			errId = 1;
		} else if(CommonUtils.isEmpty(password) || password.length() < 6 || password.length() > 20) {
			errMsg = getString(R.string.str_password_need_6_20);
			errId = 2;
		}  else if(password.indexOf(" ")>-1) {
			errMsg = getString(R.string.str_password_can_not_include_space);
			errId = 2;
		} else if(!wCode.equals(validationCode.toLowerCase())) {
			errMsg = getString(R.string.str_please_input_real_auth_code);
			errId = 3;
		} else if(!emailProvisionCheck.isChecked()) {
			errMsg = getString(R.string.str_please_read_agreement);
		}
		
		// All three fields are reset first, so a highlight left by an earlier attempt disappears
		// before the new one is set.
		setInputState(emailEdit, 1);
		setInputState(emailPasswordEdit, 1);
		setInputState(emailAuthCodeEdit, 1);
		if(!CommonUtils.isEmpty(errMsg)) {
			switch (errId) {
			case 1:
				setInputState(emailEdit, 0);
				break;
			case 2:
				setInputState(emailPasswordEdit, 0);
				break;
			case 3:
				setInputState(emailAuthCodeEdit, 0);
				break;
			
			default:
				break;
			}
			CommonUtils.showToast(mContext, errMsg);
		} else {
			// The address goes to the server only after every local check passes; the loading
			// dialog stays open until handler case 7 deals with the reply.
			StringBuilder url = new StringBuilder();
			url.append("mod=register&func=check_email&email=")
				.append(username);
			String[] urls = new String[] { "cmiajax/?", url.toString() };
			this.checkEmailRequest = httpService.sendRequestWithParams(this, urls, null, "REQUEST_TYPE_DATA", "SERVER_TYPE_NORMAL");
			showDialog(2);
		}
	}
	
	/**
	 * Checks the number locally and, if it looks like a mobile number, asks the server to check
	 * it; the dialog shown here stays open through sendMobileCode until handler case 1 closes it.
	 */
	public synchronized void checkMobileNumber() {
		username = mobileEdit.getText().toString();
		if(CommonUtils.isEmpty(username) || !CommonUtils.isMobileNumber(username)) {
			setInputState(mobileEdit, 0);
			CommonUtils.showToast(mContext, getString(R.string.str_phone_number_wrong));
		} else {
			setInputState(mobileEdit, 1);
			StringBuilder url = new StringBuilder();
			url.append("mod=register&func=check_mobile&mobile=")
				.append(username);
			String[] urls = new String[] { "cmiajax/?", url.toString() };
			this.checkMobileRequest = httpService.sendRequestWithParams(this, urls, null, "REQUEST_TYPE_DATA", "SERVER_TYPE_NORMAL");
			showDialog(2);
		}
	}
	
	/**
	 * Called from handler case 5 once the server has accepted the number; it moves focus to the
	 * code field and requests the SMS, whose result arrives as handler message 1.
	 */
	public synchronized void sendMobileCode() {
		username = mobileEdit.getText().toString();
		if(CommonUtils.isEmpty(username) || !CommonUtils.isMobileNumber(username)) {
			setInputState(mobileEdit, 0);
			CommonUtils.showToast(mContext, getString(R.string.str_phone_number_wrong));
		} else {
			setInputState(mobileEdit, 1);
			authCodeEdit.requestFocus();
			StringBuilder url = new StringBuilder();
			url.append("mod=register&func=sendMobileCode&mobile=")
				.append(username);
			String[] urls = new String[] { "cmiajax/?", url.toString() };
			this.sendMobileCodeRequest = httpService.sendRequestWithParams(this, urls, null, "REQUEST_TYPE_DATA", "SERVER_TYPE_NORMAL");
		}
	}
	
	/**
	 * Uses the same first-failure order as checkEmailStep, but the SMS code only has to be
	 * non-empty here. The server checks its value through check_mobilecode, and a retcode of 1 in
	 * handler case 6 opens the detail screen.
	 */
	public synchronized void verifyMobileStep() {
		username = mobileEdit.getText().toString();
		authCode = authCodeEdit.getText().toString();
		password = mobilePasswordEdit.getText().toString();
		String errorMsg = "";
		int errId = 0;
		if(CommonUtils.isEmpty(username) || !CommonUtils.isMobileNumber(username)) {
			errorMsg = getString(R.string.str_phone_number_wrong);
			errId = 1;
		} else if(CommonUtils.isEmpty(authCode)) {
			errorMsg = getString(R.string.str_please_input_real_auth_code);
			errId = 2;
		} else if(CommonUtils.isEmpty(password) || password.length() < 6 || password.length() > 20) {
			errorMsg = getString(R.string.str_password_need_6_20);
			errId = 3;
		} else if(password.indexOf(" ")>-1) {
			errorMsg = getString(R.string.str_password_can_not_include_space);
			errId = 3;
		} else if(!mobileProvisionCheck.isChecked()) {
			errorMsg = getString(R.string.str_please_read_agreement);
		}
		setInputState(mobileEdit, 1);
		setInputState(authCodeEdit, 1);
		setInputState(mobilePasswordEdit, 1);
		if(!CommonUtils.isEmpty(errorMsg)) {
			switch (errId) {
			case 1:
				setInputState(mobileEdit, 0);
				break;
			case 2:
				setInputState(authCodeEdit, 0);
				break;
			case 3:
				setInputState(mobilePasswordEdit, 0);
				break;
			
			default:
				break;
			}
			CommonUtils.showToast(mContext, errorMsg);
			dismissMyDialog(2);
		}else {
			StringBuilder url = new StringBuilder();
			url.append("mod=register&func=check_mobilecode&mobile=")
				.append(username)
				.append("&mobile_code=")
				.append(authCode);
			String[] urls = new String[] { "cmiajax/?", url.toString() };
			this.checkMobileCodeRequest = httpService.sendRequestWithParams(this, urls, null, "REQUEST_TYPE_DATA", "SERVER_TYPE_NORMAL");
			showDialog(2);
		}
	}
	
	/**
	 * Copies the entered username into loginData as email or mobile according to registerType,
	 * then forwards everything to RegisterDetail. This screen is not finished, so it stays beneath
	 * the detail screen.
	 */
	public void goToRegisterDetail() {
		Intent intent = new Intent(mContext, RegisterDetail.class);
		if(loginData != null && username != null && !CommonUtils.isEmpty(username)) {
			if(registerType == 1) {
				loginData.email = username;
			} else if(registerType == 2) {
				loginData.mobile = username;
			}
		}
		intent.putExtra("regType", registerType);
		intent.putExtra("username", username);
		intent.putExtra("password", password);
		intent.putExtra("authCode", authCode);
		intent.putExtra("openType", openType);
		intent.putExtra("openId", openId);
		intent.putExtra("jyData", loginData);
		intent.putExtra("state", state);
		intent.putExtra("from", "register");
		startActivity(intent);
		this.setActivityInAnimation();
		dismissMyDialog(-1);
	}
	
	/**
	 * Runs on the thread that created the activity. Message codes 1, 5, 6 and 7 carry the reply
	 * text of the matching request, 3 and 4 come from the countdown, 2 carries a text to show, and
	 * 403 reports a connection error. optInt returns 0 when retcode is missing, and no branch
	 * treats 0 as success.
	 */
	public Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			int retcode = 0;
			String str = "";
			switch(msg.what) {
			case 1:
				//发送短信的结果
				Register.this.dismissMyDialog(-1);
				try {
					str = msg.obj.toString();
					Logger.warn("devuser-test", "register-str:" + str);
				    JSONObject result = new JSONObject(str);
				    retcode = result.optInt("retcode");
				    // On success the button is disabled and the countdown starts; message 3
				    // enables the button again sixty seconds later.
				    if(retcode == 1) {
						authCodeButton.setText(R.string.str_60s_get_again);
						authCodeButton.setEnabled(false);
						CommonUtils.showToast(mContext, getString(R.string.str_auth_code_msg_sent));
						startCountdown();
				    }else if(retcode == -1){
						// On -1 the button is disabled but no countdown is started to enable it
						// again.
						CommonUtils.showToast(mContext, getString(R.string.str_send_3_one_day_1));
						authCodeButton.setEnabled(false);
				    }else if(retcode == -2){
						CommonUtils.showToast(mContext, getString(R.string.str_had_send_lot_of_auth_code));
				    } else {
				    	CommonUtils.showToast(mContext, getString(R.string.str_send_auth_code_failed));
				    }
				} catch (Exception e) {
					e.printStackTrace();
					CommonUtils.showToast(mContext, getString(R.string.str_send_auth_code_failed));
				}
				break;
			case 2:
				//出错
				CommonUtils.showToast(mContext, msg.obj.toString());
				break;
			case 3:
				//结束
				authCodeButton.setText(Html.fromHtml(getString(R.string.str_get_auth_code)));
				authCodeButton.setEnabled(true);
				stopCountdown();
				break;
			// countdown already holds the decremented value, so the label shows the seconds left
			// followed by the suffix text.
			case 4:
				//更新倒计时
				authCodeButton.setText(countdown + getString(R.string.str_s_get_again));
				break;
			case 5:
				//验证手机号
				try {
					String errorMsg = "";
					str = msg.obj.toString();
					JSONObject result = new JSONObject(str);
					retcode = result.optInt("retcode");
				    // Only a retcode of 1 moves on to sending the code and leaves the dialog open;
				    // any other value closes it, with a toast for -1 and -2.
				    switch (retcode) {
					case 1:
						setInputState(mobileEdit, 1);
						sendMobileCode();
						break;
					case -1:
						setInputState(mobileEdit, 0);
						errorMsg = getString(R.string.str_phone_number_wrong);
						break;
					case -2:
						setInputState(mobileEdit, 0);
						errorMsg = getString(R.string.str_phone_number_exist);
						break;
					default:
						break;
					}
				    if(retcode!=1) {
				    	if(errorMsg.length() > 0) {
				    		CommonUtils.showToast(mContext, errorMsg);
				    	}
				    	dismissMyDialog(-1);
				    }
				} catch (Exception e) {
					e.printStackTrace();
					dismissMyDialog(-1);
					setInputState(mobileEdit, 0);
					CommonUtils.showToast(mContext, getString(R.string.str_validation_phone_fialed));
				}
				break;
			// errorMsg is declared at switch scope, so case 7 can reassign it without declaring it
			// again; wrapping this case in its own braces would break case 7.
			case 6:
				//验证验证码
				String errorMsg = "";
				try {
					str = msg.obj.toString();
					JSONObject result = new JSONObject(str);
					retcode = result.optInt("retcode");
				    switch (retcode) {
					case 1:
						setInputState(authCodeEdit, 1);
						break;
					case -1:
						setInputState(authCodeEdit, 0);
						errorMsg = getString(R.string.str_please_input_real_auth_code);
						break;
					case -2:
						setInputState(authCodeEdit, 0);
						errorMsg = getString(R.string.str_auth_code_overdue);
						break;
					case -3:
						errorMsg = getString(R.string.str_input_wrong);
						break;
					default:
						break;
					}
				} catch (Exception e) {
					errorMsg = getString(R.string.str_input_wrong);
					e.printStackTrace();
				}
			    // A parse failure leaves retcode at 0, so it falls to the error branch with the
			    // generic input message.
			    if(retcode==1) {
					goToRegisterDetail();
			    } else {
			    	CommonUtils.showToast(mContext, errorMsg);
			    	Register.this.dismissMyDialog(-1);
			    }
				break;
			case 7:
				//验证邮箱
			    errorMsg = "";
				try {
					str = msg.obj.toString();
					JSONObject result = new JSONObject(str);
					retcode = result.optInt("retcode");
				    switch (retcode) {
					case 1:
						break;
					case -1:
						errorMsg = getString(R.string.str_email_wrong);
						setInputState(emailEdit, 0);
						break;
					case -2:
						errorMsg = getString(R.string.str_email_used);
						setInputState(emailEdit, 0);
						break;
					// An unknown retcode gets a generic failure message, while a parse failure
					// below reports a network problem; in both cases the email field is
					// highlighted.
					default:
						errorMsg = getString(R.string.str_validation_email_failed_1);
						setInputState(emailEdit, 0);
						break;
					}
				} catch (Exception e) {
					errorMsg = getString(R.string.str_check_email_failed_check_network);
					setInputState(emailEdit, 0);
					e.printStackTrace();
				}
				if(retcode == 1) {
					goToRegisterDetail();
				} else {
					CommonUtils.showToast(mContext, errorMsg);
					Register.this.dismissMyDialog(-1);
				}
				break;
			// Posted by onEvent on a connection error; closing the loading dialog lets the user
			// try again.
			case 403:
				//connection error
				CommonUtils.showToast(mContext, getString(R.string.network_error_str));
				Register.this.dismissMyDialog(-1);
				break;
			default:
				break;
			}
		}
	};
    
	/**
	 * Reads the whole reply into a string, finds the stored handle it belongs to, cancels that
	 * request and posts the text to the handler under the matching code. Only the prevent-call
	 * reply is handled here directly, and it acts only on a retcode of 1: the returned data
	 * becomes the new state and LoginHaveAccount opens.
	 */
	@Override
	public synchronized void onReponse(Object tmpNormalServerHandler, InputStream srcData)
			throws IOException {
		// new String decodes the bytes with the platform default charset.
		String str = new String(CommonUtils.readBytes(srcData));
		if (tmpNormalServerHandler.equals(sendMobileCodeRequest)) {
			httpService.cancelRequest(tmpNormalServerHandler);
			Message msg = handler.obtainMessage();
			msg.what = 1;
			msg.obj = str;
			handler.sendMessage(msg);
		} else if (tmpNormalServerHandler.equals(checkMobileRequest)) {
			httpService.cancelRequest(tmpNormalServerHandler);
			Message msg = handler.obtainMessage();
			msg.what = 5;
			msg.obj = str;
			handler.sendMessage(msg);
		} else if (tmpNormalServerHandler.equals(checkMobileCodeRequest)) {
			httpService.cancelRequest(tmpNormalServerHandler);
			Message msg = handler.obtainMessage();
			msg.what = 6;
			msg.obj = str;
			handler.sendMessage(msg);
		} else if (tmpNormalServerHandler.equals(checkEmailRequest)) {
			httpService.cancelRequest(tmpNormalServerHandler);
			Message msg = handler.obtainMessage();
			msg.what = 7;
			msg.obj = str;
			handler.sendMessage(msg);
		} else if (tmpNormalServerHandler.equals(preventCallRequest)) {
			httpService.cancelRequest(tmpNormalServerHandler);
			Register.this.dismissMyDialog(-1);
			int retcode = 0;
			try {
				Logger.warn("devuser-test", "register-获取state-str:" + str);
				JSONObject result = new JSONObject(str);
				retcode = result.optInt("retcode");
			    if(retcode == 1) {
			    	state = result.optString("data");
			    	goToLoginHaveAccount();
			    }
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onFileDownloaded(Object arg0, InputStream arg1)
			throws IOException {
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
		
	}

	/**
	 * Shared by all six fields. Each clear button is shown only while its field has focus and
	 * holds text, and the active page's Next button is enabled only when username, password and
	 * code are all non-empty. The locals shadow the fields of the same names, so typing never
	 * changes what goToRegisterDetail sends.
	 */
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		if(emailEdit.hasFocus()) {
			String emailTxt = emailEdit.getText().toString();
			if(emailTxt.length()>0) {
				emailClearButton.setVisibility(View.VISIBLE);
			} else {
				emailClearButton.setVisibility(View.GONE);
			}
		} else {
			emailClearButton.setVisibility(View.GONE);
		}
		
		if(emailPasswordEdit.hasFocus()) {
			String emailPwdTxt = emailPasswordEdit.getText().toString();
			if(emailPwdTxt.length()>0) {
				emailPasswordClearButton.setVisibility(View.VISIBLE);
			} else {
				emailPasswordClearButton.setVisibility(View.GONE);
			}
		} else {
			emailPasswordClearButton.setVisibility(View.GONE);
		}
		
		if(mobileEdit.hasFocus()) {
			String mobileTxt = mobileEdit.getText().toString();
			if(mobileTxt.length()>0) {
				mobileClearButton.setVisibility(View.VISIBLE);
			} else {
				mobileClearButton.setVisibility(View.GONE);
			}
		} else {
			mobileClearButton.setVisibility(View.GONE);
		}
		
		if(mobilePasswordEdit.hasFocus()) {
			String mobilePwdTxt = mobilePasswordEdit.getText().toString();
			if(mobilePwdTxt.length()>0) {
				mobilePasswordClearButton.setVisibility(View.VISIBLE);
			} else {
				mobilePasswordClearButton.setVisibility(View.GONE);
			}
		} else {
			mobilePasswordClearButton.setVisibility(View.GONE);
		}
		
		String username = "";
		String authCode = "";
		String password = "";
		if(registerType == 1) {
			username = emailEdit.getText().toString().trim();
			password = emailPasswordEdit.getText().toString();
			authCode = emailAuthCodeEdit.getText().toString().trim();
			// Username and code are trimmed but the password is not, so a password made only of
			// spaces still enables Next; checkEmailStep then rejects it.
			if(username.length()>0 && password.length()>0 && authCode.length()>0) {
				emailNextButton.setEnabled(true);
			} else {
				emailNextButton.setEnabled(false);
			}
		} else if(registerType == 2) {
			username = mobileEdit.getText().toString().trim();
			authCode = authCodeEdit.getText().toString().trim();
			password = mobilePasswordEdit.getText().toString();
			if(username.length()>0 && password.length()>0 && authCode.length()>0) {
				mobileNextButton.setEnabled(true);
			} else {
				mobileNextButton.setEnabled(false);
			}
		}
	}

	@Override
	public void afterTextChanged(Editable s) {
	}
    
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    // The Back key goes through goBack so the guide return applies, and it returns true so the
	    // default key handling does not also run.
	    if (keyCode == KeyEvent.KEYCODE_BACK) {
	    	goBack();
	        return true;
	    }
	    return super.onKeyDown(keyCode, event);
	}

	/**
	 * Mirrors the focus half of onTextChanged: a field's clear button appears on focus only if the
	 * field already holds text, and hides when focus leaves.
	 */
	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		
		if(v.getId() == R.id.regMobile) {
			String mobileTxt = mobileEdit.getText().toString();
			if(hasFocus && !CommonUtils.isEmpty(mobileTxt)) {
				mobileClearButton.setVisibility(View.VISIBLE);
			} else {
				mobileClearButton.setVisibility(View.GONE);
			}
		}
		
		if(v.getId() == R.id.regPassword) {
			String mobilePwdTxt = mobilePasswordEdit.getText().toString();
			if(hasFocus && !CommonUtils.isEmpty(mobilePwdTxt)) {
				mobilePasswordClearButton.setVisibility(View.VISIBLE);
			} else {
				mobilePasswordClearButton.setVisibility(View.GONE);
			}
		}
		
		if(v.getId() == R.id.regEmail) {
			String emailTxt = emailEdit.getText().toString();
			if(hasFocus && !CommonUtils.isEmpty(emailTxt)) {
				emailClearButton.setVisibility(View.VISIBLE);
			} else {
				emailClearButton.setVisibility(View.GONE);
			}
		}
		
		if(v.getId() == R.id.regEmailPassword) {
			String emailPwdTxt = emailPasswordEdit.getText().toString();
			if(hasFocus && !CommonUtils.isEmpty(emailPwdTxt)) {
				emailPasswordClearButton.setVisibility(View.VISIBLE);
			} else {
				emailPasswordClearButton.setVisibility(View.GONE);
			}
		}
		
	}
	
	@Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
		// Asks the pager's ancestors not to intercept this touch; it is sent again on every event
		// because a ViewGroup clears this flag when a new gesture starts.
		viewPager.requestDisallowInterceptTouchEvent(true);
        return super.dispatchTouchEvent(ev);
    }
	
	/**
	 * Passes the connection-error event to the handler, so the toast and the dialog dismissal
	 * happen on the handler's thread.
	 */
	@Override
	public void onEvent(Object sender, String eventId) {
		super.onEvent(sender, eventId);
		if (eventId.equals("com.galtaza.http.ConnectionError")) {
			handler.sendEmptyMessage(403);
		}
	}
	
	/**
	 * Serves the two prebuilt pages. instantiateItem adds the stored view and returns it as the
	 * page key, which lets isViewFromObject compare by identity. destroyItem removes the view
	 * again so it can be added later.
	 */
	private class RegisterPagerAdapter extends PagerAdapter{

		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView(pageViews.get(position));
		}

		@Override
		public void finishUpdate(View view) {
		}

		@Override
		public int getCount() {
			return pageViews.size();
		}

		@Override
		public Object instantiateItem(View containter, int position) {
			((ViewPager)containter).addView(pageViews.get(position));
			return pageViews.get(position);
		}

		@Override
		public boolean isViewFromObject(View view, Object arg1) {
			return view==arg1;
		}

		@Override
		public void restoreState(Parcelable view, ClassLoader loader) {
		}
		
		/**
		 * Returning null means the adapter saves no state for the pager to restore.
		 */
		@Override
		public Parcelable saveState() {
			return null;
		}
		
		@Override
		public void startUpdate(View view) {
		}
		
	}
	
}
