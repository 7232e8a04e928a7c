/*
 * Runs the splash screen: it sets up app-wide services and then hands off to BaseActivity.
 * onCreate stores the instance in the static self and runs a network check. It seeds cookies and
 * gives the image loader the same values as a Cookie header. It starts push registration and the
 * tracking SDKs, and schedules turnSplash after two seconds. On first launch turnSplash sends a
 * one-off API call and records hasLaunched. startActivity then waits three more seconds before
 * launching BaseActivity. Every resume clears notifications and syncs the user.
 */
package com.belvalix.digistamp;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.loopj.android.http.PersistentCookieStore;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.belvalix.digistamp.model.CustomImageDownloader;
import com.belvalix.digistamp.model.DataModel;
import com.belvalix.digistamp.model.NetworkModel;
import com.belvalix.digistamp.model.UserModel;
import com.tapjoy.Tapjoy;

import it.partytrack.sdk.Track;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.client.CookieStore;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends Activity {
    /**
     * Set in onCreate and read by other classes as a Context; Page, for example, builds Views and
     * reads strings through it.
     */
    public static MainActivity self;
    private Context context;
    private GoogleCloudMessaging gcm;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.splash);

        /**
         * Set self to this instance
         */
        self = this;

        this.context = this.getApplicationContext();

        /**
         * Set up the Network observer
         */
        NetworkReachability nReach = new NetworkReachability();
        // Calls the receiver's handler directly with a null Intent instead of registering it, so
        // the check runs once here.
        nReach.onReceive(this, null);

        this.setCookie();

        this.setImageLoader();

        this.setGcm();
        this.setPartyTrack();
        final MainActivity splash = this;
        /**
         * Post a delay which lasts for two seconds.
         */
        Handler handler = new Handler();
        // Together with the 3000 ms wait in startActivity, a repeat launch shows the splash for at
        // least 5 seconds. A first launch adds the network round trip.
        handler.postDelayed(new Runnable(){
            @Override
            public void run(){
                splash.turnSplash();

            }
        }, 2000);
    }
    protected void clearPush(){
        // Cancels every notification posted by this app each time the activity resumes.
        NotificationManager notification = (NotificationManager)this.getSystemService(Context.NOTIFICATION_SERVICE);
        notification.cancelAll();
    }
    @Override
    protected void onResume(){
        super.onResume();

        this.clearPush();
        UserModel user = UserModel.sharedInstance();
        // The sync result is ignored; the callback is empty.
        user.userSync(new UserModel.callbackUser() {
            @Override
            public void run(Integer status) {
            }
        });
    }
    protected void setGcm(){
        this.gcm = GoogleCloudMessaging.getInstance(this);
        this.registerInBackground();
    }
    protected void setPartyTrack(){
        Track.start(this.getApplicationContext(), 0, "YOUR_PARTYTRACK_APP_KEY");
        Tapjoy.connect(this.getApplicationContext(), "YOUR_TAPJOY_SDK_KEY");
    }
    /**
     * GoogleCloudMessaging.register blocks, so it runs on a background thread. The token goes into
     * the shared user, and then the user is synced. On IOException both the token and the sync are
     * skipped. The empty returned string and the no-op onPostExecute carry nothing.
     */
    private void registerInBackground() {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                try {
                    UserModel user = UserModel.sharedInstance();
                    // Falls back to the application context if setGcm has not filled the field.
                    if (gcm == null) {
                        gcm = GoogleCloudMessaging.getInstance(context);
                    }
                    user.token = gcm.register(self.getString(R.string.projectID));
                    user.userSync(new UserModel.callbackUser() {
                        @Override
                        public void run(Integer status) {
                        }
                    });
                } catch (IOException ex) {

                }

                return "";
            }

            @Override
            protected void onPostExecute(String msg) {

            }
        }.execute(null, null, null);
    }
    /**
     * The persisted store is cleared first, so only the three cookies below remain. Each is scoped
     * to networkTestDomain with path "/".
     */
    protected void setCookie(){
        PersistentCookieStore cookieStore = new PersistentCookieStore(this);
        cookieStore.clear();
        this.setCookieAsync(cookieStore, "app", this.getString(R.string.userApp));
        this.setCookieAsync(cookieStore, "type", this.getString(R.string.osType));
        this.setCookieAsync(cookieStore, "user", UserModel.sharedInstance().ID);
    }
    protected void setImageLoader(){
        Map<String,String> headers = new HashMap<String,String>();
        // Builds "app=...; type=...; user=..." from the same three values as setCookie. It is
        // passed to the custom downloader as extra data on every display.
        headers.put("Cookie", "app="+this.getString(R.string.userApp)+"; type="+this.getString(R.string.osType)+"; user="+UserModel.sharedInstance().ID);
        // Images are downsampled by an integer factor and cached in memory.
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                .cacheInMemory(true)
                .extraForDownloader(headers)
                .build();
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)
                .defaultDisplayImageOptions(options)
                .imageDownloader(new CustomImageDownloader(this))
                .build();
        ImageLoader.getInstance().init(config);
    }
    /**
     * Adds the cookie to the given store right away. Nothing here runs asynchronously.
     */
    public void setCookieAsync(CookieStore storage, String key, String value) {
        final BasicClientCookie cookie = new BasicClientCookie(key, value);
        cookie.setPath("/");
        cookie.setDomain(this.getString(R.string.networkTestDomain));

        storage.addCookie(cookie);
    }

    protected void turnSplash(){

        SharedPreferences settings = this.getSharedPreferences("preference", Context.MODE_PRIVATE);
        // A missing key reads as "", so any value other than "1" counts as not yet launched.
        String hasLaunched = settings.getString("hasLaunched", "");

        if(hasLaunched.equals("1") == false) {
            final MainActivity activity = this;
            // The callback writes the flag without checking status. Whenever the callback runs,
            // later launches skip this request.
            NetworkModel.makeRequest(DataModel.apiLink("user/1/uninstall"), null, new NetworkModel.callbackNetworkQueue() {
                @Override
                public void run(Integer status, JSONArray results, JSONObject result) {
                    SharedPreferences settings = getSharedPreferences("preference", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = settings.edit();
                    editor.putString("hasLaunched", "1");
                    editor.apply();
                    activity.startActivity();
                }
            });
        }else{
            this.startActivity();
        }

    }

    /**
     * Waits 3000 ms, then starts BaseActivity with self as context. finish removes the splash from
     * the back stack.
     */
    protected void startActivity() {
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Load the base activity
                Intent intent = new Intent();
                intent.setClass(self, BaseActivity.class);
                startActivity(intent);
                finish();
            }
        }, 3000);
    }
}
