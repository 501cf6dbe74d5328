/*
 * Matches a pattern against source elements of the index and collects the location footprints of
 * the matching ones into a FootprintSet. A DU given to evaluate is handled together with its inner
 * JDUs, each going through evaluateElement. Namespace elements are matched directly, while any
 * other element is climbed to its enclosing COMPONENT scope and evaluated again. When the
 * fingerprint carries a confinement fingerprint, a match also needs that confinement to collect
 * something for the DU the element maps to.
 */
package prism.callex;

import prism.Prism;
import prism.error.PrismException;
import prism.framework.AtomicFingerprint;
import prism.framework.IConstants;
import prism.framework.Mergable;
import prism.framework.PrismFingerprint;
import prism.framework.PrismMask;
import prism.framework.Scope;
import prism.framework.Util;
import prism.framework.footprint.FootprintSet;
import prism.framework.index.Block;
import prism.framework.index.DU;
import prism.framework.index.ForeignDU;
import prism.framework.index.INameSpace;
import prism.framework.index.JDU;
import prism.framework.index.Method;
import prism.framework.index.SentMessage;
import prism.framework.index.SourceElement;
import prism.framework.index.Variable;
import prism.pattern.PrismPattern;

/**
 * The uhh object that is used to hold the 'group' descriptions for predicate
 * for the App Specific logic
 */
public class GroupFingerprint extends AtomicFingerprint {

    public GroupFingerprint(PrismPattern pattern) {
        super(pattern);
    }

    public int getScope() {
        return Scope.ajc$interMethod$prism_framework_Scope$prism_callex_GroupFingerprint$getScope(this);
    }

    /**
     * Reports that a group fingerprint cannot be merged; merge below answers with null to match.
     */
    public boolean isMergable() {
        return false;
    }

    public Mergable merge(Mergable mergable, int mask) {
        return null;
    }

    public String toString() {
        return getPattern().toString();
    }

    /**
     * DUs go through evaluateDUAdvice so that inner JDUs are covered too; any other element goes
     * straight to evaluateElement.
     */
    public void evaluate(SourceElement data, FootprintSet results) {
        if (data instanceof DU) {
            evaluateDUAdvice(this, data, results);
        } else {
            evaluateElement(this, data, results);
        }
    }

    private static final boolean matchesPattern(GroupFingerprint datum,
            PrismPattern ps, Object data) {
        return ps.matches(data);
    }

    /**
     * Decides a match in two stages. Without a confinement, or for data that is not a
     * SourceElement, it is the plain pattern match. With one, _data is first mapped to a DU, and
     * the pattern is tried on data only if the confinement fingerprint collects at least one
     * footprint for that DU.
     */
    private static final boolean matchesAdvice(GroupFingerprint datum,
            PrismPattern patt, Object data, Confinement conf,
            PrismFingerprint pf, Object _data, PrismPattern _patt) {
        if (pf.confinement_ != null && (_data instanceof SourceElement)) {
            DU du = null;
            // A SentMessage is resolved through the loaded world, which throws PrismException if
            // none is loaded: a field reference by its return type, anything else by its receiver
            // name.
            if (_data instanceof SentMessage) {
                boolean isField = ((SentMessage) _data).isFieldRef_;
                if (isField) {
                    // Get the type of the field from the return type
                    du = Prism.getInstance().getCurrentWorld().lookUp(
                            ((SentMessage) _data).getReturnType());
                } else {
                    // Look up the receiver of the message
                    du = Prism.getInstance().getCurrentWorld().lookUp(
                            ((SentMessage) _data).getReceiverName());
                }
            } else if ((_data instanceof Variable) || (_data instanceof Block)
                    || (_data instanceof Method)) {
                du = (DU) Util.getScopeAtLevel((SourceElement) _data, IConstants.DU);
            } else if (_data instanceof DU) {
                du = (DU) _data;
            }
            // An element that maps to no DU, or to a ForeignDU, counts as outside the confinement
            // and fails.
            if (du != null) {
                if (du instanceof ForeignDU) {
                    return false;
                }

                // A fresh set on each call, so the size check reflects only this DU.
                FootprintSet set = new FootprintSet();
                pf.confinement_.evaluate(du, set);
                if (set.size() > 0) {
                    return matchesPattern(datum, patt, data);
                }
                // the element is out of the 'invited' file
                return false;
            } else {

                return false;
            }
        } else {
            return matchesPattern(datum, patt, data);
        }
    }

    /**
     * simplest case
     */
    private static final void evaluateElement(GroupFingerprint datum,
            SourceElement element, FootprintSet results) {
        // A mask that throws PrismException is ignored, and the element is then evaluated as if it
        // were unmasked.
        PrismMask mask = datum.getMask();
        try {
            if ((mask != null) && (mask.isMaskedOut(element))) {
                return;
            }
        } catch (PrismException pe) {
            // shut'up
        }
        // Namespace elements are the units that get footprinted: on a match the element is stored
        // as its own location's footprint, and that location is collected.
        if (element instanceof INameSpace) { // just match away....
            if (matchesAdvice(datum, datum.getPattern(), element,
                    Confinement.aspectOf(), datum, element,
                    datum.getPattern())) {
                // 'set the fingerprint object'
                element.getLocation().setFootprint(element);
                results.collect(element.getLocation());
            }
        } else { // find the closest container (interface, du or other
            // component and package it up in a footprint
            SourceElement se = Util.getScopeAtLevel(element, IConstants.COMPONENT);
            // Other elements are sent back through evaluate on their COMPONENT scope, so a method,
            // for example, is reported as its enclosing component. A missing scope means the index
            // is inconsistent.
            if (se != null) {
                datum.evaluate(se, results);
            } else {
                throw new PrismException(
                        "The index is wrong. Can not find component associated with "
                                + element.toString());
            }
        }
    }

    /**
     * Used for control blocks and sent messages wheareby the information needs
     * to be gathered from the inner duhs'.
     */
    private static final void evaluateDUAdvice(GroupFingerprint datum,
            SourceElement element, FootprintSet results) {
        DU du = (DU) element;

        // The wrapper is evaluated first, then each inner JDU in array order, all into the same
        // results. Each one passes its own mask check.
        if (du instanceof JDU) {
            JDU[] inner = ((JDU) du).getInner();
            // evaluate the 'wrapper' duh.
            evaluateElement(datum, du, results);
            // evaluate the inner duhs'.
            for (int i = 0; i < inner.length; i++) {
                evaluateElement(datum, inner[i], results);
            }
        } else { // the simple case
            evaluateElement(datum, du, results);
        }
    }

}
