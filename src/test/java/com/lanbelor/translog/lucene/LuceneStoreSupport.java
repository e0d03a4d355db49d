/*
 * Helpers for the Lucene index tests. useStore writes an STL config with a single processor named
 * LuceneIndex on a store folder and points the stl.config system property at it, so it has to run
 * before logs are made from FAC. docs, read and buffer then look inside one segment of that store:
 * its documents and the buffers their BufferRefs point to.
 */
package com.lanbelor.translog.lucene;

import com.lanbelor.sfsbuffer.SDataFileAccess;
import com.lanbelor.sfsbuffer.SDataFilePointer;
import com.lanbelor.sfsbuffer.SDataFileReadRsp;
import com.lanbelor.translog.log.msg.STLFac;
import com.lanbelor.translog.log.obj.STLAction;
import com.lanbelor.translog.log.obj.STLActor;
import com.lanbelor.translog.log.obj.STLActorInstance;
import com.lanbelor.translog.log.obj.STLCurrentThreadPolicy;
import com.lanbelor.translog.log.obj.STLDevice;
import com.lanbelor.translog.log.obj.STLType;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.lucene.document.Document;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.MatchAllDocsQuery;
import org.apache.lucene.search.ScoreDoc;

/**
 * An STL config with one lucene index processor named "LuceneIndex" on a store folder, used by
 * the logs the tests make.
 */
public class LuceneStoreSupport {

	/**
	 * Shared factory; the tests call instantiate on it with their own action, and these type,
	 * device, actor and instance values show up in the log's first part name, e.g.
	 * "SpiritXDS.XdsRegistryProxy.i.order/get list".
	 */
	public static final STLFac FAC = new STLFac(STLType.Backend, STLDevice.SpiritXDS, STLActor.XdsRegistryProxy, new STLActorInstance("i"),
			new STLAction("a"), STLCurrentThreadPolicy.SingleInstanceOnThread);

	public static void useStore(File cfgDir, File store, String attributes) throws Exception {
		File cfg = new File(cfgDir, "STLConfig.xml");
		// attributes is spliced raw into the element, so callers pass whole name="value" pairs
		// with their own quotes.
		Files.write(cfg.toPath(), ("<STLConfig><Processors><LuceneIndex classLoadName=\"com.lanbelor.translog.log.cfg.LuceneIndexProcessorCfg\""
				+ " processorClass=\"com.lanbelor.translog.lucene.STLMsgProcLuceneIndex\" level=\"DEBUG\" dir=\"" + store.getPath() + "\" " + attributes
				+ "/></Processors></STLConfig>").getBytes(StandardCharsets.UTF_8));
		// The property is process-wide, so tests that call this clear it afterwards.
		System.setProperty("stl.config", cfg.getPath());
	}

	/**
	 * every document of the segment
	 */
	public static Document[] docs(File store, String segName) throws Exception {
		IndexSearcher s = STLFileAccess.instance().index(store).searcher(segName);
		// Only the first 100 hits are taken, so a segment with more documents returns 100 of them.
		ScoreDoc[] hits = s.search(new MatchAllDocsQuery(), 100).scoreDocs;
		Document[] docs = new Document[hits.length];
		for (int i = 0; i < hits.length; i++)
			docs[i] = s.doc(hits[i].doc);
		// The reader is closed once the documents are loaded, which leaves the returned documents
		// usable.
		s.getIndexReader().close();
		return docs;
	}

	/**
	 * the buffer a BufferRef points to
	 */
	public static SDataFileReadRsp read(File store, String segName, String bufferRef) throws Exception {
		File dir = new File(new File(store, segName), "buffer");
		// The pointer id is the text before the first '|', e.g. "old-1|*|6|*|Content|*|Text|*|rq"
		// gives "old-1"; a ref with no '|' makes substring throw.
		String id = bufferRef.substring(0, bufferRef.indexOf('|'));
		return SDataFileAccess.accessReadOnly(segName, dir, dir).readAll(SDataFilePointer.toDataFilePointer(id));
	}

	/**
	 * the text of the buffer a BufferRef points to
	 */
	public static String buffer(File store, String segName, String bufferRef) throws Exception {
		return new String(read(store, segName, bufferRef).data(), StandardCharsets.UTF_8);
	}
}
