/*
 * Shows the first password-recovery screen, where the user picks email or phone. Either choice
 * opens GetPasswordDetail with an int "type" extra, 1 for email and 2 for phone, then finishes
 * this screen so that back navigation skips it. The activity registers itself with the
 * AgentApplication at creation.
 */
package com.galtaza.activity.login;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.galtaza.R;
import com.galtaza.activity.AgentApplication;
import com.galtaza.activity.BaseActivity;

public class GetPassword extends BaseActivity implements View.OnClickListener {
    /** 返回 */
    private Button mBackButton;
    /** 使用邮箱按键 */
    private Button mUseEmailButton;
    /** 使用手机按键 */
    private Button mUseMobileButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_get_password);
        // mContext is set first because both the Intents in onClick and the application lookup
        // below read it.
        this.mContext = this;

        // 初始化控件
        mBackButton = (Button) findViewById(R.id.header_btn_left);
        mUseEmailButton = (Button) findViewById(R.id.buttonUseEmail);
        mUseMobileButton = (Button) findViewById(R.id.buttonUseMobile);

        // The header's left button doubles as the title, showing the screen name next to a back
        // icon.
        mBackButton.setText(R.string.str_get_password);
        mBackButton.setCompoundDrawablesWithIntrinsicBounds(
                this.getResources().getDrawable(R.drawable.icn_back), null,
                null, null);

        mBackButton.setOnClickListener(this);
        mUseEmailButton.setOnClickListener(this);
        mUseMobileButton.setOnClickListener(this);

        AgentApplication ag = (AgentApplication) mContext
                .getApplicationContext();
        // Registers this screen with the application object.
        ag.addOtherActivity(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.buttonUseMobile:
                // The "type" value is the only thing GetPasswordDetail receives; it uses 2 to
                // switch to phone mode.
                Intent detailIntentMobile = new Intent(mContext,
                        GetPasswordDetail.class);
                // 2：手机
                detailIntentMobile.putExtra("type", 2);
                this.startActivity(detailIntentMobile);
                // Finishing right after startActivity removes this screen from the back stack, and
                // setActivityInAnimation runs once the switch is under way.
                finish();
                setActivityInAnimation();
                break;
            case R.id.buttonUseEmail:
                Intent detailIntentEmail = new Intent(mContext,
                        GetPasswordDetail.class);
                // 1:邮箱
                detailIntentEmail.putExtra("type", 1);
                this.startActivity(detailIntentEmail);
                finish();
                setActivityInAnimation();
                break;
            case R.id.header_btn_left:
                finish(true);
                break;
            default:
                break;
        }
    }
}
