/*
 * Decides whether a target passes a type-level mask pattern and lists the scopes the mask applies
 * to. matched rejects scopes 16, 32 and 64 outright, lets array patterns judge for themselves, and
 * otherwise treats the pattern as an InvocationPattern. The mask cannot be merged with another.
 */
package prism.callex;

import prism.error.PrismException;
import prism.framework.IConstants;
import prism.framework.Mergable;
import prism.framework.PrismMask;
import prism.framework.Scope;
import prism.framework.Util;
import prism.framework.index.DU;
import prism.framework.index.INameSpace;
import prism.framework.index.JMethod;
import prism.framework.index.SourceElement;
import prism.pattern.ArrayPattern;
import prism.pattern.InvocationPattern;
import prism.pattern.PrismPattern;

public class TypeMask extends PrismMask
{


    public boolean matched(Object target, PrismPattern pattern) {
	int scope = Scope.ajc$interMethodDispatch1$prism_framework_Scope$prism_callex_TypeMask$getScope(this);
	if(scope == IConstants.CALLSITE || scope == IConstants.FIELD || scope == IConstants.FIELDREF)
	    throw new PrismException("Can't handle non-type pattern in type mask");
	// Any non-array pattern must be an InvocationPattern, or the cast below throws
	// ClassCastException.
	if(pattern instanceof ArrayPattern)
	    return ((ArrayPattern)pattern).matched(target);
	InvocationPattern p =  (InvocationPattern)pattern;
	
	// Name spaces always pass, whatever the pattern.
	if(target instanceof INameSpace)
	    return true;
	if(target instanceof DU) {
	    // A unit is compared only when the pattern's message name is "__wild_method__", and then
	    // by its full type name.
	    if(!p.getMsgName().equals(IConstants.WILDMETHOD))
		throw new PrismException("Cannot evaluate class within smaller pattern.");
	    DU du = (DU)target;
	    return p.matchTypeName(du.fullName());
	}
	if(target instanceof JMethod)
	    return p.matches(target);
	// Any target that is not a name space, unit or JMethod raises PrismException.
	throw new PrismException("Don't handle non-type pattern in type mask");
    }

    public  boolean isMergable() {
	return false;
    }

    public Mergable merge(Mergable mergable, int condition){
	return null;
    }

    public SourceElement[]  getElements(Object target) {
	SourceElement e = (SourceElement)target;
	try{
	    // Returns every scope of the element at the mask's own scope level; any failure is printed
	    // and rethrown as PrismException.
	    return  Util.getAllScopesofLevel(e, Scope.ajc$interMethodDispatch1$prism_framework_Scope$prism_callex_TypeMask$getScope(this));
	}catch(Exception ex){
	    ex.printStackTrace();
	    throw new PrismException("Non-type pattern found in type mask. This should be a compiler error");
	}
    }

    public int getScope()
    {
      return Scope.ajc$interMethod$prism_framework_Scope$prism_callex_TypeMask$getScope(this);
    }
}
