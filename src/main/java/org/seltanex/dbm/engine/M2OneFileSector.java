package org.seltanex.dbm.engine;

import java.io.IOException;

import org.seltanex.rawio.Baseio;
import org.seltanex.rawio.Rawio;
import org.seltanex.rawio.RawioInstance;
import org.seltanex.rawio.mapping.Mappingio;
import org.seltanex.util.ConvertParam;
import org.seltanex.util.FileUtil;

/**
 * 一つのファイル構成で構成されるセクタ.
 */
class M2OneFileSector {
	/** 一つのファイルに対する最大サイズ. **/
	public static final int MAX_ONE_FILE = MDbmDefine.MAX_ONE_FILE_SECTOR;

	/** セクタ拡張子. **/
	public static final String SECTOR_PLUS = ".sct2";
	
	/** セクタオフセット. **/
	private static final int SECTOR_OFFSET = MDbmDefine.SECTOR_HEADER;
	
	/** 最初のセクタサイズ. **/
	private static final int FIRST_SECTOR = 8192;
	
	/** フラグ管理オブジェクト. **/
	private M2RawFlag flags = null;
	
	/** 対象ファイルのIOオブジェクト. **/
	private Baseio io = null;
	
	/** ファイルNo情報. **/
	private int fileNo = -1;
	
	/** セクタ情報のスタート位置. **/
	private int startSectorPos = -1;
	
	/** 現在のファイルサイズ. **/
	private int nowFileSize = 0;
	
	/** 次の追加領域. **/
	private int nextAdd = 0;

	/**
	 * コンストラクタ.
	 */
	private M2OneFileSector(){}

