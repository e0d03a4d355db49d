package com.lanbelor.translog.lucene;

import com.lanbelor.codesystem.exception.CodeSystemException;
import com.lanbelor.translog.log.cfg.LuceneIndexProcessorCfg;
import com.lanbelor.translog.log.cfg.STLConfig;
import com.lanbelor.translog.log.cfg.STLConfigAccess;

/**
 * allow access to the existing lucene index from outside
 *
 */
public class VelleRioAccess {

	/**
	 * retrieve the existing index
	 * 
	 * @param processorName
	 *            the name of the lucene index processor
	 * @return the existing index processor instance
	 * @throws Exception
	 */
	public static VelleRio instance(String processorName) throws Exception {
		try {
			STLConfigAccess access = new STLConfigAccess();
			// The named processor must be configured as a LuceneIndexProcessorCfg; otherwise the
			// cast throws ClassCastException.
			LuceneIndexProcessorCfg cfg = (LuceneIndexProcessorCfg) ((STLConfig) access.cs()).getProcessorsCfg()
					.getProcessor(processorName);
			return VelleRio.instance(cfg.luceneCfg());
		} catch (CodeSystemException e) {
			// Only CodeSystemException is wrapped; other exceptions pass through unchanged.
			throw new Exception(e);
		}
	}

}
