/*
 * Builds one JavaScript model script from the .ms files in the model directory, compiles and runs
 * it on the ApiManager engine, and hands the resulting local map to ApiManager as its model map.
 * loadScript joins each XxxModel.ms (plus an optional XxxCustom.ms) behind generated headers and
 * records the line ranges in SrcScript. useScript is the per-call check that decides whether to
 * reload: a set reloadFlag, a changed default package id, or, every 30 seconds, a changed string
 * from ScriptDef.getScriptManagerCode. The methods share state through atomic fields, and the
 * synchronized loadScript puts back the earlier code, package id and time if it fails.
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
import org.seltanex.comet.httpd.engine.script.dao.DaoFactory;
import org.seltanex.comet.httpd.engine.script.js.JsDef;
import org.seltanex.jsr.script.api.ApiManager;
import org.seltanex.jsr.script.api.ExternalBindings;
import org.seltanex.manager.GlobalManager;
import org.seltanex.util.FileUtil;
import org.seltanex.util.atomic.AtomicBOOL;
import org.seltanex.util.atomic.AtomicINT;
import org.seltanex.util.atomic.AtomicLONG;
import org.seltanex.util.atomic.AtomicOBJECT;

/**
 * モデルAPI制御.
 *
 */
class ModelApiManager {
	private static final Log LOG =
		LogFactory.getLog(ModelApiManager.class);

	// エンジン名称.
	protected static final String ENGINE_NAME = "js";

	// モデルスクリプト名称.
	protected static final String SCRIPT_NAME = "[model_api]";

	// モデル名のフッター.
	protected static final String MODEL_NAME_FOODER = "Model";

	// カスタムモデル名.
	protected static final String MODEL_CUSTOM = "Custom";

	// モデルが格納されたディレクトリ.
	private static final String READ_DIR = baseDir();

	// モデルスクリプト更新判別間隔(30秒)
	private static final long CHECK_TIME = (30 * 1000L);

	// 最終ソース更新判別時間.
	private final AtomicLONG beforeTime = new AtomicLONG(-1L);

	// 現在使用しているモデルソース.
	private final AtomicOBJECT<String> modelCode =
		new AtomicOBJECT<String>();

	// 現在のモデルソース、実行をするベーススクリプト.
	private final AtomicOBJECT<SrcScript> srcScript =
		new AtomicOBJECT<SrcScript>();

	// パッケージID.
	private final AtomicINT packageId = new AtomicINT(-1);

	// スクリプト更新要求フラグ.
	private final AtomicBOOL reloadFlag = new AtomicBOOL(false);

	/**
	 * コンストラクタ.
	 */
	public ModelApiManager() throws Exception {
		// Loads only when a "DBMS_POOL" global value exists; otherwise the fields keep their
		// initial values until a later useScript or reload.
		try {
			if(GlobalManager.getValue("DBMS_POOL") != null) {
				loadScript();
			}
		} catch(Exception e) {
			LOG.error("## [modelApi] loadScriptError", e);
			throw e;
		}
	}

	@Override
	protected void finalize() throws Exception {
		clear();
	}

	/**
	 * Appends FileUtil.FILE_SPACE to the resolved path of "model/" and gives null if resolving
	 * throws.
	 */
	private static final String baseDir() {
		try {
			return FileUtil.getFullPath("model/") + FileUtil.FILE_SPACE;
		} catch(Exception e) {
			return null;
		}
	}

	/**
	 * クリア処理.
	 *
	 */
	protected void clear() {
		beforeTime.set(-1L);
		modelCode.set(null);
		srcScript.set(null);
		packageId.set(-1);
		reloadFlag.set(false);
	}

	/**
	 * スクリプト更新.
	 *
	 * @throws Exception
	 */
	public void reload()
		throws Exception {
		loadScript();
	}

	/**
	 * スクリプトを使用.
	 *
	 * @throws Exception
	 */
	public void useScript() throws Exception {
		// Marks that this call has already compared the code string and found it equal, so the
		// interval check below can skip a second directory read.
		boolean reloadCheck = false;
		long time = System.currentTimeMillis();
		try {
			if(reloadFlag.get()) {
				reloadCheck = true;
				reloadFlag.set(false);
				String md = modelCode.get();
				// A null stored code means nothing is loaded yet or no models were found, so it
				// always reloads.
				if(md == null ||
					md.equals(createModelMonitor()) == false) {
					loadScript();
					return;
				}
			}
			if(GlobalManager.getValue("DBMS_POOL") != null) {
				int pid = packageId.get();
				// 既にロード済みのスクリプトが別のパッケージだったら再読み込み.
				if(pid != -1 && pid != JsDef.getDefaultPackageId()) {
					loadScript();
					return;
				}

				// beforeTime starts at -1, so the first check is always due; if it was set at 1000
				// ms, the next check runs at 31000 ms or later.
				if((beforeTime.get() + CHECK_TIME) <= time) {
					String md = modelCode.get();
					// An unchanged code only moves the timestamp forward, postponing the next
					// comparison by 30 seconds; a null code (no models) leads to a loadScript call
					// on every expired interval.
					if(reloadCheck || (md != null && md.equals(createModelMonitor()))) {
						beforeTime.set(System.currentTimeMillis());
					} else {
						loadScript();
					}
				}
			}
		} catch(Exception e) {
			throw e;
		}
	}

