/*
 * Builds the millisecond windows used to label dates: a singleton, created with a Context, whose
 * init loads localized label strings and computes today, yesterday, the six days before yesterday,
 * this month and this year from the current clock. The windows and labels live in static fields,
 * so the static checks such as isToday, isWeek and getLocalTimeName read whatever the last init
 * produced and need getInstance to have run first. initIfNeed reruns init once the calendar date
 * or the default locale changes. getDateName, getMonthEn and isSimpleChinese also read state that
 * init sets, while the day-boundary helpers such as getTimeStartAndEndOfDay work on a single
 * timestamp and use no stored state.
 */
package com.syteza.gallery.data;

import android.content.Context;
import android.content.res.Resources;

import com.syteza.gallery.R;
import com.syteza.gallery.util.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class LocalTimeDateUtil {
	private static final String TAG = "LocalTimeDateUtil";

	/**
	 * Step sizes in milliseconds; the window arithmetic below treats every day as exactly one
	 * DAY_DATETAKEN_STEP long.
	 */
	public static final long HOUR_DATETAKEN_STEP=60 * 60 * 1000;
	public static final long MINUTE_DATETAKEN_STEP=60 * 1000;
	public static final long DAY_DATETAKEN_STEP = 24 * 60 * 60 * 1000;
	public static final long FIXED_TIME_STEP = 16 * HOUR_DATETAKEN_STEP; // 16小时做为固定step
	private Calendar mCalendar = null;
	/**
	 * Inclusive millisecond range from startMillion to endMillion with a display label and a
	 * count; the constructor leaves latlong and locationInfo null.
	 */
	public static class TimeEntry{
		public long startMillion;
		public long endMillion;
		public String timeName;
		public int timeCount;
		public String latlong;
		public String locationInfo;
		public TimeEntry(long startMillion,long endMillion,String timeName,int timeCount){
			this.startMillion = startMillion;
			this.endMillion = endMillion;
			this.timeName = timeName;
			this.timeCount = timeCount;
		}
	}

	/**
	 * Lookup table read by findTimeEntryByEntryId, keyed by entry id.
	 */
	private Map<Integer,TimeEntry> timeEntriese = new HashMap<Integer, LocalTimeDateUtil.TimeEntry>();
	/**
	 * Windows recomputed by each init; the static is* checks compare entries against them.
	 */
	private static TimeEntry today,yesterday,thisWeek,thisMonth,thisYear;
	/**
	 * Six single-day windows for two to seven days ago, newest first, each labelled with its
	 * weekday.
	 */
	private static List<TimeEntry> weekEntry = new ArrayList<LocalTimeDateUtil.TimeEntry>();

	/**
	 * Localized labels reloaded on every init, so they follow the locale in effect at that moment.
	 */
	public static String S_YEAR,S_MONTH,S_DAY,S_TODAY,S_YESTERDAY,S_THIS_YEAR,S_THIS_MONTH,S_THIS_WEEK;
	public static String[] WEEKS;

	private Context context;
	private static Locale LOCAL;
	/**
	 * True when the default locale's language equals that of Locale.US; getMonthEn only rewrites
	 * month strings when this is set.
	 */
	private static boolean isEnglishLanguage;
	private static final String[] MONTH_EN = {"January", "February", "March", "April", "May", "June", 
			"July", "August", "September", "October", "November", "December"};

	/**
	 * Computes all windows right away, so the first getInstance call fills the static state.
	 */
	private LocalTimeDateUtil(Context context){
		this.context = context;
		init();
	}
	
	/**
	 * Double-checked locking on a volatile field: only the Context passed on the first call is
	 * kept, and later contexts are ignored.
	 */
	private volatile static LocalTimeDateUtil instance;
	public static LocalTimeDateUtil getInstance(Context context) {  
        if (instance == null) {  
            synchronized (LocalTimeDateUtil.class) {  
                if (instance == null) {  
                	instance = new LocalTimeDateUtil(context);  
                }  
            }  
        }  
        return instance;  
    } 
	/**
	 * Date of the last init, compared by initIfNeed.
	 */
	private static int YEAR,MONTH,DAY;
	/**
	 * Returns false and changes nothing when year, month, day and locale match the last init;
	 * otherwise reinitializes and returns true.
	 */
	public boolean initIfNeed() {
		mCalendar = Calendar.getInstance();
		int year = mCalendar.get(Calendar.YEAR);
		int month = mCalendar.get(Calendar.MONTH);
		int day = mCalendar.get(Calendar.DAY_OF_MONTH);
		Locale locale = Locale.getDefault();
		// The locale is compared by identity with the object init stored, so a different Locale
		// object, even with equal contents, triggers init.
		if(YEAR == year && MONTH == month && DAY == day && locale == LOCAL) {
			return false;
		}
		Log.i(TAG,"needInit LocalTimeDateUtil ");
		init();
		return true;
	}
	private void init() {
		Resources r = context.getResources();
		S_YEAR = r.getString(R.string.year);
		S_MONTH = r.getString(R.string.month);
		S_DAY = r.getString(R.string.day);
		S_TODAY = r.getString(R.string.today);
		S_YESTERDAY = r.getString(R.string.yesterday);
		S_THIS_YEAR = r.getString(R.string.this_year);
		S_THIS_MONTH = r.getString(R.string.this_month);
		S_THIS_WEEK = r.getString(R.string.this_week);
		WEEKS = r.getStringArray(R.array.week);
		LOCAL = Locale.getDefault();
		isEnglishLanguage = LOCAL.getLanguage().equals(Locale.US.getLanguage());
		mCalendar = Calendar.getInstance();
		weekEntry.clear();
		int year = mCalendar.get(Calendar.YEAR);
		YEAR = year;
		int month = mCalendar.get(Calendar.MONTH);
		MONTH = month;
		int day = mCalendar.get(Calendar.DAY_OF_MONTH);
		DAY = day;
		int dayOfWeek = mCalendar.get(Calendar.DAY_OF_WEEK);
		int daysOfThisMonth = mCalendar.getActualMaximum(Calendar.DAY_OF_MONTH);
		// 当天
		mCalendar.set(year, month, day, 0, 0, 0);
		mCalendar.clear(Calendar.MILLISECOND);
		long timeInMillis = mCalendar.getTimeInMillis();
		today = new TimeEntry(timeInMillis,timeInMillis+DAY_DATETAKEN_STEP-1,S_TODAY,0);
		// 本月
		long thisMonthTimeInMillis = timeInMillis-(DAY_DATETAKEN_STEP*(day-1));
		thisMonth = new TimeEntry(thisMonthTimeInMillis,thisMonthTimeInMillis+daysOfThisMonth*DAY_DATETAKEN_STEP-1,S_THIS_MONTH,0);
		// Yesterday ends 1 ms before today's midnight and starts one day step earlier.
		long yesterdayEndTimeInMillis = timeInMillis - 1;
		long yesterdayStartTime = yesterdayEndTimeInMillis+1-DAY_DATETAKEN_STEP;
		yesterday = new TimeEntry(yesterdayStartTime,yesterdayEndTimeInMillis,S_YESTERDAY,0);
		// 本星期
		int tempDayOfWeek = (dayOfWeek - 1)>0?dayOfWeek -1:7;
		// Each pass steps one day further back, from two to seven days ago, and labels it WEEKS at
		// that day's number; if today is Wednesday (4), the first entry is Monday, index 2.
		// Indices 1 to 7 are used, so WEEKS needs at least eight entries.
		for(int x=0;x<6;x++){
			long startMillion = yesterdayStartTime-1;
			yesterdayStartTime = startMillion+1-DAY_DATETAKEN_STEP;
			tempDayOfWeek = (tempDayOfWeek - 1)>0?tempDayOfWeek -1:7;
			TimeEntry timeEntry = new TimeEntry(yesterdayStartTime,startMillion,(String)WEEKS[tempDayOfWeek],0);
			weekEntry.add(timeEntry);
		}
		// The week window runs from the start of seven days ago to the end of two days ago, so it
		// excludes today and yesterday, which have their own windows.
		thisWeek = new TimeEntry(yesterdayStartTime,yesterdayEndTimeInMillis-DAY_DATETAKEN_STEP,S_THIS_WEEK,0);
		// 本年
		mCalendar.set(year, Calendar.JANUARY, 1, 0, 0, 0);
		long startTimeInMillis = mCalendar.getTimeInMillis();
		// Milliseconds are still zero from the earlier clear; rolling the year forward gives next
		// 1 January, and 1 ms less is the last instant of this year.
		mCalendar.roll(Calendar.YEAR,true);
		long endTimeInMillis = mCalendar.getTimeInMillis()-1;
		thisYear = new TimeEntry(startTimeInMillis,endTimeInMillis,S_THIS_YEAR,0);
	}
	/**
	 * Returns null when the id has no entry.
	 */
	public TimeEntry findTimeEntryByEntryId(int timeEntryId){
		if(timeEntriese !=null){
			return timeEntriese.get(timeEntryId);
		}
		return null;
	}
	/**
	 * True when mCalendar is unset or its year, month or day differ from the current clock.
	 */
	private boolean needReinit() {
		Calendar calendar =  Calendar.getInstance();
		if(mCalendar == null){
			return true;
		}
		if(calendar.get(Calendar.YEAR) == mCalendar.get(Calendar.YEAR)&&
				calendar.get(Calendar.MONTH) == mCalendar.get(Calendar.MONTH) &&
				calendar.get(Calendar.DAY_OF_MONTH) == mCalendar.get(Calendar.DAY_OF_MONTH)){
			return false;
		}
		return true;
	}
	/**
	 * Zero-pads to two characters: 7 becomes "07" and 12 stays "12"; -5 already has two characters
	 * and is left as is.
	 */
	private String getDouble(int value){
		String valueName = String.valueOf(value);
		if(valueName.length()<2){
			valueName = "0"+valueName;
		}
		return valueName;
	}


	/**
	 * Relabels the entry in place as today, yesterday or the weekday whose window fully contains
	 * it, and returns the name it had before the call. Entries outside those windows, or spanning
	 * two days inside the week, keep their name.
	 */
	public static String getLocalTimeName(TimeEntry timeEntry){
		String retTimeName = timeEntry.timeName;
		if(isToday(timeEntry)){
			timeEntry.timeName = S_TODAY;
		}else if(isYesterday(timeEntry)){
			timeEntry.timeName = S_YESTERDAY;
		}else if(isWeek(timeEntry)){
			for(TimeEntry temp : weekEntry){
				if(timeEntry.startMillion>=temp.startMillion&&timeEntry.endMillion<=temp.endMillion){
					timeEntry.timeName = temp.timeName;
					break;
				}
			}
		}
		return retTimeName;
	}
	/**
	 * Containment test shared by the checks below: the entry's whole range must lie inside the
	 * window, so a range crossing a boundary such as midnight matches neither side.
	 */
	public static boolean isThisYear(TimeEntry timeEntry){
		if(timeEntry.startMillion>=thisYear.startMillion&&timeEntry.endMillion<=thisYear.endMillion){
			return true;
		}
		return false;
	}
	public static boolean isThisMonth(TimeEntry timeEntry){
		if(timeEntry.startMillion>=thisMonth.startMillion&&timeEntry.endMillion<=thisMonth.endMillion){
			return true;
		}
		return false;
	}
	public static boolean isWeek(TimeEntry timeEntry){
		if(timeEntry.startMillion>=thisWeek.startMillion&&timeEntry.endMillion<=thisWeek.endMillion){
			return true;
		}
		return false;
	}
	private static boolean isYesterday(TimeEntry timeEntry){
		if(timeEntry.startMillion>=yesterday.startMillion&&timeEntry.endMillion<=yesterday.endMillion){
			return true;
		}
		return false;
	}
	private static boolean isToday(TimeEntry timeEntry){
		if(timeEntry.startMillion>=today.startMillion&&timeEntry.endMillion<=today.endMillion){
			return true;
		}
		return false;
	}

	/**
	 * Milliseconds since local midnight; 09:30:15.250 gives 32,400,000 + 1,800,000 + 15,000 + 250
	 * = 34,215,250.
	 */
	public static long getTimeOffSet(Calendar calendar) {
		long diff = calendar.get(Calendar.HOUR_OF_DAY) * 60 * 60 * 1000L + calendar.get(Calendar.MINUTE) * 60 * 1000L
				+ calendar.get(Calendar.SECOND) * 1000 + calendar.get(Calendar.MILLISECOND);
		return diff;
	}
	/**
	 * Subtracts the offset since local midnight to get the start of the day, then adds one day
	 * step minus 1 ms for the end; returns {start, end}.
	 */
	public static long[] getTimeStartAndEndOfDay(long createTime){
		Calendar createCalendar =  Calendar.getInstance();
		createCalendar.setTimeInMillis(createTime);
		long diffMillis = getTimeOffSet(createCalendar);
		long createTimeStartDay = createTime - diffMillis;
		long createTimeEndDay = createTimeStartDay+ DAY_DATETAKEN_STEP - 1;
		return new long[] {createTimeStartDay,createTimeEndDay};
	}
	public static long getStartTimeOfDay(long createTime){
		Calendar createCalendar =  Calendar.getInstance();
		createCalendar.setTimeInMillis(createTime);
		long diffMillis = getTimeOffSet(createCalendar);
		return  createTime - diffMillis;
	}
	/**
	 * Returns year, month and day, each suffixed with the unit strings init loaded; Calendar
	 * months start at 0, hence the +1.
	 */
	public static String[] getDateName(Calendar c) {
		String[] dateName = new String[] { c.get(Calendar.YEAR) + S_YEAR, (c.get(Calendar.MONTH) + 1) + S_MONTH,
				c.get(Calendar.DATE) + S_DAY };
		return dateName;
	}
	/**
	 * Only day-of-month is compared, so 5 March and 5 April give true.
	 */
	public static boolean isSameDay(long createTime, long createFinishTime){
		Calendar createCalendar =  Calendar.getInstance();
		createCalendar.setTimeInMillis(createTime);
		int a = createCalendar.get(Calendar.DAY_OF_MONTH);
		createCalendar.setTimeInMillis(createFinishTime);
		int b = createCalendar.get(Calendar.DAY_OF_MONTH);
		return a == b;	
	}

	/**
	 * With an English locale, "3/" becomes "March" and "13/" wraps to "January". "0/" gives index
	 * -1, whose out-of-range error is caught and logged, and the input is returned unchanged, as
	 * it is for non-numeric text.
	 */
	public static String getMonthEn(String s_month) {
		if(s_month != null && (isEnglishLanguage && s_month.endsWith("/"))) {
			String ss = s_month.substring(0, s_month.length()-1);
			try {
				int index = Integer.parseInt(ss) - 1;
				s_month = MONTH_EN[index%MONTH_EN.length];
			} catch (Exception e) {
				Log.e(TAG, "parse index exception ");
			}
		}
		return s_month;
	}
	/**
	 * A null date yields 30; otherwise the trimmed string goes to getDay.
	 */
	public int getLeftDay(String dateToOutDate) {
		if(dateToOutDate == null) {
			return 30;
		}
		String s = dateToOutDate.trim();
		return getDay(s);
	}
	/**
	 * Treats s as epoch seconds; the difference from now is divided by 86,400 with truncation
	 * toward zero, plus 1. 1.5 days ahead gives 2, and half a day past gives 1. Non-numeric s
	 * throws NumberFormatException.
	 */
	public int getDay(String s) {
		long l = System.currentTimeMillis() / 1000;
		long time = Long.valueOf(s);
		return (int) ((time - l)/(60*60*24)) + 1;
	}
	/**
	 * Uses the locale stored by init, or the current default if init has not run, and checks only
	 * the country against China's.
	 */
	public static boolean isSimpleChinese() {
		if(LOCAL != null) {
			return LOCAL.getCountry().equals(Locale.CHINA.getCountry());
		} else {
			return Locale.getDefault().getCountry().equals(Locale.CHINA.getCountry());
		}
	}
}
