package abbi.io.abbisdk;

/**
 * The SCREENS tab of the captured items screen (state 7).
 */
public class ScreensFragment extends PowerModeFragment {
}
