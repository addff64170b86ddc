/*
 * Pairs a long key with an optional name and serialises the pair behind a presence flag. A key of
 * -1 means unset, so isPresent returns false both for null and for an unset key. write emits a
 * boolean, then the key and the name in Track's optional-string format; read follows the same
 * order and returns null when the flag is false.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class Reference {
   /**
    * -1 marks a reference that has no key yet.
    */
   private long key = -1L;
   private String name;

   public static boolean isPresent(Reference reference) {
      if (reference == null) {
         return false;
      } else {
         Reference current = reference;
         if (reference.key != -1L) {
            return true;
         } else {
            return false;
         }
      }
   }

   public static void write(Reference reference, DataOutputStream out) throws IOException {
      out.writeBoolean(reference != null);
      if (reference != null) {
         DataOutputStream target = out;
         Reference source = reference;
         target.writeLong(source.key);
         Track.writeOptionalString(source.name, target);
      }
   }

   public static Reference read(DataInputStream in) throws IOException {
      boolean present = in.readBoolean();
      Reference result = null;
      if (present) {
         Reference created;
         DataInputStream source = in;
         Reference target = created = new Reference();
         long key = source.readLong();
         Reference current;
         current = created;
         created.key = key;
         String name = Track.readOptionalString(source);
         current = target;
         target.name = name;
         result = created;
         return result;
      } else {
         return result;
      }
   }

   public final void setKey(long key) {
      this.key = key;
   }

   public final String getName() {
      return this.name;
   }

   public final void setName(String name) {
      this.name = name;
   }

   /**
    * Returns the name alone, which may be null.
    */
   public final String toString() {
      Reference self = this;
      return this.name;
   }
}
