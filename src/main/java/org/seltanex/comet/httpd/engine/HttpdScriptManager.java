/*
 * Hands application requests to ScriptManager with the application directory, and answers
 * existence, readability, directory and timestamp queries for script paths. Paths are first
 * normalized by ScriptManager.trimScriptPath. Names ending in .mttml are answered by
 * TemplateScript. Other names are checked as files under application/ in a fixed order: name.ms,
 * nameController.ms, then name.mhtml.
 */
package org.seltanex.comet.httpd.engine;

import org.seltanex.comet.httpd.HttpdExecutionManager;
import org.seltanex.comet.httpd.HttpdRequest;
import org.seltanex.comet.httpd.HttpdResponse;
import org.seltanex.comet.httpd.engine.script.ScriptDef;
import org.seltanex.comet.httpd.engine.script.scripts.ScriptManager;
import org.seltanex.comet.httpd.engine.script.scripts.TemplateScript;
import org.seltanex.util.FileUtil;

/**
 * スクリプト管理.
 *
 */
class HttpdScriptManager implements HttpdExecutionManager {
	
	// アプリケーションディレクトリ.
	private String appDirectory = null;
	
	/**
	 * コンストラクタ.
	 */
	private HttpdScriptManager() {
	}
	
	/**
	 * コンストラクタ.
	 * 
	 * @param currentDirectory
	 * @throws Exception
	 */
	public HttpdScriptManager(final String currentDirectory) 
		throws Exception {
		appDirectory = ScriptDef.trimCurrentDirectory(currentDirectory) + "application/";
	}
	
	/**
	 * ファイナライズ.
	 */
	@Override
	protected void finalize() throws Exception {
		appDirectory = null;
	}
	
	/**
	 * パスの情報を取得.
	 * 
	 * @param request
	 * @param response
	 * @throws Exception
	 */
	public void get(final HttpdRequest request, 
		final HttpdResponse response) 
		throws Exception {
		ScriptManager.execution(request, response, appDirectory);
	}
	
	/**
	 * 更新日を取得.
	 * 
	 * @param path
	 * @return
	 */
	public long getFileTime(final String path) {
		long ret;
		// A null from trimScriptPath means the path is not a script path and is reported as -1.
		String name = ScriptManager.trimScriptPath(path);
		if(name == null) {
			return -1L;
		}
		if(name.endsWith(".mttml")) {
			try {
				ret = TemplateScript.getTime(name);
				if(ret != -1L) {
					return ret;
				}
			} catch(Exception e) {}
			return -1L;
		}
		
		// The name's first character is dropped before appending. For example, "/user" probes
		// application/user.ms, application/userController.ms and application/user.mhtml, and the
		// first time that is not -1 is returned.
		String fullPath = appDirectory + name.substring(1, name.length());
		if((ret = FileUtil.getLastTime(fullPath + ".ms")) != -1L) {
			return ret;
		}
		if((ret = FileUtil.getLastTime(fullPath + "Controller" + ".ms")) != -1L) {
			return ret;
		}
		if((ret = FileUtil.getLastTime(fullPath + ".mhtml")) != -1L) {
			return ret;
		}
		
		return -1L;
	}
	
	/**
	 * applicationディレクトリで対象のパスが存在するかチェック.
	 * 
	 * @param path
	 * @return
	 */
	public boolean isPath(final String path) {
		String name = ScriptManager.trimScriptPath(path);
		if(name == null) {
			return false;
		}
		// A template name counts only if TemplateScript recognizes it; a lookup exception counts
		// as absent.
		if(name.endsWith(".mttml")) {
			try {
				if(TemplateScript.isTemplate(name)) {
					return true;
				}
			} catch(Exception e) {}
			return false;
		}
		String fullPath = appDirectory + name.substring(1, name.length());
		if(FileUtil.isFileExists(fullPath + ".ms")) {
			return true;
		}
		if(FileUtil.isFileExists(fullPath + "Controller" + ".ms")) {
			return true;
		}
		if(FileUtil.isFileExists(fullPath + ".mhtml")) {
			return true;
		}
		return false;
	}
	
	/**
	 * 対象のパスがディレクトリかチェック.
	 * 
	 * @param path
	 * @return
	 */
	public boolean isDirectory(String path) {
		// A plain directory test under application/ with the leading "/" stripped; no script name
		// resolution is applied.
		if(path.startsWith("/")) {
			path = path.substring(1, path.length());
		}
		path = appDirectory + path;
		if(FileUtil.isDirExists(path)) {
			return true;
		}
		return false;
	}
	
	/**
	 * 読み込み権限があるかチェック.
	 * 
	 * @param path
	 * @return
	 */
	public boolean isRead(final String path) {
		String name = ScriptManager.trimScriptPath(path);
		if(name == null) {
			return false;
		}
		if(name.endsWith(".mttml")) {
			try {
				if(TemplateScript.isTemplate(name)) {
					return true;
				}
			} catch(Exception e) {}
			return false;
		}
		
		String fullPath = appDirectory + name.substring(1, name.length());
		// Uses the same probe order as isPath; one readable candidate is enough.
		if(FileUtil.isRead(fullPath + ".ms")) {
			return true;
		}
		if(FileUtil.isRead(fullPath + "Controller" + ".ms")) {
			return true;
		}
		if(FileUtil.isRead(fullPath + ".mhtml")) {
			return true;
		}
		return false;
	}
	
}
