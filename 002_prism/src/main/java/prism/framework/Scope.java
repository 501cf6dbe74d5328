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
 * Aspect that gives each mask and fingerprint type a getScope(), one of the IConstants levels
 * COMPONENT, DU, METHOD, BRANCH, CALLSITE and LEX. Composites take the larger of their children's
 * scopes, and LEX may only be combined with LEX.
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
		// A GroupMask always has scope COMPONENT, whatever its contents.
		return IConstants.COMPONENT;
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
		return IConstants.COMPONENT;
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
			// A regular-expression element gives scope COMPONENT before the method info is consulted.
			if (o instanceof REPattern)
				return IConstants.COMPONENT;
		}
		// the method information when pattern for any type is like this
		if (pattern.methodInfo().equals(IConstants.WILDMETHOD))
			return IConstants.DU;
		// A method pattern that is not the wildcard scores METHOD, above the wildcard's DU.
		return IConstants.METHOD;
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
			// Kind CALL is checked before the wildcard test, so it returns CALLSITE even when the
			// method info is the wildcard.
			if (ip.getKind() == InvocationPattern.CALL)
				return IConstants.CALLSITE;
			// the method information when pattern for any type is like this
			if (ip.methodInfo().equals(IConstants.WILDMETHOD))
				return IConstants.DU;
			return IConstants.METHOD;
		}
		// Callback patterns score BRANCH, the same as CBMask and CBFingerprint.
		if (pattern instanceof CBPattern) {
			return IConstants.BRANCH;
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
		if (pattern.methodInfo().equals(IConstants.WILDMETHOD))
			return IConstants.DU;
		return IConstants.METHOD;
	}

	@ajcITD(targetType = "prism.callex.TypeFingerprint", name = "getScope", modifiers = 1)
	public static int ajc$interMethodDispatch1$prism_framework_Scope$prism_callex_TypeFingerprint$getScope(TypeFingerprint fingerprint) {
		return fingerprint.getScope();
	}

	@ajcITD(targetType = "prism.callex.REMask", name = "getScope", modifiers = 1)
	public static int ajc$interMethod$prism_framework_Scope$prism_callex_REMask$getScope(REMask target) {
		// LEX is the largest scope. The composite getScope methods refuse to combine it with any
		// other value.
		return IConstants.LEX;
	}

	@ajcITD(targetType = "prism.callex.REMask", name = "getScope", modifiers = 1)
	public static int ajc$interMethodDispatch1$prism_framework_Scope$prism_callex_REMask$getScope(REMask mask) {
		return mask.getScope();
	}

	@ajcITD(targetType = "prism.callex.RegExpFingerprint", name = "getScope", modifiers = 1)
	public static int ajc$interMethod$prism_framework_Scope$prism_callex_RegExpFingerprint$getScope(RegExpFingerprint target) {
		return IConstants.LEX;
	}

	@ajcITD(targetType = "prism.callex.RegExpFingerprint", name = "getScope", modifiers = 1)
	public static int ajc$interMethodDispatch1$prism_framework_Scope$prism_callex_RegExpFingerprint$getScope(RegExpFingerprint fingerprint) {
		return fingerprint.getScope();
	}

	@ajcITD(targetType = "prism.callex.MsgMask", name = "getScope", modifiers = 1)
	public static int ajc$interMethod$prism_framework_Scope$prism_callex_MsgMask$getScope(MsgMask target) {
		// Matches InvocationFingerprint and a CALL invocation pattern, which also yield CALLSITE.
		return IConstants.CALLSITE;
	}

	@ajcITD(targetType = "prism.callex.MsgMask", name = "getScope", modifiers = 1)
	public static int ajc$interMethodDispatch1$prism_framework_Scope$prism_callex_MsgMask$getScope(MsgMask mask) {
		return mask.getScope();
	}

	@ajcITD(targetType = "prism.callex.InvocationFingerprint", name = "getScope", modifiers = 1)
	public static int ajc$interMethod$prism_framework_Scope$prism_callex_InvocationFingerprint$getScope(
			InvocationFingerprint target) {
		return IConstants.CALLSITE;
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
		return IConstants.BRANCH;
	}

	@ajcITD(targetType = "prism.callex.CBMask", name = "getScope", modifiers = 1)
	public static int ajc$interMethodDispatch1$prism_framework_Scope$prism_callex_CBMask$getScope(CBMask mask) {
		return mask.getScope();
	}

	@ajcITD(targetType = "prism.callex.CBFingerprint", name = "getScope", modifiers = 1)
	public static int ajc$interMethod$prism_framework_Scope$prism_callex_CBFingerprint$getScope(CBFingerprint target) {
		return IConstants.BRANCH;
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
		// scope LEX can only be composed with itself
		if (lscope == IConstants.LEX || rscope == IConstants.LEX) {
			// Example: LEX with LEX gives LEX, while LEX with CALLSITE throws. Without LEX on
			// either side, METHOD with BRANCH gives BRANCH.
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
		if (lscope == IConstants.LEX || rscope == IConstants.LEX) {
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
