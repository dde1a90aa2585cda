// マスターキャッシュ(MasterCache, 5分間アクセスが無いと破棄)と共有メモリ(プロセス共通のMap).
var masterCache = _$cachedb$params;
var sharedMemory = _$shared$params;
