/*
 * Resolves a model script at currentDirectory + "model/" + name and compiles it lazily with the
 * "jss" engine. getScript checks that the file still exists on each call and clears the cached
 * state if it is gone. It recompiles when nothing is compiled yet, when the file's last-modified
 * time differs, or when JsDef's default package id has changed. readScript builds the source from
 * the default package text plus the UTF8 file contents, then runs ReadScriptPlus.convert with
 * comment stripping. The cached values live in atomic holders and are updated one by one.
 */
package org.seltanex.comet.httpd.engine.script.scripts;

import org.seltanex.comet.httpd.HttpdStateException;
import org.seltanex.comet.httpd.engine.script.ExecutionScript;
import org.seltanex.comet.httpd.engine.script.Script;
import org.seltanex.comet.httpd.engine.script.ScriptDef;
import org.seltanex.comet.httpd.engine.script.SrcScript;
import org.seltanex.comet.httpd.engine.script.js.JsDef;
import org.seltanex.util.FileUtil;
import org.seltanex.util.atomic.AtomicINT;
import org.seltanex.util.atomic.AtomicLONG;
import org.seltanex.util.atomic.AtomicOBJECT;

/**
 * Modelスクリプトクラス.
 */
public class ModelScript implements Script {

	/** スクリプト名(application/の否).  **/
	private String name = null;

	/** モデルスクリプトファイル名. **/
	private String modelFileName = null;

	/** 更新時間. **/
	private final AtomicLONG updateTime = new AtomicLONG(-1L);

	/** スクリプト情報. **/
	private final AtomicOBJECT<SrcScript> srcScript = new AtomicOBJECT<SrcScript>();

	/** スクリプト実行情報.  **/
	private final AtomicOBJECT<ExecutionScriptImpl> executionScript = new AtomicOBJECT<ExecutionScriptImpl>();

	/** パッケージID. **/
	private final AtomicINT packageId = new AtomicINT(-1);

	/**
	 * コンストラクタ.
	 * 
	 */
	private ModelScript() {
	}

	/**
	 * コンストラクタ.
	 * 
	 * @param name
	 *            ファイル名が設定されます.
	 * @param currentDirectory
	 *            カレントディレクトリーが設定されます.
	 * @throws Exception
	 *             例外.
	 */
	public ModelScript(String name, String currentDirectory) throws Exception {
		// ファイル情報.
		String modelFileName;
		// ファイル名チェック.
		if (name == null || (name = name.trim()).length() <= 0) {
			throw new HttpdStateException(500, "モデル名は不正です");
		}
		// For example, "user" becomes "user.ms" and "user.ms" stays as it is, so both names refer
		// to one file.
		if (!name.endsWith(".ms")) {
			name = name + ".ms";
		}
		// ファイル名作成.
		currentDirectory = ScriptDef.trimCurrentDirectory(currentDirectory);
		// trimCurrentDirectory is applied first, so that appending "model/" + name gives the path
		// of the file inside the model folder.
		modelFileName = currentDirectory + "model/" + name;
		// ファイルが存在しない場合.
		if (!FileUtil.isFileExists(modelFileName)) {
			throw new HttpdStateException(500, "Modelファイル[" + name + "]は存在しません");
		}
		
		// メンバにセット.
		this.name = name;
		this.modelFileName = modelFileName;
	}

	/**
	 * 情報クリア.
	 */
	protected void clear() {
		// Resetting to null and -1 makes the next getScript, once the file exists again, see no
		// executionScript and call readScript.
		this.updateTime.set(-1L);
		this.srcScript.set(null);
		this.executionScript.set(null);
		this.packageId.set(-1);
	}

	/**
	 * スクリプト情報を取得.
	 * 
	 * @return ExecutionScript スクリプトクラスが返されます.
	 * @throws Exception
	 *             例外.
	 */
	public ExecutionScript getScript() throws Exception {
		// ファイルが存在しない場合.
		if (!FileUtil.isFileExists(this.modelFileName)) {
			// 情報をクリア.
			this.clear();
			throw new HttpdStateException(500, "Modelファイル[" + this.name + "]は存在しません");
		}
		// スクリプトが変更されている場合.
		if (this.executionScript.get() == null || this.updateTime.get() != FileUtil.getLastTime(this.modelFileName)
				|| this.packageId.get() != JsDef.getDefaultPackageId()) {
			// Any one of the three conditions forces a full reread and recompile of the file.
			readScript();
		}
		return this.executionScript.get();
	}

	/**
	 * application/からのファイルパスを取得.
	 * 
	 * @return
	 */
	public String getPath() {
		return name;
	}

	/**
	 * スクリプトファイル名を取得.
	 * 
	 * @return
	 */
	public String getScriptName() {
		return modelFileName;
	}

	/**
	 * スクリプトタイプを取得.
	 * 
	 * @return
	 */
	public int getScriptType() {
		return ScriptManager.SCRIPT_TYPE_BY_MODEL;
	}

	/**
	 * スクリプト情報を取得.
	 * 
	 * @return
	 */
	public SrcScript getSrcScript() {
		return this.srcScript.get();
	}

	/**
	 * スクリプトデータが存在しているかチェック.
	 * 
	 * @return boolean [true]の場合、データが存在しています.
	 */
	public boolean isScript() {
		return this.executionScript.get() != null;
	}

	/**
	 * スクリプトを読み込む.
	 * 
	 * @throws Exception
	 *             例外.
	 */
	private void readScript() throws Exception {
		int pid;
		String script;
		StringBuilder buf = new StringBuilder();
		// スクリプトパッケージを取得し存在する場合は追加.
		pid = JsDef.pushDefaultPackage(buf);

		buf.append(FileUtil.getFileByString(modelFileName, "UTF8"));
		script = buf.toString();
		buf = null;
		
		// With true, convert strips comments and inserts _isExitTo(); after the first "{" that
		// follows each catch.
		script = ReadScriptPlus.convert(true, script);
		
		this.srcScript.set(new SrcScript(script));
		// SCRIPT_TYPE_BY_MODEL matches getScriptType. srcScript is replaced before this compile, so if
		// compiling throws, it holds the new source while executionScript keeps the previous
		// script.
		this.executionScript.set(
				new ExecutionScriptImpl("jss", ScriptManager.SCRIPT_TYPE_BY_MODEL, getPath(), script));

		buf = null;
		// The time and package id are recorded only after compilation succeeds, so a failed
		// compile keeps the old values and the next getScript tries again.
		this.updateTime.set(FileUtil.getLastTime(this.modelFileName));
		this.packageId.set(pid);
	}

}
