/*
 * Script resolved directly under the current directory, with no base directory, header or footer.
 * It rebuilds under the same three conditions as AbstractScript. When the file disappears,
 * getScript clears all state and returns null rather than throwing. The stored source script holds
 * the converted text.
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
 * その他のスクリプト.
 *
 */
@SuppressWarnings("unused")
public class EtcScript implements Script {
	/** パス情報. */
	protected String path = null;

	/** スクリプトパス名. */
	protected String fileName = null;

	/** ロード時の更新時間. */
	protected final AtomicLONG updateTime = new AtomicLONG(-1L);

	/** ソーススクリプト. */
	private final AtomicOBJECT<SrcScript> srcScript = new AtomicOBJECT<SrcScript>();

	/** 実行スクリプト. */
	protected final AtomicOBJECT<ExecutionScript> executionScript = new AtomicOBJECT<ExecutionScript>();
	
	/** パッケージID. */
	private final AtomicINT packageId = new AtomicINT(-1);

	/**
	 * スクリプトクラス生成.
	 *
	 * @param path
	 *            スクリプトのパスをセット.
	 * @param currentDirectory
	 *            現在いるディレクトリをセット.
	 */
	public EtcScript(String path, String currentDirectory) throws Exception {
		// 指定パスが存在しない場合.
		if (path == null || (path = path.trim()).length() <= 0) {
			// Construction errors here are 500, while AbstractScript.create uses 404.
			throw new HttpdStateException(500, "スクリプトの指定パスは不正です");
		} else if (!path.endsWith(".ms")) {
			// 拡張子が .ms 以外の場合は付与する.
			path = path + ".ms";
		}
		// マーク変換しチェック.
		currentDirectory = ScriptDef.trimCurrentDirectory(currentDirectory);
		// No base directory is added, so "foo" resolves to currentDirectory + "foo.ms".
		String fileName = currentDirectory + path;
		// 指定ファイルが存在しない場合.
		if (!FileUtil.isFileExists(fileName)) {
			throw new HttpdStateException(500, new StringBuilder().
					append("指定スクリプトファイル[").append(path).
					append("]は存在しません").toString());
		}
		// The ".ms" suffix is always present at this point, so "foo" and "foo.ms" both give the
		// path "foo".
		this.path = path.substring(0, path.length() - ".ms".length());
		this.fileName = fileName;
	}

	/**
	 * メンバー変数をクリア.
	 *
	 */
	protected void clear() {
		updateTime.set(-1L);
		srcScript.set(null);
		executionScript.set(null);
		packageId.set(-1);
	}

	/**
	 * 実行スクリプトを取得.
	 *
	 * @return
	 * @throws Exception
	 */
	@Override
	public ExecutionScript getScript() throws Exception {
		if (!FileUtil.isFileExists(fileName)) {
			// After clearing, executionScript is null, so null is returned.
			clear();
		} else if (executionScript.get() == null || updateTime.get() != FileUtil.getLastTime(fileName) || packageId.get() != JsDef.getDefaultPackageId()) {
			// A changed modification time or default package id forces a rebuild.
			readScript();
		}
		return executionScript.get();
	}

	/** {@inheritDoc} */
	@Override
	public String getPath() {
		return path;
	}

	/** {@inheritDoc} */
	@Override
	public String getScriptName() {
		return fileName;
	}

	/** {@inheritDoc} */
	@Override
	public int getScriptType() {
		return ScriptManager.SCRIPT_TYPE_BY_ETC;
	}

	/** {@inheritDoc} */
	@Override
	public SrcScript getSrcScript() {
		return srcScript.get();
	}

	/** {@inheritDoc} */
	@Override
	public boolean isScript() {
		return executionScript.get() != null;
	}

	// スクリプトを読み込む.
	protected void readScript() throws Exception {
		StringBuilder buf = new StringBuilder();
		// The default package prefix comes before the file content. Its id is kept for the change
		// check in getScript.
		int pid = JsDef.pushDefaultPackage(buf);
		String s = FileUtil.getFileByString(fileName, "UTF8");
		// 処理定義がない場合.
		if (s == null) {
			// srcScript and packageId keep their old values here. Only the execution script and
			// time are reset.
			executionScript.set(null);
			updateTime.set(-1L);
			return;
		}
		buf.append(s);
		String script = buf.toString();
		buf = null;
		// Conversion happens before the SrcScript is built, so getSrcScript returns the converted
		// text.
		script = ReadScriptPlus.convert(true, script);
		// スクリプトをセットする.
		srcScript.set(new SrcScript(script));
		executionScript.set(new ExecutionScriptImpl("jss", getScriptType(), getPath(), script));
		script = null;
		// Recording the time and package id last marks the build as current for getScript.
		updateTime.set(FileUtil.getLastTime(fileName));
		packageId.set(pid);
	}

}
