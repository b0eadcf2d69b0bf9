/*
 * Runs a Soot forward flow analysis over one method body at a time. Each flow set holds tainted
 * Values and TaintSource objects, and flowThrough hands each Jimple statement to a handler that
 * copies in to out and then adds or drops taint. A call to a method with an active body builds a
 * nested RpcDataFlowAnalysis on the callee's BriefUnitGraph, seeded with the caller's facts plus a
 * ParameterRef for each tainted argument; the callee's exit flow becomes the caller's out. RPC
 * calls are resolved to a server implementation and then followed into the callback's onFailure
 * and onSuccess bodies. The static methodsInAnalysis set, shared by all nested instances, stops
 * re-entry, and the static demo logger must be set before any tainted RPC argument or branch is
 * reported.
 */
package com.belnefen.soot.analysis;

import com.sidebuster.SidebusterDemo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import soot.Body;
import soot.FastHierarchy;
import soot.Local;
import soot.RefType;
import soot.Scene;
import soot.SootClass;
import soot.SootMethod;
import soot.Unit;
import soot.Value;
import soot.ValueBox;
import soot.jimple.Constant;
import soot.jimple.InvokeExpr;
import soot.jimple.ParameterRef;
import soot.jimple.internal.AbstractBinopExpr;
import soot.jimple.internal.AbstractInstanceInvokeExpr;
import soot.jimple.internal.AbstractUnopExpr;
import soot.jimple.internal.JArrayRef;
import soot.jimple.internal.JAssignStmt;
import soot.jimple.internal.JBreakpointStmt;
import soot.jimple.internal.JEnterMonitorStmt;
import soot.jimple.internal.JExitMonitorStmt;
import soot.jimple.internal.JGotoStmt;
import soot.jimple.internal.JIdentityStmt;
import soot.jimple.internal.JIfStmt;
import soot.jimple.internal.JInstanceFieldRef;
import soot.jimple.internal.JInterfaceInvokeExpr;
import soot.jimple.internal.JInvokeStmt;
import soot.jimple.internal.JLookupSwitchStmt;
import soot.jimple.internal.JNopStmt;
import soot.jimple.internal.JRetStmt;
import soot.jimple.internal.JReturnStmt;
import soot.jimple.internal.JReturnVoidStmt;
import soot.jimple.internal.JSpecialInvokeExpr;
import soot.jimple.internal.JTableSwitchStmt;
import soot.jimple.internal.JThrowStmt;
import soot.jimple.internal.JVirtualInvokeExpr;
import soot.jimple.internal.JimpleLocal;
import soot.toolkits.graph.BriefUnitGraph;
import soot.toolkits.graph.DirectedGraph;
import soot.toolkits.graph.UnitGraph;
import soot.toolkits.scalar.ArraySparseSet;
import soot.toolkits.scalar.FlowSet;
import soot.toolkits.scalar.ForwardFlowAnalysis;
import soot.util.Chain;

/*
 * Forward data-flow analysis that tracks tainted values through method bodies,
 * following invoked methods and GWT RPC calls (including their AsyncCallback
 * onFailure/onSuccess handlers) and reporting tainted RPC arguments and
 * tainted branch conditions.
 */
public class RpcDataFlowAnalysis extends ForwardFlowAnalysis<Unit, FlowSet> 
{
	/**
	 * Empty set that newInitialFlow clones for every unit before the solver fills it.
	 */
	FlowSet initialSet;	
	/**
	 * Flow at method entry: a copy of the caller's facts in the nested constructor, and empty in
	 * the entry constructor.
	 */
	FlowSet entryInitialSet;
	/**
	 * Flow after the first tail of the graph; only the three-argument constructor sets it, so it
	 * stays null otherwise.
	 */
	FlowSet result;
	
	/**
	 * Maps each local defined by an identity statement to its right-hand side, such as a parameter
	 * or this reference; filled by identity_stmt.
	 */
	Map<Value, Value> pointsTo = new HashMap<Value, Value>();
	
	/**
	 * Set by return_stmt when a returned value is in the flow and never reset afterwards; callers
	 * read it through isReturnTainted.
	 */
	boolean return_is_tainted = false;
    /**
     * While true, flowThrough returns before writing anything to out.
     */
    boolean rpc_tainted = false;
    
    /**
     * Static, so one logger serves every nested analysis; it receives reports of tainted RPC
     * arguments and tainted branch conditions.
     */
    public static SidebusterDemo demo;
    
    // All the valuable attributes are stored here, such as name, class, handler_code, etc. 
    Map<Unit, FlowSet> unitToGenerateSet;
    /**
     * The user behavior model; nested analyses are handed this same list, so code recorded by
     * updateUserActionCode in any of them is visible to all.
     */
    ArrayList<UserAction> behavior;
    
    /**
     * Callees (for an RPC call, the async method) whose analysis is under way. A call to one of
     * them again is treated like a call without a body, so recursion ends.
     */
    static Set<SootMethod> methodsInAnalysis = new HashSet<SootMethod>();
    
    /**
     * Flow after the first tail, or null when the entry constructor was used.
     */
    public FlowSet getResult()
    {
    	return result;
    }
    
