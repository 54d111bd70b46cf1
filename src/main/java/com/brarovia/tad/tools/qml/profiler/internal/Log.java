/*
 * Hands out one shared java.util.logging Logger named after this class, created lazily.
 */
package com.brarovia.tad.tools.qml.profiler.internal;

import java.util.logging.Logger;

public class Log {

	private static Logger logger;
	
	public static Logger getLogger() {
		if (logger == null)
			logger = Logger.getLogger( Log.class.getName());
		
		return logger;
	}

}
