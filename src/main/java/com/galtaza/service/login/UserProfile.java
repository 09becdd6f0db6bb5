/*
 * Holds a user's login data, profile details, social-login tokens and partner preferences, and
 * converts them to and from a map keyed by fixed names. fromMap reads each key into its field,
 * decrypts password and md5pass with StringEncrypter, parses integer fields with Integer.parseInt
 * and splits comma-separated lists into arrays. toMap reverses each step: it encrypts the two
 * secrets, writes ints as decimal text and joins arrays with commas. A map produced by toMap can
 * therefore be passed back to fromMap. init stores the Context and fetches the ProfileManager from
 * ServiceLocator, and the conversions use neither.
 */
package com.galtaza.service.login;

import android.content.Context;

import com.galtaza.service.ServiceLocator;
import com.galtaza.util.CommonUtils;
import com.galtaza.util.StringEncrypter;

import java.util.HashMap;
import java.util.Map;

public class UserProfile implements MapConvertible {

    /**
     * Set by init from ServiceLocator's user info provider; null until init runs.
     */
    protected ProfileManager manager;
    /**
     * Set by init; neither fromMap nor toMap reads it.
     */
    public Context context;
    
    // 登录信息
    public String uid;
    public String username;
    /**
     * Held as plain text here; only its map form under "password" is encrypted.
     */
    public String password;
    /**
     * Like password, this appears encrypted in the map, under the key "md5pass".
     */
    public String md5Password;
    /**
     * loginType and openId map to the lower-case keys "logintype" and "openid".
     */
    public String loginType;
    public String openId; 
    /**
     * An int field, so fromMap needs "openType" present and numeric, otherwise Integer.parseInt
     * throws.
     */
    public int openType;
    /**
     * Kept as the raw text from "savepassword"; it is never parsed.
     */
    public String savePassword;
    /** The contact of the last chat sent or emptied; kept in memory only. */
    public String lastChatUid;
    /** The user last greeted (snsfeed/like_user); kept in memory only. */
    public String likedUid;
    /** The in-app ad switch that CommonUtils.isInAppAd reads; kept in memory only. */
    public String squareSwitch;
    /** The user last blocked from a profile page; kept in memory only. */
    public String shieldUid;
    /** The user last unfollowed from a profile page opened from the message lists; kept in memory only. */
    public String cancelledFocusUid;
    /** "1" or "2" while the account may not interact; kept in memory only. */
    public String interactLimit;
    
    /**
     * The string fields from here on map to keys equal to their names unless a comment names
     * another key.
     */
    public String score;
    public String sex;                  //性别
    public String age;                  //年龄
    public String height;               //身高
    public String weight;               //体重
    public String nickname;             //昵称
    /**
     * The location fields hold whatever text the map carries; nothing here checks or pairs
     * province and city values.
     */
    public String liveLocation;         //现居住地 省
    public String liveSubLocation;      //现居住地 市
    public String houseHoldLocation;    //户口省
    public String houseHoldSubLocation; //户口市
    public String homeTownLocation;     //故乡省
    public String homeTownSubLocation;  //故乡市
    public String household;            //户口
    public String householdSub;         //户口地
    /**
     * salary and nation are ints, so their keys must hold integer text such as "5000"; a missing
     * key makes fromMap throw.
     */
    public int salary;                  //薪资
    public int nation;                  //民族
    
    /**
     * Each avatar URL is copied unchanged under a key equal to its field name.
     */
    public String avatarUrl;
    public String avatarUrl70;
    public String avatarUrl150;
    public String avatarUrl200;
    public String avatarUrl280;
    
