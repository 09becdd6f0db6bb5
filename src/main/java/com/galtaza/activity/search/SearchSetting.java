/*
 * Lets the user edit a set of search filters and hand them back to the caller. onCreate takes the
 * starting SearchConditionCell from the "searchData" extra when it is present and turns each field
 * into label text. It also expands the extra-conditions box if the per-user preferences say such
 * filters were saved. Tapping a row opens ScrollPicker with a type string and the current
 * condition, and onActivityResult writes the picked value into searchCondition and its label. The
 * header search button saves every field to SharedPreferences, then returns the condition with
 * result code 1010 and finishes.
 */
package com.galtaza.activity.search;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galtaza.R;
import com.galtaza.activity.BaseActivity;
import com.galtaza.activity.commen.ScrollPicker;
import com.galtaza.util.CommonUtils;
import com.galtaza.util.LocationLookup;

public class SearchSetting extends BaseActivity implements View.OnClickListener
{
    // 当前查询条件记录
    private SharedPreferences prefs;
    /**
     * The editor is created once in onCreate and kept for saveSearchParams, so saving depends on
     * onCreate having run first.
     */
    private SharedPreferences.Editor prefsEditor;

    // 布局变量申明
    private Button leftButton;
    private Button rightButton;

    private RelativeLayout sexLayout;
    private RelativeLayout avatarLayout;
    private RelativeLayout locationLayout;
    private RelativeLayout ageLayout;
    private RelativeLayout heightLayout;
    private RelativeLayout marriageLayout;
    private RelativeLayout educationLayout;
    private RelativeLayout salaryLayout;
    private RelativeLayout houseLayout;
    private RelativeLayout autoLayout;
    private RelativeLayout moreLayout;

    /**
     * Its text and arrow icon are swapped by setMoreVisible to show whether moreBox is open or
     * closed.
     */
    private Button moreButton;

    private TextView sexValue;
    private TextView avatarValue;
    private TextView locationValue;
    private TextView ageValue;
    private TextView heightValue;
    private TextView marriageValue;
    private TextView educationValue;
    private TextView salaryValue;
    private TextView houseValue;
    private TextView autoValue;
    /**
     * The visibility of this container is the only state toggleMoreConditions reads to decide
     * which way to toggle.
     */
    private LinearLayout moreBox;

    /**
     * Working copy of the filter. It starts as a default instance, is replaced by the caller's
     * extra in onCreate, is changed by onActivityResult, and is what gets saved and returned.
     */
    private SearchConditionCell searchCondition = new SearchConditionCell();

    // 关联Activity请求requestCode
    private final int requestCodePicker = 101;

    // 选择器返回关联resultCode
    private final int resultLocation = 202;
    /**
     * onActivityResult dispatches on these result codes, so each must equal the code the picker
     * sets for that type. resultLocation above belongs to the same set.
     */
    private final int resultAge = 203;
    private final int resultHeight = 204;
    private final int resultMarriage = 205;
    private final int resultEducation = 206;
    private final int resultSalary = 207;
    private final int resultHouse = 208;
    private final int resultAuto = 209;
    private final int resultSex = 211;
    private final int resultAvatar = 212;

    // 跳转到搜索结果页面resultCode
    private final int resultSearch = 1010;

