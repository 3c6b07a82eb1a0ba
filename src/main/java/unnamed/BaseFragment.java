package unnamed;

import android.app.Fragment;

/**
 * The base of the main screen's three tabs, on the framework's Fragment (no support library).
 */
public class BaseFragment extends Fragment {
}
