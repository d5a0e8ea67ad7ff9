/*
 * Drives the activity center through the shared Game harness: F4 or a server reply shows
 * ActivityScreen, key presses, wheel turns and clicks are fed in, and each step checks the packets
 * the screen sends back, mostly on FWActivity. The screen drops new requests while one is waiting
 * for its reply. So open() resets the harness and answers the first open request with a protocol-2
 * state, and answer() frees the screen again between steps. Clicks are given in panel units and
 * shifted by the offsets the screen stored for its last frame.
 */
package com.torvovio.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import net.minecraft.client.gui.GuiScreen;

import org.junit.BeforeClass;
import org.junit.Test;

/** The activity center, its tabs, keyboard and wheel. */
public class ActivityScreenTest {
    /**
     * Shared by every test; the companion roster kept by CompanionClient survives reset(), which
     * the rail tests rely on.
     */
    private static Game game;

    @BeforeClass
    public static void load() { game = new Game().run("tick 41"); }

    /**
     * Lets JSON be written with single quotes inside Java strings; any apostrophe inside a value
     * would be turned too, so values here must not contain one.
     */
    private static String json(String text) { return text.replace('\'', '"'); }

    /** Opens the screen with F4 and answers its open request with this protocol-2 state. */
    private static ActivityScreen open(String state) {
        // Key code 62 is F4 in LWJGL; the key and tick open the screen and send its open request,
        // which the protocol-2 reply then answers.
        game.reset().run("key 62", "tick").reply("FWActivity", json("{'protocol':2," + state + "}"));
        game.lines();
        return (ActivityScreen) game.screen();
    }

    /** Clicks at a position in panel units of the last drawn frame. */
    private static void click(int x, int y) {
        GuiScreen screen = game.screen();
        // No scale factor is applied, so panel units match screen pixels only while the panel is
        // drawn unscaled; Math.round turns the stored float offsets into whole pixels.
        game.run("click " + (x + Math.round((Float) Game.get(screen, "offsetX"))) + " " + (y + Math.round((Float) Game.get(screen, "offsetY"))));
    }

    /**
     * Requires exactly one FWActivity packet and checks its action, tab, key and count; on a wrong
     * size the whole packet list is printed in the failure.
     */
    private static void assertSent(String action, String tab, String key, int count) {
        List<JsonObject> sent = game.sent("FWActivity");
        assertEquals(sent.toString(), 1, sent.size());
        assertEquals(action, sent.get(0).get("action").getAsString());
        assertEquals(tab, sent.get(0).get("tab").getAsString());
        assertEquals(key, sent.get(0).get("key").getAsString());
        assertEquals(count, sent.get(0).get("count").getAsInt());
    }

    private static void assertNothingSent() {
        List<JsonObject> sent = game.sent("FWActivity");
        assertTrue(sent.toString(), sent.isEmpty());
    }

    /** Answers the pending request so the screen takes the next one. */
    private static void answer(String state) { game.reply("FWActivity", json("{'protocol':2," + state + "}")); game.lines(); }

    /**
     * F4 toggles the screen but never replaces another screen that is already showing.
     */
    @Test
    public void f4OpensAndClosesTheScreenButNotOverAnotherOne() {
        game.reset().run("key 62", "tick");
        assertTrue(game.screen() instanceof ActivityScreen);
        assertSent("open", "home", "", 1);
        game.run("key 62", "tick");
        assertNull(game.screen());
        // With a plain GuiScreen up, F4 leaves it in place and sends nothing.
        game.main.game.func_147108_a(new GuiScreen());
        game.lines();
        game.run("key 62", "tick");
        assertEquals(GuiScreen.class, game.screen().getClass());
        assertNothingSent();
    }

