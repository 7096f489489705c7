/*
 * Empty marker type of ListRow's (SessionManager, ConnectionRequest) constructor; callers always
 * pass null.
 */
package unnamed;

public class ConnectionRequest {
}
