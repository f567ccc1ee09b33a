package dev.galvimex.slate.crafting.team;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.emi.emi.api.EmiApi;
import dev.emi.emi.api.recipe.EmiRecipe;
import dev.galvimex.slate.crafting.Game;
import dev.galvimex.slate.crafting.team.client.PinButton;
import dev.galvimex.slate.crafting.team.client.TeamPage;
import dev.galvimex.slate.crafting.team.client.TeamPinStack;
import dev.galvimex.slate.crafting.team.client.TeamPinsClient;
import dev.galvimex.slate.crafting.team.client.TeamTrees;
import dev.galvimex.slate.crafting.tree.Tree;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.storage.LevelResource;

import org.junit.jupiter.api.Test;

/** Team pins with Dev and Bob in one team: the request, the server's rules and file, and the client's state. */
class TeamPinsJobsTest {
    /** J18, J19, J20: a recipe pinned from the client crosses to the server, is kept in its file and comes back. */
    @Test
    void aPinnedRecipeReachesTheTeamAndItsFile() {
        Game.get();
        assertTrue(TeamPinsClient.active());
        EmiRecipe furnace = EmiApi.getRecipeManager().getRecipe(ResourceLocation.parse("minecraft:blast_furnace"));
        TeamPinsClient.pinRecipe(furnace);
        // Fifty ticks give the request time to reach the server and the team state time to come
        // back.
        Game.in("tick 50");
        assertTrue(TeamPinsClient.pins().stream().anyMatch(p -> p.recipe.equals("minecraft:blast_furnace")
                && p.byName.equals("Dev")), TeamPinsClient.pins().toString());
        // The pins file lives under the world root, at slate/crafting/team-pins.json.
        Path file = Minecraft.getInstance().getSingleplayerServer().getWorldPath(LevelResource.ROOT).resolve("slate/crafting/team-pins.json");
        assertTrue(Files.isRegularFile(file), file.toString());
        // The same recipe a second time is refused and the team keeps one pin of it.
        TeamPinsClient.pinRecipe(furnace);
        Game.in("tick 5");
        assertEquals(1, TeamPinsClient.pins().stream().filter(p -> p.recipe.equals("minecraft:blast_furnace")).count());
    }

    /** J22, J21, J23: the recipe page's pin button pins for the team and the Team page lists it; the planner's team button pins its tree, which comes back as a team chip. */
    @Test
    void pinButtonTeamPageAndTeamTrees() {
        Game.get();
        EmiRecipe pick = EmiApi.getRecipeManager().getRecipe(ResourceLocation.parse("minecraft:iron_pickaxe"));
        assertTrue(PinButton.wanted(pick));
        // The click lands at (6, 6) inside the button placed at (0, 0), using button 0, which is
        // the left button.
        new PinButton(0, 0, pick).mouseClicked(6, 6, 0);
        Game.in("tick 50");
        // The recipe is compared by identity, so the page must list the same recipe object.
        assertTrue(TeamPage.stacks().stream().anyMatch(st -> st instanceof TeamPinStack t && t.getRecipe() == pick), TeamPage.stacks().toString());
        // The tree is opened for the planner, and then the team button pins it.
        Tree.start(pick, true);
        TeamTrees.press();
        Game.in("tick 50");
        assertEquals(1, TeamTrees.quick().size());
        Game.in("esc");
    }
}
