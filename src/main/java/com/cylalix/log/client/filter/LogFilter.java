/*
 * Servlet filter that picks out requests whose servlet path is in a server-supplied action set and
 * hands each one, with its parameters, session id and client address, to LogClientUtil for
 * background posting; every request then continues down the chain. init must run first, because it
 * fills the static clientCode and server URLs that LogClientUtil's tasks read, and then loads the
 * action set. The static state is shared by all filter instances, and task threads may replace the
 * action set later when the server reports a new actions version.
 */
package com.cylalix.log.client.filter;

import com.cylalix.log.client.util.LogClientUtil;
import com.cylalix.log.common.LogConstant;
import com.cylalix.log.common.LogUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class LogFilter implements Filter {

	/**
	 * An empty set means no request is logged; the set is only ever replaced whole, never added to
	 * in place.
	 */
	protected static Set<String> actions = new HashSet<String>();
	protected static String logServerAddLog = null;
	protected static String logServerGetAction = null;
	protected static String clientCode = null;
	protected static final Log log = LogFactory.getLog(LogFilter.class);

	public void destroy() {
	}

	public void doFilter(ServletRequest request, ServletResponse response,
			FilterChain chain) throws IOException, ServletException {
		HttpServletRequest httpRequest = (HttpServletRequest) request;
		if (!actions.isEmpty()) {
			String action = httpRequest.getServletPath();
			log.debug("action:" + action);
			if (actions.contains(action)) {
				// Must be set before the parameter map is first read, otherwise the parameters
				// have already been decoded with another charset.
				request.setCharacterEncoding("utf-8");
				Map<String, String[]> map = LogUtil.cloneMap(request
						.getParameterMap());
				LogClientUtil.LogTask task = new LogClientUtil.LogTask(action,
						map, getSessionId(httpRequest),
						httpRequest.getRemoteAddr());
				LogClientUtil.submitTask(task);
			}
		}
		chain.doFilter(request, response);
	}

	public void init(FilterConfig fConfig) throws ServletException {
		clientCode = fConfig.getInitParameter("clientCode");
		String logServer = fConfig.getInitParameter("logServer");
		logServerAddLog = logServer + "/addLog";
		logServerGetAction = logServer + "/actions?"
				+ LogConstant.PARAM_NAME_CLIENT + "=" + clientCode;
		initCache();
	}

	protected String getSessionId(HttpServletRequest request) {
		String sessionId = request.getParameter("sessionId");
		// getSession(true) creates a session even when the id comes from the request parameter;
		// the sessionId parameter wins over the session attribute, and null is returned when
		// neither is present.
		HttpSession session = request.getSession(true);
		if (sessionId == null) {
			sessionId = (String) session.getAttribute("sessionId");
		}
		return sessionId;
	}

	public static void initLogActions() {
		InputStream ins = null;
		HttpURLConnection connection = null;
		try {
			URL url = new URL(logServerGetAction);
			connection = (HttpURLConnection) url.openConnection();
			connection.setDoInput(true);
			connection.setRequestMethod("GET");
			connection.setConnectTimeout(3 * 1000);// 设置连接超时为3秒
			connection.connect();
			ins = connection.getInputStream();
			ByteArrayOutputStream data = new ByteArrayOutputStream();
			int d = 0;
			while ((d = ins.read()) != -1) {
				data.write(d);
			}
			String result = data.toString(LogConstant.CHAR_SET);
			log.info("从服务器读取到得日志配置:" + result);
			// Example: a response body "/a.do-/b.do" yields the set {"/a.do", "/b.do"}.
			String[] acts = result.split(LogConstant.ACTION_SPLIT_CHAR);
			Set<String> tmp = new HashSet<String>();
			for (String action : acts) {
				tmp.add(action);
			}
			// Assigned only after the whole response has been parsed, so a failed fetch keeps the
			// previous set.
			actions = tmp;
			// Kept so that each LogTask can compare it with the version header on a successful
			// send; it is null if the header is absent.
			LogClientUtil.CLIENT_VERSION = connection
					.getHeaderField(LogConstant.ACTIONS_VERSION);
		} catch (Exception e) {
			System.err.println("连接日志服务器失败！" + e.getMessage());
			log.error("连接日志服务器失败！", e);
		} finally {
			try {
				if (ins != null) {
					ins.close();
				}
				if (connection != null) {
					connection.disconnect();
				}
			} catch (IOException e) {
				log.error("读取服务器日志配置出错！", e);
			}
		}
	}

	protected void initCache() {
		initLogActions();
	}

	public static String getLogServerAddLog() {
		return logServerAddLog;
	}

	public static String getClientCode() {
		return clientCode;
	}

}
