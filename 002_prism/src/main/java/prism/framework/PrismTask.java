/*
 * Holds one query: a fingerprint, an optional mask and a lifecycle state, run on DUs through
 * execute and left holding the merged footprints the engine sets. isIterative and getSelected
 * choose the run mode from the innermost pattern, found through the mask's include pattern or by
 * unwrapping composite tasks down to an atomic fingerprint. Only an invocation pattern whose type
 * name is not complex allows selective mode, in which DUs are looked up by name in the current
 * world.
 */
package prism.framework;

import java.io.Serializable;
import java.util.GregorianCalendar;
import java.util.Vector;

import prism.Prism;
import prism.converter.ConvertedTask;
import prism.error.PrismException;
import prism.framework.footprint.FootprintSet;
import prism.framework.index.DU;
import prism.framework.index.INameSpace;
import prism.framework.index.OODU;
import prism.pattern.InvocationPattern;
import prism.pattern.PrismPattern;

public class PrismTask implements Serializable,IPrismTaskOperations {
	     

	    public static final int NEW = 1;
	    public static final int EXECUTING = 2;
	    /**
	     * DONE has package visibility; the engine sets it after a run, and reset puts the task
	     * back to NEW.
	     */
	    static final int DONE = 4;
	    
	    public static final int WITHIN = 0;
	    public static final int AROUND = 1;
	    public static final int NOTAROUND = 2;
	    
	    private String mTarget;
	    private PrismFingerprint mFingerprint;
	    private String mName;
	    private int mState;
	    private String timeStamp = "";
	    /**
	     * Transient, so a deserialized task has no footprints until it is run again, and getResult
	     * then returns the string "null".
	     */
	    private transient FootprintSet mFootprints;
	    private PrismMask mMask;
	    
	     
	    protected Object mResult;
	    
	    private INameSpace namespace_;
	    
		private int kind_ = WITHIN; 
		protected boolean negated_;
 	    
	    public PrismTask(PrismFingerprint fp) {
	        mState = NEW;
	        // Records the creation time as the Date's default text form.
	        timeStamp = new GregorianCalendar().getTime().toString();
		mFingerprint = fp;
		
	    }
	    
	    public void reset(){
	        mState = NEW;
	    }
	    
		public void setKind(int kind) {
			kind_ = kind;
		}
		
		public int getKind() {
			return kind_;
		}
		
	    public String getName(){
	        return mName;
	    }
	    
	    public void setName(String name){
	        mName = name;
	    }
	    
	    public void setMask(PrismMask m){
		mMask = m;
	    }

	    public boolean needAutorun(){
	    	return false;
	    }
	    
	    public PrismMask getMask(){
            return mMask;
	    }
	    
	    /**
	     * The task's mask is written into the shared fingerprint on every call, so a fingerprint
	     * used by several tasks carries the mask of the last caller. A masked-out DU yields an
	     * empty set, which the engine skips when merging.
	     */
	    public FootprintSet execute(DU du){
     	       
	        try{
		    mFingerprint.setMask(mMask);
		    FootprintSet set =new FootprintSet();
		    try{
			if(mMask!=null)
			    if(mMask.isMaskedOut(du))
				return set;
		    }catch(PrismException e){
			// mask errors are ignored; the fingerprint is evaluated anyway
		    }
		    mFingerprint.evaluate(du,set);
		    
		    return set;
	    } catch (PrismException e) {
	        e.printStackTrace();
	        throw e;
	    }	
	    }
	    
	    public int getState(){
	        return mState;
	    }
	    
	    public String getStatus(){
			
	        switch(mState){
	        case NEW:
	            return "New";
	        case EXECUTING:
	            return "Executing";
	        case DONE:
	            return "Done";
	            // Any unknown state code reports as "New".
	            default:
	                return "New";
	        }
	    }
	    
	    public void setState(int state){
			
	        mState = state;
	    }
	    
	    public String getTimeStamp(){
			
	        return timeStamp;
	    }
			    
	    public void setTimeStamp(String string){
			
	        timeStamp = string;
	    }
	    
	    public PrismFingerprint getFingerprint(){
			
	        return mFingerprint;
	    }
	    
	    public void setFingerprint(PrismFingerprint fp){
	        mFingerprint = fp;
	    }
	    		    	    
		public String getTarget() {
			return mTarget;
		}
		
		public void setFootprints(FootprintSet s){
	        mFootprints = s;
	    }
	    
