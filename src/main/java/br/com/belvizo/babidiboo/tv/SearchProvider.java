/*
 * Answers search suggestion queries by listing the videos of each channel whose name contains the
 * query text. query matches selectionArgs[0] case-insensitively against the channels from
 * ChannelList's getOtherChannels. It adds one row per video of each matching channel, holding the
 * video name, the channel name, a thumbnail link built from the video asset and an ID of the form
 * channelId_videoId. Inserts, updates, deletes and MIME types are not supported: those methods
 * return null or 0.
 */
package br.com.belvizo.babidiboo.tv;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import br.com.belvizo.babidiboo.model.Channel;
import br.com.belvizo.babidiboo.model.ChannelList;
import br.com.belvizo.babidiboo.model.Video;

import java.net.URI;
import java.util.ArrayList;

public class SearchProvider extends ContentProvider {

    /**
     * Reassigned on every query call.
     */
    ArrayList<Channel> results;

    @Override
    public Cursor query(final Uri uri, String[] columns, final String selection, final String[] selectionArgs, String sortOrder) {

        results = ChannelList.getInstance().getOtherChannels();

        // Logging runs before the try, so a null selection or selectionArgs makes query throw
        // instead of returning null.
        Log.i("PROVIDER", selection);
        Log.i("PROVIDER2", selectionArgs[0]);

        try {
            // Columns follow the SearchManager suggestion schema; SUGGEST_COLUMN_DURATION is
            // declared but never filled, so it stays null in every row.
            MatrixCursor matrixCursor =
                    new MatrixCursor(new String[]{
                            SearchManager.SUGGEST_COLUMN_TEXT_1,
                            SearchManager.SUGGEST_COLUMN_TEXT_2,
                            SearchManager.SUGGEST_COLUMN_RESULT_CARD_IMAGE,
                            SearchManager.SUGGEST_COLUMN_CONTENT_TYPE,
                            SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID,
                            SearchManager.SUGGEST_COLUMN_PRODUCTION_YEAR,
                            SearchManager.SUGGEST_COLUMN_DURATION
                    });

            for (Channel c: results) {
                // For example, the query "fun" matches a channel named "Fun Songs", and all of
                // that channel's videos are listed.
                if (selectionArgs[0] != null && c.getName().toLowerCase().contains(selectionArgs[0].toLowerCase())) {
                    for (Video v: c.getVideos()) {
                        String imgUrl = String.format("https://thumbs-cdn.example/thumbs/%s/thumb.png",v.getAsset());

                        matrixCursor.newRow()
                                .add(SearchManager.SUGGEST_COLUMN_TEXT_1, v.getName())
                                .add(SearchManager.SUGGEST_COLUMN_TEXT_2, c.getName())
                                .add(SearchManager.SUGGEST_COLUMN_RESULT_CARD_IMAGE, URI.create(imgUrl))
                                .add(SearchManager.SUGGEST_COLUMN_CONTENT_TYPE, "application/octet-stream")
                                .add(SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID, c.getId() + "_" + v.getId())
                                .add(SearchManager.SUGGEST_COLUMN_PRODUCTION_YEAR, "2018");
                    }
                }
            }

            return matrixCursor;
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure while building rows yields null instead of a partial cursor.
            return null;
        }

    }

    @Nullable
    @Override
    public String getType(@NonNull Uri uri) {
        return null;
    }

    @Override
    public boolean onCreate() {
        // Returning false reports that the provider did not load successfully.
        return false;
    }


    @Nullable
    @Override
    public Uri insert(@NonNull Uri uri, @Nullable ContentValues values) {
        return null;
    }

    @Override
    public int delete(@NonNull Uri uri, @Nullable String selection, @Nullable String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(@NonNull Uri uri, @Nullable ContentValues values, @Nullable String selection, @Nullable String[] selectionArgs) {
        return 0;
    }
}
