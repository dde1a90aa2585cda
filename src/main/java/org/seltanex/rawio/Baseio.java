package org.seltanex.rawio;

/**
 * セクター単位のファイルI/O.
 * 
 * 位置や長さは全てセクター単位です.
 */
public interface Baseio {

	/**
	 * セクターサイズを取得.
	 * 
	 * @return int １セクターのバイト数が返されます.
	 */
	public int getSector();

	/**
	 * ファイル長を取得.
	 * 
	 * @return int ファイル長がセクター数で返されます.
	 * @exception Exception IO例外.
	 */
	public int length() throws Exception;

	/**
	 * ファイルを拡張.
	 * 
	 * @param size
	 *            追加するセクター数を設定します(内容は0で埋められます).
	 * @exception Exception IO例外.
	 */
	public void expansion(int size) throws Exception;

	/**
	 * １セクター読み込み.
	 * 
	 * @param no
	 *            対象のセクター位置を設定します.
	 * @return byte[] １セクター分のバイナリが返されます.
	 * @exception Exception IO例外.
	 */
	public byte[] read(int no) throws Exception;

	/**
	 * １セクター書き込み.
	 * 
	 * @param lock
	 *            [true]の場合、他の書き込みと同期して書き込みます.
	 * @param binary
	 *            １セクター分のバイナリを設定します.
	 * @param no
	 *            対象のセクター位置を設定します.
	 * @exception Exception IO例外.
	 */
	public void write(boolean lock, byte[] binary, int no) throws Exception;

	/**
	 * ファイル名を取得.
	 * 
	 * @return String ファイル名が返されます.
	 */
	public String getName();
}
