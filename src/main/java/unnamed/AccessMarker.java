/*
 * Empty marker type of the package-private constructors of DelayedLoader, KeepAliveTask and
 * PollTask; callers always pass null.
 */
package unnamed;

public class AccessMarker {
}