    /**
     * A numeric flag read from "haveAvatar". As with every int field, absent or non-numeric text
     * stops fromMap with NumberFormatException.
     */
    public int haveAvatar;
    public String myNote;
    /**
     * The birth fields are separate texts; nothing keeps birth consistent with birthYear,
     * birthMonth and birthDay.
     */
    public String birth;                // 用户生日
    public String birthYear;            // 生日年
    public String birthMonth;           // 生日月
    public String birthDay;             // 生日日
    /**
     * Maps to the lower-case key "birthpet".
     */
    public String birthPet;
    public int zodiac;                  //生肖
    public String star;                 //星座
    public String body;                 //体型
    public String marriage;             //婚姻
    public String education;            //学历
    public String house;                //住房情况
    public String car;                  //购车情况
    public String status;
    public String gid;
    public String completed;
    public String lastLoginTime;
    public String template;
    /**
     * Kept as text under the lower-case key "photocount", unlike the int fields.
     */
    public String photoCount;
    
    /**
     * identity and mobileAuth use keys that match their names and must parse as ints.
     */
    public int identity;                // 身份认证
    public int mobileAuth;              // 手机认证
    /**
     * Token fields map to snake_case keys (for example qqAccessToken to "qq_access_token") and are
     * stored as plain, unencrypted strings.
     */
    public String qqOpenId;
    public String qqAccessToken;
    public String qqExpiresIn;
    public String qqExpiresTime;
    public String weiboOpenId;
    public String weiboAccessToken;
    public String weiboExpiresIn;
    public String weiboExpiresTime;
    
    public String career;               //职业
    public String child;                //子女
    /**
     * companyName and company are two separate values, under "company_name" and "company".
     */
    public String companyName;          //公司名称
    /**
     * Maps to "work_states"; childPlan and marriagePlan below use "childplan" and "marriageplan".
     */
    public String workStates;           //在职状况
    public String smoke;                //是否吸烟
    public String drink;                //是否喝酒
    public String money;                //金钱观
    public String childPlan;            //子女计划
    public String marriagePlan;         //婚姻计划
    public String intro;
    public String tags;
    public String company;  

    /**
     * Kept as text under "min_age" and "max_age"; no numeric range is checked.
     */
    public String minAge;
    public String maxAge;
    /**
     * Converted to and from one comma-joined string under "friends_marriage" through joinArray and
     * splitToArray.
     */
    public String[] friendsMarriage;
    public String friendsEducation;
    /**
     * The remaining friends fields map to lower-case snake_case keys such as
     * "friends_homesublocation" and stay plain strings.
     */
    public String friendsHomeLocation;
    public String friendsHomeSubLocation;
    public String friendsLocations;
    public String friendsSubLocations;
    /**
     * Stored under "hobby" as comma-joined text, so a hobby that contains a comma comes back as
     * two entries.
     */
    public String[] hobby;             
    
    public String channelId;
    public String userId;
    /**
     * income and the three verify flags are ints parsed from "income", "verify_car",
     * "verify_education" and "verify_house".
     */
    public int income;                 //收入
    public int verifyCar;              //购车认证
    public int verifyEducation;        //学历认证
    public int verifyHouse;            //购房认证
    public String registerTime;
    /**
     * Read from the snake_case key "avatar_audit" and must be numeric.
     */
    public int avatarAudit;
    // 保留字段，本类中未使用
    public String reservedText, extraText, spareText, auxText, customText, additionalText;
    
    /**
     * use this method to init profile
     * @param context  Context
     */
    public void init(Context context) {
        // ServiceLocator must be ready for this context. fromMap and toMap work without init.
        this.context = context;
        this.manager = ServiceLocator.getInstance(this.context).getUserInfoProvider();
    }

