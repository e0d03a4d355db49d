// Stand-in for the maker's general-purpose library: configures logging (log4j 2, which also
// serves the log4j 1 API) from a log4j 2 configuration file.
package com.lanbelor.generalpurpose.stl;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.apache.logging.log4j.core.config.Configurator;

public class Log4jUtils {

	public static void configureFile(File file) throws IOException {
		if (!file.canRead())
			throw new FileNotFoundException("unable to read log4j configuration " + file.getAbsolutePath());
		Configurator.reconfigure(file.toURI());
	}
}
