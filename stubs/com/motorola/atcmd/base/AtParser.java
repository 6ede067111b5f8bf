// Stand-in for the AT command host's parser: handlers register their commands here, and the host
// hands it each command line typed at the terminal.
package com.motorola.atcmd.base;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class AtParser {
    private final Map<String, AtCommandHandler> mExtended = new HashMap<String, AtCommandHandler>();
    private final Map<Character, AtCommandHandler> mBasic = new HashMap<Character, AtCommandHandler>();
    private String mProcessingInput;

    public void register(String command, AtCommandHandler handler) {
        mExtended.put(command.toUpperCase(Locale.ROOT), handler);
    }

    public void register(Character command, AtCommandHandler handler) {
        mBasic.put(Character.toUpperCase(command), handler);
    }

    public void unregister(String command) {
        mExtended.remove(command.toUpperCase(Locale.ROOT));
    }

    public void unregister(Character command) {
        mBasic.remove(Character.toUpperCase(command));
    }

    /** The command being processed, as typed, with its AT prefix. */
    public String getProcessingInput() {
        return mProcessingInput;
    }

    /** Runs one command line; null means the line is not a command and is ignored. */
    AtCommandResult process(String line) {
        if (!line.regionMatches(true, 0, "AT", 0, 2)) {
            return null;
        }
        mProcessingInput = line;
        String body = line.substring(2);
        if (body.isEmpty()) {
            return new AtCommandResult(AtCommandResult.OK);
        }
        if (body.charAt(0) != '+') {
            AtCommandHandler handler = mBasic.get(Character.toUpperCase(body.charAt(0)));
            String arg = body.substring(1);
            if (handler == null || !matches(handler, arg)) {
                return new AtCommandResult(AtCommandResult.ERROR);
            }
            return handler.handleBasicCommand(arg);
        }
        int end = 1;
        while (end < body.length() && body.charAt(end) != '=' && body.charAt(end) != '?') {
            end++;
        }
        AtCommandHandler handler = mExtended.get(body.substring(0, end).toUpperCase(Locale.ROOT));
        String rest = body.substring(end);
        if (handler == null) {
            return new AtCommandResult(AtCommandResult.ERROR);
        } else if (rest.isEmpty()) {
            return handler.handleActionCommand();
        } else if (rest.equals("?")) {
            return handler.handleReadCommand();
        } else if (rest.equals("=?")) {
            return handler.handleTestCommand();
        } else if (rest.charAt(0) == '=' && matches(handler, rest.substring(1))) {
            return handler.handleSetCommand(splitArguments(rest.substring(1)));
        }
        return new AtCommandResult(AtCommandResult.ERROR);
    }

    private static boolean matches(AtCommandHandler handler, String arg) {
        return handler.mArgRegularExpr == null || arg.matches(handler.mArgRegularExpr);
    }

    /** Splits at commas outside quotes: a number is an Integer, anything else a String. */
    static Object[] splitArguments(String text) {
        List<Object> args = new ArrayList<Object>();
        if (text.isEmpty()) {
            return args.toArray();
        }
        StringBuilder arg = new StringBuilder();
        boolean quoted = false;
        for (int i = 0; i <= text.length(); i++) {
            char c = i < text.length() ? text.charAt(i) : ',';
            if (c == ',' && !quoted) {
                String value = arg.toString();
                args.add(value.matches("\\d{1,9}") ? (Object) Integer.valueOf(value) : value);
                arg.setLength(0);
            } else {
                quoted ^= c == '"';
                arg.append(c);
            }
        }
        return args.toArray();
    }
}
