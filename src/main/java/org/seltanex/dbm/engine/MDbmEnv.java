/*
 * Computes two engine-wide constants once, when the class is loaded, from system properties. Each
 * property is clamped to its range and falls back to its default when missing or not numeric.
 * Because both fields are final, changing the properties after loading has no effect.
 */
package org.seltanex.dbm.engine;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * mdbm用定義情報のロードされる環境情報.
 *
 */
public class MDbmEnv {
	/** 登録される最大のハッシュ数. **/
	public static final int HASH;

	/** １セクター内にあるセクター数. **/
	public static final int ONE_SECTOR_BY_SECTOR_SIZE;

	// 静的初期化.
	static {
		// ログ.
		Log logOut = LogFactory.getLog(MDbmEnv.class);
		// バージョン表示.
		if (MDbmDefine.OUT_MODE && logOut.isDebugEnabled()) {
			logOut.debug("## MDbm version:" + MDbmDefine.VERSION);
		}

		// ハッシュビット数取得.
		int n = MDbmDefine.DEF_HASH;
		// If the property is unset, the bit count stays at DEF_HASH (20).
		if (System.getProperty(MDbmDefine.HASH_PROPERTY) != null) {
			try {
				n = Integer.parseInt(System.getProperty(MDbmDefine.HASH_PROPERTY));
				// Values are clamped to the range 8 to 26, and text that does not parse gives 20.
				if (n >= MDbmDefine.MAX_HASH) {
					n = MDbmDefine.MAX_HASH;
				} else if (n <= MDbmDefine.MIN_HASH) {
					n = MDbmDefine.MIN_HASH;
				}
			} catch (Exception e) {
				n = MDbmDefine.DEF_HASH;
			}
		}

		// ハッシュを設定.
		int hash;
		// Each case sets hash to 2^n - 1, and default shares case 20's branch.
		switch (n) {
		case 8:
			hash = 255;
			break; // 256
		case 9:
			hash = 511;
			break; // 512
		case 10:
			hash = 1023;
			break; // 1024
		case 11:
			hash = 2047;
			break; // 2048
		case 12:
			hash = 4095;
			break; // 4096
		case 13:
			hash = 8191;
			break; // 8192
		case 14:
			hash = 16383;
			break; // 16384
		case 15:
			hash = 32767;
			break; // 32768
		case 16:
			hash = 65535;
			break; // 65536
		case 17:
			hash = 131071;
			break; // 131072
		case 18:
			hash = 262143;
			break; // 262144
		case 19:
			hash = 524287;
			break; // 524288
		default:
		case 20:
			hash = 1048575;
			break; // 1048576
		case 21:
			hash = 2097151;
			break; // 2097152
		case 22:
			hash = 4194303;
			break; // 4194304
		case 23:
			hash = 8388607;
			break; // 8388608
		case 24:
			hash = 16777215;
			break; // 16777216
		case 25:
			hash = 33554431;
			break; // 33554432
		case 26:
			hash = 67108863;
			break; // 67108864
		case 27:
			hash = 134217727;
			break; // 134217728
		case 28:
			hash = 268435455;
			break; // 268435456
		case 29:
			hash = 536870911;
			break; // 536870912
		case 30:
			hash = 1073741823;
			break; // 1073741824
		case 31:
			hash = Integer.MAX_VALUE;
			break; // 2147483648
		}
		// For n from 8 to 26 this is 2^n; for example, n = 20 gives 1048576.
		HASH = hash + 1;

		// ログ.
		if (MDbmDefine.OUT_MODE && logOut.isDebugEnabled()) {
			logOut.debug("## MDbmEnv.HASH:" + HASH);
		}

		// セクターの設定.
		// 最大どれくらいの容量を、そのセクターに連結するかを設定する.
		// なお設定された値は、10000の倍数に切り捨てられます.
		n = MDbmDefine.DEF_ONE_FILE_SECTOR;
		if (System.getProperty(MDbmDefine.ONE_FILE_SECTOR_PROPERTY) != null) {
			try {
				n = Integer.parseInt(System.getProperty(MDbmDefine.ONE_FILE_SECTOR_PROPERTY));
				if (n >= MDbmDefine.MAX_ONE_FILE_SECTOR) {
					n = MDbmDefine.MAX_ONE_FILE_SECTOR;
				} else if (n <= MDbmDefine.MIN_ONE_FILE_SECTOR) {
					n = MDbmDefine.MIN_ONE_FILE_SECTOR;
				}
			} catch (Exception e) {
				n = MDbmDefine.DEF_ONE_FILE_SECTOR;
			}
		}
		// 設定値を調整(10000の倍数となる).
		n = (n / 10000) * 10000;
		// Any result of 10000 or less is set to 10000.
		if (n <= 10000) {
			n = 10000;
		}
		ONE_SECTOR_BY_SECTOR_SIZE = n;

		// ログ.
		if (MDbmDefine.OUT_MODE && logOut.isDebugEnabled()) {
			logOut.debug("## MDbmEnv.ONE_SECTOR_BY_SECTOR_SIZE:" + ONE_SECTOR_BY_SECTOR_SIZE);
		}
	}
}
