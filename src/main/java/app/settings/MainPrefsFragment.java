/*
 * Assigns the callback in an instance initializer, which runs before any adapter is created.
 */
package app.settings;

public abstract class MainPrefsFragment extends BasePrefsFragment {
    {
        listener = new ListenerImpl();
    }
    public class ListenerImpl implements BasePrefsFragment.Callback {
    }
}
