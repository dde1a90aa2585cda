package org.seltanex.rawio;

import org.seltanex.rawio.mapping.Mappingio;

/**
 * セクターI/Oの生成.
 */
public class RawioInstance {

	/** セクターサイズ. **/
	private static final int SECTOR = 512;

	/**
	 * 指定ディレクトリのセクターサイズを取得.
	 * 
	 * @param dir
	 *            対象のディレクトリを設定します.
	 * @return int セクターサイズが返されます.
	 */
	public static final int getSector(String dir) {
		return SECTOR;
	}

	/**
	 * ファイルをオープン.
	 * 
	 * @param write
	 *            [true]の場合、読み書きでオープンします(ファイルが無い場合は生成).
	 * @param name
	 *            対象のファイル名を設定します.
	 * @return Baseio I/Oオブジェクトが返されます.
	 * @exception Exception IO例外.
	 */
	public static final Baseio open(boolean write, String name) throws Exception {
		return new Mappingio(new Rawio(write, name, SECTOR));
	}
}