    @Test
    public void onlyAProtocolTwoReplyFillsTheScreenAndOpenScreenOpensIt() {
        game.reset().run("key 62", "tick").lines();
        // A protocol-1 reply is ignored, so the open request stays pending and the travel tab
        // click is dropped. The left tabs sit 28 units apart, with travel at 79+28 and
        // achievements at 79+56.
        game.reply("FWActivity", json("{'protocol':1,'tab':'travel'}"));
        click(53, 79 + 28);
        assertNothingSent();
        game.reply("FWActivity", json("{'protocol':2}"));
        click(53, 79 + 28);
        assertSent("open", "travel", "", 1);
        // With no screen showing, a plain protocol-2 reply opens nothing; only openScreen true
        // opens it, on the tab the reply names.
        game.reset().reply("FWActivity", json("{'protocol':2}"));
        assertNull(game.screen());
        game.reply("FWActivity", json("{'protocol':2,'openScreen':true,'tab':'shop'}"));
        assertEquals("shop", Game.get(game.screen(), "tab"));
    }

    @Test
    public void aPendingRequestBlocksOthersUntilItTimesOutAfterEightSeconds() {
        ActivityScreen screen = open("'tab':'checkin','catalogValid':true");
        // The first tab click sends travel and leaves that request pending, so the achievements
        // click right after it is dropped.
        click(53, 79 + 28);
        click(53, 79 + 56);
        assertSent("open", "travel", "", 1);
        // The screen's own requested time and the shared FriendsActivity.lastRequest are aged
        // together. At 7000 ms the block still holds; at 8100 ms, past eight seconds, the next
        // tick frees it.
        Game.set(screen, "requested", System.currentTimeMillis() - 7000);
        FriendsActivity.lastRequest = System.currentTimeMillis() - 7000;
        click(53, 79 + 56);
        assertNothingSent();
        Game.set(screen, "requested", System.currentTimeMillis() - 8100);
        FriendsActivity.lastRequest = System.currentTimeMillis() - 8100;
        game.run("tick");
        click(53, 79 + 56);
        assertSent("open", "achievements", "", 1);
    }

    @Test
    public void theCloseButtonClosesTheScreen() {
        open("'tab':'shop'");
        click(600 - 30, 24);
        assertNull(game.screen());
    }

    @Test
    public void homeCardsButtonsAndTheCompanionRail() {
        // The roster reply comes before open(), yet the rail later shows a1, so reset() keeps the
        // roster.
        game.reply("FWCompanions", json("{'protocol':1,'type':'roster','agents':[{'id':'a1','name':'Ann','phase':'working'}]}"));
        open("'tab':'home'");
        // The checkin card, the workers card and the rewards button each send open for their tab;
        // answer() in between clears the pending request so the next click goes out.
        click(120 + 157 + 74, 193);
        assertSent("open", "checkin", "", 1);
        answer("'tab':'home'");
        click(526, 108);
        assertSent("open", "workers", "", 1);
        answer("'tab':'home'");
        click(470, 353);
        assertSent("open", "rewards", "", 1);
        answer("'tab':'home'");
        // The rail entry for a1 leaves for CompanionInventoryScreen and names a1 in its
        // FWCompanions request.
        click(680, 130);
        assertTrue(game.screen() instanceof CompanionInventoryScreen);
        assertEquals("a1", game.sent("FWCompanions").get(0).get("agentId").getAsString());
        open("'tab':'home'");
        // On the home tab the hub button sends action hub and closes the screen at once.
        click(233, 353);
        assertSent("hub", "home", "", 1);
        assertNull(game.screen());
    }

