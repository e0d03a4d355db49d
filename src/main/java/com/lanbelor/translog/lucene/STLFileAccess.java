/*
 * Caches Lucene index searchers per index directory and segment, and closes cached ones left idle
 * too long. The root object from instance() maps absolute directory paths to per-directory objects
 * made by index(); segment() and searcher() work only on those, since the root has no directory
 * and throws. Per-directory objects keep segment objects and keyed searchers, and a daemon thread
 * started by the root wakes every minute and closes searchers idle past their lifetime.
 */
package com.lanbelor.translog.lucene;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.search.IndexSearcher;

public final class STLFileAccess {
    private static Logger l = Logger.getLogger(STLFileAccess.class.getName());
    /**
     * Keyed searchers of this directory, keyed by directory path, segment name and caller key
     * joined by underscores; every access locks this map, which the sweeper also takes.
     */
    private final HashMap<String, SIndexSearcher> cachedSearcher = new HashMap<String, SIndexSearcher>();

    /**
     * Filled only on the root, from absolute path to the per-directory object; the sweeper walks
     * it.
     */
    private ConcurrentHashMap<String, STLFileAccess> mapReaders = new ConcurrentHashMap<String,STLFileAccess>();
    private ConcurrentHashMap<String, VelleRioSegment> segments = new ConcurrentHashMap<String, VelleRioSegment>();
    private File indexDir = null;
    private String indexDirStr = null;
    private static STLFileAccess instance = new STLFileAccess();
    private Thread td = null;

    private STLFileAccess(){
        // "Singleton pattern"
        startMonitorThread();
    }

