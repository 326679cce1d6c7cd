/*
 * Standalone variant of LogFilter that fills the action set for clientCode directly from
 * LogServerUtil instead of fetching it over HTTP.
 */
package com.cylalix.log.client.filter;

import com.cylalix.log.server.util.LogServerUtil;

/***********************************************
 * 
 * 单机过滤器，直接通过 LogServerUtil 读取动作配置
 * 
 ***********************************************/
public class StLogFilter extends LogFilter {

	@Override
	protected void initCache() {
		actions = LogServerUtil.getClientActions(clientCode);
	}

}
