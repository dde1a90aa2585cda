// モデルAPI: baseModel(name) は model/<Name>Model.ms のモデルを作る. DBは DAO_FACTORY の Dao で使用.

// JSのDateはjava.util.Dateに変換(DaoUtilはjava.util.Dateのみ日付として扱う).
function _$toJava(v) {
	return (v instanceof Date) ? new java.util.Date(v.getTime()) : v;
}

// JSの配列をjava.util.ArrayListに変換.
function _$toList(a) {
	var ret = new java.util.ArrayList();
	if (a != null) {
		for (var i = 0; i < a.length; i++) {
			ret.add(_$toJava(a[i]));
		}
	}
	return ret;
}

// JSのオブジェクトをjava.util.HashMapに変換.
function _$toMap(o) {
	var ret = new java.util.HashMap();
	for (var k in o) {
		if (typeof o[k] != "function") {
			ret.put(k, _$toJava(o[k]));
		}
	}
	return ret;
}

// java.util.MapをJSのオブジェクト(retの指定が無い場合は新規)に変換.
function _$toObject(m, ret) {
	ret = ret || {};
	var it = m.keySet().iterator();
	while (it.hasNext()) {
		var k = it.next();
		ret[k] = m.get(k);
	}
	return ret;
}

// java.util.Listの各MapをJSのオブジェクトの配列に変換.
function _$toArray(l) {
	var ret = [];
	for (var i = 0; l != null && i < l.size(); i++) {
		ret.push(_$toObject(l.get(i)));
	}
	return ret;
}

// モデルを作成.
function baseModel(name) {
	var dao = function() {
		var record = _$script$base_model.getRecord();
		return [Packages.org.seltanex.manager.GlobalManager.getValue("DAO_FACTORY").getDao(record, name), record];
	};
	return {
		// 保存. 採番されたidなどはdataに反映される. 楽観ロック競合の場合はfalse.
		save: function(data) {
			var d = dao();
			var m = _$toMap(data);
			var ret = d[0].save(d[1], m);
			_$toObject(m, data);
			return ret;
		},
		// 検索.
		find: function(where, params) {
			var d = dao();
			return _$toArray(d[0].find(d[1], null, null, where || null, _$toList(params)));
		},
		// 先頭1件. 無い場合はnull.
		first: function(where, params) {
			var d = dao();
			var ret = _$toArray(d[0].first(d[1], null, null, where || null, _$toList(params)));
			return ret.length > 0 ? ret[0] : null;
		},
		// 件数.
		count: function(where, params) {
			var d = dao();
			return d[0].count(d[1], where || null, _$toList(params));
		},
		// 更新.
		update: function(where, params) {
			var d = dao();
			d[0].update(d[1], where, _$toList(params));
		},
		// 削除.
		remove: function(where, params) {
			var d = dao();
			d[0].remove(d[1], null, where, _$toList(params));
		}
	};
}
