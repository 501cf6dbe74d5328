package prism.framework;

import java.util.HashSet;

import org.aspectj.internal.lang.annotation.ajcDeclareParents;
import org.aspectj.internal.lang.annotation.ajcITD;
import org.aspectj.internal.lang.annotation.ajcPrivileged;
import org.aspectj.lang.NoAspectBoundException;
import org.aspectj.lang.annotation.Aspect;

import prism.callex.CBFingerprint;
import prism.callex.CBMask;
import prism.callex.GroupFingerprint;
import prism.callex.GroupMask;
import prism.callex.InvocationFingerprint;
import prism.callex.MsgMask;
import prism.callex.REMask;
import prism.callex.RegExpFingerprint;
import prism.callex.TypeFingerprint;
import prism.callex.TypeMask;
import prism.error.PrismException;
import prism.pattern.ArrayPattern;
import prism.pattern.CBPattern;
import prism.pattern.InvocationPattern;
import prism.pattern.PrismPattern;
import prism.pattern.REPattern;

/**
 * Aspect that gives each mask and fingerprint type a getScope(). The values used here are 0, 2, 8,
 * 14, 16 and 128. Composites take the larger of their children's scopes, and 128 may only be
 * combined with 128.
 */
@Aspect
@ajcPrivileged
public class Scope {
	/**
	 * If the static initializer failed, the stored cause is attached to the NoAspectBoundException
	 * instead of returning null.
	 */
	public static Scope aspectOf() {
		if (ajc$perSingletonInstance == null) {
			throw new NoAspectBoundException(
					"prism_framework_Scope",
					ajc$initFailureCause);
		}
		return ajc$perSingletonInstance;
	}

