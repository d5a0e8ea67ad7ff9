/*
 * Drives the companion chat, key, profile and equipment screens through the shared Game harness. A
 * client call or a server reply shows a screen, then typed text, keys and clicks in raw screen
 * pixels drive it. Each step checks the single request sent on FWAgentChat, FWAgentKeys,
 * FWAgentProfile or FWCompanions. only() takes a channel's packets minus the actions listed to
 * skip, such as periodic polls, and requires exactly one. Several tests age a screen's private
 * timestamps with Game.set to get past poll and timeout periods without waiting.
 */
package com.torvovio.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.spec.MGF1ParameterSpec;
import java.util.Base64;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;

import org.junit.BeforeClass;
import org.junit.Test;

/** Companion chat, key, profile and equipment screens. */
public class CompanionScreensTest {
    private static Game game;

    @BeforeClass
    public static void load() { game = new Game().run("tick 41"); }

    private static String json(String text) { return text.replace('\'', '"'); }

    /**
     * Fails with the packet list unless the channel sent exactly one packet once the skipped
     * actions are left out.
     */
    private static JsonObject only(String channel, String... skipped) {
        List<JsonObject> sent = game.sent(channel, skipped);
        assertEquals(sent.toString(), 1, sent.size());
        return sent.get(0);
    }

    private static void assertRequest(JsonObject request, String action, String agentId) {
        assertEquals(action, request.get("action").getAsString());
        assertEquals(agentId, request.get("agentId").getAsString());
    }

    @Test
    public void chatShowsRepliesSwitchesSendsPagesHistoryAndCloses() {
        game.reset();
        // With no companion chosen, open goes out with an empty agentId. The reply's
        // selectedAgentId a1 becomes the selection and brings up the chat screen.
        AgentChatClient.open();
        assertRequest(only("FWAgentChat"), "open", "");
        game.reply("FWAgentChat", json("{'protocol':1,'selectedAgentId':'a1','agent':{'name':'Ann','role':'miner'},"
                + "'messages':[{'from':'player','text':'hi','time':1000},{'from':'a1','text':'hello','time':2000}]}"));
        AgentChatScreen chat = (AgentChatScreen) game.screen();
        assertEquals("a1", chat.selected());
        game.lines();
        // type fills the input with ' hello there ', spaces included, and the screen trims it
        // before sending. The first Enter sends and clears the field, so the second Enter and the
        // send button find it empty, which leaves exactly one send.
        game.run("type  hello there ", "key 28", "key 28", "click 651 394");
        JsonObject sent = only("FWAgentChat", "poll");
        assertRequest(sent, "send", "a1");
        assertEquals("hello there", sent.get("text").getAsString());
        assertFalse(sent.get("requestId").getAsString().isEmpty());
        // The click handler hit-tests with the mouse position stored by the last draw. Every chat
        // click here fits the 560x360 panel drawn unscaled at 147,60: 209-147 = 62 and 364-60 =
        // 304 fall inside the history button's 12..112 by 292..316.
        game.run("click 209 364");
        JsonObject history = only("FWAgentChat", "poll");
        assertRequest(history, "history", "a1");
        // before is the time of the oldest message drawn; both messages fit, so it is 1000, from
        // 'hi'.
        assertEquals(1000, history.get("before").getAsLong());
        assertTrue(chat.history());
        // In history mode nothing goes out after the two-second wait.
        game.run("wait 2100", "tick");
        assertTrue(game.sent("FWAgentChat").isEmpty());
        // A second click goes back to the newest messages and sends poll at once; polling then
        // resumes.
        game.run("click 209 364");
        assertRequest(only("FWAgentChat"), "poll", "a1");
        game.run("wait 2100", "tick");
        assertRequest(only("FWAgentChat"), "poll", "a1");
        // Back into history, then a two-agent roster lets the switch button move from a1 to a2.
        // The history request is skipped, open goes out for a2, and history mode ends.
        game.run("click 209 364");
        game.reply("FWCompanions", json("{'protocol':1,'type':'roster','agents':[{'id':'a1'},{'id':'a2'}]}"));
        game.run("click 413 86");
        assertRequest(only("FWAgentChat", "poll", "history"), "open", "a2");
        assertFalse(chat.history());
        // The × button sends close for the current agent from the screen's close hook.
        game.run("click 677 86");
        assertNull(game.screen());
        assertRequest(only("FWAgentChat", "poll"), "close", "a2");
        // CompanionNavigation.chat sets the selection before the screen is shown, so the open
        // request already names a3.
        CompanionNavigation.chat("a3");
        assertEquals("a3", ((AgentChatScreen) game.screen()).selected());
        assertRequest(only("FWAgentChat"), "open", "a3");
    }

