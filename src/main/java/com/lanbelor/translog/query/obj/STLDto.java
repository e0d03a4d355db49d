/*
 * Result record. Single string tags live in the map itself and array-valued tags in a separate map
 * created on the first addMultiTag; segRef holds an associated segment.
 */
package com.lanbelor.translog.query.obj;

import java.io.Serializable;
import java.util.HashMap;

public class STLDto extends HashMap<String, String> implements Serializable
{
	private static final long serialVersionUID = 3993880115581336805L;

	private HashMap<String, String[]> multiTags;
	private STLSegmentInfo segRef = null; 
	
	public STLSegmentInfo getSegRef() {
		return segRef;
	}

	public void setSegRef(STLSegmentInfo segRef) {
		this.segRef = segRef;
	}

	
	public STLDto()
	{
	}

	public void addStringTag(String key, String value)
	{
		put(key, value);
	}

	public void addMultiTag(String key, String[] value)
	{
		// Created lazily with a small initial capacity, so getMultiTags returns null until a multi
		// tag is added.
		if (multiTags == null)
			multiTags = new HashMap<String, String[]>(5);

		multiTags.put(key, value);
	}

	public String getStringTag(String key)
	{
		return get(key);
	}

	public String[] getMultiTag(String key)
	{
		if (multiTags == null)
			return null;

		return multiTags.get(key);
	}

	public HashMap<String, String[]> getMultiTags()
	{
		return multiTags;
	}

	@Override
	public String toString()
	{
		try
		{
			// Arrays in multiTags print in the default Object form, not as their contents.
			return super.toString() + ", multiTags :" + multiTags;
		} catch (Exception e)
		{
			e.printStackTrace();
			return "Error creating toString from STLDto :" + e.getMessage();
		}
	}
}
