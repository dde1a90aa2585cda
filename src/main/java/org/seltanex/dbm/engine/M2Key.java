package org.seltanex.dbm.engine;

import java.io.IOException;

/**
 * キーの保持オブジェクト.
 */
public class M2Key {
	/** 不正なHash値を検知した場合のメッセージ(検索のリトライ対象). **/
	private static final String ILLEGAL_HASH = "不正なHash値を検知しました";

	/** hashオブジェクト. **/
	private M2RawHash hash = null;

	/** セクタ管理オブジェクト. **/
	private M2Sector sector = null;
	
	/**
	 * コンストラクタ.
	 */
	private M2Key() {
	}

	/**
	 * コンストラクタ.
	 * 
	 * @param hash キーpos保持ハッシュオブジェクトを設定します.
	 * @param sector セクタ管理オブジェクトを設定します.
	 */
	public M2Key(M2RawHash hash, M2Sector sector) {
		this.hash = hash;
		this.sector = sector;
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
		if(hash != null) {
			hash.destroy();
		}
		hash = null;
		sector = null;
	}
	
	/**
	 * キー情報を設定.
	 * 
	 * @param code 対象のキーのハッシュ値を設定します.
	 * @param key 対象のキーを設定します.
	 * @param no 対象のポジションを設定します.
	 * @param fileNo 対象のファイルNoを設定します.
	 * @exception Exception IO例外.
	 */
	public void add(int code, byte[] key, int no, int fileNo)
		throws Exception {
		// ２重ハッシュ変換.
		int code2 = secondHash(key);
		// 子オブジェクトの作成.
		M2KeyChild ch = new M2KeyChild();
		
		// code, code2, key configに対する情報が存在するかチェック.
		if(search(ch, code, code2, key)) {
			// キーが見つかった場合.
			// まずセクタを開放.
			sector.removeAll(ch.getElementPos(), ch.getElementFileNo());
			// 要素値のposを変更.
			ch.setElementPos(no);
			// Existing key: the old value's sectors are already freed. Only the element position
			// changes and the child's first sector is rewritten in place, so the element count
			// stays the same.
			ch.setElementFileNo(fileNo);
			// キーオブジェクトを更新.
			M2SectorData data = ch.header(sector.getBlockSize());
			// セクタ更新.
			sector.writeOne(data, ch.getStartPos(), ch.getStartFileNo());
			return;
		} else if(ch.getStartPos() == -1) {
			// 見つからず、始まりposが存在しない場合.
			// 子要素を初期化.
			ch.clear();
			// 要素値のposを変更.
			ch.setElementPos(no);
			// Empty bucket: a new child record becomes the bucket head and the count grows by one.
			ch.setElementFileNo(fileNo);
			// キーオブジェクトを作成.
			ch.setHashCode(code);
			ch.setHashCode2(code2);
			ch.setData(key);
			byte[] b = ch.save();
			// セクタ登録.
			long p = sector.writeAll(MDbmDefine.SECTOR_TYPE_KEY, b, 0, b.length);
			// Same packing as in M2Engine: the low 32 bits hold the sector and the high 32 bits
			// hold the file number.
			int newChPos = (int)(p & 0xffffffff);
			int newChFNo = (int)((p & 0xffffffff00000000L) >> 32);
			
			// オブジェクトを登録.
			hash.put(mask(code), newChPos, newChFNo);
			// 要素数を更新.
			hash.addOne();
			ch = null;
		} else {
			// 始まりposが存在する場合.
			// 新規の子要素を作成.
			M2KeyChild newCh = new M2KeyChild();
			// befPosに始まりposを設定.
			newCh.setBefPos(ch.getStartPos());
			// search left ch holding the last child it read, which is the chain's tail. The new
			// child is linked after it: the tail's next points to the new child and the new
			// child's bef points to the tail.
			newCh.setBefFileNo(ch.getStartFileNo());
			// キー要素と値要素を設定.
			newCh.setElementPos(no);
			newCh.setElementFileNo(fileNo);
			// hashcodeとcodeを設定.
			newCh.setHashCode(code);
			newCh.setHashCode2(code2);
			// 対象データーを設定.
			newCh.setData(key);

			// 新規の子要素をセクタ登録.
			byte[] b = newCh.save();
			long p = sector.writeAll(MDbmDefine.SECTOR_TYPE_KEY, b, 0, b.length);
			int newChPos = (int)(p & 0xffffffff);
			int newChFNo = (int)((p & 0xffffffff00000000L) >> 32);
			// 開始の子要素のnextをセット.
			ch.setNextPos(newChPos);
			ch.setNextFileNo(newChFNo);
			// 子要素を更新しておく.
			M2SectorData data = ch.header(sector.getBlockSize());
			sector.writeOne(data, ch.getStartPos(), ch.getStartFileNo());
			// 要素数をカウントアップ.
			hash.addOne();
		}
	}
	
