package dev.galvimex.slate.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.galvimex.slate.server.service.SelfTest;

import java.io.IOException;
import java.nio.file.Files;

import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.data.registries.VanillaRegistries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.dimension.BuiltinDimensionTypes;
import net.minecraft.world.level.dimension.DimensionType;

import org.junit.jupiter.api.Test;

/**
 * slate_server's in-game self test. It runs here on a stand-in server as /slateserver selftest runs it from the
 * console (no player): the command itself cannot be typed yet, since every command's permission check casts the
 * source to its CommandSourceStackAccessor mixin, which the stand-in game does not apply.
 */
class ServerJobsTest {

    @Test
    void selfTestReportsNoFailure() throws IOException {
        RegistryAccess.Frozen registries = (RegistryAccess.Frozen) VanillaRegistries.createLookup();
        Holder<DimensionType> overworld = registries.registryOrThrow(Registries.DIMENSION_TYPE)
                .getHolderOrThrow(BuiltinDimensionTypes.OVERWORLD);
        MinecraftServer server = new MinecraftServer(registries, overworld,
                Files.createTempDirectory("slate-server-test").resolve("world"));
        SelfTest.Outcome outcome = SelfTest.run(server, null);
        assertTrue(outcome.passed() > 0, "nothing was checked");
        assertEquals(0, outcome.failed(), outcome.passed() + " passed");
    }
}
