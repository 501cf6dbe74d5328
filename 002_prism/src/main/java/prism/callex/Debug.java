package prism.callex;

import org.aspectj.lang.NoAspectBoundException;
import org.aspectj.runtime.internal.CFlowStack;

import prism.framework.index.DU;

/**
 * A class to contain all calls to debug calex.
 */
public class Debug {
	/** a string to watch for...*/
	private final static String checkFor = "Ajde"; 
	private static Throwable initFailureCause;
	public static Debug ajc$perSingletonInstance;
	/** pointcuted cflowstack */
	public static CFlowStack ajc$cflowStack$0;

	static {
		// This runs outside the try, so a failure here fails class initialisation. Only postClinit
		// failures are kept for aspectOf.
		preClinit();
		try {
			postClinit();
		} catch (Throwable e) {
			initFailureCause = e;
		}
	}

	/**
	 * no args ctor
	 */
	Debug() {}

	/**
	 * Meant to be a simple tripping point for debugging. check the index logic as
	 * an example
	 * @param du
	 */
	public void ajc$before$prism_callex_Debug$1$f238a7d5(DU du) {
		// "> 0" ignores a match at position 0. The empty print only gives a line to hold a
		// breakpoint.
		if (du.fullName().indexOf(checkFor) > 0) {
			System.out.print("");
		}
	}

	public static Debug aspectOf() {
		if (ajc$perSingletonInstance == null) {
			throw new NoAspectBoundException("prism_callex_Debug", initFailureCause);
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
		ajc$perSingletonInstance = new Debug();
	}

	static void preClinit() {
		ajc$cflowStack$0 = new CFlowStack();
	}
}