    /**
     * Reports the rpc_tainted flag.
     */
    public boolean metRpcTainted()
    {
    	return rpc_tainted;
    }
    
    /**
     * Nested-call constructor: analyzes the whole graph at once, starting from a copy of in, and
     * keeps the exit flow in result.
     */
    public RpcDataFlowAnalysis(DirectedGraph<Unit> graph, FlowSet in, ArrayList<UserAction> b)
    {
       super(graph);
       
       initialSet = new ArraySparseSet();	
	   entryInitialSet = new ArraySparseSet();
	   
	   behavior = b;
	   
	   // Must happen before doAnalysis, because the solver reads the entry flow through
	   // entryInitialFlow while it runs.
	   in.copy(entryInitialSet);
	   
	   doAnalysis();
       
       // Takes only the first tail, while _InvokeExpr reads the flow after the last tail instead.
       result = getFlowAfter(graph.getTails().get(0));
    }
    
        
    /**
     * Only methods named "OnModuleLoad" or "__test__" are analyzed, with an empty user behavior
     * model. Any other method returns before doAnalysis, so no flow is computed. The graph must be
     * a UnitGraph.
     */
    public RpcDataFlowAnalysis(DirectedGraph<Unit> graph) {
        super(graph);
        
        UnitGraph g = (UnitGraph) graph;
        String method_name = g.getBody().getMethod().getName();
        
        // Exact, case-sensitive name comparison.
        if (method_name.equals("OnModuleLoad") || method_name.equals("__test__"))
        	print("            @@ Start processing main entry: " + method_name);
        else
        {
        	print("Not a entry (main or OnModuleLoad method), ignore");
        	return;
        }
              
        // Flags are reset before doAnalysis because flowThrough reads rpc_tainted and return_stmt
        // sets return_is_tainted.
        return_is_tainted = false;
        rpc_tainted = false;
        
        initialSet = new ArraySparseSet();
        entryInitialSet = new ArraySparseSet();
        // With an empty model, every widget lookup returns -1, so handler registrations and widget
        // field assignments record nothing in this analysis.
        behavior = new ArrayList<UserAction>();
        
        // do data-flow-analysis
        doAnalysis();   
	}

    /**
     * A fresh clone for each unit keeps the solver's per-unit sets from sharing one object.
     */
    protected FlowSet newInitialFlow() {       
        return initialSet.clone();
    }

    /* if a subclass wants to set the predecessors or successors, it should
     * override this method
     */
    protected void customizeInitialFlowGraph() {
    }
    
    /**
     * Cloned so the solver can mutate the entry flow without changing entryInitialSet.
     */
    protected FlowSet entryInitialFlow() {
        return entryInitialSet.clone();
    }

    /**
	 * This method is called by the solver in order to calculate out sets for
	 * each statement
	 * 
	 * @param in
	 *            - flow before current statement
	 * @param unit
	 *            - current statement
	 * @param out
	 *            - flow after current statement
	 */
    protected void flowThrough(FlowSet in, Unit unit, FlowSet out) {
    	// Short-circuit: once set, out is left as the solver last had it for this unit.
    	if (rpc_tainted)
    	{
    		print("## already met a tainted RPC call, return directly");
    		return;
    	}
    	
    	print("## new stmt: in = " + in);

	    // A statement kind not listed below writes nothing to out.
	    if (unit instanceof JIdentityStmt) {
    		identity_stmt(in, unit, out);
    	}
	    else if (unit instanceof JInvokeStmt) {
	    	invoke_stmt(in, unit, out);
	    }
	    else if (unit instanceof JAssignStmt) {
	    	assign_stmt(in, unit, out);
	    }	    
	    else if (unit instanceof JReturnVoidStmt) {
	    	return_void_stmt(in, unit, out);
	    }
	    else if (unit instanceof JGotoStmt) {
	    	goto_stmt(in, unit, out);
	    }
	    else if (unit instanceof JBreakpointStmt) {
	    	breakpoint_stmt(in, unit, out);
	    }
	    else if (unit instanceof JEnterMonitorStmt) {
	    	enter_monitor_stmt(in, unit, out);
	    }
	    else if (unit instanceof JExitMonitorStmt) {
	    	exit_monitor_stmt(in, unit, out);
	    }
	    else if (unit instanceof JIfStmt) {
	    	if_stmt(in, unit, out);
	    }
	    else if (unit instanceof JLookupSwitchStmt) {
	    	lookup_switch_stmt(in, unit, out);
	    }
	    else if (unit instanceof JNopStmt) {
	    	nop_stmt(in, unit, out);
	    }
	    else if (unit instanceof JRetStmt) {
	    	ret_stmt(in, unit, out);
	    }
	    else if (unit instanceof JReturnStmt) {
	    	return_stmt(in, unit, out);
	    }
	    else if (unit instanceof JTableSwitchStmt) {
	    	table_switch_stmt(in, unit, out);
	    }
	    else if (unit instanceof JThrowStmt) {
	    	throw_stmt(in, unit, out);
	    }
	    else if (unit instanceof JReturnVoidStmt) {
	    	return_void_stmt(in, unit, out);
	    }
	    
	    print("            out = " + out);
	}