	/**
	 * キー情報を削除.
	 * 
	 * @param code 対象のハッシュ値を設定します.
	 * @param key 対象のキーを設定します.
	 * @exception Exception IO例外.
	 */
	public void remove(int code, byte[] key)
		throws Exception {
		// ２重ハッシュ変換.
		int code2 = secondHash(key);
		// 子オブジェクトを作成.
		M2KeyChild ch = new M2KeyChild();
		
		// code, code2, key configに対する情報が存在するかチェック.
		if(search(ch, code, code2, key)) {
			// 見つかった場合は、エレメントを開放.
			sector.removeAll(ch.getElementPos(), ch.getElementFileNo());
			// 対象の子要素のコンテナを開放.
			sector.removeAll(ch.getStartPos(), ch.getStartFileNo());
		
			// 要素数を１つ減らす.
			hash.deleteOne();
			
			// befおよびnextが存在しない場合は
			// nextPosおよびbefPosの値を-1にしておく.
			int befPos = ch.getBefPos();
			// The links are copied out here because ch is reused below to load the neighbours. A
			// link counts as absent when either half is negative, so both halves become -1
			// together.
			int befFileNo = ch.getBefFileNo();
			int nextPos = ch.getNextPos();
			int nextFileNo = ch.getNextFileNo();
			if(nextPos <= -1 ||
				nextFileNo <= -1) {
				nextPos = -1;
				nextFileNo = -1;
			}
			if(befPos <= -1 ||
				befFileNo <= -1) {
				befPos = -1;
				befFileNo = -1;
			}
			
			// next, befの両方が存在しない場合.
			if(nextPos <= -1 &&
				nextFileNo <= -1 &&
				befPos <= -1 &&
				befFileNo <= -1) {
				// 該当の配列hashを削除.
				hash.remove(mask(code));

			} else {
				// それ以外.
	
				// beforeの処理.
				if(befPos >= 0 && befFileNo >= 0) {
					// beforeの子要素セクタ情報を取得.
					M2SectorData data = new M2SectorData();
					// The predecessor's next is set to skip the removed child. The successor's bef
					// is updated the same way below.
					sector.readOne(data, befPos, befFileNo);
					// セクタデーターから子要素を構築.
					ch.create(data, befPos, befFileNo);
					// 子要素のnextポジションに自分のnextを設定.
					ch.setNextPos(nextPos);
					ch.setNextFileNo(nextFileNo);
					// 子要素ヘッダ部を変更.
					ch.header(sector.getBlockSize(), data);
					// 子要素を更新.
					sector.writeOne(data, befPos, befFileNo);
				}
				// afterの処理.
				if(nextPos >= 0 && nextFileNo >= 0) {
					// nextの子要素セクタ情報を取得.
					M2SectorData data = new M2SectorData();
					sector.readOne(data, nextPos, nextFileNo);
					// セクタデーターから子要素を構築.
					ch.create(data, nextPos, nextFileNo);
					// 子要素のbeforeポジションに自分のbeforeを設定.
					ch.setBefPos(befPos);
					ch.setBefFileNo(befFileNo);
					// 子要素ヘッダ部を変更.
					ch.header(sector.getBlockSize(), data);
					// 子要素を更新.
					sector.writeOne(data, nextPos, nextFileNo);
					
					// befのポジションが存在しない場合は
					// hashオブジェクトの更新.
					if(befPos <= -1 ||
						befFileNo <= -1) {
						// When the removed child was the head, the bucket now starts at its
						// successor.
						hash.put(mask(code), nextPos, nextFileNo);
					}
				}
			}
		}
	}
	
