package com.cylalix.log.client.filter;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.cylalix.log.client.util.LogClientUtil;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;

public class LogFilterTest extends LogTestSupport {

	@Before
	public void setUp() throws Exception {
		startApp(new LogFilter(), startLogServer(0));
	}

	@Test
	public void logsListedPathWithItsParameters() throws Exception {
		assertEquals(200, post("/other.do", "name=y"));
		assertEquals(200, post("/save.do", "name=x&title=%E4%B8%AD%E6%96%87"));
		Map<String, String> log = logs.poll(5, SECONDS);
		assertEquals("/save.do", log.get("clientAction"));
		assertEquals("demo", log.get("clientCode"));
		assertEquals("127.0.0.1", log.get("optUserIP"));
		assertNotNull(log.get("optTime"));
		assertEquals("x", log.get("name"));
		assertEquals("\u4e2d\u6587", log.get("title"));
		assertNull(logs.poll(500, MILLISECONDS));
	}

	@Test
	public void retriesThreeTimesWithoutSendStatus() throws Exception {
		status = null;
		post("/save.do", "name=x");
		for (int i = 0; i < 4; i++) {
			assertNotNull(logs.poll(5, SECONDS));
		}
		assertNull(logs.poll(1, SECONDS));
	}

	@Test
	public void readsActionsAgainWhenVersionChanges() throws Exception {
		actions = "/save.do-/new.do";
		version = "2";
		post("/save.do", "name=x");
		assertNotNull(logs.poll(5, SECONDS));
		for (int i = 0; i < 50 && !"2".equals(LogClientUtil.CLIENT_VERSION); i++) {
			Thread.sleep(100);
		}
		post("/new.do", "name=x");
		assertEquals("/new.do", logs.poll(5, SECONDS).get("clientAction"));
	}
}
