/*
 * Stores and reads a timetable app's data in one SQLite database: subjects, two parallel copies of
 * the timetable, hour definitions and hour colours (a plain set and an "_N" set), a type value,
 * two rows of settings, day names, saved colour palettes and alarms. The outer class is a lazily
 * built singleton whose synchronized methods reach the database through an inner SQLiteOpenHelper,
 * opening it for reading or writing on each call. That inner helper creates and seeds every table
 * on first open and migrates older schema versions in onUpgrade. Many public methods take the
 * table name as an argument, so callers choose between the plain and "_N" variants. Methods that
 * return a Cursor leave closing it to the caller; the rest close their own cursors.
 */
package com.valmevex.android.timetable;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Color;

/**
 * Every public instance method is synchronized on the singleton, so calls from different threads
 * run one at a time against the shared open helper.
 */
public class MyDatabaseHelper 
{
	//=======================DATABASE===============================================================
    // key for whole database
    public static final String DATABASE_NAME = "timetable";
    
    
    //========================SUBJECTS===============================================================
    
    public static final String SUBJECTS_TABLE_NAME = "SUBJECTS";
    
    public static final String SUBJECTS_KEY_ID = "id";
    public static final String SUBJECTS_KEY_ABBR = "abbr";
    public static final String SUBJECTS_KEY_NAME = "name";
    public static final String SUBJECTS_KEY_COLOR = "color";
    
   
    /**
     * Because id is INTEGER PRIMARY KEY it aliases the SQLite rowid, so an insert that leaves id
     * out gets the next free id; both addSubject methods rely on this. SQLite gives char(n) and
     * varchar(n) columns text affinity and does not enforce the length.
     */
    public static final String SUBJECTS_TABLE_CREATE =
        " CREATE TABLE "
        + SUBJECTS_TABLE_NAME
        + " ( "
        + SUBJECTS_KEY_ID
        + " INTEGER PRIMARY KEY, "
        + SUBJECTS_KEY_ABBR
        + " char(3) NOT NULL, "
        + SUBJECTS_KEY_COLOR
        + " INTEGER, "
        + SUBJECTS_KEY_NAME
        + " varchar(20) NOT NULL ); ";
    
    
    //=======================TIMETABLE - N===============================================================
    
    public static final String TIMETABLE_TABLE_NAME_N = "TIMETABLE_N";

    public static final String TIMETABLE_KEY_ID = "id";
    public static final String TIMETABLE_KEY_COLOR = "color";
    public static final String TIMETABLE_KEY_PLACE = "place";
    public static final String TIMETABLE_KEY_NOTE = "note";
    public static final String TIMETABLE_KEY_SHOW = "show";
    public static final String TIMETABLE_KEY_SUBJID = "subj_id";
    public static final String TIMETABLE_KEY_TEACHER = "teacher";
    public static final String TIMETABLE_KEY_ALARM = "alarm";

    /**
     * Has the same columns as TIMETABLE; seeding, upgrades and updateDontShow write both copies,
     * so a column added to one must also be added to the other. SQLite checks the foreign key only
     * when foreign_keys is switched on for the connection.
     */
    public static final String TIMETABLE_TABLE_CREATE_N =
        " CREATE TABLE "
        + TIMETABLE_TABLE_NAME_N
        + " ( "
        + TIMETABLE_KEY_ID
        + " INTEGER PRIMARY KEY, "
        + TIMETABLE_KEY_COLOR
        + " INTEGER, "
        + TIMETABLE_KEY_PLACE
        + " varchar(20), "
        + TIMETABLE_KEY_NOTE
        + " varchar(200), "
        + TIMETABLE_KEY_SHOW
        + " boolean , "
        + TIMETABLE_KEY_TEACHER
        + " varchar(32),"
        + TIMETABLE_KEY_SUBJID
        + " integer, "
        + TIMETABLE_KEY_ALARM
        + " boolean, "
        + " FOREIGN KEY("+TIMETABLE_KEY_SUBJID +") REFERENCES "+SUBJECTS_TABLE_NAME+"("+SUBJECTS_KEY_ID+")"
        + "  ); ";
    
    //=======================TIMETABLE - S===============================================================
    
    public static final String TIMETABLE_TABLE_NAME = "TIMETABLE";

    /**
     * Row ids encode a day and an hour as day * 100 + hour (see insertTimeTable), so id 304 is day
     * index 3, hour 4; show and alarm are written as 0 or 1.
     */
    public static final String TIMETABLE_TABLE_CREATE =
        " CREATE TABLE "
        + TIMETABLE_TABLE_NAME
        + " ( "
        + TIMETABLE_KEY_ID
        + " INTEGER PRIMARY KEY, "
        + TIMETABLE_KEY_COLOR
        + " INTEGER, "
        + TIMETABLE_KEY_PLACE
        + " varchar(20), "
        + TIMETABLE_KEY_NOTE
        + " varchar(200), "
        + TIMETABLE_KEY_SHOW
        + " boolean , "
        + TIMETABLE_KEY_TEACHER
        + " varchar(32), "
        + TIMETABLE_KEY_SUBJID
        + " integer, "
        + TIMETABLE_KEY_ALARM
        + " boolean, "
        + " FOREIGN KEY("+TIMETABLE_KEY_SUBJID +") REFERENCES "+SUBJECTS_TABLE_NAME+"("+SUBJECTS_KEY_ID+")"
        + "  ); ";

    //=======================TABLEHOURS - N===============================================================
    
    public static final String TABLEHOURS_TABLE_NAME_N = "TABLEHOURS_N";

    public static final String TABLEHOURS_KEY_ID = "id";
    public static final String TABLEHOURS_KEY_FROM = "startTime";
    public static final String TABLEHOURS_KEY_TO = "endTime";
    public static final String TABLEHOURS_KEY_NAME = "hourName";
    
    /**
     * Rows are keyed 1..MAX_HOURS; startTime and endTime hold text copied from the
     * database_hours_start and database_hours_end resource arrays.
     */
    public static final String TABLEHOURS_TABLE_CREATE_N =
        " CREATE TABLE "
        + TABLEHOURS_TABLE_NAME_N
        + " ( "
        + TABLEHOURS_KEY_ID
        + " INTEGER PRIMARY KEY, "
        + TABLEHOURS_KEY_NAME
        + " char(2), "
        + TABLEHOURS_KEY_FROM
        + " char(6), "
        + TABLEHOURS_KEY_TO
        + " char(6) "
        + " ); ";
    
    //=======================TABLEHOURS - S===============================================================
    
    public static final String TABLEHOURS_TABLE_NAME = "TABLEHOURS";
    
    public static final String TABLEHOURS_TABLE_CREATE =
        " CREATE TABLE "
        + TABLEHOURS_TABLE_NAME
        + " ( "
        + TABLEHOURS_KEY_ID
        + " INTEGER PRIMARY KEY, "
        + TABLEHOURS_KEY_NAME
        + " char(2), "
        + TABLEHOURS_KEY_FROM
        + " char(6), "
        + TABLEHOURS_KEY_TO
        + " char(6) "
        + " ); ";
    
    //==================COLORHOURS COLORHOURS - N==================================================================
    
    public static final String COLORHOURS_TABLE_NAME_N = "COLORHOURS_N";

    public static final String COLORHOURS_KEY_NUMBER = "number";
    public static final String COLORHOURS_KEY_COLOR = "color";
   

    /**
     * Seeded with a single row by insertColorHours, where number holds the hour count.
     */
    public static final String COLORHOURS_TABLE_CREATE_N =
        " CREATE TABLE "
        + COLORHOURS_TABLE_NAME_N
        + " ( "
        + COLORHOURS_KEY_NUMBER
        + " INTEGER PRIMARY KEY, "
        + COLORHOURS_KEY_COLOR
        + " INTEGER "
        + " ); ";
    
    //==================COLORHOURS COLORHOURS - S==================================================================
    
    public static final String COLORHOURS_TABLE_NAME = "COLORHOURS";
    
    public static final String COLORHOURS_TABLE_CREATE =
        " CREATE TABLE "
        + COLORHOURS_TABLE_NAME
        + " ( "
        + COLORHOURS_KEY_NUMBER
        + " INTEGER PRIMARY KEY, "
        + COLORHOURS_KEY_COLOR
        + " INTEGER "
        + " ); ";
    
    //=======================TYPETIMETABLE===============================================================
    
    public static final String TYPETIMETABLE_TABLE_NAME = "TYPETIMETABLE";

    public static final String TYPETIMETABLE_KEY_ID = "id";
    public static final String TYPETIMETABLE_KEY_TYPE = "type";

    /**
     * Holds one row with id 1, written by initialType and changed only by addType.
     */
    public static final String TYPETIMETABLE_TABLE_CREATE =
        " CREATE TABLE "
        + TYPETIMETABLE_TABLE_NAME
        + " (" 
        + TYPETIMETABLE_KEY_ID 
        + " INTEGER PRIMARY KEY, "
        + TYPETIMETABLE_KEY_TYPE
        + " INTEGER );";

    //=======================SHAREDPREFERENCIES===============================================================

    public static final String SHAREDPREFERENCIES_TABLE_NAME = "SHAREDPREFERENCIES";
    public static final String SHAREDPREFERENCIES_KEY_ID = "id";
    public static final String SHAREDPREFERENCIES_KEY_COUNTING = "counting";
    public static final String SHAREDPREFERENCIES_KEY_FIXED = "fixed";
    public static final String SHAREDPREFERENCIES_KEY_DAY_NUMBER = "day_number";
    public static final String SHAREDPREFERENCIES_KEY_START_DAY = "start_day";
    public static final String SHAREDPREFERENCIES_KEY_FIXED_TIME = "fixedtime";
    public static final String SHAREDPREFERENCIES_KEY_SINGLE_WEEK_LETTER = "single_letter";
    public static final String SHAREDPREFERENCIES_KEY_PARNY_WEEK_LETTER = "parny_letter";
    public static final String SHAREDPREFERENCIES_KEY_NEPARNY_WEEK_LETTER = "neparny_letter";

    /**
     * Holds two rows, ids 1 and 2, and the table argument of the settings methods picks between
     * them; booleans are stored as the integers 0 and 1.
     */
    public static final String SHAREDPREFERENCIES_TABLE_CREATE =
        " CREATE TABLE "
        + SHAREDPREFERENCIES_TABLE_NAME
        + " (" 
        + SHAREDPREFERENCIES_KEY_ID 
        + " INTEGER PRIMARY KEY, "
        + SHAREDPREFERENCIES_KEY_COUNTING
        + " boolean , "
        + SHAREDPREFERENCIES_KEY_FIXED
        + " boolean , "
        + SHAREDPREFERENCIES_KEY_START_DAY
        + " integer ,"
        + SHAREDPREFERENCIES_KEY_DAY_NUMBER
        + " integer , "
        + SHAREDPREFERENCIES_KEY_FIXED_TIME
        + " INTEGER , "
        + SHAREDPREFERENCIES_KEY_SINGLE_WEEK_LETTER
        + " char(3) , "
        + SHAREDPREFERENCIES_KEY_PARNY_WEEK_LETTER
        + " char(3) , "
        + SHAREDPREFERENCIES_KEY_NEPARNY_WEEK_LETTER
        + " char(3) "        
        + ");";

    
    //=======================DAYSNAMES - N===============================================================

    public static final String DAYSNAMES_TABLE_NAME_N = "DAYSNAMES_N";
    public static final String DAYSNAMES_KEY_ID = "id";
    public static final String DAYSNAMES_KEY_DAY = "day";

    /**
     * Filled by initDays with 1-based ids, one row per entry of the timetable_days resource array.
     */
    public static final String DAYSNAMES_TABLE_CREATE_N =
        " CREATE TABLE "
        + DAYSNAMES_TABLE_NAME_N
        + " (" 
        + DAYSNAMES_KEY_ID 
        + " INTEGER PRIMARY KEY, "
        + DAYSNAMES_KEY_DAY
        + " char(3)  ); ";

