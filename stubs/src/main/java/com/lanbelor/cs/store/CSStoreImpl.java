// Stand-in for the maker's code-system store: reads configurations from XML files. An element
// registered in COBClassModel becomes its class; else one whose classLoadName attribute names a
// CodeObject class becomes that class; else a CodeItem. The key is the "key" attribute, or the
// element name.
package com.lanbelor.cs.store;

import com.lanbelor.codesystem.access.CodeItem;
import com.lanbelor.codesystem.access.CodeObject;
import com.lanbelor.codesystem.access.SpiritCodeSystem;
import com.lanbelor.codesystem.define.COBClassModel;
import com.lanbelor.codesystem.exception.CodeSystemException;

import java.io.File;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class CSStoreImpl {

	private static final CSStoreImpl INSTANCE = new CSStoreImpl();

	private final ConcurrentHashMap<String, CodeObject> loaded = new ConcurrentHashMap<>();

	public static CSStoreImpl instance() {
		return INSTANCE;
	}

	/**
	 * The code system of the given name, read once from the file "name" (".xml" added when
	 * missing), relative to the working directory.
	 */
	public synchronized CodeObject cs(String name) throws CodeSystemException {
		CodeObject cs = loaded.get(name);
		if (cs == null) {
			cs = load(new File(name.endsWith(".xml") ? name : name + ".xml"));
			loaded.put(name, cs);
		}
		return cs;
	}

	/**
	 * Reads every XML file of the folder, anew on each call; the objects below each file's root
	 * element become the children, each with the file as datasource.
	 */
	public SpiritCodeSystem loadCS(File dir, String name, boolean cache) throws CodeSystemException {
		SpiritCodeSystem cs = new SpiritCodeSystem();
		cs.setKey(name != null ? name : dir.getName());
		File[] files = dir.listFiles((d, n) -> n.endsWith(".xml"));
		if (files == null)
			throw new CodeSystemException("unable to list the folder " + dir.getAbsolutePath());
		java.util.Arrays.sort(files);
		for (File f : files) {
			for (CodeObject co : load(f).getChilds())
				cs.addChild(co);
		}
		return cs;
	}

	public CodeObject load(File file) throws CodeSystemException {
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setNamespaceAware(true);
			Element root = dbf.newDocumentBuilder().parse(file).getDocumentElement();
			CodeObject co = build(root, file.getPath());
			afterInit(co);
			return co;
		} catch (CodeSystemException e) {
			throw e;
		} catch (Exception e) {
			throw new CodeSystemException("unable to read code system '" + file + "'", e);
		}
	}

	private CodeObject build(Element elem, String source) throws Exception {
		String name = elem.getLocalName() != null ? elem.getLocalName() : elem.getTagName();
		Class<? extends CodeObject> c = COBClassModel.instance().classDef(name);
		if (c == null && elem.hasAttribute("classLoadName")) {
			Class<?> loadClass = Class.forName(elem.getAttribute("classLoadName"));
			if (CodeObject.class.isAssignableFrom(loadClass))
				c = loadClass.asSubclass(CodeObject.class);
		}
		CodeObject co = c != null ? c.getDeclaredConstructor().newInstance() : new CodeItem();
		co.setKey(elem.hasAttribute("key") ? elem.getAttribute("key") : name);
		co.setDatasourceInfo(source);
		NamedNodeMap attrs = elem.getAttributes();
		for (int i = 0; i < attrs.getLength(); i++) {
			co.setAttribute(attrs.item(i).getNodeName(), attrs.item(i).getNodeValue());
		}
		for (Node n = elem.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element)
				co.addChild(build((Element) n, source));
		}
		return co;
	}

	private void afterInit(CodeObject co) throws CodeSystemException {
		for (CodeObject child : co.getChilds()) {
			afterInit(child);
		}
		co.afterInitCS();
	}
}
