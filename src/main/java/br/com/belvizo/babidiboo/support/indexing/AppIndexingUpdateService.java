/*
 * Enqueues an empty intent as work under job ID 999; onHandleWork receives it and does nothing, so
 * scheduling currently performs no indexing.
 */
package br.com.belvizo.babidiboo.support.indexing;

import android.content.Context;
import android.content.Intent;

import androidx.core.app.JobIntentService;

public class AppIndexingUpdateService extends JobIntentService {

    public static void schedule(Context context) {
        Intent intent = new Intent();
        // Work under the same job ID joins one queue, so repeated schedule calls feed the same
        // service.
        enqueueWork(context, AppIndexingUpdateService.class, 999, intent);
    }

    @Override
    protected void onHandleWork(Intent intent) {
    }
}
