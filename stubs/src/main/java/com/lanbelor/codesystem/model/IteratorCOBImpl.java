// Stand-in for the maker's code-system library: the objects of a list that are of a class.
// iterator().next() gives null once nothing (more) matches.
package com.lanbelor.codesystem.model;

import com.lanbelor.codesystem.access.CodeObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class IteratorCOBImpl<T> implements Iterable<T> {

	private final List<T> list = new ArrayList<>();

	public IteratorCOBImpl(Class<T> c, List<CodeObject> objects) {
		for (CodeObject co : objects) {
			if (c.isInstance(co))
				list.add(c.cast(co));
		}
	}

	public List<T> getList() {
		return list;
	}

	public Iterator<T> iterator() {
		Iterator<T> it = list.iterator();
		return new Iterator<T>() {
			public boolean hasNext() {
				return it.hasNext();
			}

			public T next() {
				return it.hasNext() ? it.next() : null;
			}
		};
	}
}
