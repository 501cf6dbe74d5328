package prism.callex;

import prism.Prism;
import prism.error.PrismException;
import prism.framework.AtomicFingerprint;
import prism.framework.IConstants;
import prism.framework.PrismFingerprint;
import prism.framework.Scope;
import prism.framework.Util;
import prism.framework.footprint.FootprintSet;
import prism.framework.footprint.PrismFootprint;
import prism.framework.index.Block;
import prism.framework.index.ControlBlock;
import prism.framework.index.DU;
import prism.framework.index.ForeignDU;
import prism.framework.index.JDU;
import prism.framework.index.Method;
import prism.framework.index.SentMessage;
import prism.framework.index.SourceElement;
import prism.framework.index.Variable;
import prism.pattern.PrismPattern;

/**
 * Matches the control blocks of a DU against this fingerprint's pattern, honouring the mask and
 * any confinement fingerprint.
 */
public class CBFingerprint extends AtomicFingerprint {

	public CBFingerprint(PrismPattern pattern) {
		super(pattern);
	}

	public int getScope() {
		return Scope.ajc$interMethod$prism_framework_Scope$prism_callex_CBFingerprint$getScope(this);
	}

	/**
	 * The pattern object itself is changed, so every later match through getPattern uses the
	 * negated form.
	 */
	public void negate() {
		getPattern().negate();
	}

	public void evaluate(DU du, FootprintSet results) {
		evaluateCBsAdvice(this, du, results);
	}

	@SuppressWarnings("unused")
	private void gatherCB(FootprintSet results, ControlBlock cb) {
		// create footprint
		cb.getLocation().setFootprint(cb);

		// collect footrpint.
		PrismFootprint pf = cb.getLocation();
		// The finally makes the Confinement step set the auxiliary scope even when collect throws.
		try {
			results.collect(pf);
		} finally {
			Confinement.aspectOf().ajc$after$prism_callex_Confinement$2$186e674e(pf);
		}
	}

	@SuppressWarnings("unused")
	private void gatherFootprint(FootprintSet results, FootprintSet set) {
		results.collect(set);
	}

	/**
	 * Inner DUs are handled here rather than in DU, as the checking algorithm is
	 * geared to 'our grouping scheme' (JDU), not the more natural java inner class
	 * grouping scheme.
	 */
	public void evaluate(SourceElement se, FootprintSet results) {
		// DUs go through the inner-DU handling. Any other element is first lifted to its enclosing
		// DUs.
		if (se instanceof DU) {
			evaluateDUAdvice(this, se, results);
		} else {
			evaluateElement(this, se, results);
		}
	}

	private static final boolean matchesPattern(CBFingerprint datum, 
			PrismPattern ps, Object data) {
		return ps.matches(data);
	}

	private static final boolean matchesAdvice(CBFingerprint datum, PrismPattern patt,
			Object data, Confinement conf, PrismFingerprint pf, Object _data, PrismPattern _patt) {
		// With no confinement fingerprint, or with data that is not a SourceElement, this is a
		// plain pattern match. Otherwise the data is mapped to a DU, and it matches only if
		// confinement yields at least one footprint for that DU.
		if (pf.confinement_ != null && (_data instanceof SourceElement)) {
			DU du = null;
			if ( _data instanceof SentMessage ){
				boolean isField = ( ( SentMessage )_data ).isFieldRef_;
				if ( isField ){
					// Get the type of the field from the return type
					du = Prism.getInstance().getCurrentWorld().lookUp(
							( (SentMessage) _data).getReturnType() ); 
				} else {
					// Look up the receiver of the message
					du = Prism.getInstance().getCurrentWorld().lookUp(
							( (SentMessage) _data).getReceiverName() );
				}
			} else if( ( _data instanceof Variable ) ||  
					( _data instanceof Block ) ||
					( _data instanceof Method )) {
				du = (DU)Util.getScopeAtLevel((SourceElement)_data, IConstants.DU);
			} else if( _data instanceof DU ) {
				 du = (DU)_data;
			} 
			if(du != null) {
				// A foreign DU never matches under confinement.
				if( du instanceof ForeignDU) return false;

				FootprintSet set = new FootprintSet();
				pf.confinement_.evaluate(du, set);
				if (set.size() > 0) {
					return matchesPattern(datum, patt, data);
				} else {
					return false;
				}
			} else {
				// Under confinement, data that maps to no DU never matches.
				return false;
			}
		} else {
			return matchesPattern(datum, patt, data);
		}
	}

	/**
	 * collect CB's
	 * @param du
	 */
	private static final void
	collectCBs(CBFingerprint datum, DU du, FootprintSet results) {
		results.setType(FootprintSet.BRANCH);
		ControlBlock[] cbs = du.getCBs();
		// dude probably need to check the modifier....
		for (int i = 0; i< cbs.length; i++) {
			// A PrismException on one block skips only that block, and the loop goes on to the
			// rest.
			try {
				// if mask is set
				if(datum.getMask() == null || 
						(!datum.getMask().isMaskedOut(cbs[i].getScope()))) {
					if(matchesAdvice(datum, datum.getPattern(), cbs[i], 
							Confinement.aspectOf(), datum, cbs[i], datum.getPattern())) {
						// 'set the fingerprint object'
						// stick it in the footprint
						cbs[i].getLocation().setFootprint(cbs[i]);
						// collect footrpint.
						PrismFootprint pf = cbs[i].getLocation();
						try {
							results.collect(pf);
						} finally {
							Confinement.aspectOf().ajc$after$prism_callex_Confinement$2$186e674e(pf);
						}
					}
				}
			} catch (PrismException pe) {
				// shut'up
			}
		}
	}

	/**
	 * the trick here being that the gatherers are looking for
	 * cb's as in they are associated with classes, interfaces or methods...
	 */
	private static final void
	evaluateCBsAdvice(CBFingerprint datum, DU du, FootprintSet results) {
		// The wrapper JDU is collected first, then each inner JDU, all into the same results. An
		// empty inner array means only the wrapper is collected.
		if(du instanceof JDU) {
			JDU[] inner = ((JDU)du).getInner();
			// evaluate the 'wrapper' duh.
			collectCBs(datum, du, results);
			// evaluate the inner duhs'.
			for (int i = 0; i< inner.length; i++) {
				collectCBs(datum, inner[i], results);
			}
		} else { // the simple case
			collectCBs(datum, du, results);
		}
	}

	private static final void
	evaluateElement(CBFingerprint datum, SourceElement element, FootprintSet results) {
		if (element instanceof DU) {
			// The cast selects evaluate(DU), so a DU here is collected directly instead of being
			// routed back through evaluateDUAdvice.
			datum.evaluate((DU) element, results);
		} else {
			// A non-DU element is evaluated once for each of its enclosing DU-level scopes.
			SourceElement[] dus = Util.getAllScopesofLevel(element, IConstants.DU);
			for (int i = 0; i < dus.length; i++) {
				datum.evaluate(dus[i], results);
			}
		}
	}

	/**
	 * evaluates a DU and, for a JDU, its inner DUs: evaluate(DU) collects those itself
	 */
	private static final void
	evaluateDUAdvice(CBFingerprint datum, SourceElement element, FootprintSet results) {
		DU du = (DU)element;

		evaluateElement(datum, du, results);
	}

}
