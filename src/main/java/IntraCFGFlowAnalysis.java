import com.belnefen.soot.analysis.GetRPCCountInBlock;
import com.belnefen.soot.analysis.RpcDataFlowAnalysis;
import com.belnefen.soot.analysis.TaintSource;
import com.belnefen.soot.analysis.TaintSourceInterface;
import com.belnefen.soot.analysis.UserAction;
import com.belnefen.soot.analysis.UserBehaviorInterface;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import soot.Body;
import soot.Local;
import soot.RefType;
import soot.Scene;
import soot.SootClass;
import soot.SootMethod;
import soot.Type;
import soot.Unit;
import soot.Value;
import soot.ValueBox;
import soot.jimple.InvokeExpr;
import soot.jimple.ParameterRef;
import soot.jimple.internal.JAssignStmt;
import soot.jimple.internal.JBreakpointStmt;
import soot.jimple.internal.JEnterMonitorStmt;
import soot.jimple.internal.JExitMonitorStmt;
import soot.jimple.internal.JGotoStmt;
import soot.jimple.internal.JIdentityStmt;
import soot.jimple.internal.JIfStmt;
import soot.jimple.internal.JInvokeStmt;
import soot.jimple.internal.JLookupSwitchStmt;
import soot.jimple.internal.JNopStmt;
import soot.jimple.internal.JRetStmt;
import soot.jimple.internal.JReturnStmt;
import soot.jimple.internal.JReturnVoidStmt;
import soot.jimple.internal.JTableSwitchStmt;
import soot.jimple.internal.JThrowStmt;
import soot.jimple.internal.JimpleLocal;
import soot.toolkits.graph.Block;
import soot.toolkits.graph.BriefBlockGraph;
import soot.toolkits.graph.BriefUnitGraph;
import soot.toolkits.graph.DirectedGraph;
import soot.toolkits.graph.MHGDominatorsFinder;
import soot.toolkits.graph.MHGPostDominatorsFinder;
import soot.toolkits.graph.UnitGraph;
import soot.toolkits.scalar.ArraySparseSet;
import soot.toolkits.scalar.FlowSet;
import soot.toolkits.scalar.ForwardFlowAnalysis;
import soot.util.Chain;
import soot.util.cfgcmd.CFGToDotGraph;
import soot.util.dot.DotGraph;

/**
 * Forward taint analysis over Jimple units. A FlowSet holds the values considered tainted, and
 * merge takes the union, so taint on any incoming path survives the join.
 */
public class IntraCFGFlowAnalysis extends   ForwardFlowAnalysis<Unit, FlowSet>  {

	FlowSet initialSet;
	
	FlowSet entryInitialSet;  // the entry flowset
	
	boolean return_is_tainted = false;
	
	Map<Unit,FlowSet> unitToGenerateSet;
	
	ArrayList<UserAction> behavior;
	
	ArrayList<TaintSource> taintSource;
	
	// callees whose analysis is under way; a call to one of them again is treated like a call
	// without a body
	static Set<SootMethod> methodsInAnalysis = new HashSet<SootMethod>();
	
	// returns the matching local, or the last one in the chain if none matches
	private Local getLocal(String localName, Chain<Local> lc){
		
		Local l = null; 
		
		for(Iterator<Local> lci = lc.iterator(); lci.hasNext();){
			l = lci.next();
			if(l.getName().equals(localName)){
				break;
			}
		}
		
		return l;
	}
	
	/**
	 * The fields read by newInitialFlow and entryInitialFlow must be assigned before doAnalysis
	 * runs here, or the analysis starts from null sets.
	 */
	public IntraCFGFlowAnalysis(DirectedGraph<Unit> graph, FlowSet in) {
		//we have to pass the superclass DirectedGraph not UnitGraph
		//because FlowAnalysis analysis is created in constructor with
		//graph as param.
		super(graph);
		initialSet = new ArraySparseSet();
		entryInitialSet= new ArraySparseSet();
		//has the same argument in to the entryInitialSet
		in.copy(entryInitialSet);
		this.doAnalysis();	
	}
	
