package com.elmevio.cluster.ha;

/**
 * HA構成クラス
 */
public interface HACluster {
	
	// 自身の状態.
    /** 自身の状態:なし. **/
    public static final int STATE_NONE = -1;
    /** 自身の状態:プライマリ. **/
    public static final int STATE_PRIMARY = 0;
    /** 自身の状態:セカンダリ. **/
    public static final int STATE_SECONDARY = 1;
    /** 自身の状態:計画停止. **/
    public static final int STATE_PLAN_STOP = 2;
	
	/** HeartBeat状態:なし. **/
	public static final int HEART_BEAT_NONE = -1;
	/** HeartBeat状態:成功. **/
	public static final int HEART_BEAT_SUCCESS = 0;
	/** HeartBeat状態:警告. **/
	public static final int HEART_BEAT_WARNING = 1;
	/** HeartBeat状態:失敗. **/
	public static final int HEART_BEAT_ERROR = 2;
	
    /**
     * クラスター構成を使用してるかチェック.
     * @return			falseの場合は、クラスタ設定なしです.
     */
    public boolean isUse();
    
    /**
     * クラスタへ接続されているかチェック.
     * @return boolean	クラスタへ接続されている場合は、trueを設定します.
     */
    public boolean isConnect();
	
	/**
	 * クラスター構成へのパケット送信処理.
	 * @param pk		MqPacketが渡されます.
	 * @exception		例外.
	 */
    public void send(MqPacket pk) throws Exception;
	
	/**
	 * クラスター構成からのパケット受信処理.
	 * @exception		例外.
	 */
    public MqPacket recv() throws Exception;
    
	/**
	 * ハートビートの状態を取得.
	 * @return			「HEART_BEAT_*」の状態を返します.
	 * @exception		例外.
	 */
    public int getHeartBeatState() throws Exception;
	
	/**
	 * クラスター構成の現在の状態を取得.
	 * @return			「STATE_NONE」かもしくは、自身のプライマリ、セカンダリや計画停止のステータスを返します.
	 * @exception		例外.
	 */
    public int getHAClusterState() throws Exception;
    
    /**
     * 計画停止に状態へ変更します.
     * @exception		例外.
     */
    public void changePlanStop() throws Exception;
    
    /**
     * 計画停止を解除します.
     * @exception		例外.
     */
    public void changePlanStopToNone() throws Exception;
    
}
