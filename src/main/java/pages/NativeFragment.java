/*
 * Shows the top of the shared CacheManager stack in one TextView. A tap pushes the next configured
 * screen, goBack pops one, and deselecting the tab pops back to the first. The stack is static, so
 * its depth survives view recreation, and it must already hold the first screen, as
 * Bootstrap.start leaves it.
 */
package pages;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import tw.com.peltanor.app.PageLifecycle;

// The native last tab: a tap opens the next screen, back returns to the one before.
public class NativeFragment extends Fragment implements PageLifecycle {

    private TextView screenView;

    public static NativeFragment create() {
        return new NativeFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        screenView = new TextView(getActivity());
        screenView.setGravity(Gravity.CENTER);
        screenView.setOnClickListener(v -> {
            // Stack depth doubles as the next index: at depth 1 a tap pushes screens[1], and on
            // the last screen a tap does nothing.
            if (CacheManager.opened.size() < AppConfig.screens.length) {
                CacheManager.opened.push(AppConfig.screens[CacheManager.opened.size()]);
                show();
            }
        });
        show();
        return screenView;
    }

    private void show() {
        // Pager callbacks can arrive before onCreateView has made the view.
        if (screenView != null) {
            screenView.setText(CacheManager.opened.peek());
        }
    }

    @Override
    public void onSelected() {
        Tracker.trackView();
        show();
    }

    @Override
    public void onDeselected() {
        while (CacheManager.opened.size() > 1) {
            CacheManager.opened.pop();
        }
        show();
    }

    @Override
    public boolean canGoBack() {
        return CacheManager.opened.size() > 1;
    }

    @Override
    public void goBack() {
        // Call only when canGoBack is true, because popping an empty ArrayDeque throws.
        CacheManager.opened.pop();
        show();
    }
}
