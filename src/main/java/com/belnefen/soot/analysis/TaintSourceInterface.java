/*
 * Parses an XML file and turns each taintSource element into a TaintSource built from its widget
 * and action attributes. The sources are kept in document order in a list that the caller reads
 * back.
 */
package com.belnefen.soot.analysis;

import java.io.File;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/*
 * Reads the taint source file: one taintSource element per source.
 */
public class TaintSourceInterface {
	ArrayList<TaintSource> taintSource = new ArrayList<TaintSource>();
	
	public TaintSourceInterface(String filename) throws Exception
	{
		NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new File(filename)).getElementsByTagName("taintSource");
		
		for (int i = 0; i < nodes.getLength(); i++)
		{
			Element e = (Element) nodes.item(i);
			// A missing attribute yields an empty string, not null.
			taintSource.add(new TaintSource(e.getAttribute("widget"), e.getAttribute("action")));
		}
	}
	
	public ArrayList<TaintSource> getTaintSource()
	{
		return taintSource;
	}
}
