package com.cylalix.log.client.filter;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileWriter;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class StLogFilterTest extends LogTestSupport {

	@Test
	public void logsActionsOfLogServerUtilSettings() throws Exception {
		File file = File.createTempFile("log-actions", ".properties");
		file.deleteOnExit();
		FileWriter writer = new FileWriter(file);
		writer.write("demo=/delete.do\n");
		writer.close();
		System.setProperty("log.actions.file", file.getPath());
		startApp(new StLogFilter(), startLogServer(0));
		post("/delete.do", "name=x");
		assertEquals("/delete.do", logs.poll(5, TimeUnit.SECONDS).get("clientAction"));
	}
}
