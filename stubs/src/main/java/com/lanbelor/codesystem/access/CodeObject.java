// Stand-in for the maker's code-system library: one node of a configuration read from XML,
// with its string attributes and its children in document order.
package com.lanbelor.codesystem.access;

import com.lanbelor.codesystem.exception.CodeSystemException;
import com.lanbelor.codesystem.model.COBIteratorFilterClass;
import com.lanbelor.codesystem.model.IteratorCOBImpl;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public abstract class CodeObject implements Serializable {

	private static final long serialVersionUID = 1L;

	private String key;
	private String datasourceInfo;
	private CodeObject parent;
	private final Map<String, String> attributes = new LinkedHashMap<>();
	private final List<CodeObject> childs = new ArrayList<>();

	/**
	 * Called by the reader for each node once the whole tree is built, children first.
	 */
	public void afterInitCS() throws CodeSystemException {
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	/**
	 * The file this object was read from.
	 */
	public String getDatasourceInfo() {
		return datasourceInfo;
	}

	public void setDatasourceInfo(String datasourceInfo) {
		this.datasourceInfo = datasourceInfo;
	}

	public CodeObject getParent() {
		return parent;
	}

	public void addChild(CodeObject child) {
		child.parent = this;
		childs.add(child);
	}

	public List<CodeObject> getChilds() {
		return childs;
	}

	public void setAttribute(String name, String value) {
		attributes.put(name, value);
	}

	public String getAttrVal(String name) {
		return attributes.get(name);
	}

	public String getAttrVal(String name, String defaultValue) {
		String val = attributes.get(name);
		return val != null ? val : defaultValue;
	}

	public int getAttrValInt(String name, int defaultValue) {
		String val = attributes.get(name);
		return val != null ? Integer.parseInt(val.trim()) : defaultValue;
	}

	public boolean getAttrValBool(String name, boolean defaultValue) {
		String val = attributes.get(name);
		return val != null ? Boolean.parseBoolean(val.trim()) : defaultValue;
	}

	/**
	 * The comma separated values of the attribute, or those of the default.
	 */
	public String[] getAttrValStrgA(String name, String defaultValue) {
		String val = getAttrVal(name, defaultValue);
		return val != null ? val.split("\\s*,\\s*") : null;
	}

	public String[] getAttrValStrgANotNull(String name) throws CodeSystemException {
		String[] val = getAttrValStrgA(name, null);
		if (val == null)
			throw new CodeSystemException("attribute '" + name + "' missing in " + buildCfgHierarchyInfo());
		return val;
	}

	public IteratorCOBImpl<CodeObject> iteratorChilds() {
		return new IteratorCOBImpl<CodeObject>(CodeObject.class, childs);
	}

	/**
	 * Adds the children the filter accepts, and with recursive their descendants too, in document
	 * order.
	 */
	@SuppressWarnings("unchecked")
	public <T> void findObjects(COBIteratorFilterClass filter, List<T> found, boolean recursive) {
		for (CodeObject co : childs) {
			if (filter.accept(co))
				found.add((T) co);
			if (recursive)
				co.findObjects(filter, found, true);
		}
	}

	/**
	 * The child code item with the given key, or null.
	 */
	public CodeItem getCI(String key) throws CodeSystemException {
		for (CodeObject co : childs) {
			if (co instanceof CodeItem && key.equals(co.getKey()))
				return (CodeItem) co;
		}
		return null;
	}

	public boolean ciExists(String key) throws CodeSystemException {
		return getCI(key) != null;
	}

	/**
	 * The keys from the root down to this object, e.g. "STLConfig/Processors/SysLog".
	 */
	public String buildCfgHierarchyInfo() {
		return (parent != null ? parent.buildCfgHierarchyInfo() + "/" : "") + key;
	}

	public String toString() {
		return getClass().getSimpleName() + "[" + buildCfgHierarchyInfo() + "]" + attributes;
	}
}