	/**
	 * This method is called by the solver in order to merge two flows. For
	 * gen/kill style analysis this is simply a union.
	 * 
	 * @param in1
	 *            - flow1
	 * @param in2
	 *            - flow2
	 * @param out
	 *            - merge out
	 */
    protected void merge(FlowSet in1, FlowSet in2, FlowSet out) {
		// Union makes this a may-analysis: a fact that holds on either incoming path survives the
		// join.
		in1.union(in2, out);
	}

    /**
	 * This method is called by the solver in order to copy the values of one
	 * flow into another
	 * 
	 * @param src
	 *            - source flow
	 * @param dest
	 *            - copy destination
	 */
    protected void copy(FlowSet src, FlowSet dest) {
		src.copy(dest);
	}
	
	
	private void identity_stmt(final FlowSet in, Unit unit, FlowSet out) {
		print("            @processing identity_stmt: " + unit);
		
		// Copied first so the taint test below runs on out, which already holds every incoming
		// fact.
		in.copy(out);
		
		// An identity statement defines exactly one local, so the first def box is that local.
		JimpleLocal definedLocal = (JimpleLocal)unit.getDefBoxes().iterator().next().getValue();
			
		JIdentityStmt stmt = (JIdentityStmt)unit;
		
		Value vLeft = stmt.getDefBoxes().get(0).getValue();
		Value vRight = stmt.getUseBoxes().get(0).getValue();
		
		pointsTo.put(vLeft, vRight);
		
		// the defined local becomes tainted when the identity source is tainted
		Iterator<ValueBox> i_use = unit.getUseBoxes().iterator();
		while (i_use.hasNext())
		{
			Value v = i_use.next().getValue();
			
			// The match uses equivTo so that a ParameterRef seeded by the caller matches the
			// @parameterN on the right-hand side. For example, if the caller taints argument 1,
			// the entry flow holds ParameterRef(T, 1), and `r2 := @parameter1: T` adds r2.
			Iterator<Object> i = out.iterator();
			while (i.hasNext())
			{
				Object element = i.next();
				if (v.equivTo(element))
				{
					out.add(definedLocal);
				}
			}
		}
	}
	
	private void invoke_stmt(final FlowSet in, Unit unit, FlowSet out) {		
		JInvokeStmt stmt = (JInvokeStmt)unit;
		print("            @ processing invoke statement: " + unit);
		
		_InvokeExpr(in, stmt.getInvokeExpr(), out);			
	}
	
	/**
	 * Only called for virtual invokes, so the cast holds. The registration kind is read from the
	 * full method signature with regular expressions.
	 */
	private void extractEventHandler(InvokeExpr expr)
	{
		JVirtualInvokeExpr e = (JVirtualInvokeExpr)expr;
		
		String signature = e.getMethod().getSignature();
		
		// Both patterns can match; the handler branch is tested first and wins.
		boolean isHandler = signature.matches(".*add[a-zA-Z]+Handler.*");
		boolean isListener = signature.matches(".*add[a-zA-Z]+Listener.*");
		
		if (isListener) {
			print("aaa");
		}
		
		if (isHandler) {
			// map the registered handler to its callback method
			SootMethod sm = null;
			
			// The base is looked up as a Value, so a `this` receiver is matched against model
			// class names rather than widget names.
			int index = widgetInUserBehaviorModel(e.getBase());
			if (index >= 0)
			{
				// Argument 0 is taken as a local of reference type; its class supplies the
				// callback method. Kinds are tested in order, and the first substring hit decides.
				JimpleLocal jl = (JimpleLocal)e.getArg(0);
				
				RefType rt = (RefType) jl.getType();
				
				SootClass st = rt.getSootClass();
				
				if (signature.matches(".*ClickHandler.*")) {
					sm = st.getMethodByName("onClick");
				}
				else if (signature.matches(".*KeyUpHandler.*")) {
					sm = st.getMethodByName("onKeyUp");
				}
				else if (signature.matches(".*KeyDownHandler.*")) {
					sm = st.getMethodByName("onKeyDown");
				}
				else if (signature.matches(".*ChangeHandler.*")) {
					sm = st.getMethodByName("onChange");
				}
				else if (signature.matches(".*SelectionHandler.*")){
					sm = st.getMethodByName("onSelection");
				}
				// sm stays null for a handler kind not listed here, and updateUserActionCode then
				// does nothing.
				updateUserActionCode(index, sm);
				
				// The body check only picks which message is logged; nothing is analyzed here.
				if ((sm != null) && sm.hasActiveBody()) {
					print("\t\tget active body for " + sm.toString());
					print("######## " + e.toString() + " #######");
				}
				else
				{
					print("\t\tmethod body not found or no active body for method " + signature);
				}
			}
		}
		else if (isListener) {
			// map the registered listener to its callback method
			SootMethod sm = null;
		
			// Unlike the handler branch, the base is looked up by its text, so a `this` receiver
			// is compared with widget names as the string "this".
			int index = widgetInUserBehaviorModel(e.getBase().toString());
			if (index >= 0)
			{
				JimpleLocal jl = (JimpleLocal)e.getArg(0);
				
				RefType rt = (RefType) jl.getType();
				
				SootClass st = rt.getSootClass();
				
				if (signature.matches(".*ClickListener.*")) {
					sm = st.getMethodByName("onClick");
				}
				else if (signature.matches(".*KeyUpListener.*")) {
					sm = st.getMethodByName("onKeyUp");
				}
				else if (signature.matches(".*KeyDownListener.*")) {
					sm = st.getMethodByName("onKeyDown");
				}
				else if (signature.matches(".*ChangeListener.*")) {
					sm = st.getMethodByName("onChange");
				}	
				updateUserActionCode(index, sm);
				
				if ((sm != null) &&	sm.hasActiveBody()) {
					print("\t\tget active body for " + sm.toString());
					print("######## " + e.toString() + " #######");
				}
				else
				{
					print("\t\tmethod body not found or no active body for method " + signature);
				}
			}
		}
	}
	
