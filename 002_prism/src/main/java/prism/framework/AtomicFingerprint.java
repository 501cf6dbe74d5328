package prism.framework;

import org.aspectj.runtime.internal.AroundClosure;

import prism.Prism;
import prism.callex.Confinement;
import prism.framework.footprint.FootprintSet;
import prism.framework.index.Block;
import prism.framework.index.DU;
import prism.framework.index.ForeignDU;
import prism.framework.index.Method;
import prism.framework.index.SentMessage;
import prism.framework.index.SourceElement;
import prism.framework.index.Variable;
import prism.pattern.PrismPattern;

/**
 * Atomic Fingerprint, which matches exactly one pattern snippet
 */
public abstract class AtomicFingerprint extends PrismFingerprint {

    /** Atomic Fingerprint pattern */
    private PrismPattern pattern_;

    /**
     * Constructor
     * 
     * @param pattern
     *            to be matched
     */
    public AtomicFingerprint(PrismPattern pattern) {
        this.pattern_ = pattern;
    }

    /**
     * Method negate
     */
    public void negate() {
        // Negation is stored on the pattern object, so every fingerprint holding the same pattern
        // sees it.
        this.getPattern().negate();
    }

    /**
     * Method setPattern sets pattern
     * 
     * @param p
     */
    public void setPattern(PrismPattern p) {
        pattern_ = p;
    }

    /**
     * Method getPattern gets pattern
     * 
     * @return PrismPattern pattern
     */
    public PrismPattern getPattern() {
        return pattern_;
    }

    /**
     * Method evaluate. This method evaluates fingerprint
     * 
     * @param e
     *            input to be evaluated
     * @return boolean, true if target is matched, false otherwise
     */
    public boolean evaluate(SourceElement e) {
        PrismPattern ptrn = getPattern();

        // The element and pattern are passed twice. matches reads only afp, e and ptrn, so those
        // copies decide the result.
        boolean matched = matches(this,
                                  ptrn,
                                  e,
                                        Confinement.aspectOf(),
                                  this,
                                  e,
                                  ptrn,
                                    null);
        return matched;
    }


    /**
     * Checks if the target matches the given pattern
     * 
     * @param target -
     *            input
     * @return true if input matches, false otherwise
     */
    
    private static final boolean matchesPattern(AtomicFingerprint f, PrismPattern pattern, Object target) {
        if (pattern.matches(target))
            return true;
        else
            return false;
    }
    
    /**
     * Matches the pattern only if the DU enclosing the element lies within
     * the confinement of the fingerprint, when one is set.
     */
    private static final boolean matches(AtomicFingerprint fingerprint,
            PrismPattern pattern,
            Object target,
            Confinement Confinement,
            PrismFingerprint afp,
            Object e,
            PrismPattern ptrn,
            AroundClosure closure) {
        // Without a confinement, or for a target that is not a SourceElement, the pattern alone
        // decides.
        if (afp.confinement_ == null || !(e instanceof SourceElement))
            return matchesPattern((AtomicFingerprint) afp, ptrn, e);
        else {
            DU du = null;
            // Find the DU the element belongs to. A field reference resolves through its return
            // type and any other message through its receiver name. Variables, blocks and methods
            // use the scope two levels up.
            if (e instanceof SentMessage) {
                if (((SentMessage) e).isFieldRef_)
                    du = Prism.getInstance().getCurrentWorld().lookUp(
                            ((SentMessage) e).getReturnType());
                else
                    du = Prism.getInstance().getCurrentWorld().lookUp(
                            ((SentMessage) e).getReceiverName());
            } else if (e instanceof Variable || e instanceof Block
                    || e instanceof Method)
                du = (DU) Util.getScopeAtLevel((SourceElement) e, IConstants.DU);
            else if (e instanceof DU)
                du = (DU) e;

            // Under a confinement, an element whose DU cannot be resolved never matches.
            if (du != null) {
                // A foreign DU always fails the confinement test, whatever the pattern says.
                if (du instanceof ForeignDU)
                    return false;
                else {
                    // A fresh set per call means only footprints from this DU count. Any footprint
                    // at all puts the DU inside the confinement.
                    FootprintSet fpSet = new FootprintSet();
                    afp.confinement_.evaluate(du, fpSet);
                    if (fpSet.size() > 0)
                        return matchesPattern((AtomicFingerprint) afp, ptrn, e);
                    else
                        return false;
                }
            } else
                return false;
        }

    }
}
