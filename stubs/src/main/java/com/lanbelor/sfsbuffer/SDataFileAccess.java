// Stand-in for the maker's buffer store: the ".data" files of one folder. Each writer appends to
// a data file of its own; a record is [metadata length, metadata, compressed flag, data length,
// data].
package com.lanbelor.sfsbuffer;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.regex.Pattern;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

public class SDataFileAccess {

	private final String name;
	private final File baseStlDir;
	private final File writeDir;
	private String writeFileName = null;
	private FileOutputStream writeFile = null;
	private DataOutputStream out = null;
	private long writePos = 0;

	private SDataFileAccess(String name, File baseStlDir, File writeDir) {
		this.name = name;
		this.baseStlDir = baseStlDir;
		this.writeDir = writeDir;
	}

	public static SDataFileAccess accessReadOnly(String name, File baseStlDir, File writeDir) {
		return new SDataFileAccess(name, baseStlDir, writeDir);
	}

	public static SDataFileAccess accessWrite(String name, File dir) {
		dir.mkdirs();
		return new SDataFileAccess(name, dir, dir);
	}

	public File getBaseStlDir() {
		return baseStlDir;
	}

	public File getWriteDir() {
		return writeDir;
	}

	public synchronized SDataFilePointer write(SDataFileStoreRq rq) throws IOException {
		if (out == null) {
			writeFileName = UUID.randomUUID().toString();
			writeFile = new FileOutputStream(new File(writeDir, writeFileName + ".data"));
			out = new DataOutputStream(new BufferedOutputStream(writeFile));
			writePos = 0;
		}
		byte[] meta = SDataFileStoreRq.metadataToString(rq.metadata()).getBytes(StandardCharsets.UTF_8);
		byte[] data = rq.data();
		if (rq.deflaterLevel() > 0) {
			Deflater d = new Deflater(rq.deflaterLevel());
			d.setInput(data);
			d.finish();
			ByteArrayOutputStream bo = new ByteArrayOutputStream();
			byte[] b = new byte[8192];
			while (!d.finished())
				bo.write(b, 0, d.deflate(b));
			d.end();
			data = bo.toByteArray();
		}
		SDataFilePointer pointer = new SDataFilePointer(writeFileName, writePos);
		out.writeInt(meta.length);
		out.write(meta);
		out.writeBoolean(rq.deflaterLevel() > 0);
		out.writeInt(data.length);
		out.write(data);
		writePos += 4 + meta.length + 1 + 4 + data.length;
		if (rq.sync())
			forceWrite();
		return pointer;
	}

	/**
	 * Writes what is buffered through to the disk.
	 */
	public synchronized void forceWrite() throws IOException {
		if (out != null) {
			out.flush();
			writeFile.getFD().sync();
		}
	}

	public synchronized void close() throws IOException {
		if (out != null) {
			out.close();
			out = null;
		}
	}

	public SDataFileReadRsp readAll(SDataFilePointer pointer) throws IOException, DataFormatException {
		File f = new File(baseStlDir, pointer.fileName() + ".data");
		if (!f.exists())
			f = new File(writeDir, pointer.fileName() + ".data");
		try (RandomAccessFile raf = new RandomAccessFile(f, "r")) {
			raf.seek(pointer.offset());
			byte[] meta = new byte[raf.readInt()];
			raf.readFully(meta);
			boolean deflated = raf.readBoolean();
			byte[] data = new byte[raf.readInt()];
			raf.readFully(data);
			if (deflated) {
				Inflater i = new Inflater();
				i.setInput(data);
				ByteArrayOutputStream bo = new ByteArrayOutputStream();
				byte[] b = new byte[8192];
				while (!i.finished())
					bo.write(b, 0, i.inflate(b));
				i.end();
				data = bo.toByteArray();
			}
			return new SDataFileReadRsp(data, new String(meta, StandardCharsets.UTF_8).split(Pattern.quote("|*|"), -1));
		}
	}

	public String toString() {
		return "SDataFileAccess[" + name + ", " + writeDir + "]";
	}
}
