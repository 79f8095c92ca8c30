/*
 * Pulls action requests out of model reply text, where each is written as a <action
 * ...>...</action> block, and also gives the text a user should see with those blocks removed.
 * first looks for the earliest usable block, reads the tag's name=value pairs through attributes
 * and the body through parseFlatObject, and merges them into an AIActionCatalog.Call. visible,
 * first and pending all use the same literal markers, so a block runs from "<action" to the next
 * "</action>". The JSON reading is a loose one-level scan that keeps the pairs it has read before
 * it meets anything it cannot parse.
 */
package com.lantaza.s1;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

final class AIActionParser {

    /**
     * Upper bound, in characters, on a block's attribute text and body text taken together; a
     * longer block is skipped whole rather than cut short.
     */
    static final int MAX_BLOCK = 2048;
    /**
     * Longest accepted action name, checked before the name is trimmed.
     */
    static final int MAX_NAME = 64;

    private static final String OPEN = "<action";
    private static final String CLOSE = "</action>";

    private AIActionParser() {
    }

    /**
     * Copies the text outside blocks and drops each block whole, tags included. An opening marker
     * with no close drops everything from that marker to the end, so a half-written block never
     * shows. Example: "Hi <action name=\"x\">{}</action>  " becomes "Hi   ", and trimming the
     * trailing blank gives "Hi".
     */
    static String visible(String text) {
        if (text == null || text.isEmpty()) {
            return "";
        }
        StringBuilder result = new StringBuilder(text.length());
        int index = 0;
        while (true) {
            int open = text.indexOf(OPEN, index);
            if (open < 0) {
                result.append(text, index, text.length());
                break;
            }
            result.append(text, index, open);
            int close = text.indexOf(CLOSE, open);
            if (close < 0) {
                break;
            }
            index = close + CLOSE.length();
        }
        return trimTrailingBlank(result.toString());
    }

    /**
     * Returns only the first block that passes every check, always with the id "act-1", or null
     * when no block does. A block is skipped when it has no '>' before its close, when its
     * attributes and body together exceed MAX_BLOCK, or when its name attribute is missing, empty
     * or too long. An opening marker with no close ends the search with null.
     */
    static AIActionCatalog.Call first(String text) {
        if (text == null) {
            return null;
        }
        int from = 0;
        while (true) {
            int open = text.indexOf(OPEN, from);
            if (open < 0) {
                return null;
            }
            int close = text.indexOf(CLOSE, open);
            if (close < 0) {
                return null;
            }
            // 开标签之后必须先出现一个 '>'，它就是 <action 属性... > 的收尾。
            int tagEnd = text.indexOf('>', open);
            if (tagEnd < 0 || tagEnd > close) {
                // Restarting just past the marker rather than past the close lets a later
                // "<action" inside the same span still be tried.
                from = open + OPEN.length();
                continue;
            }
            String attrs = text.substring(open + OPEN.length(), tagEnd);
            String body = text.substring(tagEnd + 1, close);
            if (attrs.length() + body.length() > MAX_BLOCK) {
                from = close + CLOSE.length();
                continue;
            }
            Map<String, String> fields = attributes(attrs);
            // The name comes only from the tag attributes; a "name" key in the body JSON stays
            // among the arguments.
            String name = fields.remove("name");
            if (name == null || name.isEmpty() || name.length() > MAX_NAME) {
                from = close + CLOSE.length();
                continue;
            }
            Map<String, String> args = parseFlatObject(body);
            // 标签属性也作为参数：<action name="x" reason="..."> 与正文 JSON 等价。
            for (Map.Entry<String, String> entry : fields.entrySet()) {
                // Body keys win over attributes with the same name. Example: a body of
                // {"reason":"a"} with reason="b" on the tag yields reason "a".
                if (!args.containsKey(entry.getKey())) {
                    args.put(entry.getKey(), entry.getValue());
                }
            }
            // reason is removed only after the merge, so it can come from either the tag or the
            // body; when it is absent the Call gets an empty string.
            String reason = args.remove("reason");
            return new AIActionCatalog.Call("act-1", name.trim(), args,
                    reason == null ? "" : reason);
        }
    }

