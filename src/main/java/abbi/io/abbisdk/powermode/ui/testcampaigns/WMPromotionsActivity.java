/*
 * Builds every screen in code, with no layout file, from the state read in onCreate: state 5 gets
 * a tab pager, any other state the scrolling list. In the list, check boxes add and remove ids in
 * promotionIds and goalIds, and choose copies those sets into long arrays for the bundle it posts.
 * The "Simulate..." button changes state and rebuilds the list in the same activity instead of
 * starting a new one. chooseItem is public so the captured-item pages can post their own event key
 * and id and close the list.
 */
package abbi.io.abbisdk.powermode.ui.testcampaigns;

import abbi.io.abbisdk.EditPromotionRepository;
import abbi.io.abbisdk.EventBus;
import abbi.io.abbisdk.GoalData;
import abbi.io.abbisdk.PowerModeEntry;
import abbi.io.abbisdk.TabPagerAdapter;
import abbi.io.abbisdk.model.WMPromotionObject;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.PagerTabStrip;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The operator's campaign list, over the campaigns and goals that the sign-in loaded. In
 * activity_state 1 (preview) each campaign has a "Preview" button; "Simulate..." turns the list
 * to state 2 (simulate), where campaigns and goals are checked and "Simulate" chosen. A choice
 * posts BUS_KEY_PROMOTION_CHOSEN with the state and the chosen ids and closes the list; leaving
 * it without one posts BUS_KEY_PROMOTION_ACTIVITY_GONE with the state. "Captured items..." loads
 * the captured elements and screens, which show in activity_state 5.
 */
public class WMPromotionsActivity extends FragmentActivity {
    /**
     * Both bundles posted under these keys carry the int "state", so a listener can tell preview
     * from simulate by that value.
     */
    public static final String PROMOTION_CHOSEN = "walkme.sdk.BUS_KEY_PROMOTION_CHOSEN";
    public static final String ACTIVITY_GONE = "walkme.sdk.BUS_KEY_PROMOTION_ACTIVITY_GONE";

    /**
     * Starts as the intent's value and is set to 2 by "Simulate...", so choose and onBackPressed
     * report 2 after that switch.
     */
    private int state;
    /**
     * Insertion-ordered, so the arrays keep the order in which boxes were checked; unchecking and
     * rechecking a box moves its id to the end.
     */
    private final Set<Long> promotionIds = new LinkedHashSet<>();
    private final Set<Long> goalIds = new LinkedHashSet<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no "activity_state" extra the list opens in preview.
        state = getIntent().getIntExtra("activity_state", 1);
        if (state == 5) {
            showCapturedItems();
        } else {
            showList();
        }
    }

    /**
     * State 5: the captured elements and screens, one tab each.
     */
    private void showCapturedItems() {
        ViewPager pager = new ViewPager(this);
        pager.setId(View.generateViewId());
        PagerTabStrip tabs = new PagerTabStrip(this);
        ViewPager.LayoutParams params = new ViewPager.LayoutParams();
        params.width = ViewPager.LayoutParams.MATCH_PARENT;
        params.height = ViewPager.LayoutParams.WRAP_CONTENT;
        params.gravity = Gravity.TOP;
        // Added as a child with TOP gravity, the strip sits above the pages instead of becoming a
        // page.
        pager.addView(tabs, params);
        pager.setAdapter(new TabPagerAdapter(getSupportFragmentManager()));
        setContentView(pager);
    }

    /**
     * Posts the operator's choice of a captured item ("element" or "screen" with its id) and
     * closes the list.
     */
    public void chooseItem(String event, String key, String id) {
        Bundle bundle = new Bundle();
        bundle.putString(key, id);
        EventBus.getInstance().post(event, bundle);
        finish();
    }

    private void showList() {
        LinearLayout list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        // 16 dp in pixels, truncated; at density 2.0 this is 32 px on each side.
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        list.setPadding(padding, padding, padding, padding);
        addTitle(list, state == 2 ? "Simulate: choose campaigns and goals" : "Campaigns");

        for (final WMPromotionObject promotion : EditPromotionRepository.getInstance().getPromotions()) {
            // A campaign "Welcome" of type 0 reads "Welcome (shoutout)".
            String label = promotion.getName() + " (" + promotion.getCls().getTypeName() + ")";
            if (state == 2) {
                addCheckBox(list, label, promotion.getPromotionId(), promotionIds);
            } else {
                LinearLayout row = new LinearLayout(this);
                TextView name = new TextView(this);
                name.setText(label);
                // Zero width with weight 1 gives the name all the width the Preview button leaves.
                row.addView(name, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
                addButton(row, "Preview", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Goals go as an empty array, not null, so the "goals" key always holds an
                        // array.
                        choose(new long[]{promotion.getPromotionId()}, new long[0]);
                    }
                });
                list.addView(row);
            }
        }

        if (state == 2) {
            addTitle(list, "Goals");
            for (GoalData goal : EditPromotionRepository.getInstance().getGoals()) {
                // Goal ids are kept as strings and are parsed here so that goals fill a long
                // array, as campaigns do.
                addCheckBox(list, goal.getName(), Long.parseLong(goal.getId()), goalIds);
            }
            addButton(list, "Simulate", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    choose(toArray(promotionIds), toArray(goalIds));
                }
            });
        } else {
            addButton(list, "Simulate...", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // No boxes exist in state 1, so both sets are still empty when the simulate
                    // list is built.
                    state = 2;
                    showList();
                }
            });
            addButton(list, "Captured items...", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Closing by finish posts no ACTIVITY_GONE; only onBackPressed posts it.
                    finish();
                    PowerModeEntry.getInstance().openCapturedItems();
                }
            });
        }

        ScrollView scroll = new ScrollView(this);
        scroll.addView(list);
        setContentView(scroll);
    }

    private void addTitle(LinearLayout list, String text) {
        TextView title = new TextView(this);
        title.setText(text);
        title.setTextSize(20);
        list.addView(title);
    }

    private void addButton(LinearLayout parent, String text, View.OnClickListener listener) {
        Button button = new Button(this);
        button.setText(text);
        button.setOnClickListener(listener);
        parent.addView(button);
    }

    private void addCheckBox(LinearLayout list, String text, final long id, final Set<Long> chosen) {
        CheckBox box = new CheckBox(this);
        box.setText(text);
        box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    chosen.add(id);
                } else {
                    chosen.remove(id);
                }
            }
        });
        list.addView(box);
    }

    private static long[] toArray(Set<Long> ids) {
        long[] array = new long[ids.size()];
        int i = 0;
        // Each Long is unboxed; the array length comes from the set size, so every slot is filled.
        for (long id : ids) {
            array[i++] = id;
        }
        return array;
    }

    private void choose(long[] promotions, long[] goals) {
        Bundle bundle = new Bundle();
        bundle.putInt("state", state);
        bundle.putLongArray("promotions", promotions);
        bundle.putLongArray("goals", goals);
        // finish follows the post; a second tap before the activity closes would post again.
        EventBus.getInstance().post(PROMOTION_CHOSEN, bundle);
        finish();
    }

    @Override
    public void onBackPressed() {
        Bundle bundle = new Bundle();
        bundle.putInt("state", state);
        // The event goes out before super.onBackPressed closes the activity.
        EventBus.getInstance().post(ACTIVITY_GONE, bundle);
        super.onBackPressed();
    }
}
