/*
 * Exports stored transaction logs as one ZIP stream per scan directory, written either to a new
 * file in a configured directory or as the chunked body of an HTTP POST to a configured endpoint.
 * classLoaded reads the configuration once. execute then runs scanDir for every configured scan
 * directory and passes each call the same map, which every query's export receives. scanDir opens
 * the stream, lets each export query write into it, closes it, checks the HTTP reply when posting,
 * and only then renames the one-shot query definition files. The query definitions come from the
 * handler's own children, or from a code system loaded out of the scan directory when the handler
 * has none.
 */
package com.lanbelor.translog.query.susi;

import com.lanbelor.codesystem.access.SpiritCodeSystem;
import com.lanbelor.codesystem.exception.CodeSystemException;
import com.lanbelor.codesystem.model.COBIteratorFilterClass;
import com.lanbelor.codesystem.model.IteratorCOBImpl;
import com.lanbelor.config.interfaces.WSE;
import com.lanbelor.cs.store.CSStoreImpl;
import com.lanbelor.exception.SException;
import com.lanbelor.exception.info.SExceptionInfoSTLDaemons;
import com.lanbelor.exception.info.SExceptionInfoSoap;
import com.lanbelor.generalpurpose.stl.Log4jUtils;
import com.lanbelor.generalpurpose.utils.SUtil;
import com.lanbelor.generalpurpose.utils.cfg.SSysCfgImpl;
import com.lanbelor.generalpurpose.utils.filesystem.FileSystemUtil;
import com.lanbelor.sfsbuffer.SBaseUtil;
import com.lanbelor.susi.core.SUSICfgAccess;
import com.lanbelor.susi.core.SusiCfg;
import com.lanbelor.susi.core.service.SusiServiceStartStop;
import com.lanbelor.susi.core.service.daemon.DaemonTransactionInstance;
import com.lanbelor.susi.core.service.daemon.SusiDaemon;
import com.lanbelor.susi.core.service.handler.HandlerTerminationCondition;
import com.lanbelor.susi.core.service.handler.SusiHandler;
import com.lanbelor.susi.core.service.handler.callback.SusiHandlerExecutionCallBack;
import com.lanbelor.susi.soap.connection.URLConnectionSetup;
import com.lanbelor.translog.log.msg.STL;
import com.lanbelor.translog.log.obj.STLAction;
import com.lanbelor.translog.log.obj.STLLevel;
import com.lanbelor.translog.log.obj.STLShouldLog;
import com.lanbelor.translog.soap.QuareTecSysOut;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.zip.ZipOutputStream;

public class STLIndexLogExportHandler extends SusiHandlerExecutionCallBack<DaemonTransactionInstance>{


    private String [] scanDirs=null;
    private WSE wseToImport=null;
    private String exportDir=null;
    /**
     * Chunk length for HTTP streaming. The 1 MB default is replaced in classLoaded by the
     * "streamSize" attribute, which itself defaults to "1.mb".
     */
    private long streamSize=1024*1024;
	
	public STLIndexLogExportHandler (){
		
	}

	@Override
    public void classLoaded() throws CodeSystemException {
        super.classLoaded();
        this.scanDirs=handler().getAttrValStrgANotNull("scanDir");
        this.exportDir=handler().getAttrVal("exportDir",null);
        this.streamSize=SUtil.fromSizeUnit2Bytes(handler().getAttrVal("streamSize", "1.mb"));
        // The first WSE child becomes the HTTP target. When both it and exportDir are set, the
        // file export is used, because scanDir tests exportDir first.
        this.wseToImport=new IteratorCOBImpl<WSE>(WSE.class, handler().getChilds()).iterator().next();
        if(exportDir==null && wseToImport==null){
            throw new CodeSystemException("either the 'wseToImport' WSE or the 'exportDir' attribute must be not null");
        }
    }

	@Override
    public HandlerTerminationCondition execute(DaemonTransactionInstance trans) throws SException {
	    
        trans.stl().info("Start to handle scanDirs, count :"+this.scanDirs.length);
        // Created fresh on every run, so whatever the exports record in it is shared across the
        // scan directories of one run but is not carried into the next run.
        Map<String, Object> uniqueLogsExported=new HashMap<String, Object>();
        for(String scanDir:this.scanDirs){
            this.scanDir(scanDir,trans,uniqueLogsExported);
        }
        return HandlerTerminationCondition.CONTINUE;
    }

