package org.seltanex.dbm.engine;

import java.io.IOException;
import java.util.Enumeration;

import org.seltanex.util.FnvHash;

/**
 * M2Engineオブジェクト.
 */
public class M2Engine {
	/** キャッシュを構成するキーマネージャ. **/
	private M2Key key = null;
	
	/** セクタ管理オブジェクト. **/
	private M2Sector sector = null;
	
	/** 同期管理オブジェクト. **/
	private final M2Lock nsync = new M2Lock();
	
	/** シャットダウンスレッド. **/
	private M2EngineShutdown m2Down = null;
	
	/** 同期用オブジェクト. **/
	private final Object sync = new Object();
	
	/**
	 * コンストラクタ.
	 */
	private M2Engine() {}

	/**
	 * コンストラクタ.
	 * 
	 * @param key
	 *            キーマネージャを設定します.
	 * @param sector
	 *            セクタ管理オブジェクトを設定します.
	 */
	public M2Engine(M2Key key, M2Sector sector) throws Exception {
		// Both managers are required. isUse treats a null in either one as destroyed.
		if (key == null || sector == null) {
			throw new IllegalArgumentException("引数は不正です");
		}
		this.key = key;
		this.sector = sector;
		// There is one shutdown object per engine. Both destroy and the shutdown hook run it, and
		// it clears its engine after the first run, so the managers are destroyed only once.
		m2Down = new M2EngineShutdown(this);
	}
	
	/**
	 * デストラクタ.
	 */
	@Override
	protected void finalize() throws Exception {
		destroy();
	}
	
	/**
	 * オブジェクトの破棄.
	 */
	public void destroy() {
		// Runs the shutdown logic on the calling thread. No new thread is started.
		m2Down.run();
	}
	
	/**
	 * オブジェクトの破棄.
	 */
	protected void destroyObject() {
		// Held so that isUse never sees one manager destroyed while the other is still set.
		synchronized(sync) {
			if(sector != null) {
				sector.destroy();
			}
			if(key != null) {
				key.destroy();
			}
			key = null;
			sector = null;
		}
	}
	
	/**
	 * 終了時にオブジェクトの解放処理を実行する.
	 */
	public void setShutdown() {
		// Registers the same object that destroy runs, so a hook firing after destroy finds no
		// engine and does nothing.
		Runtime.getRuntime().addShutdownHook(m2Down);
	}
	
	/**
	 * 要素を設定.
	 * 
	 * すでに要素が存在している場合は上書きされます.
	 * 
	 * @param key
	 *            対象要素のキーを設定します.
	 * @param value
	 *            対象要素の要素値を設定します.
	 * @exception Exception
	 *                例外.
	 */
	public void put(byte[] key, byte[] value) throws Exception {
		// The lock covers every key with the same masked hash, so such keys are serialized. The
		// value is written before the key entry. When the key already exists, M2Key.add frees the
		// old value's sectors, so put replaces the value rather than adding a second one.
		if (!isUse()) {
			throw new IOException("既に破棄されています");
		} else if (key == null || key.length <= 0 || value == null || value.length <= 0) {
			throw new IllegalArgumentException("引数は不正です");
		}
		
		// ハッシュ値を取得.
		int code = FnvHash.fnv32a(key);
		
		// 同期.
		nsync.lock(code);
		// The returned position packs the sector number in the low 32 bits and the file number in
		// the high 32 bits. For example, file 2 and sector 5 give 0x0000000200000005.
		try {
			// セクタに値を追加.
			long vp = sector.writeAll(MDbmDefine.SECTOR_TYPE_NORMAL, value, 0, value.length);
			// キーマネージャにハッシュ値、キーの値、およびそのポジションを設定.
			this.key.add(code, key, (int)(vp & 0xffffffff), (int)((vp & 0xffffffff00000000L) >> 32));
		} finally {
			// Unlocking happens in finally. A lock left held makes every later call with the same
			// masked hash poll forever.
			nsync.unlock(code);
		}
	}
	
