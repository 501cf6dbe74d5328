package prism.pattern;

import java.util.regex.Pattern;

/**
 * A type name pattern: "*" stands for any part of one dotted segment, ".." for any number of
 * packages in between, so "java..*" matches "java.util.Vector".
 */
public class WildTypePattern {

	private Pattern regex_;

	private WildTypePattern(Pattern regex) {
		regex_ = regex;
	}

	public static WildTypePattern make(String pattern) {
		StringBuffer re = new StringBuffer();
		String[] parts = pattern.split("\\.\\.", -1);
		for (int i = 0; i < parts.length; i++) {
			if (i > 0) {
				re.append("\\.(?:.*\\.)?");
			}
			String[] stars = parts[i].split("\\*", -1);
			for (int j = 0; j < stars.length; j++) {
				if (j > 0) {
					re.append("[^.]*");
				}
				re.append(Pattern.quote(stars[j]));
			}
		}
		return new WildTypePattern(Pattern.compile(re.toString()));
	}

	public boolean matchesExactly(String typeName) {
		return typeName != null && regex_.matcher(typeName).matches();
	}
}
