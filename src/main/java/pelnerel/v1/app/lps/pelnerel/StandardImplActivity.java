package pelnerel.v1.app.lps.pelnerel;

/**
 * Standard implementation: the login screen that opens the instance's mobile page in a Custom Tab.
 */
public class StandardImplActivity extends LoginActivity {
}
