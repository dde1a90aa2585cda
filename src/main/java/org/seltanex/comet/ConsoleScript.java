/*
 * Runs a JavaScript console or a one-shot batch against the server's script environment. main
 * creates an instance, and execution gets the engine factory from ApiManager, prints a banner,
 * runs minimal startup config, and registers a web-app factory and a DAO factory in GlobalManager.
 * readScript then builds a fresh context and base model, and createConsoleEngine binds the engine
 * and evaluates the init script into that context. With arguments, the named files are joined
 * after print overrides and evaluated once; without them, startConsole reads lines from standard
 * input until end of input or an exit. The fields ctx, baseModel and consoleEngine are shared
 * across these steps, so readScript must run before createConsoleEngine, and both must run before
 * any eval.
 */
package org.seltanex.comet;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;

import javax.script.Bindings;
import javax.script.ScriptContext;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineFactory;
import javax.script.ScriptException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.seltanex.comet.conf.MinStartupConfig;
import org.seltanex.comet.httpd.HttpdVersionDef;
import org.seltanex.comet.httpd.engine.script.BaseModel;
import org.seltanex.comet.httpd.engine.script.BaseModelImpl;
import org.seltanex.comet.httpd.engine.script.EndScript;
import org.seltanex.comet.httpd.engine.script.ScriptDef;
import org.seltanex.comet.httpd.engine.script.cache.CacheScriptManager;
import org.seltanex.comet.httpd.engine.script.dao.DaoFactory;
import org.seltanex.comet.httpd.engine.script.js.InitJS;
import org.seltanex.comet.httpd.engine.script.scripts.ApplicationScriptFactory;
import org.seltanex.jsr.script.api.ApiManager;
import org.seltanex.jsr.script.javascript.RhinoScriptEngine;
import org.seltanex.jsr.script.javascript.RhinoSimpleScriptContext;
import org.seltanex.manager.GlobalManager;
import org.seltanex.util.FileUtil;
import org.seltanex.util.StringUtil;

/**
 * コンソール実行.
 * 
 */
public class ConsoleScript {

	/** ログ識別名. **/
	private static final Log LOG = LogFactory.getLog(ConsoleScript.class);

	/**
	 * コンストラクタ.
	 *
	 */
	private ConsoleScript() {
	}

	/**
	 * メイン処理.
	 * 
	 * @param args
	 *            コマンドライン引数が渡されます.
	 * @throws Exception
	 *             例外.
	 */
	public static final void main(String[] args) throws Exception {
		// Each argument is a batch script file path; no arguments means the interactive console.
		new ConsoleScript().execution(args);
	}

	/** スクリプトコンテキスト. **/
	private ScriptContext ctx = null;

	/** WEBAPPファクトリ. **/
	private ApplicationScriptFactory webApp = null;

	/** 管理モデル. **/
	private BaseModel baseModel = null;

	/** パス名. **/
	private String path = null;

	/** Javascriptコンソールエンジン. **/
	private ScriptEngine consoleEngine = null;

