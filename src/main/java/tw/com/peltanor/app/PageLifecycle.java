package tw.com.peltanor.app;

// A native tab's answers to the pager and the back key.
public interface PageLifecycle {

    void onSelected();

    void onDeselected();

    boolean canGoBack();

    /**
     * Valid only while canGoBack is true, because NativeFragment pops without checking.
     */
    void goBack();
}