	/**
	 * 要素を削除.
	 * 
	 * @param key
	 *            対象要素のキーを設定します.
	 * @exception Exception
	 *                例外.
	 */
	public void remove(byte[] key) throws Exception {
		// Removal frees both the value sectors and the key sectors inside M2Key.
		if (!isUse()) {
			throw new IOException("既に破棄されています");
		} else if (key == null || key.length <= 0) {
			throw new IllegalArgumentException("引数は不正です");
		}
		
		// ハッシュ値を取得.
		int code = FnvHash.fnv32a(key);
		
		// 同期.
		nsync.lock(code);
		try {
			// キーマネージャから対象キーの要素を削除.
			this.key.remove(code, key);
		} finally {
			nsync.unlock(code);
		}
	}
	
	/**
	 * 要素を取得.
	 * 
	 * @param key
	 *            対象要素のキーを設定します.
	 * @return byte[]
	 *            対象要素の要素値が返されます. このメソッドは、要素が見つからない場合は、nullが返されます.
	 * @exception Exception
	 *                例外.
	 */
	public byte[] get(byte[] key) throws Exception {
		if (!isUse()) {
			throw new IOException("既に破棄されています");
		} else if (key == null || key.length <= 0) {
			throw new IllegalArgumentException("引数は不正です");
		}
		
		byte[] ret = null;
		
		// ハッシュ値を取得.
		int code = FnvHash.fnv32a(key);
		
		// 同期.
		nsync.lock(code);
		try {
			// キーマネージャから対象キーの要素を取得.
			long vp = this.key.get(code, key);
			// M2Key.get returns -1 when the key is absent, so a negative value means not found and
			// null is returned.
			if(vp >= 0) {
				// 要素が見つかったので、セクタから値を取得.
				ret = sector.readAll((int)(vp & 0xffffffff), (int)((vp & 0xffffffff00000000L) >> 32));
			}
		} finally {
			nsync.unlock(code);
		}
		return ret;
	}
	
	/**
	 * 対象キーの存在チェック.
	 * 
	 * @param key
	 *            対象要素のキーを設定します.
	 * @return boolean
	 *            対象要素が存在する場合は、trueが返されます.
	 * @exception Exception
	 *                例外.
	 */
	public boolean containsKey(byte[] key) throws Exception {
		if (!isUse()) {
			throw new IOException("既に破棄されています");
		} else if (key == null || key.length <= 0) {
			throw new IllegalArgumentException("引数は不正です");
		}
		
		boolean ret = false;
		
		// ハッシュ値を取得.
		int code = FnvHash.fnv32a(key);
		
		// 同期.
		nsync.lock(code);
		try {
			// キーマネージャから対象キーの要素を取得.
			long vp = this.key.get(code, key);
			// A negative position from M2Key.get means the key is absent.
			ret = (vp >= 0);
		} finally {
			nsync.unlock(code);
		}
		return ret;
	}
	
