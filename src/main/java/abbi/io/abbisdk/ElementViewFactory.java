/*
 * Builds the Android view for a group element of a promotion. It parses the element's style, then
 * picks a container by sub-type (list, survey item, carousel, list header or item, or plain
 * group). It fills the container with children made by ElementViewBuilder.createElementView, or
 * hands them to an adapter. Each container gets its background and layout from
 * ElementViewBuilder.applyBackgroundAndLayout before any child is made, because children receive
 * the container's own layout params as their wrapper. Any exception, including a failed cast of
 * the component field, is logged and the result is null.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.model.WMPromotionObject;

import android.content.Context;
import android.view.View;
import android.widget.RelativeLayout;

import java.util.List;

public class ElementViewFactory {

    /**
     * The component field must be a GroupElement, and for "carousel" also a CarouselElement.
     * Otherwise the cast throws, and the method returns null. A null or unrecognised sub-type
     * falls through to the plain group branch.
     */
    public static View createView(Context context, WMPromotionObject promotionObject, ComponentField componentField, RelativeLayout.LayoutParams wrapper,
                                  Cta.CtaListener listener) {
        View view = null;
        try {
            GroupElement groupElement = (GroupElement) componentField;
            ElementStyle style = ViewStyleParser.parseViewStyle(groupElement.getStyle());
            final List<ComponentField> children;

            // A switch on a null String throws, so a missing sub-type becomes "" and lands in the
            // default branch.
            String groupElementType = groupElement.getSubType() != null ? groupElement.getSubType() : "";
            switch (groupElementType) {
                case "list":
                    // creates a list view
                    ItemListView listView = new ItemListView(context);
                    // Divider and scrollbar settings sit in their own try. A failure here, such as
                    // a null direction or null style, is only logged, and the list is still built
                    // without them.
                    try {
                        listView.setDivider(style.getBackCoverStyle());
                        listView.setVerticalScrollBarEnabled(true);
                        // Only the exact direction "rtl" puts the scrollbar on the left; any other
                        // value puts it on the right.
                        listView.setVerticalScrollbarPosition(promotionObject.getDirection().equals("rtl")
                                ? View.SCROLLBAR_POSITION_LEFT : View.SCROLLBAR_POSITION_RIGHT);

                    } catch (Throwable e) {
                        Logger.debug(e.getMessage());
                    }
                    ElementViewBuilder.applyBackgroundAndLayout(listView, wrapper, style);
                    // The adapter receives the list's layout params as set by
                    // applyBackgroundAndLayout just above. This ordering is required, and the cast
                    // assumes they are RelativeLayout params.
                    listView.setAdapter(new ItemListAdapter(context, groupElement.getChildren(), promotionObject,
                            (RelativeLayout.LayoutParams) listView.getLayoutParams(), listener));
                    view = listView;
                    break;
                case "survey-item":
                    RelativeLayout questionItem = new RelativeLayout(context);
                    ElementViewBuilder.applyBackgroundAndLayout(questionItem, wrapper, style);
                    children = groupElement.getChildren();
                    if (children != null) {
                        for (ComponentField aChildren : children) {
                            // Only form children take the survey item's CTA id, replacing their
                            // own; other children keep theirs.
                            if (aChildren instanceof FormComponent) {
                                aChildren.setCtaId(groupElement.getCtaId());
                            }
                            questionItem.addView(ElementViewBuilder.createElementView(context, promotionObject,
                                    aChildren, (RelativeLayout.LayoutParams) questionItem.getLayoutParams(), false, listener));
                        }
                    }
                    view = questionItem;
                    break;
                case "carousel":
                    RelativeLayout carouselLayout = new RelativeLayout(context);
                    ElementViewBuilder.applyBackgroundAndLayout(carouselLayout, wrapper, style);
                    CarouselElement carouselElement = (CarouselElement) groupElement;
                    CarouselView carouselView = new CarouselView(context, promotionObject.getDirection(), carouselElement, listener);
                    carouselLayout.addView(carouselView);
                    // The carousel view is added to the layout before its adapter is set, and both
                    // receive the promotion's direction.
                    carouselView.setAdapter(new CarouselAdapter(context, carouselElement.getChildren(),
                            promotionObject,
                            (RelativeLayout.LayoutParams) carouselLayout.getLayoutParams(), listener, promotionObject.getDirection()));

                    view = carouselLayout;
                    break;
                // "list-header" and "list-item" share the default branch; the check below splits
                // them from plain groups.
                case "list-header":
                case "list-item":
                default:
                    RelativeLayout groupLayout = new RelativeLayout(context);
                    ElementViewBuilder.applyBackgroundAndLayout(groupLayout, wrapper, style);
                    if (groupElementType.equals("list-header") || groupElementType.equals("list-item")) {
                        RelativeLayout.LayoutParams groupLayoutParams = ((RelativeLayout.LayoutParams) groupLayout.getLayoutParams());
                        // Header and item rows drop their margins. The zeroed params then become
                        // the wrapper every child is laid out against.
                        groupLayoutParams.setMargins(0, 0, 0, 0);
                        groupLayout.setLayoutParams(groupLayoutParams);
                        children = groupElement.getChildren();

                        if (children != null) {
                            for (ComponentField child : children) {
                                ElementStyle childStyle = ViewStyleParser.parseViewStyle(child.getStyle());
                                View myView = ElementViewBuilder.createElementView(context, promotionObject, child,
                                        (RelativeLayout.LayoutParams) groupLayout.getLayoutParams(), false, listener);
                                // Each row child gets background and layout applied a second time,
                                // using its own parsed style against the row's params, after
                                // createElementView has built it.
                                ElementViewBuilder.applyBackgroundAndLayout(myView, (RelativeLayout.LayoutParams) groupLayout.getLayoutParams(), childStyle);

                                groupLayout.addView(myView);
                            }
                        }
                        view = groupLayout;
                        break;
                    }
                    // Plain groups keep their margins and add children exactly as
                    // createElementView returns them, with no second style pass.
                    children = groupElement.getChildren();
                    if (children != null) {
                        for (ComponentField aChildren : children) {
                            groupLayout.addView(ElementViewBuilder.createElementView(context, promotionObject,
                                    aChildren, (RelativeLayout.LayoutParams) groupLayout.getLayoutParams(), false, listener));
                        }
                    }
                    view = groupLayout;
                    break;


            }
        } catch (Exception e) {
            // Every branch assigns the view only after its last risky call, so any exception here
            // leaves the result null.
            Logger.debug(e.getMessage());
        }

        return view;
    }



}
