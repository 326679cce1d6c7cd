/*
 * Sends logged request actions to the log server in the background: each LogTask runs on a shared
 * pool of five threads, POSTs one form-encoded record and resubmits itself when the server does
 * not confirm. A confirmed send compares the server's actions version with CLIENT_VERSION and
 * reloads the action set through LogFilter.initLogActions when they differ. Tasks read the server
 * URL and client code from LogFilter's statics, so the filter must be initialised before any task
 * runs.
 */
package com.cylalix.log.client.util;

import com.cylalix.log.client.filter.LogFilter;
import com.cylalix.log.common.LogConstant;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class LogClientUtil {

	private static final ExecutorService pool = Executors.newFixedThreadPool(5);

	private static final Log log = LogFactory.getLog(LogClientUtil.class);

	public static String CLIENT_VERSION = "";

	public static class LogTask implements Runnable {

		private String action;

		private Map<String, String[]> params;

		private String sessionId;

		private String addTime;

		private String ip;

		/**
		 * Counts resubmissions; it stops at 3, giving at most four attempts.
		 */
		private int times = 0;

		@Override
		public String toString() {
			return "LogTask [action=" + action + ", params=" + params
					+ ", sessionId=" + sessionId + ", addTime=" + addTime
					+ ", ip=" + ip + ", times=" + times + "]";
		}

		public LogTask(String action, Map<String, String[]> params,
				String sessionId, String ip) {
			super();
			this.action = action;
			this.params = params;
			this.sessionId = sessionId;
			this.ip = ip;
			// The formatter is a shared SimpleDateFormat, which is not thread-safe, so calls lock
			// on it; the time is taken here, so retries keep the original request time.
			synchronized (LogConstant.dateFormat) {
				this.addTime = LogConstant.dateFormat.format(new Date());
			}
			log.debug("add a log task");
		}

		@Override
		public void run() {
			log.debug("log task run.");
			String status = "";
			String serverVersion = "";
			HttpURLConnection connection = null;
			try {
				URL url = new URL(LogFilter.getLogServerAddLog());
				connection = (HttpURLConnection) url.openConnection();
				connection.setRequestMethod("POST");
				connection.setDoOutput(true);
				connection.setDoInput(true);
				connection.setRequestProperty("Accept", "text/html");
				connection.setRequestProperty("Content-Type",
						"application/x-www-form-urlencoded");
				connection.setRequestProperty("User-Agent",
						"Mozilla/5.0 (Windows NT 5.1)");
				connection.connect();
				Map<String, String> map = new HashMap<String, String>();
				map.put(LogConstant.PARAM_NAME_ACTION, action);
				map.put(LogConstant.PARAM_NAME_CLIENT,
						LogFilter.getClientCode());
				map.put(LogConstant.PARAM_NAME_OPT_SESSIONID, sessionId);
				map.put(LogConstant.PARAM_NAME_OPT_USER_IP, ip);
				map.put(LogConstant.PARAM_NAME_OPT_TIME, addTime);

				StringBuilder builder = new StringBuilder();
				for (Map.Entry<String, String> tmp : map.entrySet()) {
					// The fixed fields go first in HashMap order, and a null value is sent as the
					// text "null".
					builder.append(tmp.getKey()).append("=")
							.append(URLEncoder.encode(String.valueOf(tmp.getValue()), LogConstant.CHAR_SET)).append("&");
				}
				// Each value of a multi-valued parameter becomes its own pair, e.g. x=[1,2] adds
				// x=1&x=2.
				for (Map.Entry<String, String[]> tmp : params.entrySet()) {
					for (String v : tmp.getValue()) {
						builder.append(URLEncoder.encode(String.valueOf(tmp.getKey()), LogConstant.CHAR_SET)).append("=")
								.append(URLEncoder.encode(String.valueOf(v), LogConstant.CHAR_SET)).append("&");
					}
				}
				// Drops the trailing ampersand; the five fixed pairs mean the builder is never
				// empty here.
				builder.deleteCharAt(builder.length() - 1);
				OutputStream ops = connection.getOutputStream();
				ops.write(builder.toString().getBytes(LogConstant.CHAR_SET));
				ops.flush();
				ops.close();
				status = connection.getHeaderField(LogConstant.HEADER_RESPONSE);
				serverVersion = connection
						.getHeaderField(LogConstant.ACTIONS_VERSION);
			} catch (Exception e) {
				log.error("log task fail，" + this, e);
			} finally {
				// status stays empty after an exception, so failures and replies other than "0"
				// both count as unsent; a retry is resubmitted at once with no delay.
				if (!LogConstant.SEND_SUCCESS.equals(status)) {
					// 未发送成功
					if (times < 3) {
						times++;
						submitTask(this);
					}
				} else {
					// The reload runs synchronously on this pool thread.
					if (!LogClientUtil.CLIENT_VERSION.equals(serverVersion)) {
						// 客户端版本不同，重新读取规则
						LogFilter.initLogActions();
					}
				}
				if (connection != null) {
					connection.disconnect();
				}
			}
		}
	}

	public static void submitTask(LogTask task) {
		pool.submit(task);
	}

}
