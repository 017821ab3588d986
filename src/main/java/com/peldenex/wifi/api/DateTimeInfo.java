package com.peldenex.wifi.api;

/**
 * A date and time to set on the camera: full year (e.g. 2024), month 1-12, day, 24-hour hour,
 * minute and second.
 */
public class DateTimeInfo {
	private int year;
	private int month;
	private int day;
	private int hour;
	private int minute;
	private int second;

	public DateTimeInfo(int year, int month, int day, int hour, int minute, int second) {
		this.year = year;
		this.month = month;
		this.day = day;
		this.hour = hour;
		this.minute = minute;
		this.second = second;
	}

	public int getYear() {
		return year;
	}

	public int getMonth() {
		return month;
	}

	public int getDay() {
		return day;
	}

	public int getHour() {
		return hour;
	}

	public int getMinute() {
		return minute;
	}

	public int getSecond() {
		return second;
	}
}
