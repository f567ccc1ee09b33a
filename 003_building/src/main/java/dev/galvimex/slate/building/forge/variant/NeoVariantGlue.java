/*
 * Connects the variant system and crate storage to Forge's global game event bus (not the passed
 * mod bus). A tag reload calls VariantSystem.onTagsReloaded, and each block entity being built is
 * checked: crates get an item-handler capability that wraps the crate's own inventory, is created
 * lazily and is invalidated with the block entity's capabilities.
 */
package dev.galvimex.slate.building.forge.variant;

import dev.galvimex.slate.building.block.CrateBlockEntity;
import dev.galvimex.slate.building.variant.VariantSystem;

import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.common.capabilities.ICapabilityProvider;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.event.AttachCapabilitiesEvent;
import net.minecraftforge.event.TagsUpdatedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.items.IItemHandler;
import net.minecraftforge.items.wrapper.InvWrapper;

import org.jetbrains.annotations.Nullable;

/**
 * Forge-only glue for the variant system: forwards a tag reload to
 * {@link VariantSystem#onTagsReloaded()} and exposes the crate item-handler
 * capability.
 */
public final class NeoVariantGlue {

    /**
     * Key naming this provider among the capabilities attached to a crate.
     */
    private static final ResourceLocation CRATE_ITEMS =
            new ResourceLocation("slate_building", "crate_items");

    private NeoVariantGlue() {}

    public static void init(IEventBus modBus) {
        MinecraftForge.EVENT_BUS.addListener(EventPriority.NORMAL, false, TagsUpdatedEvent.class,
                event -> VariantSystem.onTagsReloaded());

        // Expose the crate's inventory as an item-handler capability.
        MinecraftForge.EVENT_BUS.<BlockEntity, AttachCapabilitiesEvent<BlockEntity>>addGenericListener(BlockEntity.class, NeoVariantGlue::attachCrateItems);
    }

    /** Client-only initialiser; there are no client registrations. */
    public static void initClient(IEventBus modBus) {}

    /** Attach the item-handler capability to every crate block entity. */
    private static void attachCrateItems(AttachCapabilitiesEvent<BlockEntity> event) {
        // Any other block entity gets nothing attached.
        if (!(event.getObject() instanceof CrateBlockEntity crate)) {
            return;
        }
        // One LazyOptional is shared by every lookup, so invalidating it reaches every caller that
        // cached it.
        LazyOptional<IItemHandler> items = LazyOptional.of(() -> new InvWrapper(crate));
        event.addCapability(CRATE_ITEMS, new ICapabilityProvider() {
            @Override
            public <T> LazyOptional<T> getCapability(Capability<T> capability, @Nullable Direction side) {
                // Only an item-handler request receives the wrapper; other capabilities get an
                // empty optional, and the side is ignored, so every face sees the same inventory.
                return ForgeCapabilities.ITEM_HANDLER.orEmpty(capability, items);
            }
        });
        // When the crate's capabilities are invalidated, cached holders are told the handler is
        // gone.
        event.addListener(items::invalidate);
    }
}
