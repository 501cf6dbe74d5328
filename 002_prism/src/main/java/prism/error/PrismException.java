/*
 * Unchecked, so methods that throw it need not declare it in a throws clause.
 */
package prism.error;

/**
 * Prism base exception
 */
public class PrismException extends RuntimeException {

	public PrismException() {
		super();
	}

	public PrismException(String arg0) {
		super(arg0);
	}


}