  //=======================DAYSNAMES - S===============================================================

    public static final String DAYSNAMES_TABLE_NAME = "DAYSNAMES";

    /**
     * Same layout as DAYSNAMES_N; initDays writes identical rows into both.
     */
    public static final String DAYSNAMES_TABLE_CREATE =
        " CREATE TABLE "
        + DAYSNAMES_TABLE_NAME
        + " (" 
        + DAYSNAMES_KEY_ID 
        + " INTEGER PRIMARY KEY, "
        + DAYSNAMES_KEY_DAY
        + " char(3)  ); ";

    //=======================COLORHOURSSAVETABLE - ===============================================================

    public static final String COLORHOURS_SAVE_TABLE_NAME = "COLORHOURSSAVETABLE_NAME";
    public static final String COLORHOURS_SAVE_KEY_ID = "id";
    public static final String COLORHOURS_SAVE_KEY_COLOR = "color";

    /**
     * Palette entries are stored as text, with 0-based ids that match indices in the
     * color_list_for_hours resource array.
     */
    public static final String COLORHOURS_SAVE_TABLE_CREATE =
        " CREATE TABLE "
        + COLORHOURS_SAVE_TABLE_NAME
        + " ( " 
        + COLORHOURS_SAVE_KEY_ID 
        + " INTEGER PRIMARY KEY, "
        + COLORHOURS_SAVE_KEY_COLOR
        + " char(10)  ); ";
    
    //=======================COLORSUBJECTSSAVETABLE ===============================================================

    public static final String COLORSUBJECTS_SAVE_TABLE_NAME = "COLORSUBJECTSSAVETABLENAME";
    public static final String COLORSUBJECTS_SAVE_KEY_ID = "id";
    public static final String COLORSUBJECTS_SAVE_KEY_COLOR = "color";

    /**
     * Ids are 0-based indices into the color_list_for_lessons resource array; addLessonColors
     * appends further entries.
     */
    public static final String COLORSUBJECTS_SAVE_TABLE_CREATE =
        " CREATE TABLE "
        + COLORSUBJECTS_SAVE_TABLE_NAME
        + " ( " 
        + COLORSUBJECTS_SAVE_KEY_ID 
        + " INTEGER PRIMARY KEY, "
        + COLORSUBJECTS_SAVE_KEY_COLOR
        + " char(10)  ); ";
    
  //=======================ALARMTABLE - S===============================================================
    
    public static final String ALARMTABLE_TABLE_NAME = "ALARMTABLETABLENAME";
    
    public static final String ALARMTABLE_KEY_ID = "id";
    public static final String ALARMTABLE_KEY_TITLE = "title";
    public static final String ALARMTABLE_KEY_DATE = "date";
    public static final String ALARMTABLE_KEY_TIME = "time";
    public static final String ALARMTABLE_KEY_REPEAT = "repeat";
    public static final String ALARMTABLE_KEY_VIBRATE = "vibrate";
    public static final String ALARMTABLE_KEY_DESC = "descript";
    public static final String ALARMTABLE_KEY_PLACE = "place";
    
	/**
	 * Date and time are kept as text exactly as callers pass them; ids come from the caller, not
	 * from the rowid.
	 */
	public static final String ALARMTABLE_TABLE_CREATE =
		 " CREATE TABLE "
		 + ALARMTABLE_TABLE_NAME
		 + " (" 
		 + ALARMTABLE_KEY_ID 
		 + " INTEGER PRIMARY KEY, "
		 + ALARMTABLE_KEY_TITLE
		 + " char(64) , "
		 + ALARMTABLE_KEY_DATE
		 + " char(11) , "
		 + ALARMTABLE_KEY_TIME
		 + " char(6) ,"
		 + ALARMTABLE_KEY_REPEAT
		 + " INTEGER , "
		 + ALARMTABLE_KEY_VIBRATE
		 + " boolean, "
		 + ALARMTABLE_KEY_DESC
		 + " char(128) , "
		 + ALARMTABLE_KEY_PLACE
		 + " char(128) );"; 
	
    //=======================ALARMTABLE_N - N===============================================================
    
    public static final String ALARMTABLE_TABLE_NAME_N = "ALARMTABLETABLENAME_N";
    
	/**
	 * Same columns as ALARMTABLE; the alarm methods take the table name, so callers pick which
	 * copy they use.
	 */
	public static final String ALARMTABLE_TABLE_CREATE_N =
		 " CREATE TABLE "
		 + ALARMTABLE_TABLE_NAME_N
		 + " (" 
		 + ALARMTABLE_KEY_ID 
		 + " INTEGER PRIMARY KEY, "
		 + ALARMTABLE_KEY_TITLE
		 + " char(64) , "
		 + ALARMTABLE_KEY_DATE
		 + " char(11) , "
		 + ALARMTABLE_KEY_TIME
		 + " char(6) ,"
		 + ALARMTABLE_KEY_REPEAT
		 + " INTEGER , "
		 + ALARMTABLE_KEY_VIBRATE
		 + " boolean, "
		 + ALARMTABLE_KEY_DESC
		 + " char(128) , "
		 + ALARMTABLE_KEY_PLACE
		 + " char(128) );";
    
    
    /**
     * Shared by all instances and read by MyOpenHelper.onCreate through loadSubject to choose the
     * seed subject list; it holds only values that validateLanguage returns, or its initial "en".
     */
    private static String LANGUAGE = "en";
    
    /**
     * Cleared by close(), so the next getInstance call builds a fresh helper.
     */
    private static MyDatabaseHelper _instance = null;

    /**
     * The language counts only on the call that builds the instance; once _instance exists the
     * argument is ignored and the earlier language stays in force.
     */
    public static synchronized MyDatabaseHelper getInstance (Context ctx, String language) 
    {
        if (_instance == null) 
        {
            _instance = new MyDatabaseHelper(ctx, language);
        }
        return _instance;
    }
 
    /**
     * Builds with the current LANGUAGE, which is "en" unless an earlier instance stored another
     * validated value.
     */
    public static synchronized MyDatabaseHelper getInstance (Context ctx) 
    {
        if (_instance == null) 
        {
            _instance = new MyDatabaseHelper(ctx, LANGUAGE);
        }
        return _instance;
    }
    
    
    
    
    /**
     * onUpgrade branches on oldVersion 6, 5, 4 and 3 and sends every other old version to the
     * branch for versions 1 and 2, so raising this number without adding a branch for 7 would run
     * that early-version path on a current database.
     */
    private static final int DATABASE_VERSION = 7;
    
    /**
     * Replaced by refreshDatabase; every data method goes through whichever helper is current.
     */
    private MyOpenHelper mDatabaseOpenHelper;

    /**
     * Closing the old helper and building a new one means the next getReadableDatabase or
     * getWritableDatabase call reopens the file, which runs onCreate or onUpgrade if the file on
     * disk needs it.
     */
    public synchronized void refreshDatabase(Context context)
    {
    	mDatabaseOpenHelper.close();
    	mDatabaseOpenHelper = new MyOpenHelper(context);
    }
    
    
    /**
     * The open helper only opens the file on its first get*Database call, which comes after this
     * constructor returns, so onCreate sees LANGUAGE as set by the last line here even though it
     * is assigned after the helper is built.
     */
    private MyDatabaseHelper(Context context, String language)
    {
    	TimeTableUtility.setMaxHours(context);
        mDatabaseOpenHelper = new MyOpenHelper(context);
        LANGUAGE = validateLanguage(language);
    }
    
    /**
     * Leaves LANGUAGE at whatever value it already holds.
     */
    private MyDatabaseHelper(Context context)
    {
    	TimeTableUtility.setMaxHours(context);
        mDatabaseOpenHelper = new MyOpenHelper(context);
    }

    /**
     * Clearing _instance after closing makes the next getInstance call build a new helper instead
     * of handing out a closed one.
     */
    public synchronized void close()
    {
    	if (mDatabaseOpenHelper != null)
    		mDatabaseOpenHelper.close();
    	_instance = null;
    }
    
    /**
     * Booleans become 0 or 1 before storing. The row is picked by id equal to table, so table 1 or
     * 2 updates one of the rows seeded by initialShared; any other value matches no row and
     * nothing is written or inserted.
     */
    public synchronized void updateShared(int table, boolean counting, boolean fixed, int fixedTime, int dayNum, int startDay)
    {
    	ContentValues initialValues = new ContentValues();
    	if (counting)
    		initialValues.put("counting", 1);
    	else
    		initialValues.put("counting", 0);
    	
    	if (fixed)
    		initialValues.put("fixed", 1);
    	else
    		initialValues.put("fixed", 0);
        
        initialValues.put("fixedtime", fixedTime);
        initialValues.put("day_number", dayNum);
        initialValues.put("start_day", startDay);
        
        
        mDatabaseOpenHelper.getWritableDatabase().update(SHAREDPREFERENCIES_TABLE_NAME, initialValues, SHAREDPREFERENCIES_KEY_ID + " = " + table , null);
    }
    
     
    /**
     * Type 0 sets single_letter, 1 parny_letter and 2 neparny_letter. The same value goes into
     * both settings rows, so the two rows always agree and loadWeekLetters can read only the
     * first.
     */
    public synchronized void updateWeekLetter(int type, String letter) 
    {
    	ContentValues values = new ContentValues();
        if (type == 0)
        	values.put(SHAREDPREFERENCIES_KEY_SINGLE_WEEK_LETTER, letter);
        else if (1 == type)
        	values.put(SHAREDPREFERENCIES_KEY_PARNY_WEEK_LETTER, letter);
        else if (2 == type)
        	values.put(SHAREDPREFERENCIES_KEY_NEPARNY_WEEK_LETTER, letter);
    	
        // Each getWritableDatabase call returns the helper's already open database, so these two
        // updates share one connection.
        mDatabaseOpenHelper.getWritableDatabase().update(SHAREDPREFERENCIES_TABLE_NAME, values, SHAREDPREFERENCIES_KEY_ID+ " = 1" , null);
        mDatabaseOpenHelper.getWritableDatabase().update(SHAREDPREFERENCIES_TABLE_NAME, values, SHAREDPREFERENCIES_KEY_ID+ " = 2" , null);
    }   
    
    /**
     * Reads the first settings row and returns the three letters in the order single, parny,
     * neparny; if the table has no rows every entry stays null.
     */
    public synchronized String[] loadWeekLetters() 
    {
    	Cursor cursor = mDatabaseOpenHelper.getReadableDatabase().query(SHAREDPREFERENCIES_TABLE_NAME,
                null,
                null,
                null,
                null,
                null,
                null) ;
    	String[] letters = new String[3];
    	
    	if (cursor != null && cursor.moveToNext()) 
    	{
    		// A missing column gives getColumnIndex -1, and reading index -1 throws, which lands
    		// in the catch below.
    		try    		
    		{
    			letters[0] = cursor.getString(cursor.getColumnIndex(SHAREDPREFERENCIES_KEY_SINGLE_WEEK_LETTER));
    			letters[1] = cursor.getString(cursor.getColumnIndex(SHAREDPREFERENCIES_KEY_PARNY_WEEK_LETTER));
    			letters[2] = cursor.getString(cursor.getColumnIndex(SHAREDPREFERENCIES_KEY_NEPARNY_WEEK_LETTER));
    		}
    		catch (Exception E)
    		{
    			cursor.close();
    			
    			// On failure the letters fall back to the same string resources that
    			// initialWeekLetters stores, so the caller gets usable values even on a schema
    			// without the week-letter columns.
    			letters[0] = mDatabaseOpenHelper.mHelperContext.getResources().getString(R.string.single_week);
    			letters[1] = mDatabaseOpenHelper.mHelperContext.getResources().getString(R.string.parny_short);
    			letters[2] = mDatabaseOpenHelper.mHelperContext.getResources().getString(R.string.neparny_short);
    			
    			return letters;
    		}
    	}
    	
    	if (cursor != null)
    		cursor.close();
    	
    	return letters;
    }
    