    @Test
    public void theRailHooksMatchTheCompactHeaderOnTheHomeTabAlone() throws Exception {
        // The hooks serve a home screen that draws no rail itself; this one is narrow enough for the compact header.
        Field nativeHome = CompanionClient.class.getDeclaredField("nativeHome");
        // nativeHome is a private static field, so it is set by reflection; the finally block puts
        // it back to true for the other tests.
        nativeHome.setAccessible(true);
        nativeHome.set(null, false);
        try {
            game.reply("FWCompanions", json("{'protocol':1,'type':'roster','agents':[{'id':'a1'},{'id':'a2'}]}"));
            open("'tab':'home'");
            // The point 650,80 misses the hooks and the screen stays. The hook at 650,20 does
            // nothing on the shop tab, and on the home tab it opens the inventory of the first
            // agent, a1.
            click(650, 80);
            assertTrue(game.screen() instanceof ActivityScreen);
            answer("'tab':'shop'");
            click(650, 20);
            assertTrue(game.screen() instanceof ActivityScreen);
            answer("'tab':'home'");
            click(650, 20);
            assertEquals("a1", ((CompanionInventoryScreen) game.screen()).agentId());
        } finally {
            nativeHome.set(null, true);
        }
    }

    @Test
    public void theRosterIsPolledEveryTwoSecondsWhileTheScreenIsOpen() {
        open("'tab':'shop'");
        // Once more than two seconds have passed, one roster poll goes out; a tick straight after
        // sends none.
        game.run("wait 2100", "tick");
        List<JsonObject> polls = game.sent("FWCompanions");
        assertEquals(1, polls.size());
        assertEquals("roster", polls.get(0).get("action").getAsString());
        game.run("tick");
        assertTrue(game.sent("FWCompanions").isEmpty());
    }

    @Test
    public void travelDestinationsAndTheHubButtonSendTravelAndClose() {
        open("'tab':'travel'");
        // A destination card sends travel with its own key and closes the screen. The hub button
        // at 352,353 sends travel with key hub, unlike the hub action of the home tab.
        click(277 + 74, 150);
        assertSent("travel", "travel", "homes", 1);
        assertNull(game.screen());
        open("'tab':'travel'");
        click(352, 353);
        assertSent("travel", "travel", "hub", 1);
        assertNull(game.screen());
    }

    @Test
    public void achievementsSwitchRoutesPageAndClaimOnlyWhatIsReady() {
        String node = "{'key':'%s','available':true,'completed':true,'claimed':false}";
        // The replace turns completed to false for n1 only; n0, n2 and n3 stay available,
        // completed and unclaimed. Route b1 is empty and b2 holds all four nodes.
        String nodes = "[" + String.format(node, "n0") + "," + String.format(node, "n1").replace("true,'claimed'", "false,'claimed'")
                + "," + String.format(node, "n2") + "," + String.format(node, "n3") + "]";
        String routes = "'branches':[{'key':'b1','nodes':[]},{'key':'b2','nodes':" + nodes + "}]";
        open("'tab':'achievements','achievements':{'enabled':true," + routes + "}");
        // Switching to route b2 is local and sends nothing.
        click(120 + 117 + 55, 98);
        assertNothingSent();
        // Rows are 64 units apart: the second row is n1, which is not completed, so it gives no
        // claim.
        click(529, 165 + 64 + 29);
        assertNothingSent();
        click(529, 165 + 29);
        assertSent("claimachievement", "achievements", "n0", 1);
        answer("'tab':'achievements','achievements':{'enabled':true," + routes + "}");
        // 571,140 pages forward and the first row becomes n3, so a page holds three nodes; the
        // reply at 361 kept route b2 selected.
        click(571, 140);
        click(529, 165 + 29);
        assertSent("claimachievement", "achievements", "n3", 1);
        // With enabled false, the same route switch and claim send nothing.
        open("'tab':'achievements','achievements':{'enabled':false," + routes + "}");
        click(120 + 117 + 55, 98);
        click(529, 165 + 29);
        assertNothingSent();
    }

