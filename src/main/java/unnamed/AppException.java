package unnamed;

/**
 * Application-level checked exception.
 */
public class AppException extends Exception {

	/**
	 * Creates a new exception object.
	 */
	public AppException() {
	}
}
