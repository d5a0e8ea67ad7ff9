/*
 * Stand-in for the host: a settings file that keeps its values between runs. It holds boolean
 * settings by category, one "B:name=value" line each inside "category {" and "}".
 */
package net.minecraftforge.common.config;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class Configuration {
    private final File file;
    private final Map<String, Map<String, Property>> categories = new TreeMap<>();

    /**
     * Reads nothing yet, whereas Forge's constructor already loads the file.
     */
    public Configuration(File file) { this.file = file; }

    public void load() {
        if (!file.isFile()) return;
        try {
            String category = "";
            // Only "B:" boolean lines are read, while Forge also reads other typed lines such as
            // "I:" and "S:".
            for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
                line = line.trim();
                if (line.endsWith("{")) category = line.substring(0, line.length() - 1).trim();
                else if (line.startsWith("B:") && line.contains("=")) {
                    get(category, line.substring(2, line.indexOf('=')), false).value = line.substring(line.indexOf('=') + 1);
                }
            }
        } catch (IOException failure) {
            throw new IllegalStateException(failure);
        }
    }

    public void save() {
        List<String> lines = new ArrayList<>();
        categories.forEach((category, properties) -> {
            lines.add(category + " {");
            properties.forEach((name, property) -> {
                if (!property.comment.isEmpty()) lines.add("    # " + property.comment);
                lines.add("    B:" + name + "=" + property.value);
            });
            lines.add("}");
        });
        try {
            file.getAbsoluteFile().getParentFile().mkdirs();
            Files.write(file.toPath(), lines, StandardCharsets.UTF_8);
        } catch (IOException failure) {
            throw new IllegalStateException(failure);
        }
    }

    public Property get(String category, String name, boolean defaultValue) {
        return categories.computeIfAbsent(category, key -> new TreeMap<>())
                .computeIfAbsent(name, key -> new Property(String.valueOf(defaultValue)));
    }

    /**
     * Forge appends the default value to the comment, while this stub stores the comment
     * unchanged.
     */
    public boolean getBoolean(String name, String category, boolean defaultValue, String comment) {
        Property property = get(category, name, defaultValue);
        property.comment = comment;
        return property.getBoolean();
    }
}
