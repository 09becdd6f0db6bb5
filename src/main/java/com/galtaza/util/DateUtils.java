/*
 * Formats, parses and shifts dates using SimpleDateFormat, Android's DateFormat and Calendar, in
 * the default time zone. Date arithmetic goes through strings: addDays parses yyyy-MM-dd text,
 * shifts it with Calendar and formats it back. getTomorrowAtHourMillis and
 * getMillisAtNoonAfterDays split that result on dashes to build a Calendar.
 * getFriendlyTimeWithFormat turns a past timestamp into a relative label such as just now, minutes
 * ago, today, yesterday or a full date, with the words taken from string resources.
 */
package com.galtaza.util;

import android.content.Context;
import android.text.format.DateFormat;

import com.galtaza.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * 时间工具类
 */
public class DateUtils {
	public final static String dateTimeFormat="yyyy-MM-dd HH:mm:ss";
	public final static String dateFormat="yyyy-MM-dd";
    public final static String timeFormat = "HH:mm:ss";

    public final static String hourFormat = "HH";
    public final static String dayFormat = "dd";
     
    public static String getNowDateTime() {
        Calendar calendar=Calendar.getInstance();
        return formatDateWithPattern(calendar.getTime(),dateTimeFormat);
    }
    
    public static String getCurrentDate() {
        return formatDate(Calendar.getInstance()); 
    }

    public static String getCurrentTime() {
        Calendar calendar=Calendar.getInstance();
        return formatDateWithPattern(calendar.getTime(),timeFormat);
    }

    /**
     * Reads the hour of day by formatting with HH and turning that two-digit text into an int
     * through CommonUtils.toInt.
     */
    public static int getCurrentHour(){
        Calendar calendar=Calendar.getInstance();
        String dtStr=formatDateWithPattern(calendar.getTime(),hourFormat);
        return CommonUtils.toInt(dtStr);
    }

    /**
     * 获取格式化后的日期字符串
     * @param   cal    日期类型
     * @return  String 日期字符串,yyyy-mm-dd
     */
    public static String formatDate(Calendar cal) {
    	return formatDateWithPattern(cal.getTime(),dateFormat);
    }

    /**
     * 获取格式化后的日期字符串
     * @param   dateStamp long
     * @return  String 日期字符串,yyyy-mm-dd
     */
    public static String formatDateFromMillis(Long dateStamp){
        // The Long is unboxed to call DateFormat.format, so a null argument throws
        // NullPointerException.
        return  DateFormat.format(dateFormat, dateStamp).toString();
    }

    /**
     * 获取当前年 xxxx
     */
    public static int getCurrentYear() {
        return Calendar.getInstance().get(Calendar.YEAR);
    }

    public static String formatDayOfMonth(long dateTime){
        return  DateFormat.format(dayFormat, dateTime).toString();
    }

    /**
     * 格式化时间函数
     * @param d 源日期
     * @param pattern 格式化模式
     * @return 转换后日期字符串
     */
    public static String formatDateWithPattern(Date d, String pattern) {
        // A new SimpleDateFormat is built on each call, because its instances hold mutable state
        // and are not thread-safe.
        SimpleDateFormat sdf = new SimpleDateFormat(pattern);
        return sdf.format(d);        
    }
    
    /**
     * 构造Date对象
     * @param strDate 格式化时间字符串
     * @param pattern 日期格式模式
     * @return Date对象,解析失败时为null
     */    
    public static Date parseDate(String strDate, String pattern) {
    	// Any parse failure or bad pattern is swallowed and null is returned, so callers must
    	// check for null.
    	Date d = null;
    	try {
	        SimpleDateFormat sdf = new SimpleDateFormat(pattern);
	        d = sdf.parse(strDate);
    	} catch(Exception e) {}
        return d;
    }
    
    /**
     * 根据日期字串返回一个日期格式的字串,天数可以正,也可以为负,正数表示之后的日期,负数表示之前的日期,如"-3"表示三天前的日期
     * 时间格式yyyy-MM-dd
     */
    public static String addDays(String datetime, int dx) {
        // 输入串的日期格式
    	Date curDate = DateUtils.parseDate(datetime, dateFormat);
    	// If parsing failed, setTime gets null and throws. Calendar.add rolls over month and year
    	// ends, so adding one day to the last day of a month gives the first day of the next.
    	Calendar cal = Calendar.getInstance();
    	cal.setTime( curDate );
    	cal.add(Calendar.DATE,dx);
    	return DateUtils.formatDateWithPattern( cal.getTime(),dateFormat);
    }
    
    /**
     * 获得指定时间的Calendar对象,分、秒、毫秒置0
     * 时间格式yyyy-MM-dd-HH
     * @param assignDateTime 指定时间
     */
    public static Calendar parseCalendar(String assignDateTime) {
    	// Expects at least four dash-separated numbers, year-month-day-hour. The month is made
    	// zero-based by subtracting one. set leaves milliseconds at the current instant's value,
    	// which is why the next line clears them.
    	String[] data = assignDateTime.split("-");
        Calendar cl = Calendar.getInstance();  
        cl.set(Integer.valueOf(data[0]).intValue(), Integer.valueOf(data[1]).intValue()-1  , Integer.valueOf(data[2]).intValue() ,Integer.valueOf(data[3]).intValue() , 0 ,0);
        cl.set(Calendar.MILLISECOND,0);
        return cl;
    }
    /**
     * 获得明天指定点整的毫秒值 
     * @param timePoint 小时
     */
    public static long getTomorrowAtHourMillis(int timePoint) {
    	// Appends the hour to tomorrow's yyyy-MM-dd text. For example, hour 9 gives a fourth part
    	// of 9, which parseCalendar reads as 09:00:00.000 tomorrow.
    	String nextDay = DateUtils.addDays(DateUtils.getCurrentDate(), 1);
    	nextDay = nextDay + "-" + timePoint;
    	Calendar calendar = DateUtils.parseCalendar(nextDay);
    	return calendar.getTimeInMillis();
    }
    
