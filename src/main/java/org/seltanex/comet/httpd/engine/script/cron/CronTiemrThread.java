/*
 * Runs cron-style jobs from a CronConfig on a polling loop thread. Each pass of execution matches
 * every configured CronBean against the current time through useExecution and moves matches into
 * the reservation list res. It then re-checks each reserved bean and starts a CronOneThread for
 * it, handing that thread the shared executions list. A bean equal to one already reserved or
 * executing is not scheduled again, and whenever a config.size or config.get call leaves out[0]
 * true, both res and executions are cleared. destroy stops the loop and then waits for the job
 * threads to finish.
 */
package org.seltanex.comet.httpd.engine.script.cron;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.seltanex.util.thread.LoopThread;

/**
 * CRONタイマースレッド.
 */
public class CronTiemrThread extends LoopThread {
	/** ログ.  **/
	private static final Log LOG = LogFactory.getLog(CronTiemrThread.class);
	
	/** 次の判定時間. **/
	private static final long NEXT_RES_TIME = 60 * 1000L;
	
	/** 判定時間. **/
	private static final long RES_TIME = 0L;
	
	/** 実行予約リスト. **/
	private List<CronBean> res = null;
	
	/** 実行中リスト. **/
	private List<CronBean> executions = null;
	
	/** CRON実行スレッドリスト. **/
	private List<CronOneThread> threads = null;
	
	/** CRON設定情報. **/
	private CronConfig config = null;
	
	/** 判定処理でのオペレーション用. **/
	private final boolean[] out = new boolean[1];
	
	/**
	 * コンストラクタ.
	 */
	public CronTiemrThread() throws Exception {
		super();
		// Synchronized lists are used because executions is handed to each CronOneThread and is
		// used by those threads alongside this loop.
		res = Collections.synchronizedList(new ArrayList<CronBean>());
		executions = Collections.synchronizedList(new ArrayList<CronBean>());
		threads = Collections.synchronizedList(new ArrayList<CronOneThread>());
		// The configuration is opened before startThread so the first execution pass can read it.
		config = new CronConfig();
		config.open();
		// スレッド開始.
		startThread();
	}
	
	@SuppressWarnings("deprecation")
	@Override
	protected void finalize() throws Exception {
		// Falls back to destroy if the object is collected without an explicit call.
		destroy();
	}
	
	/** 解放処理. **/
	public synchronized void destroy() {
		super.stopThread();
		if(threads != null) {
			LOG.info("Cron実行スレッド待機:開始");
			long time = System.currentTimeMillis();
			int len, i, cnt = 0;
			CronOneThread th;
			// Polls every 50 ms, dropping null or stopped threads, until the list is empty; there
			// is no timeout, so a job that never stops keeps destroy waiting.
			while(true) {
				len = threads.size();
				for(i = len - 1; i >= 0; i --) {
					th = threads.get(i);
					if(th == null || th.isStop()) {
						threads.remove(i);
					}
				}
				if(threads.size() <= 0) {
					time = System.currentTimeMillis() - time;
					LOG.info("Cron実行スレッド待機:終了 - " + time + "ms");
					break;
				} else if((cnt % 100) == 99) {
					LOG.info("Cron実行スレッド待機中");
				}
				try {
					Thread.sleep(50L);
				} catch(Exception e) {}
				cnt ++;
			}
		}
		// The lists are released only after every job thread has been seen stopped.
		threads = null;
		res = null;
		executions = null;
	}
	
	@Override
	protected void clear() {
		// Releases the configuration; executions is dropped here as well, while res and threads
		// are dropped by destroy.
		if(config != null) {
			config.close();
		}
		config = null;
		executions = null;
	}
	
	/**
	 * 実行処理.
	 * 
	 * @return boolean [true]の場合、何か処理を行った.
	 */
	@Override
	protected boolean execution() throws Exception {
		Thread.sleep(50L);
		// config.size fills out[0], and updateConfig right after it clears reservations and
		// executions when that flag is true.
		int len = config.size(out);
		updateConfig();
		CronBean bean;
		// cron設定情報をチェックする.
		if(len > 0) {
			Calendar cal = Calendar.getInstance();
			// RES_TIME is 0, so the match uses the current time unshifted.
			cal.setTime(new Date(System.currentTimeMillis() + RES_TIME));
			for(int i = 0; i < len; i ++) {
				bean = config.get(out, i);
				updateConfig();
				// The loop passes about every 50 ms, so without the 60 s NEXT_RES_TIME guard a
				// bean set for 10:15 would match again and again during that minute.
				if(bean == null ||
					bean.getLastExecutionTime() + NEXT_RES_TIME > System.currentTimeMillis()) {
					continue;
				}
				// クロンの実行タイミングかチェック.
				bean = useExecution(false, cal, bean);
				// 実行可能ならば、予約リストに登録.
				if(bean != null) {
					// The time is stamped when the bean is reserved, not when its thread starts.
					bean.setLastExecutionTime(System.currentTimeMillis());
					res.add(bean);
				}
			}
		}
		// スレッドが終了している場合は、
		// スレッドリストから取り除く.
		len = threads.size();
		// Walking backwards lets remove(i) run without shifting entries not yet visited.
		for(int i = len - 1; i >= 0; i --) {
			try {
				CronOneThread th = threads.get(i);
				if(th == null || th.isStop()) {
					threads.remove(i);
				}
			} catch(Exception e) {}
		}
		// 実行可能であれば、クロン処理を実行ロジックをキューイング処理する.
		len = res.size();
		if(len > 0) {
			Calendar cal = Calendar.getInstance();
			cal.setTime(new Date(System.currentTimeMillis()));
			CronOneThread th;
			for(int i = len - 1; i >= 0; i --) {
				bean = res.get(i);
				// クロンの実行が重複していないかチェック.
				bean = useExecution(true, cal, bean);
				if(bean != null) {
					// クロンの実行が重複していない場合は実行処理を行う.
					res.remove(i);
					th = new CronOneThread(executions, bean);
					threads.add(th);
					th.start();
				}
			}
			// Both paths return false, so every pass reports that no work was done.
			return false;
		}
		return false;
	}
	
