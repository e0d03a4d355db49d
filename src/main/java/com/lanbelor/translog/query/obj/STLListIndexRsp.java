/*
 * Response listing segment infos, with helpers that order them by a tag or group them into a tree
 * of STLIndexSplit nodes. splitIndexes reads a comma-separated list of tag names. The first tag
 * groups all segments into top-level nodes, and each later tag groups a node's segments into its
 * children, recursively through mapSplit and mapInfos. Only the top-level list is sorted by name.
 */
package com.lanbelor.translog.query.obj;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;

public class STLListIndexRsp extends STLBaseRsp
{

	private static final long serialVersionUID = -6281294883606162106L;

	private ArrayList<STLSegmentInfo> segInfos = new ArrayList<STLSegmentInfo>();

	public ArrayList<STLSegmentInfo> getSegments()
	{
		return segInfos;
	}

	public void setSegInfos(ArrayList<STLSegmentInfo> segInfos)
	{
		this.segInfos = segInfos;
	}

	public ArrayList<STLIndexSplit> splitIndexes(String splitCfg) throws Exception
	{
		return splitIndexes(splitCfg, true);
	}

	/**
	 * With year,month over segments tagged 2020/01, 2020/02 and 2021/01, it yields 2021 then 2020
	 * when sortDsc, with 2020 holding children 01 and 02.
	 */
	public ArrayList<STLIndexSplit> splitIndexes(String splitCfg, final boolean sortDsc) throws Exception
	{
		final String[] splits = splitCfg.split(",");
		final ArrayList<STLIndexSplit> result = new ArrayList<STLIndexSplit>();

		HashMap<String, STLIndexSplit> lastTmpMap = mapSplit(null, 0, splits);
		Iterator<STLIndexSplit> values = lastTmpMap.values().iterator();

		while (values.hasNext())
			result.add(values.next());

		// Its return value is ignored; this call only fills childs of the top-level nodes already
		// in result.
		mapSplit(lastTmpMap, 1, splits);

		// Compares names with String.compareTo and negates the result when sortDsc; a null name
		// ends in IllegalArgumentException.
		Collections.sort(result, new Comparator<STLIndexSplit>()
		{
			public int compare(STLIndexSplit o1, STLIndexSplit o2)
			{
				int res;
				try
				{
					res = o1.getSplitName().compareTo(o2.getSplitName());
					if (sortDsc)
						return res * -1;
				} catch (Exception e)
				{
					throw new IllegalArgumentException(e);
				}
				return res;
			}
		});

		return result;
	}

	/**
	 * Returns the new map only for the first level. Deeper calls return null, and their effect is
	 * the childs they attach. Recursion stops once split passes the last tag.
	 */
	private HashMap<String, STLIndexSplit> mapSplit(HashMap<String, STLIndexSplit> lastTmpMap, int split,
			String[] splits) throws Exception
	{
		if (split >= splits.length)
			return null;

		if (lastTmpMap != null)
		{
			Iterator<STLIndexSplit> values = lastTmpMap.values().iterator();
			while (values.hasNext())
			{
				STLIndexSplit val = values.next();
				HashMap<String, STLIndexSplit> tmpMap = new HashMap<String, STLIndexSplit>();
				mapInfos(tmpMap, val.getSegInfos(), splits[split], val);
				mapSplit(tmpMap, split + 1, splits);
			}
		} else
		{
			HashMap<String, STLIndexSplit> tmpMap = new HashMap<String, STLIndexSplit>();
			mapInfos(tmpMap, segInfos, splits[split], null);
			return tmpMap;
		}

		return null;
	}

	private void mapInfos(HashMap<String, STLIndexSplit> tmpMap, ArrayList<STLSegmentInfo> segInfos, String split,
			STLIndexSplit parent) throws Exception
	{
		for (STLSegmentInfo index : segInfos)
		{
			// Segments with equal tag values share one node, which is linked to parent the first
			// time that value is seen.
			String val = index.getTag(split);
			STLIndexSplit s = tmpMap.get(val);
			if (s == null)
			{
				s = new STLIndexSplit(val);
				tmpMap.put(val, s);
				addParentSplit(parent, s);
			}
			s.getSegInfos().add(index);
		}
	}

	private void addParentSplit(STLIndexSplit parent, STLIndexSplit s)
	{
		if (parent != null)
		{
			parent.getChilds().add(s);
		}
	}

	/**
	 * Sorts segInfos in place by the tag's value; any exception from getTag or from a null value
	 * is rethrown as IllegalArgumentException.
	 */
	public void sort(final String tag, final boolean dsc)
	{
		Collections.sort(segInfos, new Comparator<STLSegmentInfo>()
		{
			public int compare(STLSegmentInfo o1, STLSegmentInfo o2)
			{
				int res;
				try
				{
					res = o1.getTag(tag).compareTo(o2.getTag(tag));
					if (dsc)
						return res * -1;
				} catch (Exception e)
				{
					throw new IllegalArgumentException(e);
				}
				return res;
			}
		});
	}

	@Override
	public String toString()
	{
		// Appends each segment on its own line after the shared header.
		final StringBuilder sb = toStringBaseRsp(getClass());
		sb.append("segInfos: \n");
		for (STLSegmentInfo segInfo : segInfos)
		{
			sb.append(segInfo + "\n");
		}
		sb.append("\n");
		sb.append("\n");
		return sb.toString();
	}
}
