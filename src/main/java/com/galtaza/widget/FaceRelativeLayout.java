/*
 * Chat input bar with an emoji panel: a ViewPager holds one GridView page per emoji list, with a
 * blank page at each end, and a row of dots marks the current page. After inflation the controls
 * are looked up, then the pages and dots are built and the pager is filled, in that order. The
 * three set buttons reload the emoji lists for the chosen type and rebuild all three. Clicks
 * switch between text, voice and panel modes and insert or delete faces. The text watcher swaps
 * the send buttons and stops face insertion once the text holds 35 faces.
 */
package com.galtaza.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.galtaza.R;
import com.galtaza.util.CommonUtils;

import java.util.ArrayList;
import java.util.List;

public class FaceRelativeLayout extends RelativeLayout implements TextWatcher,View.OnClickListener,AdapterView.OnItemClickListener{

	private ViewPager vp_face;
	
	private ArrayList<View> pageViews;
	private LinearLayout layout_point;
	private ArrayList<ImageView> pointViews;
	private List<FaceAdapter> faceAdapters;
	private List<List<ChatEmoji>> emojis;
	private final Context context;
	/**
	 * Index into faceAdapters of the shown grid, which is the pager position minus one because of
	 * the leading blank page.
	 */
	private int current = 0;
	private EditText et_sendmessage;
	private EditText et_sendmessage_hide;
	private Button btn_setting_imgsend,btn_setting_msg;
	private ImageButton buttonChattingSetmodeInput;
	private ImageButton buttonChattingSetmodeFace;
	
	private OnCorpusSelectedListener mListener;
	
	private View view;
	
	private Button buttonDefault;
	private Button buttonEmoji;
	private Button buttonCartoon;
	private ImageButton buttonDel;
	
	private FrameLayout faceChatInputBox,faceChatInputBox2;
	private LinearLayout faceChatVoiceBox;