    /**
     * Looks only at the first opening marker. Returns true when no closing marker follows it, and
     * false for null, for text with no marker, or when the first block is closed, even if a later
     * block is not.
     */
    static boolean pending(String text) {
        if (text == null) {
            return false;
        }
        int open = text.indexOf(OPEN);
        if (open < 0) {
            return false;
        }
        return text.indexOf(CLOSE, open) < 0;
    }

    /**
     * Reads name=value pairs separated by whitespace or commas. Names are runs of letters, digits
     * and underscores, stored lowercased with Locale.US, and a later duplicate replaces the
     * earlier one. A name with no '=' is dropped. An '=' at the end of the input, or a quote that
     * is never closed, stops parsing but keeps the pairs already read.
     */
    private static Map<String, String> attributes(String input) {
        Map<String, String> result = new LinkedHashMap<>();
        if (input == null || input.isEmpty()) {
            return result;
        }
        int i = 0;
        int length = input.length();
        while (i < length) {
            while (i < length && (Character.isWhitespace(input.charAt(i)) || input.charAt(i) == ',')) {
                i++;
            }
            int start = i;
            while (i < length && (Character.isLetterOrDigit(input.charAt(i))
                    || input.charAt(i) == '_')) {
                i++;
            }
            // A character that cannot start a name is passed over one at a time, so stray symbols
            // do not stop parsing.
            if (i == start) {
                i++;
                continue;
            }
            String name = input.substring(start, i);
            while (i < length && Character.isWhitespace(input.charAt(i))) {
                i++;
            }
            if (i >= length || input.charAt(i) != '=') {
                continue;
            }
            i++;
            while (i < length && Character.isWhitespace(input.charAt(i))) {
                i++;
            }
            if (i >= length) {
                break;
            }
            char quote = input.charAt(i);
            String value;
            if (quote == '"' || quote == '\'') {
                i++;
                int end = input.indexOf(quote, i);
                if (end < 0) {
                    break;
                }
                value = input.substring(i, end);
                i = end + 1;
            } else {
                int end = i;
                // A comma ends a bare value only where another name=value pair follows, so a
                // bare list such as identifiers=0C,5C stays whole.
                while (end < length && !Character.isWhitespace(input.charAt(end))
                        && !(input.charAt(end) == ',' && pairAt(input, end + 1))) {
                    end++;
                }
                // Trace for "ids=0C,5C, mode=a": the comma after 0C is followed by "5C," with no
                // '=', so the scan goes on; the comma after 5C is followed by " mode=", so the
                // value ends as "0C,5C".
                value = input.substring(i, end);
                i = end;
            }
            result.put(name.toLowerCase(Locale.US), value);
        }
        return result;
    }

    /** True when a name followed by '=' starts at index, after any whitespace. */
    private static boolean pairAt(String input, int index) {
        // Whitespace is allowed before the name and between the name and '='; reaching the end of
        // the input returns false.
        int i = index;
        while (i < input.length() && Character.isWhitespace(input.charAt(i))) {
            i++;
        }
        int start = i;
        while (i < input.length() && (Character.isLetterOrDigit(input.charAt(i))
                || input.charAt(i) == '_')) {
            i++;
        }
        while (i > start && i < input.length() && Character.isWhitespace(input.charAt(i))) {
            i++;
        }
        return i > start && i < input.length() && input.charAt(i) == '=';
    }

