/*
 * Bridges the optional gun mod with id "tacz" by naming its classes only as strings and calling
 * them through reflection, so this class runs whether or not that mod is present.
 * collectGunEntries reads the mod's client gun index and turns each gun into a VirtualEntry with
 * an id, a namespace, a display name, type "gun" and an icon stack. appendVirtualKeys goes the
 * other way and adds a given stack's gun id to a caller's key set. Both public methods check
 * isAvailable first, and each reflective helper turns any failure into an empty or null result
 * instead of throwing.
 */
package punchy.compat;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import punchy.platform.Services;

public final class TaczBlacklistCompat {
    private static final String TACZ_MOD_ID = "tacz";
    /**
     * These names are resolved with Class.forName at call time; if one cannot be found, the method
     * using it falls back instead of failing.
     */
    private static final String TIMELESS_API_CLASS = "com.tacz.guns.api.TimelessAPI";
    private static final String GUN_ITEM_MANAGER_CLASS = "com.tacz.guns.api.item.gun.GunItemManager";
    private static final String GUN_ITEM_INTERFACE = "com.tacz.guns.api.item.IGun";
    private static final String CLIENT_GUN_INDEX_CLASS = "com.tacz.guns.client.resource.index.ClientGunIndex";
    private static final String REGISTRY_OBJECT_CLASS = "net.minecraftforge.registries.RegistryObject";
    private static final String GUN_BASE_ITEM_ID = "tacz:modern_kinetic_gun";

    private TaczBlacklistCompat() {
    }

    /**
     * Both public methods use this check. It is false when the platform service is not set up or
     * the mod is not loaded, so no reflection runs without the mod.
     */
    public static boolean isAvailable() {
        return Services.PLATFORM != null && Services.PLATFORM.isModLoaded(TACZ_MOD_ID);
    }

    public static List<VirtualEntry> collectGunEntries() {
        if (!isAvailable()) {
            return List.of();
        }

        try {
            Class<?> timelessApiClass = Class.forName(TIMELESS_API_CLASS);
            Method getAllClientGunIndexMethod = timelessApiClass.getMethod("getAllClientGunIndex");
            // The method is static, so the receiver is null. The result is used only if it is
            // Iterable, and each element must be a Map.Entry whose key is a ResourceLocation, or
            // it is skipped.
            Object rawEntries = getAllClientGunIndexMethod.invoke(null);
            if (!(rawEntries instanceof Iterable<?> iterable)) {
                return List.of();
            }

            ArrayList<VirtualEntry> entries = new ArrayList<>();
            for (Object rawEntry : iterable) {
                if (!(rawEntry instanceof Map.Entry<?, ?> entry)) {
                    continue;
                }

                ResourceLocation id = asResourceLocation(entry.getKey());
                if (id == null) {
                    continue;
                }

                String displayName = resolveGunDisplayName(entry.getValue(), id);
                ItemStack icon = createGunIconStack(id);
                // Id and namespace are lowercased with Locale.ROOT, so matching does not depend on
                // the default locale; the display name keeps its case.
                entries.add(new VirtualEntry(
                    id.toString().toLowerCase(Locale.ROOT),
                    id.m_135827_().toLowerCase(Locale.ROOT),
                    displayName,
                    "gun",
                    icon
                ));
            }

            return entries;
        } catch (Throwable ignored) {
            return List.of();
        }
    }

    public static void appendVirtualKeys(ItemStack stack, Set<String> keys) {
        // Nothing is added for null arguments, when m_41619_ reports true for the stack, when the
        // mod is absent, or when the stack is not a gun.
        if (!isAvailable() || stack == null || stack.m_41619_() || keys == null) {
            return;
        }

        ResourceLocation gunId = resolveGunId(stack);
        if (gunId != null) {
            keys.add(gunId.toString());
        }
    }

    private static String resolveGunDisplayName(Object clientGunIndex, ResourceLocation id) {
        if (clientGunIndex != null) {
            try {
                Class<?> indexClass = Class.forName(CLIENT_GUN_INDEX_CLASS);
                if (indexClass.isInstance(clientGunIndex)) {
                    Method getNameMethod = indexClass.getMethod("getName");
                    Object result = getNameMethod.invoke(clientGunIndex);
                    if (result instanceof String name && !name.isBlank()) {
                        return name;
                    }
                }
            } catch (Throwable ignored) {
                // Ignore API changes and fallback to id humanization.
            }
        }

        // Example of the fallback: a value of "long_rifle-mk2" becomes "Long Rifle Mk2".
        return humanizePath(id.m_135815_());
    }

