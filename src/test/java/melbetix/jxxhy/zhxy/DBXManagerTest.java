/*
 * Tests of DBXManager's rules for conversations and messages, with Login_Uid set to "1". setUp
 * resets the app and closes the store before fetching the instance. The save helper builds a
 * Conversation whose name joins type, sender and receiver, so unread() can find a row again by
 * that name and read its count. Saves that return the same id have updated one row, which is how
 * the tests check which fields decide that two saves belong to one conversation.
 */
package melbetix.jxxhy.zhxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import melbetix.jxxhy.zhxy.db.DBXManager;
import melbetix.jxxhy.zhxy.entity.ChatMessage;
import melbetix.jxxhy.zhxy.entity.Conversation;
import melbetix.jxxhy.zhxy.util.Constant;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.ArrayList;
import java.util.List;

/** The local store's rules the conversation list and the chat rest on; the logged-in user is IM 1. */
@RunWith(AppRunner.class)
public class DBXManagerTest {

    private DBXManager db;

    @Before
    public void setUp() {
        TestApp.reset();
        DBXManager.getInstance().closeDB();
        Constant.Login_Uid = "1";
        db = DBXManager.getInstance();
    }

    private int save(int uid, String type, String from, String to, int gid, int stotal, boolean socket) {
        Conversation c = new Conversation();
        c.setUid(uid);
        c.setType(type);
        c.setSendid(from);
        c.setReceid(to);
        c.setGid(gid);
        c.setStotal(stotal);
        c.setSocket(socket);
        // The name joins type, sender and receiver: "user", "2", "1" gives "user21".
        c.setName(type + from + to);
        // Returns the row id, so equal ids mean an existing row was updated.
        return db.saveOrUpdateConversation(c);
    }

    /**
     * Returns -1 when no row of the current login has that type and name.
     */
    private int unread(String type, String name) {
        for (Conversation c : db.getAllConversation()) {
            if (type.equals(c.getType()) && name.equals(c.getName())) {
                return c.getStotal();
            }
        }
        return -1;
    }

    @Test
    public void oneRowPerConversationWithUnreadCountsThatAddUpAndResetOnOpen() {
        int row = save(1, "user", "2", "1", 0, 3, false);      // appinit: the server's count
        assertEquals(row, save(1, "user", "2", "1", 0, 1, true));  // socket: one more
        assertEquals(row, save(1, "user", "1", "2", 0, 1, true));  // my own message: no more
        // Trace: 3 from appinit, plus 1 for the socket count of 1, plus 0 for IM 1's own message,
        // plus 1 for a socket save with count 0, gives 5.
        assertEquals(row, save(1, "user", "2", "1", 0, 0, true));  // socket with no count: one more
        int group = save(1, "group", "2", "1", 5, 0, true);
        assertNotEquals(row, group);
        // A group row is keyed by gid 5 whatever the sender; its count goes from 1 (socket, count
        // 0) to 1 + 2 = 3.
        assertEquals(group, save(1, "group", "3", "1", 5, 2, true));
        save(1, "user", "3", "1", 0, 2, false);
        save(9, "user", "2", "9", 0, 7, false);               // another login's row
        // IM 1 has three rows: user 2, group 5 and user 3; the uid 9 row is left out.
        assertEquals(3, db.getAllConversation().size());
        assertEquals(5, unread("user", "user21"));            // the row keeps its latest fields
        assertEquals(3, unread("group", "group31"));
        // Trace: 5 + 3 + 2 = 10, without the 7 of uid 9.
        assertEquals(10, db.getAllConversationUnreadNum());

        db.updateConversationUnReadNum("1", "2", "user");
        // A group is marked read by its gid "5", not by a sender.
        db.updateConversationUnReadNum("1", "5", "group");
        assertEquals(0, unread("user", "user21"));
        assertEquals(0, unread("group", "group31"));
        // Only user 3's count of 2 is left.
        assertEquals(2, db.getAllConversationUnreadNum());
        // A save with socket false replaces the count instead of adding to it.
        save(1, "user", "2", "1", 0, 4, false);               // appinit again: the server's count
        assertEquals(4, unread("user", "user21"));
    }

    @Test
    public void theMessageCentreRowIsDeletedWithNoIds() {
        save(1, "agent", null, null, 0, 1, false);
        save(1, "friend", "2", "1", 0, 1, false);
        save(1, "user", "2", "1", 0, 1, false);
        save(9, "agent", null, null, 0, 1, false);
        // Deleting with empty ids and type agent removes only IM 1's agent row; its friend and
        // user rows stay.
        db.deleteConversation("", "", "agent");
        assertEquals(-1, unread("agent", "agentnullnull"));
        assertEquals(2, db.getAllConversation().size());
        Constant.Login_Uid = "9";
        // Switching the login shows that uid 9's agent row survived the delete.
        assertEquals(1, unread("agent", "agentnullnull"));
    }

    private static ChatMessage message(String type, String from, String to, int gid, int second) {
        ChatMessage m = new ChatMessage();
        m.setType(type);
        m.setSendid(from);
        m.setReceid(to);
        m.setGid(gid);
        m.setMsgid(type + second);
        // Seconds are zero-padded so that string order of optdt matches time order.
        m.setOptdt(String.format("2026-03-01 08:00:%02d", second));
        return m;
    }

    private static List<String> ids(List<ChatMessage> page) {
        List<String> ids = new ArrayList<>();
        for (ChatMessage m : page) {
            ids.add(m.getMsgid());
        }
        return ids;
    }

    @Test
    public void aChatIsPagedBackFromTheNewestAndEachPageReadsOldestFirst() {
        List<ChatMessage> all = new ArrayList<>();
        // Twelve messages for s = 12 down to 1: even ones from 2 to 1, odd ones from 1 to 2, so
        // both directions belong to one chat.
        for (int s = 12; s >= 1; s--) {
            all.add(s % 2 == 0 ? message("user", "2", "1", 0, s) : message("user", "1", "2", 0, s));
        }
        all.add(message("user", "3", "1", 0, 30));
        all.add(message("group", "2", "5", 5, 31));
        // All 14 are saved; saving user12 again returns 0, so a msgid is stored only once.
        assertEquals(Integer.valueOf(14), db.saveListMessage(all));
        assertEquals(Integer.valueOf(0), db.saveMessage(message("user", "2", "1", 0, 12)));

        // Offset 0 and size 10 give the newest ten, s = 12 to 3, listed oldest first: user3 to
        // user12.
        List<String> first = ids(db.getMessageListWithToUser("1", "2", "user", 0, 10));
        assertEquals(10, first.size());
        assertEquals("user3", first.get(0));
        assertEquals("user12", first.get(9));
        // Offset 10 gives the two oldest, and offset 12 is past the end.
        assertEquals("[user1, user2]", ids(db.getMessageListWithToUser("1", "2", "user", 10, 10)).toString());
        assertTrue(db.getMessageListWithToUser("1", "2", "user", 12, 10).isEmpty());
        assertEquals("[group31]", ids(db.getMessageListWithToUser("1", "5", "group", 0, 10)).toString());

        // Deleting the chat with 2 leaves the chat with 3 and its one message.
        db.deleteMessageWithUid("1", "2", "user");
        assertTrue(db.getMessageListWithToUser("1", "2", "user", 0, 10).isEmpty());
        assertEquals(1, db.getMessageListWithToUser("1", "3", "user", 0, 10).size());
    }
}
