/*
 * Response for searcher invalidation, carrying only the base timing and error data.
 */
package com.lanbelor.translog.query.obj;

public class STLInvalidateSearcherRsp extends STLBaseRsp {
	
	private static final long serialVersionUID = -6281294883606162106L;



}
