/*
 * Keeps a deduplicated collection of footprints and builds views of it. collect() admits a
 * footprint only if its hashString() key is new, and records keys in mKeys beside the footprints
 * in mFootprints. The set's type decides which element iterator getTypeIterator() builds over the
 * current world. getLocationSet() groups the footprints by owning type and counts the groups as it
 * goes.
 */
package prism.framework.footprint;

import java.io.OutputStream;
import java.io.Serializable;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import prism.Prism;
import prism.error.PrismException;
import prism.framework.IConstants;
import prism.framework.IFootprintSourceElementIterator;
import prism.framework.PrismMask;
import prism.framework.Util;
import prism.framework.index.SourceElement;

public class FootprintSet implements Serializable {

	
	private OutputStream mOutput;
	private String mTypename;
	private HashSet mFootprints = new HashSet();
	private HashSet mKeys = new HashSet();
    private PrismMask mMask;
    int numberOfUniqueTypes;
  
  /**
   * These are the set kinds; -1 marks a set whose type was never given.
   */
  public static final int TYPE = 1;
  public static final int CALLSITE = 2;
  public static final int LEX=3;
  public static final int BRANCH=4;
  public static final int MIX = 5;
  private int type_ = -1;
  
  public FootprintSet(){
    
  }
  
  public FootprintSet(int type){
    type_ = type;
  }
  
  public int getType(){
    return type_;
  }
  
  public void setType(int i){
    type_ = i;
  }
	
	
	
	
	/**
	 * @param n
	 */
	public void setName(String n) {
		mTypename = n;
	}

	/**
	 * An exception stops the copy, and the footprints collected before it stay in place.
	 */
	public void collect(FootprintSet set){
	  try{
	    Iterator it = set.getIterator();
	    while(it.hasNext()){
	      PrismFootprint locat = (PrismFootprint)it.next();
	      collect(locat);
	    }
	  }
	  catch(Exception e){
	    e.printStackTrace();
	  }
	}
	
	/** 
	 * Collects the provided footprint
	 * @param data
	 */
	public void collect(PrismFootprint data) {
		// An AbsLocation whose hashString() fails yields a null key, so only the first such
		// footprint is kept.
		if (!mKeys.contains(data.hashString()))
		{
			mKeys.add(data.hashString());
			mFootprints.add(data);
		}	
	}

	public String name() {
		return mTypename;
	}

	public Iterator getIterator() {
		return mFootprints.iterator();
	}

	public IFootprintSourceElementIterator getTypeIterator() {
	  
	  switch(type_){
	  
	  case TYPE:     
	    TypeSourceElementIterator ti= new TypeSourceElementIterator(Prism.getInstance().getCurrentWorld(),this);
	    return ti;
	  case CALLSITE:
	    CallSourceElementIterator ci=new CallSourceElementIterator(Prism.getInstance().getCurrentWorld(),this);
	    return ci;
	  // LEX, BRANCH, MIX and an unset type have no iterator and raise PrismException.
	  default:
	    throw new PrismException("Unable to handle footprint set type "+type_);
	  }
	  
	}
	
	public PrismFootprint [] getFootprints(){
		PrismFootprint [] locations = new PrismFootprint[mFootprints.size()];
		mFootprints.toArray(locations);
		return locations;
	}

    /**
     * Every footprint must be an AbsLocation, or the cast fails.
     */
    public LightFootprint[] getLightFootprints() {
        LightFootprint [] locations = new LightFootprint[mFootprints.size()];
		int count=0;
		for(Iterator i=mFootprints.iterator();i.hasNext();){
		    locations[count++]=new LightFootprint((AbsLocation)i.next());
		}
		return locations;
    }
    

	/**
	 * Groups footprints by the full name of the DU-level scope of their element, sorted with the
	 * default-locale Collator. One footprint without scope or with a String footprint makes the
	 * whole result null.
	 */
	public LocationSet [] getLocationSet() {
		// return set of type locations
		Collator myCollator = Collator.getInstance();
		Hashtable table = new Hashtable();
		
		Iterator it = mFootprints.iterator();
		while(it.hasNext()) {
			PrismFootprint temp = (PrismFootprint)it.next();
			
			if (temp.getScope()==null)
				return null;
			
			if (temp.getFootprint() instanceof String)
				return null;
			
			String key="";
				
			// The key comes from the type that encloses the footprint element itself, not from the
			// footprint's scope.
			key = Util.getScopeAtLevel((SourceElement)temp.getFootprint(), IConstants.DU).fullName();
				
			if (key==null)
				continue;
			
			if(table.get(key)==null) {
				ArrayList al = new ArrayList();
				al.add(temp);
				table.put(key,al);
			}else{
				ArrayList al = (ArrayList) table.get(key);
				al.add(temp);
			} // end if 
			
		}
		
		Vector v = new Vector();
		for (Enumeration e=table.keys();e.hasMoreElements();)
		  v.add((String)e.nextElement());
		
		// The count is set only when grouping finishes; an early null return leaves the previous
		// value.
		numberOfUniqueTypes = table.size();
		// The Collator sorts by the default locale's rules, so the order can differ from plain
		// String order.
		Collections.sort(v,myCollator);
		// create the location sets in sorted key order
		LocationSet [] sets = new LocationSet[table.size()];
		for(int i=0;i < table.size(); i++) {
			String key = (String) v.elementAt(i);
			LocationSet locationSet = new LocationSet(key,(ArrayList)table.get(key));
			sets[i] = locationSet;
		}
		
		return sets;
	}
	
	/**
	 * Regroups the whole set on every call just to refresh the count.
	 */
	public int numberOfUniqueTypes(){
	  getLocationSet();
	  return numberOfUniqueTypes;
	}
	
	public int size(){
	  return mFootprints.size();
	}
	
	/**
	 * The key stays in mKeys, so an equal footprint collected later is ignored until clear().
	 */
	public void remove(PrismFootprint fp){
	  mFootprints.remove(fp);
	}

  public void clear() {
    mFootprints.clear();
    mKeys.clear();
  }
}
