// Stand-in for the IM server that the module talks to (not served, not rebuilt here): its account
// table is the JSON file stubs/accounts.json (uid, token, nick_name, portrait, basic_ext_info,
// detail_ext_info), or the file that the system property im.accounts names. It answers from that
// table and from its input alone; uploads are copied into a folder under the app's cache dir.
package imserver;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.UUID;

public class IMServer {
    public static final String ACCOUNTS_PROPERTY = "im.accounts";

    // Each request carries the caller's common headers, as a real server's would; the stand-in
    // takes them and checks none.

    /** The uid whose token this is, 0 for an empty or unknown token. */
    public long uidOfToken(String token, Map<String, String> headers) throws IOException {
        JSONObject account = find("token", token);
        return account == null ? 0 : account.optLong("uid");
    }

    /** Whether token is uid's. */
    public boolean isTokenOf(long uid, String token, Map<String, String> headers) throws IOException {
        return uid != 0 && uid == uidOfToken(token, headers);
    }

    /** The account row of uid (its profile fields), null when there is none. */
    public JSONObject profile(long uid, Map<String, String> headers) throws IOException {
        return find("uid", uid);
    }

    /** Copies the file into the upload folder under the app's cache dir and answers its file:// URL. */
    public String upload(Context context, String localPath, Map<String, String> headers) throws IOException {
        File source = new File(localPath);
        if (!source.isFile() || !source.canRead()) {
            throw new IOException("cannot read " + localPath);
        }
        File dir = new File(context.getCacheDir(), "im_uploads");
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("cannot create " + dir);
        }
        File target = new File(dir, UUID.randomUUID() + "_" + source.getName());
        Files.copy(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        return target.toURI().toString();
    }

    private JSONObject find(String key, Object value) throws IOException {
        if (value == null || "".equals(value)) {
            return null;
        }
        File file = new File(System.getProperty(ACCOUNTS_PROPERTY, "stubs/accounts.json"));
        try {
            JSONArray accounts = new JSONArray(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            for (int i = 0; i < accounts.length(); i++) {
                JSONObject account = accounts.getJSONObject(i);
                if (String.valueOf(value).equals(account.optString(key))) {
                    return account;
                }
            }
            return null;
        } catch (JSONException e) {
            throw new IOException("bad account table " + file, e);
        }
    }
}
