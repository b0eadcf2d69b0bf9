package com.belnefen.soot.analysis;

import java.io.File;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/*
 * Reads the behavior model file: one userAction element per user action, in the order the
 * user acts.
 */
public class UserBehaviorInterface {
	ArrayList<UserAction> behavior = new ArrayList<UserAction>();
	
	public UserBehaviorInterface(String filename) throws Exception
	{
		NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new File(filename)).getElementsByTagName("userAction");
		
		for (int i = 0; i < nodes.getLength(); i++)
		{
			Element e = (Element) nodes.item(i);
			behavior.add(new UserAction(e.getAttribute("class"), e.getAttribute("method"),
					e.getAttribute("widget"), e.getAttribute("action")));
		}
	}
	
	public ArrayList<UserAction> getBehavior()
	{
		return behavior;
	}
}
