/*
 * Loads the mod from a prewritten config and checks the following: it reads the file and saves it
 * back, registers its key binding and five channels, announces four channels on the first tick,
 * and sends exactly one hello on the fortieth tick.
 */
package com.torvovio.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import net.minecraftforge.fml.client.registry.ClientRegistry;
import net.minecraftforge.fml.common.network.NetworkRegistry;

import org.junit.Test;

/** Loading the mod and the hello 40 ticks after joining. */
public class LoadTest {
    @Test
    public void loadReadsTheConfigRegistersAndSaysHelloOnce() throws Exception {
        File file = new File(Game.CONFIG, "friendsactivity.cfg");
        Game.CONFIG.mkdirs();
        Files.write(file.toPath(), Arrays.asList("ui {", "    B:reducedMotion=true", "}"), StandardCharsets.UTF_8);
        Game game = new Game();
        assertTrue(FriendsActivity.reducedMotion);
        // The comment text in the file shows the mod wrote its config back after reading it.
        assertTrue(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).contains("# Skip the short reward reveal effect"));
        assertTrue(ClientRegistry.KEY_BINDINGS.stream().anyMatch(binding -> binding.func_151463_i() == 62));
        for (String channel : new String[] {"FWActivity", "FWAgentChat", "FWAgentKeys", "FWAgentProfile", "FWCompanions"}) {
            assertNotNull(channel, NetworkRegistry.INSTANCE.channel(channel));
        }
        game.run("tick");
        // FWActivity is registered but left out of the announced list.
        assertEquals(Arrays.asList("> REGISTER FWAgentChat", "> REGISTER FWAgentKeys", "> REGISTER FWAgentProfile",
                "> REGISTER FWCompanions"), game.lines());
        // Ticks 2 to 39 stay quiet; the next one, the 40th, carries the hello with count 1.
        game.run("tick 38");
        assertTrue(game.lines().isEmpty());
        game.run("tick");
        assertEquals(Arrays.asList("> FWActivity {\"action\":\"hello\",\"tab\":\"home\",\"key\":\"\",\"count\":1}"), game.lines());
        // A hundred more ticks send nothing, so the hello goes out once.
        game.run("tick 100");
        List<String> later = game.lines();
        assertTrue(later.toString(), later.isEmpty());
    }
}