	/**
	 * 実行.
	 * 
	 * @param args
	 *            パラメータの内容が設定されます.
	 * @throws Exception
	 *             例外.
	 */
	private void execution(String[] args) throws Exception {
		// path is the full path of the working directory plus FileUtil.FILE_SPACE; it is passed to
		// the config and the web-app factory, and bound as _$script$path.
		path = FileUtil.getFullPath(".") + FileUtil.FILE_SPACE;
		ScriptEngineFactory fac = null;
		// The engine is read here only for its factory, to print its name and version and to stop
		// early when no JavaScript engine exists; the engine used for evaluation is fetched again
		// in createConsoleEngine.
		if (ApiManager.getInstance() != null) {
			ScriptEngine eng = ApiManager.getInstance().getScriptEngine();
			if (eng != null) {
				fac = eng.getFactory();
			}
			eng = null;
		}

		// Batch mode reports through the log and interactive mode through standard output and
		// error; in both modes a missing factory returns before any setup is done.
		if (args != null && args.length > 0) {
			LOG.info("## seltanex comet - console .. ");
			LOG.info(new StringBuilder("## [ver.").append(HttpdVersionDef.getVersion()).append(" update.")
					.append(HttpdVersionDef.getDate())
					.append("]").toString());
			LOG.info("##");
			if (fac == null) {
				LOG.error("## no-javascript suport!!");
				return;
			} else {
				LOG.info(new StringBuilder("## engineName:").append(fac.getEngineName()).toString());
				LOG.info(new StringBuilder("## engineVersion:").append(fac.getEngineVersion()).toString());
				LOG.info("##");
			}
		} else {
			System.out.println("seltanex comet - console .. ");
			System.out
					.println(new StringBuilder("[ver.").append(HttpdVersionDef.getVersion()).append(" update.")
							.append(HttpdVersionDef.getDate())
							.append("]").toString());
			System.out.println();
			if (fac == null) {
				System.err.println("no-javascript suport!!");
				return;
			} else {
				System.out.println(new StringBuilder("engineName:").append(fac.getEngineName()).toString());
				System.out.println(new StringBuilder("engineVersion:").append(fac.getEngineVersion()).toString());
				System.out.println();
			}
		}
		fac = null;

		// 最小限の設定を実行.
		MinStartupConfig.init(path);

		// WEBAPPファクトリを作成.
		webApp = new ApplicationScriptFactory(path);

		// グローバル変数にWEBAPPファクトリを設定.
		GlobalManager.getInstance().put("WEBAPP_FACTORY", webApp);

		// DaoFactoryを設定.
		DaoFactory daoFactory = new DaoFactory();
		GlobalManager.getInstance().put("DAO_FACTORY", daoFactory);

		// スクリプトを全て読み込み.
		readScript();

		// コンソール用Engineを作成.
		createConsoleEngine();

		// バッチ実行.
		if (args != null && args.length > 0) {
			// buf collects the whole batch script in order: print overrides, the init script, then
			// the text of each file; names collects the file names for the script name.
			StringBuilder buf = new StringBuilder();
			StringBuilder names = new StringBuilder();

			// バッチ実行を行う場合は、print などは専用メソッドに直接変更.
			batch(buf);

			// 定義内容.
			buf.append(InitJS.getInstance().get());

			// Example: args a.js and b.js give names "a.js,b.js" and the script name
			// "console[a.js,b.js]"; a file for which FileUtil returns null stops the batch with an
			// IOException before anything is evaluated.
			int len = args.length;
			for (int i = 0; i < len; i++) {
				if (i != 0) {
					names.append(",");
				}
				names.append(args[i]);

				String str = FileUtil.getFileByString(args[i]);
				if (str == null) {
					throw new IOException("指定ファイル名[" + args[i] + "]は存在しません");
				}
				buf.append(str);

				LOG.info(new StringBuilder("## readBatch:").append(args[i]).toString());
			}
			String nms = names.toString();
			names = null;
			String script = buf.toString();
			buf = null;
			// All files run as one script in one eval call. An error is logged and thrown without
			// a commit, so the batch ends as a failure. A normal end or _exit commits the model, as
			// exit does in the console.
			try {
				// スクリプト情報を設定.
				ApiManager.setScriptName(new StringBuilder("console[").append(nms).append("]").toString());

				// 読み込んだJavascript内容を実行.
				consoleEngine.eval(script, ctx);
			} catch (Exception e) {
				if (!EndScript.isEndScript(e)) {
					LOG.error("## error", e);
					throw e;
				}
			}
			// The commit runs only when isCreate reports true.
			if (baseModel.isCreate()) {
				baseModel.commit();
			}

			return;
		}

		// コンソール開始.
		startConsole();
	}

	/**
	 * バッチ実行のJavascriptの設定.
	 * 
	 * @param buf
	 *            対象の出力バッファを設定します.
	 */
	private void batch(StringBuilder buf) {
		// Each of the five output names is redefined to call logout, so batch output goes to the
		// log at info level; these definitions come before the init script text in the buffer.
		buf
				.append("var print = function(info) { org.seltanex.comet.ConsoleScript.logout(info); };\n")
				.append("var println = function(info) { org.seltanex.comet.ConsoleScript.logout(info); };\n")
				.append("var p = function(info) { org.seltanex.comet.ConsoleScript.logout(info); };\n")
				.append("var puts = function(info) { org.seltanex.comet.ConsoleScript.logout(info); };\n")
				.append("var alert = function(info) { org.seltanex.comet.ConsoleScript.logout(info); };\n");
	}

	/**
	 * バッチ実行時の出力をログに書き込み.
	 * 
	 * @param string
	 *            対象の出力文字列を設定します.
	 */
	public static final void logout(String string) {
		// An empty string is dropped; a null is not caught here and is passed on to LOG.info.
		if (string != null && string.length() <= 0) {
			return;
		}
		LOG.info(string);
	}

