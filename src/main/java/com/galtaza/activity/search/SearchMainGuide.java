/*
 * Shows a full-screen guide layout and closes it as soon as the user taps its container box.
 * onCreate inflates the layout and registers the activity as that box's click listener, and
 * onClick finishes only for that id.
 */
package com.galtaza.activity.search;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import com.galtaza.R;

public class SearchMainGuide extends Activity implements View.OnClickListener
{
    private RelativeLayout guideBox;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_main_guide);

        guideBox = (RelativeLayout)findViewById(R.id.guideSearchMainBox);
        guideBox.setOnClickListener(this);
    }

    @Override
    public void onClick(View v)
    {
        switch(v.getId()){
            case R.id.guideSearchMainBox:
                finish();
                break;
        }
    }
}
