/*
 * Shows the recommend guide layout, and a tap anywhere on its root layout stores
 * "recommend_main_guide1" as true in the user config, returns RESULT_OK to the caller and closes
 * the screen.
 */
package com.galtaza.activity.recommend;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.galtaza.R;
import com.galtaza.util.UserConfig;

public class RecommendGuide extends Activity{
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.recommend_main_guide);
		LinearLayout rl = (LinearLayout)findViewById(R.id.recommend_main_guide_rl);
		rl.setOnClickListener(new View.OnClickListener()	{
			public void onClick(View view)
			{
				//记录用户点击
				UserConfig.putUserBoolean(RecommendGuide.this,"recommend_main_guide1",true);
				setResult(RESULT_OK);
				finish();	
			}
		});
	}
}
