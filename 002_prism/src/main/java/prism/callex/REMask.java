/*
 * Masks by applying the pattern directly to any object, and treats each object as its own single
 * element for mask checks.
 */
package prism.callex;

import prism.framework.Mergable;
import prism.framework.PrismMask;
import prism.framework.Scope;
import prism.framework.index.SourceElement;
import prism.pattern.PrismPattern;

public class REMask extends PrismMask
{
    protected boolean matched(Object object, PrismPattern pattern)
    {
        return pattern.matches(object);
    }
    
    public boolean isMergable()
    {
     return true;   
    }
    public Mergable merge(Mergable mergable,int op)
    {
     return null;   
    }
    
    public SourceElement[] getElements(Object obj)
    {
     // The cast makes a non-SourceElement argument throw ClassCastException.
     return 
      new SourceElement[]{(SourceElement)obj};   
    }

    public int getScope()
    {
     return Scope.ajc$interMethod$prism_framework_Scope$prism_callex_REMask$getScope(this);
    }
}
