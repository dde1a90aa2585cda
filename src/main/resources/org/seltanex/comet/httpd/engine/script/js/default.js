// 基本API: 終了(_exit), 出力(print等), レスポンス出力(setContentType, httpPrint, httpPrintln).

// スクリプトを終了. v はスクリプトの結果(EndScript.getEndByResult)になる.
function _exit(v) {
	_$script$exit$result = (v === undefined) ? null : v;
	_$script$exit$flag = true;
	throw "_$script$exit$end";
}

// catch節の先頭で呼ばれ、_exit 済みなら終了を続ける.
function _isExitTo() {
	if (typeof _$script$exit$flag != "undefined" && _$script$exit$flag == true) {
		throw "_$script$exit$end";
	}
}

// 文字列化.
function _$toString(v) {
	return (v === undefined) ? "undefined" : (v === null) ? "null" :
		(typeof v == "object" && !(v instanceof java.lang.Object) && !(v instanceof java.lang.Class)) ? JSON.stringify(v) : String(v);
}

// ページ(レスポンス)があればページへ、無ければ標準出力へ出力.
function _$output(v, ln) {
	var s = _$toString(v) + (ln ? "\n" : "");
	if (typeof _$script$response != "undefined" && _$script$response != null) {
		_$script$response.getPrint().print(s);
	} else {
		java.lang.System.out.print(s);
		java.lang.System.out.flush();
	}
}

function print(v) { _$output(v, false); }
function println(v) { _$output(v === undefined ? "" : v, true); }
function p(v) { _$output(v, true); }
function puts(v) { _$output(v, true); }
function alert(v) { _$output(v, true); }

// Content-Typeを設定.
function setContentType(type) {
	if (typeof _$script$response != "undefined" && _$script$response != null) {
		_$script$response.getHeader().setHeader("Content-Type", String(type));
	}
}

// ページへ出力.
function httpPrint(v) {
	_$script$response.getPrint().print(_$toString(v));
}

// ページへ改行付きで出力.
function httpPrintln(v) {
	_$script$response.getPrint().print(_$toString(v === undefined ? "" : v) + "\n");
}
