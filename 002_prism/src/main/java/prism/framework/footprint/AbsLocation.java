package prism.framework.footprint;

import prism.framework.IConstants;
import prism.framework.IFileCache;
import prism.framework.Util;
import prism.framework.index.DU;
import prism.framework.index.INameSpace;
import prism.framework.index.Method;
import prism.framework.index.SourceElement;

public class AbsLocation extends PrismFootprint {

	public AbsLocation(SourceElement scope,Object fp,int start, int end){
		super(scope,start,end);
		setFootprint(fp);
	}
	
	public AbsLocation(SourceElement scope,int start, int end){
		super(scope,start,end);
	}
	
	
 /**
  * Namespace footprints print as ":::" plus the footprint, with no scope or positions. Scopes
  * nested deeper than level METHOD are shown as their METHOD-level ancestor, or as the DU-level
  * one if that is null.
  */
 public String toString(){
	    
		String scopestring = null;
	    if (getFootprint() instanceof INameSpace)
	        return ":::"+getFootprint().toString();
	    SourceElement e = getScope();
	    int level = Util.getScope(e);
	    if (level>IConstants.METHOD){
	      SourceElement scope = Util.getScopeAtLevel(e, IConstants.METHOD);
	      if (scope==null)
	        scope = Util.getScopeAtLevel(e, IConstants.DU);
	      scopestring = scope.toString();
	    }
	    else
	      scopestring = e.toString();
	    return scopestring+":"+getStartPosition()+":"+getEndPosition()+":"+getFootprint().toString();
  }
  
  /**
   * This overloads rather than overrides Object.equals. Only another AbsLocation with the same
   * hashString matches.
   */
  public boolean equals(PrismFootprint fp){
    if (fp instanceof AbsLocation)
      return fp.hashString().equals(this.hashString());
    else
      return false;
  }
  

  
  /**
   * Method and DU footprints are keyed by their text alone, so one declaration seen at several
   * positions yields one key. Other footprints add start and end, and a source line its file too.
   * Any exception gives null.
   */
  public String hashString() {
    try{
      if (getScope()!=null){
        
        String s = getFootprint().toString();
        if (getFootprint() instanceof Method || getFootprint() instanceof DU)
          return s;
        else if (getFootprint() instanceof String)
          return ((DU)getScope()).getFileName()+":"+s+":"+getStartPosition()+":"+getEndPosition();
        else
          return s+":"+getStartPosition()+":"+getEndPosition();
        
      }

      return getFootprint().toString();      
    }
    catch(Exception e){
      e.printStackTrace();
    }
    return null;
  }
  
	/**
	 * The type whose file holds this location. A type's own location lies in the name space, so
	 * for a type footprint that is the type itself.
	 */
	DU getFileDU(){
		return (DU)Util.getScopeAtLevel(getFootprint() instanceof DU ? getFootprint() : getScope(), IConstants.DU);
	}

	public String getText(){
		DU du = getFileDU();
		du.loadFile();
		IFileCache cache = du.mCache;
		String text = cache.getStatement(getStartPosition(),getEndPosition()-getStartPosition());
		return text;
	}
}
