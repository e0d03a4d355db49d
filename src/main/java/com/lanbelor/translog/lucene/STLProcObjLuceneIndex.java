/*
 * Records one STL transaction into a VelleRio segment. Plain text lines collect in an in-memory
 * buffer, while content, exceptions and multipart pieces go through the segment's buffer writer.
 * Each write returns a pointer ID, kept as an STLBufferReferences entry. On commit the remaining
 * buffers are flushed, then one Lucene Document is built from the STL metadata, the collected
 * references, the levels logged and the part tree, and added to the segment's metadata writer
 * before the write segment is released. Thread-log instances commit without a document and pass
 * their references to the main instance through mergeThreadLog. importJSON rebuilds such a
 * document from exported JSON and rewrites its buffers into this segment.
 */
package com.lanbelor.translog.lucene;

import com.lanbelor.codesystem.access.CodeItem;
import com.lanbelor.sfsbuffer.SBaseUtil;
import com.lanbelor.sfsbuffer.SDataFilePointer;
import com.lanbelor.sfsbuffer.SDataFileStoreRq;
import com.lanbelor.translog.log.cfg.LuceneIndexProcessorCfg;
import com.lanbelor.translog.log.msg.STL;
import com.lanbelor.translog.log.msg.STLMsgBase;
import com.lanbelor.translog.log.msg.STLPart;
import com.lanbelor.translog.log.obj.STLBufferMainTypes;
import com.lanbelor.translog.log.obj.STLBufferReferences;
import com.lanbelor.translog.log.obj.STLContent;
import com.lanbelor.translog.log.obj.STLContentDescriptions;
import com.lanbelor.translog.log.obj.STLContentString;
import com.lanbelor.translog.log.obj.STLException;
import com.lanbelor.translog.log.obj.STLIdent;
import com.lanbelor.translog.log.obj.STLInitHost;
import com.lanbelor.translog.log.obj.STLLevel;
import com.lanbelor.translog.log.obj.STLMultiPartWrapper;
import com.lanbelor.translog.log.obj.STLPatID;
import com.lanbelor.translog.log.obj.STLTag;
import com.lanbelor.translog.log.obj.STLValue;
import com.lanbelor.translog.log.processor.STLProcObjBase;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.FieldType;
import org.apache.lucene.document.IntField;
import org.apache.lucene.document.LongField;
import org.apache.lucene.document.StringField;
import org.apache.lucene.document.TextField;
import org.apache.lucene.index.FieldInfo;
import com.lanbelor.json.JSONArray;
import com.lanbelor.json.JSONObject;

/**
 * All write state lives in instance fields, and the copy constructor hands it over field by field,
 * so any new field carrying logging state must be copied there as well.
 */
public class STLProcObjLuceneIndex extends STLProcObjBase  {
	private final static Logger l = Logger
			.getLogger(STLProcObjLuceneIndex.class.getName());

	/**
	 * The pattern produces a 17-digit string of year through milliseconds, which addLog parses
	 * into a long so creation and store dates sort and range-compare numerically.
	 */
	private SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmssSSS");;
	/**
	 * 10 * 1024 * 1024 = 10,485,760 bytes. bufferWrite flushes only once the size exceeds this, so
	 * a flushed chunk can be larger by up to the last line written.
	 */
	private int maxBufferLen = 1024 * 1024 * 10;
	/**
	 * Holds the lines from bufferWrite, encoded with the platform default charset, each followed
	 * by a newline.
	 */
	private ByteArrayOutputStream outBufferMem = new ByteArrayOutputStream();
	/**
	 * Sequence number stored in each flushed chunk's metadata, starting at 0 and incremented by
	 * flushBuffer.
	 */
	private int bufferFlushCnt = 0;
	/**
	 * Receives every buffer and metadata write of this instance and is released at the end of
	 * commitInternal.
	 */
	private VelleRioSegment segment = null;
	/**
	 * Null until the first addMultiPartContent call, and set back to null when commitInternal
	 * discards the metadata.
	 */
	private STLContentStringMultipart multipartContent = null;
	/**
	 * Suffix that makes each multipart piece's reference ID distinct, e.g. ID_0, ID_1. It is not
	 * reset after a flush, so suffixes stay unique across flushed chunks.
	 */
	private int multipartIndex = 0;
	/**
	 * Compression level handed to every SDataFileStoreRq, taken from the processor configuration.
	 */
	private int deflaterLevel = 0;
	
	/**
	 * Created on the first addBufferRef call, so null means nothing has been written. addLog turns
	 * each entry into one BufferRef field.
	 */
	private ArrayList<STLBufferReferences> bufferRefs = null;

	public STLProcObjLuceneIndex(STL stl, STLMsgProcLuceneIndex msProc, VelleRioSegment segment) throws Exception
	{
		super(stl,msProc);
		this.segment = segment;
		this.deflaterLevel = msProc.cfg().deflaterLevel();
		l.trace("["+hashCode()+"] new STLProcObjLuceneIndex created :"+stl.toString());
 	}
	

