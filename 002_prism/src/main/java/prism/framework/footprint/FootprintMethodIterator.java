/*
 * Yields the method declarations that the message sends in a footprint set resolve to. For each
 * located message that has a scope, the receiver type is looked up and its methods are matched
 * against the message's declaration. While the type is a JDU, the search climbs to its first
 * parent. A match is stored in next_ for next() to return.
 */
package prism.framework.footprint;

import java.util.Iterator;

import prism.framework.IFootprintTypeIterator;
import prism.framework.index.DU;
import prism.framework.index.INameSpace;
import prism.framework.index.JDU;
import prism.framework.index.Method;
import prism.framework.index.SentMessage;
import prism.framework.index.SourceElement;

public class FootprintMethodIterator implements IFootprintTypeIterator {
  private FootprintSet fps_;
  private INameSpace space_;
  private int pos_;
  private Method next_;
  private DU du_ = null;
  private Iterator it_;
  
  public FootprintMethodIterator(INameSpace space,FootprintSet fps){
    space_=space;
    it_ = fps.getIterator();
    
  }
  
  public SourceElement next() {
    pos_++;
    return next_;
  }
  
  public boolean hasNext() {
    next: while (true) {
    
      if (it_.hasNext()==false)
        return false;
    
      AbsLocation currentlocation = (AbsLocation)it_.next();
    
      if (currentlocation.getScope()==null)
        continue next;
    
      SentMessage m = (SentMessage)currentlocation.getFootprint();
    
      String key = m.getReceiverName();
      DU du = space_.lookUp(key);
    
      if (du==null)
        continue next;
    
      Method[] methods;
    
      Method method = m.getDeclaration();
        
      // search the receiver type and then its first parent chain
      do{
        methods = du.getMethods();
        for (int i=0;i<methods.length;i++){
          if (method.isSameAs(methods[i])){
            Method candidate = methods[i];

            if (next_==null){
              next_=candidate;
              return true;
            }
            
            // A match equal to the method just returned ends work on this message and moves on to
            // the next location, without searching any parents.
            if (next_.isSameAs(candidate))
              continue next;
            else{
              next_=candidate;
              return true;
            }
          }
        }

      
        // Only JDU types have parents here; for any other type the search ends after its own
        // methods.
        if (du instanceof JDU)
          du = ((JDU)du).getParents()[0];
        else
          du=null;
      }while(du!=null);
    
    }
  }

}
