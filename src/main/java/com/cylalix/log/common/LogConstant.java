/*
 * Names and values shared by the filter, the task and the server: form field names, response
 * headers, the success code, the action separator and the charset.
 */
package com.cylalix.log.common;

import java.text.SimpleDateFormat;

public class LogConstant {

	public final static String PARAM_NAME_ACTION = "clientAction";

	public final static String PARAM_NAME_CLIENT = "clientCode";

	public final static String PARAM_NAME_OPT_SESSIONID = "sessionId";

	public final static String PARAM_NAME_OPT_USER_IP = "optUserIP";

	public final static String PARAM_NAME_OPT_TIME = "optTime";

	public final static String HEADER_RESPONSE = "send_status";

	public final static String SEND_SUCCESS = "0";

	public final static String ACTION_SPLIT_CHAR = "-";

	public final static String CHAR_SET = "utf-8";

	/**
	 * One shared instance; SimpleDateFormat is not thread-safe, so callers lock on it.
	 */
	public final static SimpleDateFormat dateFormat = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm:ss");

	public final static String ACTIONS_VERSION = "actions_version";
}
