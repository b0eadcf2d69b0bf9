package com.belnefen.soot.analysis;

/*
 * A taint source of the model: the result of the API method action is tainted, and widget is
 * the name a branch operand is matched against.
 */
public class TaintSource {
	String widgetName;
	String action;
	
	public TaintSource(String widgetName, String action)
	{
		this.widgetName = widgetName;
		this.action = action;
	}
	
	public String getWidgetName()
	{
		return widgetName;
	}
	
	public String getAction()
	{
		return action;
	}
	
	public String toString()
	{
		return "TaintSource(" + widgetName + "." + action + ")";
	}
}
