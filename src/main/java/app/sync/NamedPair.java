package app.sync;

public class NamedPair {
    public final String key;
    public final String value;

    /**
     * The third argument is ignored; only key and value are kept.
     */
    public NamedPair(String key, String value, Placeholder placeholder) {
        this.key = key;
        this.value = value;
    }
}
