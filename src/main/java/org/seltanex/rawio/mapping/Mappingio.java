/*
 * Wraps a Rawio and forwards every Baseio call, plus flush, unchanged, so sector size, numbering
 * and synchronization are those of the wrapped object. getBaseio exposes that Rawio to callers
 * that need it directly.
 */
package org.seltanex.rawio.mapping;

import org.seltanex.rawio.Baseio;
import org.seltanex.rawio.Rawio;

/**
 * Rawioを対象としたI/O.
 */
public class Mappingio implements Baseio {

	/** 対象I/O. **/
	private Rawio io = null;

	/**
	 * コンストラクタ.
	 * 
	 * @param io
	 *            対象のI/Oを設定します.
	 */
	public Mappingio(Rawio io) {
		this.io = io;
	}

	/**
	 * ディスクに同期.
	 * 
	 * @exception Exception IO例外.
	 */
	public void flush() throws Exception {
		// flush is not part of Baseio, so callers reach it through this class.
		io.flush();
	}

	/**
	 * 対象I/Oを取得.
	 * 
	 * @return Baseio 対象のI/Oが返されます.
	 */
	public Baseio getBaseio() {
		return io;
	}

	/** セクターサイズを取得. **/
	@Override
	public int getSector() {
		return io.getSector();
	}

	/** ファイル長を取得. **/
	@Override
	public int length() throws Exception {
		return io.length();
	}

	/** ファイルを拡張. **/
	@Override
	public void expansion(int size) throws Exception {
		io.expansion(size);
	}

	/** １セクター読み込み. **/
	@Override
	public byte[] read(int no) throws Exception {
		return io.read(no);
	}

	/** １セクター書き込み. **/
	@Override
	public void write(boolean lock, byte[] binary, int no) throws Exception {
		io.write(lock, binary, no);
	}

	/** ファイル名を取得. **/
	@Override
	public String getName() {
		return io.getName();
	}
}
