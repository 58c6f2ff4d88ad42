/*
 * Holds a compile-time switch that FileStore.read checks after every read.
 */
package unnamed;

/**
 * Build options.
 */
final class Config {

    /** false: nothing keeps a copy of a text; FileStore.read closes the connection and stream after each read. */
    static final boolean caching = false;

    private Config() {
    }
}
