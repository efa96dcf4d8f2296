/*
 * Builds one tab's list from EditPromotionRepository and returns it. Element tabs get a plain
 * adapter, while screen tabs get a single-choice list whose tap hands the chosen screen's id to
 * the host activity.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.powermode.ui.testcampaigns.WMPromotionsActivity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * A tab of the operator's captured items screen; its "state" argument says which list it shows:
 * 6 the captured elements (ElementListAdapter), 7 the captured screens, the current one checked,
 * where a tap chooses the screen to recapture.
 */
public abstract class PowerModeFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView list = new ListView(getActivity());
        // A missing argument bundle or any state other than 6 falls through to the screen list,
        // not only state 7.
        if (getArguments() != null && getArguments().getInt("state") == 6) {
            list.setAdapter(new ElementListAdapter(getActivity(), EditPromotionRepository.getInstance().getElements()));
            return list;
        }
        // Titles are built in the same order as screens, so a click position indexes straight back
        // into this list.
        final List<ElementWrapper> screens = EditPromotionRepository.getInstance().getScreens();
        List<String> titles = new ArrayList<>();
        for (ElementWrapper screen : screens) {
            titles.add(screen.getTitle());
        }
        list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        list.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_single_choice, titles));
        // In single-choice mode each setItemChecked(true) unchecks the rest, so with several
        // selected screens only the last stays checked.
        for (int i = 0; i < screens.size(); i++) {
            if (screens.get(i).isSelected()) {
                list.setItemChecked(i, true);
            }
        }
        // The cast needs the host to be WMPromotionsActivity, otherwise a tap throws
        // ClassCastException.
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ((WMPromotionsActivity) getActivity()).chooseItem("walkme.sdk.BUS_KEY_RECAPTURE_SCREEN_CHOSEN", "screen", screens.get(position).getId());
            }
        });
        return list;
    }
}