	/**
	 * キーのポジション情報を取得.
	 * 
	 * @param code 対象のキーのハッシュ値を設定します.
	 * @param key 対象のキーを設定します.
	 * @exception Exception IO例外.
	 * @return long ２重ハッシュ値の対象のキーのポジション情報が返されます.この情報は、
	 *              下位32bitに開始posが設定されています.また、上位32bitにfileNoが設定されています.
	 *              また、条件に合うハッシュ子が存在しなかった場合は、-1が返されます.
	 */
	public long get(int code, byte[] key)
		throws Exception {
		// ２重ハッシュ変換.
		int code2 = secondHash(key);
		// 子オブジェクトを作成.
		M2KeyChild ch = new M2KeyChild();

		// code, code2, key configに対する情報が存在するかチェック.
		if(search(ch, code, code2, key)) {
			// Masking with 0xffffffffL keeps a negative sector number from filling the high half.
			// For example, sector 5 and file 2 give 0x200000005.
			return (ch.getElementPos() & 0xffffffffL) | ((ch.getElementFileNo() & 0xffffffffL) << 32);
		}
		return -1L;
	}
	
	/**
	 * 次のKeyを取得.
	 * 
	 * @param next 検索に使用する次のキー情報を設定します.
	 *            なお、この値が null の場合は、新しく作成されます.
	 *            なお、途中で新しい要素が追加削除された場合、その要素がヒットするかは保証されません.
	 * @exception Exception IO例外.
	 * @return M2NextKey 見つかった場合は、M2NextKeyオブジェクトが返されます.
	 *                   見つからない場合は、nullが返されます.
	 */
	public M2NextKey nextKey(M2NextKey next)
		throws Exception {
		if(next == null) {
			// 新しく作成.
			next = new M2NextKey();
		}
		// 最後まで参照した場合.
		if(next.getCount() >= hash.getSize()) {
			// Iteration stops once as many keys have been returned as the current element count.
			return null;
		}
		boolean result = false;
		int pos = -1;
		int fno = -1;
		while(true) {
			// 先頭を取得.
			if(next.getPos() <= -1 &&
				next.getFileNo() <= 0) {
				// With no pending link, iteration moves to the next used bucket after getHashNo. A
				// result of -1 means no buckets remain.
				int code = hash.useHash(next.getHashNo());
				if(code <= -1) {
					return null;
				}
				next.setHashNo(code);
				long pf = hash.get(code);
				if(pf <= -1L) {
					// A bucket with no head is skipped.
					continue;
				}
				pos = (int)(pf & 0xffffffff);
				fno = (int)((pf & 0xffffffff00000000L) >> 32);
				result = true;
			}
			// 次を取得.
			else {
				pos = next.getPos();
				fno = next.getFileNo();
				result = true;
			}
			
			// 見つかった場合.
			if(result) {
				// キーオブジェクトを作成.
				byte[] b = sector.readAll(pos, fno);
				M2KeyChild ch = new M2KeyChild(b, pos, fno, -1, -1);
				// The child's next link is kept so that the following call continues in the same
				// chain before moving to the next bucket.
				next.setPos(ch.getNextPos());
				next.setFileNo(ch.getNextFileNo());
				
				// キーを設定.
				next.setKey(ch.getData());
				
				next.addCount();
				
				return next;
			}
		}
	}
	
	/**
	 * 要素数を取得.
	 * 
	 * @exception Exception IO例外.
	 * @return int 要素数が返されます.
	 */
	public int size()
		throws Exception {
		return hash.getSize();
	}
	
	/**
	 * hashオブジェクトを取得.
	 * 
	 * @return M2RawHash
	 *            M2RawHashオブジェクトが返されます.
	 */
	public M2RawHash getHash() {
		return hash;
	}