	public void setOnCorpusSelectedListener(OnCorpusSelectedListener listener) {
		mListener = listener;
	}
	public FaceRelativeLayout(Context context) {
		super(context);
		this.context = context;
		hideSendImageBtn = false;
	}
	public FaceRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		// Loads the type 1 emoji lists into the shared converter before onFinishInflate reads its
		// emojiLists; the one-argument constructor skips this load.
		FaceConversionUtil.getInstace().getFileText(context,1);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		emojis = FaceConversionUtil.getInstace().emojiLists;
		onCreate();
	}
	
	/**
	 * Face count at or above which onTextChanged stops further faces from being added to the text
	 * box.
	 */
	private final int totalInputNum = 35;

	private void onCreate() {
		this.Init_View();
		this.Init_viewPager();
		this.Init_Point();
		this.Init_Data();
	}

	protected String currButtonType = "face";//face 1,emoji 2, cartoon 3
	/**
	 * Active emoji set, 1 to 3, matching the default, emoji and cartoon buttons; columnsNum is the
	 * grid width for that set.
	 */
	protected int currentType = 1;
	protected int columnsNum =6;
	
	/**
	 * ReCreate
	 */
	private void reCreate() {
		// The lists for the new type must be loaded before emojiLists is read, and the pages must
		// exist before the dots are counted from them.
		FaceConversionUtil.getInstace().getFileText(context,currentType);
		current = 0;
		emojis = FaceConversionUtil.getInstace().emojiLists;
		this.Init_viewPager();
		this.Init_Point();
		this.Init_Data();
		
		this.setFaceButtonStatus(currentType);
	}
	
	/**
	 * Always hides the keyboard and unpresses the face button; returns true only if the panel was
	 * visible and has now been hidden.
	 */
	public boolean hideFaceView(){
		boolean Ishide =false;
		buttonChattingSetmodeFace.setPressed(false);
		CommonUtils.hideSoftInput(context, (View) et_sendmessage);
		if(view.getVisibility() == View.VISIBLE){
			Ishide=true;
			view.setVisibility(View.GONE);
		}
		return Ishide;
	}
	/**
	 * 隐藏输入框图片发送按钮
	 * @param status
	 */
	public void setHideSendImageBtnStatus(boolean status){
		this.hideSendImageBtn = status;
	}
	
	/**
	 * 加载控件
	 */
	private void Init_View() {
		vp_face = (ViewPager) findViewById(R.id.vp_contains);
		et_sendmessage = (EditText) findViewById(R.id.setting_msg_txtbox);//发送框
		et_sendmessage_hide = (EditText) findViewById(R.id.setting_msg_txtbox_hide);
		layout_point = (LinearLayout) findViewById(R.id.iv_image);
		btn_setting_msg = (Button) findViewById(R.id.btn_setting_msg);//发送按钮
		btn_setting_imgsend = (Button) findViewById(R.id.btn_setting_imgsend);//发送按钮
		buttonChattingSetmodeInput = (ImageButton) findViewById(R.id.buttonChattingSetmodeInput);//键盘表情切换按钮
		buttonChattingSetmodeFace = (ImageButton) findViewById(R.id.buttonChattingSetmodeFace);//键盘表情切换按钮
		view = this.findViewById(R.id.ll_facechoose);
		
		
		buttonDefault = (Button) findViewById(R.id.face_button_default);
		buttonEmoji = (Button) findViewById(R.id.face_button_emoji);
		buttonCartoon = (Button) findViewById(R.id.face_button_cartoon);
		buttonDel=(ImageButton) findViewById(R.id.face_button_del);
		
		faceChatInputBox = (FrameLayout) this.findViewById(R.id.faceChatInputBox);
		// findViewById gives null when the layout lacks this second box; later calls on it sit in
		// catch blocks for that case.
		try{
		faceChatInputBox2 = (FrameLayout) this.findViewById(R.id.faceChatInputBox2);
		}catch(Exception e){
			
		}
		faceChatVoiceBox = (LinearLayout) this.findViewById(R.id.faceChatVoiceBox);
		
		// Stays disabled until onTextChanged sees non-blank text.
		btn_setting_msg.setEnabled(false);//初始化为禁用状态
		
		et_sendmessage.addTextChangedListener(FaceRelativeLayout.this);//监听输入框
		et_sendmessage.setOnClickListener(FaceRelativeLayout.this);
		
		buttonChattingSetmodeInput.setOnClickListener(FaceRelativeLayout.this);
		buttonChattingSetmodeFace.setOnClickListener(FaceRelativeLayout.this);
		btn_setting_msg.setOnClickListener(FaceRelativeLayout.this);
		buttonDefault.setOnClickListener(FaceRelativeLayout.this);
		buttonEmoji.setOnClickListener(FaceRelativeLayout.this);
		buttonCartoon.setOnClickListener(FaceRelativeLayout.this);
		buttonDel.setOnClickListener(FaceRelativeLayout.this);
		
		setFaceButtonStatus(1);

	}
	
	/**
	 * Disables the button of the active set so it cannot be chosen again, and shows the dots; any
	 * other type leaves all three buttons enabled and the dots hidden.
	 */
	public void setFaceButtonStatus(int type){
		layout_point.setVisibility(View.GONE);
		buttonDefault.setEnabled(true);
		buttonEmoji.setEnabled(true);
		buttonCartoon.setEnabled(true);
		switch (type) {
		case 1:
			layout_point.setVisibility(View.VISIBLE);
			buttonDefault.setEnabled(false);
			break;
		case 2:
			layout_point.setVisibility(View.VISIBLE);
			buttonEmoji.setEnabled(false);
			break;
		case 3:
			layout_point.setVisibility(View.VISIBLE);
			buttonCartoon.setEnabled(false);
			break;
		default:
			;
		}
	}

	/**
	 * 初始化显示表情的viewpager
	 */
	private void Init_viewPager() {
		// Pages are laid out as blank, one grid per list, blank, so three lists give five pages;
		// the blank ends give the pager somewhere to land before it bounces back.
		pageViews = new ArrayList<View>();
		// 前后各插入一个空白View
		View nullView1 = new View(context);
		nullView1.setBackgroundColor(0x00000000);
		pageViews.add(nullView1);
		
		faceAdapters = new ArrayList<FaceAdapter>();
		
		for (int i = 0; i < emojis.size(); i++) {
			GridView view = new GridView(context);
			// Adapter i serves page i + 1, which is why current is the pager position minus one.
			FaceAdapter adapter = new FaceAdapter(context, emojis.get(i), currentType);
			view.setAdapter(adapter);
			faceAdapters.add(adapter);
			view.setOnItemClickListener(this);
			view.setNumColumns(columnsNum);
			view.setBackgroundColor(0x00000000);
			view.setHorizontalSpacing(0);
			view.setVerticalSpacing(0);
			view.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
			view.setCacheColorHint(0);
			if(currentType == 2){
				view.setPadding(0, 10, 0, 0);
			}
			view.setSelector(new ColorDrawable(Color.TRANSPARENT));
			view.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT));
			view.setGravity(Gravity.CENTER);
			pageViews.add(view);
		}

		View nullView2 = new View(context);
		// 设置透明背景
		nullView2.setBackgroundColor(0x00000000);
		pageViews.add(nullView2);
	}
	
	/**
	 * 初始化点
	 */
	private void Init_Point() {
		// There is one dot per page and the two end dots are hidden, so the visible dots match the
		// grids; dot 1 starts highlighted because the pager opens on page 1.
		pointViews = new ArrayList<ImageView>();
		layout_point.removeAllViews();
		for (int i = 0; i < pageViews.size(); i++) {
			ImageView imageView = new ImageView(context);
			imageView.setBackgroundResource(R.drawable.page);
			LinearLayout.LayoutParams layoutParams_Point = new LinearLayout.LayoutParams(
	                new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
			layoutParams_Point.leftMargin = 0;
			layoutParams_Point.rightMargin = getResources().getDimensionPixelSize(R.dimen.global_px18dp);
			layoutParams_Point.width = getResources().getDimensionPixelSize(R.dimen.global_px8dp);
			layoutParams_Point.height = getResources().getDimensionPixelSize(R.dimen.global_px8dp);
	        layout_point.addView(imageView, layoutParams_Point);
			if (i == 0 || i == pageViews.size() - 1) {
				imageView.setVisibility(View.GONE);
			}
			if (i == 1) {
				imageView.setBackgroundResource(R.drawable.page_now);
			}
			pointViews.add(imageView);
		}
	}
	
	/**
	 * 填充数据
	 */
	private void Init_Data() {
		vp_face.setAdapter(new ViewPagerAdapter(pageViews));
		// Opens on the first real grid, not on the leading blank page.
		vp_face.setCurrentItem(1);
		current = 0;

		vp_face.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int arg0) {
				current = arg0 - 1;
				// 描绘分页点
				draw_Point(arg0);
				// 如果是第一屏或者是最后一屏禁止滑动，其实这里实现的是如果滑动的是第一屏则跳转至第二屏，如果是最后一屏则跳转到倒数第二屏.
				if (arg0 == pointViews.size() - 1 || arg0 == 0) {
					if (arg0 == 0) {
						vp_face.setCurrentItem(arg0 + 1);// 第二屏 会再次实现该回调方法实现跳转.
						pointViews.get(1).setBackgroundResource(R.drawable.page_now);
					} else {
						vp_face.setCurrentItem(arg0 - 1);// 倒数第二屏
						pointViews.get(arg0-1).setBackgroundResource(R.drawable.page_now);
					}
				}
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {

			}

			@Override
			public void onPageScrollStateChanged(int arg0) {

			}
		});
	}
	
	private long lastClickTm = 0;
	protected boolean isCartoonFaceIn = false;
	protected int chatType=1;
	
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.buttonChattingSetmodeInput://键盘，录音切换
			// chatType 1 is the text input mode and 2 is the voice mode; each click flips between
			// them and swaps the input and voice boxes.
			if(this.chatType == 1){
				this.chatType = 2;
				buttonChattingSetmodeInput.setImageResource(R.drawable.button_chat_setmode_keyboard);
				faceChatInputBox.setVisibility(View.GONE);
				try{
				faceChatInputBox2.setVisibility(View.GONE);
				}catch(Exception e){
					
				}
				faceChatVoiceBox.setVisibility(View.VISIBLE);
				if(view.getVisibility() == View.VISIBLE){
					view.setVisibility(View.GONE);
					buttonChattingSetmodeFace.setPressed(false);
				}
				CommonUtils.hideSoftInput(context, (View) et_sendmessage);
			}else if(this.chatType == 2){
				this.chatType = 1;
				buttonChattingSetmodeInput.setImageResource(R.drawable.button_chat_setmode_voice);
				faceChatVoiceBox.setVisibility(View.GONE);
				faceChatInputBox.setVisibility(View.VISIBLE);
				
				try{
				faceChatInputBox2.setVisibility(View.VISIBLE);
				}catch(Exception e){
					
				}
				CommonUtils.showSoftInput(context, et_sendmessage);
			}
			break;
		case R.id.buttonChattingSetmodeFace://表情Face切换
			if(view.getVisibility() != View.VISIBLE){
				faceChatVoiceBox.setVisibility(View.GONE);
				faceChatInputBox.setVisibility(View.VISIBLE);
				
				try{
				faceChatInputBox2.setVisibility(View.VISIBLE);
				}catch(Exception e){
					
				}
				
				this.chatType = 1;
				
				CommonUtils.hideSoftInput(context, (View) et_sendmessage);
				// The box is focused and the panel shown 100 ms after the keyboard hide call, not
				// at once.
				new Handler().postDelayed(new Runnable() {
					public void run() {
						et_sendmessage.requestFocus();//发送框获取焦点
						view.setVisibility(View.VISIBLE);
						buttonChattingSetmodeFace.setPressed(true);
					}
				}, 100);
			}else if(view.getVisibility() == View.VISIBLE){
				this.chatType = 1;
				view.setVisibility(View.GONE);
				buttonChattingSetmodeFace.setPressed(false);
			}
			break;
		case R.id.btn_setting_msg://发送按钮
		case R.id.setting_msg_txtbox:
			if(view.getVisibility() == View.VISIBLE){
				view.setVisibility(View.GONE);
				buttonChattingSetmodeFace.setPressed(false);
			}
			break;
		case R.id.face_button_default://默认
			// Each set has its own grid width: 6 columns for default, 7 for emoji, 4 for cartoon.
			this.currentType = 1;
			this.columnsNum =6;
			reCreate();
			break;
		case R.id.face_button_emoji:
			this.currentType = 2;
			this.columnsNum =7;
			reCreate();
			break;
		case R.id.face_button_cartoon:
			this.currentType = 3;
			this.columnsNum =4;
			reCreate();
			break;
		case R.id.face_button_del:
			// The selection start serves as the cursor; at position 0 nothing is deleted.
			int iCursorEnd = et_sendmessage.getSelectionStart();
			String temp = et_sendmessage.getText().toString();
			if (iCursorEnd > 0) {
				// When the character before the cursor is a closing ], the whole face back to the
				// nearest [ before it goes, e.g. "hi[ab]" loses "[ab]"; otherwise one character goes.
				String tempEnd = temp.substring(iCursorEnd - 1, iCursorEnd);
				// 光标前是表情时整体删除
				if (("]".equals(tempEnd)) && temp.lastIndexOf("[", iCursorEnd - 1) >= 0) {
					int iCursorStart = temp.lastIndexOf("[", iCursorEnd - 1);
					et_sendmessage.getText().delete(iCursorStart, iCursorEnd);
				} else {
					// Also reached for a ] that has no [ anywhere before it.
					et_sendmessage.getText().delete(iCursorEnd - 1, iCursorEnd);
				}
			}
			break;
		}

	}

	/**
	 * 绘制每页的分页点
	 */
	public void draw_Point(int index) {
		// Starts at 1 because dot 0 belongs to the hidden leading blank page.
		for (int i = 1; i < pointViews.size(); i++) {
			if (index == i) {
				pointViews.get(i).setBackgroundResource(R.drawable.page_now);
			} else {
				pointViews.get(i).setBackgroundResource(R.drawable.page);
			}
		}
	}
	
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The clicked item is looked up in the adapter of the current page, so current must match
		// the grid being shown.
		ChatEmoji emoji = (ChatEmoji) faceAdapters.get(current).getItem(position);
		// 判断是否可以向输入框输入
		if (!TextUtils.isEmpty(emoji.getCharacter())) {
			if (mListener != null)
				mListener.onCorpusSelected(emoji);

			// Cartoon faces go to the hidden box, at most one per 1500 ms: clicks at 0, 1000 and
			// 1600 ms add the first and the third. isCartoonFaceIn stays set until
			// setCartoonFaceInStatus clears it.
			if(emoji.getFaceType()==3){
				long currTm= System.currentTimeMillis();
				if(currTm - lastClickTm >= (1500)){
					lastClickTm = currTm;
					isCartoonFaceIn = true;
					et_sendmessage_hide.append(emoji.getCharacter());
				}
			}else{
				// Other faces are filtered, turned into an image span and appended to the visible
				// box, but only while isFaceCanClick, which onTextChanged keeps in step with the
				// face count.
				if(isFaceCanClick){
					String content = emoji.getCharacter();
					content = CommonUtils.filterHtml(content);
					FaceConversionUtil fcu = FaceConversionUtil.getInstace();
					SpannableString spannableString = fcu.getExpressionStringAll(
							context, content,
							null, -10);// 构建泡泡图文内容
					et_sendmessage.append(spannableString);
				}
			}
		}

	}
	
	public interface OnCorpusSelectedListener {

		void onCorpusSelected(ChatEmoji emoji);

		void onCorpusDeleted();
	}
	
	public boolean getFaceLayerShowStatus(){
		boolean isShown = false;
		if(view.getVisibility() == View.VISIBLE){
			isShown = true;
		}
		return isShown;
	}
	
	public boolean getCartoonFaceInStatus(){
		return isCartoonFaceIn;
	}
	
	public void setCartoonFaceInStatus(boolean status){
		isCartoonFaceIn = status;
		// Empties the hidden box along with resetting the flag.
		et_sendmessage_hide.setText("");
	}
	
	public void hideCartoonFace(){
		buttonCartoon.setVisibility(View.GONE);
	}

	private boolean isFaceCanClick = true;
	private boolean hideSendImageBtn;
	
	public void setFaceIfCanInput(boolean isCanInput){
		this.isFaceCanClick = isCanInput;
	}
	
	
	
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// The text is trimmed, so text of only spaces counts as empty; with 34 faces more can be
		// added, and with 35 they are blocked.
		String inputTxt = et_sendmessage.getText().toString().trim();
		if (inputTxt.length() > 0) {
			btn_setting_imgsend.setVisibility(View.GONE);
			btn_setting_msg.setVisibility(View.VISIBLE);
			btn_setting_msg.setEnabled(true);
			int faceNum = FaceConversionUtil.getInstace().getFaceNumFromContent(context, inputTxt);
			if(faceNum>=totalInputNum){
				isFaceCanClick = false;
			}else{
				isFaceCanClick = true;
			}
		} else {
			// When the image send button is to stay hidden, the button swap is skipped and only
			// the send button is disabled.
			if(!hideSendImageBtn){
				btn_setting_msg.setVisibility(View.GONE);
				btn_setting_imgsend.setVisibility(View.VISIBLE);
			}
			btn_setting_msg.setEnabled(false);
			isFaceCanClick = true;
		}
	}

	@Override
	public void afterTextChanged(Editable s) {
	}

}
