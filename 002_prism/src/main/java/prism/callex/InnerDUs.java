/*
 * Around advice that widens the evaluation of a DU to cover the inner JDUs of a JDU. It runs the
 * wrapped evaluation once for the wrapper and once for each inner DU, all into the same
 * FootprintSet. The single aspect instance is built during class initialisation and handed out by
 * aspectOf.
 */
package prism.callex;

import org.aspectj.lang.NoAspectBoundException;
import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

import prism.framework.footprint.FootprintSet;
import prism.framework.index.DU;
import prism.framework.index.JDU;

/**
 * This aspect is meant to isolate the handling of EVALUATE to
 * all JDU.
 */
public class InnerDUs {

	private static Throwable initFailureCause;
	public static InnerDUs ajc$perSingletonInstance;

	static {
		try {
			postClinit();
		} catch (Throwable e) {
			// Kept so that aspectOf can report this failure as the cause when no instance exists.
			initFailureCause = e;
		}
	}

	public void ajc$around$prism_callex_InnerDUs$1$f4b4a203(DU du, FootprintSet results,
			AroundClosure closure) {
		try {
			// A JDU with no inner DUs still gets one run, for the wrapper itself.
			if(du instanceof JDU) {
				JDU[] inner = ((JDU)du).getInner();
				// evaluate the 'wrapper' duh.
				ajc$around$prism_callex_InnerDUs$1$f4b4a203proceed(du, results, closure);
				// evaluate the inner duhs'.
				for (int i = 0; i< inner.length; i++) {
					ajc$around$prism_callex_InnerDUs$1$f4b4a203proceed(inner[i], results, closure);
				}
			} else { // the simple case
				ajc$around$prism_callex_InnerDUs$1$f4b4a203proceed(du, results, closure);
			}
		} catch (Throwable t) {
			// Any Throwable from the wrapped evaluation is passed on unchanged, checked ones
			// included.
			throw rethrow(t);
		}
	}

	/** runs the evaluation that the advice wraps */
	public static void ajc$around$prism_callex_InnerDUs$1$f4b4a203proceed(DU du, FootprintSet results,
			AroundClosure closure) throws Throwable {
		// The closure receives the DU for this run together with the shared results set, so each
		// inner DU is evaluated as if it had been passed in.
		Conversions.voidValue(closure.run(new Object[]{du, results}));
	}

	public static InnerDUs aspectOf() {
		if (ajc$perSingletonInstance == null) {
			throw new NoAspectBoundException("prism_callex_InnerDUs", initFailureCause);
		}
		return ajc$perSingletonInstance;
	}

	public static boolean hasAspect() {
		if (ajc$perSingletonInstance != null) {
			return true;
		}
		return false;
	}

	private static void postClinit() {
		ajc$perSingletonInstance = new InnerDUs();
	}

	/** rethrows any throwable without declaring it */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
