package abbi.io.abbisdk;

import android.support.v4.app.Fragment;

/**
 * A tab of the operator's captured items screen; its "state" argument says which list it shows.
 */
public abstract class PowerModeFragment extends Fragment {
}
