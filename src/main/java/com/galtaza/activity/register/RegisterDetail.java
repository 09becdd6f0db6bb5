/*
 * Runs the second step of account registration: it collects profile fields, an optional avatar and
 * any third-party login data, then creates the account and signs the user in. onCreate fills
 * registerData from intent extras and from a JYLoginDataCell when one is passed, and falls back to
 * a stored GPS location for the area. Each profile row opens ScrollPicker, and onActivityResult
 * copies the chosen value into registerData and the matching TextView. validateAndRegister gates
 * doRegister, and onReponse chains the server calls: a register result leads to loadUserInfo,
 * which leads to an account bind or straight to finishRegister. The Object handles returned by
 * httpService are kept in fields so each response can be matched to the request that produced it.
 */
package com.galtaza.activity.register;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galtaza.R;
import com.galtaza.activity.AgentApplication;
import com.galtaza.activity.BaseActivity;
import com.galtaza.activity.commen.ClipPhoto;
import com.galtaza.activity.commen.ScrollPicker;
import com.galtaza.activity.homepage.IntroduceEdit;
import com.galtaza.activity.login.JYLoginDataCell;
import com.galtaza.log.Logger;
import com.galtaza.service.ServiceLocator;
import com.galtaza.service.callback.ResponseCallback;
import com.galtaza.service.file.StorageUtils;
import com.galtaza.util.Base64Utils;
import com.galtaza.service.callback.HttpConnection;
import com.galtaza.util.CommonUtils;
import com.galtaza.util.FileNameUtil;
import com.galtaza.util.LocationLookup;
import com.galtaza.util.OptionLookup;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * Acts as the click listener for every row and button on the screen, and as the HTTP callback for
 * all six requests it sends. Responses are told apart only by comparing the response id with the
 * stored request handles.
 */
public class RegisterDetail extends BaseActivity implements View.OnClickListener, ResponseCallback {

	/**
	 * The header button does two jobs: it shows the step label set in onCreate and finishes the
	 * screen when tapped.
	 */
	private Button headerLeftButton;
	/**
	 * 头像
	 */
	private ImageView avatarView;
	/**
	 * 昵称
	 */
	private TextView nicknameView;
	/**
	 * 性别
	 */
	private RelativeLayout sexLayout;
	private TextView sexView;
	/**
	 * 生日
	 */
	private RelativeLayout birthdayLayout;
	private TextView birthdayView;
	/**
	 * 身高
	 */
	private RelativeLayout heightLayout;
	private TextView heightView;
	/**
	 * 所在地
	 */
	private RelativeLayout locationLayout;
	private TextView locationView;
	/**
	 * 婚姻状况
	 */
	private RelativeLayout marriageLayout;
	private TextView marriageView;
	/**
	 * 学历
	 */
	private RelativeLayout educationLayout;
	private TextView educationView;
	/**
	 * 收入
	 */
	private RelativeLayout salaryLayout;
	private TextView salaryView;
	private Button completeButton;
	/**
	 * 修改昵称
	 */
	private RelativeLayout nicknameLayout;
	
	/**
	 * 注册方式(1邮箱,2手机)
	 */
	private int  regType=2;
	
	/**
	 * 注册接口请求请求
	 */
	private Object registerRequest;
	
	/**
	 * 注册详细信息
	 */
	private final RegisterDataCell registerData=new RegisterDataCell();
	
	/**
	 * 生日，身高，婚姻状况等选择分发事件对应的ID
	 */
	private final int REQUEST_SCROLL_PICKER=101;


	/**
	 * 从相机拍摄照片对应的requestCode
	 */
	private final int REQUEST_CAMERA=104;
	/**
	 * 打开相册对应的requestCode
	 */
	private final int REQUEST_GALLERY=105;
	/**
	 * 裁剪照片对应的requestCode
	 */
	private final int REQUEST_CLIP=106;
	
	/**
	 * 生日对应的resultCode
	 */
	private final int RESULT_BIRTHDAY=201;
	/**
	 * 身高对应的resultCode
	 */
	private final int RESULT_HEIGHT=204;
	/**
	 * 所在地对应的resultCode
	 */
	private final int RESULT_LOCATION=202;
	/**
	 * 婚姻状况对应的resultCode
	 */
	private final int RESULT_MARRIAGE=205;
	/**
	 * 学历对应的resultCode
	 */
	private final int RESULT_EDUCATION=206;
	/**
	 * 年收入对应的resultCode
	 */
	private final int RESULT_SALARY=207;
	/**
	 * 性别对应的resultCode
	 */
	private final int RESULT_SEX=211;
	
	/**
	 * Copies a gallery Uri into a local file for cropping. onCreate calls setActivity on it before
	 * any gallery result can need it.
	 */
	private final PhotoPicker photoPicker=new PhotoPicker();
	/**
	 * Only showAvatar sets this, after a successful crop. It decides whether the no-avatar confirm
	 * dialog appears, whether doRegister attaches the image, and whether uploadOriginalPhoto runs
	 * after the account is created.
	 */
	private boolean avatarSet=false;//是否设置头像
	/**
	 * 从系统取得授权码
	 */
	private String checkCode;
	/**
	 * 第三方登录带入的state参数
	 */
	private String state;
	/**
	 * 第三方登录返回的数据
	 */
	private JYLoginDataCell jyLoginData=null;

	/**
	 * Handle for the uploadOriginalPhoto request. Its response is only logged.
	 */
	private Object originalPhotoRequest;
	/**
	 * 注册来源
	 */
	private String fromSource;

	/**
	 * 防冒用该请求code
	 */
	private Object checkCodeRequest;
	
