// コメットAPI: Triggerスクリプトの終わりで呼ばれ、同じグループ(groupId)の待機中Cometを起こす.
function _$function$callTriggerAccessMethod() {
	var m = Packages.org.seltanex.manager.GlobalManager.getValue("COMET_MANAGER");
	if (m != null) {
		m.trigger(_$script$query.get("groupId"));
	}
}