	public STLProcObjLuceneIndex(STL stl, STLMsgProcLuceneIndex msProc) throws Exception
	{
		super(stl,msProc);
		// Without an explicit segment, the VelleRio instance for the configured Lucene settings
		// picks the write segment by the STL's creation date.
		this.segment = VelleRio.instance(msProc.cfg().luceneCfg()).segmentForWrite(stl.getCreaDate().value());
		this.deflaterLevel = msProc.cfg().deflaterLevel();
		l.trace("["+hashCode()+"] new STLProcObjLuceneIndex created :"+stl.toString());
	}

	/**
	 * Re-creates the processing object from an earlier instance, taking over its
	 * segment, buffers, multipart state and logged levels.
	 *  
	 * @param oldInstance
	 * @param msProc
	 */
	public STLProcObjLuceneIndex(STLProcObjLuceneIndex oldInstance, STLMsgProcLuceneIndex msProc)  throws Exception {
		super(oldInstance.getStl(), msProc);
		l.debug("reInit the log");
		// The old instance's stream, multipart object and reference list are reused as the same
		// objects, not copied, so writes through either instance reach the same state.
		this.segment =  oldInstance.segment;
		this.outBufferMem =  oldInstance.outBufferMem;
		this.bufferFlushCnt =  oldInstance.bufferFlushCnt;
		this.multipartContent =  oldInstance.multipartContent;
		this.multipartIndex =  oldInstance.multipartIndex;
		this.deflaterLevel =  oldInstance.deflaterLevel;
		this.bufferRefs = oldInstance.bufferRefs;

		// Copies levels by position and skips null slots, so this instance keeps whatever it
		// already holds there. The array here must be at least as long as the old one. Inside the
		// loop the variable l hides the static logger.
		int c = 0;
		for (STLLevel l: oldInstance.levelsLogged)
		{
			if (l != null)
				this.levelsLogged[c] =l;
			c++;
		}
		l.trace("["+hashCode()+"] reInit - new STLProcObjLuceneIndex created :"+getStl().toString()+", old :"+oldInstance.hashCode());
	}

