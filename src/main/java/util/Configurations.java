package util;

import com.typesafe.config.ConfigFactory;

public class Configurations {

	// the application's configuration: application.conf on the classpath, overridden by system properties
	public static String getString(String path) {
		// Throws ConfigException.Missing when the path is absent; never returns null.
		return ConfigFactory.load().getString(path);
	}
}
