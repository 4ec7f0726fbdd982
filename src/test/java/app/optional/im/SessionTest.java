/*
 * Checks the session side of the IM module: login with a token from the account table, logout,
 * token refresh, the IMBehavior callbacks and setting config by key. Besides bridge calls and
 * emitted events, the tests read the service through service() for state that the replies do not
 * show, such as the current uid.
 */
package app.optional.im;

import com.bytedance.ttgame.module.im.api.listener.IMBehavior;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class SessionTest extends BridgeTest {

    @Test
    public void loginReachesTheServiceStartedByLifecycleAndReportsInit() {
        ok("initConversationDataSourceWithInboxes", "inboxes", List.of((long) inbox));
        login("token-alice");

        // After login the service reports Alice's uid and app ID 1. The login event carries code
        // 0, an inbox init event names the test's inbox, and init ends exactly once.
        assertEquals(ALICE, service().getCurrentUid());
        assertEquals(1, service().getAppId());
        assertEquals(0, code(events("onloginIM").get(0)));
        assertTrue(events("onInboxInitMessageEnd").stream().anyMatch(e -> e.get("inbox").equals(inbox)));
        assertEquals(1, events("onInitMessageEnd").size());
    }

    @Test
    public void loginWithUnknownTokenFailsWithoutSession() {
        login("token-nobody");

        // A token that is not in the account table fails the login with code 6: init never ends
        // and the current uid stays 0.
        assertEquals(6, code(events("onloginIM").get(0)));
        assertTrue(events("onInitMessageEnd").isEmpty());
        assertEquals(0, service().getCurrentUid());
    }

    @Test
    public void logoutEndsSessionSoSessionCallsFail() {
        login("token-alice");
        ok("logoutIM");

        assertEquals(NOT_LOGGED_IN, code(failed("createConversationWithOtherParticipants",
                "otherParticipants", List.of(BOB), "type", 1, "inbox", inbox)));
        assertEquals(0, service().getCurrentUid());
    }

    @Test
    public void refreshWithAnotherUsersTokenExpiresUntilLogoutRemovesListener() {
        login("token-alice");
        ok("refreshIMToken", "token", "token-alice");
        assertTrue(events("onIMTokenExpired").isEmpty());

        // Refreshing with the user's own token raises no expiry, but refreshing with Bob's token
        // while Alice is logged in raises one.
        ok("refreshIMToken", "token", "token-bob");
        assertEquals(1, events("onIMTokenExpired").size());

        ok("logoutIM");
        // After logout the same refresh raises no expiry.
        ok("refreshIMToken", "token", "token-bob");
        assertTrue(events("onIMTokenExpired").isEmpty());
    }

    @Test
    public void behaviorHearsLoginAndInitAndGivesSecUid() {
        List<String> heard = new ArrayList<>();
        // The behavior is set before login so it hears the whole sequence: the login result first,
        // an inbox init, and init end last.
        service().setIMBehavior(new IMBehavior() {
            @Override
            public void onLogin(boolean isSuccess, long status) {
                heard.add("login " + isSuccess);
            }

            @Override
            public void onInboxInitEnd(int success) {
                heard.add("inbox");
            }

            @Override
            public void onInitEnd() {
                heard.add("init");
            }

            @Override
            public String getSecUid() {
                return "sec-alice";
            }
        });
        try {
            login("token-alice");
            assertEquals("login true", heard.get(0));
            assertTrue(heard.contains("inbox"));
            assertEquals("init", heard.get(heard.size() - 1));

            String cid = create(1, BOB);
            ok("userWillEnterCurrentConversation", "conversationId", cid);
            String id = sendText(cid, "hi");
            // The value from getSecUid becomes the sender's sec uid on the message Alice sends.
            assertEquals("sec-alice", service().getLoadMessage(cid, id).secSender);
        } finally {
            // The behavior is cleared in finally, even when an assertion fails, so it does not
            // stay on the service after this test.
            service().setIMBehavior(null);
        }
    }

    @Test
    public void keyedConfigSetsNamedFieldAndIgnoresUnknownKey() {
        login("token-alice");
        String cid = create(1, BOB);
        ok("userWillEnterCurrentConversation", "conversationId", cid);
        for (int i = 0; i < 4; i++) {
            sendText(cid, "m" + i);
        }
        // The page size is set by key name from a string. An unknown key is passed over without
        // failing.
        service().setConfig("messageCountPerPage", "3", true);
        service().setConfig("noSuchKey", "1", true);
        ok("userWillEnterCurrentConversation", "conversationId", cid);

        // Entering again loads one page of 3 of the 4 messages, newest first: m3 is at index 0 and
        // there is nothing at index 3.
        assertEquals(3, ok("numberOfMessages", "conversationId", cid).get("count"));
        Map last = (Map) ok("messageAtIndex", "conversationId", cid, "index", 0).get("message");
        assertEquals("m3", ((Map) last.get("content")).get("text"));
        assertNull(ok("messageAtIndex", "conversationId", cid, "index", 3).get("message"));
    }
}
