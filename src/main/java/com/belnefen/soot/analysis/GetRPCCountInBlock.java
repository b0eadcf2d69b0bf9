package com.belnefen.soot.analysis;

import java.util.Iterator;

import soot.Unit;
import soot.jimple.Stmt;
import soot.toolkits.graph.Block;
import soot.toolkits.graph.BriefBlockGraph;

/*
 * Counts the GWT RPC calls among the units of a block of the given block graph.
 */
public class GetRPCCountInBlock {
	
	public GetRPCCountInBlock(BriefBlockGraph graph)
	{
	}
	
	public int getRPCCountInBlock(Block block)
	{
		int count = 0;
		
		for (Iterator<Unit> i = block.iterator(); i.hasNext();)
		{
			Stmt s = (Stmt) i.next();
			if (s.containsInvokeExpr() && RpcDataFlowAnalysis.isRpcCall(s.getInvokeExpr()))
				count++;
		}
		
		return count;
	}
}
