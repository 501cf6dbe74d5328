package prism.pattern;

/**
 * A name, such as a field type, with "*" wildcards; it matches the text of its target.
 */
public class NamePattern extends PrismPattern {

	private String name_;

	public NamePattern(String name) {
		name_ = name;
	}

	protected boolean matched(Object o) {
		return o != null && WildTypePattern.make(name_).matchesExactly(o.toString());
	}

	public String toString() {
		return name_;
	}

	public int hashCode() {
		return name_.hashCode();
	}
}
