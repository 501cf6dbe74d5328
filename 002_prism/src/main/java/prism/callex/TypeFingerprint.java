/*
 * Matches type declarations, or class fields when isField is set, plus individual methods, against
 * the fingerprint's pattern and collects the location footprint of each match. evaluate(DU) walks
 * a JDU and its inner units through evaluateType, and evaluateElement routes methods and units to
 * the matching overload. Each collect runs inside try/finally so that the Confinement.aspectOf()
 * hook always receives the footprint afterwards. A mask can exclude a unit or a method's scope
 * before any matching, and a confinement restricts matches through matches.
 */
package prism.callex;

import java.util.Vector;

import prism.Prism;
import prism.error.PrismException;
import prism.framework.AtomicFingerprint;
import prism.framework.IConstants;
import prism.framework.PrismMask;
import prism.framework.Scope;
import prism.framework.Util;
import prism.framework.footprint.FootprintSet;
import prism.framework.footprint.PrismFootprint;
import prism.framework.index.Block;
import prism.framework.index.DU;
import prism.framework.index.ForeignDU;
import prism.framework.index.JDU;
import prism.framework.index.Method;
import prism.framework.index.SentMessage;
import prism.framework.index.SourceElement;
import prism.framework.index.Variable;
import prism.pattern.InvocationPattern;
import prism.pattern.PrismPattern;

public class TypeFingerprint extends  AtomicFingerprint
{
    /** When set, class fields are matched instead of type declarations */
    public boolean isField = false;

    public TypeFingerprint(PrismPattern pattern) {
	super(pattern);
	// InvocationPattern instances get kind TYPE; other pattern types are used unchanged.
	if(pattern instanceof InvocationPattern)
	    ((InvocationPattern)pattern).setKind(InvocationPattern.TYPE);
    }

    public TypeFingerprint(String pattern) {
	// The string is always wrapped in an InvocationPattern, so the kind is always set here.
	super(new InvocationPattern(pattern));
	PrismPattern p = getPattern();
	if(p instanceof InvocationPattern)
	    ((InvocationPattern)p).setKind(InvocationPattern.TYPE);
    }
    /**
     * Evaluate the given variables. Used to evaulate fields.
     */
    private void  evaluate(Vector vars, FootprintSet set) {
	// Each matched Variable has its own location footprint pointed back at it before being
	// collected.
	for(int i = 0; i < vars.size(); i++) {
	    Variable v = (Variable)vars.get(i);
	    if(matches(v)) {
		PrismFootprint fp = v.getLocation();
		fp.setFootprint(v);
		try {
		    set.collect(fp);
		} finally {
		    // Runs the Confinement hook on the footprint even when collect throws.
		    Confinement.aspectOf().ajc$after$prism_callex_Confinement$2$186e674e(fp);
		}
	    }
	}
    }

    /**
     * Every unit, inner ones included, goes to evaluateType, which sets the set's type but
     * otherwise ignores units that are not JDU.
     */
    public  void evaluate(DU du, FootprintSet set) {
	if(du instanceof JDU){
	    JDU[] inner = ((JDU)du).getInner();
	    evaluateType(du, set);
	    for(int i = 0; i < inner.length;i++)
		{
		    JDU jdu = inner[i];
		    evaluateType(jdu, set);
		}
	}else
	    evaluateType(du, set);

    }
    public void evaluate(Method method, FootprintSet set) {
	PrismMask mask = getMask();
	// The mask is checked against the method's scope first, so an excluded method is never
	// matched.
	if(mask != null && mask.isMaskedOut(method.getScope()))
	    return;
	if(matches(method)) {
	    PrismFootprint fp = method.getLocation();
	    fp.setFootprint(method);
	    try {
		set.collect(fp);
	    } finally {
		Confinement.aspectOf().ajc$after$prism_callex_Confinement$2$186e674e(fp);
	    }
	}	
    }

    public void evaluate(SourceElement element, FootprintSet set) {
	
	// Every element goes to evaluateElement, which may reject it; a unit goes on to
	// evaluate(DU, FootprintSet), which takes a JDU's inner units too.
	evaluateElement(element, set);
    }

    public String toString() {
	if(isField)
	    return "field declaration: " + getPattern().toString();
	else
	    return "type declaration: " + getPattern().toString();
 
    }

    /**
     * With a confinement set, a SourceElement matches only if its owning unit resolves, is not
     * foreign, and yields at least one confinement footprint; otherwise the pattern alone decides.
     */
    private boolean matches(Object o) {
	PrismPattern pattern = getPattern();
	if(confinement_ != null && o instanceof SourceElement) {
	    DU du = null;
	    if(o instanceof SentMessage) {
		if(((SentMessage)o).isFieldRef_)
		    du = Prism.getInstance().getCurrentWorld().lookUp(((SentMessage)o).getReturnType());
		else
		    du = Prism.getInstance().getCurrentWorld().lookUp(((SentMessage)o).getReceiverName());			
	    }else if(o instanceof Variable || o instanceof Block || o instanceof Method) 
		du = (DU)Util.getScopeAtLevel((SourceElement)o, IConstants.DU);
	    else if(o instanceof DU)
		du = (DU)o;
		   
	    if(du != null) {
		if(du instanceof ForeignDU)
		    return false;
		else {
		    FootprintSet set = new FootprintSet();
		    confinement_.evaluate(du, set);
		    if(set.size() > 0)
			return pattern.matches(o);
		    else
			return false;
		}
	    } else
		return false;
	} else
	    return pattern.matches(o);
    }

    private void evaluateType(DU du, FootprintSet set) {
	// The set's type is set to 1 before the JDU test, so it changes even for units that are
	// skipped.
	set.setType(FootprintSet.TYPE);
	if(! (du instanceof JDU))
	    return;
	JDU jdu = (JDU)du;
	if(isField) {
	    // In field mode a masked-out unit contributes no fields at all.
	    if(getMask() != null && getMask().isMaskedOut(du))
		return;
	    Vector vars = ((JDU)du).getClassVars();
	    evaluate(vars, set);
	} else {
	    PrismMask mask = getMask();
	    try {
		if(mask != null && mask.isMaskedOut(du))
		    return;
		if(matches(jdu)) {
		    // The unit's location is pointed at the unit before it is collected.
		    du.getLocation().setFootprint(du);
		    PrismFootprint location = du.getLocation();
		    try {
			set.collect(location);
		    } finally {
			Confinement.aspectOf().ajc$after$prism_callex_Confinement$2$186e674e(location);
		    }
		} 
	    } catch (PrismException e) {
		Method[] methods = jdu.getMethodsByType(3);
		for(int i = 0; methods != null && i < methods.length; i++) {
		    Method method = methods[i];
		    evaluate(method, set);
		}
	    }
	}
    }
 
    private void evaluateElement(SourceElement element, FootprintSet set) {
	set.setType(FootprintSet.TYPE);
	if(element instanceof Method) {
	    evaluate((Method)element, set);
	} else if (element instanceof DU) {
	    evaluate((DU)element, set);
	}else
	    throw new PrismException("Cannot evaluate "+ element.getClass().toString() + " in type fingerprint");
    }

    public int getScope()
    {
      return Scope.ajc$interMethod$prism_framework_Scope$prism_callex_TypeFingerprint$getScope(this);
    }
}
