/*
 * Creates and caches Script objects keyed by application name, with any trailing ".ms" removed,
 * all sharing a current directory normalized once in the constructor. getApplication reads the
 * ConcurrentHashMap first. On a miss it builds the script while holding a lock on the map and
 * checks again first, so each key keeps a single instance. The Script class is picked by name
 * suffix or by ScriptDef's file type code, and isApplication reports whether that lookup succeeds.
 */
package org.seltanex.comet.httpd.engine.script;

import java.util.concurrent.ConcurrentHashMap;

import org.seltanex.comet.httpd.HttpdStateException;
import org.seltanex.comet.httpd.engine.script.scripts.AjaxScript;
import org.seltanex.comet.httpd.engine.script.scripts.CometScript;
import org.seltanex.comet.httpd.engine.script.scripts.CometTriggerScript;
import org.seltanex.comet.httpd.engine.script.scripts.ControllerScript;
import org.seltanex.comet.httpd.engine.script.scripts.EtcScript;
import org.seltanex.comet.httpd.engine.script.scripts.FilterScript;
import org.seltanex.comet.httpd.engine.script.scripts.InnerScript;
import org.seltanex.comet.httpd.engine.script.scripts.JCometScript;
import org.seltanex.comet.httpd.engine.script.scripts.JsonpScript;
import org.seltanex.comet.httpd.engine.script.scripts.MhtmlScript;
import org.seltanex.comet.httpd.engine.script.scripts.ReportScript;
import org.seltanex.comet.httpd.engine.script.scripts.RpcScript;
import org.seltanex.comet.httpd.engine.script.scripts.TemplateScript;

/**
 * スクリプトモデルファクトリ機能.
 */
public class WebAppScriptFactory {

	/** アプリケーションカレントディレクトリ. **/
	private String currentDirectory = null;

	/** アプリケーション保存. **/
	private ConcurrentHashMap<String, Script> applications = null;

	// private コンストラクタ.
	@SuppressWarnings("unused")
	private WebAppScriptFactory() {
	}

	/**
	 * コンストラクタ.
	 *
	 * @param currentDirectory
	 *            アプリケーションモデルのカレントディレクトリを指定します.
	 */
	public WebAppScriptFactory(String currentDirectory) throws Exception {
		// The directory is normalized by ScriptDef.trimCurrentDirectory before being stored, and
		// every script created here receives that value.
		currentDirectory = ScriptDef.trimCurrentDirectory(currentDirectory);
		this.currentDirectory = currentDirectory;
		applications = new ConcurrentHashMap<String, Script>();
	}

	/**
	 * スクリプトアプリケーションを取得.
	 * <pre>
	 * 名前の末尾の .ms は有り無しのいずれでも指定できます.
	 * 生成したスクリプトは名前ごとにキャッシュされます.
	 * </pre>
	 *
	 * @param name
	 *            アプリケーション名を指定します.
	 *            [/filter]で終わる場合はフィルタースクリプト、
	 *            *.mhtml/*.mttmlの場合はそれぞれのスクリプト、
	 *            それ以外はスクリプトファイル種別に応じた
	 *            スクリプトが生成されます.
	 * @return Script
	 *            スクリプト情報が返されます.
	 */
	public Script getApplication(String name) throws Exception {
		// The name is trimmed in place, so leading and trailing spaces never reach the key; a null
		// or blank name fails with status 500.
		if (name == null || (name = name.trim()).length() <= 0) {
			throw new HttpdStateException(500, "対象アプリケーション名は不正です");
		}

		// 拡張子が[.ms]の場合、拡張子を除いたキーを取得.
		String key = null;
		Script ret = null;

		// "/app/index.ms" and "/app/index" both give the key "/app/index" and share one cache
		// entry.
		if (name.endsWith(".ms")) {
			key = name.substring(0, name.length() - 3);
		} else {
			key = name;
		}

		// 登録されたアプリケーションを取得.
		ret = applications.get(key);

		if (ret == null) {

			// Locking the map makes concurrent misses build one script; a thread that waited
			// returns the instance the first thread stored.
			synchronized (applications) {
				// 他のスレッドが先に生成した場合は、それを返す.
				if ((ret = applications.get(key)) != null) {
					return ret;
				}
				// None of these suffixes ends in ".ms", so on these branches key equals name.
				if (name.endsWith("/filter")) {
					// フィルターの場合.
					ret = new FilterScript(key, currentDirectory);
				} else if (name.endsWith(".mhtml")) {
					// mhtmlの場合.
					ret = new MhtmlScript(name, currentDirectory);
				} else if (name.endsWith(".mttml")) {
					// mttmlの場合.
					ret = new TemplateScript(name);
				} else {
					// The type code comes from the file key + ".ms". For example, code 1 with a
					// key ending in "JComet" gives JCometScript, and any unlisted code falls
					// through to EtcScript.
					int type = ScriptDef.getScriptFileType(key + ".ms");
					switch (type) {
					case 3: // controllerスクリプト.
						ret = new ControllerScript(key, currentDirectory);
						break;
					case 98: // filterスクリプト.
						ret = new FilterScript(key, currentDirectory);
						break;
					case 2: // ajaxスクリプト.
						ret = new AjaxScript(key, currentDirectory);
						break;
					case 1: // cometスクリプト.
						if (key.endsWith("JComet")) {
							ret = new JCometScript(key, currentDirectory);
						} else {
							ret = new CometScript(key, currentDirectory);
						}
						break;
					case 4: // jsonpスクリプト.
						ret = new JsonpScript(key, currentDirectory);
						break;
					case 5: // rpcスクリプト.
						ret = new RpcScript(key, currentDirectory);
						break;
					case 6: // reportスクリプト.
						ret = new ReportScript(key, currentDirectory);
						break;
					case 32: // innerスクリプト.
						ret = new InnerScript(key, currentDirectory);
						break;
					case 31: // cometトリガースクリプト.
						ret = new CometTriggerScript(key, currentDirectory);
						break;
					default:
						// 上記以外、総合的なスクリプトの場合.
						ret = new EtcScript(key, currentDirectory);
						break;
					}
				}
				// A constructor that throws leaves nothing cached, so the next request for that
				// key tries to build it again.
				if (ret != null) {
					applications.put(key, ret);
				}
			}
		}

		if (ret == null) {
			// アプリケーションがない場合.
			throw new HttpdStateException(500,
					"対象アプリケーション名[" + name + "]は存在しません");
		}

		return ret;
	}

	/**
	 * スクリプトアプリケーションが存在するかチェック.
	 *
	 * @param name
	 *            アプリケーション名を指定します.
	 * @return boolean [true]の場合、このアプリケーションが存在します.
	 */
	public boolean isApplication(String name) {
		boolean ret = false;
		try {
			// Any exception, a blank name included, yields false, and a successful check also
			// caches the script.
			this.getApplication(name);
			ret = true;
		} catch (Exception e) {
			ret = false;
		}
		return ret;
	}

	/**
	 * カレントディレクトリを取得.
	 *
	 * @return String カレントディレクトリが返されます.
	 */
	public String getCurrentDirectory() {
		return currentDirectory;
	}
}
