/*
 * Builds a single combined script, named "[lib_api]", from the files ScriptDef.getUseScript lists
 * for the lib directory. The script starts with JsDef's default package text, and SrcScript
 * records the line range of each file. The combined script is compiled and evaluated, and the
 * per-thread map that results is handed to ApiManager as the lib map. useScript decides when to
 * rebuild: a lookup can set the reload flag, the default package id can change, or every 30
 * seconds the directory's manager code is compared with the one stored at load time. All state
 * sits in atomic holders, loadScript is synchronized, and a failed load restores the stored code,
 * package id and check time.
 */
package org.seltanex.comet.httpd.engine.script.cache;

import java.util.Map;

import javax.script.Bindings;
import javax.script.Compilable;
import javax.script.CompiledScript;
import javax.script.ScriptEngine;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.seltanex.comet.httpd.engine.script.DummyBaseModel;
import org.seltanex.comet.httpd.engine.script.ScriptDef;
import org.seltanex.comet.httpd.engine.script.SrcScript;
import org.seltanex.comet.httpd.engine.script.SrcScriptList;
import org.seltanex.comet.httpd.engine.script.js.JsDef;
import org.seltanex.jsr.script.api.ApiManager;
import org.seltanex.jsr.script.api.ExternalBindings;
import org.seltanex.util.FileUtil;
import org.seltanex.util.atomic.AtomicBOOL;
import org.seltanex.util.atomic.AtomicINT;
import org.seltanex.util.atomic.AtomicLONG;
import org.seltanex.util.atomic.AtomicOBJECT;

/**
 * ライブラリAPI情報.
 * 
 * lib側のJSプログラムは結合して保存させるので、Script情報で "[lib_api]"のフォーマットで、識別名を取得することは可能になっています. 
 * 
 */
class LibApiManager {
	/** ログ出力. **/
	private static final Log LOG = LogFactory.getLog(LibApiManager.class);

	/** スクリプトエンジン名. **/
	protected static final String ENGINE_NAME = "js";

	/** スクリプト名. **/
	protected static final String SCRIPT_NAME = "[lib_api]";

	/** 読み込みディレクトリ. **/
	private static final String READ_DIR = baseDir();

	/** 更新チェック時間(30秒). **/
	private static final long CHECK_TIME = (30 * 1000L);

	/** 前回更新時間. **/
	private final AtomicLONG beforeTime = new AtomicLONG(-1L);

	/** Script管理コード(前回更新時). **/
	private final AtomicOBJECT<String> libCode = new AtomicOBJECT<String>();

	/** 対象SrcScriptを保持. **/
	private final AtomicOBJECT<SrcScript> srcScript = new AtomicOBJECT<SrcScript>();
	
	/** 現在のパッケージID. **/
	private final AtomicINT packageId = new AtomicINT(-1);

	/** 再読み込みフラグ. **/
	private final AtomicBOOL reloadFlag = new AtomicBOOL(false);

	/**
	 * コンストラクタ.
	 * 
	 * @throws Exception
	 *             例外.
	 */
	public LibApiManager() throws Exception {
		// The exception is logged and rethrown, so it aborts CacheScriptManager construction.
		try {
			loadScript();
		} catch (Exception e) {
			LOG.error("## [libApi] loadScriptError", e);
			throw e;
		}
	}

	/**
	 * デストラクタ.
	 */
	@Override
	protected void finalize() throws Exception {
		clear();
	}

