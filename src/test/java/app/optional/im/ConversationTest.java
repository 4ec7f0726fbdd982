/*
 * Checks the conversation calls of the IM bridge. Each test logs in as a user from the account
 * table and calls bridge methods by name, with key and value pairs, through ok or failed. It then
 * asserts on the reply maps and on the events the bridge emitted. create takes the type first: 1
 * for a chat with one other user, 2 for the groups here. source opens the data source that the
 * list calls take, and switchTo lets a test read the same conversation as a second user, so shared
 * and per-user state can be told apart.
 */
package app.optional.im;

import org.junit.Test;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class ConversationTest extends BridgeTest {

    /**
     * Opens a conversation data source over the one inbox that BridgeTest holds. The cast makes
     * the list element a Long whatever numeric type inbox has. The returned ID is what
     * numberOfConversations and conversationAtIndex take.
     */
    private String source() {
        return (String) ok("initConversationDataSourceWithInboxes", "inboxes", List.of((long) inbox))
                .get("conversationDataSourceID");
    }

    private List<Long> participants(String cid) {
        // Each userID is read as a Number and turned into a long, so the result compares equal to
        // lists of longs whatever boxed type the reply uses. The order is the reply's own, and the
        // assertions on it depend on that order.
        List<Map> list = (List<Map>) ok("fetchConversationAllParticipants", "conversationId", cid).get("participants");
        return list.stream().map(m -> ((Number) m.get("userID")).longValue()).toList();
    }

    /**
     * Logging out first ends the current session before the other user logs in. Conversations made
     * earlier stay and can be read from the new user's side.
     */
    private void switchTo(long uid) {
        ok("logoutIM");
        login(token(uid));
    }

    @Test
    public void createdConversationsFillTheDataSourceNewestFirst() {
        login("token-alice");
        String source = source();
        String single = create(1, BOB);
        String group = create(2, BOB, CAROL);

        // Creating a type 1 conversation with the same user again gives back the same ID, while a
        // second group with the same members is a new conversation, so the source holds 1 + 2 = 3.
        assertEquals(single, create(1, BOB));
        assertNotEquals(group, create(2, BOB, CAROL));
        assertEquals(3, ok("numberOfConversations", "conversationDataSourceID", source).get("count"));
        // Index 0 is the newest conversation: the group from the second create(2, BOB, CAROL),
        // owned by Alice, who created it.
        Map first = (Map) ok("conversationAtIndex", "conversationDataSourceID", source, "index", 0).get("conversation");
        assertNotEquals(group, first.get("conversationID"));
        assertEquals(2L, first.get("conversationType"));
        assertEquals(ALICE, first.get("ownerID"));
        // The first data source update lists only the single conversation, which was made first;
        // the last update lists all three.
        List<HashMap> updates = events("onConversationDataSourceDidUpdate");
        assertEquals(List.of(single), updates.get(0).get("afterUpdateConversationIds"));
        assertEquals(3, ((List) updates.get(updates.size() - 1).get("afterUpdateConversationIds")).size());
    }

    @Test
    public void settingsChangeTheViewAndAreReported() {
        login("token-alice");
        source();
        String group = create(2, BOB);
        events("onIMConversationUpdated");

        ok("setName", "conversationId", group, "name", "Raid");
        ok("setConversationSettingExt", "conversationId", group, "ext", Map.of("pin", "1"));
        ok("setConversationLocalExt", "conversationId", group, "ext", Map.of("seen", "y"));
        ok("setDraft", "conversationId", group, "draft", "see you");
        ok("setMute", "conversationId", group, "shouldMute", true);

        Map c = conversation(group);
        assertEquals("Raid", c.get("name"));
        assertEquals(Map.of("pin", "1"), c.get("settingExt"));
        assertEquals(Map.of("seen", "y"), c.get("localExt"));
        assertEquals("see you", c.get("draftText"));
        assertEquals(true, c.get("mute"));
        assertEquals(group, events("onIMConversationUpdated").get(0).get("conversationId"));

        // From Bob's side the name is shared, but the local ext and the mute flag are Alice's
        // alone: Bob sees no local ext and the conversation unmuted.
        switchTo(BOB);
        c = conversation(group);
        assertEquals("Raid", c.get("name"));
        assertNull(c.get("localExt"));
        assertEquals(false, c.get("mute"));
    }

    @Test
    public void membersFollowTheOwnerAndAdminRules() {
        login("token-alice");
        source();
        String group = create(2, BOB);
        // Bob is already a member, so of the two users given, only Carol is reported as added.
        assertEquals(List.of(CAROL), ok("addParticipants", "conversationId", group,
                "participants", List.of(BOB, CAROL)).get("addedParticipants"));
        assertEquals(group, events("onIMParticipantsUpdated").get(0).get("conversationId"));

        switchTo(BOB);
        assertEquals(NO_PERMISSION, code(failed("removeParticipants", "conversationId", group, "participants", List.of(CAROL))));
        assertEquals(NO_PERMISSION, code(failed("dismissConversation", "conversationId", group)));

        switchTo(ALICE);
        // Once Alice gives Bob role 2, Bob may remove Carol but still not Alice, the owner.
        ok("setRoleForParticipant", "conversationId", group, "participant", BOB, "role", 2);
        ok("setAliasForParticipant", "conversationId", group, "participant", CAROL, "alias", "C");
        switchTo(BOB);
        assertEquals(NO_PERMISSION, code(failed("removeParticipants", "conversationId", group, "participants", List.of(ALICE))));
        assertEquals(List.of(CAROL), ok("removeParticipants", "conversationId", group,
                "participants", List.of(CAROL)).get("removedParticipants"));
        assertEquals(List.of(ALICE, BOB), participants(group));
        ok("leaveConversation", "conversationId", group);
        assertFalse((Boolean) conversation(group).get("isCurrentUserAParticipant"));

        switchTo(ALICE);
        assertEquals(List.of(ALICE), participants(group));
        // Alice, the owner and now the last participant, may dismiss the group where Bob could
        // not, and the group then reads as dissolved.
        ok("dismissConversation", "conversationId", group);
        assertTrue((Boolean) conversation(group).get("isDissolved"));
    }

    @Test
    public void deleteLeavesTheListUntilANewMessageAndClearEmptiesIt() {
        login("token-alice");
        String source = source();
        String single = create(1, BOB);
        sendText(single, "one");

        // Deleting with mode 1 drops the conversation from the data source (count 1 to 0), but the
        // next message brings it back (0 to 1).
        ok("deleteWithMode", "conversationId", single, "mode", 1);
        assertEquals(0, ok("numberOfConversations", "conversationDataSourceID", source).get("count"));
        sendText(single, "two");
        assertEquals(1, ok("numberOfConversations", "conversationDataSourceID", source).get("count"));

        ok("deleteAllMessages", "conversationId", single);
        assertNull(conversation(single).get("lastMessageIdentifier"));
    }

    @Test
    public void markAllMessagesAsReadClearsTheOtherUsersUnreadAndMentions() {
        login("token-alice");
        String single = create(1, BOB);
        sendText(single, "mine");
        switchTo(BOB);
        sendText(single, "yours");
        // The constructed message is copied into a HashMap so mentionedUsers can be added without
        // touching the map held in the reply. The same map is then sent twice, and each send makes
        // its own message.
        Map text = new HashMap((Map) ok("constructTextMessage", "text", "hi @Alice").get("sendMessage"));
        text.put("mentionedUsers", List.of(ALICE));
        String older = (String) ok("sendMessage", "conversationId", single, "message", text).get("messageId");
        ok("sendMessage", "conversationId", single, "message", text);
        switchTo(ALICE);

        Map c = conversation(single);
        // Alice's own message does not count as unread, so Bob's text and the two mentions give 3.
        // The oldest unread mention is the first of the two mention sends.
        assertEquals(3L, c.get("unreadCount"));
        assertEquals(true, c.get("hasUnreadMention"));
        assertEquals(older, c.get("oldestUnreadMentionMessageIdentifier"));
        ok("markAllMessagesAsRead", "conversationId", single);
        c = conversation(single);
        assertEquals(0L, c.get("unreadCount"));
        assertEquals(false, c.get("hasUnreadMention"));
    }

    @Test
    public void filtersDropEmptyDissolvedAndSelfRemovedConversations() {
        login("token-alice");
        String source = source();
        String empty = create(1, BOB);
        String dissolved = create(2, BOB);
        ok("dismissConversation", "conversationId", dissolved);
        String left = create(2, BOB);
        sendText(left, "bye");
        ok("leaveConversation", "conversationId", left);
        assertEquals(2, ok("numberOfConversations", "conversationDataSourceID", source).get("count"));

        // By default one of the three conversations is hidden, leaving 2. After this call none
        // show. After the next call, which names only filterDissolvedGroup, all three show again,
        // so each configIM call must drop the filters it leaves out rather than keep the earlier
        // ones.
        ok("configIM", "config", Map.of("filterEmptyConversation", true, "filterSelfRemovedGroup", true));
        assertEquals(0, ok("numberOfConversations", "conversationDataSourceID", source).get("count"));
        ok("configIM", "config", Map.of("filterDissolvedGroup", false));
        assertEquals(3, ok("numberOfConversations", "conversationDataSourceID", source).get("count"));
        assertEquals(empty, ((Map) conversation(empty)).get("conversationID"));
    }

    @Test
    public void getConversationAsyncFailsForUnknownId() {
        login("token-alice");
        String single = create(1, BOB);

        assertEquals(single, ((Map) ok("getConversationAsync", "conversationId", single).get("conversation")).get("conversationID"));
        assertEquals(NOT_FOUND, code(failed("getConversationAsync", "conversationId", "0:1:999999")));
    }
}
