package com.cylalix.log.common;

import java.util.HashMap;
import java.util.Map;

public class LogUtil {

	/**
	 * 复制请求参数，请求结束后仍可在日志线程中读取
	 */
	public static Map<String, String[]> cloneMap(Map<String, String[]> src) {
		Map<String, String[]> map = new HashMap<String, String[]>();
		for (Map.Entry<String, String[]> tmp : src.entrySet()) {
			map.put(tmp.getKey(), tmp.getValue().clone());
		}
		return map;
	}
}