	/**
	 * sourceスクリプト情報を取得.
	 *
	 * @return
	 *			{@link SrcScript}が返されます.
	 */
	public SrcScript getSrcScript() {
		return srcScript.get();
	}

	/**
	 * キャッシュされているスクリプト名の場合は、trueを設定.
	 *
	 * @param path
	 *			対象のパス情報を設定します.
	 * @return
	 */
	public boolean isCache(String path) {
		// Only the exact name "[model_api]" after trimming matches, which is the name loadScript
		// gives the compiled script.
		if(path != null && (path = path.trim()).length() > 0 &&
			path.equals(SCRIPT_NAME)) {
			return true;
		}
		return false;
	}

	/**
	 * 最新情報の読み込みフラグ設定.
	 *
	 * @param reloadFlag
	 *			trueの場合、次の[useScript]関数処理時に読み込み処理を行います.
	 */
	public void setReloadFlag(boolean reloadFlag) {
		this.reloadFlag.set(reloadFlag);
	}

	/**
	 * ベースディレクトリを取得.
	 *
	 * @return
	 *			現在のベースディレクトリが返されます.
	 * 			[サーバーパス/]で返されます.
	 * 			ex.) model/
	 */
	public String getDirectory() {
		// Returns the relative literal, not the resolved READ_DIR.
		return "model/";
	}

	/**
	 * 初期スクリプトのインストール.
	 *
	 * @throws Exception
	 */
	private synchronized void loadScript()
		throws Exception {

		// Counts the files accepted as models; zero at the end means the cleared "no models"
		// state.
		int cnt = 0;
		// Snapshot restored by the catch block if loading fails.
		String beforeManagerCode = modelCode.get();
		int beforePackageId = packageId.get();
		long beforeBeforeTime = beforeTime.get();

		try {
			// DAOファクトリーを廃棄.
			DaoFactory daoFactory = getDaoFactory();
			if(daoFactory != null) {
				daoFactory.clear();
			}

			// 読み込むモデルスクリプト情報を取得.
			String[] models = ScriptDef.getUseScript(READ_DIR);

			if(models != null && models.length > 0) {
				int startPos = 0;

				StringBuilder buf = new StringBuilder();
				{
					// pushDefaultPackage writes into buf and reports a line number through
					// outLine; startPos then follows the current line of the generated script so
					// that each SrcScriptList maps a line range back to its file.
					int[] outLine = new int[1];
					// 現在フォルダにあるmodelのコードを読み込み.
					modelCode.set(ScriptDef.getScriptManagerCode(models, READ_DIR));
					// スクリプトのパッケージ情報を取得.
					packageId.set(JsDef.pushDefaultPackage(outLine, buf));
					// 最終更新時間を設定.
					beforeTime.set(System.currentTimeMillis());
					// 開始結果位置を取得.
					startPos = outLine[0];
					outLine = null;
				}

				int len = models.length;
				// SrcScriptを更新.
				if(srcScript.get() == null) {
					srcScript.set(new SrcScript());
				} else {
					srcScript.get().clear();
				}

				buf.append("\nvar Models = {};\n");
				// The appended text holds two newlines, so it moves two lines forward.
				startPos += 2;

				for(int i = 0; i < len; i ++) {
					// 拡張子[.ms]を外す.
					if(models[i].endsWith(".ms")) {
						models[i] = models[i].substring(0, models[i].length() - ".ms".length());
					}
					// Example: "UserModel.ms" becomes "UserModel", is accepted, and gives model
					// name "User"; "UserCustom" is skipped here because putModel loads it together
					// with its model.
					if(models[i].endsWith(MODEL_CUSTOM) == false &&
						models[i].endsWith(MODEL_NAME_FOODER) == true){
						// モデルファイルを判別してカウントアップ.
						cnt++;
						String modelName = models[i].substring(0, models[i].length() - MODEL_NAME_FOODER.length());
						if(LOG.isDebugEnabled()) {
							LOG.debug(">read[model] - " + modelName);
						}
						startPos = putModel(modelName, buf, srcScript.get(), startPos);
					}
				}
				String script = buf.toString();
				buf = null;

				// srcスクリプト解析.
				srcScript.get().create(script);

				// 外部バインディングを取得.
				Bindings bindings = ExternalBindings.getInstance();
				// DummyBaseModel is bound under the base-model key only while this script is
				// evaluated; the bindings are cleared after the eval.
				bindings.put("_$script$base_model", new DummyBaseModel());

				ScriptEngine engine = ApiManager.getInstance().getScriptEngine();
				// Errors are reported under "[model_api]", the name that isCache recognises.
				ApiManager.setScriptName(SCRIPT_NAME);

				// コンパイル処理.
				CompiledScript cs = ((Compilable)engine).compile(script);
				// スクリプトを実行します.
				cs.eval(bindings);
				cs = null;

				// ローカルに設定された情報を取得.
				Map<String, Object> modelManager =
					ApiManager.getLocal();
				// バインディングを破棄.
				bindings.clear();
				// ApiManagerにカスタムModelMapを設定.
				ApiManager.getInstance().setModelMap(modelManager);

				if(LOG.isDebugEnabled()) {
					LOG.debug("** model-cacheを読み込み");
				}
			}
			// With no models, the model map is removed, but the timestamp is still set so the
			// 30-second timer starts again.
			if(cnt <= 0) {
				// モデルスクリプトが見つからなかった.
				// 使用スクリプトコードの読み込み情報を破棄.
				modelCode.set(null);
				packageId.set(-1);
				// ApiManagerにカスタムModelMapの破棄.
				ApiManager.getInstance().setModelMap(null);
				// 最終更新時間を設定.
				beforeTime.set(System.currentTimeMillis());
			}
			reloadFlag.set(false);
		} catch(Exception e) {
			// Puts back the earlier values so that the useScript checks compare against the last
			// successful load.
			modelCode.set(beforeManagerCode);
			packageId.set(beforePackageId);
			beforeTime.set(beforeBeforeTime);
			throw e;
		} finally {
			// ローカルを破棄.
			ApiManager.removeLocal();
		}
	}

