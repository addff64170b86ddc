package unnamed;

/**
 * A broken game object, such as a sprite without an image.
 */
public final class GameException extends RuntimeException {
    public GameException(String message) {
        super(message);
    }
}
