/*
 * Builds the Cast framework options the app starts with: a media notification with three actions
 * that opens MainActivity when tapped, wrapped in media options, and the receiver application id
 * held in CUSTOM_MEDIA_RECEIVER_APPLICATION_ID. The framework reads these through the
 * OptionsProvider interface, and no additional session providers are supplied.
 */
package br.com.belvizo.babidiboo.support.cast;

import android.content.Context;

import br.com.belvizo.babidiboo.activities.MainActivity;

import com.google.android.gms.cast.framework.CastOptions;
import com.google.android.gms.cast.framework.OptionsProvider;
import com.google.android.gms.cast.framework.SessionProvider;
import com.google.android.gms.cast.framework.media.CastMediaOptions;
import com.google.android.gms.cast.framework.media.NotificationOptions;

import java.util.ArrayList;
import java.util.List;

public class CastOptionsProvider implements OptionsProvider {
    public static final String CUSTOM_MEDIA_RECEIVER_APPLICATION_ID = "YOUR_RECEIVER_APP_ID";
    public static final String CUSTOM_NAMESPACE = "urn:x-cast:custom_namespace";

    @Override
    public CastOptions getCastOptions(Context context) {
        NotificationOptions.Builder notificationOptions = new NotificationOptions.Builder();
        List<String> buttonActions = new ArrayList<>();
        buttonActions.add("com.google.android.gms.cast.framework.action.SKIP_NEXT");
        buttonActions.add("com.google.android.gms.cast.framework.action.TOGGLE_PLAYBACK");
        buttonActions.add("com.google.android.gms.cast.framework.action.STOP_CASTING");
        // These are indices into buttonActions that pick the actions shown in the compact
        // notification. Here 1 is toggle playback and 2 is stop casting, so skip next appears only
        // in the expanded view.
        int[] compatButtonActionsIndices = new int[]
                {1, 2};
        notificationOptions.setActions(buttonActions, compatButtonActionsIndices);
        // The activity is named by class name so that the framework itself can start it when the
        // notification is tapped.
        notificationOptions.setTargetActivityClassName(MainActivity.class.getName());

        NotificationOptions mediaOptions
                = notificationOptions.build();

        CastMediaOptions.Builder mediaBuilder
                = new CastMediaOptions.Builder();
        mediaBuilder.setNotificationOptions(mediaOptions);
        CastMediaOptions options = mediaBuilder.build();

        CastOptions.Builder builder =
                new CastOptions.Builder();
        builder.setReceiverApplicationId(CUSTOM_MEDIA_RECEIVER_APPLICATION_ID);
        builder.setCastMediaOptions(options);
        return builder.build();
    }

    @Override
    public List<SessionProvider> getAdditionalSessionProviders(Context context) {
        return null;
    }
}