    @Test
    public void workersHireFollowStopDismissPollAndOpenTheChat() {
        String online = "'tab':'workers','workers':{'online':true,'workerName':'W','state':'working','role':'miner'}";
        ActivityScreen screen = open(online);
        // The hire card at this spot sends key lumber whatever role the current worker has.
        click(120 + 157 + 74, 268);
        assertSent("workerhire", "workers", "lumber", 1);
        answer(online);
        click(194, 353);
        assertSent("workerfollow", "workers", "", 1);
        answer(online);
        click(351, 353);
        assertSent("workerstop", "workers", "", 1);
        answer(online);
        // Dismiss only opens a confirm modal; its confirm button at 380,246 sends workerdismiss.
        click(509, 353);
        assertNothingSent();
        click(380, 246);
        assertSent("workerdismiss", "workers", "", 1);
        screen = open("'tab':'workers','workers':{'online':false,'workerName':'W','state':'offline'}");
        // While the worker is offline, follow and stop send nothing.
        click(194, 353);
        click(351, 353);
        assertNothingSent();
        // Aging lastWorkers past five seconds makes the next tick refresh the workers tab with an
        // open request.
        Game.set(screen, "lastWorkers", System.currentTimeMillis() - 5100);
        game.run("tick");
        assertSent("open", "workers", "", 1);
        // The chat link leaves for AgentChatScreen; apart from polls, its first FWAgentChat
        // request is open.
        click(524, 95);
        assertTrue(game.screen() instanceof AgentChatScreen);
        assertEquals("open", game.sent("FWAgentChat", "poll").get(0).get("action").getAsString());
    }

    @Test
    public void checkInOnlyWhenUnsignedAndTheCatalogIsValid() {
        // Check-in needs signed not true and catalogValid true; a missing signed field counts as
        // unsigned.
        open("'tab':'checkin','catalogValid':true,'signed':true");
        click(233, 353);
        assertNothingSent();
        open("'tab':'checkin','catalogValid':false");
        click(233, 353);
        assertNothingSent();
        open("'tab':'checkin','catalogValid':true");
        click(233, 353);
        assertSent("checkin", "checkin", "", 1);
    }

    @Test
    public void exchangeOneOrTheMostWithinRateStockAndQuota() {
        String row = "'tab':'exchange','catalogValid':true,'dailyCap':3000,'earnedToday':%d,'exchange':[{'key':'coal','rate':10,'have':%d}]";
        // Inputs are rate, stock (have) and earned points against dailyCap 3000. 360,138 exchanges
        // one and 490,138 the most, which here is count 64.
        open(String.format(row, 2950, 100));
        click(360, 138);
        assertSent("exchange", "exchange", "coal", 1);
        answer(String.format(row, 2950, 100));
        click(490, 138);
        assertSent("exchange", "exchange", "coal", 64);
        // Four clicks, two with nothing in stock and two with only 5 points of room left, all send
        // nothing; a single check at the end covers them.
        open(String.format(row, 0, 0));
        click(360, 138);
        click(490, 138);
        open(String.format(row, 2995, 100));
        click(360, 138);
        click(490, 138);
        assertNothingSent();
    }

    @Test
    public void lotteryDrawsRevealsSkipsAndSavesTheMotionSetting() throws Exception {
        String lottery = "'tab':'lottery','catalogValid':true,'points':20000,'prizes':[{'id':'minecraft:diamond','tier':'稀有'}]";
        // reducedMotion is static and saved to disk, so it is set false here and again at the end
        // of the test.
        FriendsActivity.reducedMotion = false;
        open(lottery);
        // After a single draw, the first click on the reveal at 203,314 sends nothing and the
        // second opens rewards.
        click(194, 353);
        assertSent("draw", "lottery", "", 1);
        answer(lottery + ",'results':[{'id':'minecraft:diamond','amount':2}]");
        click(203, 314);
        assertNothingSent();
        click(203, 314);
        assertSent("open", "rewards", "", 1);
        open(lottery);
        // The ten-draw button only opens a confirm modal; confirming at 380,246 sends draw with
        // count 10.
        click(351, 353);
        assertNothingSent();
        click(380, 246);
        assertSent("draw", "lottery", "", 10);
        // The toggle at 53,346 sets reducedMotion and writes it to friendsactivity.cfg under
        // Game.CONFIG as B:reducedMotion=true.
        click(53, 346);
        assertTrue(FriendsActivity.reducedMotion);
        String saved = new String(Files.readAllBytes(new File(Game.CONFIG, "friendsactivity.cfg").toPath()), StandardCharsets.UTF_8);
        assertTrue(saved, saved.contains("B:reducedMotion=true"));
        // With reduced motion on, one click on the reveal is enough to open rewards.
        answer(lottery + ",'results':[{'id':'minecraft:diamond'},{'id':'minecraft:coal'}]");
        click(203, 314);
        assertSent("open", "rewards", "", 1);
        FriendsActivity.reducedMotion = false;
    }

