/* Stand-in for the host: a resource's domain and path; the domain defaults to "minecraft". */
package net.minecraft.util;

public class ResourceLocation {
    private final String domain, path;

    /**
     * Unlike the game's class, neither the domain nor the path is lowercased here.
     */
    public ResourceLocation(String location) {
        this(location.contains(":") ? location.substring(0, location.indexOf(':')) : "minecraft",
                location.substring(location.indexOf(':') + 1));
    }

    public ResourceLocation(String domain, String path) {
        this.domain = domain;
        this.path = path;
    }

    @Override public boolean equals(Object other) { return other instanceof ResourceLocation && other.toString().equals(toString()); }
    @Override public int hashCode() { return toString().hashCode(); }
    @Override public String toString() { return domain + ":" + path; }
}