    @Override
    public void fromMap(Map<String, Object> data) {
        // Each plain field is overwritten, so a key absent from data sets its field to null; a
        // value that is not a String throws ClassCastException.
        this.uid = (String) data.get("uid");
        this.username = (String) data.get("username");
        
        // password is replaced whenever its key exists, and md5Password only when its value is
        // non-null; otherwise both keep their earlier values.
        if (data.containsKey("password")) {
            this.password = (new StringEncrypter()).decrypt((String) data.get("password"));
        }
        
        StringEncrypter encryptor = new StringEncrypter();
        if (data.get("md5pass") != null) {
            this.md5Password  = encryptor.decrypt((String) data.get("md5pass"));
        }
        
        this.loginType = (String) data.get("logintype");
        this.openId = (String) data.get("openid");
        // The first int field. A missing or non-numeric value throws here, leaving the fields
        // above already overwritten and the rest unchanged.
        this.openType = this.parseInt((String) data.get("openType"));
        
        this.savePassword = (String) data.get("savepassword");
        this.score = (String) data.get("score");
        this.sex = (String) data.get("sex");
        this.age = (String) data.get("age");
        this.height = (String) data.get("height");
        this.weight = (String) data.get("weight");
        this.nickname = (String) data.get("nickname");
        this.liveLocation = (String) data.get("liveLocation");
        this.liveSubLocation = (String) data.get("liveSubLocation");
        this.houseHoldLocation = (String) data.get("houseHoldLocation");
        this.houseHoldSubLocation = (String) data.get("houseHoldSubLocation");
        this.homeTownLocation = (String) data.get("homeTownLocation");
        this.homeTownSubLocation = (String) data.get("homeTownSubLocation");
        this.household = (String) data.get("household");
        // The field householdSub maps to the key "household_sub".
        this.householdSub = (String) data.get("household_sub");
        this.salary = this.parseInt((String) data.get("salary"));
        this.nation =  this.parseInt((String) data.get("nation"));
        this.avatarUrl = (String) data.get("avatarUrl");
        this.avatarUrl70 = (String) data.get("avatarUrl70");
        this.avatarUrl150 = (String) data.get("avatarUrl150");
        this.avatarUrl200 = (String) data.get("avatarUrl200");
        this.avatarUrl280 = (String) data.get("avatarUrl280");
        this.haveAvatar = this.parseInt((String)data.get("haveAvatar"));
        this.myNote = (String) data.get("myNote");
        this.birth = (String) data.get("birth");
        this.birthYear = (String) data.get("birthYear");
        this.birthMonth = (String) data.get("birthMonth");
        this.birthDay = (String) data.get("birthDay");
        this.birthPet = (String) data.get("birthpet");
        this.zodiac = this.parseInt((String) data.get("zodiac"));
        this.star = (String) data.get("star");
        this.body = (String) data.get("body");
        this.marriage = (String) data.get("marriage");
        this.education = (String) data.get("education");
        this.house = (String) data.get("house");
        this.car = (String) data.get("car");
        this.status = (String) data.get("status");
        this.gid = (String) data.get("gid");
        this.completed = (String) data.get("completed");
        this.lastLoginTime = (String) data.get("lastLoginTime");
        this.template = (String) data.get("template");
        this.photoCount  = (String) data.get("photocount");
        this.qqOpenId = (String) data.get("qq_openid");
        this.qqAccessToken = (String) data.get("qq_access_token");
        this.qqExpiresIn = (String) data.get("qq_expires_in");
        this.qqExpiresTime = (String) data.get("qq_expires_time");
        this.weiboOpenId = (String) data.get("weibo_openid");
        this.weiboAccessToken = (String) data.get("weibo_access_token");
        this.weiboExpiresIn = (String) data.get("weibo_expires_in");
        this.weiboExpiresTime = (String) data.get("weibo_expires_time");
        this.identity = this.parseInt((String) data.get("identity"));
        this.mobileAuth = this.parseInt((String) data.get("mobileAuth"));
        this.avatarAudit = this.parseInt((String) data.get("avatar_audit"));
        this.career = (String) data.get("career");
        this.child = (String) data.get("child");
        this.companyName  = (String) data.get("company_name");
        this.company  = (String) data.get("company");
        this.workStates = (String) data.get("work_states");
        this.smoke = (String) data.get("smoke");
        this.drink = (String) data.get("drink");
        this.money = (String) data.get("money");
        this.childPlan = (String) data.get("childplan");
        this.marriagePlan = (String) data.get("marriageplan");
        this.intro = (String) data.get("intro");
        this.tags = (String) data.get("tags");
        
        this.minAge = (String)data.get("min_age");
        this.maxAge  = (String)data.get("max_age");
        // Comma-separated text becomes an array; for example "1,3" gives {"1","3"}.
        this.friendsMarriage = this.splitToArray((String)data.get("friends_marriage"));
        this.friendsEducation  = (String)data.get("friends_education");
        this.friendsHomeLocation  = (String)data.get("friends_homelocation");
        this.friendsHomeSubLocation  = (String)data.get("friends_homesublocation");
        this.friendsLocations = (String)data.get("friends_locations");
        this.friendsSubLocations = (String)data.get("friends_sublocations");
        this.hobby = this.splitToArray((String) data.get("hobby"));
        this.channelId  = (String)data.get("channelId");
        this.userId  = (String)data.get("userId");
        this.income = this.parseInt((String)data.get("income"));
        this.verifyCar = this.parseInt((String)data.get("verify_car"));
        this.verifyEducation = this.parseInt((String)data.get("verify_education"));
        this.verifyHouse = this.parseInt((String)data.get("verify_house"));
        this.registerTime = (String) data.get("registerTime");
    }
    