	/**
	 * 要素を更新（書き込み）.
	 * 
	 * @param key
	 *            対象要素のキーを設定します.
	 * @param value
	 *            対象要素の要素値を設定します.
	 * @param pos
	 *            要素値のどの位置を書き込み開始するのかを設定します.
	 *            なお、この値が、負の場合は、先頭位置から書き込みが行われます.
	 * @param off
	 *            書き込み対象のオフセットを設定します.
	 * @param length
	 *            書き込むバイナリ長を設定します.
	 * @return int
	 *            書き込まれたバイナリ長が返されます. キーが存在しない場合は、-1が返されます.
	 * @exception Exception
	 *                例外.
	 */
	public int write(byte[] key, byte[] value, int pos, int off, int length) throws Exception {
		if (!isUse()) {
			throw new IOException("既に破棄されています");
		} else if (key == null || key.length <= 0 || value == null || value.length <= 0) {
			throw new IllegalArgumentException("引数は不正です");
		}
		// Clamping rules: an off below 1 becomes 0, a length of 0 or less means the whole array,
		// and length is cut to fit the array. For example, value.length 10, off 4 and length 20
		// give length 6.
		if (off <= 0) {
			off = 0;
		}
		if(length <= 0) {
			length = value.length;
		}
		if(off + length >= value.length) {
			length = value.length - off;
		}
		int ret = 0;
		
		int code = FnvHash.fnv32a(key);
		
		nsync.lock(code);
		try {
			// キーマネージャから対象キーの要素を取得.
			long vp = this.key.get(code, key);
			// Only existing bytes are overwritten and the stored value is never extended. A
			// missing key returns -1 before any sector is touched.
			if (vp <= -1) {
				return -1;
			}
	
			int b;
			int e;
			int l;
			// p is the logical offset, within the stored value, of the current sector's first
			// byte.
			int p = 0;
			int pnt = (int)(vp & 0xffffffff);
			int fileNo = (int)((vp & 0xffffffff00000000L) >> 32);
			M2SectorData data = new M2SectorData();
			while(true) {
				// 先頭を読み込み.
				sector.readOne(data, pnt, fileNo);
				// 対象領域読み込み.
				l = data.getLength();
				// Sectors that end at or before pos are skipped. For example, with sector lengths
				// of 100 and pos 150, the first sector is skipped and writing starts at index 50
				// of the second.
				if(p + l <= pos) {
					// 対象のポジションではないので次へ.
				} else {
					// ポジションを更新.
					e = pos - p;
					// A negative pos, or any sector after the starting one, begins at index 0.
					if(e <= -1) {
						e = 0;
						b = 0;
					} else {
						b = e;
					}
					byte[] s = data.getData();
					for(int i = b; i < l; i ++) {
						// The partly filled sector must be written back before returning, or the
						// bytes copied into it are lost.
						if(ret >= length) {
							// 書き込みが完了. ※ラストを必ず呼び出す.
							sector.writeOne(data, pnt, fileNo);
							return ret;
						}
						s[i] = value[off];
						off ++;
						ret ++;
					}
					// 領域書き込み.
					sector.writeOne(data, pnt, fileNo);
				}
				// 次のセクタが存在しない場合は終了.
				if(data.getNextNo() <= -1 ||
					data.getNextFileNo() <= -1) {
					// The chain ends when either next link is negative. The count returned is less
					// than length when the stored value is shorter.
					return ret;
				}
				
				// 次へ移行.
				p += l;
				pnt = data.getNextNo();
				fileNo = data.getNextFileNo();
			}
			
		} finally {
			nsync.unlock(code);
		}
	}
	
	/**
	 * 要素を参照（読み込み）.
	 * 
	 * @param key
	 *            対象要素のキーを設定します.
	 * @param value
	 *            対象要素の要素値を設定します.
	 * @param pos
	 *            要素値のどの位置から読み込み開始するのかを設定します.
	 *            なお、この値が、負の場合は、先頭位置から読み込みされます.
	 * @param off
	 *            読み込み対象のオフセットを設定します.
	 * @param length
	 *            読み込むバイナリの最大バイナリ長を設定します. 
	 * @return int
	 *            読み込まれたバイナリ長が返されます. キーが存在しない場合は、-1が返されます.
	 * @exception Exception
	 *                例外.
	 */
	public int read(byte[] key, byte[] value, int pos, int off, int length) throws Exception {
		if (!isUse()) {
			throw new IOException("既に破棄されています");
		} else if (key == null || key.length <= 0 || value == null || value.length <= 0) {
			throw new IllegalArgumentException("引数は不正です");
		}
		// Uses the same clamping and chain walk as write, but copies bytes out and writes nothing
		// back.
		if (off <= 0) {
			off = 0;
		}
		if(length <= 0) {
			length = value.length;
		}
		if(off + length >= value.length) {
			length = value.length - off;
		}
		int ret = 0;
		
		int code = FnvHash.fnv32a(key);
		
		nsync.lock(code);
		try {
			// キーマネージャから対象キーの要素を取得.
			long vp = this.key.get(code, key);
			if (vp <= -1) {
				return -1;
			}
	
			int b;
			int e;
			int l;
			int p = 0;
			int pnt = (int)(vp & 0xffffffff);
			int fileNo = (int)((vp & 0xffffffff00000000L) >> 32);
			M2SectorData data = new M2SectorData();
			while(true) {
				// 先頭を読み込み.
				sector.readOne(data, pnt, fileNo);
				// 対象領域読み込み.
				l = data.getLength();
				if(p + l <= pos) {
					// 対象のポジションではないので次へ.
				} else {
					// ポジションを更新.
					e = pos - p;
					if(e <= -1) {
						e = 0;
						b = 0;
					} else {
						b = e;
					}
					byte[] s = data.getData();
					for(int i = b; i < l; i ++) {
						if(ret >= length) {
							return ret;
						}
						value[off] = s[i];
						off ++;
						ret ++;
					}
				}
				// 次のセクタが存在しない場合は終了.
				if(data.getNextNo() <= -1 ||
					data.getNextFileNo() <= -1) {
					return ret;
				}
				
				// 次へ移行.
				p += l;
				pnt = data.getNextNo();
				fileNo = data.getNextFileNo();
			}
			
		} finally {
			nsync.unlock(code);
		}
	}
	
