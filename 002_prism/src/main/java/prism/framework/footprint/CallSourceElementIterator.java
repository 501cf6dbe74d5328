/*
 * Walks a footprint set and yields source elements reached from its locations. A Variable
 * footprint yields the type its declared type names, and a SentMessage footprint yields its
 * possible definitions. Each location's candidates are queued in bundle_ and handed out one at a
 * time. visited_ keeps any element from coming back twice in one pass. hasNext() does the work and
 * stores the result in next_.
 */
package prism.framework.footprint;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Vector;

import prism.framework.IFootprintSourceElementIterator;
import prism.framework.index.DU;
import prism.framework.index.INameSpace;
import prism.framework.index.SentMessage;
import prism.framework.index.SourceElement;
import prism.framework.index.Variable;

public class CallSourceElementIterator implements IFootprintSourceElementIterator{
  private FootprintSet fps_;
  private INameSpace space_;
  private int pos_;
  private SourceElement next_;
  private DU du_ = null;
  private Iterator it_;
  private Vector bundle_ = new Vector();
  private HashSet visited_ = new HashSet();
  
  public CallSourceElementIterator(INameSpace space,FootprintSet fps){
    space_=space;
    it_ = fps.getIterator();
  }
  
  /**
   * Returns what the last successful hasNext() stored, so each call must follow one; two calls in
   * a row return the same element.
   */
  public SourceElement next() {
    pos_++;
    return next_;
  }
  
  private boolean hasNextInBundle(){
    if (bundle_.size()==0)
      return false;
    
    next_ = (SourceElement)bundle_.get(0);
    bundle_.remove(0);
    
    // skip elements that were already returned
    if (visited_.contains(next_))
      return hasNextInBundle();
    
    visited_.add(next_);
    return true;
  }
  
  private void fillBundle(SentMessage m){
  }
  
  public boolean hasNext() {
    while (true) {
      if (hasNextInBundle())
        return true;
    
      if (it_.hasNext()==false)
        return false;
    
      AbsLocation currentlocation = (AbsLocation)it_.next();
      if (currentlocation.getScope()==null)
        continue;
    
      Object o = currentlocation.getFootprint();
      if (o instanceof Variable){
        bundle_ = new Vector();
        DU du = space_.lookUp(((Variable)o).getVarType());
        if (du==null)
          continue;
        bundle_.add(du);
      }
      else if (o instanceof SentMessage){
        SentMessage m = (SentMessage)currentlocation.getFootprint();
        String key = m.getReceiverName();
        // The receiver lookup only decides whether the message is skipped; its DU is never queued.
        DU du = space_.lookUp(key);
        if (du==null)
          continue;
        
        Vector v = m.getPossibleDefinitions(0);
        if (v==null)
          continue;
      
        bundle_ = v;
      }
    }
  }

  
}
