package app.sync;

/**
 * Has no members; NamedPair accepts an instance but never stores it.
 */
public class Placeholder {
}
