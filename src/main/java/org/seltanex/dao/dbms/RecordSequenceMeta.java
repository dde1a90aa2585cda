/*
 * Keeps name-to-position pairs both in a map and in a text file of name=position lines that only
 * ever grows. The constructor loads any existing file into the map and then opens it for writing
 * at its end, so each new pair is appended. put, get and containsKey all pass names through
 * DbUtil.convertJavaNameByDBName before using the map, so keys are stored and looked up in the
 * same converted form. After destroy closes the file, every one of those three methods throws
 * IOException.
 */
package org.seltanex.dao.dbms;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.util.HashMap;
import java.util.Map;

import org.seltanex.util.FileUtil;

/**
 * 自動採番管理用の情報.
 */
class RecordSequenceMeta {
	// 自動採番用のメタ情報.
	private Map<String, Integer> meta = null;

	// 自動採番用の書き込み用ランダムファイルポインタ.
	private RandomAccessFile writeRandomFp = null;

	// コンストラクタ.
	private RecordSequenceMeta() {
	}

	/**
	 * コンストラクタ.
	 * 
	 * @param name
	 *            対象のメタファイル名を設定します.
	 */
	public RecordSequenceMeta(String name) throws Exception {
		// Trimming happens in the condition, so a blank name is rejected and the trimmed path is
		// the one opened.
		if (name == null || (name = name.trim()).length() <= 0) {
			throw new IllegalArgumentException("引数は不正です");
		}
		Map<String, Integer> meta = null;
		RandomAccessFile writeRandomFp = null;
		if (FileUtil.isFileExists(name)) {
			// ファイルが存在する場合.
			meta = load(name);
			// In mode "rwd" each write of file content goes to the storage device before
			// returning. The seek to the length makes later writes append after the loaded lines
			// instead of overwriting them.
			writeRandomFp = new RandomAccessFile(name, "rwd");
			writeRandomFp.seek(writeRandomFp.length());
		} else {
			// ファイルが存在しない場合.
			meta = new HashMap<String, Integer>();
			writeRandomFp = new RandomAccessFile(name, "rwd");
		}
		this.meta = meta;
		this.writeRandomFp = writeRandomFp;
	}

	/** デストラクタ. */
	@Override
	protected void finalize() throws Exception {
		destroy();
	}

	/** ロード処理. */
	private Map<String, Integer> load(final String name) throws Exception {
		BufferedReader br = null;
		Map<String, Integer> ret = null;
		try {
			ret = new HashMap<String, Integer>();
			// The file is read with the platform default charset, which matches put writing with
			// getBytes() and no charset.
			br = new BufferedReader(new InputStreamReader(new FileInputStream(name)));
			String s;
			int p;
			while(true) {
				s = br.readLine();
				if(s == null) {
					break;
				}
				if((s = s.trim()).length() <= 0) {
					continue;
				}
				// Lines without '=' are skipped. The split is at the first '=', so "a=b=1" gives
				// key "a" and value text "b=1", which fails to parse and is also skipped.
				if((p = s.indexOf("=")) <= -1) {
					continue;
				}
				boolean flg = false;
				String key = null;
				Integer value = null;
				try {
					key = s.substring(0, p);
					value = Integer.valueOf(s.substring(p +1));
				}catch(Exception e) {
					flg = true;
				}
				if(flg) {
					continue;
				}
				// If the file holds the same key on more than one line, the last line wins because
				// put overwrites the map entry.
				ret.put(key, value);
			}
			// br is set to null after a normal close so the finally block only closes the reader
			// when an exception left it open.
			br.close();
			br = null;
			return ret;
		}finally {
			if(br != null) {
				try { br.close(); }catch(Exception e) {}
			}
			br = null;
		}
	}

	/** 破棄. */
	public void destroy() {
		if (writeRandomFp != null) {
			try {
				writeRandomFp.close();
			} catch (Exception e) {
			}
		}
		this.meta = null;
		this.writeRandomFp = null;
	}

	/** 有効なオブジェクトか. */
	public boolean isUse() {
		if (writeRandomFp != null) {
			return true;
		}
		return false;
	}

	/**
	 * メタ情報を追加.
	 * 
	 * @param metaName
	 *            対象のメタ情報名を設定します.
	 * @param pos
	 *            対象のリードデータ位置を設定します.
	 */
	public void put(String metaName, final int pos) throws Exception {
		if (!isUse()) {
			throw new IOException("オブジェクトは既に破棄されています");
		}
		// Position 0 is accepted and negatives are rejected, because -1 is what get returns for a
		// missing name.
		if (metaName == null || metaName.length() <= 0 || pos <= -1) {
			throw new IllegalArgumentException("引数は不正です");
		}
		metaName = DbUtil.convertJavaNameByDBName(metaName);
		// Only the first position for a name is kept. A later put with the same name is neither
		// written nor stored. The line is written before the map is updated, so a failed write
		// leaves the map unchanged.
		if (!meta.containsKey(metaName)) {
			writeRandomFp.write((metaName + "=" + pos + "\n").getBytes());
			meta.put(metaName, pos);
		}
	}

	/**
	 * 位置情報データを取得.
	 * 
	 * @param metaName
	 *            対象のメタ情報名を設定します.
	 * @return int [-1]の場合は存在しませんでした.
	 */
	public int get(String metaName) throws Exception {
		if (!isUse()) {
			throw new IOException("オブジェクトは既に破棄されています");
		}
		if (metaName == null || metaName.length() <= 0) {
			throw new IllegalArgumentException("引数は不正です");
		}
		metaName = DbUtil.convertJavaNameByDBName(metaName);
		Integer ret = meta.get(metaName);
		if (ret == null) {
			return -1;
		}
		return ret;
	}

	/**
	 * 情報が存在するかチェック.
	 * 
	 * @param metaName
	 *            対象のメタ情報名を設定します.
	 * @return boolean [true]の場合、存在します.
	 */
	public boolean containsKey(String metaName) throws Exception {
		if (!isUse()) {
			throw new IOException("オブジェクトは既に破棄されています");
		}
		if (metaName == null || metaName.length() <= 0) {
			throw new IllegalArgumentException("引数は不正です");
		}
		metaName = DbUtil.convertJavaNameByDBName(metaName);
		return meta.containsKey(metaName);
	}
}