    private void scanDir(String scanDirStr,DaemonTransactionInstance trans,Map<String, Object> uniqueLogsExported) throws SException{
        // Handler-level queries take precedence. Only when the handler has no ExportSTLQuery
        // children is the scan directory parsed, created if missing and later loaded as a code
        // system. Otherwise scanDir stays null and is not read.
        List<ExportSTLQuery> it= new IteratorCOBImpl<ExportSTLQuery>(ExportSTLQuery.class, handler().getChilds()).getList();
        File scanDir=null;
        if(it.size()==0){
            try {
                scanDir=new File(SBaseUtil.parsePath(scanDirStr));
            } catch (Exception e1) {
                throw new SException(SExceptionInfoSTLDaemons.UnableToCreateDirForInputStr,scanDirStr,handler().buildCfgHierarchyInfo(),e1);
            }
            if(!scanDir.exists()){
                trans.stl().notice("scanDir :"+scanDir.getAbsolutePath()+" does not exists - create it");
                if(!scanDir.mkdirs()){
                    trans.stl().notice("uable to create scanDir :"+scanDir.getAbsolutePath());
                }
            }
        }
        
        /**
         * create ZIP output Stream for log storage 
         */
        
        ZipOutputStream exportStream=null;
        HttpURLConnection uc=null;
        try{
            if(this.exportDir!=null){
                // The result of mkdirs is ignored; if the dir is missing, creating the file throws
                // and that is wrapped as UnableToOpenStream. Each export gets a new file.
                File dir=new File(new File(this.exportDir).getAbsolutePath());
                dir.mkdirs();
                // The file name is "STLExport_", a yyyyMMddHHmmss timestamp, "_", a random part
                // added by createTempFile, then ".zip", so two exports in the same second still
                // get distinct files.
                exportStream=new ZipOutputStream(new FileOutputStream(File.createTempFile("STLExport_"+new SimpleDateFormat("yyyyMMddHHmmss").format(new Date())+"_",".zip",dir)));
            }else{
            	// export LOGS to given WSE
                trans.stl().info("import LOGs to "+this.wseToImport);               
                // The headers, the method and chunked mode must all be set before getOutputStream,
                // where HttpURLConnection starts the request. Chunked mode sends the ZIP in pieces
                // of streamSize bytes instead of buffering it whole to compute a Content-Length.
                uc=(HttpURLConnection)new URLConnectionSetup().setup(this.wseToImport,trans.stl(), null).openConnection();
                String messageID=UUID.randomUUID().toString();
                if(trans.stl().contextID()!=null){uc.setRequestProperty("contextID", trans.stl().contextID());}
                uc.setRequestProperty("messageID", messageID);
                uc.setRequestMethod("POST");
                uc.setChunkedStreamingMode((int)this.streamSize);
                // The random messageID goes into a request header and also into this transaction's
                // log as a sub-transaction marker, which ties the two sides of the import
                // together.
                trans.stl().addSubTransactionMarker(messageID);
                uc.setDoOutput(true);
                exportStream=new ZipOutputStream(uc.getOutputStream());
            }
        }catch(Exception e){
            throw new SException(SExceptionInfoSoap.UnableToOpenStream,"for export - " + e.getMessage(),handler().buildCfgHierarchyInfo(),e);
        }
        
        List<File> filesToRename=new ArrayList<File>();
        try{
            if(it.size()==0){
                trans.stl().info("Start to export LOGS for '"+scanDir.getAbsolutePath());
                SpiritCodeSystem cs = CSStoreImpl.instance().loadCS(scanDir, null,false);
                it= new IteratorCOBImpl<ExportSTLQuery>(ExportSTLQuery.class, cs.getChilds()).getList();
            }
            for(ExportSTLQuery eq:it){
                // Only one-shot query files are queued for renaming: continuesExecution must be
                // false and renameAfterExecution true, its default. The datasource info is taken
                // as the query file's path.
                if(!eq.getAttrValBool("continuesExecution", false) && eq.getAttrValBool("renameAfterExecution", true)){
                    filesToRename.add(new File(eq.getDatasourceInfo()));
                }
                // A query's own "indexes" attribute overrides the handler's. Having neither is an
                // error, and the catch below handles it like any other export failure.
                String indexes[]=eq.getAttrValStrgA("indexes", handler().getAttrVal("indexes"));
                if(indexes==null || indexes.length==0){
                    throw new SException(SExceptionInfoSTLDaemons.UnableToAccessConfigEntry, "no indexes configured", handler().buildCfgHierarchyInfo());                    
                }
                eq.export(uniqueLogsExported, indexes,trans.stl(),handler(),exportStream);
            }
        }catch(Exception e){
            filesToRename.clear();
            if(scanDir!=null){
                trans.stl().error("unable to export :"+scanDir.getAbsolutePath());
            }
            trans.stl().error(e);
        }
        
        // close the ZIP export stream
        try {
            trans.stl().debug("closeExport stream");
            // Closing writes the ZIP end records and, for HTTP, ends the chunked body. The
            // response can only be read after this.
            exportStream.close();
        } catch (IOException e1) {
            throw new SException(SExceptionInfoSoap.UnableToCloseHttpStream ,e1.getMessage(),handler().buildCfgHierarchyInfo(),e1);
        }
        
        if(uc!=null){
            try {
            	// check the HTTP status
                if(uc.getResponseCode()==HttpURLConnection.HTTP_OK){
                	// read from the input stream
                    uc.getInputStream();
                    byte[] httpRsp=FileSystemUtil.readBytesFromStream(uc.getInputStream());
                    String httpRspStrg=new String(httpRsp,SSysCfgImpl.instance().getEncoding());
                    if(httpRspStrg==null || httpRspStrg.length()==0 || (!httpRspStrg.contains("SUCCESS") && !httpRspStrg.contains("NO ZipEntry received"))){
                        throw new SException(SExceptionInfoSoap.HTTPStatusIsNotSuccess, httpRspStrg,handler().buildCfgHierarchyInfo());
                    }
                    trans.stl().info("http export succeeded");
                }else{
                    String rspMsg="HttpStatus is :"+uc.getResponseCode()+", txt:"+uc.getResponseMessage();
                    trans.stl().warn(rspMsg);
                    throw new SException(SExceptionInfoSoap.HTTPStatusIsNotSuccess, rspMsg,handler().buildCfgHierarchyInfo());
                }
            }catch(Exception e){
                // SExceptions from the checks above pass through unchanged, while other
                // exceptions, such as IO errors while reading the reply, are wrapped.
                if(e instanceof SException){
                    throw (SException)e;
                }
                throw new SException(SExceptionInfoSoap.HTTPStatusIsNotSuccess,"for export - " + e.getMessage(),handler().buildCfgHierarchyInfo(),e);
            } 
        }
        
        /**
         * export was OK
         * rename the stlQuery Files to ....xml_OK
         */        
        for(File f:filesToRename){
            // Reached only after the stream closed and, when posting, after the reply was
            // accepted. For example, query.xml becomes query.xml_OK.
            f.renameTo(new File(f.getAbsolutePath()+"_OK"));
        }
        trans.stl().debug("export finished");
    }
	