    /**
     * Defaults to 5 days, the value initialShared seeds and the version 3 upgrade writes.
     */
    public synchronized int loadDaysNumber(int table) 
    {
    	Cursor cursor = mDatabaseOpenHelper.getReadableDatabase().query(SHAREDPREFERENCIES_TABLE_NAME,
                null,
                null,
                null,
                null,
                null,
                null) ;
    	int daysNumber = 5;
    	
    	// Table becomes a cursor position, not an id: table 1 reads position 0 and table 2 reads
    	// position 1, and the query has no ORDER BY. Table 0 gives position -1, moveToPosition
    	// returns false and the default 5 is returned.
    	if (cursor != null && cursor.moveToPosition(table - 1)) 
    	{
    		try    		
    		{
    			daysNumber = cursor.getInt(cursor.getColumnIndex(SHAREDPREFERENCIES_KEY_DAY_NUMBER));
    		}
    		catch (Exception E)
    		{
    			cursor.close();
    			return 5;
    		}
    	}
    	
    	if (cursor != null)
    		cursor.close();
    	
    	return daysNumber;
    } 
        
    
    /**
     * Unlike the other settings readers this takes no table and always reads the first row
     * returned, defaulting to 0.
     */
    public synchronized int loadDaysStart()
    {
    	Cursor cursor = mDatabaseOpenHelper.getReadableDatabase().query(SHAREDPREFERENCIES_TABLE_NAME,
                null,
                null,
                null,
                null,
                null,
                null) ;
    	int startDay = 0;
    	
    	if (cursor != null && cursor.moveToNext()) 
    	{
    		try    		
    		{
    			startDay = cursor.getInt(cursor.getColumnIndex(SHAREDPREFERENCIES_KEY_START_DAY));
    		}
    		catch (Exception E)
    		{
    			cursor.close();
    			return 0;
    		}
    	}
    	
    	if (cursor != null)
    		cursor.close();
    	
    	return startDay;
    } 

    /**
     * Defaults to true, since counting starts at 1; the catch also returns true.
     */
    public synchronized boolean loadCounting(int table) 
    {
    	Cursor cursor = mDatabaseOpenHelper.getReadableDatabase().query(SHAREDPREFERENCIES_TABLE_NAME,
                null,
                null,
                null,
                null,
                null,
                null) ;
    	int counting = 1;
    	
    	if (cursor != null && cursor.moveToPosition(table - 1)) 
    	{
    		try    		
    		{
    			counting = cursor.getInt(cursor.getColumnIndex(SHAREDPREFERENCIES_KEY_COUNTING));
    		}
    		catch (Exception E)
    		{
    			cursor.close();
    			return true;
    		}
    	}
    	
    	if (cursor != null)
    		cursor.close();
    	
    	// Only a stored 0 counts as false; any other value, including 2, gives true.
    	if (counting == 0)
    		return false;
    	else
    		return true;
    } 
    
    /**
     * Same position rule as loadDaysNumber. A missing row leaves fixed at 1, which gives true.
     */
    public synchronized boolean loadFixed(int table) 
    {
    	Cursor cursor = mDatabaseOpenHelper.getReadableDatabase().query(SHAREDPREFERENCIES_TABLE_NAME,
                null,
                null,
                null,
                null,
                null,
                null) ;
    	int fixed = 1;
    	
    	if (cursor != null && cursor.moveToPosition(table - 1)) 
    	{
    		try    		
    		{
    			fixed = cursor.getInt(cursor.getColumnIndex(SHAREDPREFERENCIES_KEY_FIXED));
    		}
    		catch (Exception E)
    		{
    			// A read failure returns false here, while a missing row returns true through the
    			// default above.
    			cursor.close();
    			return false;
    		}
    	}
    	
    	if (cursor != null)
    		cursor.close();
    	
    	if (fixed == 0)
    		return false;
    	else
    		return true;
    } 
    
    /**
     * The default 45 matches the fixedtime value initialShared seeds, so a missing row and a
     * freshly created row read the same.
     */
    public synchronized int loadFixedTime(int table) 
    {
    	Cursor cursor = mDatabaseOpenHelper.getReadableDatabase().query(SHAREDPREFERENCIES_TABLE_NAME,
                null,
                null,
                null,
                null,
                null,
                null) ;
    	int fixedTime = 45;
    	
    	if (cursor != null && cursor.moveToPosition(table - 1)) 
    	{
    		try    		
    		{
    			fixedTime = cursor.getInt(cursor.getColumnIndex(SHAREDPREFERENCIES_KEY_FIXED_TIME));
    		}
    		catch (Exception E)
    		{
    			cursor.close();
    			return 45;
    		}
    	}
    	
    	if (cursor != null)
    		cursor.close();
    	
    	return fixedTime;
    } 
    
    /**
     * Only changes the row with id 1 that initialType seeds; if that row is missing nothing is
     * written.
     */
    public synchronized void addType(int type) 
    {
    	ContentValues initialValues = new ContentValues();
        initialValues.put(TYPETIMETABLE_KEY_TYPE, type);
        mDatabaseOpenHelper.getWritableDatabase().update(TYPETIMETABLE_TABLE_NAME, initialValues, TYPETIMETABLE_KEY_ID + " = 1", null);
    }   
    
    /**
     * Reads the first row, which is the only one initialType creates, and falls back to 1, the
     * seeded type.
     */
    public synchronized int loadType() 
    {
    	Cursor cursor = mDatabaseOpenHelper.getReadableDatabase().query(TYPETIMETABLE_TABLE_NAME,
                null,
                null,
                null,
                null,
                null,
                null) ;
    	int typeValue = 1;
    	
    	if (cursor != null && cursor.moveToFirst()) 
    	{
    		try    		
    		{
    			typeValue = cursor.getInt(cursor.getColumnIndex(TYPETIMETABLE_KEY_TYPE));
    		}
    		catch (Exception E)
    		{
    			cursor.close();
    			return typeValue;
    		}
    	}
    	
    	if (cursor != null)
    		cursor.close();
    	
    	return typeValue;
    }
    
    
    /**
     * Leaves color unset, so subjects added here get a null color, unlike the seed subjects from
     * the inner addSubject. Returns the new row id, which INTEGER PRIMARY KEY assigns, or -1 when
     * the insert fails.
     */
    public synchronized long addSubject(String abbr, String name) 
    {
        ContentValues initialValues = new ContentValues();
        initialValues.put(SUBJECTS_KEY_ABBR, abbr);
        initialValues.put(SUBJECTS_KEY_NAME, name);
        long returnValue = -1;
        try 
        {
        	returnValue = mDatabaseOpenHelper.getWritableDatabase().insert(SUBJECTS_TABLE_NAME, null, initialValues);
        } 
        catch (SQLException e) 
        {
            // Catch insertion failure
        }
        return returnValue;
    }
    
    /**
     * The id is placed into the where clause as text, so it must be a number. Returns the count of
     * rows removed; timetable rows that hold this id in subj_id are not touched here, and
     * deleteIdSubjTimeTable removes those for one table.
     */
    public synchronized int deleteIdSubject(String id)
    {
    	return mDatabaseOpenHelper.getWritableDatabase().delete(SUBJECTS_TABLE_NAME, SUBJECTS_KEY_ID + " = " + id, null);
    }
    
    /**
     * Changes abbreviation and name only; color keeps its value.
     */
    public synchronized void updateIdSubject(String id, String abbr, String name)
    {
    	ContentValues updateValues = new ContentValues();
    	updateValues.put(SUBJECTS_KEY_ABBR, abbr);
    	updateValues.put(SUBJECTS_KEY_NAME, name);
    	
    	mDatabaseOpenHelper.getWritableDatabase().update(SUBJECTS_TABLE_NAME, updateValues, SUBJECTS_KEY_ID + " = " + id, null);
    }
    
    /**
     * Changes only color, leaving abbreviation and name as they are.
     */
    public synchronized void updateIdSubject(String id, int color)
    {
    	ContentValues updateValues = new ContentValues();
    	updateValues.put(SUBJECTS_KEY_COLOR, color);
    	
    	mDatabaseOpenHelper.getWritableDatabase().update(SUBJECTS_TABLE_NAME, updateValues, SUBJECTS_KEY_ID + " = " + id, null);
    }
    
    /**
     * Returns the subject row for this id, or an empty cursor if none matches; the caller must
     * close it.
     */
    public synchronized Cursor getIdSubject(String id)
    {
    	return mDatabaseOpenHelper.getReadableDatabase().query(SUBJECTS_TABLE_NAME, 
    			  null,
    			  SUBJECTS_KEY_ID +" = " + id,
                  null,
                  null,
                  null,
                  null);
    }
    
    /**
     * Columns come back in the order id, abbr, name, color, so callers may read them by index.
     */
    public synchronized Cursor getAllSubject()
    {
    	String[] columnss = {SUBJECTS_KEY_ID,
                SUBJECTS_KEY_ABBR,
                SUBJECTS_KEY_NAME,
                SUBJECTS_KEY_COLOR,
                }; 

    	return mDatabaseOpenHelper.getReadableDatabase().query(SUBJECTS_TABLE_NAME,
                columnss,
                null,
                null,
                null,
                null,
                null);
    }
    
    /**
     * Returns the number of rows removed; timetable rows that point at these subjects keep their
     * subj_id values.
     */
    public synchronized int deleteAllSubject()
    {
    	return mDatabaseOpenHelper.getWritableDatabase().delete(SUBJECTS_TABLE_NAME, null, null);
    }
    
    /**
     * Name is a timetable table name, not a subject name. Returns {abbr, name} for the subject
     * that the slot with this id points to, or null when the slot or its subject is missing or a
     * read fails.
     */
    public synchronized String[] getNameAbbrSubject(String name, String id)
    {
    	String[] sS;
    	String[] columnss = {TIMETABLE_KEY_ID, TIMETABLE_KEY_SUBJID}; 
    	
    	Cursor selectTT = mDatabaseOpenHelper.getReadableDatabase().query(name,
                columnss,
                TIMETABLE_KEY_ID +" = " + id,
                null,
                null,
                null,
                null) ;
    	
    	Cursor selectSubj = null;
    	
    	if (selectTT != null)
    	{
    		try
    		{
    		
    			if (selectTT.moveToFirst())
    			{
    				int idSubj = selectTT.getInt(selectTT.getColumnIndex(TIMETABLE_KEY_SUBJID));
                
    				// getIdSubject is synchronized too; Java monitors are reentrant, so this
    				// nested call on the same instance does not block.
    				selectSubj = getIdSubject(String.valueOf(idSubj));
                
    				if (selectSubj != null)
    				{
    			    	if (selectSubj.moveToFirst())
    			    	{
    			    		sS = new String[] {selectSubj.getString(selectSubj.getColumnIndex(SUBJECTS_KEY_ABBR)),
    			    				selectSubj.getString(selectSubj.getColumnIndex(SUBJECTS_KEY_NAME))};
    			    		
    			    		selectSubj.close();
    			    		selectTT.close();
    			    		
    			    		return sS;
    			    	}
    				}
    			}
    		}
    		catch (Exception e)
    		{
    			if (selectTT != null)
    				selectTT.close();
    			if (selectSubj != null)
    				selectSubj.close();
    			
    			return null;
    		}
    		// Reached when the slot exists but its subject does not, or when the slot is missing;
    		// both cursors are closed before null is returned.
    		selectTT.close();
    		if (selectSubj != null)
    			selectSubj.close();
    	}
    	
    	return null;
    }
    