    /**
     * activity创建
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_setting);

        // 布局变量关联
        leftButton = (Button)findViewById(R.id.header_btn_left);
        rightButton = (Button)findViewById(R.id.header_right_btn);

        sexLayout = (RelativeLayout)findViewById(R.id.search_setting_sex);
        avatarLayout = (RelativeLayout)findViewById(R.id.search_setting_avatar);
        locationLayout = (RelativeLayout)findViewById(R.id.search_setting_location);
        ageLayout = (RelativeLayout)findViewById(R.id.search_setting_age);
        heightLayout = (RelativeLayout)findViewById(R.id.search_setting_height);
        marriageLayout = (RelativeLayout)findViewById(R.id.search_setting_hunshi);
        educationLayout = (RelativeLayout)findViewById(R.id.search_setting_xueli);
        salaryLayout = (RelativeLayout)findViewById(R.id.search_setting_yuexin);
        houseLayout = (RelativeLayout)findViewById(R.id.search_setting_goufang);
        autoLayout = (RelativeLayout)findViewById(R.id.search_setting_gouche);
        moreLayout = (RelativeLayout)findViewById(R.id.search_setting_more);

        moreButton = (Button)findViewById(R.id.search_setting_more_button);

        sexValue = (TextView)findViewById(R.id.search_setting_sex_value);
        avatarValue = (TextView)findViewById(R.id.search_setting_avatar_value);
        locationValue = (TextView)findViewById(R.id.search_setting_location_value);
        ageValue = (TextView)findViewById(R.id.search_setting_age_value);
        heightValue = (TextView)findViewById(R.id.search_setting_height_value);
        marriageValue = (TextView)findViewById(R.id.search_setting_hunshi_value);
        educationValue = (TextView)findViewById(R.id.search_setting_xueli_value);
        salaryValue = (TextView)findViewById(R.id.search_setting_yuexin_value);
        houseValue = (TextView)findViewById(R.id.search_setting_goufang_value);
        autoValue = (TextView)findViewById(R.id.search_setting_gouche_value);
        moreBox = (LinearLayout)findViewById(R.id.search_more_box);

        // 标题栏部分设置
        leftButton.setText(R.string.str_setting_conditions);
        leftButton.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.icn_back), null, null, null);
        rightButton.setText(R.string.str_search);
        // The right header button is made visible here so it can act as the search action handled
        // in onClick.
        rightButton.setVisibility(View.VISIBLE);

        leftButton.setOnClickListener(this);
        rightButton.setOnClickListener(this);

        // 搜索条件区域设置
        sexLayout.setOnClickListener(this);
        avatarLayout.setOnClickListener(this);
        locationLayout.setOnClickListener(this);
        ageLayout.setOnClickListener(this);
        heightLayout.setOnClickListener(this);
        marriageLayout.setOnClickListener(this);
        educationLayout.setOnClickListener(this);
        salaryLayout.setOnClickListener(this);
        houseLayout.setOnClickListener(this);
        autoLayout.setOnClickListener(this);
        moreLayout.setOnClickListener(this);

        // 当前已经进行的搜素条件显示
        String shareKey = "userinfo" + userManager.getProfile().uid;
        prefs = mContext.getSharedPreferences(shareKey, Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();

        // saveSearchParams sets this flag when any height, marriage, education, salary, house,
        // auto or hukou filter is set, so a screen reopened after such a search starts with the
        // extra box expanded.
        boolean isSetSearchParam = prefs.getBoolean("isSetSettingParam", false);
        if(isSetSearchParam){
            setMoreVisible(true);
        }

        // Without the extra, the default SearchConditionCell is kept. The cast relies on the
        // caller having stored a SearchConditionCell under this key.
        if(getIntent().hasExtra("searchData")){
            // 传递筛选数据对象
            searchCondition = (SearchConditionCell)getIntent().getParcelableExtra("searchData");
        }

        // 性别
        if(searchCondition.sex >= 0){
            // Sex uses 0 as a valid array index, so only negative values count as unset and leave
            // the label's layout text. The value must be below the array length or the lookup
            // throws.
            String[] sexValue = getResources().getStringArray(R.array.profile_sex_array);
            this.sexValue.setText(sexValue[searchCondition.sex]);
        }

        // 头像
        if (searchCondition.avatar == 0){
            // Any non-zero avatar value is shown as the has-avatar choice, and 0 means no
            // restriction.
            this.avatarValue.setText(R.string.str_unlimited);
        }
        else{
            this.avatarValue.setText(R.string.str_has_avatar);
        }

        // 区域
        int pIndex = LocationLookup.indexOfSearchLocationCode(mContext, String.valueOf(searchCondition.location));
        // Both ids are turned into list indices by their string code and then into names. The
        // names are fetched before the branch, even when only the unlimited text ends up shown.
        int cIndex = LocationLookup.indexOfSearchSubLocationCode(mContext, pIndex, String.valueOf(searchCondition.subLocation));
        String locationName = LocationLookup.searchLocationName(mContext, pIndex);
        String sublocationName = LocationLookup.searchSubLocationName(mContext, pIndex, cIndex, false);
        // Three cases apply. Both ids 0 shows unlimited, and a location with sub-location 0 shows
        // the location name alone. Anything else joins the two names with no separator, e.g.
        // location 11 with subLocation 1101 shows both names back to back.
        if(searchCondition.location == searchCondition.subLocation && searchCondition.location == 0){
            locationValue.setText(R.string.str_unlimited);
        }else if(searchCondition.location > 0 && searchCondition.subLocation == 0){
            locationValue.setText(locationName);
        }else{
            locationValue.setText(locationName + sublocationName);
        }

        // 年龄
        String showAgeTxt = "";
        // An age bound of 61 or above means no upper limit. For example, 20 and 30 gives "20 - 30"
        // plus the age suffix, 25 and 61 gives "25" plus the at-least suffix, and 61 and 70 gives
        // the fixed over-60 text.
        if(searchCondition.minAge > 0 && searchCondition.maxAge > 0){
            if(searchCondition.minAge != searchCondition.maxAge){
                if(searchCondition.minAge < 61 && searchCondition.maxAge < 61){
                    // 20 - 30岁
                    showAgeTxt = searchCondition.minAge + " - " + searchCondition.maxAge + getString(R.string.str_age);
                }else if(searchCondition.minAge < 61 && searchCondition.maxAge >= 61){
                    // 20岁以上
                    showAgeTxt = searchCondition.minAge + getString(R.string.str_at_least_years_of_age);
                }else if(searchCondition.minAge >= 61 && searchCondition.maxAge >= 61){
                    // 60岁以上
                    showAgeTxt = getString(R.string.str_at_least_60_years_of_age);
                }
            }else{
                // With equal bounds, 61 selects the over-60 text and lower values show a single
                // age, such as "30" plus the age suffix.
                if(searchCondition.minAge == searchCondition.maxAge && searchCondition.minAge == 61){
                    // 60岁以上
                    showAgeTxt = getString(R.string.str_at_least_60_years_of_age);
                }else if(searchCondition.minAge == searchCondition.maxAge && searchCondition.minAge < 61){
                    // 30岁
                    showAgeTxt = searchCondition.minAge + getString(R.string.str_age);
                }
            }
        }else if(searchCondition.minAge > 0 && searchCondition.maxAge <= 0){
            // 20岁以上
            showAgeTxt = searchCondition.minAge + getString(R.string.str_at_least_years_of_age);
        }else if(searchCondition.minAge <= 0 && searchCondition.maxAge > 0){
            // With only an upper bound, anything above 60 is read as no limit. Otherwise, e.g.
            // maxAge 30, it shows "30" with the under-age suffix.
            if (searchCondition.maxAge > 60){
                // 不限
                showAgeTxt = getString(R.string.str_unlimited);
            }else{
                // 30岁以下
                showAgeTxt = searchCondition.maxAge + getString(R.string.str_under_the_age);
            }
        }else if(searchCondition.minAge <= 0 && searchCondition.maxAge <= 0){
            showAgeTxt = getString(R.string.str_unlimited);
        }
        this.ageValue.setText(showAgeTxt);

        // 身高
        String showHeightTxt = "";
        // Height follows the same zero-means-unset rule as age but has no cap value. For example,
        // 0 and 180 gives "180" with the below suffix, 160 and 180 gives a range, 170 on both
        // gives a single value, and 160 with 0 gives the at-least suffix.
        if(searchCondition.minHeight <= 0 && searchCondition.maxHeight <= 0){
            showHeightTxt = getString(R.string.str_unlimited);
        }else if(searchCondition.minHeight <= 0 && searchCondition.maxHeight > 0){
            showHeightTxt = searchCondition.maxHeight + getString(R.string.str_below_cm);
        }else if(searchCondition.minHeight > 0 && searchCondition.maxHeight > 0){
            if(searchCondition.minHeight != searchCondition.maxHeight){
                showHeightTxt = searchCondition.minHeight + " - " + searchCondition.maxHeight + getString(R.string.str_cm);
            }else{
                showHeightTxt = searchCondition.minHeight + getString(R.string.str_cm);
            }
        }else if(searchCondition.minHeight > 0 && searchCondition.maxHeight <= 0){
            showHeightTxt = searchCondition.minHeight + getString(R.string.str_at_least_years_of_cm);
        }else if(searchCondition.minHeight > 0 && searchCondition.maxHeight > 0){
            if(searchCondition.minHeight == searchCondition.maxHeight){
                showHeightTxt = searchCondition.minHeight + getString(R.string.str_cm);
            }
        }
        this.heightValue.setText(showHeightTxt);

        // 婚姻
        if(searchCondition.marriage > 0){
            // For this field and the four below it, index 0 is treated as unset, so the label
            // keeps its layout text. A positive value is used directly as an index into the
            // matching string array and must be in range.
            String[] marriageValue = getResources().getStringArray(R.array.search_condition_marriage);
            this.marriageValue.setText(marriageValue[searchCondition.marriage]);
        }

        // 学历
        if(searchCondition.education > 0){
            String[] educationValue = getResources().getStringArray(R.array.search_condition_education);
            this.educationValue.setText(educationValue[searchCondition.education]);
        }

        // 月薪
        if(searchCondition.salary > 0){
            String[] salaryValue = getResources().getStringArray(R.array.search_condition_income);
            this.salaryValue.setText(salaryValue[searchCondition.salary]);
        }

        // 购房
        if(searchCondition.house > 0){
            String[] houseValue = getResources().getStringArray(R.array.search_condition_house);
            this.houseValue.setText(houseValue[searchCondition.house]);
        }

        // 购车
        if(searchCondition.auto > 0){
            String[] autoValue = getResources().getStringArray(R.array.search_condition_auto);
            this.autoValue.setText(autoValue[searchCondition.auto]);
        }
    }

    /**
     * 点击事件
     */
    @Override
    public void onClick(View v){
        switch(v.getId()){
            case R.id.header_btn_left:{
                // Leaves without calling saveSearchParams or setResult, so edits made on this
                // screen are not written to the preferences.
                this.finish(true);
                break;
            }
            case R.id.header_right_btn:{
                // 保存 本次搜索条件
                this.saveSearchParams();
                // 跳转到搜索结果页面
                Intent searchIntent = new Intent();
                // Saving comes before setResult, so the preferences already hold this condition
                // when the caller receives it. The caller reads result code 1010 and the
                // "searchData" extra.
                searchIntent.putExtra("searchData", searchCondition);

                setResult(resultSearch, searchIntent);
                finish(true);
                break;
            }
            case R.id.search_setting_sex:{
                // Every picker row follows this pattern. A type string tells ScrollPicker which
                // list to show and the current condition goes with it. All rows share request code
                // 101, so onActivityResult tells them apart only by result code.
                Intent sexIntent = new Intent(mContext, ScrollPicker.class);
                sexIntent.putExtra("type", "sex");
                sexIntent.putExtra("searchData", searchCondition);
                this.startActivityForResult(sexIntent, requestCodePicker);
                break;
            }
            case R.id.search_setting_avatar:{
                Intent avatarIntent = new Intent(mContext, ScrollPicker.class);
                avatarIntent.putExtra("type", "avatar");
                avatarIntent.putExtra("searchData", searchCondition);
                this.startActivityForResult(avatarIntent, requestCodePicker);
                break;
            }
            case R.id.search_setting_location:{
                Intent cityIntent = new Intent(mContext, ScrollPicker.class);
                cityIntent.putExtra("type", "city");
                // Only the location picker also gets scrollDataType, which is set to 0.
                cityIntent.putExtra("scrollDataType", 0);
                cityIntent.putExtra("searchData", searchCondition);
                this.startActivityForResult(cityIntent, requestCodePicker);
                break;
            }
            case R.id.search_setting_age:{
                Intent ageIntent = new Intent(mContext, ScrollPicker.class);
                ageIntent.putExtra("type", "age");
                ageIntent.putExtra("searchData", searchCondition);
                this.startActivityForResult(ageIntent, requestCodePicker);
                break;
            }
            case R.id.search_setting_height:{
                Intent heightIntent = new Intent(mContext, ScrollPicker.class);
                heightIntent.putExtra("type", "height");
                heightIntent.putExtra("searchData", searchCondition);
                this.startActivityForResult(heightIntent, requestCodePicker);
                break;
            }
            case R.id.search_setting_hunshi:{
                Intent marriageIntent = new Intent(mContext, ScrollPicker.class);
                marriageIntent.putExtra("type", "marriage");
                marriageIntent.putExtra("searchData", searchCondition);
                this.startActivityForResult(marriageIntent, requestCodePicker);
                break;
            }
            case R.id.search_setting_xueli:{
                Intent eduIntent = new Intent(mContext, ScrollPicker.class);
                eduIntent.putExtra("type", "education");
                eduIntent.putExtra("searchData", searchCondition);
                this.startActivityForResult(eduIntent, requestCodePicker);
                break;
            }
            case R.id.search_setting_yuexin:{
                Intent salaryIntent = new Intent(mContext, ScrollPicker.class);
                salaryIntent.putExtra("type", "salary");
                salaryIntent.putExtra("searchData", searchCondition);
                this.startActivityForResult(salaryIntent, requestCodePicker);
                break;
            }
            case R.id.search_setting_goufang:{
                Intent houseIntent = new Intent(mContext, ScrollPicker.class);
                houseIntent.putExtra("type", "house");
                houseIntent.putExtra("searchData", searchCondition);
                this.startActivityForResult(houseIntent, requestCodePicker);
                break;
            }
            case R.id.search_setting_gouche:{
                Intent autoIntent = new Intent(mContext, ScrollPicker.class);
                autoIntent.putExtra("type", "auto");
                autoIntent.putExtra("searchData", searchCondition);
                this.startActivityForResult(autoIntent, requestCodePicker);
                break;
            }
            case R.id.search_setting_more:{
                this.toggleMoreConditions();
                break;
            }
        }
    }

