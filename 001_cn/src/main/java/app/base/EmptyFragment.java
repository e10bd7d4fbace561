package app.base;

import android.support.v4.app.Fragment;

/**
 * A fragment with empty view.
 */
public class EmptyFragment extends Fragment {
    /**
     * Public no-arg constructor, needed because Android recreates fragments by reflection.
     */
    public EmptyFragment() {
    }
}
