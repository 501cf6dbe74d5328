package prism.framework.index;

/**
 * if the original method has void return type
 */
public class Void extends SourceElement {
	
	/**
	 * Empty name; isSameAs is false even against another Void.
	 */
	public String fullName() {
		return "";
	}

	public boolean isSameAs(SourceElement element) {
		return false;
	}
	
	public String toString() {
		return fullName();
	}
	
}
