// Stand-in for the SUSI service framework: what a handler tells the service after it ran.
package com.lanbelor.susi.core.service.handler;

public enum HandlerTerminationCondition {
	CONTINUE
}
