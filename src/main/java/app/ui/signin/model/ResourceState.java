package app.ui.signin.model;

/**
 * Enumeration for emitting states of authentication.
 */
public enum ResourceState {
    /**
     * Resource.loading builds this state with neither value nor exception.
     */
    SUCCESS,
    FAILURE,
    LOADING
}
