/*
 * Shows every channel from the ChannelList singleton in a three-column RecyclerView grid.
 * ChannelAdapter builds the cells and handles the choice.
 */
package br.com.belvizo.babidiboo.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import br.com.belvizo.babidiboo.R;
import br.com.belvizo.babidiboo.adapters.ChannelAdapter;
import br.com.belvizo.babidiboo.model.ChannelList;

/**
 * Every channel, opened from the shop. ChannelAdapter handles the choice; the close control calls
 * the activity's onClickClose.
 */
public class ChannelListFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_channel_list, container, false);
        RecyclerView channels = view.findViewById(R.id.channelGrid);
        // Three cells per row; for example, seven channels fill rows of 3, 3 and 1.
        channels.setLayoutManager(new GridLayoutManager(getActivity(), 3));
        // Takes the channel list as it is when the view is created; later changes show up only
        // when the view is built again.
        channels.setAdapter(new ChannelAdapter(getActivity(), ChannelList.getInstance().getChannels()));
        return view;
    }
}