	/**
	 * Appends the string's bytes and a newline. Example: at 10,485,700 bytes, a 100-byte line
	 * brings the size to 10,485,801, which exceeds the limit and triggers a flush. Checked
	 * failures come back as RuntimeException.
	 */
	public void bufferWrite(String s) {
		try {
			outBufferMem.write(s.getBytes());
			outBufferMem.write("\n".getBytes());
			if (outBufferMem.size() > maxBufferLen) {
				flushBuffer();
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
	
	@Override
	public void commit() {
		// Full commit: flushes buffers, writes the metadata document and commits the segment.
		commitInternal(true);
	}

	private void commitInternal(boolean commitMainLog) {
		boolean debug = l.isDebugEnabled();
		long act = 0;
		if (debug)
			act = System.currentTimeMillis();

		boolean discardMetadata = false;
		
		// The configuration supplies the default, and a non-null processor setting overrides it.
		boolean discardMetadataIfNothingLogged = ((LuceneIndexProcessorCfg)processor().cfg()).discardMetadataIfNothingLogged();
		if (processor().isDiscardMetadataIfNothingLogged() != null)
			discardMetadataIfNothingLogged = processor().isDiscardMetadataIfNothingLogged();
		try {
			// When discarding, the pending lines and multipart text are dropped unwritten and no
			// document is added. Content and exceptions written earlier already set a logged
			// level, so they prevent this branch.
			if (discardMetadataIfNothingLogged && !isOneLevelLogged()) {
				discardMetadata = true;
				outBufferMem.reset();
				multipartContent = null;
			} else {
				// Both flushes must run before addLog, because their references become BufferRef
				// fields only if they are already in bufferRefs.
				if (outBufferMem.size() > 0)
					flushBuffer();
				if (multipartContent != null) {
					flushMultiPartContent();
				}
				// threadlog is done one level higher 
				if (commitMainLog)
				{
					// The document is added first so that segment.commit includes it.
					addLog(getStl());
					segment.commit();
				}
			}
		} catch (Exception e) {
			l.error(e);
			throw new RuntimeException(e);
		}
		finally {
			// The segment is released on success, on discard and on failure alike. An exception
			// thrown here replaces any exception already propagating from the try block.
			try {
				segment.releaseWriteSegment();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}			
			if (l.isDebugEnabled()) {
				l.debug("commit "+(commitMainLog ? "MainLog" : "ThreadLog")+" transaction :"
						+ getStl().getID().value() + " - transDuration :" + getStl().getDuration().value()
						+ ".ms - commitDuration :" + (System.currentTimeMillis() - act)  + ".ms, discardMetadata :"
						+ discardMetadata);
			}
		}
	}
	
	/**
	 * the main log calls this method to collect all buffers produced by the threadlog
	 * @param mainPo 
	 */
	void mergeThreadLog(STLProcObjLuceneIndex mainPo )
	{
		// commitInternal(false) flushes the thread log's own buffers and releases its segment
		// without adding a document. The references are then appended to the main instance, so
		// this must run before the main instance's commit for them to appear in its BufferRef
		// fields.
		if (l.isTraceEnabled())
			l.trace("mergeThreadLog");

		//nothing to commit for the threadLog 
		commitInternal(false);
		
		if (bufferRefs != null)
		{
			for (STLBufferReferences i : bufferRefs)
			{
				mainPo.addBufferRef(i);
			}
		}
	}

	private void flushBuffer() throws Exception {
		boolean debug = l.isDebugEnabled();
		long act = 0;
		if (debug)
			act = System.currentTimeMillis();

		// Thread logs store their chunks with a different buffer type, described by the identifier
		// of their first part. Main logs use an empty description.
		boolean isThreadLog = ((STLMsgBase)getStl()).isThradLog();
		String bufferType = "LogBuffer";
		String dsc = "";
		
		if (isThreadLog) {
			bufferType = "LogBufferThread";
			dsc = ((STLMsgBase)getStl()).getFirstPart().getIdent()+"";
		}
		
		// The stream is emptied before the write, so later lines start a new chunk even while this
		// one is being stored.
		byte[] ba = outBufferMem.toByteArray();
		outBufferMem.reset();
		// Post-increment: the first chunk is stored with count 0, then the counter becomes 1.
		SDataFilePointer pointer = addBuffer(ba, bufferFlushCnt++);
		String id = pointer.toID();
		// Line-buffer chunks carry level OFF because they are not tied to one logged level.
		addBufferRef(new STLBufferReferences(id, STLLevel.OFF, STLBufferMainTypes.LongText,
				bufferType, dsc));

		if (debug)
			l.debug("flushBuffer - " + id + " - size :" + SBaseUtil.toSizeUnitString(ba.length) + " - in :"
					+ (System.currentTimeMillis() - act) + ".ms");
	}

	private void flushMultiPartContent() throws Exception {
		boolean debug = l.isDebugEnabled();
		long act = 0;
		if (debug)
			act = System.currentTimeMillis();

		// All pieces are stored under the fixed ident Multipart/Content. The reference takes the
		// level given at the accumulator's creation and the type set last.
		SDataFilePointer ref = addContent(multipartContent.cachedData(getStl()), new STLIdent("Multipart", "Content"),
				multipartContent.getDescription(), multipartContent.getType());
		
		String id = ref.toID();
		addBufferRef(new STLBufferReferences(id, multipartContent.level, STLBufferMainTypes.MultiPart_Content,
				multipartContent.getType(), multipartContent.getDescription()));
		if (debug)
			l.debug("flushMultiPartContent - " + id + " - size :"
					+ SBaseUtil.toSizeUnitString(multipartContent.cachedData(getStl()).length) + " - in :"
					+ (System.currentTimeMillis() - act) + ".ms");

		// Runs after the debug line, which reads the cached bytes a second time.
		multipartContent.clearCachedData();
	}

	public void addMultiPartContent( STLContent<?> _content,  STLIdent ident ,STLLevel level)
	{
		boolean debug = l.isDebugEnabled();
		long act = 0;
		if (debug)
			act = System.currentTimeMillis();

		STLContent<?> content = _content;
		// A wrapper is unwrapped, so type, description and data come from the inner content.
		if (_content instanceof STLMultiPartWrapper)
			content = (STLContent<?>) _content.getContent();

		// Only the first piece sets the accumulator's description and level. Later pieces keep
		// them, while setType below overwrites the type on every call.
		if ( multipartContent == null)
			multipartContent = new STLContentStringMultipart(new StringBuffer(), content.getDescription(), level);

		multipartContent.setType(content.getType());
		// Example: with accumulator ID value X and multipartIndex 2, the piece is referenced as
		// X_2.
		String id = multipartContent.getID().value() + "_" + multipartIndex;
		// The level writes a reference marker for this piece into the log, pointing at the ID
		// framed below.
		level.log(this, createRef(id));

		StringBuffer newContent = multipartContent.getContent();

		String contenentBuffer = null;
		// String content is taken as is. Other content is decoded from its cached bytes with the
		// default charset.
		if (content instanceof STLContentString)
			contenentBuffer = ((STLContentString) content).getContent();
		else
			contenentBuffer = new String(content.cachedData(getStl()));

		// Each piece is framed as ++id, newline, type/description, the content, then id-- and a
		// blank line. No separator stands between the type/description line and the content.
		newContent.append("++" + id + "\n");
		newContent.append(content.getType() + "/" + content.getDescription());
		newContent.append(contenentBuffer);
		newContent.append(id + "--\n\n");

		if (debug)
			l.debug("addMultiPartContent - " + content.getType() + "/" + content.getDescription() + " - size :"
					+ SBaseUtil.toSizeUnitString(content.cachedData(getStl()).length) + " in :"
					+ (System.currentTimeMillis() - act) + ".ms");

		multipartIndex++;
		// Past 256,000 characters the text is written out and a new empty StringBuffer replaces
		// it. The accumulator object, its description and its level stay.
		if (newContent.length() > 256000) {
			try {
				flushMultiPartContent();
				multipartContent.setContent(new StringBuffer());
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
	}

	public void addContent( STLContent<?> content ,  STLLevel level) throws Exception
	{
		// Marking the level first makes commitInternal treat this transaction as having logged
		// something, even if the write below fails.
		setLevelLogged(level);

		boolean trace = l.isTraceEnabled();
		long act = 0;
		if (trace)
			act = System.currentTimeMillis();

		// Content is stored under the STL's current ident. Exceptions, by contrast, receive their
		// ident from the caller.
		SDataFilePointer ref = addContent(content.cachedData(getStl()), getStl().getActIdent(), content.getDescription(),
				content.getType());
		
		String id = ref.toID();
		level.log(this, createRef(id));
		
		addBufferRef(new STLBufferReferences(id, level, STLBufferMainTypes.Content, content.getType(),
				content.getDescription()));
		if (trace)
			l.trace("["+hashCode()+"] addContent - " + content.getType() + "/" + content.getDescription() + " - size :"
					+ SBaseUtil.toSizeUnitString(content.cachedData(getStl()).length) + " in :"
					+ (System.currentTimeMillis() - act) + ".ms, contents.size :"
					+ (bufferRefs != null ? bufferRefs.size() : "0"));
		
	}
	
	public void addException( STLException<?> exception,  STLIdent ident ,STLLevel level) throws Exception
	{
		
		addExceptionInt(exception, ident, level);
	
	}

	private void addExceptionInt(STLException<?> exception,  STLIdent ident ,STLLevel level) throws Exception
	{
		// Same flow as addContent: mark the level, store the bytes, log a reference marker, record
		// a reference typed Exception.
		setLevelLogged(level);

		boolean debug = l.isDebugEnabled();
		long act = 0;
		if (debug)
			act = System.currentTimeMillis();

		// The exception's level value goes into the stored metadata as well as into the reference.
		SDataFilePointer ref = addExeption(exception.cachedData(getStl()), ident, exception.getType(),level);

		String id = ref.toID();
		level.log(this, createRef(id));

		addBufferRef(new STLBufferReferences(id, level, STLBufferMainTypes.Exception, exception.getType(),
				exception.getDescription()));
	
		if (debug)
			l.debug("["+hashCode()+"] addException - " + exception.getType() + "/" + exception.getDescription() + " - size :"
				+ SBaseUtil.toSizeUnitString(exception.cachedData(getStl()).length) + " in :"
				+ (System.currentTimeMillis() - act) + ".ms");
	}

	/**
	 * Extends Throwable directly, so a catch (Exception e) block does not catch it.
	 */
	class InternalException extends Throwable {
		private static final long serialVersionUID = 1L;
		InternalException(String msg) {
			super(msg);
		}
	}

	/**
	 * Also a direct Throwable subclass, outside any catch (Exception e) block.
	 */
	class ExternalException extends Throwable {
		private static final long serialVersionUID = 1L;
		ExternalException(String msg) {
			super(msg);
		}
	}

	private SDataFilePointer addBuffer(byte[] buffer, int bufferFlushCnt) throws Exception {
		// Metadata is the flush count and byte length as strings. Example: a third flush of 2048
		// bytes gives {"2", "2048"}.
		return segment.bufferWriter().write(new SDataFileStoreRq(buffer, deflaterLevel, false,
				new String[] { bufferFlushCnt + "", buffer.length + "" }));
	}

	private SDataFilePointer addContent(byte[] buffer, STLIdent ident, String description, String contentType)
			throws Exception {
		// Metadata order is ident, description, content type.
		return segment.bufferWriter().write(new SDataFileStoreRq(buffer, deflaterLevel, false,
				new String[] { ident.toString(), description, contentType }));
	}

	private SDataFilePointer addExeption(byte[] buffer, STLIdent ident, String type, STLLevel level)
			throws Exception {
		// Metadata order is ident, exception type, level value.
		return segment.bufferWriter().write(new SDataFileStoreRq(buffer, deflaterLevel, false,
				new String[] { ident.toString(), type, level.value() + "" }));
	}

	private void addLog(STL stl) throws Exception {
		Document doc = new Document();
		
		// add the ID to the ID index
		stl.addIndexIDs(stl.getID().value());
		
		// StringField values are indexed untokenized, so queries must match them exactly.
		doc.add(new StringField(STLTag.TAG_ID.key(), stl.getID().value(), Field.Store.YES));
		
		if (stl.contextID() != null)
			doc.add(new StringField(STLTag.TAG_ContextID.key(), stl.contextID(), Field.Store.YES));

		if (stl.contextRefID() != null)
			doc.add(new StringField(STLTag.TAG_ContextRefID.key(), stl.contextRefID(), Field.Store.YES));

		doc.add(new StringField(STLTag.TAG_ThreadID.key(), stl.getThreadID().value(), Field.Store.YES));
		doc.add(new StringField(STLTag.TAG_Type.key(), stl.getType().name(), Field.Store.YES));
		doc.add(new StringField(STLTag.TAG_Device.key(), stl.getDevice().name(), Field.Store.YES));
		// Action is indexed with dashes, spaces and slashes replaced by dots.
		doc.add(new StringField(STLTag.TAG_Action.key(), normalizeString(stl.getAction().value()), Field.Store.YES));
		doc.add(new StringField(STLTag.TAG_Actor.key(), stl.getActor().name(), Field.Store.YES));

		doc.add(new StringField(STLTag.TAG_VersionInfo.key(), stl.getVersionInfo().value(), Field.Store.YES));
		if (stl.getActorInstance() != null)
			doc.add(new StringField(STLTag.TAG_ActorInstance.key(), stl.getActorInstance().value(), Field.Store.YES));

		// The creation date is formatted by sdf and parsed back into a long for a numeric field.
		long time = Long.parseLong(sdf.format(stl.getCreaDate().value()));
		doc.add(new LongField(STLTag.TAG_CreaDate.key(), time, Field.Store.YES));

		//store the indexing date
		time = Long.parseLong(sdf.format(new Date()));
		doc.add(new LongField(STLTag.TAG_StoreDate.key(), time, Field.Store.YES));

		// Duration is stored as a string field, so it compares as text, not as a number.
		doc.add(new StringField(STLTag.TAG_Duration.key(), stl.getDuration().value() + "", Field.Store.YES));
		
		// Stored under the Duration key with COM appended, and only when positive.
		long comDuration = ((STLMsgBase)stl).getCommunicationPartTime();
		if (comDuration > 0)
		{
			doc.add(new StringField(STLTag.TAG_Duration.key()+"COM", comDuration + "", Field.Store.YES));;
		}
		
		// Each initiating host adds another value to the same field.
		for (STLInitHost ih : stl.getInitHosts()) {
			doc.add(new StringField(STLTag.TAG_InitHost.key(), ih.getHostName(), Field.Store.YES));
		}
		
		if (stl.getRspHost() != null)
			doc.add(new StringField(STLTag.TAG_RspHost.key(), stl.getRspHost().getHostName(), Field.Store.YES));

		if ( stl.getRqSize() != null)
			doc.add(new LongField(STLTag.TAG_RQ_SIZE.key(), stl.getRqSize().value(), Field.Store.YES));
		
		if ( stl.getRspSize() != null)
			doc.add(new LongField(STLTag.TAG_RSP_SIZE.key(), stl.getRspSize().value(), Field.Store.YES));
		
		// Name and ID share one field. The ID is added only when it differs from the name, so
		// identical values are not indexed twice. The user block below follows the same rule.
		if (stl.getOrganization() != null) {
			if (stl.getOrganization().name() != null)
				doc.add(new StringField(STLTag.TAG_Organization.key(), stl.getOrganization().name(), Field.Store.YES));
			if ((stl.getOrganization().id() != null) && !stl.getOrganization().id().equals(stl.getOrganization().name()))
				doc.add(new StringField(STLTag.TAG_Organization.key(), stl.getOrganization().id(), Field.Store.YES));
		}

		if (stl.getUser() != null) {
			if (stl.getUser().name() != null)
				doc.add(new StringField(STLTag.TAG_User.key(), stl.getUser().name(), Field.Store.YES));
			if ((stl.getUser().id() != null) && !stl.getUser().id().equals(stl.getUser().name()))
				doc.add(new StringField(STLTag.TAG_User.key(), stl.getUser().id(), Field.Store.YES));
		}

		ArrayList<STLBufferReferences> refs = getBufferRefs();

		if (refs != null) {
			for (int i = 0; i < refs.size(); i++) {

				doc.add(new StringField(STLTag.TAG_BufferRef.key(), refs.get(i).value(), Field.Store.YES));
			}
		}

		//ids of log levels
		STLLevel[] levels = getLevelsLogged();
		// Each non-null level adds an IntField and its flag. The sum equals a bitwise OR only when
		// every flag is a distinct power of two, e.g. flags 1 and 4 give 5.
		int allLevelsFlagged = 0;
	
		for (int i= 0; i < levels.length; i++ )
		{
			if (levels[i] != null)
			{
				doc.add(new IntField(STLTag.TAG_LEVEL_VALUE.key(), levels[i].value(), Field.Store.YES));
				allLevelsFlagged += levels[i].bitFlag();
			}
		}
		
		//all the flags of the levels
		doc.add(new StringField(STLTag.TAG_LEVEL_NAME.key(), allLevelsFlagged + "", Field.Store.YES));

		ArrayList<STLPatID> pids  = stl.getPatIDs();
		if (pids != null)
		{
			for (int i = 0; i < pids.size(); i++) {
				doc.add(new StringField(STLTag.TAG_PatID.key(), pids.get(i).value(),Field.Store.YES));
			}
		}

		Set<String> indexIDs = stl.getIndexIDsList();
		if (indexIDs != null) {
			for (String id : indexIDs)
				doc.add(new StringField(STLTag.TAG_IDIndex.key(), id, Field.Store.YES));
		}

		ArrayList<String> indexText  =stl.getIndexTxtList();
		if (indexText != null) {
			// Colons become underscores before tokenizing. This text is indexed but not stored.
			for (int i = 0; i < indexText.size(); i++) {
				doc.add(new TextField(STLTag.TAG_TXT_INDEX.key(), indexText.get(i).replaceAll(":", "_"),
						Field.Store.NO));
			}
		}

		ArrayList<STLValue<?>> values = stl.getValues();
		if (values != null) {
			for (int i = 0; i < values.size(); i++) {
				STLValue<?> val = values.get(i);
				// Analyzing values are tokenized as text. All others are indexed as exact strings.
				if (val.isAnalyzing())
					doc.add(new TextField(val.tag().key(), val.valueString(), Field.Store.YES));
				else
					doc.add(new StringField(val.tag().key(), val.valueString(), Field.Store.YES));
			}
		}
		
		List<String> subRefs = ((STLMsgBase)stl).subReferences();

		if (subRefs != null) {
			for (String subRef : subRefs) {
				doc.add( new StringField(STLTag.TAG_SubRef.key(), subRef, Field.Store.YES));
			}
		}

		// If the PartHisto code item is missing, indexList is null and addPart indexes every part.
		// addAll then defaults to false.
		CodeItem ci = msgProcessor.cfg().getCI("PartHisto");
		
		// Walks the part tree from the current part, with an empty set tracking the part names
		// already added.
		addPart(doc, ((STLMsgBase)stl).getActPart(), true, ci != null ? ci.getAttrValBool("addAll", false) : false, new HashSet<String>(), ci, stl);
		

		if (l.isTraceEnabled())
			l.trace("["+hashCode()+"] addDoc :"+doc);
		segment.metadataWriter().addDocument(doc);

	}

	private void addPart(Document doc, STLPart part, boolean isFirst, boolean addAll, Set<String> stored, CodeItem indexList, STL stl) throws Exception
	{
		// Without an index list every part is added. With one, the root uses the addFirst
		// attribute (defaulting to addAll) and children use addAll. Either way, a part whose ident
		// is listed as a code item is still added.
		boolean add = true;
		if (part != null)
		{
			
			if (indexList != null)
			{
			
				if (isFirst)
				{
					add = indexList.getAttrValBool("addFirst",addAll);
					if (!add)
						add = indexList.ciExists(part.getIdent().toString());
				}
				else
				{
					add = addAll;
					if (!add)
						add = indexList.ciExists(part.getIdent().toString());
				}
			}
			
			if (add)
			{
				// The first part added is named after the transaction, as
				// device.actor[.instance].action. Example: device D, actor A, no instance, action
				// X gives D.A.X. A field with that name holds the part's total time.
				if (stored.size() == 0)
				{
					String mainPart = stl.getDevice()+"."+stl.getActor()+"."+(stl.getActorInstance() != null ? stl.getActorInstance().valueString()+"." : "")+stl.getAction().valueString();
					doc.add(new StringField(STLTag.TAG_Parts.key(), mainPart , Field.Store.YES));
					doc.add(new StringField(mainPart, part.getAllDoneIn()+"", Field.Store.YES));
					stored.add(mainPart);
				}
				else
				{
					// Later parts are keyed by their ident, and only the first occurrence of an
					// ident is indexed.
					if (!stored.contains(part.getIdent().toString()))
					{
						doc.add(new StringField(STLTag.TAG_Parts.key(), part.getIdent().toString() , Field.Store.YES));
						doc.add(new StringField(part.getIdent().toString(), part.getAllDoneIn()+"", Field.Store.YES));
						stored.add(part.getIdent().toString());
					}
				}
			}
			
			// Children are visited even when their parent was skipped. If the root is skipped, the
			// first child added takes the transaction name.
			List<STLPart> childs = part.getChilds(); 
			if (childs != null)
			{
				for (STLPart p : childs)
				{
					addPart(doc, p, false, addAll, stored, indexList, stl);
				}
			}
		}
	}
	/**
	 * Example: "a-b c/d" becomes "a.b.c.d". A null action is indexed as the literal text "Action
	 * is null".
	 */
	private static String normalizeString(String action) {
		
		if (action == null)
			return "Action is null";
		action = action.replaceAll("-", ".");
		action = action.replaceAll(" ", ".");
		action = action.replaceAll("/", ".");
		return action;
	}

	private String createRef(String id) {
		
		// Example: ID abc becomes [{_RefID:abc_}], the marker written into the log by the levels.
		return "[{_RefID:" + id + "_}]";
	}

	public Throwable hassError() {
		// Passes on whatever error the segment reports.
		return segment.hasError();
	}

	public void addBufferRef(STLBufferReferences ref) {
		// The list is created lazily, so getBufferRefs returns null until the first reference is
		// added.
		if (bufferRefs == null)
			bufferRefs = new ArrayList<STLBufferReferences>();
		bufferRefs.add(ref);
	}

	public ArrayList<STLBufferReferences> getBufferRefs() {
		return bufferRefs;
	}

	//we need to commit - so we sync io buffer to disk -  then we commit the writer 
	void forceWrite() throws Exception
	{
		System.out.println("msgProcObj force write");
		l.debug("["+hashCode()+"] forceWrite -> forceWrite of bufferWriter and commit metadataWriter");
		// Buffer data is forced out before the metadata commit, so committed documents never point
		// at data not yet written.
		segment.bufferWriter().forceWrite();
		segment.metadataWriter().commit();
	}

	public VelleRioSegment luceneSegment() {
		
		return this.segment;
	}

	public STLMsgProcLuceneIndex processorLucene() {
		return (STLMsgProcLuceneIndex) this.processor();
	}

	
	public void importJSON(JSONObject json) throws Exception
	{
		Document doc = new Document();
		// The single-argument get is used for fields the document always receives. The
		// two-argument form with false may return null, and each such result is checked.
		doc.add(new StringField(STLTag.TAG_ID.key(), (String)json.get(STLTag.TAG_ID.key()), Field.Store.YES));
		String val = (String)json.get(STLTag.TAG_ContextID.key(),false);
		if (val != null)
			doc.add(new StringField(STLTag.TAG_ContextID.key(), val, Field.Store.YES));
		val = (String)json.get(STLTag.TAG_ContextRefID.key(),false);
		if (val != null)
			doc.add(new StringField(STLTag.TAG_ContextRefID.key(), val, Field.Store.YES));
		doc.add(new StringField(STLTag.TAG_ThreadID.key(), (String)json.get(STLTag.TAG_ThreadID.key()), Field.Store.YES));
		doc.add(new StringField(STLTag.TAG_Type.key(), (String)json.get(STLTag.TAG_Type.key()), Field.Store.YES));
		doc.add(new StringField(STLTag.TAG_Device.key(), (String)json.get(STLTag.TAG_Device.key()), Field.Store.YES));
		doc.add(new StringField(STLTag.TAG_Action.key(), (String)json.get(STLTag.TAG_Action.key()), Field.Store.YES));
		doc.add(new StringField(STLTag.TAG_Actor.key(), (String)json.get(STLTag.TAG_Actor.key()), Field.Store.YES));
		val = (String)json.get(STLTag.TAG_VersionInfo.key(),false);
		if (val != null)
			doc.add(new StringField(STLTag.TAG_VersionInfo.key(), val, Field.Store.YES));
		val = (String)json.get(STLTag.TAG_ActorInstance.key(),false);
		if (val != null)
		doc.add(new StringField(STLTag.TAG_ActorInstance.key(), val, Field.Store.YES));
		// CreaDate must be a numeric string such as sdf produces, otherwise parseLong throws.
		long time = Long.parseLong((String)json.get(STLTag.TAG_CreaDate.key()));
		doc.add(new LongField(STLTag.TAG_CreaDate.key(), time, Field.Store.YES));
		doc.add(new StringField(STLTag.TAG_Duration.key(), (String)json.get(STLTag.TAG_Duration.key()) + "", Field.Store.YES));
		val = (String)json.get(STLTag.TAG_InitHost.key(),false);
		if (val != null)
		{
			// A comma-separated host list is split and trimmed. Example: "h1, h2" gives the values
			// h1 and h2.
			String hosts[] = val.split(",");
			for (String host : hosts)
			{
				doc.add(new StringField(STLTag.TAG_InitHost.key(), host.trim(), Field.Store.YES));
			}
		}
		val = (String)json.get(STLTag.TAG_RspHost.key(),false);
		if (val != null)
			doc.add(new StringField(STLTag.TAG_RspHost.key(), val, Field.Store.YES));
		val = (String)json.get(STLTag.TAG_RQ_SIZE.key(),false);
		if (val != null)
			doc.add(new LongField(STLTag.TAG_RQ_SIZE.key(), Long.parseLong(val), Field.Store.YES));
		val = (String)json.get(STLTag.TAG_RSP_SIZE.key(),false);
		if (val != null)
			doc.add(new LongField(STLTag.TAG_RSP_SIZE.key(), Long.parseLong(val), Field.Store.YES));
		
		val = (String)json.get(STLTag.TAG_Organization.key(),false);
		if (val != null)
			doc.add(new StringField(STLTag.TAG_Organization.key(), val, Field.Store.YES));
			
		val = (String)json.get(STLTag.TAG_User.key(),false);
		if (val != null)
			doc.add(new StringField(STLTag.TAG_User.key(), val, Field.Store.YES));

		// Each reference begins with a key before the first "|*|". That key names a JSON object
		// holding buffer and metadata, which is rewritten into this segment.
		JSONArray values = (JSONArray)json.get(STLTag.TAG_BufferRef.key(),false);
		if (values != null) 
		{
			for (int i = 0; i < values.length(); i++) {
				String bufferRef = (String) values.get(i);
				int firstIndex = bufferRef.indexOf("|*|");
				
				JSONObject bufferJson = (JSONObject)json.get(bufferRef.substring(0,firstIndex));
				String buffer = (String)bufferJson.get("buffer");
				String metadata = (String)bufferJson.get("metadata");
				
				SDataFilePointer newPointer = segment.bufferWriter().write(new SDataFileStoreRq(buffer.getBytes(), deflaterLevel, false,
						metadata.split("\\|\\*\\|")));
				
				// Example: old|*|rest becomes newID|*|rest. A reference without the separator
				// makes indexOf return -1, and substring then throws.
				String newBufferRef = newPointer.toID()+bufferRef.substring(firstIndex); 
				                    
				doc.add(new StringField(STLTag.TAG_BufferRef.key(), newBufferRef, Field.Store.YES));
			}
		}
		
		//ids of log levels
		values = (JSONArray)json.get(STLTag.TAG_LEVEL_VALUE.key(),false);
		int allLevelsFlagged = 0;
		if (values != null)
		{
	
			for (int i= 0; i < values.length(); i++ )
			{
				// Levels arrive as numeric strings and are mapped back to STLLevel, then summed
				// exactly as in addLog.
				STLLevel level = STLLevel.level4Int(Integer.valueOf(( (String)values.get(i))));
				doc.add(new IntField(STLTag.TAG_LEVEL_VALUE.key(), level.value(), Field.Store.YES));
				allLevelsFlagged += level.bitFlag();
			}
		}
		
		doc.add(new StringField(STLTag.TAG_LEVEL_NAME.key(), allLevelsFlagged + "", Field.Store.YES));

		values = (JSONArray)json.get(STLTag.TAG_PatID.key(),false);
		if (values != null)
		{
			for (int i = 0; i < values.length(); i++) 
			{
				doc.add(new StringField(STLTag.TAG_PatID.key(), (String) values.get(i), Field.Store.YES));
			}
		}
		
		// The document's own ID is always indexed, matching addIndexIDs in addLog.
		doc.add(new StringField(STLTag.TAG_IDIndex.key(), (String)json.get(STLTag.TAG_ID.key()), Field.Store.YES));
		values = (JSONArray)json.get(STLTag.TAG_IDIndex.key(),false);
		if (values != null)
		{
			for (int i = 0; i < values.length(); i++) {
				doc.add(new StringField(STLTag.TAG_IDIndex.key(), (String)values.get(i), Field.Store.YES));
			}
		}
	
		values = ((JSONArray) json.get(STLTag.TAG_SubRef.key(),false));
		if (values != null) {
			for (int i = 0; i < values.length(); i++) {
				doc.add( new StringField(STLTag.TAG_SubRef.key(), (String)values.get(i), Field.Store.YES));
			}
		}
		
		JSONArray parts = ((JSONArray) json.get(STLTag.TAG_Parts.key(),false));
		if (parts != null) {
			for (int i = 0; i < parts.length(); i++) {
				doc.add(new StringField(STLTag.TAG_Parts.key(), (String)parts.get(i), Field.Store.YES));
			}
		}

		//one field per part, named after the part, holding its time
		values = ((JSONArray) json.get(STLTag.TAG_PartsTime.key(),false));
		if (values != null) {
			// Parts and times are paired by position, so PartsTime requires Parts to be present
			// and of equal length.
			if (parts.length() != values.length())
				throw new Exception("NOT same count of parts and PartsTime");
			for (int i = 0; i < values.length(); i++) {
				doc.add(new StringField((String)parts.get(i), (String)values.get(i), Field.Store.YES));
			}
		}
		
		if (l.isTraceEnabled())
			l.trace("["+hashCode()+"] importJSON addDoc :"+doc);
		segment.metadataWriter().addDocument(doc);
	}


	/**
	 * Accumulates multipart text. type starts as an empty string. Only the three-argument
	 * constructor sets level, so the other constructor leaves it null.
	 */
	class STLContentStringMultipart extends STLContent<StringBuffer> {
		String type = "";
		STLLevel level;
		public STLContentStringMultipart(StringBuffer buffer, String description, STLLevel level) {
			super(buffer,description);
			this.level = level;
		}

		public STLContentStringMultipart(StringBuffer buffer, STLContentDescriptions key) {
			super(buffer,key.name());
		}

		/**
		 * Serializes the accumulated text with the platform default charset. read reverses this.
		 */
		public byte[] write(STL l) {
			return getContent().toString().getBytes();
		}

		public StringBuffer read(byte[] out) {
			return new StringBuffer(new String(out));
		}

		public String getType() {
			return type;
		}

		public void setType(String type) {
			this.type = type;
		}
	}

	/**
	 * Field type that is indexed and tokenized, records documents only (no frequencies or
	 * positions), omits norms and is stored. freeze makes it unchangeable once built.
	 */
	public static final FieldType TYPE_STORED = new FieldType();
	static {
		TYPE_STORED.setIndexed(true);
		TYPE_STORED.setIndexOptions(FieldInfo.IndexOptions.DOCS_ONLY);
		TYPE_STORED.setTokenized(true);
		TYPE_STORED.setOmitNorms(true);
		TYPE_STORED.setStored(true);
		TYPE_STORED.freeze();
	}

	/**
	 * A field using TYPE_STORED, which, unlike StringField, is tokenized.
	 */
	class StoredStringField extends Field {
		public StoredStringField(String name, String value) {
			super(name, value, TYPE_STORED);
		}
	}
	
	/**
	 * Reports only the runtime class name, with no transaction details.
	 */
	public String toString() { return "STLProcObj ["+this.getClass().getName()+"]"; };
	

}
