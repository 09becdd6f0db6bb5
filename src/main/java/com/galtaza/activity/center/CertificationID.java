/*
 * Shows the ID-certification menu. onCreate binds the header button, both rows and the guide to
 * one click handler. onResume redraws which rows and status texts are visible from status fields
 * held statically on CertificationActivity. Tapping the ID row or the photo row opens
 * CertificationFaster or CertificationPhoto. The one-time guide is dismissed by a tap that stores
 * a per-user flag.
 */
package com.galtaza.activity.center;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galtaza.R;
import com.galtaza.activity.BaseActivity;
import com.galtaza.util.CommonUtils;
import com.galtaza.util.UserConfig;

public class CertificationID extends BaseActivity implements View.OnClickListener {
    private Button headerLeftButton;
    private RelativeLayout idRow;
    private RelativeLayout photoRow;	
    private TextView idVerifiedText;
    private TextView photoVerifiedText;
    private LinearLayout idSection;
    private TextView idDividerText;
    private LinearLayout guideLayout;
    private TextView guidePhotoText;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_certification_id);
        
        // mContext is set here because onResume and onClick pass it to UserConfig and to the
        // Intents.
        mContext = this;
        
        headerLeftButton = (Button) findViewById(R.id.header_btn_left);
        idRow = (RelativeLayout) findViewById(R.id.certification_id_rl_id);
        photoRow = (RelativeLayout) findViewById(R.id.certification_id_rl_photo);
        idVerifiedText = (TextView) findViewById(R.id.certification_id_tv_had_id);
        photoVerifiedText = (TextView) findViewById(R.id.certification_id_tv_had_photo);
        idSection = (LinearLayout) findViewById(R.id.certification_id_ll);
        idDividerText = (TextView) findViewById(R.id.certification_id_tv_divider_id);
        guideLayout = (LinearLayout) findViewById(R.id.certification_id_ll_gudie);
        guidePhotoText = (TextView) findViewById(R.id.certification_id_tv_guide_has_photo);
                
        headerLeftButton.setText(R.string.title_activity_certification_id);
        Drawable LeftDrable = getResources().getDrawable(R.drawable.icn_back);
    	headerLeftButton.setBackgroundResource(R.drawable.button_right_header_selector);
    	headerLeftButton.setCompoundDrawablesWithIntrinsicBounds(LeftDrable, null, null, null);
   	 	headerLeftButton.setOnClickListener(this);
   	 	idRow.setOnClickListener(this);
   	 	photoRow.setOnClickListener(this);
   	 	guideLayout.setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
    	// This runs on every resume, so the screen reflects status changes made while a child
    	// screen was open; statuses other than 0 to 3 leave the views as they were.
    	switch (CertificationActivity.authStatus) {
			case 0:
			case 3:
				idSection.setVisibility(View.VISIBLE);
		   		// With a non-empty passText the guide text is made INVISIBLE, which keeps its
		   		// space; the empty case removes both texts with GONE.
		   		if (!CertificationActivity.passText.equals("") && CertificationActivity.passText.length() > 0 ) {
		   			photoVerifiedText.setText("您已经认证的证件：" + CertificationActivity.passText);
		   			photoVerifiedText.setVisibility(View.VISIBLE);
		   			guidePhotoText.setVisibility(View.INVISIBLE);
		   		} else {
		   			guidePhotoText.setVisibility(View.GONE);
		   			photoVerifiedText.setVisibility(View.GONE);
		   		}
		   		idVerifiedText.setVisibility(View.GONE);
		   		
		   		// When express is 1 the ID row and its divider are hidden and the guide is never
		   		// offered; otherwise the guide appears only while the stored flag is still false.
		   		if (CertificationActivity.express == 1) {
		   			idRow.setVisibility(View.GONE);
		   			idDividerText.setVisibility(View.GONE);
		   		} else {
		            if (!UserConfig.getUserBoolean(mContext, "guide_certification_faster")) {
		            	guideLayout.setVisibility(View.VISIBLE);
		            }
		   		}
		        break;
				 
			// Status 1 hides the whole ID section and reuses the photo text line for the
			// pending-review message.
			case 1:
				idSection.setVisibility(View.GONE);
				idVerifiedText.setVisibility(View.GONE);
				photoVerifiedText.setVisibility(View.VISIBLE);
				photoVerifiedText.setText("您的证件已经提交，请耐心等待审核...");
				break;
				
			// Status 2 shows the verified label, and shows the certified document text only when
			// passText is non-empty.
			case 2:
				idSection.setVisibility(View.GONE);
				idVerifiedText.setVisibility(View.VISIBLE);
				
	   			if (!CommonUtils.isEmpty(CertificationActivity.passText)) {
	   				photoVerifiedText.setText("您已经认证的证件：" + CertificationActivity.passText);
	   				photoVerifiedText.setVisibility(View.VISIBLE);
	   			} else {
		   			photoVerifiedText.setVisibility(View.GONE);
	   			}
				break;
				
			default:
				break;
		}
    }

	@Override
	public void onClick(View v) {
		Intent intent;
		switch (v.getId()) {
			case R.id.certification_id_rl_id:
				intent = new Intent(mContext, CertificationFaster.class);
				startActivity(intent);
	    		setActivityInAnimation();
				break;
				
			case R.id.certification_id_rl_photo:
				intent = new Intent(mContext, CertificationPhoto.class);
				startActivity(intent);
	    		setActivityInAnimation();
				break;
				
			case R.id.certification_id_ll_gudie:
				// Storing the flag before hiding the guide keeps onResume from showing it again on
				// later visits.
				UserConfig.putUserBoolean(mContext, "guide_certification_faster", true);
				guideLayout.setVisibility(View.GONE);
				break;
				
			case R.id.header_btn_left:
				finish(true);
				break;
		}
	}
}