	/**
	 * 読み込みディレクトリ名作成.
	 * 
	 * @return String 作成した内容が返されます.
	 */
	private static final String baseDir() {
		// Computed once when the class initialises; if FileUtil.getFullPath throws, READ_DIR is
		// null.
		try {
			return new StringBuilder(String.valueOf(FileUtil.getFullPath("lib/")))
					.append(FileUtil.FILE_SPACE).toString();
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * クリア.
	 */
	protected void clear() {
		// Restores the constructed defaults; a time of -1 makes the next periodic check due at
		// once.
		reloadFlag.set(false);
		beforeTime.set(-1L);
		libCode.set(null);
		srcScript.set(null);
		packageId.set(-1);
	}

	/**
	 * リロード.
	 * 
	 * @throws Exception
	 *             例外.
	 */
	public void reload() throws Exception {
		loadScript();
	}

	/**
	 * API情報を取得.
	 * 
	 * @throws Exception
	 *             例外.
	 */
	public void useScript() throws Exception {
		// Becomes true once the manager code has been compared during this call.
		boolean reloadCheck = false;

		try {
			// The flag is cleared before comparing, so one call handles a given request;
			// CacheScriptManager sets it on each "[lib_api]" lookup.
			if (reloadFlag.get()) {
				reloadFlag.set(false);
				reloadCheck = true;

				String cd = libCode.get();
				// A null stored code means the last load read no files, so a flagged call always
				// reloads in that case.
				if (cd == null || !cd.equals(createLibMonitor())) {
					loadScript();
					return;
				}
			}

			// 設定済みのパッケージIDが現在のデフォルトパッケージIDと異なる場合は更新処理.
			int pid = packageId.get();
			// Here -1 means no package was recorded; a different default package id forces a
			// rebuild.
			if(pid != -1 && pid != JsDef.getDefaultPackageId()) {
				loadScript();
				return;
			}
			
			// Example: with beforeTime 1000 and CHECK_TIME 30000, the directory is rescanned only
			// once the clock reaches 31000.
			if (beforeTime.get() + CHECK_TIME <= System.currentTimeMillis()) {
				String cd = libCode.get();
				// If reloadCheck is set, the code was just found equal (otherwise the method would
				// have returned), so only the timer restarts. A null stored code always reloads.
				if (reloadCheck || (cd != null && cd.equals(createLibMonitor()))) {
					beforeTime.set(System.currentTimeMillis());
				} else {
					loadScript();
				}
			}
		} catch (Exception e) {
			throw e;
		}
	}

	/**
	 * SrcScriptを取得.
	 * 
	 * @return SrcScript SrcScriptが返されます.
	 */
	public SrcScript getSrcScript() {
		// Holds null until a load has found a non-empty file list.
		return srcScript.get();
	}

	/**
	 * 対象キャッシュが存在するかチェック.
	 * 
	 * @param path
	 *            パス名が設定されます.
	 * @return boolean [true]の場合、存在します.
	 */
	public boolean isCache(String path) {
		// Only an exact match after trimming counts; "[lib_api]x" does not.
		if (path != null && (path = path.trim()).length() > 0 && path.equals(SCRIPT_NAME)) {
			return true;
		}
		return false;
	}

	/**
	 * 再読み込みフラグを設定.
	 * 
	 * @param f
	 *            [true]の場合、スクリプトを読み込みます.
	 */
	public void setReloadFlag(boolean f) {
		this.reloadFlag.set(f);
	}

	/**
	 * 属しているディレクトリ名を取得.
	 * 
	 * @return String ディレクトリ名が返されます.
	 */
	public String getDirectory() {
		return "lib/";
	};

	/**
	 * ライブラリをロード.
	 * 
	 * @throws Exception
	 *             例外.
	 */
	private synchronized void loadScript() throws Exception {
		// Counts only the files whose content was read; a count of zero triggers the empty-state
		// reset below.
		int cnt = 0;
		// Kept so the catch block can roll back the manager code, package id and check time.
		String beforeManagerCode = libCode.get();
		int beforePackageId = packageId.get();
		long beforeBeforeTime = beforeTime.get();

		try {

			// 読み込みJSリストを取得.
			String[] libs = ScriptDef.getUseScript(READ_DIR);

			int startPos = 0;
			
			if (libs != null && libs.length > 0) {

				StringBuilder buf = new StringBuilder();
				// A one-element array used as an out parameter: pushDefaultPackage returns the
				// package id and writes its line count into outLine[0].
				int[] outLine = new int[1];
				// 現在のScript管理コードを登録.
				libCode.set(ScriptDef.getScriptManagerCode(libs, READ_DIR));
				// デフォルトパッケージを出力.
				packageId.set(JsDef.pushDefaultPackage(outLine, buf));
				// 監視時間を登録.
				beforeTime.set(System.currentTimeMillis());

				// プログラムの書き込みが始まる行数.
				startPos = outLine[0];
				outLine = null;
				
				final int len = libs.length;
				// SrcScriptが存在しない場合に新しく生成する.
				if(srcScript.get() == null) {
					// An existing SrcScript is cleared and refilled rather than replaced, so
					// holders of the earlier reference see the new content.
					srcScript.set(new SrcScript());
				} else {
					srcScript.get().clear();
				}
				for (int i = 0; i < len; i++) {
					// スクリプトファイルを参照し、読み込みをします.
					String s = FileUtil.getFileByString(new StringBuilder(String.valueOf(READ_DIR)).append("/").append(libs[i]).toString(),
							"UTF8");
					// Files that read as null are skipped without adding a separator, header or
					// line range.
					if (s != null) {
						if (LOG.isDebugEnabled()) {
							LOG.debug(new StringBuilder(">read[lib] - ").append(libs[i]).toString());
						}
						// The separator goes only between files and moves the position by one
						// line.
						if (cnt != 0) {
							// ライブラリ間の区切りの改行を追加.
							buf.append("\n");
							startPos++;
						}
						// ライブラリ名を出力.
						buf.append("/** libName << ").append(libs[i]).append(" >> **/\n");
						startPos++;
						
						// スクリプトリストを設定する.
						int targetSize = SrcScript.getScriptList(s);
						// Example: with outLine[0] = 3 and a first file of 10 lines, the header
						// moves the position to 4, the range is recorded at 4, and the position
						// becomes 14; the next file gets 15 and 16, so its range starts at 16.
						SrcScriptList lst = new SrcScriptList(libs[i], startPos, targetSize);
						srcScript.get().setSrcScriptList(lst);
						// バッファにソースを保存.
						buf.append(s);
						// 対象ソースの開始位置.
						startPos += targetSize;
						// カウントアップ.
						cnt++;
					}
				}
				
				// スクリプトを生成.
				String script = buf.toString();
				buf = null;
				srcScript.get().create(script);

				// ExternalBindingsを取得
				// 初期セットとして、各パラメータをセット.
				Bindings bindings = ExternalBindings.getInstance();
				// The placeholder model is bound before evaluation; the clear after evaluation
				// removes it again.
				bindings.put("_$script$base_model", new DummyBaseModel());
				ScriptEngine engine = ApiManager.getInstance().getScriptEngine();
				
				// スクリプト実行.
				ApiManager.setScriptName(SCRIPT_NAME);
				CompiledScript cs = ((Compilable) engine).compile(script);
				cs.eval(bindings);
				cs = null;

				// The map built on this thread during evaluation replaces the lib map; the finally
				// block then removes the thread-local copy.
				Map<String, Object> libManager = ApiManager.getLocal();
				bindings.clear();
				ApiManager.getInstance().setLibMap(libManager);

				if (LOG.isDebugEnabled()) {
					LOG.debug("** lib-cacheを読み込み");
				}
			}
			// Runs when the list is empty or every file read as null. It drops the code and
			// package id, clears the lib map, and restarts the 30-second timer.
			if (cnt <= 0) {
				libCode.set(null);
				packageId.set(-1);
				ApiManager.getInstance().setLibMap(null);
				beforeTime.set(System.currentTimeMillis());
			}

			// Reached only on success, so a pending reload request is dropped after a completed
			// load.
			reloadFlag.set(false);

		} catch (Exception e) {
			// The exception still propagates after the rollback, and the finally block clears the
			// thread-local state either way.
			libCode.set(beforeManagerCode);
			packageId.set(beforePackageId);
			beforeTime.set(beforeBeforeTime);
			throw e;
		} finally {
			// SR管理情報が、スレッドローカルに登録されているので、開放.
			ApiManager.removeLocal();
		}
	}

	/**
	 * Lib監視用の管理コード作成.
	 * 
	 * @return String 監視用の管理コードが返されます.
	 * @throws Exception
	 *             例外.
	 */
	private String createLibMonitor() throws Exception {
		// Rescans the directory each time it is called; useScript compares the result with the
		// code stored by the last load.
		if (LOG.isDebugEnabled()) {
			LOG.debug("## read LibCode");
		}

		// 読み込みJSリストを取得.
		String[] libs = ScriptDef.getUseScript(READ_DIR);

		// JSリストから管理コードを作成.
		return ScriptDef.getScriptManagerCode(libs, READ_DIR);
	}

}
