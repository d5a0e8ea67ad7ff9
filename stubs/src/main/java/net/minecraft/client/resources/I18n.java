/* Stand-in for the host: translation; the stand-in loads no language, so a key stays as it is. */
package net.minecraft.client.resources;

public class I18n {
    public static String func_135052_a(String key, Object... arguments) { return key; }
}
