// Stand-in for the host framework's main Activity: only the members that app.battery calls.
package com.konylabs.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;
import com.konylabs.ffi.ActivityResultListener;
import com.konylabs.vm.Function;
import java.util.ArrayList;

public class KonyMain extends Activity {
    private static Context appContext;
    private static KonyMain live;
    private final SparseArray<ActivityResultListener> listeners = new SparseArray<>();

    // Message 7 runs the Function in obj with the data's key0, key1, ... as its arguments.
    private static final Handler.Callback RUN_CALLBACK = m -> {
        if (m.what != 7) return false;
        Bundle data = m.getData();
        ArrayList<Object> args = new ArrayList<>();
        while (data.containsKey("key" + args.size())) args.add(data.get("key" + args.size()));
        ((Function) m.obj).execute(args.toArray());
        return true;
    };

    public static Context getAppContext() {
        return appContext;
    }

    public static KonyMain getActivityContext() {
        return live;
    }

    public static Handler getLuaHandler() {
        return new Handler(Looper.getMainLooper(), RUN_CALLBACK);
    }

    public void registerActivityResultListener(int requestCode, ActivityResultListener listener) {
        listeners.put(requestCode, listener);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appContext = getApplicationContext();
        live = this;
    }

    @Override
    protected void onDestroy() {
        if (live == this) live = null;
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        ActivityResultListener listener = listeners.get(requestCode);
        if (listener != null) listener.onActivityResult(requestCode, resultCode, data);
    }
}
