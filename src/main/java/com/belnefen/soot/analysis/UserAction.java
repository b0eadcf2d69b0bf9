package com.belnefen.soot.analysis;

import soot.SootMethod;

/*
 * One user action of the behavior model: the widget a user acts on, where it is declared, and
 * the handler method that the analysis finds for it.
 */
public class UserAction {
	String className;
	String method;
	String widgetName;
	String action;
	
	// null until the analysis finds the handler
	SootMethod code;
	
	public UserAction(String className, String method, String widgetName, String action)
	{
		this.className = className;
		this.method = method;
		this.widgetName = widgetName;
		this.action = action;
	}
	
	public String getClassName()
	{
		return className;
	}
	
	public String getMethod()
	{
		return method;
	}
	
	public String getWidgetName()
	{
		return widgetName;
	}
	
	public String getAction()
	{
		return action;
	}
	
	public SootMethod getCode()
	{
		return code;
	}
	
	public void setCode(SootMethod code)
	{
		this.code = code;
	}
}
