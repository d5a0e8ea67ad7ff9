/* Stand-in for the host: one setting of a Configuration, kept as text. */
package net.minecraftforge.common.config;

public class Property {
    String value, comment = "";

    Property(String value) { this.value = value; }

    public void set(boolean value) { this.value = String.valueOf(value); }

    boolean getBoolean() { return Boolean.parseBoolean(value); }
}