    /**
     * Return a Cursor positioned at the TIMETABLE rows
     */
    public synchronized Cursor getAllTimeTable(String table)
    {    	
    	// Only these four columns are fetched, so callers cannot read place, note, teacher or
    	// alarm from this cursor.
    	String[] columnss = {TIMETABLE_KEY_ID,
                TIMETABLE_KEY_COLOR,
                TIMETABLE_KEY_SHOW,
                TIMETABLE_KEY_SUBJID}; 
    	return mDatabaseOpenHelper.getReadableDatabase().query(table,
                columnss,
                null,
                null,
                null,
                null,
                null);
    }
    
    /**
     * Return a Cursor positioned at the TIMETABLE rows
     */
    public synchronized Cursor getIdTimeTable(String table, String id) 
    {
        // Selects every column of one slot; an unknown id gives an empty cursor, not null.
        return mDatabaseOpenHelper.getReadableDatabase().query(table, 
        						   null,
        						   TIMETABLE_KEY_ID + " = " + id,
                                   null,
                                   null,
                                   null,
                                   null);
    }
    
    /**
     * Deletes the matching slot rows outright, ids included, rather than clearing their subject;
     * returns the number removed.
     */
    public synchronized int deleteIdSubjTimeTable(String table,  String subjId) 
    {
    	return mDatabaseOpenHelper.getWritableDatabase().delete(table, TIMETABLE_KEY_SUBJID + " = " + subjId, null);
    }
    
    /**
     * Sets show to 0 on every row of both timetable tables with no where clause; subjects, notes
     * and the rows themselves stay.
     */
    public synchronized void updateDontShow()
    {
    	ContentValues updateValues = new ContentValues();
    	updateValues.put(TIMETABLE_KEY_SHOW, 0);
    	
    	mDatabaseOpenHelper.getWritableDatabase().update(TIMETABLE_TABLE_NAME, updateValues, null, null);
    	mDatabaseOpenHelper.getWritableDatabase().update(TIMETABLE_TABLE_NAME_N, updateValues, null, null);
    }

    
    /**
     * Id is written back with the same value it is matched on, so the key does not change; color
     * and alarm are left as they were.
     */
    public synchronized void updateIdTimeTable(String table, String id, int subjid, String place, String note, String teacher, int show)
    {
    	ContentValues updateValues = new ContentValues();
    	updateValues.put(TIMETABLE_KEY_ID, id);
    	updateValues.put(TIMETABLE_KEY_SUBJID, subjid);
    	updateValues.put(TIMETABLE_KEY_PLACE, place);
    	updateValues.put(TIMETABLE_KEY_NOTE, note);
    	updateValues.put(TIMETABLE_KEY_TEACHER, teacher);
    	updateValues.put(TIMETABLE_KEY_SHOW, show);
    	
    	mDatabaseOpenHelper.getWritableDatabase().update(table, updateValues, TIMETABLE_KEY_ID + " = " + id, null);
    }
    
    /**
     * Only the alarm flag changes; callers pass 0 or 1 as the other boolean columns use.
     */
    public synchronized void updateIdTimeTableAlarm(String table, String id, int alarmOn)
    {
    	ContentValues updateValues = new ContentValues();
    	updateValues.put(TIMETABLE_KEY_ALARM, alarmOn);
    	
    	mDatabaseOpenHelper.getWritableDatabase().update(table, updateValues, TIMETABLE_KEY_ID + " = " + id, null);
    }
    
    /**
     * Returns the stored flag for the slot, or 0 when the slot is missing or the read fails.
     */
    public synchronized int getIdTimeTableAlarm(String table, String id)
    {
    	Cursor cursor = mDatabaseOpenHelper.getReadableDatabase().query(table, 
				   null,
				   TIMETABLE_KEY_ID + " = " + id,
	               null,
	               null,
	               null,
	               null) ;
    	
    	int alarm = 0;
    	
    	if (cursor != null && cursor.moveToNext()) 
    	{
    		try    		
    		{
    			alarm = cursor.getInt(cursor.getColumnIndex(TIMETABLE_KEY_ALARM));
    		}
    		catch (Exception E)
    		{
    			cursor.close();
    			return 0;
    		}
    	}
    	
    	if (cursor != null)
    		cursor.close();
    	
    	return alarm;
    }
    
    /**
     * Returns five strings for one slot: [0] note, [1] place, [2] the subject as abbreviation and
     * name, [3] show as text, [4] teacher. Returns null when the slot is missing or a read fails.
     */
    public synchronized String[] getStringTimeTable(String table, String id)
    {
    	String[] sS;
    	
    	
    	Cursor selectTT = mDatabaseOpenHelper.getReadableDatabase().query(table, 
				   null,
				   TIMETABLE_KEY_ID + " = " + id,
	               null,
	               null,
	               null,
	               null) ;
    	
    	
    	Cursor selectSubj = null;
    	
    	if (selectTT != null)
    	{
    		try
    		{
    		
    			if ( selectTT.moveToFirst())
    			{
    	        	String sSub;
    	        	sS = new String[5];
    	        	// Show is read as an int and turned into text, so a stored 1 becomes "1".
    	        	sS[3] = String.valueOf(selectTT.getInt(selectTT.getColumnIndex(TIMETABLE_KEY_SHOW)));
                
    	        	sS[0] = selectTT.getString(selectTT.getColumnIndex(TIMETABLE_KEY_NOTE));
                
    	        	sS[1] = selectTT.getString(selectTT.getColumnIndex(TIMETABLE_KEY_PLACE));
    	        	
    	        	sS[4] = selectTT.getString(selectTT.getColumnIndex(TIMETABLE_KEY_TEACHER));
    	        	
                
    	        	int idSubj = selectTT.getInt(selectTT.getColumnIndex(TIMETABLE_KEY_SUBJID));
                
    	        	// Subject lookup is done inline here instead of through getIdSubject.
    	        	selectSubj = mDatabaseOpenHelper.getReadableDatabase().query(SUBJECTS_TABLE_NAME,
    	        				 null,
    	        	    		 SUBJECTS_KEY_ID +" = " + idSubj,
    	        	    		 null,
    	        	    		 null,
    	        	    		 null,
    	        	    		 null);  
                
    	        	if (selectSubj != null)
    	        	{
    	        		if (selectSubj.moveToFirst())
    	        		{
    	        			sSub = selectSubj.getString(selectSubj.getColumnIndex(SUBJECTS_KEY_ABBR));
    	        			sSub += " - " + selectSubj.getString(selectSubj.getColumnIndex(SUBJECTS_KEY_NAME));	
    	        			// With abbreviation "MAT" and name "Math" this becomes "MAT - Math";
    	        			// if the subject row is missing, [2] stays null while the other
    	        			// entries are still returned.
    	        			sS[2] = sSub;
    	        		}
    	        		selectSubj.close();
    	        	}
    	        	
    	        	selectTT.close();
                		
	    			return sS;
    			}
    		}
        	catch (Exception e)
        	{
        		if (selectTT != null)
        			selectTT.close();
        		if (selectSubj != null)
        			selectSubj.close();
        		
        		return null;
        	}
    		selectTT.close();
    	}
    	
    	return null;
    }
    
    /**
     * Returns every row of the given hours table; the caller closes the cursor.
     */
    public synchronized Cursor getAllHours(String table)
    {
    	return mDatabaseOpenHelper.getReadableDatabase().query(table,
                null,
                null,
                null,
                null,
                null,
                null) ;
    }

    public synchronized Cursor getIdHours(String table, String id)
    {
    	return mDatabaseOpenHelper.getReadableDatabase().query(table,
                null,
                TABLEHOURS_KEY_ID +" = " + id,
                null,
                null,
                null,
                null) ;
    }
    
    /**
     * Returns the hour's name text, or "" when no row has this id or the read fails.
     */
    public synchronized String getNameOfHours(String table, String id)
    {
    	String returnName = "";
    	Cursor help = mDatabaseOpenHelper.getReadableDatabase().query(table, 
    									  null,
    								      TABLEHOURS_KEY_ID + " = " + id,
    								      null,
				                          null,
                                          null,
                                          null);
		
		try    		
		{
			if (help.moveToNext()) 
			{	
				returnName = help.getString(help.getColumnIndex(TABLEHOURS_KEY_NAME));
			}
		}
		catch (Exception E)
		{
    		help.close();
    		return returnName;
		}
    		help.close();
    		return returnName;
    }

    
    /**
     * Updates only the start and end times; hourName keeps its value and id is written back
     * unchanged.
     */
    public synchronized void updateIdHours(String table, String id, String start, String end)
    {
    	ContentValues updateValues = new ContentValues();
    	updateValues.put(TABLEHOURS_KEY_ID, id);
    	updateValues.put(TABLEHOURS_KEY_FROM, start);
    	updateValues.put(TABLEHOURS_KEY_TO, end);
    	
    	mDatabaseOpenHelper.getWritableDatabase().update(table, updateValues, TABLEHOURS_KEY_ID + " = " + id, null);
    }
    
    /**
     * Updates only hourName; the times keep their values.
     */
    public synchronized void updateIdHours(String table, String id, String name)
    {
    	ContentValues updateValues = new ContentValues();
    	updateValues.put(TABLEHOURS_KEY_ID, id);
    	updateValues.put(TABLEHOURS_KEY_NAME, name);

    	mDatabaseOpenHelper.getWritableDatabase().update(table, updateValues, TABLEHOURS_KEY_ID + " = " + id, null);
    }
    
    /**
     * Reads the hour-colour table (COLORHOURS or COLORHOURS_N) as a cursor; unrelated to the
     * getColorHours() overload, which reads the saved hour palette.
     */
    public synchronized Cursor getColorHours(String table)
    {
    	return mDatabaseOpenHelper.getReadableDatabase().query(table,
                null,
                null,
                null,
                null,
                null,
                null) ;
    }
    
    /**
     * With no where clause every row in the table gets this number and color; insertColorHours
     * seeds each table with one row.
     */
    public synchronized void updateIdColorHours(String table, int number, int color)
    {
    	ContentValues updateValues = new ContentValues();
    	updateValues.put(COLORHOURS_KEY_NUMBER, number);
    	updateValues.put(COLORHOURS_KEY_COLOR, color);
    	
    	mDatabaseOpenHelper.getWritableDatabase().update(table, updateValues,  null, null);
    }
    
    /**
     * Fills up to seven names in cursor order; fewer rows leave trailing nulls, and an eighth row
     * overruns the array, which the catch turns into a null return.
     */
    public synchronized String[] getDayName(String tableName)
    {
    	String[] returnDays = new String[7];
    	
    	String[] columnss = {DAYSNAMES_KEY_DAY}; 
    			
    	Cursor selectName = mDatabaseOpenHelper.getReadableDatabase().query(tableName,
                columnss,
                null,
                null,
                null,
                null,
                null) ;
    	
    	if (selectName != null)
    	{
    		try
    		{
    			int counter = 0;
    			
	    		// The cursor carries only the day column, so counter is the only link between a
	    		// row and its array slot.
	    		while (selectName.moveToNext())
	    		{   			
	        		returnDays[counter] =  selectName.getString(selectName.getColumnIndex(DAYSNAMES_KEY_DAY));
	        		counter++;
	        	}
	        
	    		selectName.close();
    		}
    		catch (Exception e)
    		{
    			if (selectName != null)
    				selectName.close();
    			
    			return null;
    		}
    	}
    	
    	return returnDays;
    }
    
    /**
     * Ids are 1-based, as initDays stores them, so the first day is id 1.
     */
    public synchronized void updateDayName(String table, int id, String dayName)
    {
    	ContentValues updateValues = new ContentValues();
    	updateValues.put(DAYSNAMES_KEY_DAY, dayName);
    	
    	mDatabaseOpenHelper.getWritableDatabase().update(table, updateValues, DAYSNAMES_KEY_ID + " = " + String.valueOf(id), null);
    }
    
