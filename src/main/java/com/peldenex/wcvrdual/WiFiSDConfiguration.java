/*
 * Holds shared constants implemented by the activities: input length limits, preference keys with
 * the default download folder name, flags, and numeric ID codes.
 */
package com.peldenex.wcvrdual;

public interface WiFiSDConfiguration {

	/**
	 * Lengths are inclusive ranges: usernames 5 to 16, passwords 3 to 16.
	 */
	int MIN_USERNAME_LENGTH = 5;
	int MAX_USERNAME_LENGTH = 16;
	int MIN_PASSWORD_LENGTH = 3;
	int MAX_PASSWORD_LENGTH = 16;

	/**
	 * A key must be 8 to 63 characters.
	 */
	int MIN_SSIS_KEY_LENGTH = 8;
	int MAX_SSIS_KEY_LENGTH = 63;

	/**
	 * Guest names are 5 to 8 characters and guest passwords 3 to 8.
	 */
	int MIN_GUEST_NAME_LENGTH = 5;
	int MIN_GUEST_PASSWORD_LENGTH = 3;

	int MAX_GUEST_NAME_LENGTH = 8;
	int MAX_GUEST_PASSWORD_LENGTH = 8;

	/**
	 * SharedPreferences keys; VideoPlayer reads PREF_LOCAL_PATH and falls back to
	 * DEFAULT_LOCAL_PATH for its download folder.
	 */
	String PREF_USERNAME = "username";
	String PREF_PASSWORD = "password";
	String PREF_LOCAL_PATH = "localPath";
	String DEFAULT_LOCAL_PATH = "WCVRDUAL";

	boolean WCVR_NIGTH = false;
	boolean WCVR_DAY = true;

	int MAX_CACHE_THUMB = 100;

	int MAX_SSIS_NAME_LENGTH = 32;
	int MAX_STA_SSIDS = 3;
	boolean ALLOWED_AUTO_LOGIN = true;

	/**
	 * ID_NO_SET shares the value 0 with ID_TIME_MODE_YYMMDD.
	 */
	int ID_NO_SET = 0;
	int ID_WiFi_SETUP = 5;
	int ID_ABOUT = 6;	
	int ID_CARD_STATUS = 0x45;
	int ID_REC_STATUS = 0x42;
	
	int ID_MAX_RESOLUTION = 0x44;

	int ID_FREQ = 0x67;
	int ID_FORMAT = 0x69;

	int ID_TIME = 0x50;
	int ID_TIME_YEAR_MONTH = 0x52;
	int ID_TIME_DATE_MODE = 0x53;
	int ID_TIME_HOUR_MIN = 0x54;
	int ID_TIME_SEC = 0x55;
	int ID_TIME_MODE_YYMMDD = 0x00;
	int ID_TIME_MODE_DDMMYY = 0x01;
	int ID_TIME_MODE_MMDDYY = 0x02;

	int ID_EV_VALUE = 0x78;

	int ID_RESOLUTION = 0x70;
	int ID_CYCLE_REC = 0x71;
	int ID_MOTION_DET = 0x72;
	int ID_AUDIO_REC = 0x73;
	int ID_SHOW_TIME_IN_FRAME = 0x75;
	int ID_GRAVITY_SENSOR = 0x7a;
	int ID_SWITCH_LENS = 0x8d;
	
	int ID_PARK_MODE = 0x79;
	int ID_IR = 0x8e;	// infrared light
	
	int ID_AUTO_TURN_OFF_PWR = 0x62;
	int ID_TURN_OFF_PWR_1MIN = 0x01;
	int ID_TURN_OFF_PWR_3MIN = 0x02;
	int ID_TURN_OFF_PWR_5MIN = 0x03;

	int ID_DISPLAY_LCD_TIMER = 0x63;

}
