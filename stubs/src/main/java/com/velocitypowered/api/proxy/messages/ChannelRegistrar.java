// Stand-in of the Velocity API for running the plug-in without a Velocity proxy; holds only what the plug-in calls.
package com.velocitypowered.api.proxy.messages;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class ChannelRegistrar {
    private final Set<MinecraftChannelIdentifier> registered = ConcurrentHashMap.newKeySet();

    public void register(MinecraftChannelIdentifier... identifiers) {
        // Records the channels only; nothing in this stub reads them.
        registered.addAll(java.util.Arrays.asList(identifiers));
    }
}