	/**
	 * Overwrites registerData with intent extras and third-party data before any listener is
	 * attached, so no picker can run against a half-filled object.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register_detail);
		mContext = this;
		headerLeftButton=(Button) findViewById(R.id.header_btn_left);
		avatarView=(ImageView) findViewById(R.id.register_iv_avatar);
		nicknameView=(TextView) findViewById(R.id.registerEtNickname);
		sexLayout=(RelativeLayout) findViewById(R.id.registerRlSex);
		sexView=(TextView)findViewById(R.id.register_tv_sex);
		birthdayLayout=(RelativeLayout) findViewById(R.id.register_rl_birthday);
		heightLayout=(RelativeLayout) findViewById(R.id.register_rl_height);
		locationLayout=(RelativeLayout) findViewById(R.id.register_rl_location);
		marriageLayout=(RelativeLayout) findViewById(R.id.register_rl_marriage);
		educationLayout=(RelativeLayout) findViewById(R.id.register_rl_education);
		salaryLayout=(RelativeLayout) findViewById(R.id.register_rl_salary);
		birthdayView=(TextView) findViewById(R.id.register_tv_birthday);
		heightView=(TextView) findViewById(R.id.register_tv_height);
		locationView=(TextView) findViewById(R.id.register_tv_location);
		marriageView=(TextView) findViewById(R.id.register_tv_marriage);
		educationView=(TextView) findViewById(R.id.register_tv_education);
		salaryView=(TextView) findViewById(R.id.register_tv_salary);
		completeButton=(Button) findViewById(R.id.registerButtonComplete);
		nicknameLayout=(RelativeLayout) findViewById(R.id.registerRlNickname);
		
		// Each extra is read only when present, so missing keys keep the field defaults, such as
		// regType 2 and the zero-valued registerData fields.
		if(getIntent().hasExtra("regType")){
			regType=getIntent().getIntExtra("regType", 2);
		}
		if(getIntent().hasExtra("username")){
			registerData.username=getIntent().getStringExtra("username");
		}
		if(getIntent().hasExtra("password")){
			registerData.password=getIntent().getStringExtra("password");
		}
		if(getIntent().hasExtra("authCode")){
			registerData.authCode=getIntent().getStringExtra("authCode");
		}
		if(getIntent().hasExtra("openType")){
			registerData.openType=getIntent().getIntExtra("openType", 0);
		}
		if(getIntent().hasExtra("openId")){
			registerData.openId=getIntent().getStringExtra("openId");
		}
		if(getIntent().hasExtra("state")){
			state=getIntent().getStringExtra("state");
		}
        if(getIntent().hasExtra("from")){
            fromSource = getIntent().getStringExtra("from");
        }
		// Becomes true only when the third-party data filled both a province and a city. In that
		// case loadDefaultLocation is skipped, so the GPS guess cannot overwrite them.
		boolean isSetJyLocation=false;
        /** 设置第三方带入的参数，用户用户填充 */
		if(getIntent().hasExtra("jyData")){
			jyLoginData=getIntent().getParcelableExtra("jyData");
			if(jyLoginData!=null){
				if(jyLoginData.nickname!=null && !CommonUtils.isEmpty(jyLoginData.nickname)){
					registerData.nickname=jyLoginData.nickname;
					nicknameView.setText(jyLoginData.nickname);
				}
				// Only 0 and 1 are accepted here, the same two values validateAndRegister allows.
				// Any other sex code leaves the field unset, so the user has to pick one.
				if(jyLoginData.sex==0 || jyLoginData.sex==1){
					registerData.sex=jyLoginData.sex;
					sexView.setText(OptionLookup.getSexLabelByCode(mContext, jyLoginData.sex));
					sexView.setTextColor(getResources().getColor(R.color.global_font_color2));
				}
				if(jyLoginData.height>0){
					registerData.height=jyLoginData.height;
					heightView.setText(jyLoginData.height+getString(R.string.str_cm));
					heightView.setTextColor(getResources().getColor(R.color.global_font_color2));
				}
				if(jyLoginData.marriage>0){
					registerData.marriage=jyLoginData.marriage;
					marriageView.setText(OptionLookup.getProfileMarriageLabel(mContext, jyLoginData.marriage));
					marriageView.setTextColor(getResources().getColor(R.color.global_font_color2));
				}
				if(jyLoginData.education>0){
					registerData.education=jyLoginData.education;
					educationView.setText(OptionLookup.getProfileEducationLabel(mContext, jyLoginData.education));
					educationView.setTextColor(getResources().getColor(R.color.global_font_color2));
				}
				if(jyLoginData.province>0 && jyLoginData.city>0){
					isSetJyLocation=true;
					fillLocation(jyLoginData.province, jyLoginData.city);
				}
				if(jyLoginData.salary>0){
					registerData.salary=jyLoginData.salary;
					salaryView.setText(OptionLookup.getIncomeLabel(mContext, jyLoginData.salary));
					salaryView.setTextColor(getResources().getColor(R.color.global_font_color2));
				}
				// For email registration the third-party email replaces the username even when it
				// is empty, and validateAndRegister then reports the missing username. For mobile
				// registration only a non-empty mobile number overrides the username extra.
				if(regType==1){
					registerData.username=jyLoginData.email;
				}else if(regType==2){
					if(jyLoginData.mobile!=null && !CommonUtils.isEmpty(jyLoginData.mobile)){
						registerData.username=jyLoginData.mobile;
					}
				}
				// A non-empty third-party openId forces openType to 3. After the user info loads,
				// the userInfoRequest branch of onReponse uses that value to send bindJiayuan
				// instead of bindOpenId.
				if(jyLoginData.openId!=null && !CommonUtils.isEmpty(jyLoginData.openId)){
					registerData.openId=jyLoginData.openId;
					registerData.openType=3;/** 3为嘉缘 */
				}
				if(jyLoginData.introduce!=null && !CommonUtils.isEmpty(jyLoginData.introduce)){
					registerData.introduce=jyLoginData.introduce;
				}
			}
		}
		
