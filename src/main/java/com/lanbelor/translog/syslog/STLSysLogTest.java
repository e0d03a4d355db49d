/*
 * Manual run that configures Log4j from STLlog4j.xml in the working directory, builds a factory
 * for a fixed backend device, actor, instance and action, then logs two text messages and three
 * exceptions through one STL, commits it and exits.
 */
package com.lanbelor.translog.syslog;

import com.lanbelor.generalpurpose.stl.Log4jUtils;
import com.lanbelor.translog.log.msg.STL;
import com.lanbelor.translog.log.msg.STLFac;
import com.lanbelor.translog.log.obj.STLAction;
import com.lanbelor.translog.log.obj.STLActor;
import com.lanbelor.translog.log.obj.STLActorInstance;
import com.lanbelor.translog.log.obj.STLCurrentThreadPolicy;
import com.lanbelor.translog.log.obj.STLDevice;
import com.lanbelor.translog.log.obj.STLType;

import java.io.File;
import java.io.IOException;

public class STLSysLogTest {

	private static STLFac lFac;

	static {
		try {
			// If the file can't be read, the stack trace is printed and the factory is still
			// built.
			Log4jUtils.configureFile(new File("STLlog4j.xml"));
		} catch (IOException e) {
			e.printStackTrace();
		}

		lFac = new STLFac(STLType.Backend, STLDevice.SpiritXDS, STLActor.XdsRegistryProxy, new STLActorInstance("XdsRegistry 23"), new STLAction("XdsQuery.GetAll"),
				STLCurrentThreadPolicy.SingleInstanceOnThread);
	}

	public static void main(String[] args) {
		STL l = lFac.instantiate(new STLAction("test"));
		l.info("hello");
		l.warn("hello warn");
		l.emergency(new Exception("test error"));
		l.warn(new Exception("Warn message"));
		l.alert(new Exception("Alert message"));
		l.commitCatched();
		// System.exit ends the JVM even if other non-daemon threads are still running.
		System.exit(0);
	}

}
