package com.lanbelor.translog.log.msg;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanbelor.translog.log.obj.STLLevel;
import com.lanbelor.translog.log.obj.STLShouldLog;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class STLSysOutTest {

	@Test
	public void printsLogCallsAtOrAboveItsLevel() {
		PrintStream old = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true));
		try {
			STL l = new STLSysOut(new STLShouldLog(STLLevel.WARN));
			l.info("below level");
			l.warn("at level");
			l.error(new IllegalStateException("broken"));
			l.commitCatched();
		} finally {
			System.setOut(old);
		}
		String text = out.toString();
		assertFalse(text, text.contains("below level"));
		assertTrue(text, text.contains("WARN [null.null] at level"));
		assertTrue(text, text.contains("ERROR [null.null] java.lang.IllegalStateException: broken\n\tat "));
	}
}
