package prism.callex;

import prism.error.PrismException;
import prism.framework.IConstants;
import prism.framework.Mergable;
import prism.framework.PrismMask;
import prism.framework.Scope;
import prism.framework.Util;
import prism.framework.index.SingleNameSpace;
import prism.framework.index.SourceElement;
import prism.pattern.PrismPattern;
import prism.pattern.REPattern;

/**
 * An advice free class for 'group' masks
 * 
 *  You might think about bringing this logic up to the PrismMask...
 *  (or at least think about how that would look...
 */
public class GroupMask extends PrismMask {

    /*
     * (non-Javadoc)
     * 
     * @see prism.framework.PrismMask#matched(java.lang.Object,
     *      prism.pattern.PrismPattern)
     */
    protected boolean matched(Object data, PrismPattern pattern)
            throws PrismException {

        // Only REPattern is accepted. Any other pattern kind throws instead of returning false.
        if (!(pattern instanceof REPattern)) {
            throw new PrismException("Group mask cannot handle non-RE patterns. Given " + 
                    pattern.getClass().toString());
        }

        REPattern rep = (REPattern)pattern;

        // Only a SingleNameSpace is matched, by its full name. Any other data throws.
        if(data instanceof SingleNameSpace) {
        	String name = ((SourceElement)data).fullName();
        	return rep.matches(name);
        } else {
        	throw new PrismException("Don't handle");
        }
       
    }

    /*
     * (non-Javadoc)
     * 
     * @see prism.framework.Mergable#isMergable()
     */
    public boolean isMergable() {
        return false;
    }

    /*
     * (non-Javadoc)
     * 
     * @see prism.framework.Mergable#merge(prism.framework.Mergable, int)
     */
    public Mergable merge(Mergable mergable, int mask) {
        return null;
    }

    /*
     * (non-Javadoc)
     * 
     * @see prism.framework.PrismMask#getElements(java.lang.Object)
     */
    public SourceElement[] getElements(Object obj) {
        // The elements a mask checks are the COMPONENT-level scopes of obj.
        return Util.getAllScopesofLevel((SourceElement) obj, IConstants.COMPONENT);
    }

    public int getScope() {
        return Scope.ajc$interMethod$prism_framework_Scope$prism_callex_GroupMask$getScope(this);
    }

}
