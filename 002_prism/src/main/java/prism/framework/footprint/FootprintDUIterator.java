/*
 * Yields the types that the locations of a footprint set name, dropping names the name space
 * cannot resolve. A String footprint is taken as a type name, and any other footprint must be a
 * SentMessage, whose receiver name is used. hasNext() finds the type and stores it in lastdu_ for
 * next() to return.
 */
package prism.framework.footprint;

import java.util.Iterator;

import prism.framework.IFootprintTypeIterator;
import prism.framework.index.DU;
import prism.framework.index.INameSpace;
import prism.framework.index.SentMessage;
import prism.framework.index.SourceElement;

public class FootprintDUIterator implements IFootprintTypeIterator{
  private int pos_ = 0;
  private PrismFootprint[] fps_;
  private Iterator it_;
  private DU lastdu_;
  private INameSpace space_;
  
  public FootprintDUIterator(INameSpace space,FootprintSet set){
    space_=space;
    it_ = set.getIterator();
  }
  
  public boolean hasNext() {
    while (true) {
      if (it_.hasNext()==false)
        return false;
    
      AbsLocation currentlocation = (AbsLocation)it_.next();
        
      String key = null;
      if (currentlocation.getFootprint() instanceof String)
        key = (String)currentlocation.getFootprint();
      else{
        SentMessage m = (SentMessage)currentlocation.getFootprint();
        key = m.getReceiverName();
      }
    
    
      DU du = space_.lookUp(key);
      if (du==null)
        continue;
    
      if (lastdu_ == null){
        lastdu_=du;
        return true;
      }
      // Only a repeat of the type just returned is skipped; a type that comes back after a
      // different one is returned again.
      if (du.isSameAs(lastdu_))
        continue;
      else{
        lastdu_ = du;
        return true;
      }
    }
  }
  
  public SourceElement next() {
    return lastdu_;
  }
  
  public void reset() {
  }
  
  public int size() {
    return 0;
  }
  public void remove() {
  }
  
}