	public static boolean hasAspect() {
		if (ajc$perSingletonInstance != null) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Runs from the static block below. A failure here is recorded in ajc$initFailureCause and
	 * does not fail class loading.
	 */
	private static void ajc$postClinit() {
		ajc$perSingletonInstance = new Scope();

	}

	/**
	 * isExtends = false makes PrismMask implement IScope rather than extend it. The same applies
	 * to PrismFingerprint below.
	 */
	@ajcDeclareParents(targetTypePattern = "prism.framework.PrismMask", parentTypes = "prism.framework.IScope", isExtends = false)
	void ajc$declare_parents_1() {
	}

	@ajcDeclareParents(targetTypePattern = "prism.framework.PrismFingerprint", parentTypes = "prism.framework.IScope", isExtends = false)
	void ajc$declare_parents_2() {
	}

	@ajcITD(targetType = "prism.callex.GroupMask", name = "getScope", modifiers = 1)
	public static int ajc$interMethod$prism_framework_Scope$prism_callex_GroupMask$getScope(GroupMask target) {
		// A GroupMask always has scope 0, whatever its contents.
		return 0;
	}

	/**
	 * Dispatch helpers call getScope() on the target, so they reach whichever getScope the target
	 * type carries.
	 */
	@ajcITD(targetType = "prism.callex.GroupMask", name = "getScope", modifiers = 1)
	public static int ajc$interMethodDispatch1$prism_framework_Scope$prism_callex_GroupMask$getScope(GroupMask mask) {
		return mask.getScope();
	}

	@ajcITD(targetType = "prism.callex.GroupFingerprint", name = "getScope", modifiers = 1)
	public static int ajc$interMethod$prism_framework_Scope$prism_callex_GroupFingerprint$getScope(GroupFingerprint target) {
		return 0;
	}

	@ajcITD(targetType = "prism.callex.GroupFingerprint", name = "getScope", modifiers = 1)
	public static int ajc$interMethodDispatch1$prism_framework_Scope$prism_callex_GroupFingerprint$getScope(GroupFingerprint fingerprint) {
		return fingerprint.getScope();
	}

	/**
	 * This method computes the scope of a type mask, depending on whether it is
	 * a specific type or a wildcard
	 * 
	 */
	@ajcITD(targetType = "prism.callex.TypeMask", name = "getScope", modifiers = 1)
	public static int ajc$interMethod$prism_framework_Scope$prism_callex_TypeMask$getScope(TypeMask target) {
		// Includes take precedence. Excludes are used only when there are no includes, and a mask
		// with neither is rejected.
		PrismPattern p = target.getIncludes();
		if (p == null)
			p = target.getExcludes();
		if (p == null)
			throw new PrismException(
					"A type mask exists with no concrete definition. This is a serious error");

		InvocationPattern pattern = null;
		if (p instanceof InvocationPattern)
			pattern = (InvocationPattern) p;
		else if (p instanceof ArrayPattern) {
			// Only the first element the set's iterator yields is examined. An empty set makes
			// next() throw NoSuchElementException.
			HashSet s = ArrayPattern.ajc$privFieldGet$prism_framework_Scope$prism_pattern_ArrayPattern$patterns_((ArrayPattern) p);
			Object o = s.iterator().next();
			if (o instanceof InvocationPattern)
				pattern = (InvocationPattern) o;
			// A regular-expression element gives scope 0 before the method info is consulted.
			if (o instanceof REPattern)
				return 0;
		}
		// the method information when pattern for any type is like this
		if (pattern.methodInfo().equals("__wild_method__"))
			return 2;
		// A method pattern that is not the wildcard scores 8, above the wildcard's 2.
		return 8;
	}

	@ajcITD(targetType = "prism.callex.TypeMask", name = "getScope", modifiers = 1)
	public static int ajc$interMethodDispatch1$prism_framework_Scope$prism_callex_TypeMask$getScope(TypeMask mask) {
		return mask.getScope();
	}

	@ajcITD(targetType = "prism.framework.AutoFingerprintMask", name = "getScope", modifiers = 1)
	public static int ajc$interMethod$prism_framework_Scope$prism_framework_AutoFingerprintMask$getScope(AutoFingerprintMask target) {
		// computePattern() must run before includes/excludes are read, or the checks below see the
		// mask as it was before computation.
		target.ajc$privMethod$prism_framework_Scope$prism_framework_AutoFingerprintMask$computePattern();
		PrismPattern p = target.getIncludes();
		if (p == null)
			p = target.getExcludes();
		if (p == null)
			throw new PrismException(
					"A mask exists with no concrete definition. This is a serious error");
		// The chosen pattern must be an ArrayPattern here. Any other kind causes a
		// ClassCastException.
		HashSet s = ArrayPattern.ajc$privFieldGet$prism_framework_Scope$prism_pattern_ArrayPattern$patterns_((ArrayPattern) p);
		PrismPattern pattern = (PrismPattern) s.iterator().next();

		if (pattern instanceof InvocationPattern) {
			InvocationPattern ip = (InvocationPattern) pattern;
			// Kind 0 is checked before the wildcard test, so it returns 16 even when the method
			// info is the wildcard.
			if (ip.getKind() == 0)
				return 16;
			// the method information when pattern for any type is like this
			if (ip.methodInfo().equals("__wild_method__"))
				return 2;
			return 8;
		}
		// Callback patterns score 14, the same as CBMask and CBFingerprint.
		if (pattern instanceof CBPattern) {
			return 14;
		}
		// Any element that is neither an invocation nor a callback pattern is rejected.
		throw new PrismException("Invalid array pattern for "
				+ pattern.getClass().toString());
	}

	@ajcITD(targetType = "prism.framework.AutoFingerprintMask", name = "getScope", modifiers = 1)
	public static int ajc$interMethodDispatch1$prism_framework_Scope$prism_framework_AutoFingerprintMask$getScope(AutoFingerprintMask mask) {
		return mask.getScope();
	}

	@ajcITD(targetType = "prism.callex.TypeFingerprint", name = "getScope", modifiers = 1)
	public static int ajc$interMethod$prism_framework_Scope$prism_callex_TypeFingerprint$getScope(TypeFingerprint target) {
		// Unlike TypeMask, there is no includes/excludes fallback. An array element is cast to
		// InvocationPattern without a type check.
		PrismPattern p = target.getPattern();
		InvocationPattern pattern = null;
		if (p instanceof InvocationPattern)
			pattern = (InvocationPattern) p;
		else if (p instanceof ArrayPattern) {
			HashSet s = ArrayPattern.ajc$privFieldGet$prism_framework_Scope$prism_pattern_ArrayPattern$patterns_((ArrayPattern) p);
			pattern = (InvocationPattern) s.iterator().next();
		}

		// the method information when pattern for any type is like this
		if (pattern.methodInfo().equals("__wild_method__"))
			return 2;
		return 8;
	}

	@ajcITD(targetType = "prism.callex.TypeFingerprint", name = "getScope", modifiers = 1)
	public static int ajc$interMethodDispatch1$prism_framework_Scope$prism_callex_TypeFingerprint$getScope(TypeFingerprint fingerprint) {
		return fingerprint.getScope();
	}

	@ajcITD(targetType = "prism.callex.REMask", name = "getScope", modifiers = 1)
	public static int ajc$interMethod$prism_framework_Scope$prism_callex_REMask$getScope(REMask target) {
		// 128 is the largest scope. The composite getScope methods refuse to combine it with any
		// other value.
		return 128;
	}

	@ajcITD(targetType = "prism.callex.REMask", name = "getScope", modifiers = 1)
	public static int ajc$interMethodDispatch1$prism_framework_Scope$prism_callex_REMask$getScope(REMask mask) {
		return mask.getScope();
	}

	@ajcITD(targetType = "prism.callex.RegExpFingerprint", name = "getScope", modifiers = 1)
	public static int ajc$interMethod$prism_framework_Scope$prism_callex_RegExpFingerprint$getScope(RegExpFingerprint target) {
		return 128;
	}

	@ajcITD(targetType = "prism.callex.RegExpFingerprint", name = "getScope", modifiers = 1)
	public static int ajc$interMethodDispatch1$prism_framework_Scope$prism_callex_RegExpFingerprint$getScope(RegExpFingerprint fingerprint) {
		return fingerprint.getScope();
	}

	@ajcITD(targetType = "prism.callex.MsgMask", name = "getScope", modifiers = 1)
	public static int ajc$interMethod$prism_framework_Scope$prism_callex_MsgMask$getScope(MsgMask target) {
		// Matches InvocationFingerprint and a kind-0 invocation pattern, which also yield 16.
		return 16;
	}

	@ajcITD(targetType = "prism.callex.MsgMask", name = "getScope", modifiers = 1)
	public static int ajc$interMethodDispatch1$prism_framework_Scope$prism_callex_MsgMask$getScope(MsgMask mask) {
		return mask.getScope();
	}

	@ajcITD(targetType = "prism.callex.InvocationFingerprint", name = "getScope", modifiers = 1)
	public static int ajc$interMethod$prism_framework_Scope$prism_callex_InvocationFingerprint$getScope(
			InvocationFingerprint target) {
		return 16;
	}

	@ajcITD(targetType = "prism.callex.InvocationFingerprint", name = "getScope", modifiers = 1)
	public static int ajc$interMethodDispatch1$prism_framework_Scope$prism_callex_InvocationFingerprint$getScope(
			InvocationFingerprint fingerprint) {
		return fingerprint.getScope();
	}

	@ajcITD(targetType = "prism.callex.CBMask", name = "getScope", modifiers = 1)
	public static int ajc$interMethod$prism_framework_Scope$prism_callex_CBMask$getScope(CBMask target) {
		// Same value as CBFingerprint, so a callback mask and a callback fingerprint compare
		// equal.
		return 14;
	}

	@ajcITD(targetType = "prism.callex.CBMask", name = "getScope", modifiers = 1)
	public static int ajc$interMethodDispatch1$prism_framework_Scope$prism_callex_CBMask$getScope(CBMask mask) {
		return mask.getScope();
	}

	@ajcITD(targetType = "prism.callex.CBFingerprint", name = "getScope", modifiers = 1)
	public static int ajc$interMethod$prism_framework_Scope$prism_callex_CBFingerprint$getScope(CBFingerprint target) {
		return 14;
	}

	@ajcITD(targetType = "prism.callex.CBFingerprint", name = "getScope", modifiers = 1)
	public static int ajc$interMethodDispatch1$prism_framework_Scope$prism_callex_CBFingerprint$getScope(CBFingerprint fingerprint) {
		return fingerprint.getScope();
	}

	/**
	 * Composite fingerprint is of higher scope among the two children
	 */
	@ajcITD(targetType = "prism.framework.CompositeFingerprint", name = "getScope", modifiers = 1)
	public static int ajc$interMethod$prism_framework_Scope$prism_framework_CompositeFingerprint$getScope(CompositeFingerprint target) {
		// Only elements 0 and 1 of mFingerprints are read. Any further elements do not affect the
		// scope.
		int lscope = CompositeFingerprint.ajc$privFieldGet$prism_framework_Scope$prism_framework_CompositeFingerprint$mFingerprints(target)[0].getScope();
		int rscope = CompositeFingerprint.ajc$privFieldGet$prism_framework_Scope$prism_framework_CompositeFingerprint$mFingerprints(target)[1].getScope();
		// scope 128 can only be composed with itself
		if (lscope == 128 || rscope == 128) {
			// Example: 128 with 128 gives 128, while 128 with 16 throws. Without 128 on either
			// side, 8 with 14 gives 14.
			if (lscope != rscope)
				throw new PrismException(
						"The compiler should check this. Lex mask can be composed with other kinds of mask");
		}
		return lscope > rscope ? lscope : rscope;
	}

	@ajcITD(targetType = "prism.framework.CompositeFingerprint", name = "getScope", modifiers = 1)
	public static int ajc$interMethodDispatch1$prism_framework_Scope$prism_framework_CompositeFingerprint$getScope(CompositeFingerprint fingerprint) {
		return fingerprint.getScope();
	}

	/**
	 * Composite mask is of higher scope among the two children
	 */
	@ajcITD(targetType = "prism.framework.CompositeMask", name = "getScope", modifiers = 1)
	public static int ajc$interMethod$prism_framework_Scope$prism_framework_CompositeMask$getScope(CompositeMask target) {
		// has to be the max of the scopes of the children
		int lscope = target.getLeft().getScope();
		// Same rule as CompositeFingerprint, applied to the left and right children.
		int rscope = target.getRight().getScope();
		if (lscope == 128 || rscope == 128) {
			if (lscope != rscope)
				throw new PrismException(
						"The compiler should check this. Lex mask can be composed with other kinds of mask");
		}
		return lscope > rscope ? lscope : rscope;
	}

	@ajcITD(targetType = "prism.framework.CompositeMask", name = "getScope", modifiers = 1)
	public static int ajc$interMethodDispatch1$prism_framework_Scope$prism_framework_CompositeMask$getScope(CompositeMask mask) {
		return mask.getScope();
	}

	private static Throwable ajc$initFailureCause;

	/**
	 * Set once by the static initializer. It stays null if construction threw.
	 */
	public static Scope ajc$perSingletonInstance;

	static {
		try {
			ajc$postClinit();
		} catch (Throwable throwable) {
			ajc$initFailureCause = throwable;
		}

	}
}