	/**
	 * Exact string equality; the first matching entry's index is returned, or -1 when none
	 * matches.
	 */
	private int widgetInUserBehaviorModel(String widget_name)
	{	  	
		// look up the widget by its name in the user behavior model
		for(int index = 0; index < behavior.size(); index++)
		{
			UserAction u = behavior.get(index);
			if (u.getWidgetName().equals(widget_name))
				return index;
		}
  		
		return -1;
	}
	
	private int widgetInUserBehaviorModel(Value v)
	{		
		// check if entry is named with 'this', then get the class name
		// when the base value is 'this'
		String widget_name;
		if (v instanceof JimpleLocal && 
				((JimpleLocal)v).getName().equals("this"))			
		{
			// For `this`, the model entry is found by the class name of its declared type.
			widget_name =  ((RefType) ((JimpleLocal)v).getType()).getClassName();
			
			for(int index = 0; index < behavior.size(); index++)
			{
				UserAction u = behavior.get(index);
				if (u.getClassName().equals(widget_name))
					return index;
			}
			
		  	return -1;  		
		} 
		
		// otherwise look up the widget by its name
		widget_name = v.toString();  		
		for(int index = 0; index < behavior.size(); index++)
		{
			UserAction u = behavior.get(index);
			if (u.getWidgetName().equals(widget_name))
				return index;
		}	  		
	    
		return -1;
	}
	
	
	// A virtual call is tainted when its method name is the action of a taint source in the flow set
	private boolean isTainted(FlowSet in, InvokeExpr expr)
	{
		boolean ret = false;
		
		if (!(expr instanceof JVirtualInvokeExpr))
			return false;
				
		Iterator<Object> it = in.iterator();
	    while (it.hasNext()) {
	        Object temp = it.next();
	        if (!(temp instanceof TaintSource))
	        	continue;		    
		    
	        TaintSource taint = (TaintSource)temp;
		    
	        if (expr.getMethod().getName().equals(taint.getAction()))
	        {
	        	ret = true;
	        	print("### in _InvokeExpr, get taint-source API " + expr.toString());
	        	break;
	        }
	    }
	    
		return ret;
	}
	
	
	/**
	 * Matches exact equality with a Value in the flow, or an array reference whose base equals v.
	 * For example, a flow holding r1[i0] reports r1 as tainted.
	 */
	private boolean isTainted(FlowSet in, Value v) 
	{
		boolean ret = false;
		
		Iterator<Object> it = in.iterator();
	    while (it.hasNext()) {
	        Object o = it.next();
	        
	        if (!(o instanceof Value))
	        	continue;
	        	        
	        if (o.equals(v))
	        {
        		ret = true;
        		break;
	        }
	        
	        if (!(o instanceof JArrayRef))
	        	continue;
	        
	        JArrayRef arrayRef = (JArrayRef)o;
	        Value arrayBase = arrayRef.getBase();
	        
	        if (arrayBase.equals(v))
	        {
	        	ret = true;	        	
	        	break;
	        }	   	        
	    }
	    
		return ret;
	}
	
	/**
	 * Text-based test: a Value matches when its printed form contains v as a substring, and a
	 * TaintSource matches when its widget name equals v. For example, "this" matches the field
	 * reference `this.<C: T f>`.
	 */
	private boolean isTainted(FlowSet in, String v) 
	{
		boolean ret = false;
		
		Iterator<Object> it = in.iterator();
	    while (it.hasNext()) {
	        Object o = it.next();
	        
	        if (o instanceof Value)	        
	        {
	        	Value t = (Value)o;
	        
	        	if (!t.toString().contains(v))
	        		continue;
	        	
	        	ret = true;
	        }
	        
	        else if (o instanceof TaintSource)
	        {
	        	TaintSource t = (TaintSource)o;
	        
	        	if (!t.getWidgetName().equals(v))
	        		continue;
	        	
	        	ret = true;	        	
	        }
	        else
	        {
	        	continue;
	        }
	        
        	// Reached only after a match, because every non-matching case continues; the first hit
        	// ends the scan.
        	break;	        
	    }
	    
		return ret;
	}
	
