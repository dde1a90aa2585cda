package org.seltanex.comet.net.nio;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;

/**
 * コネクション情報.
 *
 */
public interface ConnectionInfo {
	
	/**
	 * 削除.
	 */
	public void destroy();
	
	/**
	 * クリア.
	 */
	public void clear();
	
	/**
	 * コピー.
	 */
	public ConnectionInfo copy() throws Exception;
	
	/**
	 * エレメントを取得.
	 * 
	 * @return
	 */
	public NioElement getElement();
	
	/**
	 * タイムアウト値を設定.
	 * 
	 * @param timeout
	 */
	public void setTimeout(int timeout);
	
	/**
	 * タイムアウト値を取得.
	 * 
	 * @return
	 */
	public long getTimeout();
	
	/**
	 * Keep-Aliveでの利用回数を取得.
	 * 
	 * @return
	 */
	public int getCount();
	
	/**
	 * アウトプットストリームを取得.
	 * 
	 * @return
	 * @throws Exception
	 */
	public OutputStream getOutputStream() throws Exception;
	
	/**
	 * インプットストリームを取得.
	 * 
	 * @return
	 * @throws Exception
	 */
	public InputStream getInputStream() throws Exception;
	
	/**
	 * インプットストリームを取得.
	 * 
	 * @param timeout
	 * @return
	 * @throws Exception
	 */
	public InputStream getInputStream(long timeout) throws Exception;
	
	/**
	 * インターネットアドレスを取得.
	 * 
	 * @return
	 */
	public InetAddress getInetAddress();
	
	/**
	 * ポートを取得.
	 * 
	 * @return
	 */
	public int getPort();
	
	/**
	 * クローズフラグを設定.
	 * 
	 * @param closeFlag
	 */
	public void setCloseFlag(boolean closeFlag);
	
	/**
	 * コネクションが再利用可能かチェック.
	 * 
	 * @return
	 */
	public boolean recyclingConnection();
	
	/**
	 * クローズフラグを取得.
	 * 
	 * @return
	 */
	public boolean isCloseFlag();
	
	/**
	 * 処理中チェック.
	 */
	public boolean isUse();
	
	/**
	 * コメット状態をONにする.
	 */
	public void cometOn();
	
	/**
	 * コメット状態かチェック.
	 * 
	 * @return
	 */
	public boolean isComet();
	
}