	/**
	 * スクリプトを全て読み込み.
	 * 
	 * @throws Exception
	 *             例外.
	 */
	private void readScript()
			throws Exception {

		// 初期化.
		ctx = new RhinoSimpleScriptContext();
		// Both ctx and baseModel are replaced with new instances, so a reload discards earlier
		// bindings and the previous base model without committing it.
		baseModel = new BaseModelImpl();

		System.out.println("");

		// キャッシュスクリプトマネージャを読み込み.
		CacheScriptManager.getInstance().exitScript();
		CacheScriptManager.getInstance().reload();
		CacheScriptManager.getInstance().script();

		// readDefaultParams binds ctx and baseModel, so it must follow their creation above.
		readDefaultParams();

		// ScriptDefのDirectory設定.
		ScriptDef.setDirectoryByBindings(ctx);
	}

	/**
	 * デフォルトパラメータ値を設定.
	 *
	 * @throws Exception
	 *             例外.
	 */
	private void readDefaultParams() throws Exception {
		// These engine-scope entries mark the running script as the console and expose the model,
		// path, context and logger to scripts.
		Bindings bindings = ctx.getBindings(ScriptContext.ENGINE_SCOPE);

		// 現在の実行スクリプト情報の登録.
		bindings.put("_$current$name", "console");
		// 実行スクリプトタイプの設定.
		bindings.put("__$type$script", "console");
		// 詳細位置.
		bindings.put("__$detail$script", "console");

		// BaseModelの設定.
		bindings.put("_$script$base_model", baseModel);

		// スクリプトパスの設定.
		bindings.put("_$script$path", path);

		// Javascript用コンテキスト情報の設定.
		bindings.put("_$script$context", ctx);

		// ログ.
		bindings.put("log", LOG);
	}

	/**
	 * コンソール用Engineを作成.
	 * 
	 * @throws Exception
	 *             例外.
	 */
	private void createConsoleEngine() throws Exception {
		// Javascriptエンジンを作成.
		consoleEngine = ApiManager.getInstance().getScriptEngine();

		// Javascript用コンテキスト情報の設定.
		Bindings bindings = ctx.getBindings(ScriptContext.ENGINE_SCOPE);
		// The engine is bound before the init script runs, so that evaluation already sees
		// _$script$engine in the context.
		bindings.put("_$script$engine", consoleEngine);

		// Javascript初期化スクリプトの設定.
		consoleEngine.eval(InitJS.getInstance().get(), ctx);
	}

	// 各種コンソールコマンド定義.
	// リロード.
	private static final String RELOAD = "reload"; // !reload
	// 終了(コミット含む).
	private static final String EXIT = "exit"; // !exit
	// メモリ情報
	private static final String MEM = "mem"; // !mem
	// ガベージコレクタ.
	private static final String GC = "gc"; // !gc
	// メソッド一覧.
	private static final String LIST = "list"; // !list
	// 登録変数一覧.
	private static final String VIEW = "view"; // !view
	// 画面クリア.
	private static final String CLS = "cls"; // !cls

