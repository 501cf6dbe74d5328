/*
 * Yields the source elements that a footprint set points at, skipping any footprint that repeats
 * the element just returned. getSourceElement() maps each footprint. Types and methods stand for
 * themselves, a Variable stands for its declared type, and a String stands for the type named by
 * element 1 of Util.split on ':'. hasNext() stores the element for next() to return.
 */
package prism.framework.footprint;

import java.util.Iterator;

import prism.framework.IFootprintSourceElementIterator;
import prism.framework.Util;
import prism.framework.index.DU;
import prism.framework.index.INameSpace;
import prism.framework.index.Method;
import prism.framework.index.SourceElement;
import prism.framework.index.Variable;

public class TypeSourceElementIterator implements IFootprintSourceElementIterator {
  private int pos_ = 0;
  private PrismFootprint[] fps_;
  private Iterator it_;
  private SourceElement lastelement_;
  private INameSpace space_;

  public TypeSourceElementIterator(INameSpace space,FootprintSet set) {
    space_=space;
    it_ = set.getIterator();
  }

  public boolean hasNext() {
    while (true) {
      if (it_.hasNext()==false)
        return false;

      AbsLocation currentlocation = (AbsLocation)it_.next();

      SourceElement el = getSourceElement(currentlocation);
      if (el==null)
        continue;

      if (lastelement_ == null){
        lastelement_=el;
        return true;
      }
      if (el.isSameAs(lastelement_))
        continue;
      else{
        lastelement_ = el;
        return true;
      }
    }
  }

  public SourceElement next() {
    return lastelement_;
  }


  private SourceElement getSourceElement(PrismFootprint p){
    Object fp = p.getFootprint();
    if (fp instanceof DU)
      return (DU)fp;
    else if (fp instanceof Method)
      return (Method)fp;
    else if (fp instanceof Variable){
      return space_.lookUp(((Variable)fp).getVarType());
    }
    else if (fp instanceof String){
        // Element 1 of the split must exist, or the lookup fails.
        return space_.lookUp(Util.split(fp.toString(),":")[1]);
    }
    return null;
  }

  /**
   * reset(), size() and remove() do nothing, and size() always reports 0.
   */
  public void reset() {
  }

  public int size() {
    return 0;
  }
  public void remove() {
  }

}