    @Test
    public void chatButtonsLeadToTheCompanionsEquipmentProfileAndKey() {
        game.reset();
        CompanionNavigation.chat("a1");
        // 497, 569 and 623 less 147 fall on the equipment (308..392), profile (398..446) and key
        // (452..500) buttons, which all need a chosen companion.
        game.run("tick", "click 497 86");
        assertTrue(game.screen() instanceof CompanionInventoryScreen);
        assertRequest(only("FWCompanions"), "details", "a1");
        CompanionNavigation.chat("a1");
        game.run("tick", "click 569 86");
        assertTrue(game.screen() instanceof AgentProfileScreen);
        assertRequest(only("FWAgentProfile"), "open", "a1");
        CompanionNavigation.chat("a1");
        // The chat reply supplies the role the key screen opens with, together with flow chat.
        game.reply("FWAgentChat", json("{'protocol':1,'agent':{'role':'miner'}}")).run("click 623 86");
        assertTrue(game.screen() instanceof AgentKeyScreen);
        JsonObject open = only("FWAgentKeys");
        assertRequest(open, "open", "a1");
        assertEquals("chat", open.get("flow").getAsString());
        assertEquals("miner", open.get("role").getAsString());
    }

    @Test
    public void keyIsCheckedEncryptedWithOaepSha256AndSavedContinuedDeletedAndClosed() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair pair = generator.generateKeyPair();
        // The public half goes out as Base64 of its X.509 encoding in transport.publicKey; the
        // private half later decrypts what the screen sends.
        String state = "{'protocol':1,'agentId':'a1','flow':'chat','ready':%s,'transport':{'transportKeyId':'t1','publicKey':'"
                + Base64.getEncoder().encodeToString(pair.getPublic().getEncoded()) + "'}}";
        game.reset();
        AgentKeyClient.open("a1", "chat", "miner");
        assertRequest(only("FWAgentKeys"), "open", "a1");
        game.reply("FWAgentKeys", json(String.format(state, false)));
        // The key sk-short is refused and nothing is sent; it stays in the field, so the next text
        // is appended to it.
        game.run("type sk-short", "key 28");
        assertTrue(game.sent("FWAgentKeys").isEmpty());
        // Two Enters still give exactly one save, tagged with the transport key id t1.
        game.run("type ABCDEFGHIJ_klmnopqrst-1", "key 28", "key 28");
        JsonObject save = only("FWAgentKeys");
        assertRequest(save, "save", "a1");
        assertEquals("t1", save.get("transportKeyId").getAsString());
        // Decrypting with RSA-OAEP, SHA-256 for both the digest and MGF1, must return the whole
        // field text.
        Cipher cipher = Cipher.getInstance("RSA/ECB/OAEPWithSHA-256AndMGF1Padding");
        cipher.init(Cipher.DECRYPT_MODE, pair.getPrivate(), new OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, PSource.PSpecified.DEFAULT));
        assertEquals("sk-shortABCDEFGHIJ_klmnopqrst-1", new String(cipher.doFinal(Base64.getDecoder().decode(save.get("ciphertext").getAsString())), StandardCharsets.UTF_8));
        // Once ready is true, Enter sends continue instead of a key.
        game.reply("FWAgentKeys", json(String.format(state, true))).run("key 28");
        assertRequest(only("FWAgentKeys"), "continue", "a1");
        // Delete at 586,361 takes two clicks; the first sends nothing.
        game.run("click 586 361");
        assertTrue(game.sent("FWAgentKeys").isEmpty());
        game.run("click 586 361");
        assertRequest(only("FWAgentKeys"), "delete", "a1");
        // 253,361 closes the key screen and sends close.
        game.reply("FWAgentKeys", json(String.format(state, true))).run("click 253 361");
        assertNull(game.screen());
        assertRequest(only("FWAgentKeys"), "close", "a1");
        // A later reply shows the key screen again; Escape then closes it and sends close for a1
        // on FWAgentChat.
        game.reply("FWAgentKeys", json(String.format(state, true)));
        assertTrue(game.screen() instanceof AgentKeyScreen);
        game.lines();
        game.run("key 1");
        assertNull(game.screen());
        assertRequest(only("FWAgentChat"), "close", "a1");
    }

    @Test
    public void keyScreenGivesUpWaitingAfterTwentyTwoSecondsAndClosesOnServerRequest() {
        game.reset();
        AgentKeyClient.open("a1", "chat", "");
        game.reply("FWAgentKeys", json("{'protocol':1,'agentId':'a1','flow':'chat','ready':true}"));
        // Skipping the open request leaves just the delete made by the two clicks.
        game.run("click 586 361", "click 586 361");
        assertRequest(only("FWAgentKeys", "open"), "delete", "a1");
        // With submitted aged 21000 ms Enter still sends nothing; at 22100 ms, past 22 seconds,
        // the tick frees the screen and Enter sends continue.
        Game.set(game.screen(), "submitted", System.currentTimeMillis() - 21000);
        game.run("tick", "key 28");
        assertTrue(game.sent("FWAgentKeys").isEmpty());
        Game.set(game.screen(), "submitted", System.currentTimeMillis() - 22100);
        game.run("tick", "key 28");
        assertRequest(only("FWAgentKeys"), "continue", "a1");
        // A reply with closed true closes the screen.
        game.reply("FWAgentKeys", json("{'protocol':1,'closed':true}"));
        assertNull(game.screen());
    }

    @Test
    public void aKeyWithoutTheServersTransportKeyIsNotSent() {
        game.reset();
        AgentKeyClient.open("a1", "chat", "");
        // No transport key ever arrives, so Enter sends no key but still empties the input.
        game.run("tick", "type sk-ABCDEFGHIJKLMNOPQRSTUVWXYZ", "key 28");
        assertTrue(game.sent("FWAgentKeys", "open").isEmpty());
        assertEquals("", ((net.minecraft.client.gui.GuiTextField) Game.get(game.screen(), "input")).func_146179_b());
    }

    @Test
    public void profileNamesPicksPersonalitySavesReturnsAndLeads() {
        game.reset();
        AgentProfileClient.open("a1");
        assertRequest(only("FWAgentProfile"), "open", "a1");
        // Before any snapshot, Enter sends nothing.
        game.run("key 28");
        assertTrue(game.sent("FWAgentProfile").isEmpty());
        String snapshot = "{'protocol':1,'agentId':'a1','profile':{'displayName':'Ann','personality':'lively'},'panel':{'online':%s}%s}";
        // An online snapshot lets Enter save the shown name and personality.
        game.reply("FWAgentProfile", json(String.format(snapshot, true, ""))).run("key 28");
        JsonObject save = only("FWAgentProfile", "poll");
        assertRequest(save, "save", "a1");
        assertEquals("Ann", save.get("displayName").getAsString());
        assertEquals("lively", save.get("personality").getAsString());
        // 243,268 picks cute and 243,388 honest; each save follows a reply that carries a message.
        game.reply("FWAgentProfile", json(String.format(snapshot, true, ",'message':'ok'"))).run("click 243 268", "key 28");
        assertEquals("cute", only("FWAgentProfile", "poll").get("personality").getAsString());
        game.reply("FWAgentProfile", json(String.format(snapshot, true, ",'message':'ok'"))).run("key 15", "key 2", "click 243 388");
        assertEquals("honest", only("FWAgentProfile", "poll").get("personality").getAsString());
        // Tab and three Backspaces (14) clear the name Ann; with no name, Enter sends nothing.
        game.reply("FWAgentProfile", json(String.format(snapshot, true, ",'message':'ok'"))).run("key 15", "key 14", "key 14", "key 14", "key 28");
        assertTrue(game.sent("FWAgentProfile", "poll").isEmpty());
        // 574,72 sends return while the panel is online and nothing once it is offline.
        game.run("click 574 72");
        assertRequest(only("FWAgentProfile", "poll"), "return", "a1");
        game.reply("FWAgentProfile", json(String.format(snapshot, false, ""))).run("click 574 72");
        assertTrue(game.sent("FWAgentProfile", "poll").isEmpty());
        game.run("wait 2100", "tick");
        assertRequest(only("FWAgentProfile"), "poll", "a1");
        // Leaving for the equipment screen sends close; 695,72 leads to chat, and Escape also
        // lands in chat and sends close.
        game.run("click 425 72");
        assertTrue(game.screen() instanceof CompanionInventoryScreen);
        assertRequest(only("FWAgentProfile"), "close", "a1");
        AgentProfileClient.open("a1");
        game.run("click 695 72");
        assertTrue(game.screen() instanceof AgentChatScreen);
        AgentProfileClient.open("a1");
        game.lines();
        game.run("key 1");
        assertTrue(game.screen() instanceof AgentChatScreen);
        assertRequest(only("FWAgentProfile"), "close", "a1");
    }

    @Test
    public void profileSnapshotsForOtherAgentsAreIgnoredAndOnlySavedOnesReplaceEdits() {
        game.reset();
        AgentProfileClient.open("a1");
        // A snapshot for a2 is ignored, so Enter still has no snapshot and sends nothing.
        game.reply("FWAgentProfile", json("{'protocol':1,'agentId':'a2','profile':{'displayName':'Bob'}}"));
        game.run("key 28");
        assertTrue(game.sent("FWAgentProfile", "poll", "open").isEmpty());
        game.reply("FWAgentProfile", json("{'protocol':1,'agentId':'a1','profile':{'displayName':'Ann','personality':'odd'}}"));
        // After typing x, a later snapshot that is not marked saved leaves the edit alone. The
        // save carries Annx, and personality odd goes out as honest.
        game.run("type x");
        game.reply("FWAgentProfile", json("{'protocol':1,'agentId':'a1','profile':{'displayName':'Zed','personality':'lazy'}}"));
        game.run("key 28");
        JsonObject save = only("FWAgentProfile", "poll", "open");
        assertEquals("Annx", save.get("displayName").getAsString());
        assertEquals("honest", save.get("personality").getAsString());
        // A snapshot marked saved does replace the fields, so the next save sends Zed and lazy.
        game.reply("FWAgentProfile", json("{'protocol':1,'agentId':'a1','saved':true,'message':'ok','profile':{'displayName':'Zed','personality':'lazy'}}"));
        game.run("key 28");
        save = only("FWAgentProfile", "poll");
        assertEquals("Zed", save.get("displayName").getAsString());
        assertEquals("lazy", save.get("personality").getAsString());
    }

    @Test
    public void equipmentPollsOpensTheBackpackDeliversWhenAllowedPagesAndLeads() {
        game.reset();
        CompanionClient.details("a1");
        assertRequest(only("FWCompanions"), "details", "a1");
        String details = "{'protocol':1,'agentId':'a1','backpack':{'available':true,'totalItems':%d},'operationStatus':{'state':'%s'},"
                + "'inventory':{'hand':{'id':'minecraft:iron_pickaxe'},'items':[{'slot':3,'id':'minecraft:coal','amount':5}]}}";
        // 414,261 opens the backpack and 639,261 delivers; both go out while the state is done and
        // items are held.
        game.reply("FWCompanions", json(String.format(details, 5, "done"))).run("click 414 261", "click 639 261");
        List<JsonObject> sent = game.sent("FWCompanions", "details");
        assertEquals(2, sent.size());
        assertRequest(sent.get(0), "open_bp", "a1");
        assertRequest(sent.get(1), "deliver", "a1");
        // Deliver sends nothing while the state is pending or the backpack holds no items.
        game.reply("FWCompanions", json(String.format(details, 5, "pending"))).run("click 639 261");
        game.reply("FWCompanions", json(String.format(details, 0, "done"))).run("click 639 261");
        assertTrue(game.sent("FWCompanions").isEmpty());
        // Details for a2 are ignored, so the screen keeps the empty backpack and deliver stays
        // silent.
        game.reply("FWCompanions", json("{'protocol':1,'agentId':'a2','backpack':{'available':true,'totalItems':9}}")).run("click 639 261");
        assertTrue(game.sent("FWCompanions").isEmpty());
        // Five clicks on next at 701,413 leave page 4; one click on previous at 355,413 gives 3.
        game.run("click 701 413", "click 701 413", "click 701 413", "click 701 413", "click 701 413");
        assertEquals(4, Game.get(game.screen(), "page"));
        game.run("click 355 413");
        assertEquals(3, Game.get(game.screen(), "page"));
        // A notice for this agent replaces the note the screen shows.
        game.reply("FWCompanions", json("{'protocol':1,'type':'notice','agentId':'a1','message':'done'}"));
        assertEquals("done", Game.get(game.screen(), "note"));
        game.run("wait 2100", "tick");
        assertRequest(only("FWCompanions"), "details", "a1");
        // Header buttons on row 51 lead to chat for a1 (557), the profile (659) and chat again
        // (732); Escape also lands in chat.
        game.run("click 557 51");
        assertEquals("a1", ((AgentChatScreen) game.screen()).selected());
        CompanionClient.details("a1");
        game.run("tick", "click 659 51");
        assertTrue(game.screen() instanceof AgentProfileScreen);
        CompanionClient.details("a1");
        game.run("tick", "click 732 51");
        assertTrue(game.screen() instanceof AgentChatScreen);
        CompanionClient.details("a1");
        game.run("key 1");
        assertTrue(game.screen() instanceof AgentChatScreen);
    }

    @Test
    public void nextCyclesTheRosterAndPhaseLabelsStates() {
        // With an empty roster, next returns its argument. Otherwise it moves to the following id,
        // wraps from last to first, and returns the first id for an unknown one.
        game.reply("FWCompanions", json("{'protocol':1,'type':'roster','agents':[]}"));
        assertEquals("x", CompanionClient.next("x"));
        game.reply("FWCompanions", json("{'protocol':1,'type':'roster','agents':[{'id':'a'},{'id':'b'},{'id':'c'}]}"));
        assertEquals("a", CompanionClient.next("c"));
        assertEquals("c", CompanionClient.next("b"));
        assertEquals("a", CompanionClient.next("z"));
        // An unknown phase falls back to a default label.
        assertEquals("待命", CompanionClient.phase("stopped"));
        assertEquals("遇到问题", CompanionClient.phase("error"));
        assertEquals("在线", CompanionClient.phase("unknown"));
    }

    @Test
    public void malformedOrWrongProtocolPacketsAreDroppedOnEveryChannel() {
        game.reset();
        // Each channel gets broken JSON, a non-numeric protocol and the protocol number it
        // rejects: 1 for FWActivity and 2 for the others. Even with openScreen true, no screen
        // opens.
        String[][] wrong = {{"FWActivity", "1"}, {"FWAgentChat", "2"}, {"FWAgentKeys", "2"}, {"FWAgentProfile", "2"}};
        for (String[] channel : wrong) {
            game.reply(channel[0], "{broken").reply(channel[0], json("{'protocol':'x','openScreen':true,'agentId':'a1'}"));
            game.reply(channel[0], json("{'protocol':" + channel[1] + ",'openScreen':true,'agentId':'a1'}"));
            assertNull(channel[0], game.screen());
        }
        // A roster reply without protocol, or a broken one, leaves the earlier a,b roster in
        // place, so next(a) is still b.
        game.reply("FWCompanions", json("{'protocol':1,'type':'roster','agents':[{'id':'a'},{'id':'b'}]}"));
        game.reply("FWCompanions", json("{'type':'roster','agents':[]}")).reply("FWCompanions", "{broken");
        assertEquals("b", CompanionClient.next("a"));
    }
}
