package abbi.io.abbisdk;

/**
 * The ELEMENTS tab of the captured items screen (state 6).
 */
public class ElementsFragment extends PowerModeFragment {
}
