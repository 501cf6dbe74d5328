/*
 * Runs a nested task and turns its footprints into a fingerprint or mask, which is then evaluated
 * on a DU. On the first call the nested task is run and its results set the mask (WITHIN) or
 * replace the fingerprint (AROUND, NOTAROUND). execute then calls itself again; once the nested
 * task is DONE, this falls to running the auto-fingerprint task, or to evaluating the fingerprint.
 * The final set is kept in mResult.
 */
package prism.framework;

import prism.callex.CBFingerprint;
import prism.callex.MsgMask;
import prism.callex.TypeMask;
import prism.error.PrismException;
import prism.framework.footprint.FootprintSet;
import prism.framework.index.DU;
import prism.framework.index.SourceElement;
import prism.pattern.PrismPattern;

public class NestedTask extends CompositeTask
{
	private PrismTask nested_;	
	private AutoFingerprintTask autotask_;
	
	protected boolean inferred_;
	protected boolean autoRun_;
	
	public NestedTask(PrismTask nested, PrismFingerprint fp)
	{
		super(fp);
		nested_ = nested;
	}
	
	/**
	 * With an auto task, the WITHIN mask goes to that task instead of to this task's fingerprint,
	 * which is null here.
	 */
	public NestedTask(PrismTask nested, AutoFingerprintTask autotask)
	{
		super(null);
		autoRun_ = true;
		nested_ = nested;
		autotask_ = autotask;
	}
	
	public void inferred(boolean flag)
	{
		inferred_ = flag;
	}
	
	public FootprintSet execute(DU du)
	{		
		FootprintSet results = null;	
		FootprintSet myresults = new FootprintSet();				
				
		if(!needAutorun())
		{			
			results = nested_.execute(du);
			
			if(results == null || results.size() == 0)
				return null;
			
			// A control-block fingerprint is limited to the types found by the nested task.
			if(getFingerprint() instanceof CBFingerprint)
			{
				PrismPattern p = Util.convertToPattern(results);
				TypeMask m = new TypeMask();
				m.includes(p);
				getFingerprint().setMask(m);
			}
			
			IFootprintSourceElementIterator it = results.getTypeIterator();
			
			while(it.hasNext())
			{
				SourceElement e = it.next();
				(getFingerprint()).evaluate(e,myresults);
			}
		}		
		else if(nested_.getState() != DONE)
		{			
			PrismEngine.runTask(nested_);
												
			//result of the task represents a new fingerprint
			results = nested_.getFootprints();
			
			if(results == null || results.size() == 0)
				return results;			
			
			//convert the FootprintSet to fingerprint
			if(getKind() == WITHIN)
			{
				PrismPattern p = Util.convertToPattern(results);				
				PrismMask mask = null;;
				
				// A TYPE set gives a TypeMask and a CALLSITE set a MsgMask; any other type throws.
				switch(results.getType())
				{
					case FootprintSet.TYPE:
						mask = new TypeMask(); 
						break;
						
					case FootprintSet.CALLSITE:
						mask = new MsgMask();
						break;
						
					default:
						throw new PrismException("Invalid footprint set type");
				}
				
				// A negated nested task turns its results into exclusions, so matches lie outside
				// those footprints.
				if(nested_.negated_)
					mask.excludes(p);
				else
					mask.includes(p);
										
				if(autotask_ == null)
					getFingerprint().setMask(mask);
				else
					autotask_.setMask(mask);
			}
			else if(getKind() == AROUND || getKind() == NOTAROUND)
			{			
				// AROUND and NOTAROUND replace the fingerprint with one composed from the results.
				PrismMask mask = getMask();
				setFingerprint(Util.composeFingerprint(results, mask));
			}			
			
			// The nested task is DONE by now, so this call takes one of the later branches and
			// runs each task only once.
			myresults = execute(du);			
		}		
		else if(autotask_ != null)
		{
			// Once the auto task is DONE, its own footprints are returned as this task's result,
			// without evaluating the fingerprint here.
			if(autotask_.getState() != DONE)
			{
				PrismEngine.runTask(autotask_);
				myresults = execute(du);
			}
			else
				return autotask_.getFootprints();				
		}
		else
		{
			results = nested_.getFootprints();			
			
			// An empty nested result is returned as is; null passes through unchanged.
			if(results == null || results.size() == 0)
				return results;
			
			// Evaluation errors are printed and passed on, as the engine does, so partial results
			// are not taken for the task's result.
			try {
			getFingerprint().evaluate(du, myresults);
			}
			catch(RuntimeException e)
			{
				e.printStackTrace();
				throw e;
			}
		}
		
		// mResult holds the last set computed. After a recursive call, this is the same set the
		// inner call stored.
		mResult = myresults;
		
		return myresults;
	}			
	
	public boolean needAutorun()
	{				
		return true;
	}	
	
	public PrismTask getTask() 
	{
		return nested_;
	}
}
