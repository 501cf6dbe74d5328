/*
 * Matches targets against an org.apache.regexp expression, optionally only after a second pattern
 * has accepted them. The text is a SourceElement's full name or toString, and a literal prefix
 * match also counts.
 */
package prism.pattern;

import org.apache.regexp.RE;

import prism.error.PrismException;
import prism.framework.index.SentMessage;
import prism.framework.index.SourceElement;

public class REPattern extends PrismPattern {
	private PrismPattern targetpattern_;

	private String pattern_;

	public REPattern(String p) {
		pattern_ = p;
	}

	public REPattern(String p, PrismPattern pp) {
		pattern_ = p;
		targetpattern_ = pp;
	}

	/**
	 * With a target pattern set, a SentMessage is reduced to its receiver's lexical name, and
	 * other SourceElements raise an exception.
	 */
	public boolean matched(Object target) {
		if (targetpattern_ != null) {
			if (!targetpattern_.matches(target)) {
				return false;
			}
			if (!(target instanceof SourceElement)) {
				target = target.toString();
			} else if (!(target instanceof SentMessage)) {
				throw new PrismException("Regexp can't filter target "
						+ ((SourceElement) target).getLocation().getClass().toString());
			} else {
				SentMessage m = (SentMessage) target;
				target = m.getReceiverLexName();
			}
		}

		if (target == null)
			return false;

		String text;
		if (target instanceof SourceElement) {
			text = ((SourceElement) target).fullName();
		} else {
			text = target.toString();
		}

		RE re = new RE(pattern_);
		if (text.startsWith(pattern_) || re.match(text)) {
			return true;
		}

		return false;
	}

	public String toString() {
		return pattern_;
	}

	public void setTargetPattern(PrismPattern p) {
		targetpattern_ = p;
	}

	public int hashCode() {
		// Without a target pattern, the hash of " " stands in its place.
		String sig = Integer.toString(targetpattern_ == null ? " ".hashCode() : targetpattern_.hashCode());
		return (pattern_ + sig).hashCode();
	}
}
