package unnamed;

import java.util.Vector;

/**
 * A credit of the user's account, with the products it can be spent on.
 */
public final class Credit {
    private final Vector serviceProducts = new Vector();

    public final void addServiceProduct(ServiceProduct product) {
        serviceProducts.addElement(product);
    }
}
