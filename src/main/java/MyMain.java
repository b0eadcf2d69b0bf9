/*
 * Waits until the GUI reports that detection has started, then puts the GUI class path into the
 * Soot arguments. It registers a jtp body transform that runs IntraCFGFlowAnalysis on each method
 * body, runs Soot, and logs the elapsed time.
 */
import com.sidebuster.SidebusterDemo;
import com.belnefen.soot.analysis.RpcDataFlowAnalysis;

import java.io.File;
import java.util.Date;
import java.util.Map;

import soot.Body;
import soot.BodyTransformer;
import soot.G;
import soot.Main;
import soot.PackManager;
import soot.PhaseOptions;
import soot.Scene;
import soot.SootClass;
import soot.Transform;
import soot.toolkits.graph.ExceptionalUnitGraph;

public class MyMain {
	public static void main(String args[]){
		
		final SidebusterDemo demo = new SidebusterDemo();
		demo.selectTab(0);
		RpcDataFlowAnalysis.demo = demo;
		// Polls every 500 ms; an interruption is only printed and polling goes on.
		while(!demo.isDetectionStarted()){
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		Date start = new Date();
		demo.log("Start detection phase on "+start+"\n");
				
		// The args array needs at least 17 entries, or this throws ArrayIndexOutOfBoundsException.
		args[16] = demo.getClassPath();
		// The GUI class path becomes the first class path entry. IntraCFGFlowAnalysis derives the
		// model directory from that entry.
		args[12] = demo.getClassPath()+File.pathSeparator+args[12];
		demo.log(args[16]);
		demo.log(demo.getTaintSourceFile());
		demo.log(demo.getBehaviorModelFile());
			PackManager.v().getPack("jtp").add(new Transform("jtp.myTransform", new BodyTransformer() {

				@Override
				protected void internalTransform(Body body, String phase, Map options) {
					// The constructor runs the whole analysis, and returns at once for any method
					// not named onModuleLoad.
					new IntraCFGFlowAnalysis(new ExceptionalUnitGraph(body));
					G.v().out.println(body.getMethod());
				}
			}));
		Scene.v().addBasicClass("com.belnefen.gwt.test2.client.Test2$1MyHandler",SootClass.BODIES);
		PhaseOptions.v().setPhaseOption("jb", "use-original-names:true");	
		Main.main(args);
		Date finish = new Date();
		long runtime = finish.getTime() - start.getTime();
		// For example, 125000 ms gives 2 min. 5 sec.
		demo.log("Analysis has taken "+runtime/60000+" min. "+ runtime%60000/1000 +" sec.");
	}

	public static class MyAnalysis {
		public MyAnalysis(ExceptionalUnitGraph exceptionalUnitGraph) {
		}
	}
	
}