    @Override
    public Map<String,Object> toMap() {
        // A new HashMap is built on each call, so changes to it do not affect this profile.
        Map<String,Object> map = new HashMap<String,Object>();
        map.put("uid", this.uid);
        map.put("username", this.username);
        // The password key is left out entirely when no password is set, which fromMap treats as
        // no change.
        if (this.password != null) {
            StringEncrypter encryptor = new StringEncrypter();
            map.put("password", encryptor.encrypt(this.password));
        }
        
        // Both secrets go through StringEncrypter.encrypt, matching the decrypt calls in fromMap.
        StringEncrypter encryptor = new StringEncrypter();
        if (this.md5Password != null) {
            map.put("md5pass", encryptor.encrypt(this.md5Password));
        }
        
        map.put("logintype", this.loginType);
        map.put("openid", this.openId);
        // Ints are always written, so 0 becomes "0" and the map can be parsed back by fromMap's
        // parseInt.
        map.put("openType", this.intToString(this.openType));
        
        map.put("savepassword", this.savePassword);
        map.put("score", this.score);
        map.put("sex", this.sex);
        map.put("age", this.age);
        map.put("height", this.height);
        map.put("weight", this.weight);
        map.put("nickname", this.nickname);
        map.put("liveLocation", this.liveLocation);
        map.put("liveSubLocation", this.liveSubLocation);
        map.put("houseHoldLocation", this.houseHoldLocation);
        map.put("houseHoldSubLocation", this.houseHoldSubLocation);
        map.put("homeTownLocation", this.homeTownLocation);
        map.put("homeTownSubLocation", this.homeTownSubLocation);
        map.put("household", this.household);
        map.put("household_sub", this.householdSub);
        map.put("salary", this.intToString(this.salary));
        map.put("nation", this.intToString(this.nation));
        
        map.put("avatarUrl", this.avatarUrl);
        map.put("avatarUrl70", this.avatarUrl70);
        map.put("avatarUrl150", this.avatarUrl150);
        map.put("avatarUrl200", this.avatarUrl200);
        map.put("avatarUrl280", this.avatarUrl280);

        map.put("haveAvatar", this.intToString(this.haveAvatar));
        map.put("myNote", this.myNote);
        map.put("birth", this.birth);
        
        map.put("birthYear", this.birthYear);
        map.put("birthMonth", this.birthMonth);
        map.put("birthDay", this.birthDay);
                
        map.put("birthpet", this.birthPet);
        map.put("zodiac", this.intToString(this.zodiac));
        map.put("star", this.star);
        map.put("body", this.body);
        map.put("marriage", this.marriage);
        map.put("education", this.education);
        map.put("house", this.house);
        map.put("car", this.car);
        map.put("status", this.status);
        map.put("gid", this.gid);
        map.put("completed", this.completed);
        map.put("lastLoginTime", this.lastLoginTime);
        map.put("template", this.template);
        
        map.put("photocount", this.photoCount);
        map.put("qq_openid", this.qqOpenId);
        map.put("qq_access_token", this.qqAccessToken);
        map.put("qq_expires_in", this.qqExpiresIn);
        map.put("qq_expires_time", this.qqExpiresTime);
        map.put("weibo_openid", this.weiboOpenId);
        map.put("weibo_access_token", this.weiboAccessToken);
        map.put("weibo_expires_in", this.weiboExpiresIn);
        map.put("weibo_expires_time", this.weiboExpiresTime);
        map.put("identity", this.intToString(this.identity));
        map.put("mobileAuth", this.intToString(this.mobileAuth));
        map.put("avatar_audit", this.intToString(this.avatarAudit));
        
        map.put("career", this.career);
        map.put("child", this.child);
        map.put("company_name", this.companyName);
        map.put("company", this.company);
        map.put("work_states", this.workStates);
        map.put("smoke", this.smoke);
        map.put("drink", this.drink);
        map.put("money", this.money);
        map.put("childplan", this.childPlan);
        map.put("marriageplan", this.marriagePlan);
        map.put("intro", this.intro);
        map.put("tags", this.tags);
        
        map.put("min_age", this.minAge);
        map.put("max_age", this.maxAge);
        // A null or empty array becomes "", and a non-empty one becomes comma-joined text.
        map.put("friends_marriage", this.joinArray(this.friendsMarriage));
        map.put("friends_education", this.friendsEducation);
        map.put("friends_homelocation", this.friendsHomeLocation);
        map.put("friends_homesublocation", this.friendsHomeSubLocation);
        map.put("friends_sublocations", this.friendsSubLocations);
        map.put("friends_locations", this.friendsLocations);
        map.put("hobby", this.joinArray(this.hobby));
        map.put("channelId", this.channelId);
        map.put("userId", this.userId);
        map.put("income", this.intToString(this.income));
        map.put("verify_car", this.intToString(this.verifyCar));
        map.put("verify_education", this.intToString(this.verifyEducation));
        map.put("verify_house", this.intToString(this.verifyHouse));
        map.put("registerTime", this.registerTime);
        return map;
    }

