/*
 * Checks that each release-info class's main, run with "-t", prints its project name and release
 * values. mainText swaps System.out for an in-memory stream around a reflective call to main and
 * restores the old stream in finally, so a throwing main still leaves the console in place for
 * later tests.
 */
package com.lanbelor.releaseinfo;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class ReleaseInfoMainTest {

	/**
	 * Runs the main with -t and returns what it printed.
	 */
	static String mainText(Class<?> c) throws Exception {
		PrintStream old = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true));
		try {
			// The cast to Object passes the array as main's single argument instead of spreading
			// it as varargs; the target is null because main is static.
			c.getMethod("main", String[].class).invoke(null, (Object) new String[] { "-t" });
		} finally {
			System.setOut(old);
		}
		return out.toString();
	}

	@Test
	public void everyPartPrintsItsReleaseValues() throws Exception {
		String text = mainText(com.lanbelor.releaseinfo.stlsyslog.AppReleaseInfo.class);
		assertTrue(text, text.contains("Project: STLSysLog\n"));
		assertTrue(text, text.contains("BuildNumber: 3128\n"));
		assertTrue(text, text.contains("Version: TRUNK-SNAPSHOT\n"));
		text = mainText(com.lanbelor.releaseinfo.stllucenecore.AppReleaseInfo.class);
		assertTrue(text, text.contains("Project: VelleRioCore\n"));
		text = mainText(vellerio.AppReleaseInfo.class);
		assertTrue(text, text.contains("Project: VelleRio\n") && text.contains("BuildRevision: norevision\n"));
		assertTrue(mainText(com.lanbelor.releaseinfo.stllucenequeryclient.AppReleaseInfo.class).contains("Project: VelleRioQueryClient\n"));
		assertTrue(mainText(com.lanbelor.releaseinfo.quaretec.AppReleaseInfo.class).contains("Project: QUARETEC\n"));
		// Two classes in different packages are each expected to print the QUARETEC project line.
		assertTrue(mainText(quaretec.AppReleaseInfo.class).contains("Project: QUARETEC\n"));
		assertTrue(mainText(com.lanbelor.releaseinfo.stllucenequery.AppReleaseInfo.class).contains("Project: VelleRioQuery\n"));
	}
}
