/*
 * Blank tab page that holds only an integer type, read in onCreate from the "EMPTY_BUNDLE_KEY"
 * argument, so the hosting activity can query it through getType and act on it.
 */
package tw.com.peltanor.app;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import tw.com.peltanor.ecom.R;

public class EmptyFragment extends Fragment {

    private View rootView;
    private int type;

    public static EmptyFragment newInstance() {
        return new EmptyFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments must be set before the fragment is created, because newInstance sets none; a
        // missing key gives 0.
        this.type = getArguments().getInt("EMPTY_BUNDLE_KEY");
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // The inflated view is kept, so later calls return the same instance.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_empty, container, false);
        }
        return rootView;
    }

    int getType() {
        return type;
    }

}
