package prism.framework;

import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import org.aspectj.internal.lang.annotation.ajcITD;
import org.aspectj.internal.lang.annotation.ajcPrivileged;
import org.aspectj.lang.NoAspectBoundException;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.runtime.internal.AroundClosure;

import prism.error.PrismException;
import prism.framework.footprint.FootprintSet;
import prism.framework.footprint.PrismFootprint;
import prism.framework.index.SourceElement;

/**
 * Intercepts Util.merge calls made from a CompositeFingerprint and picks a scope-aware merge
 * according to the fingerprint's kind().
 */
@Aspect
@ajcPrivileged
public class ScopeMerge {
	public static ScopeMerge aspectOf() {
		if (ajc$perSingletonInstance == null) {
			throw new NoAspectBoundException(
					"prism_framework_ScopeMerge",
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

	private static void ajc$postClinit() {
		ajc$perSingletonInstance = new ScopeMerge();

	}

	/**
	 * Binds the first two merge arguments as left and right. Calls with fewer than two arguments,
	 * or made outside a CompositeFingerprint, are not intercepted.
	 */
	@Around(value = "(call(* Util.merge(..)) && (args(left, right, ..) && this(fp)))", argNames = "fp,left,right,ajc_aroundClosure")
	public FootprintSet ajc$around$prism_framework_ScopeMerge$1$766d11d0(CompositeFingerprint fp, FootprintSet left,
			FootprintSet right, AroundClosure ajc_aroundClosure) {
		try {
			// With no mask the level defaults to DU. Otherwise the mask's own scope becomes the
			// merge level.
			int scope = fp.getMask() == null ? IConstants.DU : fp.getMask().getScope();
			switch (fp.kind()) {
			case IRelationship.AND:
				return Util.andMergeWithScope(left, right, scope);
			// OR runs the original Util.merge unchanged. Only AND and XOR use scope merging.
			case IRelationship.OR:
				return ajc$around$prism_framework_ScopeMerge$1$766d11d0proceed(fp, left, right,
						ajc_aroundClosure);
			case IRelationship.XOR:
				return Util.xorMergeWithScope(left, right, scope);
			default:
				throw new PrismException("Unknown relationship " + fp.kind());
			}
		} catch (Throwable undeclared$) {
			// Any Throwable, including checked ones from proceed, propagates unchanged instead of
			// being wrapped.
			throw rethrow$(undeclared$);
		}
	}

	static FootprintSet ajc$around$prism_framework_ScopeMerge$1$766d11d0proceed(CompositeFingerprint fp, FootprintSet left,
			FootprintSet right, AroundClosure ajc_aroundClosure) throws Throwable {
		return (FootprintSet) ajc_aroundClosure.run(new Object[] { fp, left, right});
	}

	@ajcITD(targetType = "prism.framework.Util", name = "andMergeWithScope", modifiers = 9)
	public static FootprintSet ajc$interMethod$prism_framework_ScopeMerge$prism_framework_Util$andMergeWithScope(FootprintSet left,
			FootprintSet right, int scope) {
		FootprintSet results = new FootprintSet();
		if (left == null && right == null)
			return results;
		// When exactly one set is null, the result is empty, since AND needs both sides.
		if ((left != null && right != null) || right == left) {
			if ((left.size() != 0 && right.size() != 0) || left.size() == right.size()) {
				ajc$interMethodDispatch1$prism_framework_ScopeMerge$prism_framework_Util$genericAndScopeMerge(left,
						right, scope, results);
				return results;
			}
			// Reached when one set is empty and the other is not, which also yields an empty
			// result.
			return results;
		}
		return results;
	}

	@ajcITD(targetType = "prism.framework.Util", name = "andMergeWithScope", modifiers = 9)
	public static FootprintSet ajc$interMethodDispatch1$prism_framework_ScopeMerge$prism_framework_Util$andMergeWithScope(FootprintSet left,
			FootprintSet right, int scope) {
		return Util.andMergeWithScope(left, right, scope);
	}

	@ajcITD(targetType = "prism.framework.Util", name = "xorMergeWithScope", modifiers = 9)
	public static FootprintSet ajc$interMethod$prism_framework_ScopeMerge$prism_framework_Util$xorMergeWithScope(FootprintSet left,
			FootprintSet right, int scope) {
		FootprintSet results = new FootprintSet();
		// Null and empty are treated alike. If both sides are null or empty, an empty result comes
		// back.
		if ((left == null || left.size() == 0) && (right == null || right.size() == 0))
			return results;
		if ((left != null && right != null) || right == left) {
			if ((left.size() != 0 && right.size() != 0) || left.size() == right.size()) {
				ajc$interMethodDispatch1$prism_framework_ScopeMerge$prism_framework_Util$genericXORScopeMerge(left,
						right, scope, results);
				return results;
			}
			// only one of the sets has footprints
			if (left.size() == 0)
				left = right;
			// Scope COMPONENT returns an empty result whenever only one side has footprints.
			if (scope == IConstants.COMPONENT)
				return results;
			// This returns the non-empty input set itself, not the fresh results set.
			return left;
		}
		// only one of the sets exists
		if (left == null)
			left = right;
		if (scope == IConstants.COMPONENT)
			return results;
		return left;
	}

	@ajcITD(targetType = "prism.framework.Util", name = "xorMergeWithScope", modifiers = 9)
	public static FootprintSet ajc$interMethodDispatch1$prism_framework_ScopeMerge$prism_framework_Util$xorMergeWithScope(FootprintSet left,
			FootprintSet right, int scope) {
		return Util.xorMergeWithScope(left, right, scope);
	}

	/**
	 * Collects into results the footprints of both sets that share a scope at
	 * the given level.
	 * 
	 * @param left
	 * @param right
	 * @param level
	 * @param results
	 */
	@ajcITD(targetType = "prism.framework.Util", name = "genericAndScopeMerge", modifiers = 10)
	public static void ajc$interMethod$prism_framework_ScopeMerge$prism_framework_Util$genericAndScopeMerge(FootprintSet left,
			FootprintSet right, int level, FootprintSet results) {
		// add all scopes from the left one in a hashtable
		PrismFootprint[] fps = left.getFootprints();
		// Maps each scope at the given level to a Vector of footprints. Hashtable rejects null
		// keys, so getScopeAtLevel must not return null here.
		Hashtable t = new Hashtable();
		Vector v = null;
		SourceElement currentscope = null;
		// first get all the scopes of the left set. Collect footprints with the
		// same scope
		for (int i = 0; i < fps.length; i++) {
			currentscope = Util.getScopeAtLevel(fps[i].getFootprint(), level);
			// have we seen this scope so far?
			if (t.get(currentscope) == null) {
				v = new Vector();
				t.put(currentscope, v);
			} else
				v = (Vector) t.get(currentscope);
			v.add(fps[i]);
		}
		// now collect scopes from the right set
		fps = right.getFootprints();
		// Records scopes seen on both sides. The stored value is only a placeholder.
		Hashtable goodones = new Hashtable();
		for (int i = 0; i < fps.length; i++) {
			currentscope = Util.getScopeAtLevel(fps[i].getFootprint(), level);
			if (t.get(currentscope) != null) {
				goodones.put(currentscope, new Object());
				v = (Vector) t.get(currentscope);
				// Right footprints are appended to the left's vector for that scope. Right
				// footprints whose scope is absent on the left are dropped.
				v.add(fps[i]);
			}
		}
		Enumeration e = goodones.keys();
		while (e.hasMoreElements()) {
			v = (Vector) t.get(e.nextElement());
			// if we have more than one footprint for this scope
			// the & operator only returns the intersection, meaning footprints
			// who are repeated in the same scope
			for (int j = 0; v.size() > 1 && j < v.size(); j++) {
				// Each shared scope holds at least one left and one right footprint, so all of
				// them are kept. Example: left a,b at S and right c at S, d at T gives a,b,c.
				results.collect((PrismFootprint) v.get(j));
			}
		}

	}

	@ajcITD(targetType = "prism.framework.Util", name = "genericAndScopeMerge", modifiers = 10)
	public static void ajc$interMethodDispatch1$prism_framework_ScopeMerge$prism_framework_Util$genericAndScopeMerge(FootprintSet left,
			FootprintSet right, int level, FootprintSet results) {
		Util.ajc$interMethodDispatch2$prism_framework_ScopeMerge$genericAndScopeMerge(left, right, level, results);
	}

	@ajcITD(targetType = "prism.framework.Util", name = "genericXORScopeMerge", modifiers = 10)
	public static void ajc$interMethod$prism_framework_ScopeMerge$prism_framework_Util$genericXORScopeMerge(FootprintSet left,
			FootprintSet right, int level, FootprintSet results) {
		// add all scopes from the left one in a hashtable
		PrismFootprint[] fps = left.getFootprints();
		Hashtable t = new Hashtable();
		Vector v = null;
		SourceElement currentscope = null;
		// first get all the scopes of the left set. Collect footprints with the
		// same scope
		for (int i = 0; i < fps.length; i++) {
			currentscope = Util.getScopeAtLevel(fps[i].getFootprint(), level);
			// have we seen this scope so far?
			if (t.get(currentscope) == null) {
				v = new Vector();
				t.put(currentscope, v);
			} else
				v = (Vector) t.get(currentscope);
			v.add(fps[i]);
		}
		// now collect scopes from the right set that are not in the left
		HashSet set = new HashSet();
		for (Iterator it = right.getIterator(); it.hasNext();) {
			PrismFootprint fp = (PrismFootprint) it.next();
			currentscope = Util.getScopeAtLevel(fp.getFootprint(), level);
			// Right footprints whose scope also occurs on the left are removed through the
			// iterator before right is collected at the end.
			if (t.containsKey(currentscope)) {
				// it exists in the left set, eliminate it!
				it.remove();
				// Scopes are removed from t only after the loop. Removing them immediately would
				// let a second right footprint with the same scope miss the match and survive.
				set.add(currentscope);
			}
		}
		for (Iterator e = set.iterator(); e.hasNext();) {
			t.remove(e.next());
		}
		Enumeration e1 = t.keys();
		// collect everything in this hashtable of vectors.
		while (e1.hasMoreElements()) {
			v = (Vector) t.get(e1.nextElement());
			// Every footprint of a left-only scope is kept.
			for (int j = 0; j < v.size(); j++) {
				results.collect((PrismFootprint) v.get(j));
			}
		}
		// Whatever remains in right after the removals above is added in full.
		results.collect(right);
	}

	@ajcITD(targetType = "prism.framework.Util", name = "genericXORScopeMerge", modifiers = 10)
	public static void ajc$interMethodDispatch1$prism_framework_ScopeMerge$prism_framework_Util$genericXORScopeMerge(FootprintSet left,
			FootprintSet right, int level, FootprintSet results) {
		Util.ajc$interMethodDispatch2$prism_framework_ScopeMerge$genericXORScopeMerge(left, right, level, results);
	}

	private static Throwable ajc$initFailureCause;

	public static ScopeMerge ajc$perSingletonInstance;

	static {
		try {
			ajc$postClinit();
		} catch (Throwable throwable) {
			ajc$initFailureCause = throwable;
		}

	}

	/**
	 * The unchecked cast lets any Throwable leave without being declared. The RuntimeException
	 * return type allows callers to write "throw rethrow$(...)".
	 */
	private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
