/*
 * Masks by sent message. matched tests the pattern only on a SentMessage and throws PrismException
 * for any other object. It is never mergable, and the elements it checks for an object are all of
 * that object's scopes at level CALLSITE.
 */
package prism.callex;

import prism.error.PrismException;
import prism.framework.IConstants;
import prism.framework.Mergable;
import prism.framework.PrismMask;
import prism.framework.Scope;
import prism.framework.Util;
import prism.framework.index.SentMessage;
import prism.framework.index.SourceElement;
import prism.pattern.PrismPattern;

public class MsgMask extends PrismMask
{
   protected boolean matched(Object object, PrismPattern pattern) 
       throws PrismException
   {
        if(object instanceof SentMessage)
        {
         SentMessage scope=(SentMessage)(object);   
  
            return pattern.matches(scope);
        }
        
        throw new PrismException("Can't handle "+object.getClass().toString() 
            + " message mask");
  }

   public boolean isMergable()
   {
    return false; 
   }
   
   public Mergable merge(Mergable mergable,int op)
   {
    return null;
   }
   
   public SourceElement[] getElements(Object obj)
   {
    // The argument is cast to SourceElement, so any other type throws ClassCastException.
    return 
       Util.getAllScopesofLevel((SourceElement)obj, IConstants.CALLSITE);
   }

   public int getScope()
   {
    return Scope.ajc$interMethod$prism_framework_Scope$prism_callex_MsgMask$getScope(this);
   }
}
