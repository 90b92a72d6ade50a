package app.core2;

import android.content.Intent;
import android.os.Bundle;

/**
 * Turns the intent that started the client into the command line of StartupDelegate.runCommandLine:
 * the extra "args" as given, or the intent's action as the command ("-" + action) with its
 * arguments (sp_category for category commands, sp_synevelId for execute commands).
 */
public final class IntentCommands {

    private IntentCommands() {
    }

    public static String[] parseCommand(Intent intent) {
        if (intent == null) {
            return null;
        }
        Bundle extras = intent.getExtras();
        if (extras != null && extras.getStringArray("args") != null) {
            return extras.getStringArray("args");
        }
        String action = intent.getAction();
        if (action == null || action.startsWith("android.intent.action.")) {
            return null;
        }
        String command = action.toLowerCase();
        if (command.startsWith("category") && extras != null) {
            String[] categories = extras.getStringArray("sp_category");
            if (categories == null) {
                String category = extras.getString("sp_category");
                categories = category != null ? new String[]{category} : new String[0];
            }
            String[] args = new String[categories.length + 1];
            args[0] = "-" + command;
            System.arraycopy(categories, 0, args, 1, categories.length);
            return args;
        }
        if (command.startsWith("execute") && extras != null) {
            return new String[]{"-" + command, String.valueOf(extras.getInt("sp_synevelId"))};
        }
        return new String[]{"-" + command};
    }
}
