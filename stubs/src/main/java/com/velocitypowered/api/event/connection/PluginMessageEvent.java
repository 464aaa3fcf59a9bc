// Stand-in of the Velocity API for running the plug-in without a Velocity proxy; holds only what the plug-in calls.
package com.velocitypowered.api.event.connection;

import com.velocitypowered.api.proxy.messages.MinecraftChannelIdentifier;

public final class PluginMessageEvent {
    private final Object source;
    private final MinecraftChannelIdentifier identifier;
    private final byte[] data;
    private ForwardResult result;

    public PluginMessageEvent(Object source, MinecraftChannelIdentifier identifier, byte[] data) {
        this.source = source;
        this.identifier = identifier;
        this.data = data;
    }

    public Object getSource() {
        return source;
    }

    public MinecraftChannelIdentifier getIdentifier() {
        return identifier;
    }

    public byte[] getData() {
        return data;
    }

    /**
     * Only stored and never read here; Velocity reads the result to decide whether to forward the
     * message.
     */
    public void setResult(ForwardResult result) {
        this.result = result;
    }

    /** A plug-in took the message, so the proxy does not pass it on. */
    public static final class ForwardResult {
        private ForwardResult() {
        }

        public static ForwardResult handled() {
            return new ForwardResult();
        }
    }
}