	    public FootprintSet getFootprints(){
	        return mFootprints;
	    }
	    
		/**
		 * Before footprints are set, this returns the string "null", not a null reference.
		 */
		public Object getResult(){
		    if(mFootprints == null)
		        return "null";
			  	return mFootprints;
		}

		
	  public void setNameSpace(INameSpace space){
                namespace_ = space;
        }	
	  
	  public void autorun(){
	      throw new PrismException("Wrong operation mode. Autorun is not supported");
	  }
	 
	  public void negate(){
	      negated_ = true;
	  }
	  
	  public boolean negated(){
		return negated_;
	  }
	  
	  /**
	   * A null pattern, a pattern of any other type, or a type name that isComplexName accepts all
	   * give iterative mode.
	   */
	  public boolean isIterative(){
	      PrismPattern p = getInnerMostPattern(this);
	      if(p instanceof InvocationPattern){
	          InvocationPattern ip = (InvocationPattern) p;
	          String type = ip.typeInfo();
	          return InvocationPattern.isComplexName(type);
	      }
	      return true;
	  }
	  
	  /**
	   * A mask ends the search: its include pattern, or null if it has none, is the answer even
	   * when the task wraps other tasks. Without a mask, the four known composite kinds are
	   * unwrapped recursively and any other composite throws; a plain task yields its
	   * fingerprint's pattern, or null when the fingerprint is composite. The cast assumes every
	   * non-composite fingerprint is atomic.
	   */
	  private PrismPattern getInnerMostPattern(PrismTask t){
	      PrismPattern p ;
	      if(t.getMask() != null ){
	          p = t.getMask().getIncludes();
	          if(p == null) return null; //mask has no includes pattern
	          else return p;
	      }else{
	          if(t instanceof CompositeTask){
	              if(t instanceof FuncTask){
	                  return getInnerMostPattern(((FuncTask)t).getTask());
	              }else if(t instanceof FilteredTask){
	                  return getInnerMostPattern(((FilteredTask) t ).getTask());
	              }else if(t instanceof NestedTask){
	                  return getInnerMostPattern(((NestedTask) t).getTask());
	              }else if(t instanceof ConvertedTask){
	                  return getInnerMostPattern(((ConvertedTask)t).getTask());
	              }else{
                          throw new PrismException("Unknown task type: "+t.getClass().toString());
	              }
	          }else{
	              PrismFingerprint fp = t.getFingerprint();
	              if(fp instanceof CompositeFingerprint)return null;
	              return ((AtomicFingerprint) fp).getPattern();
	          }
	      }
	      
	      
	  }

	  
	  /**
	   * Throws PrismException on an iterative task, which is why runTask checks isIterative before
	   * calling this.
	   */
	  public DU[] getSelected(){
	      if(isIterative()){
	          throw new PrismException("The task can only be iterated.");
	      }
	      PrismPattern p = getInnerMostPattern(this);
	      if(p instanceof InvocationPattern){
	          InvocationPattern ip = (InvocationPattern) p;
	          String type = ip.typeInfo();
	          Vector v = null;
	          // A trailing "+" selects the type and its subtypes, and "-" the type and its
	          // supertypes; "Shape+" looks up "Shape". A marker in the first position is not
	          // recognised.
	          if(type.indexOf("+") > 0){
	                  type = type.substring(0,type.indexOf("+"));
	                  v = Util.getAllSubTypes((OODU)Prism.getInstance().getCurrentWorld().lookUp(type));
		  }else if(type.indexOf("-") > 0){
	                  type = type.substring(0,type.indexOf("-"));
	                  v = Util.getAllSuperTypes((OODU)Prism.getInstance().getCurrentWorld().lookUp(type));
	          }
                  // The type itself is looked up by its name; an unknown name adds nothing, so an
                  // exact unknown name ends runTask with empty footprints.
                  if(v == null){
//                    Single instance						      
                           v = new Vector();
                  }
                  DU du = Prism.getInstance().getCurrentWorld().lookUp(type);
                  // The named type, when found, is appended after its subtypes or supertypes.
                  if(du!=null)v.add(du);
                  DU dus[] = new DU[v.size()];
                  v.copyInto(dus);
	          return dus;
	          
	      }else{
	          throw new PrismException("Selective mode applied to fingerprint of type "+p.getClass().toString());
	      }
	      
	  }
	  
	  
     } //end of PrismTask
