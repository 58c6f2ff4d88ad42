package unnamed;

/**
 * Build options.
 */
final class Config {

    /** File connection and stream are kept open between reads. */
    static final boolean caching = true;

    private Config() {
    }
}
