package com.hypixel.hytale.server.core.command.system.basecommands;

import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.arguments.system.RequiredArg;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

/** Stand-in for the Hytale server: a command with its subcommands and required arguments. */
public abstract class CommandBase {
    private final String name;
    private final String description;
    private final Map<String, CommandBase> subCommands = new LinkedHashMap<>();
    private final List<RequiredArg<?>> requiredArgs = new ArrayList<>();

    protected CommandBase(String name, String description) {
        this.name = name;
        this.description = description;
    }

    public String getName() {
        return name;
    }

    public Map<String, CommandBase> getSubCommands() {
        return subCommands;
    }

    protected void addSubCommand(CommandBase command) {
        subCommands.put(command.name, command);
    }

    protected <T> RequiredArg<T> withRequiredArg(String name, String description, Function<String, T> type) {
        RequiredArg<T> arg = new RequiredArg<>(name, description, type);
        requiredArgs.add(arg);
        return arg;
    }

    protected abstract void executeSync(CommandContext ctx);

    /** Runs this command, or the subcommand that the first word names, with the words that follow. */
    public void dispatch(CommandContext ctx, String path, List<String> words) {
        path = path + name;
        CommandBase sub = words.isEmpty() ? null : subCommands.get(words.get(0));
        if (sub != null) {
            sub.dispatch(ctx, path + " ", words.subList(1, words.size()));
            return;
        }
        if (words.size() != requiredArgs.size()) {
            StringBuilder usage = new StringBuilder("Usage: " + path);
            if (!subCommands.isEmpty()) usage.append(" [").append(String.join("|", subCommands.keySet())).append("]");
            for (RequiredArg<?> arg : requiredArgs) usage.append(" <").append(arg.name).append(">");
            ctx.sendMessage(Message.raw(usage + " - " + description));
            return;
        }
        for (int i = 0; i < words.size(); i++) {
            ctx.arguments.put(requiredArgs.get(i), requiredArgs.get(i).type.apply(words.get(i)));
        }
        executeSync(ctx);
    }
}
