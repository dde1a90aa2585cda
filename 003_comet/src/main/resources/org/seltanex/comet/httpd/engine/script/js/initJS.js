// 各スクリプトの先頭で実行される初期化: _exit の終了状態を消す.
_$script$exit$flag = false;
