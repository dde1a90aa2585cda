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
	 * @param io 対象のI/Oを設定します.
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

	@Override
	public int getSector() {
		return io.getSector();
	}

	@Override
	public int length() throws Exception {
		return io.length();
	}

	@Override
	public void expansion(int size) throws Exception {
		io.expansion(size);
	}

	@Override
	public byte[] read(int no) throws Exception {
		return io.read(no);
	}

	@Override
	public void write(boolean lock, byte[] binary, int no) throws Exception {
		io.write(lock, binary, no);
	}

	@Override
	public String getName() {
		return io.getName();
	}
}
