/*
 * Reads a zip stream from the HTTP request body, parses each entry as one JSON log and writes it
 * into the lucene index of the transaction's own STL log. The creation date of each log chooses
 * the write segment. Segments opened during this request are kept in a list and reused when they
 * cover the date; otherwise a new one is requested from the lucene index. After the loop, whether
 * it ends normally or by an exception, every opened segment is committed and released. The
 * response body reports how many entries were imported, and any failure is wrapped into one
 * SException.
 */
package com.lanbelor.translog.query.susi;

import com.lanbelor.exception.SException;
import com.lanbelor.exception.info.SExceptionInfoSoap;
import com.lanbelor.generalpurpose.utils.filesystem.FileSystemUtil;
import com.lanbelor.json.JSONObject;
import com.lanbelor.susi.core.service.handler.HandlerTerminationCondition;
import com.lanbelor.susi.core.service.handler.callback.SusiHandlerExecutionCallBack;
import com.lanbelor.susi.http.SusiHttpTransactionInstance;
import com.lanbelor.translog.log.msg.STLMsgBase;
import com.lanbelor.translog.log.obj.STLTag;
import com.lanbelor.translog.lucene.VelleRioSegment;
import com.lanbelor.translog.lucene.STLProcObjLuceneIndex;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Imports a zip of JSON logs received over HTTP into the lucene index of the actual STL log.
 */

public class STLJsonZipImportHandlerHandler extends SusiHandlerExecutionCallBack<SusiHttpTransactionInstance> {

    @Override
    public HandlerTerminationCondition execute(SusiHttpTransactionInstance trans) throws SException {
        OutputStream out = null;
        try {
            InputStream inServlet = trans.data().inputData().inputStream();

            ZipInputStream in = new ZipInputStream(inServlet);
            ZipEntry entry = null;
            int cnt = 0;
            // Creation dates must follow this pattern of year down to milliseconds, otherwise
            // parse throws and the whole import fails.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmssSSS");
            List<VelleRioSegment> segmentsUsed = new ArrayList<>();
            try {
                while ((entry = in.getNextEntry()) != null) {
                    cnt++;
                    trans.stl().debug("start to import log " + entry.getName());
                    // Looked up again for every entry from the transaction's STL log; the cast
                    // requires that log to be an STLMsgBase.
                    STLProcObjLuceneIndex actMsgProcLucene = (STLProcObjLuceneIndex) ((STLMsgBase) trans.stl())
                            .getProcessorObj(STLProcObjLuceneIndex.class);
                    // Without a lucene processor there is no index to import into, so the request
                    // fails at the first entry; a zip with no entries never reaches this check.
                    if (actMsgProcLucene == null) {
                        throw new SException(SExceptionInfoSoap.UnableToProcessHttpRq, "actual QuareTecServer STL log " +
                                "has NO STL lucene index processor configured, unable to import received logs", handler().buildCfgHierarchyInfo());
                    }
                    ByteArrayOutputStream logStream = new ByteArrayOutputStream();
                    // ZipInputStream reports end-of-stream at the boundary of the current entry,
                    // so only this entry's bytes are read.
                    FileSystemUtil.copyInOut(in, logStream);
                    // The bytes are decoded with the platform default charset.
                    JSONObject jsonLog = new JSONObject(new String(logStream.toByteArray()));
                    Date date = sdf.parse((String) jsonLog.get(STLTag.TAG_CreaDate.key()));
                    trans.stl().debug("add jsonLog '" + jsonLog.get(STLTag.TAG_ID.key()) + "' from :" + date);
                    VelleRioSegment usedSeg = null;

                    // reuse a segment already opened for writing when it covers the log's date
                    for (VelleRioSegment seg : segmentsUsed) {
                        if (seg.segmentCalculator().doesSegmentMatch(date.getTime())) {
                            usedSeg = seg;
                            break;
                        }
                    }
                    if (usedSeg == null) {
                        // The new segment is remembered so that later entries of the same period
                        // reuse it instead of opening it again, and so that the finally block
                        // commits it.
                        usedSeg = actMsgProcLucene.luceneSegment().lucene().segmentForWrite(date.getTime());
                        segmentsUsed.add(usedSeg);
                    }
                    // A separate processor for each entry binds the configured lucene processor to
                    // the segment chosen for that entry's date.
                    STLProcObjLuceneIndex msgProc = new STLProcObjLuceneIndex(trans.stl(), actMsgProcLucene.processorLucene(), usedSeg);
                    msgProc.importJSON(jsonLog);
                }
            } finally {
                // every segment is released, even after a failed commit
                Exception commitError = null;
                for (VelleRioSegment seg : segmentsUsed) {
                    try {
                        seg.commit();
                    } catch (Exception e) {
                        commitError = e;
                    }
                    seg.releaseWriteSegment();
                }
                // If several commits fail, only the last error is kept; throwing it here also
                // replaces any exception that the import loop raised.
                if (commitError != null)
                    throw commitError;
            }

            // cnt counts entries started, so a zip with 3 entries answers "SUCCESS imported '3'
            // logs".
            if (cnt == 0) {
                trans.data().httpRsp().getOutputStream().write("NO ZipEntry received".getBytes());
            } else {
                trans.data().httpRsp().getOutputStream().write(("SUCCESS imported '" + cnt + "' logs").getBytes());
            }

        } catch (Throwable e) {
            // Every failure, including import and commit errors, is reported under the output
            // stream error code, with the request URL and this handler's name as location.
            throw new SException(SExceptionInfoSoap.UnableToWriteToServletOutPutStream, trans.data().httpRqContent()
                    .getRequestURL() + "/" + getName(), e);
        } finally {
            try {
                // The request input is closed on every path; a failure while closing is only
                // logged as a notice, so it does not replace the result or the thrown error.
                trans.data().inputData().close();
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                trans.stl().notice(e);
            }
        }
        return HandlerTerminationCondition.CONTINUE;
    }

    public String getName() {
        return "STLJsonZipImportHandlerHandler";
    }


    public static void main(String[] args) throws Exception {
    }

}