	/**
	 * CRONが実行可能かチェックする.
	 * 
	 * @param mode
	 * @param cal
	 * @param bean
	 * @return
	 * @throws Exception
	 */
	private CronBean useExecution(boolean mode, Calendar cal, CronBean bean) throws Exception {
		// 実行リストに登録されているかなど.
		if(mode == false) {
			// Returns the bean when it is neither duplicated nor out of time, otherwise null; a
			// time field of -1 means unset, and mode false also rejects a bean already in res.
			int len = res.size();
			for(int i = 0; i < len; i ++) {
				CronBean x = res.get(i);
				if(bean.equals(x)) {
					return null;
				}
			}
		}
		int len = executions.size();
		for(int i = 0; i < len; i ++) {
			CronBean x = executions.get(i);
			if(bean.equals(x)) {
				return null;
			}
		}
		// 設定と比較して条件があうかチェック.
		boolean check = false;
		if(bean.getMonth() != -1) {
			check = true;
			// Calendar.MONTH counts from 0, so adding 1 makes bean month 1 mean January.
			if((cal.get(Calendar.MONTH) + 1) != bean.getMonth()) {
				return null;
			}
		}
		if(bean.getWeek() != -1) {
			check = true;
			// DAY_OF_WEEK runs from Sunday (1) to Saturday (7), so bean week 0 means Sunday and 6
			// means Saturday.
			switch(cal.get(Calendar.DAY_OF_WEEK)) {
				case 1:
					if(bean.getWeek() != 0) {
						return null;
					}
					break;
				case 2:
					if(bean.getWeek() != 1) {
						return null;
					}
					break;
				case 3:
					if(bean.getWeek() != 2) {
						return null;
					}
					break;
				case 4:
					if(bean.getWeek() != 3) {
						return null;
					}
					break;
				case 5:
					if(bean.getWeek() != 4) {
						return null;
					}
					break;
				case 6:
					if(bean.getWeek() != 5) {
						return null;
					}
					break;
				case 7:
					if(bean.getWeek() != 6) {
						return null;
					}
					break;
			}
		}
		if(bean.getDate() != -1 || bean.getDateTm() != -1) {
			check = true;
			if(bean.getDate() != -1) {
				if(cal.get(Calendar.DATE) != bean.getDate()) {
					return null;
				}
			} else if(bean.getDateTm() != -1) {
				// Interval match on the day of the month. With dateTm 5, days 5, 10, 15, 20, 25
				// and 30 match. CronConfig refuses a value of 0.
				if((cal.get(Calendar.DATE) % bean.getDateTm()) != 0) {
					return null;
				}
			}
		}
		if(bean.getHour() != -1 || bean.getHourTm() != -1) {
			check = true;
			if(bean.getHour() != -1) {
				if(cal.get(Calendar.HOUR_OF_DAY) != bean.getHour()) {
					return null;
				}
			} else if(bean.getHourTm() != -1) {
				// With hourTm 6, hours 0, 6, 12 and 18 match.
				if((cal.get(Calendar.HOUR_OF_DAY) % bean.getHourTm()) != 0) {
					return null;
				}
			}
		} else if(check) {
			// When the hour is unset but month, week or date was set, only hour 0 matches.
			if(cal.get(Calendar.HOUR_OF_DAY) != 0) {
				return null;
			}
		}
		if(bean.getMinute() != -1 || bean.getMinuteTm() != -1) {
			check = true;
			if(bean.getMinute() != -1) {
				if(cal.get(Calendar.MINUTE) != bean.getMinute()) {
					return null;
				}
			} else if(bean.getMinuteTm() != -1) {
				// With minuteTm 15, minutes 0, 15, 30 and 45 match.
				if((cal.get(Calendar.MINUTE) % bean.getMinuteTm()) != 0) {
					return null;
				}
			}
		} else if(check) {
			// When the minute is unset but another field was set, only minute 0 matches; a bean
			// with only hour 3 therefore runs at 03:00.
			if(cal.get(Calendar.MINUTE) != 0) {
				return null;
			}
		}
		// A bean with every field unset never runs.
		if(check == false) {
			return null;
		}
		// クロン実行可能.
		return bean;
	}
	
	/** cron設定が更新されたら、動作中のcron結果をクリアする. **/
	private void updateConfig() {
		// out[0] is written by the config.size and config.get calls made just before this one.
		if(out[0] == true) {
			res.clear();
			executions.clear();
		}
	}
}