	/**
	 * コンストラクタ.
	 * 
	 * @param fileNo ファイルNo情報を設定します.
	 * @param dir 対象のディレクトリを設定します.
	 * @param size セクタ最大数を設定します.
	 * @exception Exception IO例外.
	 */
	public M2OneFileSector(int fileNo, String dir, int size)
		throws Exception {
		// fileNo names the file, so it must be non-negative. For example, fileNo 3 gives
		// dir/3.sct2.
		if(fileNo <= -1 || dir == null || 
			(dir = dir.trim()).length() <= 0 ||
			size <= 0) {
			throw new IllegalArgumentException("引数は不正です");
		}
		// 存在しない場合は例外.
		if(!FileUtil.isDirExists(dir)) {
			throw new IllegalArgumentException("指定ディレクトリ[" + dir + "]は存在しません");
		}
		// 最大数以上の場合.
		if(size >= MAX_ONE_FILE) {
			// The sector count is capped at MAX_ONE_FILE.
			size = MAX_ONE_FILE;
		}
		// 余分にディレクトリ名の最後を確認.
		if(!dir.endsWith("/") && !dir.endsWith("\\")) {
			dir += "/";
		}
		String name = dir + fileNo + SECTOR_PLUS;
		
		// ファイル作成チェック.
		boolean newFile = !FileUtil.isFileExists(name);
		
		// ファイルオブジェクトを生成.
		Baseio baseio = RawioInstance.open(true, name);
		
		// rect情報を取得.
		int flagSize = M2RawFlag.convertRect(
			baseio.getSector(), size);
		// bodySize equals FIRST_SECTOR because the division is exact. For example, 512 * 8192 /
		// 512 = 8192.
		int bodySize = convertSectorSize(
			baseio.getSector(), baseio.getSector() * FIRST_SECTOR);
		
		// ファイルが存在しない場合.
		if(baseio.length() == 0) {
			// 最初のセクタ分だけ容量を変更.
			baseio.expansion(flagSize + bodySize);			
		}

		// フラグ情報設定.
		M2RawFlag flg = new M2RawFlag(
			newFile, baseio, 0, size, flagSize);
		
		// 各設定内容をオブジェクトに登録.
		this.flags = flg;
		this.io = baseio;
		this.fileNo = fileNo;
		// Body sector numbers are relative. read and write add startSectorPos so that the flag
		// area is never overwritten.
		this.startSectorPos = flagSize;
		this.nowFileSize = baseio.length();
		// nextAdd is the current body capacity, the threshold at which plus grows the file.
		this.nextAdd = nextAddSize(nowFileSize);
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
	public synchronized void destroy() {
		if(flags != null) {
			flags.destroy();
		}
		if(io != null) {
			// Flush failures are ignored so that the underlying Rawio is still destroyed. The
			// casts require io to be a Mappingio wrapping a Rawio.
			try {
				((Mappingio)io).flush();
			} catch (Exception e) {}
			((Rawio)((Mappingio)io).getBaseio()).destroy();
		}
		flags = null;
		io = null;
		fileNo = -1;
		startSectorPos = -1;
		nowFileSize = -1;
		this.nextAdd = -1;
	}

	/**
	 * ポジションを取得.
	 * 
	 * @return int 使用可能なセクタポジションが返されます.
	 * @exception Exception IO例外.
	 */
	public int getPos()
		throws Exception {
		return flags.usePosBySet(0);
	}
	
	/**
	 * 指定ポジションのリサイクル.
	 * 
	 * @param no リサイクルするポジション情報を設定します.
	 * @exception Exception IO例外.
	 */
	public void removePos(int no)
		throws Exception {
		flags.removePos(no);
	}
	
	/**
	 * セクタ情報を取得.
	 * 
	 * @param outHeader ヘッダ情報を設定します.
	 * @param out セクタバイナリ情報を設定します.
	 * @param no セクタnoを設定します.
	 * @exception Exception IO例外.
	 */
	public void read(M2SectorHeader outHeader, byte[] out, int no)
		throws Exception {
		read(outHeader, out, no, 0);
	}
	
	/**
	 * セクタ情報を取得.
	 * 
	 * @param outHeader ヘッダ情報を設定します.
	 * @param out セクタバイナリ情報を設定します.
	 * @param no セクタnoを設定します.
	 * @param offset セクタバイナリの開始位置を設定します.
	 * @exception Exception IO例外.
	 */
	public void read(M2SectorHeader outHeader, byte[] out, int no, int offset)
		throws Exception {
		if(!isUse()) {
			throw new IOException("オブジェクトは既に破棄されています");
		}
		
		// セクタヘッダ内容を空に.
		outHeader.clear();
		
		// A negative no leaves the header cleared and reads nothing.
		if(no >= 0) {
			// セクタ情報位置を設定.
			no += startSectorPos;
			
			// セクタ情報を取得.
			byte[] b = io.read(no);
			
			// セクタヘッダを解析.
			outHeader.setSectorType(ConvertParam.convertInt(0, b));
			// Header layout: type, next sector, next file and length, stored as ints at offsets 0,
			// 4, 8 and 12. The payload starts at SECTOR_OFFSET, 16.
			outHeader.setNextNo(ConvertParam.convertInt(4, b));
			outHeader.setNextFileNo(ConvertParam.convertInt(8, b));
			outHeader.setLength(ConvertParam.convertInt(12, b));
			
			// 内容をコピー.
			if(outHeader.getLength() > 0) {
				System.arraycopy(b, SECTOR_OFFSET, out, offset, outHeader.getLength());
			}
		}
	}
	
	/**
	 * セクタ情報を書き込み.
	 * 
	 * @param header ヘッダ情報を設定します.
	 * @param in セクタバイナリ情報を設定します.
	 * @param no セクタnoを設定します.
	 * @exception Exception IO例外.
	 */
	public void write(M2SectorHeader header, byte[] in, int no)
		throws Exception {
		write(header, in, no, 0);
	}

	/**
	 * セクタ情報を書き込み.
	 * 
	 * @param header ヘッダ情報を設定します.
	 * @param in セクタバイナリ情報を設定します.
	 * @param no セクタnoを設定します.
	 * @param offset セクタバイナリの開始位置を設定します.
	 * @exception Exception IO例外.
	 */
	public void write(M2SectorHeader header, byte[] in, int no, int offset)
		throws Exception {
		if(!isUse()) {
			throw new IOException("オブジェクトは既に破棄されています");
		}
		
		// The file is grown before no is shifted, because plus compares no against the body
		// capacity.
		if(no >= 0) {
			// ファイル追加チェック.
			plus(no);
			
			// セクタサイズを取得.
			int sectorLen = io.getSector();
			
			// セクタ情報位置を設定.
			no += startSectorPos;
			
			// セクタ情報を構築.
			byte[] b = new byte[sectorLen];
			ConvertParam.convertInt(b, 0, header.getSectorType());
			ConvertParam.convertInt(b, 4, header.getNextNo());
			ConvertParam.convertInt(b, 8, header.getNextFileNo());
			ConvertParam.convertInt(b, 12, header.getLength());
			// Only header.getLength bytes are copied. The rest of the new sector buffer stays
			// zero.
			System.arraycopy(in, offset, b, SECTOR_OFFSET, header.getLength());
			
			// セクタ情報を書き込み.
			io.write(true, b, no);
		}
	}
	
	/**
	 * ファイル名を取得.
	 * 
	 * @return String ファイル名が返されます.
	 */
	public String getName() {
		return io.getName();
	}
	
	/**
	 * セクタサイズを取得.
	 * 
	 * @return int セクタサイズが返されます.
	 */
	public int getSector() {
		return io.getSector();
	}
	
	/**
	 * ファイルNoを取得.
	 * 
	 * @return int ファイルNoが返されます.
	 */
	public synchronized int getFileNo() {
		return fileNo;
	}
	
	/**
	 * 現在の容量取得.
	 * 
	 * @return int 容量が返されます.
	 * @exception Exception IO例外.
	 */
	public int getSize()
		throws Exception {
		return flags.size();
	}
	
	/**
	 * 最大の容量取得.
	 * 
	 * @return int 最大の容量が返されます.
	 * @exception Exception IO例外.
	 */
	public int getMax()
		throws Exception {
		return flags.maxSize();
	}
	
	/**
	 * 次の追加用サイズを取得.
	 */
	private int nextAddSize(int now) {
		return now - startSectorPos;
	}
	
	/**
	 * ファイル増設.
	 * 
	 * @param no 対象のセクタno値を設定します.
	 * @exception Exception IO例外.
	 */
	private void plus(int no) throws Exception {
		// これ以上増設できない場合.
		if(nextAdd >= flags.maxSize()) {
			// Once capacity reaches maxSize, the file is not grown any further.
			return;
		// 指定のセクタ位置が次の追加位置を超える場合.
		} else if(no >= nextAdd) {
			// 次の追加セクタ位置を取得.
			nextAdd = (int)(nextAdd * 1.5);
			if(nextAdd >= flags.maxSize()) {
				nextAdd = flags.maxSize();
			}
			// 現在のセクタ容量との差分を追加.
			int x = (nowFileSize - startSectorPos);
			x = nextAdd - x;
			io.expansion(x);
			// ファイルサイズを更新.
			nowFileSize = io.length();
		}
	}
	
	/**
	 * 該当マネージャが使用状態かチェック.
	 */
	private synchronized boolean isUse() {
		if(io != null) {
			return true;
		}
		return false;
	}
	
	/**
	 * セクタサイズを変換.
	 */
	private static final int convertSectorSize(int sector, int size) {
		// Ceiling division. For example, 10000 / 4096 gives 3.
		int ret = size / sector;
		if(size % sector != 0) {
			ret++;
		}
		return ret;
	}
}
