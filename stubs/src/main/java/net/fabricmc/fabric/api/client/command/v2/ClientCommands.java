// Stand-in for Fabric API's ClientCommands (net.fabricmc.fabric.api.client.command.v2.ClientCommands), written for this project's stand-in host:
// builds the client command tree and runs typed command lines through it, as the chat screen does.
package net.fabricmc.fabric.api.client.command.v2;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.core.HolderLookup;
import net.minecraft.network.chat.Component;

public final class ClientCommands {
    private static final FabricClientCommandSource SOURCE = new FabricClientCommandSource() {};
    private static CommandDispatcher<FabricClientCommandSource> dispatcher;

    private ClientCommands() {}

    public static LiteralArgumentBuilder<FabricClientCommandSource> literal(String name) {
        return LiteralArgumentBuilder.literal(name);
    }

    public static <T> RequiredArgumentBuilder<FabricClientCommandSource, T> argument(String name, ArgumentType<T> type) {
        return RequiredArgumentBuilder.argument(name, type);
    }

    /** The client's dispatcher, filled once through the registration callback. */
    public static synchronized CommandDispatcher<FabricClientCommandSource> getDispatcher() {
        if (dispatcher == null) {
            dispatcher = new CommandDispatcher<>();
            ClientCommandRegistrationCallback.EVENT.invoker().register(dispatcher, HolderLookup.Provider.BUILT_IN);
        }
        return dispatcher;
    }

    public static FabricClientCommandSource source() { return SOURCE; }

    /** A command line from the chat, without its slash: a client command runs here, any other goes to the server. */
    public static void sendCommand(String line) {
        String root = line.split(" ", 2)[0];
        if (getDispatcher().getRoot().getChildren().stream().anyMatch(node -> node.getName().equals(root))) execute(line);
        else Minecraft.getInstance().getConnection().sendCommand(line);
    }

    /** Runs a typed line without its slash; a syntax error is shown in red in the chat, as the game does. */
    public static boolean execute(String line) {
        try {
            getDispatcher().execute(line, SOURCE);
            return true;
        } catch (CommandSyntaxException e) {
            SOURCE.sendError(Component.literal(e.getMessage()).withStyle(ChatFormatting.RED));
            return false;
        }
    }
}