    /**
     * 保存搜索条件到SharedPreferences
     */
    public void saveSearchParams()
    {
        // Every field is written, including the hukou pair that this screen never edits, so values
        // that arrived in the extra survive the save.
        prefsEditor.putInt("searchSex", searchCondition.sex);
        prefsEditor.putInt("searchAvatar", searchCondition.avatar);

        prefsEditor.putInt("searchLocation", searchCondition.location);
        prefsEditor.putInt("searchSubLocation", searchCondition.subLocation);

        prefsEditor.putInt("searchMinAge", searchCondition.minAge);
        prefsEditor.putInt("searchMaxAge", searchCondition.maxAge);

        prefsEditor.putInt("searchMinHeight", searchCondition.minHeight);
        prefsEditor.putInt("searchMaxHeight", searchCondition.maxHeight);

        prefsEditor.putInt("searchMarriage", searchCondition.marriage);
        prefsEditor.putInt("searchEducation", searchCondition.education);
        prefsEditor.putInt("searchSalary", searchCondition.salary);
        prefsEditor.putInt("searchHouse", searchCondition.house);
        prefsEditor.putInt("searchAuto", searchCondition.auto);

        prefsEditor.putInt("searchHukouLocation", searchCondition.hukouLocation);
        prefsEditor.putInt("searchHukouSubLocation", searchCondition.hukouSubLocation);

        // 判断时候 有设置 更多 的搜索条件
        if(
            searchCondition.minHeight > 0 || searchCondition.maxHeight > 0
            || searchCondition.marriage > 0 || searchCondition.education > 0
            || searchCondition.salary > 0 || searchCondition.house > 0
            || searchCondition.auto > 0
            || searchCondition.hukouLocation > 0 || searchCondition.hukouSubLocation > 0
        ){
            // Age, location, sex and avatar are left out of this test. A filter that sets only
            // those keeps the extra box collapsed on the next visit.
            prefsEditor.putBoolean("isSetSettingParam", true);
        }
        else{
            prefsEditor.putBoolean("isSetSettingParam", false);
        }

        // commit blocks until the puts above are stored and applies them as one batch.
        // isEditSetting is set on every save regardless of which fields changed.
        prefsEditor.putBoolean("isEditSetting", true);
        prefsEditor.commit();
    }

