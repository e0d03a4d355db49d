/*
 * Tree node produced by STLListIndexRsp.splitIndexes. splitName is one tag value, segInfos are the
 * segments carrying that value, and childs are the subgroups made from the next tag in the split
 * list.
 */
package com.lanbelor.translog.query.obj;

import java.io.Serializable;
import java.util.ArrayList;

public class STLIndexSplit implements Serializable
{

	private static final long serialVersionUID = -7698427231714868611L;
	private String splitName;
	private ArrayList<STLSegmentInfo> segInfos = new ArrayList<STLSegmentInfo>();
	/**
	 * Filled in order of first appearance among this node's segments; splitIndexes does not sort
	 * it.
	 */
	private ArrayList<STLIndexSplit> childs = new ArrayList<STLIndexSplit>();
	
	public STLIndexSplit(String splitName)
	{
		this.splitName = splitName;
	}

	public String getSplitName()
	{
		return splitName;
	}

	public void setSplitName(String splitName)
	{
		this.splitName = splitName;
	}

	public ArrayList<STLSegmentInfo> getSegInfos()
	{
		return segInfos;
	}

	public void setSegInfos(ArrayList<STLSegmentInfo> segInfos)
	{
		this.segInfos = segInfos;
	}

	public ArrayList<STLIndexSplit> getChilds()
	{
		return childs;
	}

	public void setChilds(ArrayList<STLIndexSplit> childs)
	{
		this.childs = childs;
	}

}
