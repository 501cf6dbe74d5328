/*
 * Wraps another task so that its result set is passed through MasterConverter under the converter
 * name given at construction.
 */
package prism.converter;

import prism.framework.CompositeTask;
import prism.framework.PrismFingerprint;
import prism.framework.PrismTask;
import prism.framework.footprint.FootprintSet;
import prism.framework.index.DU;

public class ConvertedTask extends CompositeTask {
	private String name_;
	private PrismTask target_;
	public ConvertedTask(PrismFingerprint fp)
	{
		super(fp);
	}
	
	public ConvertedTask(String id, PrismTask task)
	{
		super(null);
		target_=task;
		this.name_=id;
	}
	
	public FootprintSet execute(DU du) {
		
		// The wrapped task runs first on the same DU; a null result comes back null, and an
		// unknown converter name throws PrismException.
		FootprintSet set=MasterConverter.convert(name_,target_.execute(du));
			
		
		
		return set;
	}

	public PrismTask getTask() {
		return target_;
	}

}
