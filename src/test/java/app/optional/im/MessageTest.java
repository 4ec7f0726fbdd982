/*
 * Checks the message calls of the IM bridge: sending, paging the loaded list, reading text, voice
 * and image content, failed sends and resends, recall, delete, local-only sends and self mentions.
 * enter opens a conversation before its list is counted or indexed. sendResult reads the outcome
 * of the latest send from the onSendMessage events. imageMessage and imageFile build an image
 * message over a small temp file, and ImageProvider serves such a file under a content URI so the
 * copy into the cache and the open descriptors can be checked.
 */
package app.optional.im;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class MessageTest extends BridgeTest {

    /**
     * Tests that count or index messages open the conversation through here first. The paging
     * tests enter again so the list loads anew with the new page size.
     */
    private String enter(long other) {
        String cid = create(1, other);
        ok("userWillEnterCurrentConversation", "conversationId", cid);
        return cid;
    }

    private Map message(String cid, String id) {
        return (Map) ok("getMessageWithID", "conversationId", cid, "messageId", id).get("message");
    }

    /**
     * The last onSendMessage event is the latest send's. Its ret map holds resultCode and, for
     * images, fileUploadErrorCode.
     */
    private Map sendResult() {
        List<HashMap> sends = events("onSendMessage");
        return (Map) sends.get(sends.size() - 1).get("ret");
    }

    /**
     * The sizes are fixed: 64 by 32 for the image, 16 by 8 for the thumb and 32 by 16 for the
     * preview. getImage later gives back 64 and 16 as the widths.
     */
    private Map imageMessage(String path) {
        return (Map) ok("constructImageMessage", "imagePath", path, "imageWidth", 64, "imageHeight", 32,
                "mime", "image/png", "format", "png", "thumbWidth", 16, "thumbHeight", 8,
                "previewWidth", 32, "previewHeight", 16).get("sendMessage");
    }

    private File imageFile() throws Exception {
        File file = File.createTempFile("picture", ".png");
        Files.write(file.toPath(), new byte[]{(byte) 0x89, 'P', 'N', 'G'});
        return file;
    }

    @Test
    public void sentMessagesReadBackNewestFirstWithTheirEvents() {
        login("token-alice");
        String cid = enter(BOB);
        String first = sendText(cid, "first");
        Map text = (Map) ok("constructTextMessage", "text", "second").get("sendMessage");
        // The second message goes through sendMessageAsync, which also takes the inbox and
        // conversation type; its reply carries messageId too.
        String second = (String) ok("sendMessageAsync", "conversationId", cid, "message", text,
                "inbox", inbox, "conversationType", 1).get("messageId");

        assertEquals(2, ok("numberOfMessages", "conversationId", cid).get("count"));
        assertEquals(second, ((Map) ok("messageAtIndex", "conversationId", cid, "index", 0).get("message")).get("messageID"));
        assertEquals(first, ((Map) ok("messageAtIndex", "conversationId", cid, "index", 1).get("message")).get("messageID"));
        assertEquals(0L, sendResult().get("resultCode"));
        List<HashMap> lists = events("onIMMessageListUpdated");
        // Three list updates are expected, with reason 0 and then reason 1 for each of the other
        // two. The last update lists both IDs, newest first.
        assertEquals(List.of(0, 1, 1), lists.stream().map(m -> m.get("reason")).toList());
        assertEquals(List.of(second, first), lists.get(2).get("afterUpdateMessageIds"));
        assertEquals(2, events("onIMMessageUpdated").size());
    }

    @Test
    public void loadOlderMessagesTakesThePageSizeFromConfig() {
        login("token-alice");
        ok("configIM", "config", Map.of("messageCountPerPage", 2));
        String cid = enter(BOB);
        for (int i = 0; i < 5; i++) {
            sendText(cid, "m" + i);
        }
        // Exiting and entering again reloads the list one page deep, so only m4 and m3 are
        // counted, not all five.
        ok("userWillExitCurrentConversation", "conversationId", cid);
        ok("userWillEnterCurrentConversation", "conversationId", cid);
        assertEquals(2, ok("numberOfMessages", "conversationId", cid).get("count"));

        // One older page adds m2 and m1, which gives 4, with m1 the oldest at index 3.
        ok("loadOlderMessages", "conversationId", cid);
        assertEquals(4, ok("numberOfMessages", "conversationId", cid).get("count"));
        Map oldest = (Map) ok("messageAtIndex", "conversationId", cid, "index", 3).get("message");
        assertEquals("m1", ((Map) oldest.get("content")).get("text"));
        assertEquals(-1001, code(failed("loadOlderMessages", "conversationId", "0:1:999999")));
    }

    @Test
    public void textVoiceAndImageContentReadBack() throws Exception {
        login("token-alice");
        String cid = enter(BOB);
        String text = sendText(cid, "hello");
        assertEquals("hello", ok("getTextContent", "conversationId", cid, "messageId", text).get("text"));

        Map voice = (Map) ok("constructVoiceMessage", "voiceId", "voice-7").get("sendMessage");
        String voiceId = (String) ok("sendMessage", "conversationId", cid, "message", voice).get("messageId");
        // The voice ID reads back both when the message map is passed and when only the IDs are,
        // so getVoiceId can look the message up itself.
        assertEquals("voice-7", ok("getVoiceId", "conversationId", cid, "messageId", voiceId,
                "message", message(cid, voiceId)).get("voiceID"));
        assertEquals("voice-7", ok("getVoiceId", "conversationId", cid, "messageId", voiceId).get("voiceID"));

        String image = (String) ok("sendMessage", "conversationId", cid, "message", imageMessage(imageFile().getPath())).get("messageId");
        Map got = (Map) ok("getImage", "conversationId", cid, "messageId", image).get("image");
        // The origin URL is a file: URL, the form IMServer.upload answers with for its copy under
        // the cache dir. The thumb URL names a file that exists.
        assertTrue(((String) got.get("originImageURL")).startsWith("file:"));
        assertTrue(new File(java.net.URI.create((String) got.get("thumbImageURL"))).isFile());
        assertEquals(64L, got.get("imageWidth"));
        assertEquals(16L, got.get("thumbImageWidth"));
        assertNotNull(got.get("originMD5"));
    }

    @Test
    public void imageWhoseFileIsGoneFailsItsUpload() throws Exception {
        login("token-alice");
        String cid = enter(BOB);
        File file = imageFile();
        Map image = imageMessage(file.getPath());
        // The file is deleted after the message is built, so only the upload at send time finds it
        // missing.
        assertTrue(file.delete());

        // The send itself still answers with an ID. The failure shows only in the send event's
        // upload code and in status 3, which every failed send in this class ends with; sent
        // messages show 2.
        String id = (String) ok("sendMessage", "conversationId", cid, "message", image).get("messageId");
        assertEquals(2L, sendResult().get("fileUploadErrorCode"));
        assertEquals(3L, message(cid, id).get("status"));
    }

    /** Serves {@link #image} at any content://im.test.images URI, named shared.png. */
    public static class ImageProvider extends ContentProvider {
        /**
         * The test sets this field before registering the provider. It is static because
         * Robolectric creates the provider instance itself, and openFile reads the file from here.
         */
        static File image;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Every query gives the same single row, holding only the display name, whatever the
            // URI or projection; the cache copy takes that name.
            MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME});
            cursor.addRow(new Object[]{"shared.png"});
            return cursor;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Each call opens a new read-only descriptor that the caller owns. A caller that never
            // closes it shows up in the open-file count the test compares.
            return ParcelFileDescriptor.open(image, ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private static int openFiles() {
        // Counts the entries in /proc/self/fd, one for each open descriptor of the whole JVM. This
        // needs Linux, and the count only means something when compared before and after, not
        // against a fixed number.
        return new File("/proc/self/fd").list().length;
    }

    @Test
    public void imageFromAContentUriIsCopiedIntoTheCacheAndClosed() throws Exception {
        ImageProvider.image = imageFile();
        Robolectric.setupContentProvider(ImageProvider.class, "im.test.images");
        // The first call loads what the copy needs; the later ones must leave no file open.
        imageMessage("content://im.test.images/1");
        int open = openFiles();
        // Five more builds must leave the descriptor count unchanged; one descriptor left open per
        // build would raise it by five.
        for (int i = 0; i < 5; i++) {
            imageMessage("content://im.test.images/1");
        }
        assertEquals(open, openFiles());
        Map local = (Map) imageMessage("content://im.test.images/1").get("localExt");
        // The copy sits in the app cache dir under the provider's display name and holds the same
        // bytes as the served file.
        File copy = new File(RuntimeEnvironment.getApplication().getCacheDir(), "shared.png");
        assertTrue(local.containsValue(copy.getPath()));
        assertArrayEquals(Files.readAllBytes(ImageProvider.image.toPath()), Files.readAllBytes(copy.toPath()));
    }

    @Test
    public void sendFailsWhileDisconnectedAndResendSucceedsAfter() {
        login("token-alice");
        String cid = enter(BOB);
        // While the socket is down, sendText still returns an ID, but the send event reports
        // NOT_CONNECTED and the message ends in status 3.
        service().disconnectWebSocket();
        String id = sendText(cid, "later");
        assertEquals((long) NOT_CONNECTED, sendResult().get("resultCode"));
        assertEquals(3L, message(cid, id).get("status"));

        service().connectWebSocket(null);
        ok("resendMessage", "conversationId", cid, "messageId", id);
        assertEquals(2L, message(cid, id).get("status"));
        // Resending a message that has already been sent fails.
        failed("resendMessage", "conversationId", cid, "messageId", id);
    }

    @Test
    public void onlyTheSenderRecalls() {
        login("token-alice");
        String cid = create(1, BOB);
        String id = sendText(cid, "oops");
        ok("logoutIM");
        login("token-bob");
        assertEquals(NO_PERMISSION, code(failed("recallMessage", "conversationId", cid, "messageId", id)));

        ok("logoutIM");
        login("token-alice");
        ok("recallMessage", "conversationId", cid, "messageId", id);
        Map recalled = message(cid, id);
        assertEquals(true, recalled.get("recalled"));
        assertEquals(ALICE, recalled.get("recallerUserID"));
        assertEquals("oops", ((Map) recalled.get("recalledContent")).get("text"));
    }

    @Test
    public void deletedMessageLeavesTheList() {
        login("token-alice");
        String cid = enter(BOB);
        String first = sendText(cid, "first");
        sendText(cid, "second");
        // The sends' list events are read off here, so the first list event read after the delete
        // is the delete's own.
        events("onIMMessageListUpdated");

        ok("deleteMessageID", "conversationId", cid, "messageId", first);
        assertEquals(1, ok("numberOfMessages", "conversationId", cid).get("count"));
        HashMap deleted = events("onIMMessageListUpdated").get(0);
        assertEquals(3, deleted.get("reason"));
        assertEquals(List.of(first), deleted.get("deleteMessageIds"));
        assertEquals(NOT_FOUND, code(failed("deleteMessageID", "conversationId", cid, "messageId", first)));
    }

    @Test
    public void skipRealSendMarksSentWithoutTheServer() {
        login("token-alice");
        String cid = enter(BOB);
        service().disconnectWebSocket();
        Map text = (Map) ok("constructTextMessage", "text", "local").get("sendMessage");
        // The returned map is a new send message marked to skip the server, and sending it
        // succeeds with the socket down.
        Map skip = (Map) ok("skipRealSendAndMarkAsSent", "sendMessage", text).get("sendMessage");

        String id = (String) ok("sendMessage", "conversationId", cid, "message", skip).get("messageId");
        assertEquals(0L, sendResult().get("resultCode"));
        assertEquals(2L, message(cid, id).get("status"));

        ok("logoutIM");
        login("token-bob");
        // After logging in, Bob sees neither an unread count nor the message, so the message
        // stayed on Alice's side only.
        assertEquals(0L, conversation(cid).get("unreadCount"));
        ok("userWillEnterCurrentConversation", "conversationId", cid);
        assertEquals(0, ok("numberOfMessages", "conversationId", cid).get("count"));
    }

    @Test
    public void mentionOfTheCurrentUserIsSelfMentioned() {
        login("token-alice");
        String cid = enter(BOB);
        Map text = new HashMap((Map) ok("constructTextMessage", "text", "@me").get("sendMessage"));
        text.put("mentionedUsers", List.of(ALICE));
        String id = (String) ok("sendMessage", "conversationId", cid, "message", text).get("messageId");

        assertEquals(List.of(ALICE), message(cid, id).get("mentionedUsers"));
        // getLoadMessage reads the service's message object directly, where a mention of the
        // logged-in user is flagged as a self mention.
        assertTrue(service().getLoadMessage(cid, id).isSelfMentioned());
    }
}
