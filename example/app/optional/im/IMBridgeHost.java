/*
 * Runs the IM bridge end to end inside a Robolectric test. A Host starts the module once, then
 * sends each call to the bridge and pumps the main looper until a reply arrives. Replies and
 * events are printed as they are delivered, so the output order follows the order in which the
 * module's posted callbacks run. The calls file is read whole, and every non-blank line is parsed
 * as one JSON call object.
 */
package app.optional.im;

import android.app.Application;
import android.os.Looper;

import com.bytedance.ttgame.module.im.Lifecycle;
import com.bytedance.ttgame.sdk.module.bridge.IResultCallback;
import com.bytedance.ttgame.sdk.module.core.internal.SdkCoreData;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.ToNumberPolicy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import game.main.ModuleContext;

import static org.robolectric.Shadows.shadowOf;

/**
 * The example host: does the host SDK's part for the IM module under Robolectric. It puts the
 * application context into SdkCoreData, starts the module through Lifecycle.onInit, and sends each
 * line of the calls file (-Dcalls, one {"method": ..., "params": {...}} a line) to
 * IMBridgeModule.handleBridgeCall, printing `reply <method> success|failed <map>` and
 * `event <name> <map>` lines in the order they happen.
 */
@RunWith(RobolectricTestRunner.class)
public class IMBridgeHost {
    /**
     * Nulls are written out, so a null field still shows in printed maps. Whole numbers read from
     * the calls file become Long rather than Double, so params such as ids reach the bridge as
     * Long.
     */
    static final Gson gson = new GsonBuilder().serializeNulls()
            .setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create();

    /** One reply of a bridge call. */
    public static class Reply {
        public final boolean success;
        /**
         * The map the module handed to onSuccess or onFailed, printed as it is.
         */
        public final HashMap data;

        Reply(boolean success, HashMap data) {
            this.success = success;
            this.data = data;
        }
    }

    /** The host's side of one started module: its bridge, its replies and events. */
    public static class Host {
        final IMBridgeModule bridge = new IMBridgeModule();
        /** Every event so far, as {name, data}. */
        public final List<Object[]> events = new ArrayList<>();
        private final PrintStream out;

        public Host(PrintStream out) {
            this.out = out;
            Application app = RuntimeEnvironment.getApplication();
            SdkCoreData.getInstance().setAppContext(app);
            new Lifecycle().onInit(new ModuleContext(app, new HashMap<>()));
            // Every event is kept and printed at once, in the order the module fires them on the
            // main looper.
            bridge.setEventListener((name, data) -> {
                events.add(new Object[]{name, data});
                print("event " + name + " " + gson.toJson(data));
            });
        }

        /** Calls method, idling the main looper until the reply has come or a few seconds have passed. */
        public Reply call(String method, Map<String, ?> params) {
            // A one-slot array lets the anonymous callback set the result. Only the first reply is
            // kept, though later replies still print.
            Reply[] reply = new Reply[1];
            // The params are copied into a fresh HashMap, so the module may change them without
            // touching the caller's map; null becomes an empty map.
            bridge.handleBridgeCall(method, params == null ? new HashMap() : new HashMap(params), new IResultCallback() {
                @Override
                public void onSuccess(HashMap data) {
                    answer(new Reply(true, data));
                }

                @Override
                public void onFailed(HashMap error) {
                    answer(new Reply(false, error));
                }

                private void answer(Reply r) {
                    if (reply[0] == null) {
                        reply[0] = r;
                    }
                    print("reply " + method + " " + (r.success ? "success " : "failed ") + gson.toJson(r.data));
                }
            });
            // Waits up to 5000 ms. Each pass runs what is posted to the main looper, and yields
            // while no reply has come so that other threads can post theirs.
            long deadline = System.currentTimeMillis() + 5000;
            do {
                shadowOf(Looper.getMainLooper()).idle();
                if (reply[0] == null) {
                    Thread.yield();
                }
            } while (reply[0] == null && System.currentTimeMillis() < deadline);
            // One more idle after the reply runs callbacks queued behind it, such as events, so
            // they print before the next call's lines.
            shadowOf(Looper.getMainLooper()).idle();
            // Null when no reply came within the wait.
            return reply[0];
        }

        private void print(String line) {
            if (out != null) {
                out.println(line);
            }
        }
    }

    @Test
    public void run() throws Exception {
        Host host = new Host(System.out);
        // Without -Dcalls the path example/calls.jsonl is read, relative to the working directory.
        String calls = System.getProperty("calls", "example/calls.jsonl");
        for (String line : Files.readAllLines(Paths.get(calls), StandardCharsets.UTF_8)) {
            if (line.trim().isEmpty()) {
                continue;
            }
            JsonObject call = gson.fromJson(line, JsonObject.class);
            // A line without params gets an empty map; numbers in params come back as Long or
            // Double from this Gson.
            Map params = call.has("params") ? gson.fromJson(call.get("params"), Map.class) : new HashMap();
            // A call that never replied prints "reply <method> none", so every call leaves at
            // least one line of output.
            if (host.call(call.get("method").getAsString(), params) == null) {
                System.out.println("reply " + call.get("method").getAsString() + " none");
            }
        }
    }
}
