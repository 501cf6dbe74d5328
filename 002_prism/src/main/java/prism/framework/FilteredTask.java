package prism.framework;

import prism.callex.CBFingerprint;
import prism.callex.InvocationFingerprint;
import prism.callex.TypeFingerprint;
import prism.converter.ConvertedTask;
import prism.framework.footprint.FootprintSet;
import prism.framework.footprint.PrismFootprint;
import prism.framework.index.ControlBlock;
import prism.framework.index.DU;
import prism.framework.index.SentMessage;
import prism.framework.index.SourceElement;
import prism.framework.index.Variable;
import prism.pattern.PrismPattern;

/**
 * Runs the target task and evaluates the fingerprint on the scopes that enclose each resulting
 * footprint.
 */
public class FilteredTask extends CompositeTask
{
	private PrismTask target_;
	private ConvertedTask fingertask_;
	
	public static final int SCOPE = 1;
	public static final int TYPE = 2;
	
	private int type_;
	
	public FilteredTask(PrismFingerprint fp, PrismTask target, int type)
	{
		super(fp);		
		
		if(target instanceof ConvertedTask)
		{
			// A ConvertedTask target is wrapped in a NestedTask with no fingerprint and kind AROUND.
			target_ = new NestedTask(target, (PrismFingerprint)null);
			target_.setKind(AROUND);
		}		
		else	
			target_ = target;		
		
		type_ = type;
	}	
	
	public FilteredTask(ConvertedTask task, PrismTask target, int type)
	{
		this((PrismFingerprint)null,target,type);
		fingertask_ = task;
	}	
	
	public boolean isIterative()
	{
		return target_.isIterative();
	}
	
	public DU[] getSelected()
	{
		return target_.getSelected();
	}	
	
	public FootprintSet execute(DU du)
	{
		// While the fingerprint task is not DONE, it is run and the fingerprint is rebuilt
		// from its results.
		if(fingertask_ != null && fingertask_.getState() != DONE)
		{			
			PrismEngine.runTask(fingertask_);
			
			//result of the task represents a new fingerprint
			FootprintSet results = fingertask_.getFootprints();
			PrismPattern p = Util.convertToPattern(results);							
			PrismFootprint[] fp = results.getFootprints();			
			// An empty result gives an empty filter: the task ends with nothing found.
			if(fp.length == 0)
			{
				setState(DONE);
				return new FootprintSet();
			}
			
			Object sample = fp[0].getFootprint();		
			
			if(sample instanceof SentMessage && results.getType()==FootprintSet.CALLSITE)
			{
				InvocationFingerprint ifp = new InvocationFingerprint(p);
				ifp.setMask(getMask());
				ifp.fieldref = (sample instanceof Variable);
				setFingerprint(ifp);
			}
			else if(sample instanceof ControlBlock)
			{
				CBFingerprint cfp = new CBFingerprint(p);
				cfp.setMask(getMask());
				setFingerprint(cfp);
			}
			else if(sample instanceof SourceElement ||
					  results.getType() == FootprintSet.TYPE)
			{
				TypeFingerprint tfp = new TypeFingerprint(p);
				tfp.isField = (sample instanceof Variable);
				tfp.setMask(getMask());
				setFingerprint(tfp);				
			}
		}
							
		FootprintSet myset = new FootprintSet();
		PrismFingerprint fp = getFingerprint();
		// An empty filter found on an earlier call leaves no fingerprint: nothing is found here either.
		if(fp == null && fingertask_ != null)
			return myset;
		FootprintSet s = target_.execute(du);
		
		// A null or empty target result is returned unchanged.
		if(s == null || s.size() == 0)
			return s;
		
			PrismFootprint[] fps = s.getFootprints();		
			myset.setType(s.getType());
			
			
			for(int i=0;i<fps.length;i++)
			{
				SourceElement e = (SourceElement)fps[i].getFootprint();
				SourceElement workable = null;
				
				// In TYPE mode on a CALLSITE set, a sent message is mapped to its declaration.
				// Otherwise a variable is mapped to its footprint's scope, and anything else to
				// the element itself.
				if(type_ == TYPE && s.getType() == FootprintSet.CALLSITE)
				{
					if(e instanceof SentMessage)
						workable = ((SentMessage)e).getDeclaration();
				}
				else if(e instanceof Variable)
					workable = fps[i].getScope();
				
				if(e != null)
				{
					if(workable == null)
						workable = e;
												
					SourceElement[] es = (SourceElement[])null;
					
					// SCOPE collects every enclosing scope at the fingerprint's level, while other
					// modes take only one. Null scopes are skipped.
					if(type_ == SCOPE)	
						es = Util.getAllScopesofLevel(workable, fp.getScope());
					else
					{
						es = new SourceElement[1];
						es[0] = Util.getScopeAtLevel(workable, fp.getScope());
					}
																																	
					for(int j=0;j<es.length;j++)					
						if(es[j] != null)						
							fp.evaluate(es[j], myset);									
				}							
			}	
		
		return myset;
	}
	
	public PrismTask getTask()
	{
		return target_;
	}
}
