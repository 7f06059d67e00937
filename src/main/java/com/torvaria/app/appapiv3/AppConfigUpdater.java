/*
 * Periodically refreshes the app-wide config from the GraphQL API. schedule starts one shared
 * static Timer; each tick posts to a Handler that runs a fresh AsyncTask, whose background step
 * enqueues the Apollo query. A response carrying data replaces the config through
 * TorvariaApplication.setAppConfig. pause cancels the timer and clears it, so a later schedule
 * call can start again.
 */
package com.torvaria.app.appapiv3;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import com.apollographql.apollo.ApolloCall;
import com.apollographql.apollo.api.Response;
import com.apollographql.apollo.exception.ApolloException;
import com.torvaria.app.TorvariaApplication;
import com.torvaria.app.appapiv3.generated.GetAppConfigQuery;
import com.torvaria.app.appapiv3.generated.type.AppEnvironment;

import java.util.Timer;
import java.util.TimerTask;

import org.jetbrains.annotations.NotNull;

public class AppConfigUpdater extends AsyncTask<Void, Void, Void> {
    private static final String TAG = AppConfigUpdater.class.getSimpleName();

    private final Context context;
    private static Timer timer;
    /**
     * Built once per task, always for the ANDROID environment.
     */
    private GetAppConfigQuery query = GetAppConfigQuery.builder().env(AppEnvironment.ANDROID).build();

    public static void schedule(@NotNull final Context context, final int intervalSecs) {
        // While a timer is running, further calls are ignored, including ones with a different
        // interval.
        if (timer != null) {
            return;
        }

        // The Handler binds to the calling thread's Looper, so schedule must be called from a
        // thread that has one, such as the main thread.
        final Handler handler = new Handler();
        timer = new Timer();

        // The timer fires on a background thread; the task itself is started on the handler's thread
        final TimerTask doAsynchronousTask = new TimerTask() {
            @Override
            public void run() {
                handler.post(() -> {
                    new AppConfigUpdater(context).execute();
                });
            }
        };
        // The first run starts immediately (delay 0), then repeats every intervalSecs × 1000 ms;
        // for example, 300 gives 300000 ms.
        timer.schedule(doAsynchronousTask, 0L, intervalSecs * 1000);
    }

    public static void pause() {
        if (timer == null) {
            return;
        }
        timer.cancel();
        timer = null;
    }

    public AppConfigUpdater(final Context context) {
        this.context = context;
    }

    @Override
    protected Void doInBackground(Void... params) {
        Log.d(TAG, "Refreshing com.torvaria.app.appapiv3.AppConfig");

        try {
            // enqueue returns at once, so doInBackground ends before the response, and the result
            // is applied only in the callback.
            ApiClient.getClient().query(query).enqueue(new ApolloCall.Callback<GetAppConfigQuery.Data>() {
                @Override
                public void onResponse(@NotNull Response<GetAppConfigQuery.Data> response) {
                    // A response without data leaves the current config in place.
                    if (response.data() != null) {
                        TorvariaApplication.setAppConfig(new AppConfig(response.data().getAppConfig()));
                    }
                }

                @Override
                public void onFailure(@NotNull ApolloException e) {
                    Log.e(TAG, "Server returned error updating com.torvaria.app.appapiv3.AppConfig", e);
                }
            });
        } catch (Throwable t) {
            Log.e(TAG, "Caught exception updating com.torvaria.app.appapiv3.AppConfig", t);
        }
        return null;
    }
}