	/**
	 * 対象hashコード／２重ハッシュ／キーの情報が存在するかチェック.
	 * 
	 * @param ch 存在する場合の、対象の子要素情報を設定します.
	 * @param code hashコードを設定します.
	 * @param code2 ２重ハッシュ変換の値を設定します.
	 * @param key 対象のキーを設定します.
	 * @exception Exception IO例外.
	 * @return boolean [true]の場合、対象キーが見つかりました.
	 */
	private boolean search(M2KeyChild ch, int code, int code2, byte[] key)
		throws Exception {
		
		// Only the mask mismatch thrown by useChild restarts from the bucket head. Any other
		// exception, such as a failed sector read, goes to the caller. A plain miss returns false.
		while(true) {
			try {
				// 子要素情報を違う要素のものを兼用するために、この時点でクリア.
				ch.clear();
				
				// mask変換.
				int hcd = mask(code);
				// 指定されている、始まりposを取得.
				long startPos = hash.get(hcd);
				if(startPos <= -1L) {
					// 始まりposが設定されていない場合は、見つからない.
					return false;
				}
				
				int fno;
				
				// 始まりposをmapping.
				fno = (int)((startPos & 0xffffffff00000000L) >> 32);
				int pos = (int)(startPos & 0xffffffff);
				M2SectorData data = new M2SectorData();
				
				// 子要素を取得.
				while(pos > -1 && fno > -1) {
					// セクタ情報を取得.
					sector.readOne(data, pos, fno);
					// A negative sector length ends the search as not found.
					if(data.getLength() <= -1) {
						return false;
					}
					
					// 子要素の比較.
					if(useChild(ch, data, pos, fno, hcd, code, code2, key)) {
						return true;
					}
					
					pos = ch.getNextPos();
					fno = ch.getNextFileNo();
				}
			} catch(Exception e) {
				// 不正なハッシュ要素を検知した場合はリトライ.
				if(!ILLEGAL_HASH.equals(e.getMessage())) {
					throw e;
				}
				continue;
			}
			return false;
		}
	}
	
	/**
	 * 使用子要素を比較.
	 * 
	 * @param ch 存在する場合の、対象の子要素情報を設定します.
	 * @param data 対象のセクタデーターを設定します.
	 * @param pos セクタ情報のポジションを設定します.
	 * @param fno セクタ情報のファイルNoを設定します.
	 * @param hcd 対象のmask変換されたハッシュコードを設定します.
	 * @param code hashコードを設定します.
	 * @param code2 ２重ハッシュ変換の値を設定します.
	 * @param key 対象のキーを設定します.
	 * @exception Exception IO例外.
	 * @return boolean [true]の場合、対象キーが見つかりました.
	 */
	private boolean useChild(M2KeyChild ch, M2SectorData data, int pos, int fno,
		int hcd, int code, int code2, byte[] key)
		throws Exception {
		// 子要素を解析.
		ch.create(data, pos, fno);

		// 取り出されたキーのmask変換による値が対象のhashコードとmask変換された
		// 値と等価でない場合.
		if(hcd != mask(ch.getHashCode())) {
			// 違う値が返ってきているので、再検索とするために例外発行.
			throw new IOException(ILLEGAL_HASH);
		}
		
		// 同じmask値のhashコードを持つノードのため、codeと２重ハッシュとキー長
		// が等しいかをチェック.
		if(ch.getHashCode() == code &&
			ch.getHashCode2() == code2 &&
			ch.getLength() == key.length) {
			// 残りデータが存在する場合は連結する.
			while(data.getNextNo() > -1 && data.getNextFileNo() > -1) {
				// Continuation sectors are read only after the hash, second hash and length all
				// match, so a non-matching child costs a single sector read.
				sector.readOne(data, data.getNextNo(), data.getNextFileNo());
				ch.addData(data);
			}
			
			// データの比較.
			int len = key.length;
			byte[] b = ch.getData();
			for(int i = 0; i < len; i ++) {
				if(key[i] != b[i]) {
					return false;
				}
			}
			return true;
		}
		return false;
	}
	
	/**
	 * ハッシュ値をマスクする.
	 * 
	 * @param code マスクする現在のhashコードを設定します.
	 * @return int マスクされたhashコードが返されます.
	 */
	private static final int mask(int code) {
		// The masked value is both the bucket index and the M2Lock key.
		return (code & M2RawHash.MASK_HASH);
	}
	
	/**
	 * ２重ハッシュ変換.
	 * 
	 * @param key ２重ハッシュコードを求めるためのデーターを設定します.
	 * @return int ２重ハッシュコードが返されます.
	 */
	private static final int secondHash(byte[] key) {
		int len = key.length;
		// Each step computes c*37 plus the signed byte, going from the last byte to the first, and
		// only the low 32 bits are returned. Two keys must match on this and on the FNV hash
		// before their bytes are compared.
		long c = 2557914061L;
		for (int i = len -1 ; i >= 0; i--) {
			c = (((c << 5) + (c << 2) + c) + (key[i]));
		}
		return (int) (c & 0xffffffff);
	}
}