    /**
     * Starts the thread that periodically closes cached searchers whose lifetime is over.
     */
    private void startMonitorThread() {
        // A thread that has ended, for example after an unchecked exception left its loop, is
        // replaced, so each instance() call can revive the sweeper.
        if ( td == null || !td.isAlive()) {
            td = new Thread() {
                public void run() {
                    while (true) {
                        synchronized (mapReaders) {
                            l.debug("STLFileAccess::(Synchronized)Run::Number of mapReaders: " + mapReaders.size());
                            Iterator<String> itMapReader = mapReaders.keySet().iterator();
                            while(itMapReader.hasNext()) {
                                String keyMapReader = itMapReader.next();
                                l.debug("STLFileAccess::(Synchronized)Run::Checking MapReader with key: " +keyMapReader);
                                STLFileAccess fileAccess = mapReaders.get(keyMapReader);
                                // Each directory's searchers are checked under that directory's
                                // lock while the root map stays locked, so an index() call that
                                // must create an entry waits until the pass ends.
                                HashMap<String, SIndexSearcher> cachedSearcher = fileAccess.cachedSearcher;
                                synchronized (cachedSearcher){
                                    l.debug("STLFileAccess::(Synchronized)Run::Number of cachedSearcher: " + cachedSearcher.size());
                                    // Expired keys are gathered first and removed after the scan,
                                    // since removing from a HashMap while iterating its key set
                                    // breaks the iterator.
                                    ArrayList<String> remove = new ArrayList<String>();
                                    Iterator<String> it = cachedSearcher.keySet().iterator();
                                    while (it.hasNext()) {
                                        String key=it.next();
                                        l.debug("STLFileAccess::(Synchronized)Run::Checking CachedSearcher with key: " + key);

                                        SIndexSearcher s = cachedSearcher.get(key);
                                        l.debug("STLFileAccess::(Synchronized)Run::Checking " + (s.lastUsed + s.maxLiveMilliSec)  + " < " + System.currentTimeMillis());
                                        l.debug("STLFileAccess::(Synchronized)Run::Remaining lifetime: " + (s.lastUsed + s.maxLiveMilliSec - System.currentTimeMillis()) + " ms");
                                        // A searcher expires once lastUsed plus its lifetime lies
                                        // in the past: last used at time 0 with 300000 ms, it is
                                        // closed on the first pass after 300000.
                                        if ((s.lastUsed + s.maxLiveMilliSec) < System.currentTimeMillis()) {
                                            l.debug("STLFileAccess::(Synchronized)Run::Lifetime is over");
                                            remove.add(key);
                                        } else {
                                            l.debug("Do not close searcher :" + key);
                                        }
                                    }
                                    l.debug("STLFileAccess::(Synchronized)Run::Searcher to remove: " + remove.size());
                                    for (String k : remove) {
                                        SIndexSearcher removedIndexSearcher = cachedSearcher.remove(k);
                                        l.debug("Auto CLOSE searcher :" + k);
                                        try {
                                            // The reader is closed after its searcher leaves the
                                            // map; an IOException here is printed and the
                                            // remaining keys are still handled.
                                            removedIndexSearcher.getIndexReader().close();
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            }
                        }
                        try {
                            // Passes run about once a minute, so a searcher may stay open up to a
                            // minute past its lifetime.
                            Thread.sleep(60*1000 );
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            };
            // the sweeper does not keep the application from ending
            td.setDaemon(true);
            td.start();
        }
    }

    /**
     * Per-directory objects start no thread and keep an empty mapReaders; the root's sweeper
     * reaches them through its own map.
     */
    private STLFileAccess(File indexDir){
        this.indexDir =indexDir;
        this.indexDirStr =indexDir.getAbsolutePath();
    }

    public ArrayList<VelleRioSegmentInfo> segmentsInfo() throws Exception {
        return STLUtil.segmentsInfo(indexDir);
    }

    public VelleRioSegment segment(String segName) throws Exception {
        //check cache
        if(indexDir==null){
            throw new Exception("unable to get segment for NULL indexDir - call segment() and searcher() on index() result NOT on instance())");
        }
        // Checked first without a lock and again inside it, so two threads asking for the same new
        // segment share one object.
        VelleRioSegment seg =  segments.get(indexDirStr+segName);
        if(seg==null){
            synchronized (segments) {
                seg = segments.get(indexDirStr + segName);
                if (seg == null) {
                    seg = new VelleRioSegment(new File(indexDir,segName));
                    segments.put(indexDirStr + segName, seg);
                }
            }
        }

        return seg;
    }

    /**
     * Opens a new searcher with an empty key that is not cached: neither the sweeper nor
     * removeSearcher sees it, so the caller must close its reader.
     */
    public SIndexSearcher searcher(String segName) throws Exception {
        return new SIndexSearcher(segment(segName),"");
    }

    public SIndexSearcher searcher(String segName, String searcherKey ) throws Exception {

        VelleRioSegment seg = segment(segName);
        // For example, directory /idx, segment s1 and key u7 give /idx_s1_u7.
        String key = indexDirStr +"_" +segName+"_" +searcherKey;
        SIndexSearcher s;
        // Looked up and touched under the lock the sweeper takes, so it does not close a searcher
        // that is handed out here.
        synchronized (cachedSearcher) {
            s =  cachedSearcher.get(key);
            if(s==null) {
                // no searcher -> create new
                s = new SIndexSearcher(seg, key);
                cachedSearcher.put(key, s);
                l.debug("STLFileAccess::searcher-Added new searcher with key '" + key + "', size: "+cachedSearcher.size() );
            }else{
                // return old Search
                // set new lastUsed
                s.lastUsed = System.currentTimeMillis();
                l.debug("STLFileAccess::searcher-Reusing searcher with key '" + key + "', size: "+cachedSearcher.size() );
            }
        }
        return s;
    }

    /**
     * Closes whatever searcher is cached under the given searcher's key, and removes the entry
     * even when nothing was cached.
     */
    public void removeSearcher(SIndexSearcher searcher) throws Exception {
        synchronized (cachedSearcher) {
           SIndexSearcher s = cachedSearcher.get(searcher.key);
           if(s!=null) {
                l.info("removeSearcher and close:" + s.key);
               s.getIndexReader().close();
           }
           cachedSearcher.remove(searcher.key);
        }
    }

    /**
     * Closes and removes every searcher of this directory whose key ends in an underscore and
     * searcherKey, across all segments: key u7 matches both /idx_s1_u7 and /idx_s2_u7. Removal
     * goes through the iterator so the scan stays valid.
     */
    public boolean removeSearcher(String searcherKey) throws Exception {

        boolean found = false;
        synchronized (cachedSearcher) {
            Iterator<SIndexSearcher> searchers = cachedSearcher.values().iterator();
            while(searchers.hasNext()){
                SIndexSearcher s = searchers.next();
                l.info("removeSearcher? :" + s.key+" - searching for :" + searcherKey);
                if(s.key.endsWith("_" +searcherKey )){
                    l.info("removeSearcher :" + s.key);
                    s.getIndexReader().close();
                    found = true;
                    searchers.remove();
                }
            }
        }
        return found;
    }

    public SIndexSearcher removeSearcher(String segName, String searcherKey) throws Exception {

        if(indexDir==null){
            throw new Exception("unable to get segment for NULL indexDir - call segment() and searcher() on index() result NOT on instance())");
        }
        synchronized (cachedSearcher) {
            // Removing first means a searcher is closed only if it was in the cache; the closed
            // searcher is returned, or null when none matched.
            SIndexSearcher s = cachedSearcher.remove(indexDirStr + "_" + segName + "_" + searcherKey);
            if (s != null) {
                s.getIndexReader().close();
                return s;
            }
        }

        return null;
    }


    public static STLFileAccess instance(){
        //check thread
        instance.startMonitorThread();
        return instance;
    }

    /**
     * Uses the same check, lock and check-again pattern as segment(); on a per-directory object
     * this fills that object's own map, which no sweeper walks.
     */
    public STLFileAccess index(File indexDir) throws Exception {
        //check cache
        String path = indexDir.getAbsolutePath();
        STLFileAccess index = mapReaders.get(path);
        if(index==null){
            synchronized (mapReaders) {
                index = mapReaders.get(path);
                if (index == null) {
                    index = new STLFileAccess(indexDir);
                    mapReaders.put(path, index);
                }
            }
        }
        return index;
    }

    /**
     * Inner class, so each searcher belongs to the STLFileAccess that made it; it adds the cache
     * key, idle lifetime and last-use time the sweeper reads.
     */
    public class SIndexSearcher  extends IndexSearcher {
        /**
         * Idle allowance of 5 minutes, which is 300000 ms.
         */
        int maxLiveMilliSec =5*60*1000;
        /**
         * Set at creation and refreshed only when searcher(segName, searcherKey) hands out the
         * cached object, not by searching with it.
         */
        long lastUsed=System.currentTimeMillis();
        String key = null;
        private int lastSeachPos = -1;

        SIndexSearcher(VelleRioSegment seg, String key) throws Exception {
            // Each searcher opens its own DirectoryReader on the segment, so two keys for one
            // segment hold two readers.
            super(DirectoryReader.open(seg.ensureDirsCreated()));
            this.key =key;
        }

        public int getLastSeachPos() {
            return lastSeachPos;
        }

        public void setLastSeachPos(int lastSeachPos) {
            this.lastSeachPos = lastSeachPos;
        }
    }
}
