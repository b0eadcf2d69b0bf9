/*
 * Tests the interprocedural RPC taint analysis on the example application and on fixture methods,
 * and also the readers of the two model files. Classes load once, and a shared window is set
 * before any test runs. The tests check that a tainted text field reaches the greeting RPC and the
 * server's length check, and that parameter taint reaches a return value. They also check that
 * only entry methods are analysed, that registrations bind handlers to user actions, and that
 * model files are read in order.
 */
package com.belnefen.soot.analysis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.sidebuster.SidebusterDemo;

import fixture.Support;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;

import org.junit.BeforeClass;
import org.junit.Test;

import soot.RefType;
import soot.jimple.ParameterRef;
import soot.toolkits.graph.BriefUnitGraph;
import soot.toolkits.scalar.ArraySparseSet;
import soot.toolkits.scalar.FlowSet;

public class RpcDataFlowAnalysisTest {

	@BeforeClass
	public static void load() {
		Support.load();
		// The window is set first because the analysis writes its log through this shared field,
		// and the tests read that log.
		RpcDataFlowAnalysis.demo = new SidebusterDemo();
	}

	@Test
	public void handlerWithTaintedTextReportsRpcCallAndServerBranch() throws Exception {
		ArrayList<UserAction> behavior = new UserBehaviorInterface(Support.MODEL + "userBehavior.xml").getBehavior();
		FlowSet in = new ArraySparseSet();
		// Only the first source of the model file is used, and the TaintSource object itself is
		// placed in the starting set.
		in.add(new TaintSourceInterface(Support.MODEL + "taintSource.xml").getTaintSource().get(0));

		RpcDataFlowAnalysis ana = new RpcDataFlowAnalysis(
				Support.graph("com.belnefen.gwt.test2.client.Test2$1MyHandler", "onClick"), in, behavior);
		assertFalse(ana.isReturnTainted());
		assertSame(behavior, ana.getBehavior());
		// The result may hold no facts beyond the starting set.
		assertTrue(ana.getResult().isSubSet(in));

		String log = Support.log(RpcDataFlowAnalysis.demo);
		assertTrue(log, log.contains("greetServer(java.lang.String,com.google.gwt.user.client.rpc.AsyncCallback)\n"
				+ "      with tainted arguments:  argument 0 : text\n"));
		// the server implementation is analysed with the tainted argument
		assertTrue(log, log.contains("condition expr is: $stack2 <= 40\n"));
	}

	@Test
	public void taintedParameterTaintsReturn() {
		FlowSet in = new ArraySparseSet();
		in.add(new ParameterRef(RefType.v("java.lang.String"), 0));
		BriefUnitGraph impl = Support.graph("com.belnefen.gwt.test2.server.GreetingServiceImpl", "greetServer");
		assertTrue(new RpcDataFlowAnalysis(impl, in, new ArrayList<UserAction>()).isReturnTainted());
		// The same body has a tainted return only when parameter 0 starts tainted; with an empty
		// starting set the return stays untainted.
		assertFalse(new RpcDataFlowAnalysis(impl, new ArraySparseSet(), new ArrayList<UserAction>()).isReturnTainted());
		// a recursive call is not entered again; its tainted argument taints its result
		BriefUnitGraph repeat = Support.graph("fixture.Fixtures", "repeat");
		assertTrue(new RpcDataFlowAnalysis(repeat, in, new ArrayList<UserAction>()).isReturnTainted());
	}

	@Test
	public void onlyTestOrEntryMethodIsAnalysed() {
		BriefUnitGraph test = Support.graph("fixture.Fixtures", "__test__");
		RpcDataFlowAnalysis ana = new RpcDataFlowAnalysis(test);
		// A method named __test__ is analysed like an entry, yet it ends with no taint and meets
		// no tainted RPC call.
		assertTrue(ana.getFlowAfter(test.getTails().get(0)).isEmpty());
		assertFalse(ana.metRpcTainted());

		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Standard output is captured to check the message printed for a method that is neither
		// main nor onModuleLoad.
		System.setOut(new PrintStream(printed));
		try {
			new RpcDataFlowAnalysis(Support.graph("fixture.Fixtures", "copy"));
		} finally {
			System.setOut(out);
		}
		assertEquals("Not a entry (main or OnModuleLoad method), ignore", printed.toString().trim());
	}

	@Test
	public void registrationsMapUserActionsToHandlers() {
		ArrayList<UserAction> behavior = new ArrayList<UserAction>();
		behavior.add(new UserAction("fixture.Fixtures", "register", "button", "onClick"));
		behavior.add(new UserAction("fixture.Fixtures", "register", "other", "onClick"));
		behavior.add(new UserAction("fixture.Fixtures", "register", "navbar", "onClick"));
		behavior.add(new UserAction("fixture.Fixtures$Panel", "init", "this", "onClick"));
		behavior.add(new UserAction("fixture.Fixtures", "register", "box", "onClick"));
		FlowSet in = new ArraySparseSet();
		in.add(new ParameterRef(RefType.v("com.google.gwt.user.client.ui.Button"), 0));

		BriefUnitGraph register = Support.graph("fixture.Fixtures", "register");
		RpcDataFlowAnalysis ana = new RpcDataFlowAnalysis(register, in, behavior);
		// taint passes the assignment to the widget field box
		assertFalse(ana.getFlowBefore(register.getTails().get(0)).isEmpty());
		// Entries 0 and 3 both resolve to the same Handler.onClick, one through the widget button
		// and one through this in Panel.init; the fifth entry, box, is not checked.
		assertSame(Support.method("fixture.Fixtures$Handler", "onClick"), behavior.get(0).getCode());
		assertSame(Support.method("fixture.Fixtures$Listener", "onClick"), behavior.get(1).getCode());
		assertSame(Support.method("fixture.Fixtures$NavBar", "onClick"), behavior.get(2).getCode());
		assertSame(Support.method("fixture.Fixtures$Handler", "onClick"), behavior.get(3).getCode());
	}

	@Test
	public void modelFilesAreReadInOrderAndMissingOneThrows() throws Exception {
		UserAction action = new UserBehaviorInterface(Support.MODEL + "userBehavior.xml").getBehavior().get(0);
		// The first userAction element's attributes come back in the order class, method, widget,
		// action.
		assertEquals("com.belnefen.gwt.test2.client.Test2 onModuleLoad $stack8 onClick",
				action.getClassName() + " " + action.getMethod() + " " + action.getWidgetName() + " " + action.getAction());
		TaintSource source = new TaintSourceInterface(Support.MODEL + "taintSource.xml").getTaintSource().get(0);
		assertEquals("nameField getText", source.getWidgetName() + " " + source.getAction());
		try {
			// A missing file must make the parser throw FileNotFoundException; reaching the next
			// line fails the test.
			new UserBehaviorInterface(Support.MODEL + "missing.xml");
			assertTrue(false);
		} catch (java.io.FileNotFoundException e) {
		}
	}
}
