/*
 * Keeps the app's chat sessions in memory and mirrors them to one JSON array in the app files
 * directory. One shared instance loads the file when it is created. Each of create, upsert, delete
 * and clear edits the in-memory list and then rewrites the whole file through persist. The list is
 * kept newest-updated first and capped at 50 sessions; upsert also caps each session at 200
 * messages, and in both cases the oldest entries are dropped. Session and Message are the stored
 * records, and Session also builds its own row text and JSON form.
 */
package com.lantaza.s1;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class ChatHistory {
    private static final String TAG = "LantaZaChat";
    private static final String FILE_NAME = "chat-sessions.json";
    /**
     * Enforced by trim, which removes from the tail of the list; after a sort, the tail holds the
     * least recently updated sessions.
     */
    private static final int MAX_SESSIONS = 50;
    /**
     * Enforced only in upsert, which removes from the front, so the earliest messages are lost
     * first.
     */
    private static final int MAX_MESSAGES_PER_SESSION = 200;

    private static ChatHistory instance;

    private final File file;
    /**
     * Guarded by this instance's lock. list hands out a copy of the list, but the Session objects
     * inside it are the stored ones.
     */
    private final List<Session> sessions = new ArrayList<>();

    private ChatHistory(Context context) {
        this.file = new File(context.getFilesDir(), FILE_NAME);
        load();
    }

    /**
     * Stores the application context so the singleton never holds the Activity or view context
     * that first asked for it. Later calls ignore their context argument.
     */
    static synchronized ChatHistory get(Context context) {
        if (instance == null) {
            instance = new ChatHistory(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Runs only from the constructor. A missing, unreadable or blank file gives an empty list, and
     * array entries that are not objects are skipped.
     */
    private synchronized void load() {
        sessions.clear();
        if (!file.exists()) {
            return;
        }
        String text = readText(file);
        if (text == null || text.trim().length() == 0) {
            return;
        }
        try {
            JSONArray array = new JSONArray(text);
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.optJSONObject(i);
                if (object != null) {
                    sessions.add(Session.fromJson(object));
                }
            }
        } catch (JSONException error) {
            // 文件损坏：另存一份备份，整份忽略。
            File backup = new File(file.getParentFile(),
                    FILE_NAME.replace(".json", ".corrupt-" + (System.currentTimeMillis() / 1000L) + ".json"));
            // The damaged file is renamed to chat-sessions.corrupt-<epoch seconds>.json beside it,
            // so the next persist starts a fresh file instead of overwriting it. If the rename
            // fails, only the log line is skipped and the list still starts empty.
            if (file.renameTo(backup)) {
                Log.w(TAG, "对话历史解析失败，已另存为 " + backup.getName());
            }
            sessions.clear();
            return;
        }
        // Stored order is not relied on; this sorts the list newest-updated first before anyone
        // reads it.
        sortByUpdatedDesc();
    }

    /**
     * Writes the full array to a .tmp sibling first and then renames it over the real file, so a
     * stop mid-write leaves the old file whole. Errors are only logged, never thrown, so after a
     * failed write, memory holds changes that the file lacks until the next successful persist.
     */
    private synchronized void persist() {
        try {
            JSONArray array = new JSONArray();
            for (Session session : sessions) {
                array.put(session.toJson());
            }
            File tmp = new File(file.getParentFile(), FILE_NAME + ".tmp");
            try (FileOutputStream out = new FileOutputStream(tmp);
                 OutputStreamWriter writer = new OutputStreamWriter(out, StandardCharsets.UTF_8)) {
                writer.write(array.toString());
                writer.flush();
            }
            if (!tmp.renameTo(file)) {
                // 无法直接覆盖时先删再换。
                if (!file.delete() || !tmp.renameTo(file)) {
                    Log.w(TAG, "对话历史写入失败：无法替换 " + FILE_NAME);
                }
            }
        } catch (IOException | JSONException error) {
            Log.w(TAG, "对话历史写入失败：" + error.getMessage());
        }
    }

    /**
     * Reads the whole file as UTF-8 in 4096-char chunks. Any IOException becomes null, which load
     * treats like an empty file.
     */
    private static String readText(File source) {
        try (FileInputStream input = new FileInputStream(source);
             InputStreamReader reader = new InputStreamReader(input, StandardCharsets.UTF_8)) {
            StringBuilder out = new StringBuilder();
            char[] buffer = new char[4096];
            int read;
            while ((read = reader.read(buffer)) > 0) {
                out.append(buffer, 0, read);
            }
            return out.toString();
        } catch (IOException error) {
            return null;
        }
    }

    /**
     * Callers can iterate this copy while the store changes, but editing a Session from it edits
     * the stored one.
     */
    synchronized List<Session> list() {
        return new ArrayList<>(sessions);
    }

    /**
     * A null mode becomes "chat" and a null vehicle name becomes empty. The session goes to the
     * front without a sort, trim may drop the tail entry once there are more than 50, and the file
     * is rewritten at once.
     */
    synchronized Session create(String mode, String vehicleName) {
        Session session = new Session();
        session.mode = mode == null ? "chat" : mode;
        session.vehicleName = vehicleName == null ? "" : vehicleName;
        sessions.add(0, session);
        trim();
        persist();
        return session;
    }

    /**
     * Stores the passed object itself and mutates it: it stamps updatedAt, may set the title and
     * drops the oldest messages. It then replaces the stored entry with the same id or inserts the
     * session at the front, and finally sorts, trims and persists.
     */
    synchronized void upsert(Session session) {
        session.updatedAt = System.currentTimeMillis();
        // 标题取首条用户消息；已有自定义标题不覆盖。
        if ("新对话".equals(session.title) || session.title.length() == 0) {
            for (Message message : session.messages) {
                if ("user".equals(message.role) && message.text != null && message.text.trim().length() > 0) {
                    session.title = makeTitle(message.text);
                    break;
                }
            }
        }
        // For example, 205 messages lose the 5 earliest, which leaves the latest 200.
        while (session.messages.size() > MAX_MESSAGES_PER_SESSION) {
            session.messages.remove(0);
        }
        int index = -1;
        for (int i = 0; i < sessions.size(); i++) {
            if (sessions.get(i).id.equals(session.id)) {
                index = i;
                break;
            }
        }
        if (index >= 0) {
            sessions.set(index, session);
        } else {
            sessions.add(0, session);
        }
        sortByUpdatedDesc();
        trim();
        persist();
    }

    synchronized void delete(String id) {
        // Walks backward so a removal does not shift indexes still to be checked. An unknown id
        // still rewrites the file unchanged.
        for (int i = sessions.size() - 1; i >= 0; i--) {
            if (sessions.get(i).id.equals(id)) {
                sessions.remove(i);
            }
        }
        persist();
    }

    synchronized void clear() {
        sessions.clear();
        persist();
    }

    /**
     * Returns the stored object itself, or null when no session has that id.
     */
    synchronized Session find(String id) {
        for (Session session : sessions) {
            if (session.id.equals(id)) {
                return session;
            }
        }
        return null;
    }

    int count() {
        return sessions.size();
    }

    /**
     * Produces one plain-text dump in list order. Each session gives a "### title" line, then its
     * creation time (in the default time zone) with the vehicle name, then one line per non-empty
     * message. Role "user" gets the user label and any other role gets the AI label. Sessions are
     * joined by a "---" block, and with no sessions the result is empty.
     */
    synchronized String exportText() {
        StringBuilder out = new StringBuilder();
        SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        for (Session session : sessions) {
            if (out.length() > 0) {
                out.append("\n\n---\n\n");
            }
            out.append("### ").append(session.title).append('\n');
            out.append(fmt.format(new Date(session.createdAt))).append(" · ").append(session.vehicleName);
            for (Message message : session.messages) {
                if (message.text == null || message.text.length() == 0) {
                    continue;
                }
                out.append('\n').append("user".equals(message.role) ? "我：" : "AI：").append(message.text);
            }
        }
        return out.toString();
    }

    private void sortByUpdatedDesc() {
        Collections.sort(sessions, new Comparator<Session>() {
            @Override
            public int compare(Session a, Session b) {
                // The arguments are reversed to sort in descending order. The sort is stable, so
                // sessions with equal updatedAt keep their relative order.
                return Long.compare(b.updatedAt, a.updatedAt);
            }
        });
    }

    private void trim() {
        while (sessions.size() > MAX_SESSIONS) {
            sessions.remove(sessions.size() - 1);
        }
    }

    /**
     * Keeps the first line of the trimmed text and cuts it to 20 characters plus an ellipsis. For
     * example, "  Check engine light\nwhat next" gives "Check engine light" (18 chars, kept
     * whole). Null or blank text gives the default title.
     */
    static String makeTitle(String text) {
        String clean = text == null ? "" : text.trim();
        if (clean.length() == 0) {
            return "新对话";
        }
        int newline = clean.indexOf('\n');
        if (newline >= 0) {
            clean = clean.substring(0, newline);
        }
        if (clean.length() == 0) {
            clean = text.trim();
        }
        if (clean.length() > 20) {
            return clean.substring(0, 20) + "…";
        }
        return clean;
    }

    /**
     * exportText treats role "user" as the user's side and every other role as the assistant.
     */
    static final class Message {
        final String role;
        final String text;

        Message(String role, String text) {
            this.role = role;
            this.text = text;
        }
    }

    static final class Session {
        String id = UUID.randomUUID().toString();
        String title = "新对话";
        long createdAt = System.currentTimeMillis();
        /**
         * Field initializers run in order, so this copies the createdAt set just above.
         */
        long updatedAt = createdAt;
        String mode = "chat";
        String vehicleName = "";
        final List<Message> messages = new ArrayList<>();

        /**
         * Uses the newest message whose text is non-empty, turns its newlines into spaces and cuts
         * it to 60 characters plus an ellipsis. With no such message it returns the
         * empty-conversation placeholder.
         */
        String preview() {
            for (int i = messages.size() - 1; i >= 0; i--) {
                String text = messages.get(i).text;
                if (text != null && text.length() > 0) {
                    String clean = text.replace('\n', ' ').trim();
                    return clean.length() > 60 ? clean.substring(0, 60) + "…" : clean;
                }
            }
            return "（空对话）";
        }

        /**
         * Counts only messages with non-empty text, so the result can be lower than
         * messages.size().
         */
        int messageCount() {
            int count = 0;
            for (Message message : messages) {
                if (message.text != null && message.text.length() > 0) {
                    count++;
                }
            }
            return count;
        }

        String timeLabel() {
            return new SimpleDateFormat("MM-dd HH:mm", Locale.US).format(new Date(updatedAt));
        }

        JSONObject toJson() throws JSONException {
            JSONObject object = new JSONObject();
            object.put("id", id);
            object.put("title", title);
            object.put("created_at", createdAt);
            object.put("updated_at", updatedAt);
            object.put("mode", mode);
            object.put("vehicle_name", vehicleName);
            JSONArray array = new JSONArray();
            for (Message message : messages) {
                JSONObject item = new JSONObject();
                item.put("role", message.role);
                // Null text is saved as an empty string, so a reload never yields null text.
                item.put("text", message.text == null ? "" : message.text);
                array.put(item);
            }
            object.put("messages", array);
            return object;
        }

        /**
         * Tolerates missing fields. Without an id, the session keeps its new random one. An empty
         * title or mode falls back to the default, and updated_at falls back to the created_at
         * just read. Message items that are not objects are skipped, and a missing role defaults
         * to "user".
         */
        static Session fromJson(JSONObject object) {
            Session session = new Session();
            session.id = object.optString("id", session.id);
            session.title = object.optString("title", "");
            if (session.title.length() == 0) {
                session.title = "新对话";
            }
            session.createdAt = object.optLong("created_at", session.createdAt);
            session.updatedAt = object.optLong("updated_at", session.createdAt);
            session.mode = object.optString("mode", "chat");
            if (session.mode.length() == 0) {
                session.mode = "chat";
            }
            session.vehicleName = object.optString("vehicle_name", "");
            JSONArray array = object.optJSONArray("messages");
            if (array != null) {
                for (int i = 0; i < array.length(); i++) {
                    JSONObject item = array.optJSONObject(i);
                    if (item == null) {
                        continue;
                    }
                    session.messages.add(new Message(
                            item.optString("role", "user"),
                            item.optString("text", "")));
                }
            }
            return session;
        }
    }
}