	/**
	 * Removes only the first Value whose printed form contains v, then stops.
	 */
	private void removeTainted(FlowSet in, String v) 
	{	
		Iterator<Object> it = in.iterator();
	    while (it.hasNext()) 
	    {
	        Object o = it.next();
	        
	        if (!(o instanceof Value))
	        	continue;
	        
	        Value t = (Value)o;        
        	if (t.toString().contains(v))
        		{
        		in.remove(o);
        		break;      
        		}
	    }	    
	}
	
	/**
	 * Returns the indices of tainted arguments. For an RPC call with args (r1, "x", r2, cb), only
	 * indices 0 to 2 are scanned, the constant is skipped, and if r2 is tainted the result is [2].
	 */
	private ArrayList<Integer> isTainted(FlowSet in, List<Value> args, boolean rpc_call)
	{
		ArrayList<Integer> ret = new ArrayList<Integer>();
		
		// the last argument of an RPC call is the callback and is skipped
		int last = 0;
		if (rpc_call)
			last = 1;
			
		for (int i_arg = 0; i_arg < args.size() - last; i_arg++)
		{
			Value arg = args.get(i_arg);
			
			if (arg instanceof Constant)
				continue;
			
			if (this.isTainted(in, arg))
				ret.add(i_arg);				
		}
		
		return ret;
	}
	
	/**
	 * An RPC call here is an interface invoke on an application-class interface whose last
	 * parameter type prints as the AsyncCallback name.
	 */
	static boolean isRpcCall(InvokeExpr expr)
	{
		boolean ret = false;
		
		if (expr instanceof JInterfaceInvokeExpr)
		{
			SootClass sc = expr.getMethod().getDeclaringClass();
			if (!(sc.isApplicationClass()))
				return ret;
				
			int count = expr.getArgCount();
			// Guards against asking for parameter type -1 below.
			if (count == 0)
				return ret;
			String lastParameterType = expr.getMethodRef().parameterType(count - 1).toString();
		
			if (lastParameterType.matches("com.google.gwt.user.client.rpc.AsyncCallback")){
				ret = true;
			
				print("!! find a RPC call: " + expr.toString());
			}
		}
		return ret;
	}
	
	// Resolves the server-side implementation by dropping "Async" from the interface name
	// and taking its single implementer
	private SootMethod getRpcCallImpl(InvokeExpr expr)
	{
		// For example, interface com.x.GreetingServiceAsync becomes com.x.GreetingService. replace
		// removes every "Async" in the qualified name, and the result is null unless exactly one
		// implementer exists.
		SootMethod ret = null;
		
		SootMethod method = expr.getMethod();
		
		String scName = method.getDeclaringClass().toString();		
		scName = scName.replace("Async", "");
		
		SootClass sc = Scene.v().getSootClass(scName);
		
		FastHierarchy fh = Scene.v().getFastHierarchy();
		Set implementers = fh.getAllImplementersOfInterface(sc);
		
		if (implementers.size() == 1)
		{
			Object[] implArray = implementers.toArray();
			sc = (SootClass)(implArray[0]);
			// The implementation method is chosen by the async method's name.
			ret = sc.getMethodByName(method.getName());								
		}
		else
		{
			print("Error in getRpcCallImpl");
		}		
		return ret;
	}

