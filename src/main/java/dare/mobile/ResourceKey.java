package dare.mobile;

/**
 * Identifies a static resource together with its two mirror flags, which are packed into the bits
 * of one byte.
 */
public final class ResourceKey
{
    private byte flags;
    private StaticResource resource;
    
    public ResourceKey(final StaticResource resource, final boolean mirrorH, final boolean mirrorV) {
        this.resource = resource;
        // Bit 1 stores the first option and bit 2 the second; both true gives flags 3.
        this.flags = (byte)((mirrorH ? 1 : 0) | (mirrorV ? 2 : 0));
    }
    
    public final boolean isMirroredH() {
        return (this.flags & 0x1) != 0x0;
    }
    
    public final boolean isMirroredV() {
        return (this.flags & 0x2) != 0x0;
    }
    
    public final StaticResource getResource() {
        return this.resource;
    }
    
    public final boolean equals(final Object o) {
        final ResourceKey resourceKey = (ResourceKey)o;
        // Keys are equal only when the resource and both flags match.
        return resourceKey.resource.equals(this.resource) && resourceKey.isMirroredH() == this.isMirroredH() && resourceKey.isMirroredV() == this.isMirroredV();
    }
}
