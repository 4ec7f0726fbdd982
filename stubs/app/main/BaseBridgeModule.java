// Stand-in for the host SDK's BaseBridgeModule (its maker's, not served): a module that game scripts
// call by method name; emitEvent hands each event to the host's listener.
package app.main;

import android.app.Activity;
import android.content.Intent;

import com.bytedance.ttgame.sdk.module.bridge.IResultCallback;

import java.util.HashMap;

public abstract class BaseBridgeModule {

    /** The host's side of emitEvent. */
    public interface EventListener {
        void onEvent(String event, HashMap data);
    }

    private EventListener eventListener;

    public abstract String getName();

    public abstract void handleBridgeCall(String method, HashMap params, IResultCallback callback);

    public abstract boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data);

    public void setEventListener(EventListener eventListener) {
        this.eventListener = eventListener;
    }

    protected void emitEvent(String event, HashMap data) {
        if (eventListener != null) {
            eventListener.onEvent(event, data);
        }
    }
}
