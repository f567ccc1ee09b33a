// Stand-in for Forge's RegisterCommandsEvent: posted on the game bus when the server builds its command dispatcher,
// so mods add their command trees.
package net.minecraftforge.event;

import com.mojang.brigadier.CommandDispatcher;

import net.minecraft.commands.CommandSourceStack;
import net.minecraftforge.eventbus.api.Event;

public class RegisterCommandsEvent extends Event {
    private final CommandDispatcher<CommandSourceStack> dispatcher;

    /**
     * Leaves the build context null; Forge's event always carries one.
     */
    public RegisterCommandsEvent(CommandDispatcher<CommandSourceStack> dispatcher) {
        this.dispatcher = dispatcher;
    }

    // The registries the command arguments read; set when the event is posted with them.
    private net.minecraft.commands.CommandBuildContext buildContext;

    public RegisterCommandsEvent(CommandDispatcher<CommandSourceStack> dispatcher,
                                 net.minecraft.commands.CommandBuildContext buildContext) {
        this(dispatcher);
        this.buildContext = buildContext;
    }

    public net.minecraft.commands.CommandBuildContext getBuildContext() {
        return this.buildContext;
    }

    public CommandDispatcher<CommandSourceStack> getDispatcher() {
        return this.dispatcher;
    }
}
