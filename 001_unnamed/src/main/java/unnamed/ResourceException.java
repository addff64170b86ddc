/*
 * Error subclass carrying only a message, so no throws clause is needed.
 */
package unnamed;

public final class ResourceException extends Error {
   public ResourceException(String message) {
      super(message);
   }
}
