package unnamed;

/**
 * Role marker that the screens declare.
 */
public interface AlertListener {
}
