package com.cylalix.log.client.filter;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import javax.servlet.DispatcherType;
import javax.servlet.Filter;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.After;

/** A log server that records the logs it gets, and a web app running a filter. */
public abstract class LogTestSupport {

	protected volatile String actions = "/save.do";
	protected volatile String version = "1";
	protected volatile String status = "0";
	protected final BlockingQueue<Map<String, String>> logs = new LinkedBlockingQueue<Map<String, String>>();
	protected Server logServer;
	protected Server app;

	protected String startLogServer(int port) throws Exception {
		logServer = start(port, new ServletContextHandler(), new HttpServlet() {
			protected void service(HttpServletRequest req,
					HttpServletResponse resp) throws IOException {
				resp.setHeader("actions_version", version);
				if (req.getRequestURI().endsWith("/actions")) {
					byte[] data = actions.getBytes("utf-8");
					resp.setContentLength(data.length);
					resp.flushBuffer();
					try {
						Thread.sleep(200); // the body comes after the headers
					} catch (InterruptedException e) {
					}
					resp.getOutputStream().write(data);
					return;
				}
				req.setCharacterEncoding("utf-8");
				Map<String, String> log = new HashMap<String, String>();
				for (String name : Collections.list(req.getParameterNames())) {
					log.put(name, req.getParameter(name));
				}
				logs.add(log);
				if (status != null) {
					resp.setHeader("send_status", status);
				}
			}
		});
		return logServer.getURI() + "log";
	}

	/** Runs the filter before a servlet that answers 200. */
	protected void startApp(Filter filter, String logServerUrl)
			throws Exception {
		ServletContextHandler context = new ServletContextHandler(
				ServletContextHandler.SESSIONS);
		FilterHolder holder = new FilterHolder(filter);
		holder.setInitParameter("clientCode", "demo");
		holder.setInitParameter("logServer", logServerUrl);
		context.addFilter(holder, "/*", EnumSet.of(DispatcherType.REQUEST));
		app = start(0, context, new HttpServlet() {
			protected void service(HttpServletRequest req,
					HttpServletResponse resp) {
			}
		});
	}

	private static Server start(int port, ServletContextHandler context,
			HttpServlet servlet) throws Exception {
		context.addServlet(new ServletHolder(servlet), "/");
		Server server = new Server(new InetSocketAddress("127.0.0.1", port));
		server.setHandler(context);
		server.start();
		return server;
	}

	protected int post(String path, String form) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) app.getURI()
				.resolve(path).toURL().openConnection();
		connection.setDoOutput(true);
		connection.setReadTimeout(5000);
		connection.getOutputStream().write(form.getBytes("utf-8"));
		return connection.getResponseCode();
	}

	@After
	public void stop() throws Exception {
		app.stop();
		logServer.stop();
	}
}