	/**
	 * Writes the flow after the call into out and returns whether the call's result is tainted,
	 * which assign_stmt uses to taint the assignment target.
	 */
	private boolean _InvokeExpr(final FlowSet in, InvokeExpr expr, FlowSet out)
	{
		boolean ret = false;
		
		SootMethod method = expr.getMethod();		
		
		FlowSet temp_out = new ArraySparseSet();
		
		if (expr instanceof JVirtualInvokeExpr)
		{
			extractEventHandler(expr);
			
			// A call matching a taint source returns true at once, with no callee entered, so the
			// assigned local becomes tainted.
			if (isTainted(in, expr))
			{
				in.copy(out);
				return true;
			}
		}		
		
		boolean rpc_call = isRpcCall(expr);		
		// Computed before the RPC branch so that the indices can be both reported and used to seed
		// callee parameters.
		ArrayList<Integer> taintedArgument = isTainted(in, expr.getArgs(), rpc_call);
				
		// check if RPC call has tainted arguments
		if (rpc_call)
		{
			if (taintedArgument.size() != 0)
			{
				print("%%%% Found tainted RPC call here");
				print("%%%% RPC signature: " + expr.getMethodRef().getSubSignature());
				print("%%%%    tainted arguments: ");
				for (int i = 0; i < taintedArgument.size(); i++)
					print("%%%%    argument " + taintedArgument.get(i) + " : " + expr.getArg(taintedArgument.get(i)).toString());
				
				demo.log("Find a tainted RPC call: " + expr.getMethodRef().getSubSignature());
				String s = "";
				for (int i = 0; i < taintedArgument.size(); i++)
					s += " argument " + taintedArgument.get(i) + " : " + expr.getArg(taintedArgument.get(i)).toString();
				demo.log("      with tainted arguments: " + s + "\n");
			}
				
			// From here on, method is the server implementation, which may be null.
			method = getRpcCallImpl(expr);
		}
		
		// getRpcCallImpl gives null when it finds no single implementer
		boolean enter_method = method != null && method.hasActiveBody()
				&& methodsInAnalysis.add(expr.getMethod());
				
		// method can not be abstract, nor already under analysis, to enter into method recursively
		if (enter_method) 
		{									
			// initialize internal data-flow-set first
			Iterator<Object> iin = in.iterator();
			// The caller's ParameterRefs refer to the caller's own parameter positions and would
			// wrongly taint callee parameters with the same index, so they are dropped.
			while (iin.hasNext())
			{
				Object iin_temp = iin.next();
			
				if (iin_temp instanceof ParameterRef)
					continue;
				temp_out.add(iin_temp);
			}
		
			// For example, taintedArgument [0, 2] adds ParameterRef(type0, 0) and
			// ParameterRef(type2, 2), which identity_stmt in the callee turns into tainted locals.
			Iterator<Integer> i = taintedArgument.iterator();
			while (i.hasNext())
			{
				int i_arg = i.next();				
				ParameterRef pr = new ParameterRef(method.getParameterType(i_arg), i_arg);
				temp_out.add(pr);
		    }
				
			Body body = method.getActiveBody();
			BriefUnitGraph graph = new BriefUnitGraph(body);
				
			// recursively calling RpcDataFlowAnalysis method			
			print("            @@@ recursively processing an invoke" + method.getSubSignature());
			print("%%% Enter " + method.getSubSignature());
				
			// The nested constructor runs the callee's complete analysis before returning.
			RpcDataFlowAnalysis ana = new RpcDataFlowAnalysis(graph, temp_out, behavior);
			
			print("%%% Leaving " + method.getSubSignature());
			
			// Only the flow after the last tail is taken, and it seeds the callbacks that follow.
			Unit tail = graph.getTails().get(graph.getTails().size() - 1);
			
			temp_out = ana.getFlowAfter(tail);
				
			// The caller's out is replaced by the callee's exit flow. return_void_stmt keeps
			// values that are not callee locals, so the caller's own tainted locals carried in
			// through temp_out survive.
			ana.getFlowAfter(tail).copy(out);			
			ret = ana.isReturnTainted();
			
			// a tainted 'this' in the callee taints the base of the special invoke
			if (expr instanceof JSpecialInvokeExpr && isTainted(out, "this"))
			{
				JSpecialInvokeExpr specialExpr = (JSpecialInvokeExpr)expr;
				out.add(specialExpr.getBase());
				removeTainted(out, "this");
			}
			
			// continue the analysis in the callback's onFailure/onSuccess methods
			if (rpc_call)
			{			
				// The callback is the last argument and is taken to be a local of reference type.
				JimpleLocal callbackArg = (JimpleLocal)expr.getArg(expr.getArgCount() - 1);		
				RefType callbackType = (RefType)callbackArg.getType();
			
				print(callbackType.getSootClass().getMethods().toString());
				
				SootClass sc = callbackType.getSootClass();
				List<SootMethod> smList = sc.getMethods(); 
								
				int method_count = sc.getMethodCount();
				// Methods are visited in the class's declared order. onFailure's exit flow feeds
				// into onSuccess when it comes first, and the loop stops after onSuccess.
				for (int j = 0; j < method_count; j++)
				{
					SootMethod smTemp = smList.get(j);
					
					if (smTemp.getName().equals("onFailure"))
					{
						method = smTemp;
						
						body = method.getActiveBody();
						graph = new BriefUnitGraph(body);
						
						print("            @@@ processing RCP call back function" + method.getSubSignature());
						print("%%% Enter " + method.getSubSignature());
						
						ana = new RpcDataFlowAnalysis(graph, temp_out, behavior);
						
						print("%%% Leaving " + method.getSubSignature());
						
						tail = graph.getTails().get(graph.getTails().size() - 1);
												
						temp_out = ana.getFlowAfter(tail);												
					}
					else if (smTemp.getName().equals("onSuccess"))
					{
						method = smTemp;
						
						body = method.getActiveBody();
						graph = new BriefUnitGraph(body);
						
						print("            @@@ processing RCP call back function" + method.getSubSignature());
						print("%%% Enter " + method.getSubSignature());
						
						// a tainted RPC result taints the onSuccess parameter
						if (ret) {
							ParameterRef pr = new ParameterRef(method.getParameterType(0), 0);
							temp_out.add(pr);									
						}
						
						ana = new RpcDataFlowAnalysis(graph, temp_out, behavior);
						
						print("%%% Leaving " + method.getSubSignature());
						
						tail = graph.getTails().get(graph.getTails().size() - 1);
												
						temp_out = ana.getFlowAfter(tail);
						
						break;
					}
				}				
			}
			// Because of the short-circuit above, the key was added only when the callee was
			// entered; removing it lets later calls to the same method be analyzed again.
			methodsInAnalysis.remove(expr.getMethod());
		}
		else
		{								
				// A callee without a body, or already under analysis, is treated pessimistically: its
				// result is tainted if any non-constant argument or the receiver is tainted.
				in.copy(out);
				
				print("            @@ in _InvokeExpr(): no active body for " + expr);
				print("            using pesmistic infering, assuming result is tainted if any parameter is tainted");
				
				if (taintedArgument.size() != 0)
					ret = true;
				else
				{
					if (expr instanceof AbstractInstanceInvokeExpr)
					{
						AbstractInstanceInvokeExpr instanceExpr = (AbstractInstanceInvokeExpr)expr;
						if (isTainted(in, instanceExpr.getBase()))
							ret = true;
					}
				}
		}
		
		return ret;
	}
	
	
	private void assign_stmt(final FlowSet in, Unit unit, FlowSet out) {
		// Taint is only ever added to the assignment target here, never removed from it.
		JAssignStmt stmt = (JAssignStmt)(unit);
		
		List<ValueBox> def = unit.getDefBoxes();
		Iterator<ValueBox> i_def = def.iterator();
		
		// On an assignment to a field that names a model widget, "navbar" fields map to onClick.
		// Other widget fields pass the flow through unchanged.
		if (unit.getDefBoxes().get(0).getValue() instanceof JInstanceFieldRef)
		{
			JInstanceFieldRef r = (JInstanceFieldRef)(unit.getDefBoxes().get(0).getValue());
			
			int index = widgetInUserBehaviorModel(r.getField().getName());
			if (index >= 0)
			{
				if (r.getField().getName().contains("navbar")) {			
					SootMethod sm = ((RefType)r.getField().getType()).getSootClass().getMethodByName("onClick");
					
					updateUserActionCode(index, sm);
				}
				else {
					in.copy(out);
					return;
				}
			}
		}
		
		// Copy propagation: `r2 = r1` with r1 in out adds r2, and `r4[i0] = r1` adds the array
		// base r4.
		if(!stmt.containsInvokeExpr()) {
			
			List<ValueBox> use = unit.getUseBoxes();
			Iterator<ValueBox> i_use;
			Value usedValue;
						
			print ("            @ processing assign stmt: " + unit);
			in.copy(out);
			
			// if any used value is tainted, the defined value becomes tainted
			i_use = use.iterator();		
			while (i_use.hasNext()){
				usedValue = i_use.next().getValue();
				
				// Uses set membership, not isTainted, so an array element in the flow does not
				// taint a use of its base here.
				if (out.contains(usedValue))
				{		
					i_def = def.iterator();						
				
					while (i_def.hasNext()){					
						Value v = i_def.next().getValue();
						if (v instanceof JArrayRef)
								v = ((JArrayRef)v).getBase();					
						out.add(v);
					}
	
					// After a ParameterRef's taint has moved to the defined value, the
					// ParameterRef itself leaves the flow.
					if (usedValue instanceof ParameterRef)
						out.remove(usedValue);
					
					// One tainted use is enough to taint every def.
					break;			
				}			
			}
		}
		else {
			print("            @ processing assign stmt with InvokeStmt: " + unit);
			// _InvokeExpr has already written out; the defs are tainted only when the call's
			// result is.
			if (_InvokeExpr(in, stmt.getInvokeExpr(), out))
			{
				i_def = def.iterator();						
				while (i_def.hasNext())
				{
					Value v = i_def.next().getValue();
					if (v instanceof JArrayRef)
						v = ((JArrayRef)v).getBase();					
					out.add(v);
				}
					
			}
		} 		
	}
	
