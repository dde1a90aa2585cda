package org.seltanex.comet.httpd.engine.script.cron;

/**
 * CRON定義要素.
 * 
 * 各項目は指定なしの場合 -1 です.
 */
public class CronBean {
	/** スクリプト名(cron/[名前]Cron.ms). **/
	private final String name;

	/** 月(1-12). **/
	private final int month;

	/** 曜日(0:日曜 - 6:土曜). **/
	private final int week;

	/** 日. **/
	private final int date;

	/** N日毎. **/
	private final int dateTm;

	/** 時. **/
	private final int hour;

	/** N時間毎. **/
	private final int hourTm;

	/** 分. **/
	private final int minute;

	/** N分毎. **/
	private final int minuteTm;

	/** 最終実行時間. **/
	private volatile long lastExecutionTime = -1L;

	/**
	 * コンストラクタ.
	 *
	 * @param name スクリプト名.
	 * @param month 月.
	 * @param week 曜日.
	 * @param date 日.
	 * @param dateTm N日毎.
	 * @param hour 時.
	 * @param hourTm N時間毎.
	 * @param minute 分.
	 * @param minuteTm N分毎.
	 */
	public CronBean(String name, int month, int week, int date, int dateTm, int hour, int hourTm, int minute,
			int minuteTm) {
		this.name = name;
		this.month = month;
		this.week = week;
		this.date = date;
		this.dateTm = dateTm;
		this.hour = hour;
		this.hourTm = hourTm;
		this.minute = minute;
		this.minuteTm = minuteTm;
	}

	/** @return String スクリプト名. **/
	public String getName() {
		return name;
	}

	/** @return int 月. **/
	public int getMonth() {
		return month;
	}

	/** @return int 曜日. **/
	public int getWeek() {
		return week;
	}

	/** @return int 日. **/
	public int getDate() {
		return date;
	}

	/** @return int N日毎. **/
	public int getDateTm() {
		return dateTm;
	}

	/** @return int 時. **/
	public int getHour() {
		return hour;
	}

	/** @return int N時間毎. **/
	public int getHourTm() {
		return hourTm;
	}

	/** @return int 分. **/
	public int getMinute() {
		return minute;
	}

	/** @return int N分毎. **/
	public int getMinuteTm() {
		return minuteTm;
	}

	/** @return long 最終実行時間. **/
	public long getLastExecutionTime() {
		return lastExecutionTime;
	}

	/** @param time 最終実行時間. **/
	public void setLastExecutionTime(long time) {
		this.lastExecutionTime = time;
	}
}
