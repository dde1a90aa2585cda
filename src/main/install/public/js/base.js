// セッションID: ${_seltanex-session}
var SELTANEX_SESSION = "${_seltanex-session}";