	private void ret_stmt(final FlowSet in, Unit unit, FlowSet out)
	{
		print("!! JRetStmt is not used and so not supported! " + unit);
		in.copy(out);
	}
	
	private void return_stmt(final FlowSet in, Unit unit, FlowSet out) {
		List<ValueBox> use = unit.getUseBoxes();
		print("            @ processing return statement: " + unit);
		
		FlowSet temp_out = new ArraySparseSet();
		// Works on a copy so that the solver's in set is not mutated.
		in.copy(temp_out);
		
		Iterator<ValueBox> i_use = use.iterator();							
		while (i_use.hasNext())
		{
			Value usedValue = i_use.next().getValue();
			if (temp_out.contains(usedValue))
			{
				return_is_tainted = true;
				break;
			}
		}
		
		// A returning statement filters the flow exactly as a void return does.
		return_void_stmt(temp_out, unit, out);
	}
	
	/**
	 * Read by the caller after the nested analysis completes.
	 */
	public boolean isReturnTainted() {
		return return_is_tainted;
	}
	
	/**
	 * For example, exit flow {r1, this.<C: T f>, ParameterRef(T, 0)} in a callee whose local is r1
	 * keeps only the field reference. Out is added to, not cleared.
	 */
	private void return_void_stmt(FlowSet in, Unit unit, FlowSet out) {
		// keep taint sources and non-local values; drop parameters and this method's locals
		print("            @processing return_void stmt: not fully supported yet! " + unit);
		
		Iterator<Object> it = in.iterator();
	    while (it.hasNext()) {
	        Object temp = it.next();
	        if (temp instanceof TaintSource)
	        {
	        	out.add(temp);
	        	continue;		    		    
	        }
	        
	        Value v = (Value)temp;
	        
		    if (v instanceof ParameterRef)
		    {
		    }
		    else if (v instanceof Local)
		    {
		    	if (!_isLocal(v))
		    		out.add(v);
		    }
		    else
		    	out.add(v);	        	        
	    }
	}
	
