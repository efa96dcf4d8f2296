package pelnerel.v1.app.lps.pelnerel;

/**
 * State-preserving implementation: the same login screen, keeping its own saved address.
 */
public class PelnerelMobileActivity extends LoginActivity {
}
