package com.elmevio.cluster.ha;

/**
 * HAクラスタクラス.
 *
 */
public interface HACluster {
	
	/** Primaryモードの状態: Primaryモード. **/
	public static final int STATE_PRIMARY = 0;
	/** Primaryモードの状態: Secondaryモード. **/
	public static final int STATE_SECONDARY = 1;
	/** Primaryモードの状態: 切り替え後の停止状態. **/
	public static final int STATE_PLAN_STOP = 2;
	/** Primaryモードの状態: 不明. **/
	public static final int STATE_NONE = -1;

	/** 心拍の状態: 正常. **/
	public static final int HEART_BEAT_SUCCESS = 0;
	/** 心拍の状態: 一時異常. **/
	public static final int HEART_BEAT_WARNING = 1;
	/** 心拍の状態: 異常. **/
	public static final int HEART_BEAT_ERROR = 2;
	/** 心拍の状態: 不明. **/
	public static final int HEART_BEAT_NONE = -1;

	/**
	 * HAクラスタが使用できるかチェック.
	 * 
	 * @return
	 */
	public boolean isUse();

	/**
	 * 現在のHAクラスタ接続状態を取得.
	 * 
	 * @return
	 */
	public boolean isConnect();

	/**
	 * レプリケーション要求値を送信.
	 * 
	 * @throws Exception
	 */
	public void send(ReplicationValue value) throws Exception;

	/**
	 * レプリケーション要求値を受信.
	 * 
	 * @return
	 */
	public ReplicationValue recv() throws Exception;

	/**
	 * 現在の心拍を取得.
	 * 
	 * @return
	 */
	public int getHeartBeatState() throws Exception;

	/**
	 * 現在の動作モード.
	 * 
	 * @return
	 */
	public int getHAClusterState() throws Exception;

	/**
	 * Primary, Secondary切り替え開始状態に変更.
	 * 
	 * @throws Exception
	 */
	public void changePlanStop() throws Exception;

	/**
	 * Primary, Secondary切り替えを不明状態(未設定)に変更.
	 * 
	 * @throws Exception
	 */
	public void changePlanStopToNone() throws Exception;

}
