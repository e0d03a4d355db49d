/*
 * Registers the STL SOAP service, the export query and the HTTP service under their codesystem
 * names in the shared COBClassModel, once, when the class is first loaded.
 */
package com.lanbelor.translog.query.susi;

import com.lanbelor.codesystem.define.COBClassModel;
import com.lanbelor.susi.core.COBClassModelSusi;
import com.lanbelor.susi.http.SusiHttpService;
import com.lanbelor.susi.soap.base.COBClassModelSoap;
import com.lanbelor.translog.log.cfg.STLConfig;

/**
 * Codesystem registration class (STL) 
 */
public class COBClassModelSTL
{
	static
	{
		// The STL config and the SOAP and Susi models are initialised before any definition is
		// added.
		STLConfig.init();
		COBClassModelSoap.init();
		COBClassModelSusi.init();
		
		COBClassModel.instance().addClassDef("QuareTecService"      , QuareTecService.class       	, "STL SOAP service");
		COBClassModel.instance().addClassDef("ExportSTLQuery"      , ExportSTLQuery.class       	, "query to export/forward spirit transaction logs"); 
		COBClassModel.instance().addClassDef("SpiritTransactionLog", SusiHttpService.class       	, "http specific service");
	}
	
	/**
	 * Calling it only makes the JVM load the class, which runs the static block a single time.
	 */
	public static void init()
	{
	
	}
	
}
