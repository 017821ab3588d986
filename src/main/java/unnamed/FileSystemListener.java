package unnamed;

/**
 * Marker for file-system construction callbacks; it has no methods.
 */
public interface FileSystemListener {
}
