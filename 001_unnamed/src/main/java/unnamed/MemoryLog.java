/*
 * Reports free heap through the midlet's class-message logger and tracks the lowest free amount
 * seen, forcing a garbage collection on each call. install must run first so that logger is set.
 * While enabled is false, which install always sets, logMemory only requests a collection and logs
 * nothing.
 */
package unnamed;

public class MemoryLog {
   private static AppMidlet logger = null;
   private static boolean enabled = false;
   private static long lowestFree = -1L;
   private static Class callerClass;

   public static void install(AppMidlet midlet, boolean debug) {
      logger = midlet;
      enabled = false;
      logMemory();
   }

   public static void uninstall() {
      logger = null;
   }

   public static void logMemory() {
      if (enabled) {
         long before = Runtime.getRuntime().freeMemory();
         System.gc();
         long after = Runtime.getRuntime().freeMemory();
         long freed = after - before;
         // The first reading, or any lower one, becomes the new lowest; -1 marks that nothing has
         // been measured yet.
         if (before < lowestFree || lowestFree < 0L) {
            lowestFree = before;
         }

         StringBuffer buffer;
         (buffer = new StringBuffer()).append("Had ");
         buffer.append(before / 1024L);
         buffer.append(" KB + ");
         buffer.append(freed);
         buffer.append(" bytes = ");
         buffer.append(after / 1024L);
         buffer.append(" KB free. Lowest: ");
         buffer.append(lowestFree / 1024L);
         buffer.append(" Kbytes");
         // 153600 bytes is 150 KB; a collection that frees at least that much is flagged.
         if (freed >= 153600L) {
            buffer.append(" === HEAVY UNLOAD");
         }

         // The Class object for this type is looked up by name on first use and cached in
         // callerClass for later calls.
         logger.logClassMessage(callerClass == null ? (callerClass = loadClass("unnamed.MemoryLog")) : callerClass, buffer.toString());
      } else {
         System.gc();
      }

   }

   /**
    * Turns a checked ClassNotFoundException into an unchecked NoClassDefFoundError with the same
    * message.
    */
   private static Class loadClass(String className) {
      try {
         return Class.forName(className);
      } catch (ClassNotFoundException e) {
         throw new NoClassDefFoundError(e.getMessage());
      }
   }
}