    /**
     * 获得几天之后12点的毫秒值
     * @param days 天数
     */
    public static long getMillisAtNoonAfterDays(int days) {
    	// Splits the shifted date the same way as parseCalendar, but sets only the date parts and
    	// then fixes the time at 12:00:00.000. A negative days value gives a past noon.
    	String tonight = DateUtils.addDays(DateUtils.getCurrentDate(), days);
    	String[] splitValues = tonight.split("-");
    	Calendar cl = Calendar.getInstance();  
    	cl.set(Integer.valueOf(splitValues[0]).intValue(), Integer.valueOf(splitValues[1]).intValue()-1  , Integer.valueOf(splitValues[2]).intValue());
    	cl.set(Calendar.HOUR_OF_DAY, 12);
    	cl.set(Calendar.MINUTE, 0);
    	cl.set(Calendar.SECOND, 0);
    	cl.set(Calendar.MILLISECOND, 0);
    	return cl.getTimeInMillis();
    }
    
    /**
     * 获取日期
     * @param startTime
     */
    public static String getFriendlyTime(String startTime, Context ctx){
    	return getFriendlyTimeWithFormat(startTime , DateUtils.dateTimeFormat, ctx);
    }
    
    /**
     * 获取友好的显示时间样式
     * @param sStartTime
     */
    public static String getFriendlyTimeWithFormat(String sStartTime, String dateFormat, Context ctx){
    	// parseDate returns null for text that does not match dateFormat, and setTime then throws.
    	Calendar startCal = Calendar.getInstance();
        startCal.setTime(parseDate(sStartTime,dateFormat));
        
        Calendar cal = Calendar.getInstance();
        
        //得到两个日期相差的秒数 
        int timeDiff = (int)Math.floor( (cal.getTimeInMillis() - startCal.getTimeInMillis())/1000 );
        int minuteDiff = (int)Math.floor( timeDiff/60 );
        
        String disc;
        if( minuteDiff == 0)  disc = ctx.getString(R.string.rightnow);//"刚刚";
        else {
        	// A gap of 3,599 seconds gives hourDiff 0, so it shows as 59 minutes ago.
        	int hourDiff = (int)Math.floor( timeDiff/3600 );
        	if( hourDiff==0 ) disc = minuteDiff+ctx.getString(R.string.minuteBefore);//分钟前
        	else {	
        		// Today is decided by comparing yyyy-MM-dd strings, not hour counts, so a time two
        		// hours back reads as today unless midnight fell in between.
        		boolean sameDay = formatDate(cal).equals(formatDate(startCal));
        		if( sameDay ){
        			disc = ctx.getString(R.string.today) + " " +padLeft(startCal.get(Calendar.HOUR_OF_DAY)+"",'0',2) + ":" + padLeft(startCal.get(Calendar.MINUTE)+"",'0',2);
        		} else {
        			// Yesterday is found by cloning now and stepping back one calendar day, which
        			// crosses month and year ends correctly.
        			Calendar ztCal = (Calendar) cal.clone();
        			ztCal.add(Calendar.DATE, -1);
        			boolean isZt = formatDate(ztCal).equals(formatDate(startCal));
        			
        			if( isZt ){
        				disc = ctx.getString(R.string.yestoday)
        				+ " " +padLeft(startCal.get(Calendar.HOUR_OF_DAY)+"",'0',2) + ":" + padLeft(startCal.get(Calendar.MINUTE)+"",'0',2);
        			} else {
        				boolean sameYear = cal.get(Calendar.YEAR) == startCal.get(Calendar.YEAR);
        				if( sameYear ){
        					// Calendar months are zero-based, hence the +1.
        					disc = (startCal.get(Calendar.MONTH)+1) +ctx.getString(R.string.month) + startCal.get(Calendar.DAY_OF_MONTH) + ctx.getString(R.string.day)
        					+ padLeft(startCal.get(Calendar.HOUR_OF_DAY)+"",'0',2) + ":" +  padLeft(startCal.get(Calendar.MINUTE)+"",'0',2);
        				} else {
        					disc = startCal.get(Calendar.YEAR)+ ctx.getString(R.string.year) 
        					+ (startCal.get(Calendar.MONTH)+1) + ctx.getString(R.string.month) + startCal.get(Calendar.DAY_OF_MONTH) + ctx.getString(R.string.day)
        					+ padLeft(startCal.get(Calendar.HOUR_OF_DAY)+"",'0',2) + ":" +  padLeft(startCal.get(Calendar.MINUTE)+"",'0',2);
        				}
        			}
        		}
        	}
        }
        return disc;
    }
    
    /**
     * Prepends ch until the text reaches the given length; longer text comes back unchanged. For
     * example, "7" with '0' and 2 gives "07".
     */
    private static String padLeft(String source,char ch,int length){
		if (source==null) return null;
		if(source.length() < length) {
			String rStr = source;
			for(int i=0; i<length-source.length(); i++) {
				rStr = ch + rStr;
			}
			return rStr;
		}
		return source;
	}
}