	/**
	 * コンソールを開始.
	 *
	 * @throws Exception
	 *             例外.
	 */
	private void startConsole() throws Exception {
		// buf holds a multi-line entry across loop passes and is null whenever no continuation is
		// pending.
		StringBuilder buf = null;
		System.out.println();
		BufferedReader bo = new BufferedReader(new InputStreamReader(System.in));
		while (true) {
			System.out.print("$>");
			// readLine returns null at end of input, which ends the console without a commit,
			// unlike exit.
			String one = bo.readLine();

			if (one == null) {
				// 入力の終端.
				return;
			} else {
				one = one.trim();
				if (one.length() == 0) {
					continue;
				}
			}
			one = one.trim();
			// Commands are matched case-insensitively on the trimmed line: a plain exit, !
			// commands, and ? for help; anything else is evaluated as JavaScript.
			String ck = one.toLowerCase();
			if (EXIT.equals(ck)) {
				if (baseModel.isCreate()) {
					baseModel.commit();
				}
				System.out.println(" ... success exit");
				return;
			} else if (ck.startsWith("!")) {
				// Strip the leading "!"; for example, "!Mem" becomes "mem".
				ck = ck.substring("!".length(), ck.length());
				if (RELOAD.equals(ck)) {
					// スクリプト全体を再読み込み.
					readScript();

					// コンソール用Engineを作成.
					createConsoleEngine();

					System.out.println(" ... success reload");
					continue;
				} else if (EXIT.equals(ck)) {
					if (baseModel.isCreate()) {
						baseModel.commit();
					}
					System.out.println(" ... success exit");
					return;
				} else if (MEM.equals(ck)) {
					// mem prints each name from getNames with its bound value, then the total, max
					// and free memory from Runtime.
					Bindings bindings = ctx.getBindings(ScriptContext.ENGINE_SCOPE);
					System.out.println("+-------------------------------------------");
					String[] objs = CacheScriptManager.getInstance().getNames(bindings);
					for (int i = 0; i < objs.length; i++) {
						System.out.println(objs[i] + " : " + bindings.get(objs[i]));
					}
					System.out.println("+-------------------------------------------");
					System.out.println("total:" + Runtime.getRuntime().totalMemory());
					System.out.println("max  :" + Runtime.getRuntime().maxMemory());
					System.out.println("free :" + Runtime.getRuntime().freeMemory());
					continue;
				} else if (LIST.equals(ck)) {
					Bindings bindings = ctx.getBindings(ScriptContext.ENGINE_SCOPE);
					String[] objs = CacheScriptManager.getInstance().getNames(bindings);
					if (objs != null) {
						ArrayList<String> lst = new ArrayList<String>();
						for (int i = 0; i < objs.length; i++) {
							Object o = bindings.get(objs[i]);
							if (o == null) {
								continue;
							}
							// メソッド一覧に対する処理.
							String st = o.getClass().getName();
							// A binding counts as a method when its class name contains one of
							// three Rhino function class patterns.
							if (bindings.get(objs[i]) != null &&
									(st.indexOf("org.mozilla.javascript.gen") != -1 ||
											st.indexOf("org.mozilla.javascript.InterpretedFunction") != -1
											|| st.indexOf("org.mozilla.javascript.FunctionObject") != -1)) {

								lst.add(objs[i]);
							}
						}
						String[] strs = sort(lst);
						lst = null;
						outputView(strs);
					}
					continue;
				} else if (VIEW.equals(ck)) {
					Bindings bindings = ctx.getBindings(ScriptContext.ENGINE_SCOPE);
					String[] objs = CacheScriptManager.getInstance().getNames(bindings);
					if (objs != null) {
						ArrayList<String> lst = new ArrayList<String>();
						for (int i = 0; i < objs.length; i++) {
							Object o = bindings.get(objs[i]);
							if (o == null) {
								continue;
							}
							// 変数一覧に対する処理.
							String st = o.getClass().getName();
							// view keeps the values that match none of the function patterns, and
							// also skips names containing "_" or "$", which hides internal
							// bindings such as _$script$path.
							if (st.indexOf("org.mozilla.javascript.gen") == -1 &&
									st.indexOf("org.mozilla.javascript.InterpretedFunction") == -1
									&& st.indexOf("org.mozilla.javascript.FunctionObject") == -1) {

								if (objs[i].indexOf("_") == -1 && objs[i].indexOf("$") == -1) {
									lst.add(objs[i]);
								}
							}
						}
						String[] strs = sort(lst);
						lst = null;
						outputView(strs);
					}
					continue;
				} else if (GC.equals(ck)) {
					Runtime.getRuntime().gc();
					continue;
				} else if (CLS.equals(ck)) {
					// The screen is cleared by printing 120 blank lines.
					for (int i = 0; i < 120; i++) {
						System.out.println();
					}
					continue;
				}
				// help.
				else if (one.length() == 1) {
					// Reached only for a bare "!"; any other unknown ! command falls through to
					// the code below and is evaluated as JavaScript, leading "!" included.
					viewHelp();
					continue;
				}
			}
			// help.
			else if (ck.startsWith("?")) {
				// A line starting with ? shows help whatever follows the mark.
				viewHelp();
				continue;
			}

			// バッチ入力チェック.
			if (one.endsWith("\\")) {
				// A trailing backslash continues the entry: "var a = 1 \" then "a + 1" gives "var
				// a = 1 \na + 1\n", which is evaluated once.
				if (buf == null) {
					buf = new StringBuilder();
				}
				buf.append(one.substring(0, one.length() - 1)).append("\n");
				continue;
			} else {
				if (buf != null) {
					buf.append(one).append("\n");
					one = buf.toString();
				}
				// buf is cleared before eval, so a failing entry does not carry into the next one.
				buf = null;
				try {
					// スクリプト情報を設定.
					ApiManager.setScriptName("console");
					// 入力された内容を実行.
					Object obj = consoleEngine.eval(one, ctx);
					if (obj != null) {
						// 返却オブジェクトが"Native***"だった場合. (JSONなどのオブジェクトは"[NativeObject]"で返すようにする).
						if (className(obj).startsWith("Native")) {
							System.out.println("[NativeObject]");
						}
						// 値を出力.
						else {
							System.out.println(RhinoScriptEngine._convertString(obj));
						}
					} else {
						System.out.println();
					}
				} catch (ScriptException sc) {
					// An end request from the script commits like exit; any other script error
					// prints only its message, and other exceptions print with toString, keeping
					// the console running.
					if (EndScript.isEndScript(sc)) {
						if (baseModel.isCreate()) {
							baseModel.commit();
						}
						System.out.println("... exit");
						return;
					}
					// エラーメッセージ出力.
					System.out.println(sc.getMessage());
					continue;
				} catch (Exception e) {
					System.out.println(e);
					continue;
				}
			}
		}
	}

