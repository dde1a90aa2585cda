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
	 * @param name
	 *            スクリプト名を設定します.
	 * @param month
	 *            月を設定します.
	 * @param week
	 *            曜日を設定します.
	 * @param date
	 *            日を設定します.
	 * @param dateTm
	 *            N日毎のNを設定します.
	 * @param hour
	 *            時を設定します.
	 * @param hourTm
	 *            N時間毎のNを設定します.
	 * @param minute
	 *            分を設定します.
	 * @param minuteTm
	 *            N分毎のNを設定します.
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

	/**
	 * スクリプト名を取得.
	 *
	 * @return String スクリプト名が返されます.
	 */
	public String getName() {
		return name;
	}

	/**
	 * 月を取得.
	 *
	 * @return int 月が返されます.
	 */
	public int getMonth() {
		return month;
	}

	/**
	 * 曜日を取得.
	 *
	 * @return int 曜日が返されます.
	 */
	public int getWeek() {
		return week;
	}

	/**
	 * 日を取得.
	 *
	 * @return int 日が返されます.
	 */
	public int getDate() {
		return date;
	}

	/**
	 * N日毎のNを取得.
	 *
	 * @return int N日毎のNが返されます.
	 */
	public int getDateTm() {
		return dateTm;
	}

	/**
	 * 時を取得.
	 *
	 * @return int 時が返されます.
	 */
	public int getHour() {
		return hour;
	}

	/**
	 * N時間毎のNを取得.
	 *
	 * @return int N時間毎のNが返されます.
	 */
	public int getHourTm() {
		return hourTm;
	}

	/**
	 * 分を取得.
	 *
	 * @return int 分が返されます.
	 */
	public int getMinute() {
		return minute;
	}

	/**
	 * N分毎のNを取得.
	 *
	 * @return int N分毎のNが返されます.
	 */
	public int getMinuteTm() {
		return minuteTm;
	}

	/**
	 * 最終実行時間を取得.
	 *
	 * @return long 最終実行時間が返されます.
	 */
	public long getLastExecutionTime() {
		return lastExecutionTime;
	}

	/**
	 * 最終実行時間を設定.
	 *
	 * @param time
	 *            最終実行時間を設定します.
	 */
	public void setLastExecutionTime(long time) {
		this.lastExecutionTime = time;
	}
}
