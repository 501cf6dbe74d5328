/*
 * Runs prism tasks over DUs and stores each task's merged footprints back on the task. runTask
 * handles one task in one of two modes, and both go through selective, which sets the current DU
 * on the Prism singleton, applies the mask and merges the result. runBatch instead makes one pass
 * over the world's DUs and runs every task on each DU.
 */
package prism.framework;

import java.util.Hashtable;

import prism.Prism;
import prism.callex.GroupMask;
import prism.error.PrismException;
import prism.framework.footprint.FootprintSet;
import prism.framework.index.DU;

public class PrismEngine {
    
	private Hashtable mBatches = new Hashtable();
	
	public PrismEngine(){
	}
	
	/**
	 * getSelected throws for a task that isIterative reports as iterative, so the mode check must
	 * come before it; the task is marked DONE only after every chosen DU is processed.
	 */
	public static void runTask(PrismTask task){
				
		FootprintSet set = new  FootprintSet();
		if(!task.isIterative()){
			DU[] dus = task.getSelected();
			for(int i=0;i<dus.length;i++){
				selective(task,set,dus[i]);
			}
		}else{
			iterative(task,set);
		}
		task.setFootprints(set);
		task.setState(PrismTask.DONE);
	}
	
	/**
	 * A null DU is skipped. The set takes the type of every non-null result, even an empty one, so
	 * the last such result's type wins; only non-empty results are merged.
	 */
	private static void selective(PrismTask task,FootprintSet set,DU du) {
		if(du!=null){
		    Prism.getInstance().setCurrentDU(du);
			try{
				FootprintSet s = null;
				//set mask
				PrismMask m = task.getMask();
				try{
					if(m!=null)
						if(m.isMaskedOut(du))
							return;
				}catch(PrismException e){
					// mask errors are ignored; the task is executed anyway
				}
				s = task.execute(du);
				
				if(s!=null){
					set.setType(s.getType());
					if(s.size()>0){
						set.collect(s);
					}
				}
			}catch(RuntimeException e){
				e.printStackTrace();
				throw e;
			}
		}
	}

	private static void iterative(PrismTask task,FootprintSet set) {
		DUIterator it = Prism.getInstance().getCurrentWorld().getIterator();

		// Only a GroupMask is pushed into the iterator; other masks are left to the per-DU check
		// in selective.
		if(task.getMask() instanceof GroupMask){
		       it.setMask(task.getMask());
		}
		it.reset();
		// Testing for DONE on each step lets a task that sets its own state to DONE end the walk
		// early.
		while(task.getState()!=PrismTask.DONE && it!=null && it.hasNext()){
			DU du = it.next();
			selective(task,set,du);
			
		}	
		
	}

	public void postRun(){
		
	}
	
	/**
	 * An exception from any task stops the pass before the final loop, leaving every task's
	 * footprints and state as they were.
	 */
	public void runBatch(PrismTask[] tasks) throws Exception {

	    FootprintSet sets[] = new FootprintSet[tasks.length];
	    // A selective task runs only on the DUs it selects, as runTask runs it.
	    java.util.List selected[] = new java.util.List[tasks.length];
	    for(int i=0;i<tasks.length;i++)
	        if(!tasks[i].isIterative()) selected[i] = java.util.Arrays.asList(tasks[i].getSelected());
		DUIterator it = Prism.getInstance().getCurrentWorld().getIterator();
		
		try{
			
			it.reset();
			while( it != null && it.hasNext()){
				DU du = it.next();
				Prism.getInstance().setCurrentDU(du);
					
				for(int i=0;i<tasks.length;i++){
					// List.contains compares with DU equals, so a selective task runs on a DU only
					// if it equals one returned by getSelected.
					if(selected[i] != null && !selected[i].contains(du))
						continue;
					FootprintSet s = null;
					try{
						s = tasks[i].execute(du);
		            }catch(RuntimeException e){
		        	    e.printStackTrace();
		                throw e;
		            }
					if(s != null){
						if(s.size()==0)
				        	continue;
				        // The first non-empty result becomes the accumulator.
				        if(sets[i]==null) sets[i] = s;
				        else sets[i].collect(s);
				      }//if(s!=null)						
				 }//for each task	
							   			       			        			        
			}// for each du
			
		}catch(Exception e){
			e.printStackTrace();
			throw e;
		}
	    for(int i=0;i<tasks.length;i++){
	        tasks[i].setFootprints(sets[i] == null ? new FootprintSet() : sets[i]);
	        tasks[i].setState(PrismTask.DONE);
	    }	   
	      
	}


}