	/**
	 * クラス名を取得.
	 * 
	 * @param o
	 */
	private static final String className(Object o) {
		// Returns the simple name: "java.lang.String" gives "String", a name without a dot comes
		// back unchanged, and null gives "Null".
		if (o == null) {
			return "Null";
		}
		String s = o.getClass().getName();
		int p = s.lastIndexOf(".");
		if (p != -1) {
			return s.substring(p + 1);
		}
		return s;
	}

	/**
	 * ソート処理.
	 * 
	 * @param lst
	 * @return
	 */
	private static final String[] sort(ArrayList<String> lst) {
		// Copies the list into an array sorted in natural string order; an empty list gives null,
		// which outputView prints as just a blank line.
		String[] strs = null;
		int len = lst.size();
		if (len > 0) {
			strs = new String[len];
			for (int i = 0; i < len; i++) {
				strs[i] = lst.get(i);
			}
			Arrays.sort(strs);
			return strs;
		}
		return strs;
	}

	/**
	 * 情報出力.
	 * 
	 * @param strs
	 */
	private static final void outputView(String[] strs) {
		int cnt = 0;
		if (strs != null) {
			int i;
			String view;
			int viewLen;
			for (i = 0; i < strs.length; i++) {
				view = strs[i];
				viewLen = view.length();
				// Each cell is "[name] " plus padding: names up to 16 characters get 16 minus the
				// length in spaces, making a 19-character cell (for example "print" gets 11
				// spaces); longer names are padded toward a 38-character cell.
				if (viewLen <= 16) {
					view = new StringBuilder("[").append(view).append("] ")
							.append(StringUtil.createString(' ', 16 - viewLen)).toString();
				} else {
					view = new StringBuilder("[").append(view).append("] ")
							.append(StringUtil.createString(' ', 38 - (viewLen + 3))).toString();
				}
				System.out.print(view);
				cnt += view.length();
				// Once the running width reaches 75 a new row starts; three short cells make 57
				// and four make 76, so a row holds four 19-character cells.
				if (cnt >= 75) {
					System.out.println();
					cnt = 0;
				}
			}
			System.out.println();
		}
		System.out.println();
	}

	/**
	 * ヘルプ表示.
	 * 
	 */
	private static final void viewHelp() {
		// Help lists only the ! commands; a plain exit and ? also work, as handled in
		// startConsole.
		System.out.println("** help ************************************");
		System.out.println("!" + RELOAD + " " + ": ライブラリを再読み込み.");
		System.out.println("!" + EXIT + "   " + ": スクリプトを終了.");
		System.out.println("!" + MEM + "    " + ": メモリ情報を出力.");
		System.out.println("!" + GC + "     " + ": ガページコレクターを実行.");
		System.out.println("!" + LIST + "   " + ": 有効メソッド一覧.");
		System.out.println("!" + VIEW + "   " + ": 有効変数一覧.");
		System.out.println("!" + CLS + "    " + ": 画面クリア.");
		System.out.println("** help ************************************");
		System.out.println();
	}
}