    /**
     * Tries the gun's own registered item first, then the mod's base gun item, then a fixed
     * vanilla item. Each of the first two is accepted only if m_41619_ reports false.
     */
    private static ItemStack createGunIconStack(ResourceLocation gunId) {
        ItemStack exactStack = createRegisteredGunStack(gunId);
        if (!exactStack.m_41619_()) {
            return exactStack;
        }

        ItemStack fallback = createFallbackGunBaseStack();
        if (!fallback.m_41619_()) {
            return fallback;
        }

        // Placeholder so the icon is never empty.
        return new ItemStack(Items.f_42717_);
    }

    private static ItemStack createRegisteredGunStack(ResourceLocation gunId) {
        try {
            Class<?> gunItemManagerClass = Class.forName(GUN_ITEM_MANAGER_CLASS);
            Method getGunItemRegistryObjectMethod = gunItemManagerClass.getMethod("getGunItemRegistryObject", String.class);
            // The lookup takes the id as a string. A null result, a result that is not a
            // RegistryObject, or a get() that yields something other than an Item all give
            // f_41583_.
            Object registryObject = getGunItemRegistryObjectMethod.invoke(null, gunId.toString());
            if (registryObject == null) {
                return ItemStack.f_41583_;
            }

            Class<?> registryObjectClass = Class.forName(REGISTRY_OBJECT_CLASS);
            if (!registryObjectClass.isInstance(registryObject)) {
                return ItemStack.f_41583_;
            }

            Method getMethod = registryObjectClass.getMethod("get");
            Object itemObject = getMethod.invoke(registryObject);
            if (!(itemObject instanceof Item item)) {
                return ItemStack.f_41583_;
            }

            ItemStack stack = item.m_7968_();
            return stack == null ? ItemStack.f_41583_ : stack;
        } catch (Throwable throwable) {
            return ItemStack.f_41583_;
        }
    }

    private static ItemStack createFallbackGunBaseStack() {
        try {
            // Looks up the fixed base id in the item registry; any failure, or no match, gives
            // f_41583_.
            Optional<Item> item = BuiltInRegistries.f_257033_.m_6612_(new ResourceLocation(GUN_BASE_ITEM_ID));
            if (item.isPresent()) {
                ItemStack stack = item.get().m_7968_();
                return stack == null ? ItemStack.f_41583_ : stack;
            }
        } catch (Throwable ignored) {
            // Ignore if TACZ base item is unavailable.
        }

        return ItemStack.f_41583_;
    }

    private static ResourceLocation resolveGunId(ItemStack stack) {
        try {
            // getIGunOrNull is called statically and returns null for stacks that are not guns.
            // getGunId is then called on the accessor it returns, with the same stack.
            Class<?> gunInterfaceClass = Class.forName(GUN_ITEM_INTERFACE);
            Method getIGunOrNullMethod = gunInterfaceClass.getMethod("getIGunOrNull", ItemStack.class);
            Object gunAccessor = getIGunOrNullMethod.invoke(null, stack);
            if (gunAccessor == null) {
                return null;
            }

            Method getGunIdMethod = gunInterfaceClass.getMethod("getGunId", ItemStack.class);
            Object result = getGunIdMethod.invoke(gunAccessor, stack);
            return asResourceLocation(result);
        } catch (Throwable throwable) {
            return null;
        }
    }

    private static ResourceLocation asResourceLocation(Object value) {
        return value instanceof ResourceLocation id ? id : null;
    }

    private static String humanizePath(String path) {
        if (path == null || path.isBlank()) {
            return "Unknown TACZ Gun";
        }

        // Splits on runs of underscores and hyphens and capitalises only the first letter of each
        // piece. A leading separator leaves an empty piece, which is skipped. If nothing remains,
        // as for "__", the raw path is returned.
        String[] parts = path.split("[_\\-]+");
        StringBuilder builder = new StringBuilder();
        for (String part : parts) {
            if (part == null || part.isBlank()) {
                continue;
            }

            if (builder.length() > 0) {
                builder.append(' ');
            }

            builder.append(Character.toUpperCase(part.charAt(0)));
            if (part.length() > 1) {
                builder.append(part.substring(1));
            }
        }

        return builder.length() > 0 ? builder.toString() : path;
    }

    public record VirtualEntry(String id, String namespace, String displayName, String type, ItemStack icon) {
        /**
         * Lowercased join of all the text fields. For example, display "Long Rifle" with id
         * "tacz:long_rifle" gives "long rifle tacz:long_rifle tacz gun".
         */
        public String searchName() {
            return (displayName + " " + id + " " + namespace + " " + type).toLowerCase(Locale.ROOT);
        }
    }
}
