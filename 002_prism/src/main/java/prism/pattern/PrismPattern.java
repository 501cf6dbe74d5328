package prism.pattern;

import java.io.Serializable;

/**
 * Negation lives here, so every subclass gets it through matches. Subclasses implement only
 * matched and hashCode.
 */
public abstract class PrismPattern implements Serializable {
	private boolean negated_ = false;

	// Note that there's a subtlety in this class's interface:
	// this one is the one that everyone outside of patterns
	// will want to use----it performs matching and negation
	// based on pattern's internal state.
	public boolean matches(Object target) {
		boolean r = matched(target);
		if (negated_)
			return !r;
		else
			return r;
	}

	abstract protected boolean matched(Object o);

	// Invert the value of matches
	// e.g., after p.negate(), p.matches(foo) returns true
	// if p.matched(foo) currently returns false
	public void negate() {
		negated_ = !negated_;
	}

	// Return true if the value of matches is currently
	// inverted
	public boolean isNegated() {
		return negated_;
	}

	public abstract int hashCode();
}
