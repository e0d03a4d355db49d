package com.lanbelor.translog.lucene;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;

/**
 * helpers on the segment folders of an index
 */
public class STLUtil {

	/**
	 * the info of every segment folder of the index, newest first
	 */
	public static ArrayList<VelleRioSegmentInfo> segmentsInfo(File indexDir) throws Exception {
		ArrayList<VelleRioSegmentInfo> infos = new ArrayList<VelleRioSegmentInfo>();
		File[] files = indexDir.listFiles();
		for (int i = 0; files != null && i < files.length; i++) {
			if (new File(files[i], VelleRioSegment.FILE_segmentInfo).exists())
				infos.add(VelleRioSegment.readInfo(files[i]));
		}
		infos.sort(Comparator.comparingLong(VelleRioSegmentInfo::segmentCreationTime).reversed());
		return infos;
	}
}