    // 只读平面 JSON：取字符串和标量值，嵌套的对象与数组整体跳过。
    static Map<String, String> parseFlatObject(String text) {
        // Parsing starts at the first '{' anywhere in the text. It stops at the first key that is
        // not double-quoted, at a missing ':', or at an unterminated string, and returns the pairs
        // read so far. A bare scalar is kept as its raw trimmed text up to the next ',' or '}',
        // and a literal null leaves the key out. Example: {"n":3,"o":{"a":1},"z":null} gives only
        // n = "3".
        Map<String, String> result = new LinkedHashMap<>();
        if (text == null) {
            return result;
        }
        String value = text.trim();
        if (value.isEmpty()) {
            return result;
        }
        int brace = value.indexOf('{');
        if (brace < 0) {
            return result;
        }
        int index = brace + 1;
        int length = value.length();
        while (index < length) {
            while (index < length && (Character.isWhitespace(value.charAt(index))
                    || value.charAt(index) == ',')) {
                index++;
            }
            if (index >= length || value.charAt(index) == '}') {
                break;
            }
            if (value.charAt(index) != '"') {
                break;
            }
            int keyEnd = endOfString(value, index);
            if (keyEnd < 0) {
                break;
            }
            String key = unescape(value.substring(index + 1, keyEnd));
            index = keyEnd + 1;
            while (index < length && Character.isWhitespace(value.charAt(index))) {
                index++;
            }
            if (index >= length || value.charAt(index) != ':') {
                break;
            }
            index++;
            while (index < length && Character.isWhitespace(value.charAt(index))) {
                index++;
            }
            if (index >= length) {
                break;
            }
            char first = value.charAt(index);
            if (first == '"') {
                int end = endOfString(value, index);
                if (end < 0) {
                    break;
                }
                result.put(key, unescape(value.substring(index + 1, end)));
                index = end + 1;
                continue;
            }
            if (first == '{' || first == '[') {
                index = skipNested(value, index);
                continue;
            }
            int end = index;
            while (end < length && value.charAt(end) != ',' && value.charAt(end) != '}') {
                end++;
            }
            String raw = value.substring(index, end).trim();
            if (!raw.equals("null")) {
                result.put(key, raw);
            }
            index = end;
        }
        return result;
    }

    /**
     * Given the index of an opening quote, returns the index of its closing quote, or -1 if there
     * is none. A backslash skips the character after it, so an escaped quote does not end the
     * string.
     */
    private static int endOfString(String text, int quote) {
        int i = quote + 1;
        while (i < text.length()) {
            char c = text.charAt(i);
            if (c == '\\') {
                i += 2;
                continue;
            }
            if (c == '"') {
                return i;
            }
            i++;
        }
        return -1;
    }

    /**
     * Returns the index just past the bracket that balances the one at open, or the text length if
     * it never balances. Only brackets of the same kind are counted, and strings are stepped over,
     * so brackets inside strings are ignored. Example: [1,[2]] counts 1, 2, 1, 0 and returns the
     * index after the last ']'.
     */
    private static int skipNested(String text, int open) {
        char close = text.charAt(open) == '{' ? '}' : ']';
        char opener = text.charAt(open);
        int depth = 0;
        int i = open;
        while (i < text.length()) {
            char c = text.charAt(i);
            if (c == '"') {
                i = endOfString(text, i);
                if (i < 0) {
                    return text.length();
                }
            } else {
                if (c == opener) {
                    depth++;
                }
                if (c == close) {
                    depth--;
                    if (depth == 0) {
                        return i + 1;
                    }
                }
            }
            i++;
        }
        return text.length();
    }

    private static String unescape(String value) {
        if (value.indexOf('\\') < 0) {
            return value;
        }
        StringBuilder result = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c != '\\' || i + 1 >= value.length()) {
                result.append(c);
                continue;
            }
            char next = value.charAt(i + 1);
            switch (next) {
                case 'n':
                    result.append('\n');
                    break;
                case 't':
                    result.append('\t');
                    break;
                case 'r':
                    result.append('\r');
                    break;
                case '"':
                case '\\':
                case '/':
                    result.append(next);
                    break;
                case 'u':
                    if (i + 5 < value.length()) {
                        try {
                            result.append((char) Integer.parseInt(value.substring(i + 2, i + 6), 16));
                            // Together with the two increments that follow, this moves past the
                            // backslash, the 'u' and all four hex digits.
                            i += 4;
                            break;
                        } catch (NumberFormatException ignored) {
                        }
                    }
                    result.append(next);
                    break;
                default:
                    result.append(next);
            }
            i++;
        }
        return result.toString();
    }

    /**
     * Drops only trailing whitespace; leading whitespace stays.
     */
    private static String trimTrailingBlank(String text) {
        int length = text.length();
        while (length > 0 && Character.isWhitespace(text.charAt(length - 1))) {
            length--;
        }
        return text.substring(0, length);
    }
}