	/**
	 * 
	 * run this main to produce a test log stream through the STLExportDaemon
	 * 
	 */
	public static void main(String[] args) throws Throwable {
		args=new String[]{
				"SUSI",
				""
		};

		if(args==null || args.length<2){
			throw new Throwable("no CS name and NO idSearch attribute found - need two arguments: csName and idSearch");
		}

		Log4jUtils.configureFile(new File("STLlog4j.xml"));
		COBClassModelSTL.init();
		SusiCfg cfg=(SusiCfg)new SUSICfgAccess(args[0]).cs();
		SusiDaemon exportDaemon=(SusiDaemon)cfg.filter().service("STLExportDaemon");
		if(exportDaemon==null){
			throw new Throwable("no STLExportDaemon found in cs :"+cfg.buildCfgHierarchyInfo());
		}
		// The first SusiHandler found under the STLExportDaemon service gets the second argument
		// as its "idSearch" attribute before the daemon starts.
		SusiHandler handler = (SusiHandler)exportDaemon.filter().findObject(new COBIteratorFilterClass(SusiHandler.class), true,true);
		handler.setAttribute("idSearch", args[1]);
		
		new SusiServiceStartStop(exportDaemon).startMainService(new QuareTecSysOut(new STLShouldLog(STLLevel.INFO)));
		Random r=new Random();
		STLAction action=new STLAction("testSTLHistoLog_"+new Date());
		// Each of the million iterations commits one transaction with three nested parts. It
		// sleeps a random 0–49, 0–19 and 0–9 ms after opening each part, then closes the parts
		// innermost first.
		for(int i=0; i<1000000; i++){
			STL stl=exportDaemon.stlInstance(action);
			stl.startPart("class1", "method1");
			Thread.sleep(r.nextInt(50));
			stl.startPart("class2", "method2");
			Thread.sleep(r.nextInt(20));
			stl.startPart("class3", "method3");
			Thread.sleep(r.nextInt(10));
			stl.stopActPart();
			stl.stopActPart();
			stl.stopActPart();
			stl.commit();
		}
  }

}
