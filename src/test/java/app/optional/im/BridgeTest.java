/*
 * Shared base for the bridge tests: each test gets a fresh host and inbox number, configures the
 * module, then drives it by method name and parameter map through the host. Helpers assert that
 * replies succeeded or failed, drain captured events by name, and wrap common steps such as login,
 * conversation creation and sending text.
 */
package app.optional.im;

import com.bytedance.ttgame.framework.module.spi.ModuleManager;
import com.bytedance.ttgame.module.im.IMService;
import com.bytedance.ttgame.module.im.api.IIMService;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * Drives the module as the example host does: Lifecycle.onInit, then IMBridgeModule.handleBridgeCall.
 * The service lives for the process, so each test works in an inbox of its own.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class BridgeTest {
    static final long ALICE = 1001, BOB = 1002, CAROL = 1003;
    /**
     * The counter is static so it keeps counting while JUnit creates a new instance per test; the
     * first test gets inbox 101, the next 102.
     */
    private static final AtomicInteger inboxes = new AtomicInteger(100);

    IMBridgeHost.Host host;
    /** This test's own inbox. */
    int inbox;

    @Before
    public void startHost() {
        host = new IMBridgeHost.Host(null);
        inbox = inboxes.incrementAndGet();
        // Every test starts with the module configured from an empty config map; if configIM
        // fails, the test fails here.
        ok("configIM", "config", p());
    }

    static IIMService service() {
        return (IIMService) ModuleManager.INSTANCE.getService(IIMService.class);
    }

    /**
     * Builds a map from alternating keys and values, e.g. p("a", 1, "b", 2) gives {a=1, b=2}; an
     * odd count throws ArrayIndexOutOfBoundsException and a non-String key throws
     * ClassCastException.
     */
    static HashMap<String, Object> p(Object... keysAndValues) {
        HashMap<String, Object> map = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    IMBridgeHost.Reply call(String method, Object... keysAndValues) {
        IMBridgeHost.Reply reply = host.call(method, p(keysAndValues));
        assertNotNull("no reply to " + method, reply);
        return reply;
    }

    /**
     * Asserts that the reply succeeded and returns its data; failed below is the mirror, for calls
     * expected to be refused.
     */
    HashMap ok(String method, Object... keysAndValues) {
        IMBridgeHost.Reply reply = call(method, keysAndValues);
        assertTrue(method + " failed: " + reply.data, reply.success);
        return reply.data;
    }

    HashMap failed(String method, Object... keysAndValues) {
        IMBridgeHost.Reply reply = call(method, keysAndValues);
        assertTrue(method + " succeeded: " + reply.data, !reply.success);
        return reply.data;
    }

    /** The data of each event of that name so far, and forgets them. */
    List<HashMap> events(String name) {
        List<HashMap> found = new ArrayList<>();
        // The predicate has a side effect: && adds only matching events to found, and since add
        // returns true those events are removed, so each event is returned once, in iteration
        // order.
        host.events.removeIf(e -> name.equals(e[0]) && found.add((HashMap) e[1]));
        return found;
    }

    void login(String token) {
        // userID is always 1; which account is in use follows the token, as the tests switch users
        // by token alone.
        ok("loginIM", "userID", 1, "token", token);
    }

    static String token(long uid) {
        // Any uid other than ALICE or BOB yields Carol's token.
        return uid == ALICE ? "token-alice" : uid == BOB ? "token-bob" : "token-carol";
    }

    /** Creates a conversation of this test's inbox as the logged-in user and answers its id. */
    String create(int type, Long... others) {
        return (String) ok("createConversationWithOtherParticipants", "otherParticipants", Arrays.asList(others),
                "type", type, "inbox", inbox).get("conversationIdentifier");
    }

    Map conversation(String id) {
        return (Map) ok("getConversationWithID", "conversationId", id).get("conversation");
    }

    String sendText(String conversationId, String text) {
        // Two steps: constructTextMessage builds the message map, which sendMessage then takes
        // back and answers with the new message id.
        Map message = (Map) ok("constructTextMessage", "text", text).get("sendMessage");
        return (String) ok("sendMessage", "conversationId", conversationId, "message", message).get("messageId");
    }

    static int code(Map data) {
        // Casts through Number because the code may come back as an Integer or a Long.
        return ((Number) data.get("code")).intValue();
    }

    static final int NOT_LOGGED_IN = IMService.CODE_NOT_LOGGED_IN, NOT_FOUND = IMService.CODE_NOT_FOUND,
            NO_PERMISSION = IMService.CODE_NO_PERMISSION, NOT_CONNECTED = IMService.CODE_NOT_CONNECTED;
}
