/*
 * Merges index segments placed in scan directories into the one write index configured as this
 * handler's child. execute walks every scan directory and treats each entry in it as a segment; a
 * failure on one segment is logged and the rest still run. For each segment, luceneIndexMerge
 * first checks that none of its buffer .data file names already exist in the target write segment.
 * It then copies those files, adds the segment's Lucene metadata directory to the write segment's
 * writer, commits, and optionally force-merges. The static query method prints distinct tag values
 * of one segment, and main repeatedly issues an HTTP request through curl.
 */
package com.lanbelor.translog.query.susi;

import com.lanbelor.codesystem.exception.CodeSystemException;
import com.lanbelor.codesystem.model.IteratorCOBImpl;
import com.lanbelor.exception.SException;
import com.lanbelor.exception.info.SExceptionInfoSTLDaemons;
import com.lanbelor.generalpurpose.utils.filesystem.FileSystemUtil;
import com.lanbelor.sfsbuffer.SBaseUtil;
import com.lanbelor.susi.core.service.daemon.DaemonTransactionInstance;
import com.lanbelor.susi.core.service.handler.HandlerTerminationCondition;
import com.lanbelor.susi.core.service.handler.callback.SusiHandlerExecutionCallBack;
import com.lanbelor.translog.log.cfg.LuceneIndexProcessorCfg;
import com.lanbelor.translog.log.msg.STL;
import com.lanbelor.translog.log.obj.STLTag;
import com.lanbelor.translog.lucene.STLFileAccess;
import com.lanbelor.translog.lucene.VelleRio;
import com.lanbelor.translog.lucene.VelleRioSegment;
import com.lanbelor.translog.lucene.VelleRioSegmentInfo;
import com.lanbelor.translog.query.STLMultiIndexQueryHandler;
import com.lanbelor.translog.query.STLQueryParser;
import com.lanbelor.translog.query.obj.STLDistinct;
import com.lanbelor.translog.query.obj.STLDistinctItem;
import com.lanbelor.translog.query.obj.STLDistinctRq;
import com.lanbelor.translog.query.obj.STLDistinctRsp;
import com.lanbelor.translog.query.obj.STLSegmentInfo;
import com.lanbelor.translog.soap.QuareTecSysOut;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.lucene.store.Directory;
import org.w3c.dom.Element;

public class STLIndexMergeHandler extends SusiHandlerExecutionCallBack<DaemonTransactionInstance>{


    private String [] scanDirs=null;
    /**
     * The single LuceneIndexProcessorCfg child. classLoaded rejects zero or more than one, so this
     * is set whenever execute runs.
     */
    private LuceneIndexProcessorCfg writerIndexCfg=null;
	
	public STLIndexMergeHandler (){
		
	}

	@Override
    public void classLoaded() throws CodeSystemException {
        super.classLoaded();
        this.scanDirs=handler().getAttrValStrgANotNull("scanDir");
        List<LuceneIndexProcessorCfg> luceneIndexes=new IteratorCOBImpl<LuceneIndexProcessorCfg>(LuceneIndexProcessorCfg.class, handler().getChilds()).getList();
        if(luceneIndexes.size()==0){
            throw new CodeSystemException("NO LuceneIndexProcessorCfg found in handler :"+handler().buildCfgHierarchyInfo());
        }
        
        if(luceneIndexes.size()>1){
            throw new CodeSystemException("Only one LuceneIndexProcessorCfg supported for handler :"+handler().buildCfgHierarchyInfo());
        }
        
        this.writerIndexCfg=luceneIndexes.get(0);
    }

	@Override
    public HandlerTerminationCondition execute(DaemonTransactionInstance trans) throws SException {
        trans.stl().info("Start to handle scanDirs, count :"+this.scanDirs.length+", writeIndexPath is :"+this.writerIndexCfg.buildCfgHierarchyInfo());
        for(String scanDir:this.scanDirs){
            this.scanDir(scanDir,trans);
        }
        return HandlerTerminationCondition.CONTINUE;
    }
    
