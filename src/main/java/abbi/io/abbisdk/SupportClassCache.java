/*
 * Resolves four Android support-library widget classes by name through reflection, so subclasses
 * can test views against them without a compile-time dependency. Each getter looks its class up on
 * the first call and caches the result in its own instance field. A failed lookup logs an error
 * and caches the placeholder from mock(), so the lookup is not retried. The fields have no
 * locking, and each instance resolves its classes independently.
 */
package abbi.io.abbisdk;

public abstract class SupportClassCache {
    private Class recyclerViewClass;
    private Class bottomNavClass;
    private Class appBarLayoutClass;
    private Class coordinatorLayoutClass;

    /**
     * On later calls this returns the cached class, or the cached placeholder if the first lookup
     * failed; the other three getters follow the same pattern.
     */
    protected Class getRecyclerViewClass() {
        if(recyclerViewClass == null) {
            try {
                recyclerViewClass = Class.forName("android.support.v7.widget.RecyclerView");
            } catch (Exception ex) {
                Logger.error("Couldn't find RecyclerView class. error: %s", ex.getMessage());
                recyclerViewClass = mock();
            }
        }
        return recyclerViewClass;
    }
    protected Class getBottomNavClass() {
        if (bottomNavClass == null) {
            try {
                bottomNavClass = Class.forName("android.support.design.widget.BottomNavigationView");
            } catch (Exception ex) {
                Logger.error("Couldn't find RecyclerView class. error: %s", ex.getMessage());
                bottomNavClass = mock();
            }
        }
        return bottomNavClass;
    }
    protected Class getAppBarLayoutClass() {
        if (appBarLayoutClass == null) {
            try {
                appBarLayoutClass = Class.forName("android.support.design.widget.AppBarLayout");
            } catch (Exception ex) {
                Logger.error("Couldn't find AppBarLayout class. error: %s", ex.getMessage());
                appBarLayoutClass = mock();
            }
        }
        return appBarLayoutClass;
    }
    protected Class getCoordinatorLayoutClass() {
        if (coordinatorLayoutClass == null) {
            try {
                coordinatorLayoutClass = Class.forName("android.support.design.widget.CoordinatorLayout");
            } catch (Exception ex) {
                Logger.error("Couldn't find AppBarLayout class. error: %s", ex.getMessage());
                coordinatorLayoutClass = mock();
            }
        }
        return coordinatorLayoutClass;
    }
    /**
     * Cached when a lookup fails, so the getters never return null and callers can use isInstance
     * and isAssignableFrom without null checks. No view is a Void, so no view passes those checks.
     */
    private Class mock() {
        return Void.class;
    }
}