    /**
     * Ids here are 0-based palette indices, as initializateHourDaysColor stores them.
     */
    public synchronized void updateColorHours(int id, String color)
    {
    	ContentValues updateValues = new ContentValues();
    	updateValues.put(COLORHOURS_SAVE_KEY_COLOR, color);
    	
    	mDatabaseOpenHelper.getWritableDatabase().update(COLORHOURS_SAVE_TABLE_NAME, updateValues, COLORHOURS_SAVE_KEY_ID + " = " + String.valueOf(id), null);
    }
    
    /**
     * Ids are 0-based indices into the subject palette, matching initializateSubjectsDaysColor and
     * addLessonColors.
     */
    public synchronized void updateColorSubjects(int id, String color)
    {
    	ContentValues updateValues = new ContentValues();
    	updateValues.put(COLORSUBJECTS_SAVE_KEY_COLOR, color);
    	
    	mDatabaseOpenHelper.getWritableDatabase().update(COLORSUBJECTS_SAVE_TABLE_NAME, updateValues, COLORSUBJECTS_SAVE_KEY_ID + " = " + String.valueOf(id), null);
    }
    
    /**
     * Appends palette entries from index 13 of color_list_for_lessons, keeping each id equal to
     * its array index.
     */
    public synchronized void addLessonColors()
    {
    	String[] items = mDatabaseOpenHelper.getContext().getResources().getStringArray(R.array.color_list_for_lessons);
		
    	// Indices 0 to 12 are not written here. SQLiteDatabase.insert returns -1 instead of
    	// throwing when an id already exists, so entries already present are skipped and only new
    	// ones are added.
    	for (int i = 13; i < items.length; i++)
    	{
    		ContentValues initialValues = new ContentValues();
            initialValues.put(COLORSUBJECTS_SAVE_KEY_ID, i);
            initialValues.put(COLORSUBJECTS_SAVE_KEY_COLOR, items[i]);
            mDatabaseOpenHelper.getWritableDatabase().insert(COLORSUBJECTS_SAVE_TABLE_NAME, null, initialValues);
    	}
    }
    
    /**
     * Reads the saved hour palette into an array sized by the cursor count, in cursor order;
     * returns null only if a read fails.
     */
    public synchronized String[] getColorHours()
    {
    	String[] colors = null;
    							
    	Cursor colorCursor= mDatabaseOpenHelper.getReadableDatabase().query(COLORHOURS_SAVE_TABLE_NAME,
                null,
                null,
                null,
                null,
                null,
                null) ;
    	
    	if (colorCursor != null)
    	{
    		try
    		{  			
    			// getCount sets the array size up front, so an empty table gives a zero-length
    			// array, not null.
    			colors = new String[colorCursor.getCount()];
    			int counter = 0;
	    		while (colorCursor.moveToNext())
	    		{
	        		colors[counter] =  colorCursor.getString(colorCursor.getColumnIndex(COLORHOURS_SAVE_KEY_COLOR));
	        		counter++;
	        	}
	        
	        	colorCursor.close();
    		}
    		catch (Exception e)
    		{
    			if (colorCursor != null)
    				colorCursor.close();
    			
    			return null;
    		}
    	}
    	
    	return colors;    	
    }
    
    /**
     * Same steps as getColorHours() but on the subject palette table.
     */
    public synchronized String[] getColorSubjects()
    {
    	String[] colors = null;
    							
    	Cursor colorCursor= mDatabaseOpenHelper.getReadableDatabase().query(COLORSUBJECTS_SAVE_TABLE_NAME,
                null,
                null,
                null,
                null,
                null,
                null) ;
    	
    	if (colorCursor != null)
    	{
    		try
    		{
    			colors = new String[colorCursor.getCount()];
    			int counter = 0;

	    		while (colorCursor.moveToNext())
	    		{
	        		colors[counter] =  colorCursor.getString(colorCursor.getColumnIndex(COLORSUBJECTS_SAVE_KEY_COLOR));
	        		counter++;
	        	}
	        
	        	colorCursor.close();
    		}
    		catch (Exception e)
    		{
    			if (colorCursor != null)
    				colorCursor.close();
    			
    			return null;
    		}
    	}
    	
    	return colors;    	
    }
    
    
    
    /**
     * The caller supplies the id, so inserting an id that already exists makes insert return -1.
     * Returns the new row id or -1.
     */
    public synchronized long addAlarmEvent(String table, int id, String title, String date, String time, int repeat, String desc, String place, int vibrate) 
    {
        ContentValues initialValues = new ContentValues();
        initialValues.put(ALARMTABLE_KEY_ID, id);
        initialValues.put(ALARMTABLE_KEY_TITLE, title);
        initialValues.put(ALARMTABLE_KEY_DATE, date);
        initialValues.put(ALARMTABLE_KEY_TIME, time);
        initialValues.put(ALARMTABLE_KEY_REPEAT, repeat);
        initialValues.put(ALARMTABLE_KEY_DESC, desc);
        initialValues.put(ALARMTABLE_KEY_PLACE, place);
        initialValues.put(ALARMTABLE_KEY_VIBRATE, vibrate);
        long returnValue = -1;
        try 
        {
        	returnValue = mDatabaseOpenHelper.getWritableDatabase().insert(table, null, initialValues);
        } 
        catch (SQLException e) 
        {
            // Catch insertion failure
        }
        return returnValue;
    }
    
    /**
     * Matches on id and rewrites every column; returns the number of rows changed, 0 when the id
     * is missing, or -1 if an SQLException is thrown.
     */
    public synchronized long updateAlarmEvent(String table, int id, String title, String date, String time, int repeat, String desc, String place, int vibrate) 
    {
        ContentValues initialValues = new ContentValues();
        initialValues.put(ALARMTABLE_KEY_ID, id);
        initialValues.put(ALARMTABLE_KEY_TITLE, title);
        initialValues.put(ALARMTABLE_KEY_DATE, date);
        initialValues.put(ALARMTABLE_KEY_TIME, time);
        initialValues.put(ALARMTABLE_KEY_REPEAT, repeat);
        initialValues.put(ALARMTABLE_KEY_DESC, desc);
        initialValues.put(ALARMTABLE_KEY_PLACE, place);
        initialValues.put(ALARMTABLE_KEY_VIBRATE, vibrate);
        long returnValue = -1;
        try 
        {
        	returnValue = mDatabaseOpenHelper.getWritableDatabase().update(table, initialValues, ALARMTABLE_KEY_ID + " = " +  String.valueOf(id), null);
        } 
        catch (SQLException e) 
        {
            // Catch update failure
        }
        return returnValue;
    }
    
    /**
     * Returns the number of rows removed; id is put into the where clause as text.
     */
    public synchronized int deleteAlarmEvent(String table, String id)
    {
    	return mDatabaseOpenHelper.getWritableDatabase().delete(table, ALARMTABLE_KEY_ID + " = " + id, null);
    }
    
    /**
     * Returns the alarm's title, or "" if no alarm has this id or the read fails; the other
     * getAlarm getters below follow the same steps for one column each.
     */
    public synchronized String getAlarmTitle(String table, String id)
    {
    	String returnName = "";
    	Cursor help = mDatabaseOpenHelper.getReadableDatabase().query(table, 
    									  null,
    								      ALARMTABLE_KEY_ID + " = " + id,
    								      null,
				                          null,
                                          null,
                                          null);
    	try    	
		{
			if (help.moveToNext()) 
			{	
				returnName = help.getString(help.getColumnIndex(ALARMTABLE_KEY_TITLE));
			}
		}
		catch (Exception E)
		{
    		help.close();
    		return returnName;
		}
    		help.close();
    		return returnName;
    }
    
    public synchronized String getAlarmDate(String table, String id)
    {
    	String returnName = "";
    	Cursor help = mDatabaseOpenHelper.getReadableDatabase().query(table, 
    									  null,
    								      ALARMTABLE_KEY_ID + " = " + id,
    								      null,
				                          null,
                                          null,
                                          null);
    	try    		
		{
			if (help.moveToNext()) 
			{	
				returnName = help.getString(help.getColumnIndex(ALARMTABLE_KEY_DATE));
			}
		}
		catch (Exception E)
		{
    		help.close();
    		return returnName;
		}	
    		help.close();
    		return returnName;
    }
    
    public synchronized String getAlarmTime(String table, String id)
    {
    	String returnName = "";
    	Cursor help = mDatabaseOpenHelper.getReadableDatabase().query(table, 
    									  null,
    								      ALARMTABLE_KEY_ID + " = " + id,
    								      null,
				                          null,
                                          null,
                                          null);
    	try    		
		{
			if (help.moveToNext()) 
			{	
				returnName = help.getString(help.getColumnIndex(ALARMTABLE_KEY_TIME));
			}
		}
		catch (Exception E)
		{
    		help.close();
    		return returnName;
		}
    		help.close();
    		return returnName;
    }
    
    /**
     * Returns the repeat value, defaulting to 0 when the alarm is missing or the read fails.
     */
    public synchronized int getAlarmRepeat(String table, String id)
    {
    	int returnValue = 0;
    	Cursor help = mDatabaseOpenHelper.getReadableDatabase().query(table, 
    									  null,
    								      ALARMTABLE_KEY_ID + " = " + id,
    								      null,
				                          null,
                                          null,
                                          null);
    	try    		
		{
			if (help.moveToNext()) 
			{	
				returnValue = help.getInt(help.getColumnIndex(ALARMTABLE_KEY_REPEAT));
			}
		}
		catch (Exception E)
		{
    		help.close();
    		return returnValue;
		}
    		help.close();
    		return returnValue;
    }
    
    public synchronized String getAlarmPlace(String table, String id)
    {
    	String returnName = "";
    	Cursor help = mDatabaseOpenHelper.getReadableDatabase().query(table, 
    									  null,
    								      ALARMTABLE_KEY_ID + " = " + id,
    								      null,
				                          null,
                                          null,
                                          null);
    	try    		
		{
			if (help.moveToNext()) 
			{	
				returnName = help.getString(help.getColumnIndex(ALARMTABLE_KEY_PLACE));
			}
		}
		catch (Exception E)
		{
    		help.close();
    		return returnName;
		}
    		help.close();
    		return returnName;
    }
    
    public synchronized String getAlarmDesc(String table, String id)
    {
    	String returnName = "";
    	Cursor help = mDatabaseOpenHelper.getReadableDatabase().query(table, 
    									  null,
    								      ALARMTABLE_KEY_ID + " = " + id,
    								      null,
				                          null,
                                          null,
                                          null);
    	try    		
		{
			if (help.moveToNext()) 
			{	
				returnName = help.getString(help.getColumnIndex(ALARMTABLE_KEY_DESC));
			}
		}
		catch (Exception E)
		{
    		help.close();
    		return returnName;
		}
    		help.close();
    		return returnName;
    }
    
    /**
     * Returns the stored vibrate flag, defaulting to 0 when the alarm is missing or the read
     * fails.
     */
    public synchronized int getAlarmVibrate(String table, String id)
    {
    	int returnValue = 0;
    	Cursor help = mDatabaseOpenHelper.getReadableDatabase().query(table, 
    									  null,
    								      ALARMTABLE_KEY_ID + " = " + id,
    								      null,
				                          null,
                                          null,
                                          null);
    	try    		
		{
			if (help.moveToNext()) 
			{	
				returnValue = help.getInt(help.getColumnIndex(ALARMTABLE_KEY_VIBRATE));
			}
		}
		catch (Exception E)
		{
    		help.close();
    		return returnValue;
		}
    		help.close();
    		return returnValue;
    }
        
