package abbi.io.abbisdk;

import java.util.ArrayList;
import java.util.List;

/**
 * A recorded element together with the settings that say how it is matched on screen. As a row
 * of the operator's captured items lists it also has an id, a title, a screen name, and whether
 * it is selected or visible on the current screen.
 */
public class ElementWrapper {
    private ElementData elementData;
    private FilterConfig settings;
    private String id;
    private String name;
    private String title;
    private boolean selected;
    private boolean visible;

    public ElementWrapper() {
    }

    public ElementWrapper(ElementData elementData, FilterConfig settings) {
        this.elementData = elementData;
        this.settings = settings;
    }

    public ElementData getElementData() {
        return elementData;
    }

    /**
     * Null when the element has no match settings.
     */
    public FilterConfig getSettings() {
        return settings;
    }

    /**
     * One row for each screen, titled and named by its screen name.
     */
    public static List<ElementWrapper> fromScreenViews(List<ScreenView> screenViews) {
        List<ElementWrapper> rows = new ArrayList<>();
        for (ScreenView view : screenViews) {
            ElementWrapper row = new ElementWrapper();
            row.setId(view.getId());
            row.name = view.getScreenName();
            row.setTitle(view.getScreenName());
            rows.add(row);
        }
        return rows;
    }

    /**
     * One row for each element, titled by its name.
     */
    public static List<ElementListItem> fromElements(List<SavedElement> elements) {
        List<ElementListItem> rows = new ArrayList<>();
        for (SavedElement element : elements) {
            ElementListItem row = new ElementListItem(element);
            row.setId(element.getId());
            row.setTitle(element.getName());
            rows.add(row);
        }
        return rows;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }
}
