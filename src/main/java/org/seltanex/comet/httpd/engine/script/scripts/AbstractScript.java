/*
 * Base for file-backed scripts. create resolves a ".ms" file under currentDirectory plus a base
 * directory, then records its path, type and file name. getScript rebuilds the execution script
 * when none exists, the file's modification time differs from the recorded one, or JsDef's default
 * package id has changed. readScript builds the text from the default package prefix, an optional
 * header on the file's first line, the file content and an optional footer on a new line. It then
 * converts that text with ReadScriptPlus and wraps it in an ExecutionScriptImpl, with subclasses
 * supplying the type, header and footer.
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
 * スクリプト抽象.
 *
 */
@SuppressWarnings("unused")
public abstract class AbstractScript implements Script {
	/** パス情報. */
	protected String path = null;

	/** スクリプトパス名. */
	protected String fileName = null;

	/** スクリプトタイプ. */
	protected String type = null;

	/** ロード時の更新時間. */
	protected final AtomicLONG updateTime = new AtomicLONG(-1L);

	/** ソーススクリプト. */
	protected final AtomicOBJECT<SrcScript> srcScript = new AtomicOBJECT<SrcScript>();

	/** パッケージID. */
	protected final AtomicINT packageId = new AtomicINT(-1);

	/** 実行スクリプト. */
	protected final AtomicOBJECT<ExecutionScript> executionScript = new AtomicOBJECT<ExecutionScript>();

	/**
	 * 実行スクリプトを取得.
	 *
	 * @return
	 * @throws Exception
	 */
	@Override
	public ExecutionScript getScript() throws Exception {
		// A missing file raises 500 without clearing the previously built script.
		if (!FileUtil.isFileExists(fileName)) {
			// 指定ファイルが存在しない場合.
			throw new HttpdStateException(500, new StringBuilder().append("対象").
					append(type).append("ファイル[").append(path).append("]は存在しません").
					toString());
		} else if (executionScript.get() == null || updateTime.get() != FileUtil.getLastTime(fileName) || packageId.get() != JsDef.getDefaultPackageId()) {
			// For example, saving the file changes its modification time, so the next call
			// rebuilds.
			readScript();
		}
		return executionScript.get();
	}

	/**
	 * メンバー変数をクリア.
	 *
	 */
	protected void clear() {
		// The -1 and null sentinels make the next getScript rebuild.
		updateTime.set(-1L);
		srcScript.set(null);
		packageId.set(-1);
		executionScript.set(null);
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
	public abstract int getScriptType();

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

	/**
	 * Headerスクリプトが存在するかチェック.
	 *
	 * @return
	 * @throws Exception
	 */
	protected abstract String addHeaderScript() throws Exception;

	/**
	 * Footerスクリプトが存在するかチェック.
	 *
	 * @return
	 * @throws Exception
	 */
	protected abstract String addFooterScript() throws Exception;

	/**
	 * スクリプト生成.
	 *
	 * @param type
	 *            スクリプトタイプをセット.
	 * @param baseDirectory
	 *            ベースのディレクトリをセット.
	 * @param path
	 *            指定スクリプトのパスをセット.
	 * @param currentDirectory
	 *            現在いるディレクトリ配置をセット.
	 */
	protected void create(String type, String baseDirectory, String path, String currentDirectory) throws Exception {
		// 指定パスが存在しない場合.
		if (path == null || (path = path.trim()).length() <= 0) {
			// Invalid input resets any cached state before raising 404.
			clear();
			throw new HttpdStateException(404, new StringBuilder().append(type).
					append("の指定パスは不正です").toString());
		} else if (!path.endsWith(".ms")) {
			// 拡張子が .ms 以外の場合は付与する.
			path = path + ".ms";
		}
		// マーク変換しチェック.
		currentDirectory = ScriptDef.trimCurrentDirectory(currentDirectory);
		// The parts are joined by plain concatenation. For example, AjaxScript passes
		// "application/", so "foo" becomes currentDirectory + "application/foo.ms".
		String fileName = currentDirectory + baseDirectory + path;
		// 指定ファイルが存在しない場合.
		if (!FileUtil.isFileExists(fileName)) {
			clear();
			throw new HttpdStateException(404, new StringBuilder().append("対象").
					append(type).append("ファイル[").append(path).append("]は存在しません").
					toString());
		}
		if (path.endsWith(".ms")) {
			// The path is stored without its extension, so "foo" and "foo.ms" both store "foo".
			path = path.substring(0, path.length() - ".ms".length());
		}
		this.path = path;
		this.type = type;
		this.fileName = fileName;
	}

	// スクリプトを読み込む.
	protected void readScript() throws Exception {
		String script = null;
		String header = addHeaderScript();
		String footer = addFooterScript();
		int pid = -1;
		// ヘッダーもフッターもない場合.
		if (header == null && footer == null) {
			StringBuilder buf = new StringBuilder();
			// The default package prefix is written first. Its id is kept so getScript can detect
			// a package change.
			pid = JsDef.pushDefaultPackage(buf);
			String s = FileUtil.getFileByString(fileName, "UTF8");
			// 処理定義がない場合.
			if (s == null) {
				// Unreadable content resets the execution script and time, so the next getScript
				// tries again.
				executionScript.set(null);
				updateTime.set(-1L);
				return;
			}
			buf.append(s);
			s = null;
			script = buf.toString();
		} else {
			StringBuilder buf = new StringBuilder();
			pid = JsDef.pushDefaultPackage(buf);
			// ヘッダーがある場合.
			if (header != null) {
				// ヘッダーはファイルの1行目と同じ行に置き、行番号をファイルと合わせる.
				buf.append(header).append(" ");
			}
			String s = FileUtil.getFileByString(fileName, "UTF8");
			// 処理定義がない場合.
			if (s == null) {
				executionScript.set(null);
				updateTime.set(-1L);
				return;
			}
			buf.append(s);
			s = null;
			// フッターがある場合.
			if (footer != null) {
				// The footer goes on its own line after the file content.
				buf.append("\n").append(footer);
			}
			script = buf.toString();
			buf = null;
		}
		// スクリプトをセットする.
		srcScript.set(new SrcScript(script));
		// srcScript above keeps the text before conversion. Only the execution script gets the
		// converted text.
		script = ReadScriptPlus.convert(true, script);
		executionScript.set(new ExecutionScriptImpl("jss", getScriptType(), getPath(), script));
		script = null;
		// The modification time and package id are recorded last, as the reference for the checks
		// in getScript.
		updateTime.set(FileUtil.getLastTime(fileName));
		packageId.set(pid);
	}

}
