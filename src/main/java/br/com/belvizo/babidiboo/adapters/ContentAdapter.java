/*
 * RecyclerView adapter for the upcoming items of a queue: it drops the first entry of the list it
 * is given and shows the rest as thumbnails. Game items use a bundled drawable named by their
 * asset. Other items load a remote thumbnail with Picasso and show a play overlay once the image
 * loads. A tap hands the item and its index in the original list to MainActivity or TV2Activity.
 * The clickLocked flag lets only the first tap through.
 */
package br.com.belvizo.babidiboo.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import br.com.belvizo.babidiboo.R;
import br.com.belvizo.babidiboo.ZUApplication;
import br.com.belvizo.babidiboo.activities.MainActivity;
import br.com.belvizo.babidiboo.model.Video;
import br.com.belvizo.babidiboo.tv.TV2Activity;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.util.ArrayList;

public class ContentAdapter extends RecyclerView.Adapter<ContentAdapter.ContentViewHolder> {

    /**
     * Set on the first tap and never cleared in this class; being package-private, other code in
     * the package can reset it.
     */
    boolean clickLocked = false;
    private ArrayList<Video> contents;
    private Context context;

    public ContentAdapter(Context context, ArrayList<Video> contents) {
        this.context = context;

        ArrayList<Video> queueArray = new ArrayList<>();
        queueArray.addAll(contents);
        // The copy leaves the caller's list untouched. remove(0) drops its first entry, and an
        // empty input list throws IndexOutOfBoundsException here.
        queueArray.remove(0);

        this.contents = queueArray;
    }

    @Override
    public ContentViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater
                .from(context)
                .inflate(R.layout.item_content, parent, false);
        return new ContentViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final ContentViewHolder holder, int position) {
        // Holders are recycled, so the overlay is reset on every bind; for remote thumbnails it
        // only comes back in onSuccess.
        holder.playIcon.setVisibility(View.GONE);
        if (contents.get(position).getType().equals("game")) {
            int imageId = context.getResources().getIdentifier(contents.get(position).getAsset(),
                    "drawable", ZUApplication.getAppContext().getPackageName());
            holder.thumb.setImageResource(imageId);
        } else {
            // The asset fills the single %s; for example, asset abc gives the path segment
            // thumbs/abc/thumb.png.
            String url = String.format("https://media-cdn.example/thumbs/%s/thumb.png", contents.get(position).getAsset());
            RequestCreator r = Picasso.with(context).load(url);
            r.placeholder(R.drawable.th_placeholder);
            r.into(holder.thumb, new Callback() {
                @Override
                public void onSuccess() {
                    // The play overlay marks only video thumbnails that actually loaded; game
                    // items never get it.
                    holder.playIcon.setVisibility(View.VISIBLE);
                }

                @Override
                public void onError() {
                    // Do nothing, invisible by default
                }
            });
        }

        // Every item gets the start margin, and the last one also gets an end margin. New
        // LayoutParams are built on each bind so that a recycled former last item loses its end
        // margin.
        if (position == contents.size() - 1) {
            // Last item
            RecyclerView.LayoutParams layoutParams = new RecyclerView.LayoutParams(holder.itemView.getLayoutParams());
            // getDimension returns pixels as a float; the int cast truncates them.
            layoutParams.setMargins((int) context.getResources().getDimension(R.dimen.contentStartMargin), 0, (int) context.getResources().getDimension(R.dimen.contentLastMargin), 0);
            holder.itemView.setLayoutParams(layoutParams);
        } else {
            RecyclerView.LayoutParams layoutParams = new RecyclerView.LayoutParams(holder.itemView.getLayoutParams());
            layoutParams.setMargins((int) context.getResources().getDimension(R.dimen.contentStartMargin), 0, 0, 0);
            holder.itemView.setLayoutParams(layoutParams);
        }
    }

    @Override
    public int getItemCount() {
        return contents.size();
    }

    public class ContentViewHolder extends RecyclerView.ViewHolder {
        ImageView thumb;
        ImageView playIcon;

        public ContentViewHolder(View itemView) {
            super(itemView);

            thumb = itemView.findViewById(R.id.contentThumb);
            playIcon = itemView.findViewById(R.id.foregroundPlay);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!clickLocked) {
                        clickLocked = true;
                        // Adding 1 converts back to the index in the caller's list, since entry 0
                        // was removed in the constructor; the first shown item, position 0, is
                        // passed as 1.
                        if (context instanceof MainActivity) {
                            ((MainActivity) context).playQueueItem(contents.get(getAdapterPosition()), getAdapterPosition()+1);
                        } else if (context instanceof TV2Activity) {
                            ((TV2Activity) context).playContent(contents.get(getAdapterPosition()), getAdapterPosition()+1);
                        }
                    }
                }
            });
        }
    }
}
