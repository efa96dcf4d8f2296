package abbi.io.abbisdk;

/**
 * A recorded element together with the settings that say how it is matched on screen.
 */
public class ElementWrapper {
    private ElementData elementData;
    private FilterConfig settings;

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
}
