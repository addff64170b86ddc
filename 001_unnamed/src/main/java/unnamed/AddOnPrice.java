package unnamed;

/**
 * The price of one add-on, from a price list response.
 */
public final class AddOnPrice {
    private final String id;
    private final String amount;

    public AddOnPrice(String id, String amount) {
        this.id = id;
        this.amount = amount;
    }

    public final String getId() {
        return id;
    }
}
