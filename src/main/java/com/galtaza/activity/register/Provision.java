/*
 * Screen that shows the registration agreement: it fills a text view from the provision_info
 * string and turns the header's left button into a back button with the back icon and a fixed
 * caption. Pressing that button calls finish(true), and onCreate registers the screen with
 * AgentApplication through addOtherActivity.
 */
package com.galtaza.activity.register;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.galtaza.R;
import com.galtaza.activity.AgentApplication;
import com.galtaza.activity.BaseActivity;

public class Provision extends BaseActivity implements View.OnClickListener {
    private Button backButton;
    private TextView provisionText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_provision);

        provisionText = (TextView) findViewById(R.id.provisionTxt);
        backButton = (Button) findViewById(R.id.header_btn_left);
        backButton.setText("注册协议");

        Drawable topDrawable = getResources().getDrawable(R.drawable.icn_back);
        // The back icon goes to the left of the caption, sized to its intrinsic bounds.
        backButton.setCompoundDrawablesWithIntrinsicBounds(topDrawable, null, null, null);
        provisionText.setText(getResources().getString(R.string.provision_info));

        backButton.setOnClickListener(this);

        AgentApplication ag = (AgentApplication) mContext.getApplicationContext();
        ag.addOtherActivity(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.header_btn_left:
                finish(true);
                break;
        }
    }
}
