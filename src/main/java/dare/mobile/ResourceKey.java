package dare.mobile;

/**
 * Identifies a static resource together with two boolean options, which are packed into the bits
 * of one byte.
 */
public final class ResourceKey
{
    private byte flags;
    private StaticResource resource;
    
    public ResourceKey(final StaticResource resource, final boolean b, final boolean b2) {
        this.resource = resource;
        // Bit 1 stores the first option and bit 2 the second; both true gives flags 3.
        this.flags = (byte)((b ? 1 : 0) | (b2 ? 2 : 0));
    }
    
    public final boolean isPrimary() {
        return (this.flags & 0x1) != 0x0;
    }
    
    public final boolean isSecondary() {
        return (this.flags & 0x2) != 0x0;
    }
    
    public final StaticResource getResource() {
        return this.resource;
    }
    
    public final boolean equals(final Object o) {
        final ResourceKey resourceKey = (ResourceKey)o;
        // Keys are equal only when the resource and both flags match.
        return resourceKey.resource.equals(this.resource) && resourceKey.isPrimary() == this.isPrimary() && resourceKey.isSecondary() == this.isSecondary();
    }
}