    /**
     * Maps any unlisted code, null included, to "en". Each value it returns has a branch in
     * MyOpenHelper.loadSubject, which keeps that method's subject arrays from being null.
     */
    private String validateLanguage(String lang)
	{
		if ("sk".equals(lang))
			return "sk";
		else if ("cs".equals(lang))
			return "cs";
		else if ("de".equals(lang))
			return "de";
		else if ("es".equals(lang))
			return "es";
		else if ("fr".equals(lang))
			return "fr";
		else if ("pl".equals(lang))
			return "pl";
		else if ("hu".equals(lang))
			return "hu";
		else if ("it".equals(lang))
			return "it";
		else if ("pt".equals(lang))
			return "pt";
		else if ("ru".equals(lang))
			return "ru";
		else if ("nl".equals(lang))
			return "nl";
		else if ("ar".equals(lang))
			return "ar";
		else if ("hi".equals(lang))
			return "hi";
		else if ("iw".equals(lang))
			return "iw";
		else if ("lt".equals(lang))
			return "lt";
		else
			return "en";
	}
    
    
    // ====================================================================================================================

           
       
    private static class MyOpenHelper extends SQLiteOpenHelper 
    {

        /**
         * Set at the start of onCreate and onUpgrade so the private seeding and migration methods
         * can reach the database being created; those methods work only from inside those
         * callbacks.
         */
        private SQLiteDatabase mDatabase;
        /**
         * Also read by the outer class in loadWeekLetters for fallback strings.
         */
        private final Context mHelperContext;  
        
        /**
         * Each of these statements adds one column to an existing table; onUpgrade runs them for
         * schemas older than the CREATE statements above.
         */
        private static final String addSingleWeekLetter = 
		        "ALTER TABLE "
				+ SHAREDPREFERENCIES_TABLE_NAME
				+ " ADD COLUMN "
				+ SHAREDPREFERENCIES_KEY_SINGLE_WEEK_LETTER
				+ " char(3);";
        
        private static final String addParnyWeekLetter = 
		        "ALTER TABLE "
				+ SHAREDPREFERENCIES_TABLE_NAME
				+ " ADD COLUMN "
				+ SHAREDPREFERENCIES_KEY_PARNY_WEEK_LETTER
				+ " char(3);";
        
        private static final String addNeparnyWeekLetter = 
		        "ALTER TABLE "
				+ SHAREDPREFERENCIES_TABLE_NAME
				+ " ADD COLUMN "
				+ SHAREDPREFERENCIES_KEY_NEPARNY_WEEK_LETTER
				+ " char(3);";
        
        private static final String updateForTeacherName = 
		        "ALTER TABLE "
				+ TIMETABLE_TABLE_NAME
				+ " ADD COLUMN "
				+ TIMETABLE_KEY_TEACHER
				+ " varchar(32);";
        
        private static final String updateForTeacherName_N = 
		        "ALTER TABLE "
				+ TIMETABLE_TABLE_NAME_N
				+ " ADD COLUMN "
				+ TIMETABLE_KEY_TEACHER
				+ " varchar(32);";
        
        private static final String updateSubjects =
		        "ALTER TABLE "
				+ SUBJECTS_TABLE_NAME
				+ " ADD COLUMN "
				+ SUBJECTS_KEY_COLOR
				+ " INTEGER;";
        
        /**
         * Declares char(3) where TABLEHOURS_TABLE_CREATE uses char(2); SQLite does not enforce
         * either length, so the columns behave the same.
         */
        private static final String updateTableHours =
        	        "ALTER TABLE "
        			+ TABLEHOURS_TABLE_NAME
        			+ " ADD COLUMN "
        			+ TABLEHOURS_KEY_NAME
        			+ " char(3);";
        
        private static final String updateTableHours_N =
    	        "ALTER TABLE "
    			+ TABLEHOURS_TABLE_NAME_N
    			+ " ADD COLUMN "
    			+ TABLEHOURS_KEY_NAME
    			+ " char(3);";
        
        private static final String updateTableStartDays = 
		        "ALTER TABLE "
				+ SHAREDPREFERENCIES_TABLE_NAME
				+ " ADD COLUMN "
				+ SHAREDPREFERENCIES_KEY_START_DAY
				+ " integer;";
        
        private static final String updateTableNumberDays = 
		        "ALTER TABLE "
				+ SHAREDPREFERENCIES_TABLE_NAME
				+ " ADD COLUMN "
				+ SHAREDPREFERENCIES_KEY_DAY_NUMBER
				+ " integer;";
   
        
        /**
         * Registers DATABASE_VERSION with the platform helper, which compares it with the version
         * stored in the file to choose between onCreate and onUpgrade.
         */
        MyOpenHelper(Context context) 
        {   
        	super(context, DATABASE_NAME, null, DATABASE_VERSION);
            mHelperContext = context;
        }
        
        public Context getContext() 
        {   
        	return mHelperContext; 
        }