    private void scanDir(String scanDirStr,DaemonTransactionInstance trans) throws SException{
        File scanDir=null;
        try {
            scanDir=new File(SBaseUtil.parsePath(scanDirStr));
        } catch (Exception e1) {
            throw new SException(SExceptionInfoSTLDaemons.UnableToCreateDirForInputStr,scanDirStr,handler().buildCfgHierarchyInfo(),e1);
        }
        
        // A missing scan directory is created so that later runs find it; a failed mkdirs is only
        // logged.
        if(!scanDir.exists()){
            trans.stl().notice("scanDir :"+scanDir.getAbsolutePath()+" does not exists - create it");
            if(!scanDir.mkdirs()){
                trans.stl().notice("uable to create scanDir :"+scanDir.getAbsolutePath());
            }
        }
        
        // Every entry, not only subdirectories, is handed to luceneIndexMerge as a segment.
        File [] indexes2Merge=scanDir.listFiles();
        trans.stl().info("Having '"+indexes2Merge.length+"' segment to merge to :"+this.writerIndexCfg.buildCfgHierarchyInfo());
        for(int i=0; i<indexes2Merge.length; i++){
            File segmentDir=indexes2Merge[i];
            trans.stl().info("Start to import STL segment '"+segmentDir.getAbsolutePath());
            // Catching per segment lets the remaining segments merge after one fails.
            try{
                luceneIndexMerge(trans,segmentDir);
            }catch(Exception e){
                trans.stl().error("unable to merge segment :"+segmentDir.getAbsolutePath()+", to index :"+this.writerIndexCfg.buildCfgHierarchyInfo());
                trans.stl().error(e);
            }
        }
    }
    
    private void luceneIndexMerge(DaemonTransactionInstance trans,File segmentDir) throws Exception{
        /**
         * first check that data files may be copied to the write segment
         * within segmentDir lucene data is stored - get directory and create this directory for reading if necessary
         */
        STLFileAccess fAccess=STLFileAccess.instance().index(segmentDir.getParentFile());
        VelleRioSegment segmentToRead=fAccess.segment(segmentDir.getName());
        segmentToRead.ensureDirsCreated();
        trans.stl().debug("having segment to import :"+segmentToRead.segmentInfo().toString()+", access segment writer");
        /**
         * start to merge indexes here of the lucene db
         * 
         * for meging the IndexWriter.addIndexes(Directory...) method is used
         *  
         */
        VelleRio index2Write=VelleRio.instance(this.writerIndexCfg.luceneCfg());
        // The write segment is chosen by the source segment's creation time, so the imported
        // entries land in the write segment for that time.
        VelleRioSegment sgment2Write=index2Write.segmentForWrite(segmentToRead.segmentInfo().segmentCreationTime());
        // Name clashes are checked before anything is copied, so a clashing segment leaves the
        // write index untouched rather than half-imported.
        List<File> dataFiles2Copy=getDataFilesForSegment(segmentToRead.segmentDir(),sgment2Write.segmentDir(),trans.stl());
        if(dataFiles2Copy==null){
            trans.stl().warn("did get null dataFile list - having DataFile name conflict - do not import this segment");
            return;
        }

        /**
         * copy segment buffer files
         */
        {
            trans.stl().startPart(this.getClass(), "copyBufferFiles");
            for(File df2Copy:dataFiles2Copy){
                // The target is <write segment>/buffer/<same file name>; getDataFilesForSegment
                // has already created that buffer directory.
                File newDF=new File(sgment2Write.segmentDir().getAbsolutePath()+File.separatorChar+"buffer"+File.separatorChar+df2Copy.getName());
                trans.stl().debug("start to copy buffer file '"+df2Copy.getAbsolutePath()+"' to '"+newDF.getAbsolutePath()+"', size :"+SBaseUtil.toSizeUnitString(df2Copy.length()));
                // copyFile returns the measured rate in bytes per second, which is used only for
                // the log line.
                long bytesPerSec=FileSystemUtil.copyFile(df2Copy,newDF);
                trans.stl().info("copied bufferFile '"+df2Copy.getName()+"' size "+SBaseUtil.toSizeUnitString(newDF.length())+", with "+SBaseUtil.toSizeUnitString(bytesPerSec)+" per second");
            }
            trans.stl().stopActPart();
        }
        trans.stl().debug("having sgment2Write :"+sgment2Write.name()+", to import segmentDir :"+segmentDir.getName());
        /**
         * call the merge[..] method of the indexWriter with the TS segment metadata db location
         */
        {
            trans.stl().startPart(this.getClass(),"mergeLuceneIndexes");
            trans.stl().trace("start to add lucene index to write segement");
            // Runs after the buffer files are in place. addIndexes copies the source metadata
            // index into the write segment's writer, and new readers see nothing of it until the
            // commit below.
            sgment2Write.metadataWriter().addIndexes(new Directory[]{segmentToRead.metadataDir()});
            trans.stl().stopActPart();
        }
        /**
         * commit the changes
         */
        {
            trans.stl().startPart(this.getClass(),"luceneIndex.commit");
            trans.stl().trace("commit the changes to the lucene index");
            sgment2Write.metadataWriter().commit();
            trans.stl().stopActPart();
        }
        // mergeSegmentCount defaults to 10, and zero or a negative value skips the merge. With 10,
        // forceMerge reduces the write segment's metadata index to at most 10 Lucene segments, and
        // waitForMerges blocks until background merges finish.
        int mergeSegmentCount=handler().getAttrValInt("mergeSegmentCount", 10);
        if(mergeSegmentCount>0){
            trans.stl().startPart(this.getClass(),"luceneIndex.forceMerge");
            trans.stl().trace("force to merge segments to count :"+mergeSegmentCount);
            sgment2Write.metadataWriter().forceMerge(mergeSegmentCount);
            sgment2Write.metadataWriter().waitForMerges();
            trans.stl().stopActPart();
        }
    }
    