    /**
     * 页面返回数据处理
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // The literal 101 equals requestCodePicker. Results from other requests skip the switch
        // and only reach the superclass.
        if(requestCode == 101){
            String itemName;
            String itemId;
            // Each case reads the extras the picker returned for that type. Result codes not
            // listed, such as a cancelled picker's, match no case and change nothing.
            switch(resultCode){
                case resultLocation:{
                    String pName = data.getExtras().getString("pName");
                    String cName = data.getExtras().getString("cName");

                    String pId = data.getExtras().getString("pId");
                    String cId = data.getExtras().getString("cId");

                    // Ids arrive as strings and are parsed with CommonUtils.toInt. The label is
                    // rebuilt with the same three cases as onCreate, except that both-zero shows
                    // the picker's pName rather than the unlimited string.
                    searchCondition.location = CommonUtils.toInt(pId);
                    searchCondition.subLocation = CommonUtils.toInt(cId);

                    if(searchCondition.location == searchCondition.subLocation && searchCondition.location == 0){
                        locationValue.setText(pName);
                    }else if(searchCondition.location > 0 && searchCondition.subLocation == 0){
                        locationValue.setText(pName);
                    }else{
                        locationValue.setText(pName + cName);
                    }
                    break;
                }
                case resultSex: {
                    itemName = data.getExtras().getString("itemName");
                    itemId = data.getExtras().getString("itemId");

                    // Single-choice results carry itemId for the stored value and itemName for the
                    // label. The label shows the picker's own text rather than a lookup in this
                    // class's arrays.
                    searchCondition.sex = CommonUtils.toInt(itemId);
                    sexValue.setText(itemName);
                    break;
                }
                case resultAvatar: {
                    itemName = data.getExtras().getString("itemName");
                    itemId = data.getExtras().getString("itemId");

                    searchCondition.avatar = CommonUtils.toInt(itemId);
                    avatarValue.setText(itemName);
                    break;
                }
                case resultAge: {
                    // 年龄
                    String minAge = data.getExtras().getString("minAge");
                    String maxAge = data.getExtras().getString("maxAge");

                    // The age label is recomputed here with a different branch order from
                    // onCreate. With only a lower bound, 61 or more shows the over-60 text here,
                    // e.g. 61 and 0, while onCreate shows "61" with the at-least suffix. Keep both
                    // in mind when changing either.
                    searchCondition.minAge = CommonUtils.toInt(minAge);
                    searchCondition.maxAge = CommonUtils.toInt(maxAge);

                    String showAgeTxt = "";
                    if(searchCondition.minAge <= 0 && searchCondition.maxAge <= 0){
                        showAgeTxt = getString(R.string.str_unlimited);
                    }else if(searchCondition.minAge <= 0  && searchCondition.maxAge > 0){
                        if (searchCondition.maxAge > 60){
                            showAgeTxt = getString(R.string.str_unlimited);
                        }else{
                            showAgeTxt = searchCondition.maxAge + getString(R.string.str_under_the_age);
                        }
                    }else if(searchCondition.minAge > 0 && searchCondition.maxAge > 0){
                        if(searchCondition.minAge != searchCondition.maxAge){
                            if(searchCondition.minAge < 61 && searchCondition.maxAge < 61){
                                // 20 - 30岁
                                showAgeTxt = searchCondition.minAge + " - " + searchCondition.maxAge + getString(R.string.str_age);
                            }else if(searchCondition.minAge < 61 && searchCondition.maxAge >=61){
                                // 20岁以上
                                showAgeTxt = searchCondition.minAge + getString(R.string.str_at_least_years_of_age);
                            }
                        }
                        else{
                            // Equal bounds of 61 give the over-60 text. Any other equal pair, e.g.
                            // 30 and 30, shows the single age with the age suffix.
                            if(searchCondition.minAge == searchCondition.maxAge && searchCondition.minAge == 61){
                                // 60岁以上
                                showAgeTxt = getString(R.string.str_at_least_60_years_of_age);
                            }
                            else{
                                // 30岁
                                showAgeTxt = searchCondition.minAge + getString(R.string.str_age);
                            }
                        }
                    }else if(searchCondition.minAge >= 61){
                        // 60岁以上
                        showAgeTxt = getString(R.string.str_at_least_60_years_of_age);
                    }else{
                        // 20岁以上
                        showAgeTxt = searchCondition.minAge + getString(R.string.str_at_least_years_of_age);
                    }

                    ageValue.setText(showAgeTxt);
                    break;
                }
                case resultHeight: {
                    // 身高
                    String minHeight = data.getExtras().getString("minHeight");
                    String maxHeight = data.getExtras().getString("maxHeight");

                    // The parsed ints choose the branch, but the range and single-value texts are
                    // built from the raw extra strings, so whatever the picker sent appears as is.
                    searchCondition.minHeight = CommonUtils.toInt(minHeight);
                    searchCondition.maxHeight = CommonUtils.toInt(maxHeight);

                    String showHeightTxt = "";
                    if(searchCondition.minHeight <= 0 && searchCondition.maxHeight <= 0){
                        showHeightTxt = getString(R.string.str_unlimited);
                    }else if(searchCondition.minHeight <= 0 && searchCondition.maxHeight > 0){
                        showHeightTxt = searchCondition.maxHeight + getString(R.string.str_below_cm);
                    }else if(searchCondition.minHeight > 0 && searchCondition.maxHeight > 0){
                        if(searchCondition.minHeight != searchCondition.maxHeight){
                            showHeightTxt = minHeight + " - " + maxHeight + getString(R.string.str_cm);
                        }else{
                            showHeightTxt = minHeight + getString(R.string.str_cm);
                        }
                    }else if(searchCondition.minHeight > 0 && searchCondition.maxHeight <= 0){
                        showHeightTxt = searchCondition.minHeight + getString(R.string.str_at_least_years_of_cm);
                    }
                    heightValue.setText(showHeightTxt);
                    break;
                }
                case resultMarriage: {
                    itemName = data.getExtras().getString("itemName");
                    itemId = data.getExtras().getString("itemId");

                    searchCondition.marriage = CommonUtils.toInt(itemId);
                    marriageValue.setText(itemName);
                    break;
                }
                case resultEducation: {
                    itemName = data.getExtras().getString("itemName");
                    itemId = data.getExtras().getString("itemId");

                    searchCondition.education = CommonUtils.toInt(itemId);
                    educationValue.setText(itemName);
                    break;
                }
                case resultSalary: {
                    itemName = data.getExtras().getString("itemName");
                    itemId = data.getExtras().getString("itemId");

                    searchCondition.salary = CommonUtils.toInt(itemId);
                    salaryValue.setText(itemName);
                    break;
                }
                case resultHouse: {
                    itemName = data.getExtras().getString("itemName");
                    itemId = data.getExtras().getString("itemId");

                    searchCondition.house = CommonUtils.toInt(itemId);
                    houseValue.setText(itemName);
                    break;
                }
                case resultAuto: {
                    itemName = data.getExtras().getString("itemName");
                    itemId = data.getExtras().getString("itemId");

                    searchCondition.auto = CommonUtils.toInt(itemId);
                    autoValue.setText(itemName);
                    break;
                }
            }
        }

        // The superclass is called for every result, including the ones handled above.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * 切换使用更多 搜索条件
     */
    private void toggleMoreConditions(){
        // Only GONE counts as collapsed, so a box that is VISIBLE or INVISIBLE is collapsed by the
        // next tap.
        if(moreBox.getVisibility() == View.GONE){
            this.setMoreVisible(true);
        }
        else{
            this.setMoreVisible(false);
        }
    }

    /**
     * 设置 更多 搜索条件的显示和隐藏
     */
    private void setMoreVisible(boolean isShow){
        // Both states set the same drawable padding and swap only the label and the left arrow
        // icon. The button text names the action the next tap will take.
        if(isShow){
            moreBox.setVisibility(View.VISIBLE);
            moreButton.setText(R.string.str_pack_up_more_conditions);
            moreButton.setCompoundDrawablePadding(getResources().getDimensionPixelSize(R.dimen.global_px9dp));
            moreButton.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.icn_arrow_shouqi), null, null, null);
        }
        else{
            moreBox.setVisibility(View.GONE);
            moreButton.setText(R.string.str_more_conditions);
            moreButton.setCompoundDrawablePadding(getResources().getDimensionPixelSize(R.dimen.global_px9dp));
            moreButton.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.icn_arrow_zhankai), null, null, null);
        }
    }
}