		headerLeftButton.setText("注册(2/2)");
		headerLeftButton.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.icn_back), null, null, null);

		// Must come before any gallery result is handled, because REQUEST_GALLERY calls
		// photoPicker.saveUriToFile.
		photoPicker.setActivity(this);
		if(!isSetJyLocation){
			loadDefaultLocation();
		}
		nicknameLayout.setOnClickListener(this);
		headerLeftButton.setOnClickListener(this);
		avatarView.setOnClickListener(this);
		sexLayout.setOnClickListener(this);
		birthdayLayout.setOnClickListener(this);
		heightLayout.setOnClickListener(this);
		locationLayout.setOnClickListener(this);
		marriageLayout.setOnClickListener(this);
		educationLayout.setOnClickListener(this);
		salaryLayout.setOnClickListener(this);
		completeButton.setOnClickListener(this);
		AgentApplication application=(AgentApplication)(mContext.getApplicationContext());
		application.addActivity(this);
		// A second step code is reported only when the caller passed from="register". The code on
		// the next line is reported on every entry.
		if(!CommonUtils.isEmpty(fromSource) && fromSource.equals("register")){
            ServiceLocator.getInstance(getApplicationContext()).getUserStore().registerStep("200418",null);
		}
        ServiceLocator.getInstance(getApplicationContext()).getUserStore().registerStep("200419",null);
		// Only email registration asks for a check code. The checkCodeRequest branch of onReponse
		// stores it, and doRegister sends it as validate_code.
		if(regType==1){
			requestCheckCode();
		}
	}
	
	/**
	 * 防冒用
	 */
	private synchronized void requestCheckCode(){
		// Builds the query mod=register&func=genCheckCode. It has no user input, so nothing needs
		// URL encoding.
		StringBuilder sb=new StringBuilder();
		sb.append("mod=");
		sb.append("register");
		sb.append("&func=");
		sb.append("genCheckCode");

        checkCodeRequest=httpService.sendRequestWithParams(this,new String[]{"cmiajax/?",sb.toString()},null, "REQUEST_TYPE_DATA", "SERVER_TYPE_NORMAL");
	}
	/**
	 * 根据ID自动填充所在省、市地址
	 * @param province_code
	 * @param city_code
	 */
	public void fillLocation(int province_code,int city_code){
		// Both codes must be positive, or nothing changes. The codes are turned into table indices
		// to look up display names, and the names are joined with no separator (for example, a
		// province name followed directly by a city name). registerData stores the codes, not the
		// indices.
		if(province_code>0 && city_code>0){
			int loc_province_index=LocationLookup.indexOfWorkLocationCode(mContext, String.valueOf(province_code));
			int loc_city_index=LocationLookup.indexOfWorkSubLocationCode(mContext, loc_province_index, String.valueOf(city_code));
			String autoGetProvinceName=LocationLookup.workLocationName(mContext, loc_province_index);
			String autoGetCityName=LocationLookup.workSubLocationName(mContext, loc_province_index, loc_city_index,false);
			locationView.setText(autoGetProvinceName + autoGetCityName);
			locationView.setTextColor(getResources().getColor(R.color.global_font_color2));
			registerData.province=province_code;
			registerData.city=city_code;
		}
	}
	
	/**
	 * 默认显示所在地，为GPS获取到的当前地址
	 */
	public void loadDefaultLocation(){
		// Reads the place names that were stored in the default SharedPreferences. A missing key
		// yields "", and the lookups below then usually find no code.
		SharedPreferences sharedPreferencesDefault = PreferenceManager.getDefaultSharedPreferences(mContext);
		String province=sharedPreferencesDefault.getString("location_province", "");
		String city=sharedPreferencesDefault.getString("location_city", "");
		String dist=sharedPreferencesDefault.getString("location_dist", "");

		// 直辖市以区作为城市
		String[] allMunicipality={"北京市","上海市","天津市","重庆市"};
		// In the four listed municipalities the district stands in for the city, because the
		// location table uses districts as the sub-level there. The test is a substring match, so
		// a stored province of "上海" also matches "上海市".
		for(int i=0;i<allMunicipality.length;i++){
			if(allMunicipality[i].contains(province)){
				city=dist;
			}
		}

		// Each name is mapped to an index and then to a code. If either code comes back empty, the
		// area stays unset and validateAndRegister will ask the user to choose it.
		int loc_province_index=LocationLookup.indexOfWorkLocation(mContext, province);
		String province_code=LocationLookup.workLocationCode(mContext, loc_province_index);
		int loc_city_index=LocationLookup.indexOfWorkSubLocation(mContext, loc_province_index, city);
		String city_code=LocationLookup.workSubLocationCode(mContext, loc_province_index, loc_city_index);
		if(!CommonUtils.isEmpty(province_code) && !CommonUtils.isEmpty(city_code)){
			int autoGetProvinceId=CommonUtils.toInt(province_code);
			int autoGetCityId=CommonUtils.toInt(city_code);
			String autoGetProvinceName=LocationLookup.workLocationName(mContext, loc_province_index);
			String autoGetCityName=LocationLookup.workSubLocationName(mContext, loc_province_index, loc_city_index,false);
			locationView.setText(autoGetProvinceName+autoGetCityName);
			locationView.setTextColor(getResources().getColor(R.color.global_font_color2));
			registerData.province=autoGetProvinceId;
			registerData.city=autoGetCityId;
		}
	}
	
	public void onClick(View v) {
		// Every picker row starts ScrollPicker with the same REQUEST_SCROLL_PICKER. The "type"
		// extra picks the list, and the current registerData is passed along. onActivityResult
		// tells the results apart by resultCode, not by request code.
		switch (v.getId()) {
		case R.id.register_iv_avatar://头像
			showAvatarDialog();
			break;
		case R.id.registerRlNickname://昵称
			// The entered nickname comes back through the handler, whose case 6 stores it in
			// registerData and shows it.
			CommonUtils.showInputDialog(mContext, getString(R.string.str_nickname_limit_10), 6, handler,registerData.nickname);
			break;
		case R.id.registerRlSex://性别
			Intent sexIntent=new Intent(mContext,ScrollPicker.class);
			sexIntent.putExtra("type", "sex");
			sexIntent.putExtra("registerData", registerData);
			sexIntent.putExtra("scrollDataType",1);
			startActivityForResult(sexIntent, REQUEST_SCROLL_PICKER);
			break;
		case R.id.register_rl_birthday://生日
			Intent birthIntent=new Intent(mContext,ScrollPicker.class);
			birthIntent.putExtra("type", "birthday");
			birthIntent.putExtra("registerData", registerData);
			startActivityForResult(birthIntent, REQUEST_SCROLL_PICKER);
			break;
		case R.id.register_rl_height://身高
			Intent heightIntent=new Intent(mContext,ScrollPicker.class);
			heightIntent.putExtra("type", "singleHeight");
			heightIntent.putExtra("registerData", registerData);
			heightIntent.putExtra("scrollDataType",1);
			startActivityForResult(heightIntent, REQUEST_SCROLL_PICKER);
			break;
		case R.id.register_rl_location://所在地
			Intent cityIntent=new Intent(mContext,ScrollPicker.class);
			cityIntent.putExtra("type", "city");
			cityIntent.putExtra("scrollDataType",1);
			cityIntent.putExtra("registerData", registerData);
			startActivityForResult(cityIntent, REQUEST_SCROLL_PICKER);
			break;
		case R.id.register_rl_marriage://婚姻状况
			Intent marriageIntent=new Intent(mContext,ScrollPicker.class);
			marriageIntent.putExtra("type", "marriage");
			marriageIntent.putExtra("registerData", registerData);
			marriageIntent.putExtra("scrollDataType",1);
			startActivityForResult(marriageIntent, REQUEST_SCROLL_PICKER);
			break;
		case R.id.register_rl_education://学历
			Intent eduIntent=new Intent(mContext,ScrollPicker.class);
			eduIntent.putExtra("type", "education");
			eduIntent.putExtra("registerData", registerData);
			eduIntent.putExtra("scrollDataType",1);
			startActivityForResult(eduIntent, REQUEST_SCROLL_PICKER);
			break;
		case R.id.register_rl_salary://年收入
			Intent salaryIntent=new Intent(mContext,ScrollPicker.class);
			salaryIntent.putExtra("type", "salary");
			salaryIntent.putExtra("registerData", registerData);
			salaryIntent.putExtra("scrollDataType",1);
			startActivityForResult(salaryIntent, REQUEST_SCROLL_PICKER);
			break;
		case R.id.registerButtonComplete://提交
			validateAndRegister();
			break;
		case R.id.header_btn_left:
			finish(true);
			break;
		}
	}
	
	public void showAvatarDialog(){
		// The order of the options matters. In handler case 2, index 0 (select photo) opens the
		// album and index 1 (take picture) opens the camera.
		String[] arrayClick={getString(R.string.str_select_photo),getString(R.string.str_take_picture)};
		CommonUtils.showListDialog(mContext, getString(R.string.str_set_avatar_title), arrayClick, handler, 2, null,true);
	}
	
	
	/**
	 * 相机拍摄照片
	 */
	public void takePhoto(){
		// The camera writes its full-size image straight to this cache file. photoFile is a plain
		// field that is not saved with the instance state, so REQUEST_CAMERA rebuilds the same
		// path if it is null.
		photoFile=new File(ServiceLocator.getInstance(getApplicationContext()).getFileStore().getCacheDirPath(), FileNameUtil.toSafeName("clip_photo_temp"));
		Intent cameraIntent=new Intent("android.media.action.IMAGE_CAPTURE");
		cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
		startActivityForResult(cameraIntent, REQUEST_CAMERA);
	}
	
	/**
	 * 打开相册
	 */
	public void pickFromAlbum(){
		// Uses ACTION_PICK on external media images. The result Uri is copied to a file before
		// cropping, because ClipPhoto takes a file path.
		Intent albumIntent=new Intent();
		albumIntent.setAction(Intent.ACTION_PICK);
		albumIntent.setData(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		albumIntent.setType("image/*");
		startActivityForResult(albumIntent, REQUEST_GALLERY);
	}
	
	/**
	 * 裁剪照片
	 */
	public void clipPhoto(String path){
		// Asks for a square avatar of 280 to 1024 pixels per side. onActivityResult reads
		// resultCode 500 from this request as "image too small".
		Intent intent=new Intent(this,ClipPhoto.class);
		intent.putExtra("path", path);
		intent.putExtra("minWidth", 280);
		intent.putExtra("minHeight", 280);
		intent.putExtra("maxWidth", 1024);
		intent.putExtra("maxHeight", 1024);
		intent.putExtra("isSquare", true);
		intent.putExtra("isAvatar", true);
		startActivityForResult(intent, REQUEST_CLIP);
	}
	
	/**
	 * 显示头像
	 */
	private void showAvatar(String path){
		// A null or empty path is ignored, leaving avatarSet false and the previous image in
		// place.
		if(path!=null && !path.equals("")){
			Bitmap photoBitmap=BitmapFactory.decodeFile(path);
			avatarView.setImageBitmap(photoBitmap);
			avatarSet=true;
		}
	}
	
	public File photoFile;
	
	/**
	 * Picker results are told apart by resultCode, while camera, gallery and crop results are told
	 * apart by requestCode. Both paths write into registerData and the on-screen labels.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data){
		// For these result codes the extras are read without a null check, so ScrollPicker must
		// always return data with them.
		if(requestCode==REQUEST_SCROLL_PICKER){
			String itemName="",itemId="";
			switch (resultCode) {
			case RESULT_SEX://性别
				itemName=data.getExtras().getString("itemName");
				itemId=data.getExtras().getString("itemId");
				// The sex itemId is used as the stored code as it is, unlike the indexed lists
				// below.
				registerData.sex=CommonUtils.toInt(itemId);
				sexView.setText(itemName);
				sexView.setTextColor(getResources().getColor(R.color.global_font_color2));
				break;
			case RESULT_BIRTHDAY://生日
				String myYear = data.getExtras().getString("myYear");
				String myMonth = data.getExtras().getString("myMonth");
				String myDay = data.getExtras().getString("myDay");
				registerData.birthYear=CommonUtils.toInt(myYear);
				registerData.birthMonth=CommonUtils.toInt(myMonth);
				registerData.birthDay=CommonUtils.toInt(myDay);
				// The label shows the strings exactly as returned, while the stored values are
				// ints. For example, "1990", "05", "01" become 1990, 5, 1, and doRegister sends
				// birthday=1990-5-1.
				birthdayView.setText(myYear + "-" + myMonth + "-" + myDay);
				birthdayView.setTextColor(getResources().getColor(R.color.global_font_color2));
				break;
			case RESULT_HEIGHT://身高
				itemName=data.getExtras().getString("itemName");
				// Height is parsed from the label, not from an id. For example, "170" becomes 170
				// and is shown as "170" followed by the centimetre string.
				registerData.height=CommonUtils.toInt(itemName);
				heightView.setText(itemName+getString(R.string.str_cm));
				heightView.setTextColor(getResources().getColor(R.color.global_font_color2));
				break;
			case RESULT_LOCATION://所在地
				String pName = data.getExtras().getString("pName");
				String cName = data.getExtras().getString("cName");
				String pId = data.getExtras().getString("pId");
				String cId = data.getExtras().getString("cId");
				registerData.province=CommonUtils.toInt(pId);
				registerData.city=CommonUtils.toInt(cId);
				locationView.setText(pName + cName);
				locationView.setTextColor(getResources().getColor(R.color.global_font_color2));
				break;
			case RESULT_MARRIAGE://婚姻状况
				itemName=data.getExtras().getString("itemName");
				itemId=data.getExtras().getString("itemId");
				
				// The picker's itemId is a zero-based index, so adding 1 turns the first option
				// "0" into code 1, which passes the >0 check in validateAndRegister. Education and
				// salary below follow the same rule. Codes prefilled from third-party data are
				// stored without this shift.
				registerData.marriage=CommonUtils.toInt(itemId)+1;
				marriageView.setText(itemName);
				marriageView.setTextColor(getResources().getColor(R.color.global_font_color2));
				break;
			case RESULT_EDUCATION://学历
				itemName=data.getExtras().getString("itemName");
				itemId=data.getExtras().getString("itemId");
				registerData.education=CommonUtils.toInt(itemId)+1;
				educationView.setText(itemName);
				educationView.setTextColor(getResources().getColor(R.color.global_font_color2));
				break;
			case RESULT_SALARY://年收入
				itemName=data.getExtras().getString("itemName");
				itemId=data.getExtras().getString("itemId");
				registerData.salary=CommonUtils.toInt(itemId)+1;
				salaryView.setText(itemName);
				salaryView.setTextColor(getResources().getColor(R.color.global_font_color2));
				break;
			default:

				break;
			}
		}else{
			switch (requestCode) {
			case REQUEST_CAMERA://从相机拍摄照片
				if(resultCode==Activity.RESULT_OK){
					// Only RESULT_OK leads to a crop. A cancelled camera is just logged.
					if(photoFile==null){
						photoFile=new File(ServiceLocator.getInstance(getApplicationContext()).getFileStore().getCacheDirPath(), FileNameUtil.toSafeName("clip_photo_temp"));
					}
					clipPhoto(photoFile.getAbsolutePath());
				}else{
					Logger.warn("debug-test","registerDetail---拍照返回");
				}
				break;
			case REQUEST_GALLERY://打开相册
				// The size reported by available() is compared with free memory before copying.
				// The stream is closed first, because saveUriToFile opens the Uri again. If the
				// image is too large, a toast is posted through handler case 1 and the switch ends
				// without cropping.
				if(resultCode==Activity.RESULT_OK && data!=null){
					try {
						InputStream pickedStream=getContentResolver().openInputStream(data.getData());
						boolean tooLarge;
						try{
							tooLarge=pickedStream.available()>CommonUtils.getAvailableMemory();
						}finally{
							CommonUtils.closeQuietly(pickedStream);
						}
						if(tooLarge){
							Message msg=handler.obtainMessage();
							msg.what=1;
							msg.obj=getString(R.string.str_memory_not_enough);
							handler.sendMessage(msg);
							break;
						}
						// The camera path and the gallery path both end in a file named from
						// "clip_photo_temp", so ClipPhoto always gets an image from the same
						// temporary name.
						photoPicker.setSaveName("clip_photo_temp");
						File fileTemp=photoPicker.saveUriToFile(data.getData());
						if(fileTemp!=null){
							clipPhoto(fileTemp.getAbsolutePath());
						}
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				break;
			case REQUEST_CLIP://裁剪头像
				// The early return also skips super.onActivityResult, which every other path
				// reaches.
				if(resultCode==500){
					Message msg=handler.obtainMessage();
					msg.what=1;
					msg.obj=getString(R.string.str_photo_small_error);
					handler.sendMessage(msg);
					return;
				}
				if(resultCode==Activity.RESULT_OK && data!=null){
					// The cropped path is kept in clipPath, and showAvatar is what marks the
					// avatar as set.
					clipPath=data.getStringExtra("path");
					showAvatar(clipPath);
				}
				break;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}
	
	private String clipPath;//裁剪后待上传的图片

	/**
	 * 验证注册信息
	 */
	public void validateAndRegister(){
		// The checks run in a fixed order, and only the first failure is shown. A password must be
		// 6 to 20 characters inclusive, so 5 fails and 20 passes. The email or mobile format is
		// checked only after every field is present.
		String errorMsg="";
		if(CommonUtils.isEmpty(registerData.username)){
			errorMsg=getString(R.string.str_input_username);
		}else if(CommonUtils.isEmpty(registerData.password)){
			errorMsg=getString(R.string.str_please_input_password);
		}else if(registerData.password.length()<6 || registerData.password.length()>20){
			errorMsg=getString(R.string.str_password_need_6_20);
		}else if(CommonUtils.isEmpty(registerData.nickname)){
			errorMsg=getString(R.string.str_input_nickname);
		}else if((registerData.sex!=0 && registerData.sex!=1)){
			errorMsg=getString(R.string.str_select_sex);
		}else if(registerData.birthDay<=0 || registerData.birthMonth<=0 || registerData.birthYear<=0){
			errorMsg=getString(R.string.str_select_birthday);
		}else if(registerData.height<=0){
			errorMsg=getString(R.string.str_select_height);
		}else if(registerData.province<=0 || registerData.city<=0){
			errorMsg=getString(R.string.str_select_live_area);
		}else if(registerData.marriage<=0){
			errorMsg=getString(R.string.str_select_marriage_state);
		}else if(registerData.education<=0){
			errorMsg=getString(R.string.str_select_education);
		}else if(registerData.salary<=0){
			errorMsg=getString(R.string.str_select_income);
		}else{
			if(regType==1){
				if(!CommonUtils.isValidEmail(registerData.username)){
					errorMsg=getString(R.string.str_please_input_real_email_1);
				}
			}else if(regType==2){
				if(!CommonUtils.isMobileNumber(registerData.username)){
					errorMsg=getString(R.string.str_please_input_real_phone_number);
				}
			}
		}
		// An empty errorMsg means all checks passed. Without an avatar, the confirm dialog's what
		// 1 reopens the avatar chooser, and any other answer registers without one.
		if(!CommonUtils.isEmpty(errorMsg)){
			CommonUtils.showToast(mContext, errorMsg);
		}else if(!avatarSet){
			CommonUtils.showConfirmDialog(mContext, getString(R.string.str_remind),
					getString(R.string.str_sure_not_upload_avatar),
					getString(R.string.str_later),getString(R.string.str_upload_now),
					new Handler() {
						@Override
						public void handleMessage(Message msg) {
							switch(msg.what){
							case 1:// 确定
								showAvatarDialog();
								break;
							default://取消
								doRegister();
								break;
							}
						};
					});
		}else{
			doRegister();
		}
	}

	/**
	 * 上传用户注册信息
	 */
	public synchronized void doRegister() {
		// Builds the registration query. Text the user typed goes through encodeParam, and int
		// fields are appended raw. regType 1 sends email and validate_code, and every other value
		// sends mobile_code with the username.
		StringBuilder sb = new StringBuilder();
		sb.append("mod=");
		sb.append("register");
		sb.append("&func=");
		sb.append("doRegisterAPP");
		sb.append("&reg_type=");
		if(regType==1){
			sb.append("email");
		}else{
			sb.append("mobile");
		}
		sb.append("&password=");
		sb.append(encodeParam(registerData.password));
		if(regType==1){
			sb.append("&email=");
		}else if(regType==2){
			sb.append("&mobile=");
		}
		sb.append(encodeParam(registerData.username));
		if(regType==2){
			sb.append("&mobile_code=");
			sb.append(encodeParam(registerData.authCode));//手机收到的验证码
		}
		sb.append("&sex=");
		sb.append(registerData.sex);
		sb.append("&nick=");
		sb.append(encodeParam(registerData.nickname));
		sb.append("&birthday=");
		sb.append(registerData.birthYear+"-"+registerData.birthMonth+"-"+registerData.birthDay);
		sb.append("&height=");
		sb.append(registerData.height);
		sb.append("&province=");
		sb.append(registerData.province);
		sb.append("&city=");
		sb.append(registerData.city);
		sb.append("&marriage=");
		sb.append(registerData.marriage);
		sb.append("&education=");
		sb.append(registerData.education);
		sb.append("&salary=");
		sb.append(registerData.salary);
		if(regType==1){//邮箱注册时需要带上验证码
			sb.append("&validate_code=");
			sb.append(encodeParam(checkCode));
		}

        // The current latitude and longitude from the task runner are sent with the form.
        Location loc = ServiceLocator.getInstance(getApplicationContext()).getTaskRunner().getLocation();
		sb.append("&lat=");
		sb.append(loc.getLatitude());
		sb.append("&lng=");
		sb.append(loc.getLongitude());
		
		sb.append("&f=");
		// The f parameter is "android-" followed by the channel value read from the application
		// metadata.
		sb.append("android-"+ HttpConnection.getMetaData(getApplicationContext(),"UMENG_CHANNEL"));
		HashMap<String, String> postData=new HashMap<String, String>();
		// With an avatar, the image stored under "clip_photo_temp" is sent Base64-encoded in the
		// POST body as "is", with formName "upload", while the fields stay in the query string.
		if(avatarSet){//存在头像
			InputStream ism = ServiceLocator.getInstance(getApplicationContext()).getFileStore().openStream("clip_photo_temp");
			byte[] data = null;
			try {
				data = CommonUtils.readBytes(ism);
			} catch (Exception e) {
				e.printStackTrace();
			}finally{
				CommonUtils.closeQuietly(ism);
			}
			ByteArrayInputStream steam = new ByteArrayInputStream(data);
			try {
				postData.put("is", Base64Utils.encode(steam));
				postData.put("formName", "upload");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		registerRequest=httpService.sendRequestWithParams(this,new String[]{"cmiajax/?",sb.toString()},postData, "REQUEST_TYPE_DATA", "SERVER_TYPE_NORMAL");
		// Dialog 2 stays up while the chain of requests runs, and response branches close it with
		// dismissMyDialog(-1).
		showDialog(2);
	}
	
	/**
	 * 上传大图
	 */
	public synchronized void uploadOriginalPhoto(){
		// Runs only after the server returns a uid and avatarSet is true. It sends the image
		// stored under "original_photo_temp". Any exception, such as a missing file, ends in an
		// upload-failed toast.
		try{
			StringBuilder sBuilder=new StringBuilder();
			sBuilder.append("mod=");
			sBuilder.append("photo");
			sBuilder.append("&func=");
			sBuilder.append("upload_user_photo");
			InputStream inputStream=ServiceLocator.getInstance(getApplicationContext()).getFileStore().openStream("original_photo_temp");
			HashMap<String, String> postData=new HashMap<String, String>();
			try{
				postData.put("is", Base64Utils.encode(inputStream));
			}finally{
				CommonUtils.closeQuietly(inputStream);
			}
			postData.put("formName", "upload");

			originalPhotoRequest=httpService.sendRequestWithParams(this,new String[]{"cmiajax/?",sBuilder.toString()},postData,"REQUEST_TYPE_DATA","SERVER_TYPE_NORMAL");
		}catch(Exception e){
			CommonUtils.showToast(this, getString(R.string.str_upload_photo_fail));
			e.printStackTrace();
		}
	}
	
	/**
	 * 绑定第三方账户
	 */
	public synchronized void bindOpenId() {
		// Sends the new credentials, open_type, open_id and location as one JSON form, URL-encoded
		// into the form parameter. state is added only when it is non-empty. This method is chosen
		// for every openType except 3.
		try {
			StringBuilder sb = new StringBuilder();
			sb.append("mod=");
			sb.append("login");
	        sb.append("&func=");
	        sb.append("doOpenidBind");
	        sb.append("&form=");
	        Location loc = ServiceLocator.getInstance(getApplicationContext()).getTaskRunner().getLocation();

	        JSONObject form = new JSONObject();
	        form.put("username", registerData.username);
	        form.put("password", registerData.password);
	        form.put("open_type", registerData.openType);
	        form.put("open_id", registerData.openId);
	        form.put("lng", loc.getLongitude());
	        form.put("lat", loc.getLatitude());
	        sb.append(encodeParam(form.toString()));
			if(state!=null && !CommonUtils.isEmpty(state)){
				sb.append("&state=");
				sb.append(encodeParam(state));
			}
			sb.append("&f=");
			sb.append("android-"+HttpConnection.getMetaData(getApplicationContext(),"UMENG_CHANNEL"));

	        openIdBindRequest=httpService.sendRequestWithParams(this,new String[]{"cmiajax/?",sb.toString()},null, "REQUEST_TYPE_DATA","SERVER_TYPE_NORMAL");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 绑定第三方账户(嘉缘)
	 */
	public synchronized void bindJiayuan() {
		// Builds the same form as bindOpenId but calls doJiayuanBind. onReponse picks this method
		// when openType is 3.
		try {
			StringBuilder sb = new StringBuilder();
			sb.append("mod=");
			sb.append("login");
	        sb.append("&func=");
	        sb.append("doJiayuanBind");
	        sb.append("&form=");
	        Location loc = ServiceLocator.getInstance(getApplicationContext()).getTaskRunner().getLocation();

	        JSONObject form = new JSONObject();
	        form.put("username", registerData.username);
	        form.put("password", registerData.password);
	        form.put("open_type", registerData.openType);
	        form.put("open_id", registerData.openId);
	        form.put("lng", loc.getLongitude());
	        form.put("lat", loc.getLatitude());
	        sb.append(encodeParam(form.toString()));
			if(state!=null && !CommonUtils.isEmpty(state)){
				sb.append("&state=");
				sb.append(encodeParam(state));
			}
			sb.append("&f=");
			sb.append("android-"+HttpConnection.getMetaData(getApplicationContext(),"UMENG_CHANNEL"));
	        jiayuanBindRequest=httpService.sendRequestWithParams(this,new String[]{"cmiajax/?",sb.toString()},null, "REQUEST_TYPE_DATA","SERVER_TYPE_NORMAL");
	} catch (Exception e) {
		e.printStackTrace();
	}
	}
	/**
	 * 加载用户资料
	 */
	public synchronized void loadUserInfo(String uid){
		// Sends the uid as JSON in the form parameter. Handler case 3 then replaces the register
		// dialog with dialog 1 while the profile loads.
		try {
			JSONObject params=new JSONObject();
			params.put("uid", uid);
			String s=encodeParam(params.toString());
			userInfoRequest=httpService.sendRequestWithParams(this,new String[]{"cmiajax/?","mod=profile&func=getPartUserInfo&form="+s},null,"REQUEST_TYPE_DATA","SERVER_TYPE_NORMAL");
			handler.sendEmptyMessage(3);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * String.valueOf turns null into the text "null" before encoding. UTF-8 is always supported,
	 * so the raw-text fallback is not reached in practice. For example, "a b&c" becomes "a+b%26c".
	 */
	private static String encodeParam(String value){
		String text=String.valueOf(value);
		try {
			return URLEncoder.encode(text, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return text;
		}
	}
	
	/**
	 * Shows a success toast through handler case 1 and opens IntroduceEdit marked as coming from
	 * registration, passing any introduce text taken from third-party data. It then broadcasts the
	 * login-success action and finishes this screen.
	 */
	public void finishRegister(){
		CommonUtils.sendMessage(handler, 1, getString(R.string.str_register_successful));
		Intent mainIntent=new Intent(mContext,IntroduceEdit.class);
		mainIntent.putExtra("introduce_edit_from","register");
		if(registerData.introduce!=null && !CommonUtils.isEmpty(registerData.introduce)){
			mainIntent.putExtra("introduce_edit_introduce_data", registerData.introduce);
		}
		startActivity(mainIntent);
        CommonUtils.sendActionBroadcast(mContext,"com.galtaza.service.startServicePoolService","loginSuccess");
        finish();
		setActivityInAnimation();
	}
	
	/**
	 * These handles are set when their requests are sent and compared against the response id in
	 * onReponse.
	 */
	private Object userInfoRequest,openIdBindRequest,jiayuanBindRequest;//获取个人信息，绑定第三方账号

	/**
	 * Handles four message codes: 1 shows msg.obj as a toast, 2 handles the avatar chooser choice,
	 * 3 swaps the progress dialog, and 6 stores an entered nickname.
	 */
	protected Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
				case 1:
	                CommonUtils.showToast(mContext, msg.obj.toString());
	                break;
				case 2:
					HashMap<String, Object> listDialog = (HashMap<String, Object>)msg.obj;
					int keyid = CommonUtils.toInt((String)listDialog.get("keyid"));
					// External storage is required for both avatar options, and the check runs
					// before the choice is read.
					if (!StorageUtils.isExternalStorageAvailable()) {
						CommonUtils.showToast(mContext, getString( (R.string.str_no_sd_card)));
						return;
					}
					if (keyid==1) {
						// 拍照上传 检查存储卡空间是否足够
						if (StorageUtils.getAvailableStorageGb() < 1) { // 存储卡空间不足
							CommonUtils.showToast(mContext,
									getString(R.string.str_have_not_enough_memory));
							return;
						} else {
							takePhoto();
						}
					} else if (keyid==0) {
						// 选择照片上传
					    pickFromAlbum();
					}
					break;
				case 3:
					dismissMyDialog(-1);
					showDialog(1);
					break;
				case 6:
					String nickname=msg.obj.toString();
					registerData.nickname=nickname;
					nicknameView.setText(registerData.nickname);
					break;
			}
		};
	};

	@Override
	public synchronized void onReponse(Object id, InputStream isData) throws IOException {
		// The whole body is read as a string, using the platform default charset, before dispatch,
		// so every branch can log or parse it.
		String str=new String(CommonUtils.readBytes(isData));
		if(id.equals(registerRequest)){
			httpService.cancelRequest(id);
			try {
				Logger.warn("debug-test", "registerDetail-register-str:"+str);

				JSONObject result=new JSONObject(str);
				// Error codes count only when retcode is 1 and data is negative. Codes without a
				// case, such as -9, fall back to the first message. On success data is an object,
				// so optInt returns 0 and no error is set.
				if(result.optInt("retcode")==1){
					int data=result.optInt("data");
					String errorMsg="";
					if(data<0){
						switch(data){
						case -1:
							errorMsg=getString(R.string.str_input_error_1);
						break;
						case -2:
							errorMsg=getString(R.string.str_input_error_2);
						break;
						case -3:
							errorMsg=getString(R.string.str_input_error_3);
						break;
						case -4:
							errorMsg=getString(R.string.str_input_error_4);
						break;
						case -5:
							errorMsg=getString(R.string.str_input_error_5);
						break;
						case -6:
							errorMsg=getString(R.string.str_input_error_6);
						break;
						case -7:
							errorMsg=getString(R.string.str_input_error_7);
						break;
						case -8:
							errorMsg=getString(R.string.str_input_error_8);
							break;
						case -10:
							errorMsg=getString(R.string.str_input_error_10);
							break;
						default:
							errorMsg=getString(R.string.str_input_error_1);
							break;
						}
					}
					if(!CommonUtils.isEmpty(errorMsg)){
						CommonUtils.sendMessage(handler, 1, errorMsg);
					}else{
						String uid=result.optJSONObject("data").optString("uid");
						if(!CommonUtils.isEmpty(uid)){
							// With a uid, the profile load and the optional photo upload are sent,
							// and the return keeps the progress dialog open. Every other outcome
							// falls through to dismissMyDialog.
							loadUserInfo(uid);
							if(avatarSet){
								uploadOriginalPhoto();
							}
							return;
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			dismissMyDialog(-1);
		}else if(id.equals(userInfoRequest)){
			httpService.cancelRequest(id);
			try {
				// The service pool is started for every user-info response, before the body is
				// parsed.
				startService(new Intent("com.galtaza.alarm.StartServicePoolService"));
				JSONObject result=new JSONObject(str);
				if(result.optInt("retcode")==1){
					String dataInfo=result.optString("data");
					if(!CommonUtils.isEmpty(dataInfo)){
						// The login is saved as "openid" only when both an openType above 0 and a
						// non-empty openId are present. Otherwise it is "normal".
						String loginType="normal";
						if(registerData.openType>0 && !CommonUtils.isEmpty(registerData.openId)){
							loginType="openid";
						}
						httpService.parseUserInfo(dataInfo, registerData.username, registerData.password, loginType, registerData.openType, registerData.openId);
					}
					// With third-party data, the bind request is sent and the return keeps the
					// dialog open for its response. Without it, finishRegister runs and the dialog
					// is then closed.
					if(registerData.openType>0 && !CommonUtils.isEmpty(registerData.openId)){
						if(registerData.openType==3){
							bindJiayuan();
						}else{
							bindOpenId();
						}
						return;
					}else{
						finishRegister();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			dismissMyDialog(-1);
		}else if(id.equals(openIdBindRequest)){
			httpService.cancelRequest(id);
			// The bind response body is not inspected, so registration finishes whatever the bind
			// result.
			finishRegister();
			dismissMyDialog(-1);
		}else if(id.equals(jiayuanBindRequest)){
			finishRegister();
			dismissMyDialog(-1);
		}else if(id.equals(originalPhotoRequest)){
			httpService.cancelRequest(id);
			Logger.warn("debug-test", "registerDetail-上传原图-str:"+str);
		}else if(id.equals(checkCodeRequest)){
			httpService.cancelRequest(id);
			Logger.warn("debug-test", "registerDetail---:"+str);
			try {
				JSONObject data=new JSONObject(str);
				// The check code is stored only when retcode is 1. Otherwise checkCode stays null,
				// and doRegister sends it through encodeParam as "null".
				if(data.optInt("retcode")==1){
					checkCode=data.optString("data");//获取系统授权码
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onFileDownloaded(Object id, InputStream data) throws IOException {
		
	}
	
	
}
