/*
 * Immutable wrapper pairing a ResourceState with a value or an exception, built through the
 * failure, loading and success factories. equals and hashCode cover state, value and exception,
 * and leave out the mutable consumed flag.
 */
package app.ui.signin.model;

public final class Resource<T> {

    public final ResourceState state;
    public final T value;
    public final Exception exception;

    public boolean consumed;

    public Resource(ResourceState state, T value, Exception exception) {
        this.state = state;
        this.value = value;
        this.exception = exception;
    }

    /**
     * Failure and loading carry a null value, and success and loading carry a null exception, so
     * callers branch on state rather than on nulls.
     */
    public static <T> Resource<T> failure(Exception exception) {
        return new Resource<>(ResourceState.FAILURE, null, exception);
    }

    public static <T> Resource<T> loading() {
        return new Resource<>(ResourceState.LOADING, null, null);
    }

    public static <T> Resource<T> success(T value) {
        return new Resource<>(ResourceState.SUCCESS, value, null);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;

        if (o == null || getClass() != o.getClass()) return false;

        Resource<?> resource = (Resource<?>) o;

        if (state != resource.state) return false;

        if (value != null ? !value.equals(resource.value) : resource.value != null) return false;

        return exception != null ? exception.equals(resource.exception) : resource.exception == null;

    }

    @Override
    public int hashCode() {
        int result = state.hashCode();
        // Standard 31-multiplier hash over the same three fields that equals compares, with 0 for
        // a null value or exception, which keeps the two consistent.
        result = 31 * result + (value != null ? value.hashCode() : 0);
        result = 31 * result + (exception != null ? exception.hashCode() : 0);

        return result;
    }

    @Override
    public String toString() {
        return "Resource{" +
                "mState=" + state +
                ", mValue=" + value +
                ", mException=" + exception +
                '}';
    }
}
