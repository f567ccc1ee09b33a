// Stand-in for EMI's QDCSS: its settings file format, blocks of "key: value;" lines under a
// selector ("general { enabled: true; }"), read as "selector.key".
package dev.emi.emi.com.unascribed.qdcss;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

public class QDCSS {
    private final String name;
    private final Map<String, String> values;

    private QDCSS(String name, Map<String, String> values) {
        this.name = name;
        this.values = values;
    }

    public static QDCSS load(String name, String text) {
        Map<String, String> values = new LinkedHashMap<>();
        String selector = "";
        StringBuilder token = new StringBuilder();
        String cleaned = text.replaceAll("(?s)/\\*.*?\\*/", "");
        for (int i = 0; i < cleaned.length(); i++) {
            char c = cleaned.charAt(i);
            if (c == '{') {
                selector = token.toString().trim();
                token.setLength(0);
            } else if (c == '}') {
                selector = "";
                token.setLength(0);
            } else if (c == ';') {
                String line = token.toString().trim();
                int colon = line.indexOf(':');
                if (colon > 0) {
                    String key = line.substring(0, colon).trim();
                    values.put(selector.isEmpty() ? key : selector + "." + key, line.substring(colon + 1).trim());
                }
                token.setLength(0);
            } else {
                token.append(c);
            }
        }
        return new QDCSS(name, values);
    }

    public String getName() {
        return name;
    }

    public Optional<String> get(String key) {
        return Optional.ofNullable(values.get(key));
    }

    public Optional<Boolean> getBoolean(String key) {
        return get(key).map(Boolean::parseBoolean);
    }

    public Optional<Integer> getInt(String key) {
        return get(key).flatMap(v -> {
            try {
                return Optional.of(Integer.parseInt(v.trim()));
            } catch (NumberFormatException e) {
                return Optional.empty();
            }
        });
    }

    public Map<String, String> values() {
        return values;
    }
}
