/*
 * Sends an error response for a request. It builds a fresh response with the given status and the
 * request's keep-alive settings, then adds any extra headers. The body comes from the globally
 * registered error page manager when that has a page for the status, and otherwise from a
 * generated HTML page. The body is written as UTF-8 and the response is closed.
 */
package org.seltanex.comet.httpd.engine;

import java.io.OutputStream;

import org.seltanex.comet.httpd.HttpdErrorDef;
import org.seltanex.comet.httpd.HttpdHeaders;
import org.seltanex.comet.httpd.HttpdRequest;
import org.seltanex.comet.httpd.HttpdResponse;
import org.seltanex.comet.httpd.engine.errors.HttpdErrorPageManager;
import org.seltanex.manager.GlobalManager;

/**
 * エラー出力.
 */
public class WriteError {

	/**
	 * コンストラクタ.
	 */
	private WriteError() {}

	/**
	 * エラー内容を出力.
	 * エラーページ(ERROR_PAGE_MANAGER)が存在する場合はその内容、
	 * 存在しない場合はステータスとメッセージのページを返します.
	 *
	 * @param request
	 *            リクエストを設定します.
	 * @param response
	 *            レスポンスを設定します.
	 * @param header
	 *            追加ヘッダを設定します[nullの場合なし].
	 * @param state
	 *            HTTPステータスを設定します.
	 * @param message
	 *            メッセージを設定します[nullの場合なし].
	 * @throws Exception
	 */
	public static final void output(HttpdRequest request, HttpdResponse response,
		HttpdHeaders header, int state, String message) throws Exception {
		// The passed response is used only to call create; the status, headers and body all go to
		// the returned response.
		HttpdResponse res = response.create(request, request.getUrlPath(), state,
			request.getKeepAliveTimeout(), request.getKeepAliveCount());
		res.getHeader().add(header);
		String body = null;
		HttpdErrorPageManager errors = (HttpdErrorPageManager) GlobalManager
			.getValue("ERROR_PAGE_MANAGER");
		if (errors != null) {
			body = errors.getErrorPage(state);
		}
		// The fallback page puts the status number, followed by HttpdErrorDef's text for it, in
		// both title and heading. A null message adds nothing after the heading.
		if (body == null) {
			String title = state + " " + HttpdErrorDef.convertErrorMessage(state);
			body = new StringBuilder("<html><head><title>").append(title)
				.append("</title></head><body><h1>").append(title).append("</h1>")
				.append((message == null) ? "" : message)
				.append("</body></html>").toString();
		}
		OutputStream out = res.getOutput();
		out.write(body.getBytes("UTF8"));
		// Writing alone may leave bytes buffered, so this flushes and closes the response.
		res.flushAndClose();
	}
}
