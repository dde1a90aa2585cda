package org.seltanex.dbm.engine;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * ファイルNo毎のセクターファイル管理.
 */
class M2SectorList {

	/** ファイルNo毎のセクターファイル. **/
	private final Map<Integer, M2OneFileSector> list = new ConcurrentHashMap<Integer, M2OneFileSector>();

	/**
	 * 破棄.
	 */
	public void destroy() {
		Iterator<M2OneFileSector> it = list.values().iterator();
		while (it.hasNext()) {
			it.next().destroy();
		}
		list.clear();
	}

	/**
	 * セクターファイルを設定.
	 * 
	 * @param fileNo
	 *            ファイルNoを設定します.
	 * @param one
	 *            セクターファイルを設定します.
	 */
	public void put(int fileNo, M2OneFileSector one) {
		list.put(fileNo, one);
	}

	/**
	 * セクターファイルを取得.
	 * 
	 * @param fileNo
	 *            ファイルNoを設定します.
	 * @return M2OneFileSector 存在しない場合は、nullが返されます.
	 */
	public M2OneFileSector get(int fileNo) {
		return list.get(fileNo);
	}

	/**
	 * ファイル数を取得.
	 * 
	 * @return int ファイル数が返されます.
	 */
	public int size() {
		return list.size();
	}
}
