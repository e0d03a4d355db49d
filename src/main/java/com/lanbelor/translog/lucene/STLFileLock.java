package com.lanbelor.translog.lucene;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;

import org.apache.log4j.Logger;

/**
 * Helper that caches the locks for a File
 *
 */
public class STLFileLock {
    private File file = null;
    private FileLock fLock = null;
    private FileChannel fChannel = null;
    private Logger sysLog = Logger.getLogger(STLFileLock.class);
    private boolean readOnly = false;

    /**
     * Creates missing parent folders up front so opening the channel later does not fail for a
     * missing path.
     */
    public STLFileLock(File f) {
        this.file = f;
        // check parent Folder
        if (f.getParentFile() != null) {
            f.getParentFile().mkdirs();
        }
        sysLog.debug("craete for file :" + f.getAbsolutePath());
    }

    /**
     * @throws IOException if unable to lock
     */
    public void tryLockFileForced() throws IOException {
        // On failure the channel is closed as well, so a later attempt opens a new one.
        this.tryLockFile();
        if (getFLock() == null) {
            releaseFileLock( true);
            throw new IOException("unable to lock file :" + getFile().getAbsolutePath());
        }
    }

    public void lockFile() throws IOException {
        this.tryLockFile(false);
    }

    public void lockFile(String message) throws Exception {
        this.tryLockFile(false);
        if( message!=null){
            // Writing requires the lock, so the message is written only after lockFile has blocked
            // until the lock is held.
            writeFile(message.getBytes());
        }else{
            writeFile("".getBytes());
        }
    }


    public void tryLockFile() throws IOException {
        this.tryLockFile(true);
    }

    public void openWithoutLockReadOnly() throws IOException {

        sysLog.debug("openWithoutLock :" + file.getAbsolutePath());
        if (fChannel == null) {
            readOnly = true;
            sysLog.debug("create new FileChannel readOnly" );
            // Read-only mode sets no lock; readFile allows it through the readOnly flag, while
            // writeFile still refuses.
            fChannel = (new RandomAccessFile(file, "r")).getChannel();
        }
    }

    /**
     * @param tryLock set true if try only
     * @throws IOException
     */
    private void tryLockFile(boolean tryLock) throws IOException {

        sysLog.debug("lockFile :" + file.getAbsolutePath() + ", tryLock :" + tryLock);
        if (fChannel == null) {
            sysLog.debug("create new FileChannel " );
            fChannel = (new RandomAccessFile(file, "rw")).getChannel();
        } else {
            sysLog.debug("use old FileChannel " );
        }
        // try to get the lock if there is no valid one
        if( fLock==null || !fLock.isValid()){
            sysLog.debug("create new FileLock ");
            if (tryLock) {
                // tryLock returns null when another process holds the lock, which callers detect
                // through getFLock().
                fLock = fChannel.tryLock();
            } else {
                fLock = fChannel.lock();
            }
        } else {
            sysLog.debug("use old FileLock ");
        }
    }


    public void releaseFileLock() throws IOException {
        releaseFileLock( true);
    }

    /**
     * @param closeChannel Close FileChannel if true
     * @throws IOException
     */
    public void releaseFileLock( boolean closeChannel) throws IOException {

        sysLog.debug("releaseFileLock :" + file.getAbsolutePath() + ", closeChannel :" + closeChannel  );
        if(fLock!=null && fLock.isValid()) {
            // The lock field is not cleared, so a later lock call sees an invalid lock and takes a
            // new one; a lock released already, or whose channel is closed, is passed over.
            fLock.release();
        }else{
            sysLog.debug("unable to releaseFileLock ( fLock.release ) '" + file.getAbsolutePath() + "' FileLock is NULL !!!!!" );
        }
        if(closeChannel && fChannel !=null) {
            fChannel.close();
            fChannel = null;
        }else{
            sysLog.debug("unable to releaseFileLock ( fChannel.close ) '" + file.getAbsolutePath() + "' FileChannel is NULL !!!!!" );
        }
    }

    public void writeFile(byte[] b) throws Exception {

        long start = System.currentTimeMillis();
        if (fLock != null && fLock.isValid() && fChannel != null) {
            ByteBuffer bbuf = ByteBuffer.wrap(b);
            // Writing at position 0 and then truncating to the new length leaves exactly these
            // bytes, even if the old content was longer.
            fChannel.write(bbuf, 0);
            fChannel.truncate(b.length);
            if (sysLog.isDebugEnabled()) {
                sysLog.debug("write to File :" + file.getName() + ", b.len :" + b.length + ", in :" + (System.currentTimeMillis() - start));
            }
        } else {
            throw new Exception("file " + file.getAbsolutePath() + " not locked by me ( fLock or fChannel == null ) ");
        }
    }

    public byte[] readFile( ) throws Exception{

        long start = System.currentTimeMillis();
        if (readOnly || (fLock != null && fChannel != null)) {
            // The buffer is sized from the current file length and filled from the start of the
            // file; the int cast limits it to files under 2 GB.
            ByteBuffer bbuf = ByteBuffer.wrap(new byte[(int) file.length()]);
            while (bbuf.hasRemaining() && fChannel.read(bbuf, bbuf.position()) > 0);
            if (sysLog.isDebugEnabled()) {
                sysLog.debug("read from File :" + file.getName() + ", b.len :" + file.length() + ", in :" + (System.currentTimeMillis() - start));
            }
            return bbuf.array();

        } else {
            throw new Exception("file " + file.getAbsolutePath() + " not locked by me ( fLock or fChannel == null ) ");
        }
    }


    public FileLock getFLock() {
        return fLock;
    }

    public File getFile() {
        return file;
    }

}
