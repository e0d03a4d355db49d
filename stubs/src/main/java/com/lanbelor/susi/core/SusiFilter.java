// Stand-in for the SUSI service framework: finds the resources, services and objects of a
// configuration node.
package com.lanbelor.susi.core;

import com.lanbelor.codesystem.access.CodeObject;
import com.lanbelor.codesystem.exception.CodeSystemException;
import com.lanbelor.codesystem.model.COBIteratorFilterClass;
import com.lanbelor.susi.core.resource.SusiResource;
import com.lanbelor.susi.core.service.SusiBaseServiceImpl;

import java.util.ArrayList;
import java.util.List;

public class SusiFilter {

	private final CodeObject co;

	public SusiFilter(CodeObject co) {
		this.co = co;
	}

	/**
	 * the first child of the class, of the node or, with searchParents, of its parents; or null
	 */
	public Object singleChildObject(Class<?> c, boolean searchParents) throws CodeSystemException {
		for (CodeObject node = co; node != null; node = searchParents ? node.getParent() : null) {
			for (CodeObject child : node.getChilds()) {
				if (c.isInstance(child))
					return child;
			}
		}
		return null;
	}

	/**
	 * the resource of the given key, of the node or its parents; or null
	 */
	public SusiResource resource(String name) throws CodeSystemException {
		for (CodeObject node = co; node != null; node = node.getParent()) {
			for (CodeObject child : node.getChilds()) {
				if (child instanceof SusiResource && name.equals(child.getKey()))
					return (SusiResource) child;
			}
		}
		return null;
	}

	/**
	 * the service of the given key below the node, or null
	 */
	public SusiBaseServiceImpl service(String name) throws CodeSystemException {
		List<SusiBaseServiceImpl> services = new ArrayList<>();
		co.findObjects(new COBIteratorFilterClass(SusiBaseServiceImpl.class), services, true);
		for (SusiBaseServiceImpl s : services) {
			if (name.equals(s.getKey()))
				return s;
		}
		return null;
	}

	/**
	 * the first object the filter accepts
	 * 
	 * @param mustExist throw when there is none
	 */
	public CodeObject findObject(COBIteratorFilterClass filter, boolean recursive, boolean mustExist) throws CodeSystemException {
		List<CodeObject> found = new ArrayList<>();
		co.findObjects(filter, found, recursive);
		if (found.isEmpty() && mustExist)
			throw new CodeSystemException("nothing found below " + co.buildCfgHierarchyInfo());
		return found.isEmpty() ? null : found.get(0);
	}
}