    @Test
    public void shopBuysThroughTheConfirmModalWhenPointsSuffice() {
        // With 500 points, a price of 1000 never gets a buy through the modal. At price 100 the
        // item click only opens the modal, and the confirm buys s1.
        open("'tab':'shop','catalogValid':true,'points':500,'shop':[{'key':'s1','price':1000}]");
        click(194, 190);
        click(380, 246);
        assertNothingSent();
        open("'tab':'shop','catalogValid':true,'points':500,'shop':[{'key':'s1','price':100}]");
        click(194, 190);
        assertNothingSent();
        click(380, 246);
        assertSent("buy", "shop", "s1", 1);
    }

    @Test
    public void rewardsCollectOnlyWhenSomethingIsPending() {
        // Collect needs a pendingCount above zero.
        open("'tab':'rewards','pendingCount':0");
        click(233, 353);
        assertNothingSent();
        open("'tab':'rewards','pendingCount':2,'pending':[{'id':'minecraft:bread'}]");
        click(233, 353);
        assertSent("collect", "rewards", "", 1);
    }

    @Test
    public void keyboardFocusActivatesEscapeClosesModalThenScreenAndArrowsAndWheelPage() {
        String node = "{'key':'n%d','available':true,'completed':true}";
        StringBuilder nodes = new StringBuilder();
        // Seven nodes in one route, none with a claimed field, so the first row of each page can
        // be claimed.
        for (int i = 0; i < 7; i++) nodes.append(i == 0 ? "" : ",").append(String.format(node, i));
        String achievements = "'tab':'achievements','achievements':{'enabled':true,'branches':[{'key':'b','nodes':[" + nodes + "]}]}";
        open(achievements);
        // The right arrow (205) pages forward, so n3 is the first row.
        game.run("key 205", "tick");
        click(529, 165 + 29);
        assertSent("claimachievement", "achievements", "n3", 1);
        answer(achievements);
        // After two wheel-down notches the first row is n6, which begins the last page.
        game.run("wheel -120", "wheel -120", "tick");
        click(529, 165 + 29);
        assertSent("claimachievement", "achievements", "n6", 1);
        answer(achievements);
        // The left arrow (203) and a wheel-up bring the first row back to n0.
        game.run("key 203", "wheel 120", "tick");
        click(529, 165 + 29);
        assertSent("claimachievement", "achievements", "n0", 1);
        answer(achievements);
        // Tab (15) then Enter (28) activate the focused control, which sends open home. On the
        // rewards tab, Tab with left Shift (42) then Space (57) does the same.
        game.run("key 15", "key 28");
        assertSent("open", "home", "", 1);
        open("'tab':'rewards'");
        game.run("key 15 42", "key 57");
        assertSent("open", "home", "", 1);
        open("'tab':'lottery','catalogValid':true,'points':20000");
        // Escape (key 1) first clears the ten-draw modal, leaving modal empty; only a second
        // Escape closes the screen.
        click(351, 353);
        game.run("key 1");
        assertTrue(game.screen() instanceof ActivityScreen);
        assertEquals("", Game.get(game.screen(), "modal"));
        game.run("key 1");
        assertNull(game.screen());
    }
}