	/**
	 * 次のキーを取得.
	 * 
	 * @param nextKey
	 *            検索に使用する次のキー情報を設定します.
	 *            なお、この値が null の場合は、新しく作成されます.
	 *            なお、途中で新しい要素が追加削除された場合、その要素がヒットするかは保証されません.
	 * @return M2NextKey
	 *            M2NextKeyオブジェクトが返されます. この値が null の場合は
	 *            要素が見つかりません.
	 */
	public M2NextKey next(M2NextKey nextKey) throws Exception {
		if (!isUse()) {
			throw new IOException("既に破棄されています");
		}
		return key.nextKey(nextKey);
	}

	/**
	 * 要素の列挙.
	 * 
	 * @return Enumeration<byte[]>
	 *            要素がbyte[]のenumerationが返されます.この列挙系はキー情報のみが有効です.
	 */
	public Enumeration<byte[]> elements() {
		// The enumeration yields keys only.
		return new M2Enumeration(this);
	}

	/**
	 * sequenceId取得.
	 * 
	 * @param no
	 *            対象のsequenceIdの論理系番号を設定します.
	 * @return long
	 *            sequenceId が返されます. 
	 * @exception Exception
	 *                例外.
	 */
	public long sequenceId(int no) throws Exception {
		if (!isUse()) {
			throw new IOException("既に破棄されています");
		}
		return key.getHash().sequenceId(no);
	}
	
	/**
	 * 要素の数を取得.
	 * 
	 * @return int 要素数が返されます.
	 */
	public int size() {
		// -1 is returned both after destroy and when the count cannot be read.
		int ret = -1;
		try {
			if (isUse()) {
				ret = key.size();
			}
		} catch (Exception e) {
			ret = -1;
		}
		return ret;
	}
	
	/**
	 * 使用チェック
	 * 
	 * @return boolean trueの場合,このオブジェクトは使用中です.
	 */
	public boolean isUse() {
		boolean ret = false;
		synchronized(sync) {
			ret = (key != null && sector != null);
		}
		return ret;
	}
	
	/**
	 * 同期オブジェクトを取得.
	 * 
	 * @return Object 同期オブジェクトが返されます.
	 */
	public Object sync () {
		return sync;
	}
	
	/**
	 * セクタキャッシュの取得.
	 * 
	 * @return M2Sector セクタキャッシュオブジェクトが返されます.
	 */
	public M2Sector getSector() {
		// Not guarded by sync. Returns null after destroyObject.
		return sector;
	}
	
	/**
	 * キーキャッシュの取得.
	 * 
	 * @return M2Key キーキャッシュオブジェクトが返されます.
	 */
	public M2Key getKey() {
		return key;
	}
	
}
