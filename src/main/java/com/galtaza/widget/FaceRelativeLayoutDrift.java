/*
 * A chat input panel that combines a text box, a voice box and a paged emoticon picker. After
 * inflation it looks up its child views and builds one GridView page per emoticon group loaded by
 * FaceConversionUtil. Those pages sit between two blank padding pages in a ViewPager, with one
 * indicator dot per page. Clicks on the mode, send, type and delete buttons switch which boxes
 * show, or rebuild the pages for another emoticon set; grid clicks append the chosen emoticon to a
 * text field. A text watcher swaps the send buttons and counts emoticons against a limit that
 * gates further picks.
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

public class FaceRelativeLayoutDrift extends RelativeLayout implements TextWatcher,
			View.OnClickListener, AdapterView.OnItemClickListener {

	private final Context context;
	private LinearLayout layout_point;
	private ViewPager vp_face;
	/**游标显示布局*/
	private ArrayList<ImageView> pointViews;
	private ArrayList<View> pageViews;
	private EditText et_sendmessage;
	private EditText et_sendmessage_hide;
	private Button btn_setting_imgsend;
	private Button btn_setting_msg;
	//行为按钮
	private ImageButton buttonChattingSetmodeInput;
	private ImageButton buttonChattingSetmodeFace;

	private View view;

	private Button buttonDefault;
	private Button buttonEmoji;
	private Button buttonCartoon;
	private ImageButton buttonDel;

	private FrameLayout faceChatInputBox;
	private FrameLayout faceChatInputBox2;
	private LinearLayout faceChatVoiceBox;
	//表情集合
	private List<List<ChatEmoji>> emojis;
	//表情适配器集合
	private List<FaceAdapter> faceAdapters;

	/**
	 * Index into faceAdapters of the visible grid page. It is the pager position minus one,
	 * because position 0 is a blank padding page.
	 */
	private int current = 0;
	
	/**
	 * Time of the last accepted type-3 emoticon pick, used to drop picks made less than 1500 ms
	 * apart.
	 */
	private long lastClickTm = 0;

	//是否可点击
	private boolean isFaceCanClick = true;
	/**
	 * Once the text holds this many emoticons or more, isFaceCanClick turns false.
	 */
	private final int totalInputNum = 35;
	protected String currButtonType = "face";
	/**
	 * Emoticon set shown: 1, 2 or 3, matching the default, emoji and cartoon buttons; it is passed
	 * to FaceConversionUtil and FaceAdapter.
	 */
	protected int currentType = 1;
	/**
	 * Grid columns for the current set: 6, 7 or 4, as set in onClick.
	 */
	protected int columnsNum = 6;
	/**
	 * Becomes true once a type-3 emoticon is appended to the hidden text field;
	 * setCartoonFaceInStatus overwrites it.
	 */
	protected boolean isCartoonFaceIn = false;
	protected int chatType = 1;//1是文字输入，2是语音输入
	
	// 表情选择listener
	private OnCorpusSelectedListener mListener;

	public void setOnCorpusSelectedListener(OnCorpusSelectedListener listener) {
		mListener = listener;
	}

	public FaceRelativeLayoutDrift(Context context) {
		super(context);
		this.context = context; 
		this.hideSendImageBtn = false;
	}

	public FaceRelativeLayoutDrift(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		// Loads emoticon set 1 into the shared FaceConversionUtil before onFinishInflate reads its
		// emojiLists; the one-argument constructor does not do this.
		FaceConversionUtil.getInstace().getFileText(context,1); // 初始化表情
	}

	@Override
	protected void onFinishInflate() {
		// Child views exist only after inflation, so the lookups in onCreate must run here and not
		// in a constructor.
		super.onFinishInflate();
		emojis = FaceConversionUtil.getInstace().emojiLists;
		onCreate();
	}
	
	/**
	 * Init_View must come first because the later steps use the views it finds. Init_Point sizes
	 * its dots from pageViews, so it must follow Init_viewPager.
	 */
	private void onCreate(){
		Init_View();
		Init_viewPager();
		Init_Point();
		Init_Data();
	}
	
	/**
	 * Reloads emoticon data for currentType into the shared FaceConversionUtil. It then rebuilds
	 * pages, dots and adapter from the new emojiLists and disables the matching type button.
	 */
	private void reCreate(){
		FaceConversionUtil.getInstace().getFileText(context,currentType);
		current = 0;
		emojis = FaceConversionUtil.getInstace().emojiLists;
		Init_viewPager();
		Init_Point();
		Init_Data();
		this.setFaceButtonStatus(currentType);
	}
	
	/**
	 * Returns true only if the picker panel was visible and has now been hidden; the soft keyboard
	 * is hidden either way.
	 */
	public boolean hideFaceView(){
		boolean tagL = false;
		buttonChattingSetmodeFace.setPressed(false);
		CommonUtils.hideSoftInput(context, (View) et_sendmessage);
		if(view.getVisibility() == View.VISIBLE){
			view.setVisibility(View.GONE);
			tagL = true;
		}
		return tagL;
	}

	/**
	 * @param status 是否影藏发送图片button
	 */
	public void setHideSendImageBtnStatus(boolean status) {
		hideSendImageBtn = status;
	}

	/**
	 * 初始化控件
	 */
	private void Init_View() {
		vp_face = (ViewPager) findViewById(R.id.vp_contains);
		et_sendmessage = (EditText) findViewById(R.id.setting_msg_txtbox);
		et_sendmessage_hide = (EditText) findViewById(R.id.setting_msg_txtbox_hide);

		layout_point = (LinearLayout) findViewById(R.id.iv_image);
		btn_setting_msg = (Button) findViewById(R.id.btn_setting_msg);//btn_setting_msg

		btn_setting_imgsend = (Button) findViewById(R.id.btn_setting_imgsend);//btn_setting_imgsend
		buttonChattingSetmodeInput = (ImageButton) findViewById(R.id.buttonChattingSetmodeInput);
		buttonChattingSetmodeFace = (ImageButton) findViewById(R.id.buttonChattingSetmodeFace);

		view = findViewById(R.id.ll_facechoose);
		
		buttonDefault = (Button)findViewById(R.id.face_button_default);
		buttonEmoji = (Button)findViewById(R.id.face_button_emoji);
		buttonCartoon = (Button)findViewById(R.id.face_button_cartoon);
		buttonDel = (ImageButton)findViewById(R.id.face_button_del);
		
		
		faceChatInputBox = (FrameLayout)findViewById(R.id.faceChatInputBox);
		try{
			faceChatInputBox2 = (FrameLayout)findViewById(R.id.faceChatInputBox2);
		}catch(Exception ex){
			
		}
		
		faceChatVoiceBox = (LinearLayout)findViewById(R.id.faceChatVoiceBox);
		
		// 设置发送按钮不可点击
		btn_setting_msg.setEnabled(false);
		et_sendmessage.addTextChangedListener(this);
		et_sendmessage.setOnClickListener(this);
		buttonChattingSetmodeInput.setOnClickListener(this);
		buttonChattingSetmodeFace.setOnClickListener(this);
		// 发送按钮监听事件
		btn_setting_msg.setOnClickListener(this);
		buttonDefault.setOnClickListener(this);
		buttonEmoji.setOnClickListener(this);
		buttonCartoon.setOnClickListener(this);
		buttonDel.setOnClickListener(this);
		this.setFaceButtonStatus(1);
	}
	
	/**
	 * Enables all three type buttons, then disables the one for the given set so the active set
	 * cannot be picked again. For any value other than 1 to 3, the dot row stays hidden.
	 */
	public void setFaceButtonStatus(int currentTypeIn){
		layout_point.setVisibility(View.GONE);
		buttonDefault.setEnabled(true);
		buttonEmoji.setEnabled(true);
		buttonCartoon.setEnabled(true);
		switch (currentTypeIn) {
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
		}
	}

	/**
	 * Example: with 3 emoticon groups, pageViews holds 5 views (blank, three grids, blank), so
	 * grid i sits at pager position i+1 and at faceAdapters index i.
	 */
	private void Init_viewPager() {
		pageViews = new ArrayList<>();
		
		// 左侧添加空页
		View nullView1 = new View(context);
		// 设置透明背景
		nullView1.setBackgroundColor(Color.TRANSPARENT);
		pageViews.add(nullView1);
		faceAdapters = new ArrayList<>();
		for (int i = 0; i < emojis.size(); i++) {
			GridView view = new GridView(context);
			// Each adapter is stored in faceAdapters at the same index as its group, so
			// onItemClick can reach it through current.
			FaceAdapter adapter = new FaceAdapter(context, emojis.get(i),this.currentType);
			view.setAdapter(adapter);
			faceAdapters.add(adapter);
			view.setOnItemClickListener(this);
			view.setNumColumns(this.columnsNum);
			view.setBackgroundColor(Color.TRANSPARENT);
			view.setHorizontalSpacing(0);
			view.setVerticalSpacing(0);
			view.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
			view.setCacheColorHint(0);
			
			if(this.currentType == 2){
				view.setPadding(0, 10, 0, 0);
			}
			
			view.setSelector(new ColorDrawable(Color.TRANSPARENT));
			
			view.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT));
			view.setGravity(Gravity.CENTER);
			pageViews.add(view);
		}
		
		// 右侧添加空页面
		View nullView2 = new View(context);
		// 设置透明背景
		nullView2.setBackgroundColor(Color.TRANSPARENT);
		pageViews.add(nullView2);
	}

	/**
	 * 绘制游标背景
	 */
	private void Init_Point() {
		pointViews = new ArrayList<>();
		// Clears dots from any earlier build before reCreate adds a fresh set.
		layout_point.removeAllViews();
		for (int i = 0; i < pageViews.size(); i++) {
			ImageView imageView = new ImageView(context);
			imageView.setBackgroundResource(R.drawable.page);
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT));
			layoutParams.leftMargin = 0;
			layoutParams.rightMargin =  getResources().getDimensionPixelSize(R.dimen.global_px18dp);
			layoutParams.width = getResources().getDimensionPixelSize(R.dimen.global_px8dp);
			layoutParams.height = getResources().getDimensionPixelSize(R.dimen.global_px8dp);
			layout_point.addView(imageView,layoutParams);
			// The two blank padding pages get hidden dots, so the visible dots line up with the
			// grid pages. Dot 1 starts highlighted because the pager opens on position 1.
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

		// Position 1 is the first grid page, and current 0 is its adapter index.
		vp_face.setCurrentItem(1);
		current = 0;
		vp_face.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int paramInt) {
				// Position 0 and the last position are blank pages. Landing on either moves the
				// pager one page inward, which fires this callback again with a grid position and
				// corrects current.
				current = paramInt - 1;
				// 描绘分页点
				draw_Point(paramInt);
				// 如果是第一屏或者是最后一屏禁止滑动
				if (paramInt == pointViews.size() - 1 || paramInt == 0) {
					if (paramInt == 0) {
						vp_face.setCurrentItem(paramInt + 1);// 第二屏 会再次实现该回调方法实现跳转.
						pointViews.get(1).setBackgroundResource(
								R.drawable.page_now);
					} else {
						vp_face.setCurrentItem(paramInt - 1);// 倒数第二屏
						pointViews.get(paramInt - 1).setBackgroundResource(
								R.drawable.page_now);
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

	// 表情点击监听
	@Override
	public void onClick(View paramView) {
		switch (paramView.getId()) {
			// Toggles between text mode (chatType 1) and voice mode (chatType 2). Voice mode hides
			// the text boxes, the picker panel and the keyboard; text mode restores the text boxes
			// and shows the keyboard.
			case R.id.buttonChattingSetmodeInput://切换文字输入和语音输入
				if(chatType == 1){
					chatType = 2;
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
				}else if(chatType == 2){
					chatType = 1;
					buttonChattingSetmodeInput.setImageResource(R.drawable.button_chat_setmode_voice);
					faceChatVoiceBox.setVisibility(View.GONE);
					faceChatInputBox.setVisibility(View.VISIBLE);
					
					try{
						faceChatInputBox2.setVisibility(View.VISIBLE);
					}catch(Exception e){
						
					}
					CommonUtils.showSoftInput(context,et_sendmessage);
				}
				break;
			// Sending or tapping the text box only closes the picker panel if it is open; the
			// message itself is not handled here.
			case R.id.btn_setting_msg:
			case R.id.setting_msg_txtbox:
				if(view.getVisibility() == View.VISIBLE){
					view.setVisibility(View.GONE);
					buttonChattingSetmodeFace.setPressed(false);
				}
				
				break;
			// If the picker is closed, this forces text mode, hides the keyboard, and after 100 ms
			// on a new Handler focuses the text box and shows the panel. If the picker is open,
			// the press closes it.
			case R.id.buttonChattingSetmodeFace:
				if(view.getVisibility() != View.VISIBLE){
					faceChatVoiceBox.setVisibility(View.GONE);
					faceChatInputBox.setVisibility(View.VISIBLE);
					try{
						faceChatInputBox2.setVisibility(View.VISIBLE);
					}catch(Exception e){
						
					}
					
					chatType = 1;
					
					CommonUtils.hideSoftInput(context, (View) et_sendmessage);
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							et_sendmessage.requestFocus();
							view.setVisibility(View.VISIBLE);
							buttonChattingSetmodeFace.setPressed(true);
						}
					}, 100);
				}else if(view.getVisibility() == View.VISIBLE){
					chatType = 1;
					view.setVisibility(View.GONE);
					buttonChattingSetmodeFace.setPressed(false);
				}
				break;
			// Each type button sets the set number and column count, then reCreate rebuilds the
			// pager for that set.
			case R.id.face_button_default:
				this.currentType = 1;
				this.columnsNum = 6;
				this.reCreate();
				break;
			case R.id.face_button_emoji:
				this.currentType = 2;
				this.columnsNum = 7;
				this.reCreate();
				break;
			case R.id.face_button_cartoon:
				this.currentType = 3;
				this.columnsNum = 4;
				this.reCreate();
				break;
			// Deletes the one char before the cursor; if that char is ']' and a '[' lies before
			// it, the whole bracketed code goes instead. Example: 'hi[smile]' with the cursor at 9
			// deletes from 2 to 9, leaving 'hi'.
			case R.id.face_button_del:
				int selectionL = et_sendmessage.getSelectionStart();
				String text = et_sendmessage.getText().toString();
				if (selectionL > 0) {
					String text2 = text.substring(selectionL - 1, selectionL);
					if ("]".equals(text2)) {
						int start = text.lastIndexOf("[", selectionL - 1);
						int end = selectionL;
						if (start >= 0) {
							et_sendmessage.getText().delete(start, end);
							return;
						}
					}
					et_sendmessage.getText()
							.delete(selectionL - 1, selectionL);
				}
				break;
			default:
				break;
		}
	}

	/**
	 * 绘制游标背景
	 */
	public void draw_Point(int index) {
		// Starts at 1 because dot 0 belongs to a blank page. Highlights only the dot at index and
		// resets all others from 1 on, including the hidden last dot.
		for (int i = 1; i < pointViews.size(); i++) {
			if (index == i) {
				pointViews.get(i).setBackgroundResource(R.drawable.page_now);
			} else {
				pointViews.get(i).setBackgroundResource(R.drawable.page);
			}
		}
	}

	// 向输入框里添加表情
	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
		
		// current selects the adapter of the visible page and arg2 the item in it. An emoticon
		// with an empty character is ignored, and the listener is not told of it.
		ChatEmoji emoji = (ChatEmoji) faceAdapters.get(current)
				.getItem(arg2);
		
		if (TextUtils.isEmpty(emoji.getCharacter()))
			return;
		
		if (mListener != null)
			mListener.onCorpusSelected(emoji);
		
		// Type-3 picks skip the count limit and go into the hidden text field, at most one per
		// 1500 ms. Other picks are refused with a toast once isFaceCanClick is false; otherwise
		// they are filtered, turned into an image span and appended to the visible box. The
		// listener above hears of picks that these checks then drop.
		if(emoji.getFaceType() == 3){
			//动态
			long currTm = System.currentTimeMillis();
			if(currTm - lastClickTm >= 1500){
				lastClickTm = currTm;
				isCartoonFaceIn = true;
				et_sendmessage_hide.append(emoji.getCharacter());
			}
		}else if(isFaceCanClick == false){
			CommonUtils.showToast(context, "亲，最多输入"+totalInputNum+"个表情哦！");
		}else{
			String content = emoji.getCharacter();
			content = CommonUtils.filterHtml(content);
			FaceConversionUtil fcu = FaceConversionUtil.getInstace();
		    SpannableString spannableString = fcu.getExpressionStringAll(context, content,null,-10);

		    et_sendmessage.append(spannableString);
		}
	    
		
	}
	
	public boolean getFaceLayerShowStatus(){
		boolean tagL = false;
		if (view.getVisibility() == View.VISIBLE) {
			tagL = true;
		}
		return tagL;
	}
	
	public boolean getCartoonFaceInStatus(){
		return isCartoonFaceIn;
	}
	
	/**
	 * Whatever value is passed, the hidden text field is also emptied.
	 */
	public void setCartoonFaceInStatus(boolean statusL){
		isCartoonFaceIn = statusL;
		this.et_sendmessage_hide.setText("");
	}
	
	public void hideCartoonFace(){
		buttonCartoon.setVisibility(View.GONE);
	}
	
	/**
	 * onTextChanged recomputes isFaceCanClick from the text, so this value lasts only until the
	 * next edit.
	 */
	public void setFaceIfCanInput(boolean isCanInput){
		isFaceCanClick = isCanInput;
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before,
							  int count) {
		// The trimmed text decides the state, so whitespace-only text counts as empty: the send
		// button is disabled and the limit lifted. With text, the send button shows and is
		// enabled, and picks are blocked once the content holds 35 or more emoticons.
		String inputTxt = et_sendmessage.getText().toString().trim();
		if (inputTxt.length() > 0) {
			btn_setting_imgsend.setVisibility(View.GONE);
			// 设置发送按钮可点击
			btn_setting_msg.setVisibility(View.VISIBLE);
			btn_setting_msg.setEnabled(true);
			
			int outNumbers = FaceConversionUtil.getInstace().getFaceNumFromContent(context, inputTxt);
			if(outNumbers >= this.totalInputNum){
				isFaceCanClick = false;
			}else{
				isFaceCanClick = true;
			}
		} else {
			// btn_setting_imgsend is made visible again unless it is meant to stay hidden.
			if (!hideSendImageBtn){
				btn_setting_msg.setVisibility(View.GONE);
				btn_setting_imgsend.setVisibility(View.VISIBLE);
			}

			// 设置发送按钮不可点击
			btn_setting_msg.setEnabled(false);
			isFaceCanClick = true;
		}
	}

	@Override
	public void afterTextChanged(Editable s) {

	}

	// 自定义接口，由调用者实现
	public interface OnCorpusSelectedListener {


		/**
		 * Called from onItemClick for every pick with a non-empty character, before the limit and
		 * throttle checks.
		 */
		void onCorpusSelected(ChatEmoji emoji);
		
		void onCorpusDeleted();
	}
	
	//以下2个变量
	private String length;
	private boolean hideSendImageBtn;
}