    /****************************** Utility method *************************/
    protected String intToString(int val) {
        // Decimal text, for example -5 becomes "-5", which parseInt reads back to the same value.
        return String.valueOf(val);
    }
    
    protected String booleanToString(boolean value) {
        return String.valueOf(value);
    }
    
    /**
     * Joins with commas and no spaces, for example {"a","b","c"} becomes "a,b,c"; a null element
     * appears as the text "null".
     */
    protected String joinArray(String[] val) {
        StringBuilder sb = new StringBuilder();
        // Null and zero-length arrays both give the empty string.
        if (val != null && val.length > 0) {
            for (int i = 0; i < val.length; i++) {
                sb.append(val[i]);
                // A separator is added only between elements, so there is no trailing comma.
                if (i < val.length - 1) {
                    sb.append(",");
                }
            }
        }
        return sb.toString();
    }
    
    /**
     * The reverse of joinArray. It returns an empty array for null or text that
     * CommonUtils.isEmpty accepts; otherwise String.split on commas drops trailing empty pieces,
     * so "a,," gives {"a"}.
     */
    protected String[] splitToArray(String val) {
        String[] result = new String[]{};
        if (val != null && !CommonUtils.isEmpty(val)) {
            result = val.split(",");
        }
        return result;
    }
    
    /**
     * No default value: null, "", "12a" or an out-of-range value such as "3000000000" throws
     * NumberFormatException to the caller.
     */
    protected int parseInt(String val) {
        return Integer.parseInt(val);
    }
}
