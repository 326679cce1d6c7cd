package com.cylalix.log.client.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.net.ServerSocket;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/** Its own JVM (reuseForks false), so LogFilter starts with no actions. */
public class LogFilterServerDownTest extends LogTestSupport {

	@Test
	public void servesRequestsAndSendsNothing() throws Exception {
		ServerSocket socket = new ServerSocket(0);
		int port = socket.getLocalPort();
		socket.close();
		startApp(new LogFilter(), "http://127.0.0.1:" + port + "/log");
		assertEquals(200, post("/save.do", "name=x"));
		startLogServer(port);
		assertEquals(200, post("/save.do", "name=x"));
		assertNull(logs.poll(1, TimeUnit.SECONDS));
	}
}
