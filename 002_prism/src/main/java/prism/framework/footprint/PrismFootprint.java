/*
 * Base for footprints: a scope element, the footprint object, and start and end offsets that stay
 * -1 until set.
 */
package prism.framework.footprint;

import java.io.Serializable;

import prism.framework.index.SourceElement;

public abstract class PrismFootprint implements Serializable
{
	private SourceElement mScope;
	private Object mFootprint;
	private int start_ = -1;
	private int end_ = -1;
	private String auxilary_;
	
	public int getStartPosition(){
	    return start_;
	}
	public int getEndPosition(){
	    return end_;
	}
	
	public PrismFootprint(SourceElement scope,int start, int end){
        mScope = scope;
        start_ = start;
        end_=end;
	}
	
	public SourceElement getScope(){
		return mScope;
	}
	
	public void setScope(SourceElement scope){
		mScope = scope;
	}
	
	public Object getFootprint(){
		return mFootprint;
	}
	
	public void setFootprint(Object footprint){
		mFootprint = footprint;
	}
    
    public void setStartPosition(int p){
        start_ = p;
    }
    public void setEndPosition(int p){
        end_ = p;
    }
    /**
     * Only the string form of o is kept, so getAuxilary() returns a String, and a null o fails
     * here.
     */
    public void setAuxilary(Object o){
        auxilary_ = o.toString();
    }
    public Object getAuxilary(){
        return auxilary_;
    }
    
	abstract public String toString();
	/**
	 * Because it takes a PrismFootprint, this overloads Object.equals rather than overriding it,
	 * so hash-based collections still compare by identity.
	 */
	abstract public boolean equals(PrismFootprint fp);
	abstract public String hashString();
	
}