		@Override
		public void onCreate(SQLiteDatabase db) 
		{
			// The seeding methods use this database rather than getWritableDatabase, since calling
			// get*Database from inside onCreate is rejected by SQLiteOpenHelper as recursive.
			mDatabase = db;
            mDatabase.execSQL(SUBJECTS_TABLE_CREATE);
            mDatabase.execSQL(TIMETABLE_TABLE_CREATE);
            mDatabase.execSQL(TIMETABLE_TABLE_CREATE_N);
            mDatabase.execSQL(TABLEHOURS_TABLE_CREATE);
            mDatabase.execSQL(TABLEHOURS_TABLE_CREATE_N);
            mDatabase.execSQL(COLORHOURS_TABLE_CREATE);
            mDatabase.execSQL(COLORHOURS_TABLE_CREATE_N);
            mDatabase.execSQL(TYPETIMETABLE_TABLE_CREATE);
            mDatabase.execSQL(SHAREDPREFERENCIES_TABLE_CREATE);
            mDatabase.execSQL(DAYSNAMES_TABLE_CREATE);
            mDatabase.execSQL(DAYSNAMES_TABLE_CREATE_N);
            mDatabase.execSQL(COLORHOURS_SAVE_TABLE_CREATE);
            mDatabase.execSQL(COLORSUBJECTS_SAVE_TABLE_CREATE);
            mDatabase.execSQL(ALARMTABLE_TABLE_CREATE);
            mDatabase.execSQL(ALARMTABLE_TABLE_CREATE_N);
            // Seeding runs after every table exists. The timetable, hour-colour and hours seeds
            // use TimeTableUtility.MAX_HOURS, which the outer constructor prepares by calling
            // setMaxHours before the helper is built.
            insertTimeTable(TimeTableUtility.MAX_HOURS);
            insertColorHours(TimeTableUtility.MAX_HOURS, mHelperContext.getResources().getColor(R.color.hours_bgr));
            insertHours();
            // LANGUAGE has already been validated by the outer constructor, so loadSubject always
            // finds a matching subject list.
            loadSubject(MyDatabaseHelper.LANGUAGE);
            initialType();
            initialShared();
            initDays();
            initializateHourDaysColor();
            initializateSubjectsDaysColor();
            // Must follow initialShared, because it updates settings rows 1 and 2 and an update on
            // missing rows writes nothing.
            initialWeekLetters();
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
		{
			mDatabase = db;
			
			// Each branch takes its old version straight to the current schema instead of
			// chaining; older branches repeat the steps of newer ones, so a change made for
			// version 6 must be copied into every branch below.
			if (oldVersion == 6)
			{
				mDatabase.execSQL(updateForTeacherName);
				mDatabase.execSQL(updateForTeacherName_N);
				mDatabase.execSQL(addSingleWeekLetter);
				mDatabase.execSQL(addParnyWeekLetter);
				mDatabase.execSQL(addNeparnyWeekLetter);
				
				initialWeekLetters();
			}
			else if (oldVersion == 5) // if ver. 5
			{
				// The version 5 path first creates the two palette tables, then adds the subject
				// colour column and fills it before the version 6 steps.
				mDatabase.execSQL(COLORHOURS_SAVE_TABLE_CREATE);
				mDatabase.execSQL(COLORSUBJECTS_SAVE_TABLE_CREATE);
				
				initializateHourDaysColor();
				initializateSubjectsDaysColor();
				
				mDatabase.execSQL(updateSubjects);
				updateSubjects();
				
				mDatabase.execSQL(updateForTeacherName);
				mDatabase.execSQL(updateForTeacherName_N);
				mDatabase.execSQL(addSingleWeekLetter);
				mDatabase.execSQL(addParnyWeekLetter);
				mDatabase.execSQL(addNeparnyWeekLetter);
				
				initialWeekLetters();
			}
			else if (oldVersion == 4) // if ver. 4
			{
				// The hour-numbering choice lives in SharedPreferences in these older versions;
				// true numbers hours from 1, false from 0 (see updateTableHours).
				SharedPreferences preferences = mHelperContext.getSharedPreferences("timetable_preferences", Context.MODE_PRIVATE);
				boolean isNormal = preferences.getBoolean("hours_type", true);
				boolean isNormal_N = preferences.getBoolean("hours_type_n", true);
				
				mDatabase.execSQL(updateTableHours);
				mDatabase.execSQL(updateTableHours_N);
				
				// Runs after the hourName columns are added just above, since it writes into them.
				updateTableHours(TABLEHOURS_TABLE_NAME, isNormal);	
				updateTableHours(TABLEHOURS_TABLE_NAME_N, isNormal_N);
				updateTimeTable();
		        updateHours();
		        updateColorHours();
		        
		        mDatabase.execSQL(COLORHOURS_SAVE_TABLE_CREATE);
				mDatabase.execSQL(COLORSUBJECTS_SAVE_TABLE_CREATE);
				
				initializateHourDaysColor();
				initializateSubjectsDaysColor();
				
				mDatabase.execSQL(updateSubjects);
				updateSubjects();
				
				mDatabase.execSQL(updateForTeacherName);
				mDatabase.execSQL(updateForTeacherName_N);
				mDatabase.execSQL(addSingleWeekLetter);
				mDatabase.execSQL(addParnyWeekLetter);
				mDatabase.execSQL(addNeparnyWeekLetter);
				
				initialWeekLetters();
			}
			else if (oldVersion == 3) // if ver. 3
			{			
				SharedPreferences preferences = mHelperContext.getSharedPreferences("timetable_preferences", Context.MODE_PRIVATE);
				boolean isNormal = preferences.getBoolean("hours_type", true);
				boolean isNormal_N = preferences.getBoolean("hours_type_n", true);
				
				// Version 3 has no day-name tables and no start_day or day_number columns, so they
				// are created before any seeding that uses them.
				mDatabase.execSQL(DAYSNAMES_TABLE_CREATE);
				mDatabase.execSQL(DAYSNAMES_TABLE_CREATE_N);
				mDatabase.execSQL(updateTableStartDays);
				mDatabase.execSQL(updateTableNumberDays);
				mDatabase.execSQL(updateTableHours);
				mDatabase.execSQL(updateTableHours_N);
				
				updateTableHours(TABLEHOURS_TABLE_NAME, isNormal);	
				updateTableHours(TABLEHOURS_TABLE_NAME_N, isNormal_N);
				
				initDays();
				// Adds Saturday and Sunday slot rows (day indices 5 and 6) for hours 0 to
				// MAX_HOURS.
				addSunSat(TimeTableUtility.MAX_HOURS);
				
				// The new start_day and day_number columns are null in the existing rows, so both
				// settings rows get the same defaults initialShared uses, 0 and 5.
				for (int i = 1; i <= 2; i++)
		        {
		            ContentValues initialValues = new ContentValues();
		            initialValues.put(SHAREDPREFERENCIES_KEY_ID, i);
		            initialValues.put(SHAREDPREFERENCIES_KEY_START_DAY, 0);
		            initialValues.put(SHAREDPREFERENCIES_KEY_DAY_NUMBER, 5);
		            
		            mDatabase.update(SHAREDPREFERENCIES_TABLE_NAME, initialValues, SHAREDPREFERENCIES_KEY_ID + " = " + i, null);
		        }   
		        updateTimeTable();
		        updateHours();
		        updateColorHours();
		        
		        mDatabase.execSQL(COLORHOURS_SAVE_TABLE_CREATE);
				mDatabase.execSQL(COLORSUBJECTS_SAVE_TABLE_CREATE);
				
				initializateHourDaysColor();
				initializateSubjectsDaysColor();
				
				mDatabase.execSQL(updateSubjects);
				updateSubjects();
				
				mDatabase.execSQL(updateForTeacherName);
				mDatabase.execSQL(updateForTeacherName_N);
				mDatabase.execSQL(addSingleWeekLetter);
				mDatabase.execSQL(addParnyWeekLetter);
				mDatabase.execSQL(addNeparnyWeekLetter);
				
				initialWeekLetters();
			}
			else // version 1,2
			{	
				// Versions 1 and 2 have no settings table; the current CREATE statement is used,
				// so the settings rows are inserted with defaults by initialShared.
				mDatabase.execSQL(SHAREDPREFERENCIES_TABLE_CREATE);
				mDatabase.execSQL(DAYSNAMES_TABLE_CREATE);
				mDatabase.execSQL(DAYSNAMES_TABLE_CREATE_N);
				mDatabase.execSQL(updateTableHours);
				mDatabase.execSQL(updateTableHours_N);
				
				updateTableHours(TABLEHOURS_TABLE_NAME, true);	
				updateTableHours(TABLEHOURS_TABLE_NAME_N, true);
				
				initialShared();
				initDays();
				addSunSat(TimeTableUtility.MAX_HOURS);
				updateTimeTable();
		        updateHours();
		        updateColorHours();
		        
		        mDatabase.execSQL(COLORHOURS_SAVE_TABLE_CREATE);
				mDatabase.execSQL(COLORSUBJECTS_SAVE_TABLE_CREATE);
				
				initializateHourDaysColor();
				initializateSubjectsDaysColor();
				
				mDatabase.execSQL(updateSubjects);
				updateSubjects();
				
				mDatabase.execSQL(updateForTeacherName);
				mDatabase.execSQL(updateForTeacherName_N);
				// SHAREDPREFERENCIES_TABLE_CREATE above already holds the week-letter columns.
				
				initialWeekLetters();
			}
		}
		
		/**
		 * Inserts hidden slot rows for day indices 5 and 6 only; e.g. hour 12 gives ids 500..512
		 * and 600..612 in both timetable tables.
		 */
		private void addSunSat(int hour)
		{
			 for (int i = 5; i < 7; i++)  
		     {  
		    	 for (int j = 0; j <= hour; j++)
			     {  
		    		 ContentValues initialValues = new ContentValues();
		    		 initialValues.put(TIMETABLE_KEY_ID, i*100 + j);
		    		 initialValues.put(TIMETABLE_KEY_SHOW, 0);
			         mDatabase.insert(TIMETABLE_TABLE_NAME, null, initialValues);
			    	 mDatabase.insert(TIMETABLE_TABLE_NAME_N, null, initialValues);
			     }
		     }    
		}
		
		/**
		 * For i from 0 to MAX_HOURS - 1 names row i + 1: counting true gives "1".."MAX_HOURS",
		 * false gives "0".."MAX_HOURS - 1", so with false row id 1 is named "0".
		 */
		private void updateTableHours(String table, boolean couting)
		{
			for (int i = 0; i < TimeTableUtility.MAX_HOURS; i++)
			{
				 ContentValues initialValues = new ContentValues();
				 if (couting)
					 initialValues.put(TABLEHOURS_KEY_NAME, String.valueOf(i+1));
				 else
					 initialValues.put(TABLEHOURS_KEY_NAME, String.valueOf(i));
			     mDatabase.update(table, initialValues, TABLEHOURS_KEY_ID +" = " + (i+1) , null);
			}
		}
		
		/**
		 * Adds hidden slots for hours 10 through MAX_HOURS on all seven days; slots that already
		 * exist make insert return -1 and are left unchanged. Always returns true.
		 */
		private boolean updateTimeTable()
		{
			for (int i = 0; i < 7; i++)  
		       {  
		    	 for (int j = 10; j <= TimeTableUtility.MAX_HOURS; j++)
		    	 {  		 	        

		    		 ContentValues initialValues = new ContentValues();
			         // Day 2, hour 10 gives id 210.
			         initialValues.put(TIMETABLE_KEY_ID, i*100 + j);
			         initialValues.put(TIMETABLE_KEY_SHOW, 0);
			         mDatabase.insert(TIMETABLE_TABLE_NAME, null, initialValues);
			         mDatabase.insert(TIMETABLE_TABLE_NAME_N, null, initialValues);
		    	 }	
		       }
			
			return true;
		}
		
		
		/**
		 * Adds hour rows with ids 11..MAX_HOURS; both resource arrays need at least MAX_HOURS
		 * entries or indexing throws.
		 */
		private boolean updateHours()
		{
			Resources res = mHelperContext.getResources();
			String[] sStart = res.getStringArray(R.array.database_hours_start);
			String[] sEnd = res.getStringArray(R.array.database_hours_end);
			
			for (int i = 10; i < TimeTableUtility.MAX_HOURS; i++)  
	        {  
				ContentValues initialValues = new ContentValues();
	             initialValues.put(TABLEHOURS_KEY_ID, (i + 1));
	             initialValues.put(TABLEHOURS_KEY_NAME, String.valueOf(i+1));
	             // Index i holds hour i + 1, so row 11 takes sStart[10].
	             initialValues.put(TABLEHOURS_KEY_FROM, sStart[i]);
	             initialValues.put(TABLEHOURS_KEY_TO, sEnd[i]);
	             
	             mDatabase.insert(TABLEHOURS_TABLE_NAME, null, initialValues);
	             mDatabase.insert(TABLEHOURS_TABLE_NAME_N, null, initialValues);
			}

			return true;
		}
		
		/**
		 * Changes the colour row keyed 10 so that its number becomes MAX_HOURS, in both
		 * hour-colour tables; a table without a row 10 is left unchanged.
		 */
		private boolean updateColorHours()
		{
			ContentValues initialValues = new ContentValues();
	        initialValues.put(COLORHOURS_KEY_NUMBER, TimeTableUtility.MAX_HOURS);
	        
	        mDatabase.update(COLORHOURS_TABLE_NAME, initialValues, COLORHOURS_KEY_NUMBER + " = 10", null);
	        mDatabase.update(COLORHOURS_TABLE_NAME_N, initialValues, COLORHOURS_KEY_NUMBER + " = 10", null);
	        return true;
		}
		
		/**
		 * Gives every subject a colour: first all get the default, then each shown slot copies its
		 * own colour to its subject.
		 */
		private void updateSubjects()
		
		{
			String[] columnss = {SUBJECTS_KEY_ID,
	                SUBJECTS_KEY_ABBR,
	                SUBJECTS_KEY_NAME,}; 

	    	Cursor subjects = mDatabase.query(SUBJECTS_TABLE_NAME,
	                  columnss,
	                  null,
	                  null,
	                  null,
	                  null,
	                  null);
	    	
	    	while (subjects.moveToNext())
	    	{
	    		ContentValues initialValues = new ContentValues();
                // Color.parseColor gives the opaque ARGB int 0xFFFBFCFF, stored as the signed int
                // -262913.
                initialValues.put(SUBJECTS_KEY_COLOR, Color.parseColor("#FBFCFF"));
                
                String id = String.valueOf(subjects.getInt(subjects.getColumnIndex(SUBJECTS_KEY_ID)));
    	        
                mDatabase.update(SUBJECTS_TABLE_NAME, initialValues, SUBJECTS_KEY_ID + " = " + id, null);
	    	}
	    	
	    	subjects.close();
	    	
	    	String[] columnss1 = {TIMETABLE_KEY_ID,
	                TIMETABLE_KEY_COLOR,
	                TIMETABLE_KEY_SHOW,
	                TIMETABLE_KEY_SUBJID}; 
			
	    	Cursor timeTable = mDatabase.query(TIMETABLE_TABLE_NAME,
                    columnss1,
                    null,
                    null,
                    null,
                    null,
                    null);
	    	
	    	// Only slots with show 1 count. When several shown slots use one subject, the last one
	    	// in cursor order sets its colour, and since TIMETABLE_N is processed after TIMETABLE
	    	// its colours win.
	    	while (timeTable.moveToNext())
	    	{
	    		if (timeTable.getInt(timeTable.getColumnIndex(TIMETABLE_KEY_SHOW)) != 1)
	    			continue;
	    		
	    		int abbrId = timeTable.getInt(timeTable.getColumnIndex(TIMETABLE_KEY_SUBJID));
	    		int color = timeTable.getInt(timeTable.getColumnIndex(TIMETABLE_KEY_COLOR));
		    	
		    	Cursor selectSubj = mDatabase.query(SUBJECTS_TABLE_NAME, 
	                     null,
	                     SUBJECTS_KEY_ID + " = " + String.valueOf(abbrId),
	                     null,
	                     null,
	                     null,
	                     null) ;
	            
	            if (selectSubj == null)
	        	{
	        		return;
	        	}

	        	if (selectSubj.moveToFirst())
	        	{
	        		int id = selectSubj.getInt(selectSubj.getColumnIndex(SUBJECTS_KEY_ID));
	        		
	    	    	ContentValues updateValues = new ContentValues();
	    	    	updateValues.put(SUBJECTS_KEY_COLOR, color);
	    	    	
	    	    	mDatabase.update(SUBJECTS_TABLE_NAME, updateValues, SUBJECTS_KEY_ID + " = " + String.valueOf(id), null);
	        	}
	        	
	        	if (selectSubj != null)
	        	{
	        		selectSubj.close();
	        	}

	    	}
	    	timeTable.close();
	    	
	    	String[] columnss2 = {TIMETABLE_KEY_ID,
	                TIMETABLE_KEY_COLOR,
	                TIMETABLE_KEY_SHOW,
	                TIMETABLE_KEY_SUBJID}; 
			
	    	Cursor timeTable_N = mDatabase.query(TIMETABLE_TABLE_NAME_N,
                    columnss2,
                    null,
                    null,
                    null,
                    null,
                    null);
	    	
	    	// Same pass as above over TIMETABLE_N, so its colours overwrite those taken from
	    	// TIMETABLE.
	    	while (timeTable_N.moveToNext())
	    	{
	    		if (timeTable_N.getInt(timeTable_N.getColumnIndex(TIMETABLE_KEY_SHOW)) != 1)
	    			continue;
	    		
	    		int abbrId = timeTable_N.getInt(timeTable_N.getColumnIndex(TIMETABLE_KEY_SUBJID));
	    		int color = timeTable_N.getInt(timeTable_N.getColumnIndex(TIMETABLE_KEY_COLOR));
		    	
		    	Cursor selectSubj = mDatabase.query(SUBJECTS_TABLE_NAME, 
	                     null,
	                     SUBJECTS_KEY_ID + " = " + String.valueOf(abbrId),
	                     null,
	                     null,
	                     null,
	                     null) ;
	            
	            if (selectSubj == null)
	        	{
	        		return;
	        	}

	        	if (selectSubj.moveToFirst())
	        	{
	        		int id = selectSubj.getInt(selectSubj.getColumnIndex(SUBJECTS_KEY_ID));
	        		
	    	    	ContentValues updateValues = new ContentValues();
	    	    	updateValues.put(SUBJECTS_KEY_COLOR, color);
	    	    	
	    	    	mDatabase.update(SUBJECTS_TABLE_NAME, updateValues, SUBJECTS_KEY_ID + " = " + String.valueOf(id), null);
	        	}
	        	
	        	if (selectSubj != null)
	        	{
	        		selectSubj.close();
	        	}

	    	}
	    	timeTable_N.close();
		}
		/**
		 * initializate TIMETABLE and TIMETABLE - N with TimeTableTable entries
		 */
		private boolean insertTimeTable(int hour)
		{
	       for (int i = 0; i < 7; i++)  
	       {  
	    	 for (int j = 0; j <= hour; j++)
	    	 {  
	    		 ContentValues initialValues = new ContentValues();
		         // hour + 1 slots per day for seven days: hour 12 gives 7 × 13 = 91 rows in each
		         // table, ids 0..12, 100..112 up to 600..612. Ids stay distinct only while hour is
		         // below 100.
		         initialValues.put(TIMETABLE_KEY_ID, i*100 + j);
		         initialValues.put(TIMETABLE_KEY_SHOW, 0);
		         initialValues.put(TIMETABLE_KEY_ALARM, 0);
		         
		         mDatabase.insert(TIMETABLE_TABLE_NAME, null, initialValues);
		         mDatabase.insert(TIMETABLE_TABLE_NAME_N, null, initialValues);
	    	 }	
	       }    
	       
	       return true;
	    }
		
		/**
		 * initializate COLOR HOURS and COLOR HOURS - N with TimeTableTable entries
		 */
		private boolean insertColorHours(int number, int color)
		{   
		      
	         // One row per table, keyed by the hour count passed in, with the colour from the
	         // hours_bgr resource.
	         ContentValues initialValues = new ContentValues();
	         initialValues.put(COLORHOURS_KEY_NUMBER, number);
	         initialValues.put(COLORHOURS_KEY_COLOR, color);
	         
	         mDatabase.insert(COLORHOURS_TABLE_NAME, null, initialValues);
	         mDatabase.insert(COLORHOURS_TABLE_NAME_N, null, initialValues);
	       
	       return true;
	    }
		
		/**
		 * initializate TABLEHOURS and TABLEHOURS - N with TimeTableTable entries
		 */
		private boolean insertHours()
		{
			Resources res = mHelperContext.getResources();
			String[] sStart = res.getStringArray(R.array.database_hours_start);
			String[] sEnd = res.getStringArray(R.array.database_hours_end);

			// Hour ids start at 1, while timetable slots start at hour 0; both resource arrays
			// need at least MAX_HOURS entries.
			for (int i = 0; i < TimeTableUtility.MAX_HOURS; i++)  
	        {  
				ContentValues initialValues = new ContentValues();
	             initialValues.put(TABLEHOURS_KEY_ID, i + 1);
	             initialValues.put(TABLEHOURS_KEY_NAME, String.valueOf(i+1));
	             initialValues.put(TABLEHOURS_KEY_FROM, sStart[i]);
	             initialValues.put(TABLEHOURS_KEY_TO, sEnd[i]);
	             
	             mDatabase.insert(TABLEHOURS_TABLE_NAME, null, initialValues);
	             mDatabase.insert(TABLEHOURS_TABLE_NAME_N, null, initialValues);
			}

			return true;
		}
		
		/**
		 * Picks the subject abbreviation and name arrays for the language and inserts them pair by
		 * pair. A code with no branch leaves sAbbr null and the loop throws, which
		 * validateLanguage prevents.
		 */
		private void loadSubject(String param)
		{
			String[] sAbbr = null;
            String[] sSubjects = null;
			
			Resources res = mHelperContext.getResources();
			
			if ("en".equals(param))
			{
				sAbbr = res.getStringArray(R.array.database_subject_abbr_en);
				sSubjects = res.getStringArray(R.array.database_subject_name_en);
			}
			else if ("sk".equals(param))
			{
				sAbbr = res.getStringArray(R.array.database_subject_abbr_sk);
				sSubjects = res.getStringArray(R.array.database_subject_name_sk);
			}
			else if ("cs".equals(param))
			{
				sAbbr = res.getStringArray(R.array.database_subject_abbr_cs);
				sSubjects = res.getStringArray(R.array.database_subject_name_cs);
			}
			else if ("de".equals(param))
			{
				sAbbr = res.getStringArray(R.array.database_subject_abbr_de);
				sSubjects = res.getStringArray(R.array.database_subject_name_de);
			}
			else if ("es".equals(param))			
			{
				sAbbr = res.getStringArray(R.array.database_subject_abbr_es);
				sSubjects = res.getStringArray(R.array.database_subject_name_es);
			}
			else if ("fr".equals(param))
			{
				sAbbr = res.getStringArray(R.array.database_subject_abbr_fr);
				sSubjects = res.getStringArray(R.array.database_subject_name_fr);
			}
			else if ("pl".equals(param))
			{
				sAbbr = res.getStringArray(R.array.database_subject_abbr_pl);
				sSubjects = res.getStringArray(R.array.database_subject_name_pl);
			}
			else if ("hu".equals(param))
			{
                sAbbr = res.getStringArray(R.array.database_subject_abbr_hu);
                sSubjects = res.getStringArray(R.array.database_subject_name_hu);
            }
			else if ("it".equals(param))
			{
                sAbbr = res.getStringArray(R.array.database_subject_abbr_it);
                sSubjects = res.getStringArray(R.array.database_subject_name_it);
            }
			else if ("pt".equals(param))
			{
                sAbbr = res.getStringArray(R.array.database_subject_abbr_pt);
                sSubjects = res.getStringArray(R.array.database_subject_name_pt);
            }
			else if ("ru".equals(param))
			{

                sAbbr = res.getStringArray(R.array.database_subject_abbr_ru);
                sSubjects = res.getStringArray(R.array.database_subject_name_ru);
            }

			else if ("nl".equals(param))
			{
                sAbbr = res.getStringArray(R.array.database_subject_abbr_nl);
                sSubjects = res.getStringArray(R.array.database_subject_name_nl);
            }
			else if ("ar".equals(param))
			{
                sAbbr = res.getStringArray(R.array.database_subject_abbr_ar);
                sSubjects = res.getStringArray(R.array.database_subject_name_ar);
            }
			else if ("hi".equals(param))
			{
				sAbbr = res.getStringArray(R.array.database_subject_abbr_hi);
				sSubjects = res.getStringArray(R.array.database_subject_name_hi);
			}
			else if ("iw".equals(param))
			{
				sAbbr = res.getStringArray(R.array.database_subject_abbr_iw);
				sSubjects = res.getStringArray(R.array.database_subject_name_iw);
			}
			else if ("lt".equals(param))
			{
				sAbbr = res.getStringArray(R.array.database_subject_abbr_lt);
				sSubjects = res.getStringArray(R.array.database_subject_name_lt);
			}
			
             // sSubjects must be at least as long as sAbbr. The loop stops at the first failed
             // insert, so later pairs are not added.
             for (int i = 0; i < sAbbr.length; i++)
             {
            	 if (addSubject(sAbbr[i], sSubjects[i])== -1)
            		 break;
             }	
		}
		
		/**
		 * Unlike the outer addSubject this sets the default colour and writes through mDatabase,
		 * because it runs inside onCreate.
		 */
		private long addSubject(String abbr, String name) 
	    {
	        ContentValues initialValues = new ContentValues();
	        initialValues.put(SUBJECTS_KEY_ABBR, abbr);
	        initialValues.put(SUBJECTS_KEY_NAME, name);
	        initialValues.put(SUBJECTS_KEY_COLOR, Color.parseColor("#FBFCFF"));
	        long returnValue = -1;
	        try 
	        {
	        	returnValue = mDatabase.insert(SUBJECTS_TABLE_NAME, null, initialValues);
	        } 
	        catch (SQLException e) 
	        {
	            // Catch insertion failure
	        }
	        return returnValue;
	    }
		
		
		/**
		 * Creates the single row that addType updates and loadType reads.
		 */
		private void initialType()
		{
            ContentValues initialValues = new ContentValues();
            initialValues.put(TYPETIMETABLE_KEY_TYPE, 1);
            initialValues.put(TYPETIMETABLE_KEY_ID, 1);
            mDatabase.insert(TYPETIMETABLE_TABLE_NAME, null, initialValues); 
		}
		
		
		/**
		 * Creates settings rows 1 and 2 with the same defaults: counting on, fixed off, 45 for
		 * fixedtime, start day 0 and 5 days. The week letters are set afterwards by
		 * initialWeekLetters.
		 */
		private void initialShared()
		{
			for (int i = 1; i <= 2; i++)
	        {
	            ContentValues initialValues = new ContentValues();
	            initialValues.put(SHAREDPREFERENCIES_KEY_ID, i);
	            initialValues.put(SHAREDPREFERENCIES_KEY_COUNTING, 1);
	            initialValues.put(SHAREDPREFERENCIES_KEY_FIXED, 0);
	            initialValues.put(SHAREDPREFERENCIES_KEY_FIXED_TIME, 45);
	            initialValues.put(SHAREDPREFERENCIES_KEY_START_DAY, 0);
	            initialValues.put(SHAREDPREFERENCIES_KEY_DAY_NUMBER, 5);
	            mDatabase.insert(SHAREDPREFERENCIES_TABLE_NAME, null, initialValues);   
	        }   
		}
		
		/**
		 * Writes the same three resource strings into both settings rows, matching the fallback
		 * that loadWeekLetters uses.
		 */
		private void initialWeekLetters()
		{
			ContentValues initialValues = new ContentValues();
            initialValues.put(SHAREDPREFERENCIES_KEY_SINGLE_WEEK_LETTER, mHelperContext.getResources().getString(R.string.single_week));
            initialValues.put(SHAREDPREFERENCIES_KEY_PARNY_WEEK_LETTER, mHelperContext.getResources().getString(R.string.parny_short));
            initialValues.put(SHAREDPREFERENCIES_KEY_NEPARNY_WEEK_LETTER, mHelperContext.getResources().getString(R.string.neparny_short));
            
            mDatabase.update(SHAREDPREFERENCIES_TABLE_NAME, initialValues, SHAREDPREFERENCIES_KEY_ID + " = 1", null); 
            mDatabase.update(SHAREDPREFERENCIES_TABLE_NAME, initialValues, SHAREDPREFERENCIES_KEY_ID + " = 2", null); 
		}
		
		/**
		 * Ids start at 1, so day index 0 of the resource array is row 1 in both day-name tables.
		 */
		private void initDays()
		{
			String[] dayNames = mHelperContext.getResources().getStringArray(R.array.timetable_days);
			
			for (int i = 0; i < dayNames.length; i++)
	        {
	            ContentValues initialValues = new ContentValues();
	            initialValues.put(DAYSNAMES_KEY_ID, i+1);
	            initialValues.put(DAYSNAMES_KEY_DAY, dayNames[i]);
	            mDatabase.insert(DAYSNAMES_TABLE_NAME, null, initialValues);   
	            mDatabase.insert(DAYSNAMES_TABLE_NAME_N, null, initialValues);
	        }
		}
		
		/**
		 * Ids start at 0 and follow the resource array index, which is what updateColorHours(int,
		 * String) matches on.
		 */
		private void initializateHourDaysColor()
		{
			String[] items = mHelperContext.getResources().getStringArray(R.array.color_list_for_hours);
			
			for (int i = 0; i < items.length; i++)
            {
                ContentValues initialValues = new ContentValues();
                initialValues.put(COLORHOURS_SAVE_KEY_ID, i);
                initialValues.put(COLORHOURS_SAVE_KEY_COLOR, items[i]);
                mDatabase.insert(COLORHOURS_SAVE_TABLE_NAME, null, initialValues);
            }
		}
		
		/**
		 * Ids start at 0 and follow the array index, the same numbering that addLessonColors
		 * continues from index 13.
		 */
		private void initializateSubjectsDaysColor()
		{
			String[] items = mHelperContext.getResources().getStringArray(R.array.color_list_for_lessons);
			
			for (int i = 0; i < items.length; i++)
            {
                ContentValues initialValues = new ContentValues();
                initialValues.put(COLORSUBJECTS_SAVE_KEY_ID, i);
                initialValues.put(COLORSUBJECTS_SAVE_KEY_COLOR, items[i]);
                mDatabase.insert(COLORSUBJECTS_SAVE_TABLE_NAME, null, initialValues);
            }
		}

    
    } // end MyOpenHelper
        
}
