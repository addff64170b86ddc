package motorola.sawgrass;

/**
 * Holds a pair of extents and a reference to a cached object.
 *
 */
final class Slot {

    public int low;
    public int high;
    public Object payload;

    /**
     * Construct a slot with known references and extents.
     *
     * @param midlet the owning midlet
     * @param dataLo the low extent
     * @param dataHi the high extent
     * @param gotData the cached object
     */
    public Slot(SGMidlet midlet, int dataLo, int dataHi, Object gotData) {
        this.low = dataLo;
        this.high = dataHi;
        this.payload = gotData;
    }

    /**
     * Copies another slot.
     *
     * @param midlet the owning midlet
     * @param last the slot to copy
     */
    public Slot(SGMidlet midlet, Slot last){
        // This is a shallow copy: the extents are copied, but payload is the very object held by
        // last.
        this.low = last.low;
        this.high = last.high;
        this.payload = last.payload;
    }

    /**
     * Keeps Object's default identity-based text.
     */
    public final String toString() {
        return super.toString();
    }
}
