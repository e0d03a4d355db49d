package com.lanbelor.translog.log.cfg;

import com.lanbelor.translog.lucene.VelleRioCfg;

/**
 * cfg of the lucene index processor, attributes:<br/>
 * dir (the store directory), segmentMinutes (length of a segment's time slot, default one day),
 * useCommitThread (default true), commitMillis (default 1000), noCommitMillis (default 10000),
 * deflaterLevel (0 to 9, default 0: buffers not compressed), discardMetadataIfNothingLogged
 * (default false)
 */
public class LuceneIndexProcessorCfg extends STLProcessorCfg {

	private static final long serialVersionUID = 1L;

	private transient VelleRioCfg luceneCfg = null;

	public synchronized VelleRioCfg luceneCfg() {
		if (luceneCfg == null) {
			luceneCfg = new VelleRioCfg(getAttrVal("dir"), getAttrValInt("segmentMinutes", 24 * 60) * 60000L, getAttrValBool("useCommitThread", true),
					getAttrValInt("commitMillis", 1000), getAttrValInt("noCommitMillis", 10000));
		}
		return luceneCfg;
	}

	public int deflaterLevel() {
		return getAttrValInt("deflaterLevel", 0);
	}

	public boolean discardMetadataIfNothingLogged() {
		return getAttrValBool("discardMetadataIfNothingLogged", false);
	}
}