	/**
	 * モデルの監視を行います.
	 *
	 * @return
	 *			現在フォルダにあるmodelのコードが返されます.
	 * @throws Exception
	 */
	private String createModelMonitor()
		throws Exception {

		if(LOG.isDebugEnabled()) {
			LOG.debug("## read ModelCode");
		}

		// 読み込むモデルスクリプト情報を取得.
		String[] models = ScriptDef.getUseScript(READ_DIR);

		// 現在フォルダにあるmodelのコードを取得.
		return ScriptDef.getScriptManagerCode(models, READ_DIR);
	}

	/**
	 *
	 * model情報をセットします.
	 *
	 * @param model
	 * @param buf
	 * @throws Exception
	 */
	private int putModel(String model, StringBuilder buf, SrcScript srcScript, int startPos)
		throws Exception {
		// The two blank lines, the comment line, the var line and the Models line add five
		// newlines, which matches the startPos += 5 below.
		buf.append("\n\n");
		buf.append("/** modelName << ").append(model).append(MODEL_NAME_FOODER)
			.append(".ms").append(" >> **/\n");

		buf.append("var ").append(model).append(" = baseModel(\"")
			.append(model).append("\");\n");

		buf.append("Models[\"").append(model).append("\"] = ").append(model).append(";\n");
		startPos += 5;

		// モデルスクリプトを書き込む.
		String modelScript = FileUtil.getFileByString(READ_DIR + "/" +
			model + MODEL_NAME_FOODER + ".ms", "UTF8");
		if(modelScript != null) {
			if((modelScript = modelScript.trim()).length() > 0) {
				// The range starts at startPos with targetSize lines, and one more line is added
				// for the trailing newline; example: startPos 10 with 20 lines gives a range of
				// 10..29, and the next start is 31.
				int targetSize = SrcScript.getScriptList(modelScript);
				SrcScriptList srcLst = new SrcScriptList(model, startPos, targetSize);
				this.srcScript.get().setSrcScriptList(srcLst);
				buf.append(modelScript).append("\n");
				startPos = (startPos + targetSize + 1);
			}
		}
		modelScript = null;

		// カスタムスクリプトが存在すれば、読み込む.
		String customName = model + MODEL_CUSTOM + ".ms";
		String custom = READ_DIR + "/" + customName;
		// The custom file is included only if it exists and is non-empty after trimming, and its
		// range is named after the custom file rather than the model.
		if(FileUtil.isFileExists(custom)) {
			modelScript = FileUtil.getFileByString(custom, "UTF8");
			if(modelScript != null) {
				if((modelScript = modelScript.trim()).length() > 0) {
					buf.append("/** modelName(").append(MODEL_CUSTOM).append(") << ")
						.append(customName).append(" >> **/\n");
					// Accounts for the custom header line written just above.
					startPos ++;

					int targetSize = SrcScript.getScriptList(modelScript);
					SrcScriptList srcLst = new SrcScriptList(customName, startPos, targetSize);
					this.srcScript.get().setSrcScriptList(srcLst);
					buf.append(modelScript).append("\n");
					startPos = (startPos + targetSize + 1);
				}
			}
		}
		return startPos;
	}

	/**
	 * DAOファクトリーを取得します.
	 *
	 * @return
	 */
	private DaoFactory getDaoFactory() {
		// Cleared at the start of each loadScript, before the model scripts are read.
		return (DaoFactory)GlobalManager.getInstance().get("DAO_FACTORY");
	}
}