	private void getUserBehaviorFromFile(String filename){

		// Failures are printed and swallowed, so behavior keeps its previous value, which is null
		// on the first load.
		try {
			UserBehaviorInterface userBehavior = new UserBehaviorInterface(filename);

			behavior =	userBehavior.getBehavior();  //initialize the user behavior.

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	private void getTaintSource(String filename){
		try{
			TaintSourceInterface interfaceSource = new TaintSourceInterface(filename);
			taintSource = interfaceSource.getTaintSource();
			// create the initial set if taint source
			for(TaintSource action : taintSource){
				print("TaintSource "+action);
				initialSet.add(action);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	private void buildSequence() {
		if(behavior == null)
			return;
		
		for(UserAction action   : behavior){
			
			SootClass sc = Scene.v().getSootClass(action.getClassName());
			
			SootMethod sm = sc.getMethodByName(action.getMethod());
			
			if("".equals(action.getWidgetName()))  //NULL Event, ignore
				continue;
			
			Local l = getLocal(action.getWidgetName(),sm.getActiveBody().getLocals());
			
			//get the classname based on the widget name.(e.g., with Local name)
			
			if(l != null){
				Type localType = l.getType();
				if(localType instanceof RefType){
					sc = ((RefType)localType).getSootClass();
					
					//list all the methods of this class
					List<SootMethod> sml =  sc.getMethods();
					
					print(sml.toString());

					sm.getActiveBody();
					
				}			
			}	
			
			
			Body sb = sm.getActiveBody();
			UnitGraph g1= new BriefUnitGraph(sb);
			print(sc.toString());	
		}		
	}

	/**
	 * This constructor does not seed any sets. All work happens in analyzeGraph, and only for
	 * onModuleLoad.
	 */
	public IntraCFGFlowAnalysis(DirectedGraph<Unit> graph) {
		super(graph);
				
		analyzeGraph(graph);

	}
	
	public void analyzeGraph(DirectedGraph<Unit> graph){
		
		UnitGraph g = (UnitGraph) graph;
		
		String method_name = g.getBody().getMethod().getName();
		
		// Exact, case-sensitive match on the name.
		if(!method_name.equals("onModuleLoad")){
			print("Not a entry (main or OnModuleLoad method), ignore");
			return;
		}
		
		// Reset per entry method, so state from a previous body does not leak in.
		return_is_tainted = false;
		initialSet = new ArraySparseSet();
		
		String modelPath = Scene.v().getSootClassPath();
		// Takes the first class path entry. The regex then replaces everything from the first
		// "war" that ends the path or is followed by a separator. For example,
		// "/app/war/WEB-INF/classes" becomes "/app/model".
		modelPath = modelPath.split(File.pathSeparator)[0];
		modelPath = modelPath.replaceAll("war([/\\\\].*)?$", "model");
		// Both model files sit in that directory.
		getUserBehaviorFromFile(modelPath+File.separator+"userBehavior.xml");
		
		getTaintSource(modelPath+File.separator+"taintSource.xml");
	
				
		entryInitialSet = new ArraySparseSet();
		
		Iterator<UserAction> i = behavior.iterator();			
		
		print("@@ Start processing main entry: " + method_name);
		RpcDataFlowAnalysis ana = new RpcDataFlowAnalysis(graph,initialSet,behavior);
		print(ana.getResult().toString());
		
		// Each user action starts from the result of the previous run, so taint accumulates in
		// behavior order. An action without an active body leaves ana unchanged, and the next
		// action reuses the same result.
		while(i.hasNext())
		{
			initialSet = ana.getResult();
			UserAction ua = i.next(); //each time get a single user action
			print("@@ Start processing user actions: " + ua.getWidgetName());
			if(ua.getCode()!= null && ua.getCode().hasActiveBody()){
				BriefUnitGraph g2 = new BriefUnitGraph(ua.getCode().getActiveBody());
				ana = new RpcDataFlowAnalysis(g2,initialSet,behavior);				
			}
		}
		
	}
	
	public void _IntraCFGFlowAnalysis(DirectedGraph<Unit> graph){
		
		{
			UnitGraph g = (UnitGraph) graph;
			
			String method_name = g.getBody().getMethod().getName();
			
			// Accepts "OnModuleLoad" with a capital O, or "__test__". This differs from the name
			// checked in analyzeGraph.
			if(!method_name.equals("OnModuleLoad") 
					&& !method_name.equals("__test__")){
				print("Not a entry (main or OnModuleLoad method), ignore");
				return;
			}
			else{
				print("@@ Start processing main entry: " + method_name);
			}
			
			BriefBlockGraph bg = new BriefBlockGraph(g.getBody());
			
			GetRPCCountInBlock rpc_count = new GetRPCCountInBlock(bg);
			rpc_count.getRPCCountInBlock(bg.getHeads().get(0));
			
			MHGPostDominatorsFinder pd = new MHGPostDominatorsFinder(bg);
			
			List<Block> bl = bg.getHeads();
			pd.getDominators(bl.get(0));
			Block imd = (Block) pd.getImmediateDominator(bl.get(0));
			
			CFGToDotGraph ctd = new CFGToDotGraph();
			DotGraph dg = ctd.drawCFG(bg, g.getBody());		
			// Writes the block graph to a fixed Windows path.
			dg.plot("x:\\test.dot");

			return_is_tainted = false;
			initialSet = new ArraySparseSet();
			
			//should use Soot to get Taint source
			
			entryInitialSet = new ArraySparseSet();
			
			doAnalysis();
		}		
	}
	
	
	
	private void computeGenerateSets(DirectedGraph<Unit> graph) {
		
		MHGDominatorsFinder finder = new MHGDominatorsFinder(graph);
    
		// The capacity of twice the unit count plus one, at load factor 0.7, holds every unit
		// without rehashing.
		unitToGenerateSet = new HashMap<Unit,FlowSet>(graph.size() * 2 + 1, (float) 0.7);
		
		Iterator<Unit> unitIt = graph.iterator();
		
		while (unitIt.hasNext()) {
			Unit s = unitIt.next();
			// Gen set = initialSet plus every Local defined by any unit that dominates s. A unit
			// dominates itself, so its own definitions count too.
			FlowSet genSet = initialSet.clone();
			Iterator<Unit> domsIt = finder.getDominators(s).iterator();
    	
			while (domsIt.hasNext()) {
				Unit dom = domsIt.next();
    		
				Iterator<ValueBox> boxIt = dom.getDefBoxes().iterator();
    		
				while (boxIt.hasNext()) {
					ValueBox box = boxIt.next();        		
					if (box.getValue() instanceof Local) {
						genSet.add(box.getValue(), genSet);
					}
				}
			}
			unitToGenerateSet.put(s, genSet);
                    
		}

		this.doAnalysis();
	}
	
	protected FlowSet newInitialFlow() {
		// Each node gets its own clone, so updating one node's set never changes another's.
		return initialSet.clone();
	}

	protected void customizeInitialFlowGraph() {
		//nothing here
	}

	protected FlowSet entryInitialFlow() {
		
		return entryInitialSet.clone();
	}

	protected void flowThrough(FlowSet in, Unit unit, FlowSet out) {
		
		print("## new stmt: in= "+ in + " ; out = " + out + ", " + unit);
		
		// Dispatch on the concrete Jimple class. A unit matching no branch leaves out as it was.
		if(unit instanceof JIdentityStmt)
			identity_stmt(in,  unit,out);
		else if(unit instanceof JInvokeStmt)
			invoke_stmt( in,  unit,  out);
		else if(unit instanceof JAssignStmt)
			assign_stmt( in,  unit,  out);
		else if(unit instanceof JReturnVoidStmt)
			return_void_stmt( in,  unit,  out);		
		else if(unit instanceof JGotoStmt)		
			goto_stmt( in,  unit,  out);
		else if(unit instanceof JBreakpointStmt)
			breakpoint_stmt( in,  unit,  out);
		else if(unit instanceof JEnterMonitorStmt)
			enter_monitor_stmt( in,  unit,  out);
		else if(unit instanceof JExitMonitorStmt)
			exit_monitor_stmt( in,  unit,  out);
		else if(unit instanceof JIfStmt)
			if_stmt( in,  unit,  out);
		else if(unit instanceof JLookupSwitchStmt)
			lookup_switch_stmt( in,  unit,  out);
		else if(unit instanceof JNopStmt)
			nop_stmt( in,  unit,  out);
		else if(unit instanceof JRetStmt)
			ret_stmt( in,  unit,  out);
		else if(unit instanceof JReturnStmt)
			return_stmt( in,  unit,  out);
		else if(unit instanceof JTableSwitchStmt)
			table_switch_stmt( in,  unit,  out);
		else if(unit instanceof JThrowStmt)
			throw_stmt( in,  unit,  out);
		else if(unit instanceof JReturnVoidStmt) //ReturnVoidStmt
			return_void_stmt( in,  unit,  out);
		
	//TODO: handle them individually
	}
	protected void merge(FlowSet in1, FlowSet in2, FlowSet out) {
		in1.union(in2,out);
	}

	protected void copy(FlowSet src, FlowSet dest) {
		src.copy(dest);
	}
	
	///////////////
	private void identity_stmt(FlowSet in, Unit unit, FlowSet out){
		
		print("@processing identity_stmt: " + unit);
		
		in.copy(out);
		
		// An identity statement defines exactly one local. If its right side (for example
		// @parameter0) is equivTo a tainted value, the local becomes tainted. This is how
		// ParameterRefs seeded by invokeExprFlow reach the callee's locals.
		JimpleLocal definedLocal = (JimpleLocal)unit.getDefBoxes().iterator().next().getValue();
		
		for(Iterator<ValueBox> i_use = unit.getUseBoxes().iterator(); i_use.hasNext();){		
			Value v = i_use.next().getValue();
			for(Iterator i = out.iterator();i.hasNext();){
				Object o = i.next();
				if(v.equivTo(o))
					out.add(definedLocal);
			}
		}
		
	}

	private void invoke_stmt(FlowSet in, Unit unit, FlowSet out){		
		JInvokeStmt stmt = (JInvokeStmt) unit;
		print("@ processing invoke statement: " + unit);	

		invokeExprFlow(in, stmt.getInvokeExpr(), out);
		
		//invoke_statements don't have return values, do we have to consider the side effects of calling a function?
		//Yes
			
	}

		/**
		 * Returns whether the callee's return value is tainted. With a body, out is in merged with
		 * the callee's exit set. Without a body, or for a callee already under analysis, out = in
		 * and the result is false.
		 */
		private boolean invokeExprFlow(FlowSet in, InvokeExpr expr, FlowSet out) {
		SootMethod method = expr.getMethod();
		FlowSet temp_out = new ArraySparseSet();
	
		if(method.hasActiveBody() && methodsInAnalysis.add(method)){
			for(int argIndex = 0; argIndex< expr.getArgCount();  ++argIndex){
				Value arg = expr.getArg(argIndex);				
				
				// One ParameterRef per tainted argument position, typed from the callee's declared
				// parameter types.
				ParameterRef pr = new ParameterRef(method.getParameterType(argIndex), argIndex);
						
				if(in.contains(arg))
					temp_out.add(pr);			
				
			}
			
			//taint return values is contained in return statement

			Body body = expr.getMethod().getActiveBody();
			UnitGraph g= new BriefUnitGraph(body);
			
			//we should do whole program analysis here!
			//not intra-procedure analysis
			
			IntraCFGFlowAnalysis ana = new IntraCFGFlowAnalysis(g,temp_out);
			methodsInAnalysis.remove(method);
			
			// Only the last tail's exit set is read when the callee has several tails.
			Unit s = g.getTails().get(g.getTails().size()-1);
	
			temp_out = ana.getFlowAfter(s);			
			
			//********** need to check the static semantic
			
			in.union(temp_out, out);

			return ana.isReturnTainted();			
			
		}
		
		else //use out = in, no changes for safe. Also ends recursion.
		{
			in.copy(out);
			print("@@ in _InvokeExpr(): no active body for " + expr);
			// abstract and phantom methods have no source
			print(String.valueOf(method.getSource()));
			return false;
		}		
	}

	private void assign_stmt(FlowSet in, Unit unit, FlowSet out){
		JAssignStmt stmt = (JAssignStmt)unit;
		List<ValueBox> def = unit.getDefBoxes();
		//if there is a lefthand side expression b = foo(d), then not in
		//, need to see if b is tainted 
		Iterator<ValueBox> i_def = def.iterator();		
		
		if(!stmt.containsInvokeExpr()){  //this statement is a local expression
			
			List<ValueBox> use = unit.getUseBoxes();
			print("@ processing assign stmt: " + unit);
			in.copy(out);
			
			for(Iterator<ValueBox> i_use = use.iterator(); i_use.hasNext();){
				
				Value usedValue = i_use.next().getValue();
				
				// One tainted use is enough to taint all definitions, so the scan stops at the
				// first match.
				if(out.contains(usedValue)){
					while(i_def.hasNext())
						out.add(i_def.next().getValue());
					break;
				}				
			}
		}
		else{
			print("@ processing assign stmt with InvokeStmt: " + unit);
		
			// Definitions such as b in b = foo(d) become tainted only when the callee reports a
			// tainted return.
			if(invokeExprFlow(in, stmt.getInvokeExpr(), out))
				while(i_def.hasNext())
					out.add(i_def.next().getValue());
		}	
	}

	//not used
	private void ret_stmt(FlowSet in, Unit unit, FlowSet out){
		print("!! JRetStmt is not used and so not supported! " + unit);
		in.copy(out);
	}
	
private void return_stmt(FlowSet in, Unit unit, FlowSet out){
		
		List<ValueBox> use = unit.getUseBoxes();		
		
		print("@ processing return statement: " + unit);
		FlowSet temp_out= new ArraySparseSet();
		
		in.copy(temp_out);
		for(Iterator<ValueBox> i_use = use.iterator(); i_use.hasNext();){
			
			Value usedValue = i_use.next().getValue();
			
			if(temp_out.contains(usedValue)){
				// Once set, the flag stays true for this instance until analyzeGraph or
				// _IntraCFGFlowAnalysis resets it.
				return_is_tainted = true;  //return value may be tainted by arguments
				//set the flag
				//use an inter-procedural flag,
				//which should be saved in the outer function call.
				break;
			}				
		}
		
		return_void_stmt(temp_out, unit, out);
		
	}

	public boolean isReturnTainted(){
		return return_is_tainted;
	}
	
	private void return_void_stmt(FlowSet in, Unit unit, FlowSet out){
		
		//need to handle static data: out is caller's in
		//pass almost all static data.
		
		print("@processing return_void stmt: not fully supported yet! " + unit);
		
		//we should remove the local variables in in...
		
		for(Iterator<Value> i = in.iterator(); i.hasNext();){
			Value v = i.next();
			if(v instanceof ParameterRef || (v instanceof Local && isLocal(v)))
				continue; //we don't push input parameters to out. 
			//parameter ref may be tainted
			//but tainted label is transitive, so discard it!
			else			
			out.add(v);
			
		}
		
	}

	private boolean isLocal(Value v){
		// Uses the graph held by FlowAnalysis, so that graph must be a UnitGraph.
		UnitGraph g = (UnitGraph) graph;
		Body body = g.getBody();
		Chain<Local> chain = body.getLocals();
		
		return chain.contains(v);	
	}
	
	private void breakpoint_stmt(FlowSet in, Unit unit, FlowSet out){
		// Control-flow and monitor statements pass taint through unchanged: out = in.
		in.copy(out);
		print("!! breakpoint_stmt stmt is not supported yet: " + unit);
	}
	
	private void enter_monitor_stmt(FlowSet in, Unit unit, FlowSet out){
		
		print("!! enter_monitor_stmt stmt is not supported yet: " + unit);
		
		in.copy(out);
		
		
	}
	
	private void exit_monitor_stmt(FlowSet in, Unit unit, FlowSet out){
		print("!! exit_monitor_stmt stmt is not supported yet: " + unit);
		in.copy(out);
	}
	
	private void goto_stmt(FlowSet in, Unit unit, FlowSet out){
		print("!! goto stmt is not supported yet: " + unit);
		in.copy(out);
	}
	
	private void if_stmt(FlowSet in, Unit unit, FlowSet out){
		print("!! if stmt is not supported yet: " + unit);
		in.copy(out);
	}
	
	private void lookup_switch_stmt(FlowSet in, Unit unit, FlowSet out){
		print("!! lookup_switch stmt is not supported yet: " + unit);
		in.copy(out);
	}
	
	private void table_switch_stmt(FlowSet in, Unit unit, FlowSet out){
		
		print("!! table switch stmt is not supported yet: " + unit);
		in.copy(out);
	}
	
	private void throw_stmt(FlowSet in, Unit unit, FlowSet out){
		print("!! throw stmt is not supported yet: " + unit);
		in.copy(out);
	}
	
	
	private void nop_stmt(FlowSet in, Unit unit, FlowSet out){
		print("!!@processing nop_stmt: " + unit);
		in.copy(out);
	}
	
	///////////
	private void print(String s) {
		System.out.println(s);
	}
}
