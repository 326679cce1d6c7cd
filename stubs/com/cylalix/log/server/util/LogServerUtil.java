/*
 * Stand-in for the log server's own LogServerUtil, which is another program
 * of this product: reads each client's actions from a properties file,
 * stubs/log-actions.properties or the file named by -Dlog.actions.file.
 */
package com.cylalix.log.server.util;

import com.cylalix.log.common.LogConstant;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

public class LogServerUtil {

	private static File getActionsFile() {
		return new File(System.getProperty("log.actions.file",
				"stubs/log-actions.properties"));
	}

	public static Set<String> getClientActions(String clientCode) {
		Properties props = new Properties();
		try (InputStream in = new FileInputStream(getActionsFile())) {
			props.load(in);
		} catch (IOException e) {
			throw new IllegalStateException("cannot read log actions", e);
		}
		String value = props.getProperty(clientCode);
		if (value == null || value.isEmpty()) {
			return new HashSet<String>();
		}
		return new HashSet<String>(Arrays.asList(value
				.split(LogConstant.ACTION_SPLIT_CHAR)));
	}

	/** The actions' version: the settings file's last-modified time. */
	public static String getActionsVersion() {
		return String.valueOf(getActionsFile().lastModified());
	}
}
