/*
 * Describes one item in a resource file: which file (type), where it starts (offset), what kind of
 * data it holds (mimeType) and how large it is. The constructor parses this header from a stream.
 * openData reopens the file through ResourceFile and skips to offset, so every read opens a fresh
 * stream. readString reads a UTF string at that position, and readImage reads dataSize bytes and
 * decodes them as an image.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class ResourceEntry {
   private byte type;
   private int offset;
   private byte mimeType;
   private int dataSize;
   private int width;
   private int height;

   public ResourceEntry(DataInputStream in) throws IOException {
      this.readFrom(in);
   }

   public final void readFrom(DataInputStream in) throws IOException {
      this.type = in.readByte();
      this.offset = in.readInt();
      this.mimeType = in.readByte();
      // The kind byte decides which fields follow. 1 and 17 carry none. 33 carries a size and two
      // shorts that are skipped. 34 adds width and height after those shorts. 49 to 51 carry only
      // a size. Any other value fails the read.
      switch(this.mimeType) {
      case 1:
      case 17:
         return;
      case 33:
         this.dataSize = in.readInt();
         in.readShort();
         in.readShort();
         return;
      case 34:
         this.dataSize = in.readInt();
         in.readShort();
         in.readShort();
         this.width = in.readShort();
         this.height = in.readShort();
         return;
      case 49:
      case 50:
      case 51:
         this.dataSize = in.readInt();
         return;
      default:
         throw new IOException(new StringBuffer().append("unknown mime type ").append(Integer.toHexString(this.mimeType)).toString());
      }
   }

   /**
    * The caller receives an open stream positioned at the data and is responsible for closing it.
    */
   public final DataInputStream openStream() throws IOException {
      return this.openData();
   }

   public final String readString() {
      DataInputStream in = null;

      try {
         try {
            String text = (in = this.openData()).readUTF();
            return text;
         } finally {
            if (in != null) {
               in.close();
            }

         }
      } catch (IOException e) {
         // I/O failures surface as an unchecked RuntimeException carrying the original exception's
         // text; readImage does the same.
         throw new RuntimeException(e.toString());
      }
   }

   public final Image readImage() {
      try {
         byte[] data;
         return Image.createImage(data = this.readBytes(false), 0, data.length);
      } catch (IOException e) {
         throw new RuntimeException(e.toString());
      }
   }

   public final int getWidth() {
      return this.width;
   }

   public final int getHeight() {
      return this.height;
   }

   private DataInputStream openData() throws IOException {
      DataInputStream in;
      (in = ResourceFile.openStream(this.type)).skipBytes(this.offset);
      return in;
   }

   /**
    * Reads exactly dataSize bytes; readFully throws EOFException if the file is shorter, and the
    * stream is closed in every case.
    */
   private byte[] readBytes(boolean flag) throws IOException {
      DataInputStream in = null;

      try {
         in = this.openData();
         int size = this.dataSize;
         byte[] data = new byte[size];
         in.readFully(data);
         return data;
      } finally {
         if (in != null) {
            in.close();
         }

      }
   }
}
