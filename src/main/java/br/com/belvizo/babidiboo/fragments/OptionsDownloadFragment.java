/*
 * Lists the secondary channels in a RecyclerView and updates them from download progress
 * broadcasts. onResume rebuilds the adapter first and then registers a receiver for the progress
 * action; onPause unregisters it, so updates arrive only while this page is resumed. Each
 * broadcast sets the percentage and the downloading channel on the current adapter and forces the
 * rows to rebind.
 */
package br.com.belvizo.babidiboo.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import br.com.belvizo.babidiboo.R;
import br.com.belvizo.babidiboo.adapters.DownloadAdapter;
import br.com.belvizo.babidiboo.model.Channel;
import br.com.belvizo.babidiboo.model.ChannelList;

import java.util.ArrayList;

public class OptionsDownloadFragment extends Fragment {

    private DownloadAdapter adapter;
    private RecyclerView recyclerView;
    private RecyclerView.LayoutManager layoutManager;
    private DownloadReceiver receiver;

    /**
     * Needs the container to be in the activity's support fragment manager under the tag
     * "options"; page 0 of its pager is the main options list.
     */
    private View.OnClickListener createBackListener() {

        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                OptionsContainerFragment fragment = (OptionsContainerFragment) getActivity().getSupportFragmentManager().findFragmentByTag("options");
                fragment.pager.setCurrentItem(0);
            }
        };

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_options_download, container, false);

        view.findViewById(R.id.btnBack).setOnClickListener(createBackListener());

        recyclerView = view.findViewById(R.id.downloadList);

        return view;

    }

    public void onPause() {
        super.onPause();
        // Pairs with the registration in onResume; the field always holds the receiver registered
        // there.
        getActivity().unregisterReceiver(receiver);
    }

    public void onResume() {
        super.onResume();

        // Runs before the receiver is registered, so a broadcast never finds the adapter null.
        refreshList();
        IntentFilter filter = new IntentFilter("br.com.belvizo.babidiboo.MESSAGE_PROCESSED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        receiver = new DownloadReceiver();
        getActivity().registerReceiver(receiver, filter);
    }

    public class DownloadReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            // A broadcast without the extra sets the progress to 0.
            adapter.setProgress(intent.getIntExtra("percentage", 0));

            // Falls back to the first channel of the full list when no id matches or the extra is
            // absent, so that list must not be empty or get(0) throws. The search covers
            // getChannels, not the secondary list the adapter shows.
            Channel selectedChannel = ChannelList.getInstance().getChannels().get(0);

            for(Channel channel : ChannelList.getInstance().getChannels()) {

                if (channel.getId().equals(intent.getStringExtra("channel"))) {
                    selectedChannel = channel;
                    break;
                }
            }
            adapter.setSelectedChannel(selectedChannel);

            // Re-attaches the same adapter, restores the layout manager and notifies, so every
            // visible row is bound again with the new progress and channel.
            recyclerView.swapAdapter(adapter, false);
            recyclerView.setLayoutManager(layoutManager);
            adapter.notifyDataSetChanged();

        }

    }

    public ArrayList<Channel> getDownloads() {
        return ChannelList.getInstance().getSecondaryChannels();
    }

    public void refreshList() {

        // Builds a fresh adapter and layout manager on each call, so progress held by an earlier
        // adapter is not carried over.
        adapter = new DownloadAdapter(getActivity(), getDownloads());

        layoutManager = new LinearLayoutManager(getActivity());

        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

    }
}