	/**
	 * Uses the solver's graph field, which must be a UnitGraph, to reach the body's locals chain.
	 */
	private boolean _isLocal(Value v)
	{
		UnitGraph g = (UnitGraph) graph;
		Body body = g.getBody();
		Chain<Local> chain = body.getLocals();
		
		return chain.contains(v);
	}

	private void breakpoint_stmt(FlowSet in, Unit unit, FlowSet out) {
		in.copy(out);
		print("!! breakpoint_stmt stmt is not supported yet: " + unit);
	}

	private void enter_monitor_stmt(FlowSet in, Unit unit, FlowSet out) {
		print("!! enter_monitor_stmt stmt is not supported yet: " + unit);
		in.copy(out);
	}

	private void exit_monitor_stmt(FlowSet in, Unit unit, FlowSet out) {
		print("!! exit_monitor_stmt stmt is not supported yet: " + unit);
		in.copy(out);
	}

	private void goto_stmt(FlowSet in, Unit unit, FlowSet out) {
		print("!! goto stmt is not supported yet: " + unit);
		in.copy(out);
	}

	/**
	 * Operands are tested by text through the string overload of isTainted, and the flow always
	 * passes through unchanged.
	 */
	private void if_stmt(FlowSet in, Unit unit, FlowSet out) {
		print("!! if stmt is not supported yet: " + unit);
		
		// report branch conditions that depend on tainted operands
		JIfStmt stmt = (JIfStmt) unit;
		Value v = stmt.getCondition();
		
		if (v instanceof AbstractBinopExpr)
		{
			AbstractBinopExpr binop = (AbstractBinopExpr) v;
					
			boolean op1Tainted = this.isTainted(in, binop.getOp1().toString());
			boolean op2Tainted = this.isTainted(in, binop.getOp2().toString());
			
			if (op1Tainted || op2Tainted)
			{
				print("Find a tainted branch condition!!!");
				
				// Only binary conditions are logged to demo; unary ones below are only printed.
				demo.log("Find a tainted branch condition!!!");
				demo.log("    condition expr is: " + v.toString());
				
				if (op1Tainted && op2Tainted)
					demo.log("     Both operands are tainted: op1 = " + binop.getOp1().toString() + ", op2 = " + binop.getOp2().toString());
				else if (op1Tainted)
					demo.log("     Only 1st operand is tainted: op1 = " + binop.getOp1().toString());
				else
					demo.log("     Only 2nd operand is tainted: op2 = " + binop.getOp2().toString());
					
				demo.log("");
			}
		}
		else if (v instanceof AbstractUnopExpr)
		{
			AbstractUnopExpr unop = (AbstractUnopExpr) v;
			
			boolean tainted = this.isTainted(in, unop.getOp().toString());
			if (tainted)
				print("Find a tainted branch condition!!!");
		}
		
		in.copy(out);		
	}

	private void lookup_switch_stmt(FlowSet in, Unit unit, FlowSet out) {
		print("!! lookup_switch stmt is not supported yet: " + unit);
		in.copy(out);
	}
	
	private void nop_stmt(FlowSet in, Unit unit, FlowSet out) {
		print("!!            @processing nop_stmt: " + unit);
		in.copy(out);
	}

	private void table_switch_stmt(FlowSet in, Unit unit, FlowSet out) {
		print("!! table switch stmt is not supported yet: " + unit);
		in.copy(out);
	}

	private void throw_stmt(FlowSet in, Unit unit, FlowSet out) {
		print("!! throw stmt is not supported yet: " + unit);
		in.copy(out);
	}


	/**
	 * All diagnostics go to standard output.
	 */
	private static void print(String s) {
		System.out.println(s);
	}
	
	/**
	 * Returns the live list, including any code recorded during the analysis.
	 */
	public ArrayList<UserAction> getBehavior()
	{
		return behavior;
	}
	
	/**
	 * Prefers an entry with the same widget name whose action matches the method name as a whole.
	 * Otherwise the entry at index is used. A null code, for a handler kind that is not listed,
	 * changes nothing.
	 */
	private void updateUserActionCode(int index, SootMethod code)
	{
		if (code == null)
			return;
		// The widget name is taken from the entry at index. For example, with entries 0 (navbar,
		// onKeyUp) and 2 (navbar, onClick), a call for index 0 with an onClick method sets the
		// code on entry 2.
		String widgetName = behavior.get(index).getWidgetName();
		for (int i = 0; i < behavior.size(); i++)
		{
			UserAction ua = behavior.get(i);
			if (ua.getWidgetName().equals(widgetName) && ua.getAction().matches(code.getName()))
			{
				ua.setCode(code);
				return;
			}
		}
		
		UserAction ua = behavior.get(index);
		ua.setCode(code);
	}
}