    /**
     * Returns the source segment's buffer .data files, or null when any of their names already
     * exists in the target's buffer directory. For example, source a.data and b.data against an
     * existing b.data gives null and logs an error. The target buffer directory is created along
     * the way, and a source without a buffer directory yields an empty list.
     */
    public List<File> getDataFilesForSegment(File segmentDir,File segment2Write,STL stl){
        
        /**
         * loop over all data files for the segement to copy
         */
        List<File> dataFilesExist=new ArrayList<File>();
        {
            File newBufferDir=new File(segment2Write,"buffer");
            newBufferDir.mkdirs();
            FileSystemUtil.listFiles(newBufferDir, ".data", dataFilesExist,false);
        }
        
        List<File> newDataFiles=new ArrayList<File>();
        {
            File oldBufferDir=new File(segmentDir,"buffer");
            if(oldBufferDir.exists()){
                FileSystemUtil.listFiles(oldBufferDir, ".data", newDataFiles,false);
            }
        }
        
        for(File newDF:newDataFiles){
            for(File exists:dataFilesExist){
                if(newDF.getName().equals(exists.getName())){
                    stl.error(new Exception("the new dataFile name of :"+newDF.getAbsolutePath()+" conflicts with the existing data file :"+exists.getAbsolutePath()));
                    return null;
                }
            }
        }
        return newDataFiles;
    }
	
	
	/**
	 * Builds a distinct-values request over six tag fields (level, type, device, actor, actor
	 * instance, action) with Integer.MAX_VALUE as its limit. The request targets only the segment
	 * described by info, and the method prints every field with each value and its count.
	 */
	private static void query(String indexDir,VelleRioSegmentInfo info) throws Throwable{
		STLMultiIndexQueryHandler queryHandler=new STLMultiIndexQueryHandler("",new QuareTecSysOut());
		STLDistinctRq rq=new STLDistinctRq("", null, null, UUID.randomUUID().toString(), false, Integer.MAX_VALUE, new String []{STLTag.TAG_LEVEL_NAME.key(),STLTag.TAG_Type.key(),STLTag.TAG_Device.key(),STLTag.TAG_Actor.key(),STLTag.TAG_ActorInstance.key(),STLTag.TAG_Action.key()});
		// The segment's times are turned into strings by appending each one to an empty string.
		STLSegmentInfo segInfo=new STLSegmentInfo(indexDir,"",(String)null,info.segmentCreationTime()+"",info.segmentStartTime()+"",info.segmentEndTime()+"",info.name(),info.state().name());
		rq.getSegments().add(segInfo);
		Element rspElem=queryHandler.queryDistinct(rq);
		STLQueryParser parser=new STLQueryParser();
		STLDistinctRsp rsp=parser.parseDistinctRsp(rspElem);
		List<STLDistinct>fields=rsp.getFields();
		for(STLDistinct f:fields){
			System.out.println("field :"+f.getField());
			for(STLDistinctItem i:f.getItems()){
				System.out.println("    "+i.getValue()+" ("+i.getCount()+")");
			}
		}
	}

	/**
	 * repeatedly requests the status page of a running server via curl
	 */
	public static void main(String[] args) throws Throwable
	{
	  // Issues the request 10,000 times, 10 ms apart; each request is waited for.
	  for(int i=0; i<10000; i++){
	    System.out.println("run :curl http://status-host.example:8081/SpiritACS/APP/status");
	    // Both outputs are discarded, and waitFor blocks until curl exits, so the requests never
	    // overlap.
	    new ProcessBuilder("curl", "http://status-host.example:8081/SpiritACS/APP/status").redirectOutput(ProcessBuilder.Redirect.DISCARD)
	        .redirectError(ProcessBuilder.Redirect.DISCARD).start().waitFor();
	    Thread.currentThread().sleep(10);
	  }
	}

	
}
