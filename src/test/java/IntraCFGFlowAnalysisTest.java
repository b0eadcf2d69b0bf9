/*
 * Tests the intraprocedural taint analysis and the per-block RPC counter on fixture methods, which
 * are loaded once before all tests. The first test taints the first String parameter and checks
 * how that taint reaches locals and the return value through copies, constants, calls and
 * recursion. The second test checks that a test method ends with no taint and that RPC calls are
 * counted per block.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.belnefen.soot.analysis.GetRPCCountInBlock;

import fixture.Support;

import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import soot.RefType;
import soot.Unit;
import soot.jimple.ParameterRef;
import soot.toolkits.graph.Block;
import soot.toolkits.graph.BriefBlockGraph;
import soot.toolkits.graph.BriefUnitGraph;
import soot.toolkits.scalar.ArraySparseSet;
import soot.toolkits.scalar.FlowSet;

public class IntraCFGFlowAnalysisTest {

	@BeforeClass
	public static void load() {
		Support.load();
	}

	@Test
	public void taintedParameterTaintsItsLocalAndReturn() {
		FlowSet in = new ArraySparseSet();
		// Taint starts on String parameter 0, so anything a method derives from its first String
		// argument should be tainted.
		in.add(new ParameterRef(RefType.v("java.lang.String"), 0));

		BriefUnitGraph copy = Support.graph("fixture.Fixtures", "copy");
		IntraCFGFlowAnalysis ana = new IntraCFGFlowAnalysis(copy, in);
		assertTrue(ana.isReturnTainted());
		Unit identity = copy.getHeads().get(0);
		assertTrue(((FlowSet) ana.getFlowAfter(identity)).contains(copy.getBody().getLocals().getFirst()));

		assertFalse(new IntraCFGFlowAnalysis(Support.graph("fixture.Fixtures", "constant"), in).isReturnTainted());

		// a call keeps the caller's taint and taints only the parameters of tainted arguments
		BriefUnitGraph passes = Support.graph("fixture.Fixtures", "passes");
		ana = new IntraCFGFlowAnalysis(passes, in);
		assertFalse(ana.isReturnTainted());
		assertTrue(((FlowSet) ana.getFlowBefore(passes.getTails().get(0))).contains(passes.getBody().getLocals().getFirst()));
		// a recursive call is not entered again
		assertFalse(new IntraCFGFlowAnalysis(Support.graph("fixture.Fixtures", "repeat"), in).isReturnTainted());
	}

	@Test
	public void blockGraphEntryCountsRpcCallsAndAnalyses() {
		BriefUnitGraph test = Support.graph("fixture.Fixtures", "__test__");
		IntraCFGFlowAnalysis ana = new IntraCFGFlowAnalysis(test);
		ana._IntraCFGFlowAnalysis(test);
		assertTrue(((FlowSet) ana.getFlowAfter(test.getTails().get(0))).isEmpty());

		BriefBlockGraph bg = new BriefBlockGraph(test.getBody());
		List<Block> blocks = bg.getBlocks();
		GetRPCCountInBlock count = new GetRPCCountInBlock(bg);
		// The count looks at every statement of a block for an RPC invocation: the first block
		// holds exactly one and the second holds none.
		assertEquals(1, count.getRPCCountInBlock(blocks.get(0)));
		assertEquals(0, count.getRPCCountInBlock(blocks.get(1)));
	}
}
