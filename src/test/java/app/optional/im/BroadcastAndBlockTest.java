/*
 * Checks, through the bridge as a logged-in user, broadcast sending and paged loading by a
 * conversation's short id, per-conversation user counts, profile lookup, block-list changes and
 * paging, and that a block by either side of a one-to-one conversation marks the send result.
 */
package app.optional.im;

import org.junit.Test;

import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;

public class BroadcastAndBlockTest extends BridgeTest {

    private Map text(String text) {
        return (Map) ok("constructTextMessage", "text", text).get("sendMessage");
    }

    private Map page(String shortId, long cursor, int limit) {
        return ok("loadNewBroadCastMessage", "conversationId", shortId, "inbox", inbox, "cursor", cursor, "limit", limit);
    }

    /**
     * Copies the page's fields into into so the caller can read hasMore and nextCursor, and
     * returns the user ids as longs.
     */
    private List<Long> blocked(long cursor, int limit, Map<String, Object> into) {
        Map page = ok("fetchBlockListUsersInInbox", "inbox", inbox, "cursor", cursor, "limit", limit);
        into.putAll(page);
        return ((List<Map>) page.get("blackListUsers")).stream().map(u -> ((Number) u.get("userID")).longValue()).toList();
    }

    /**
     * Returns modifiedUsers, which holds only users whose state changed: blocking Bob twice gives
     * [] the second time.
     */
    private Object modify(boolean toBlockList, Long... uids) {
        return ok("modifyUsersBlockList", "inbox", inbox, "arrUserID", List.of(uids), "toBlockList", toBlockList)
                .get("modifiedUsers");
    }

    @Test
    public void broadcastByShortIdLoadsBackInPagesAndCountsUsers() {
        login("token-alice");
        String group = create(2, BOB, CAROL);
        // The broadcast calls address the group by its short id as a string, not by its
        // conversation id.
        String shortId = String.valueOf(conversation(group).get("shortID"));
        ok("broadCastSendMessage", "conversationId", shortId, "message", text("one"), "inbox", inbox);
        ok("broadCastSendMessage", "conversationId", shortId, "message", text("two"), "inbox", inbox);

        // With two messages, limit 1 from cursor 0 gives "one"; resuming at nextCursor gives
        // "two"; past the end the list is empty and the cursor stays put.
        Map first = page(shortId, 0, 1);
        List<Map> messages = (List<Map>) first.get("messagesArray");
        assertEquals(1, messages.size());
        assertEquals("one", ((Map) messages.get(0).get("content")).get("text"));
        Map second = page(shortId, (Long) first.get("nextCursor"), 5);
        assertEquals("two", ((Map) ((List<Map>) second.get("messagesArray")).get(0).get("content")).get("text"));
        Map third = page(shortId, (Long) second.get("nextCursor"), 5);
        assertEquals(List.of(), third.get("messagesArray"));
        assertEquals(second.get("nextCursor"), third.get("nextCursor"));

        // Conversations are passed as a JSON string; the group of three counts 3, and an unknown
        // short id with no type counts 0 rather than failing the call.
        List<Map> counts = (List<Map>) ok("broadCastUserCounter", "inbox", inbox, "conversationsArray",
                "[{\"conversationType\":2,\"conversationShortId\":" + shortId + "},{\"conversationShortId\":999999}]")
                .get("infosArray");
        assertEquals(List.of(3L, 0L), counts.stream().map(c -> c.get("counter")).toList());
        // A short id that names no conversation is refused with NOT_FOUND by both send and load.
        assertEquals(NOT_FOUND, code(failed("broadCastSendMessage", "conversationId", "999999", "message", text("x"), "inbox", inbox)));
        assertEquals(NOT_FOUND, code(failed("loadNewBroadCastMessage", "conversationId", "999999", "inbox", inbox)));
    }

    @Test
    public void profileComesFromTheAccountTableAndUnknownUidIsRefused() {
        login("token-alice");
        Map profile = (Map) ok("fetchUserInfoInInbox", "inbox", inbox, "userID", BOB).get("profile");

        assertEquals("Bob", profile.get("userNickName"));
        // The detail extra info comes back as the raw JSON string, not parsed.
        assertEquals("{\"guild\":\"South\"}", profile.get("detailExtInfo"));
        assertEquals(NOT_FOUND, code(failed("fetchUserInfoInInbox", "inbox", inbox, "userID", 4242)));
    }

    @Test
    public void blockListKeepsOrderPagesAndUnblocks() {
        login("token-alice");
        assertEquals(List.of(BOB, CAROL), modify(true, BOB, CAROL));
        assertEquals(List.of(), modify(true, BOB));
        assertEquals(true, ok("fetchUserBlockStatusInInbox", "inbox", inbox, "userID", BOB).get("isInBlackList"));

        Map<String, Object> page = new java.util.HashMap<>();
        // With limit 1 the list pages in blocking order: Bob with hasMore true, then Carol with
        // hasMore false.
        assertEquals(List.of(BOB), blocked(0, 1, page));
        assertEquals(true, page.get("hasMore"));
        assertEquals(List.of(CAROL), blocked((Long) page.get("nextCursor"), 1, page));
        assertEquals(false, page.get("hasMore"));

        assertEquals(List.of(BOB), modify(false, BOB));
        assertEquals(false, ok("fetchUserBlockStatusInInbox", "inbox", inbox, "userID", BOB).get("isInBlackList"));
        // After logout the block list can no longer be changed.
        ok("logoutIM");
        assertEquals(NOT_LOGGED_IN, code(failed("modifyUsersBlockList", "inbox", inbox, "arrUserID", List.of(BOB), "toBlockList", true)));
    }

    @Test
    public void oneToOneSendFailsWhenEitherSideBlocked() {
        login("token-alice");
        String cid = create(1, BOB);
        modify(true, BOB);
        // The send call itself still succeeds; the block shows only in the onSendMessage event's
        // ret, as blockListStatus 1 and checkCode -1.
        sendText(cid, "hi");
        Map ret = (Map) events("onSendMessage").get(0).get("ret");
        assertEquals(1L, ret.get("blockListStatus"));
        assertEquals(-1L, ret.get("checkCode"));

        // Alice unblocks Bob first so that the next send tests only Bob's block of Alice.
        modify(false, BOB);
        ok("logoutIM");
        login("token-bob");
        modify(true, ALICE);
        sendText(cid, "hey");
        assertEquals(1L, ((Map) events("onSendMessage").get(0).get("ret")).get("blockListStatus"));
        modify(false, ALICE);
        // With neither side blocking, resultCode is 0.
        sendText(cid, "ok");
        assertEquals(0L, ((Map) events("onSendMessage").get(0).get("ret")).get("resultCode"));
    }
}
