// Stand-in of the Velocity API for running the plug-in without a Velocity proxy; holds only what the plug-in calls.
package com.velocitypowered.api.event.proxy;

public final class ProxyShutdownEvent {
}
