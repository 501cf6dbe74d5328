/*
 * Holds a token's text and position; toString returns the text.
 */
package prism.pattern;

class Token {
	int pos_;

	String value_;

	public Token(String v, int pos) {
		pos_ = pos;
		value_ = v;
	}

	public String getString() {
		return value_;
	}

	public String toString() {
		return getString();
	}
}
