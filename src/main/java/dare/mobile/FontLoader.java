/*
 * Loads images from a resource that packs a header, one shared byte prefix and a run of per-frame
 * tails; each frame's image bytes are the prefix followed by its tail. readHeader parses the
 * header and frame layout, and loadFrames fills a buffer with whole frames. getImage rebuilds one
 * frame and can tint colour regions or scale alpha bytes before creating the Image, recomputing
 * the CRC-32 that follows each patched block. Multi-frame or keepLoaded loaders are cached and
 * hold their own buffers, while the rest load on demand into a static shared buffer and release it
 * after each image.
 */
package dare.mobile;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public class FontLoader {

   /**
    * The first three bytes of every file must equal these values.
    */
   private static byte[] signature = new byte[]{83, 80, 80};
   protected String fileName;
   protected byte[] extraHeader;
   private short width;
   private short height;
   private byte depth;
   private short frameCount;
   private byte[] pixelBuffer;
   /**
    * Tail length of each frame, as read from the header.
    */
   private int[] frameLengths;
   /**
    * Start of each frame inside a full pixelBuffer. For example, with frameBytes 100 and tail
    * lengths 20 and 30, the offsets are 0 and 120.
    */
   private int[] frameOffsets;
   /**
    * Offset within a frame of the palette bytes that recoloring edits.
    */
   private int dataOffset;
   private short paletteSize;
   private short regionCount;
   private int[] regionOffsets;
   private int[] regionLengths;
   /**
    * Length of the prefix that all frames share.
    */
   private int frameBytes;
   /**
    * Untouched copy of the prefix. Tint and alpha edits read the original bytes from here.
    */
   private byte[] rawBuffer;
   private int alphaOffset = 0;
   private int alphaLength = 0;
   /**
    * Sum of every frame's prefix-plus-tail size, which is 250 in the example above.
    */
   private int totalBytes = 0;
   /**
    * Number of bytes skipped to reach the prefix when the resource is reopened.
    */
   private int headerSize = 0;
   /**
    * When true, pixelBuffer and rawBuffer are kept between getImage calls.
    */
   private boolean cached = false;
   /**
    * Reused by every non-cached loader. It starts at 40000 bytes and only grows unless it is
    * reset.
    */
   private static byte[] sharedBuffer = null;
   private static int[] crcTable;
   /**
    * Running CRC register. It is reset to -1 before each block and inverted when written.
    */
   private static int crc;

   static {
      resetSharedBuffer();
      crcTable = new int[256];
      crc = -1;

      // CRC-32 lookup table for re-signing the patched data chunks
      for(int index = 0; index < 256; ++index) {
         int value = index;

         for(int bit = 0; bit < 8; ++bit) {
            if((value & 1) == 1) {
               value = 0xedb88320 ^ value >>> 1;
            } else {
               value >>>= 1;
            }

            // Written on each of the eight passes; the value from the last pass is the one kept.
            crcTable[index] = value;
         }
      }

   }


   /**
    * Also shrinks a buffer that has grown past 40000 back to that size.
    */
   public static void resetSharedBuffer() {
      if(sharedBuffer == null || sharedBuffer.length != 40000) {
         sharedBuffer = new byte[40000];
      }

   }

   protected FontLoader() {}

   /**
    * A name without a .spp or .spf ending has its last four characters replaced by .spp, so
    * "car.png" becomes "car.spp"; a name shorter than four characters makes substring throw.
    * Multi-frame or keepLoaded resources are read in full now, while others keep only the header.
    * IO errors surface as IllegalArgumentException.
    */
   public FontLoader(String name, boolean keepLoaded) {
      if(!name.endsWith(".spp") && !name.endsWith(".spf")) {
         StringBuffer fixedName = new StringBuffer();
         fixedName.append(name.substring(0, name.length() - 4));
         fixedName.append(".spp");
         name = fixedName.toString();
      }

      this.fileName = name;

      try {
         DataInputStream stream = this.readHeader();
         this.cached = this.frameCount > 1 || keepLoaded;
         if(this.cached) {
            this.loadFrames(stream, -1);
            return;
         }

         stream.close();
      } catch (IOException e) {
         throw new IllegalArgumentException(e.getMessage());
      }
   }

   /**
    * Grows only, and the existing contents are not kept.
    */
   private static void ensureSharedCapacity(int size) {
      if(sharedBuffer.length < size) {
         sharedBuffer = null;
         sharedBuffer = new byte[size];
      }

   }

   /**
    * Returns the stream positioned just after the header, at the shared prefix. A missing resource
    * or a bad signature raises IOException.
    */
   private DataInputStream readHeader() throws IOException {
      InputStream resource = this.getClass().getResourceAsStream(this.fileName);
      if(resource == null) {
         StringBuffer message = new StringBuffer();
         message.append("File not found: ");
         message.append(this.fileName);
         throw new IOException(message.toString());
      } else {
         DataInputStream stream = new DataInputStream(resource);

         for(int index = 0; index < signature.length; ++index) {
            if(stream.readUnsignedByte() != signature[index]) {
               StringBuffer message = new StringBuffer();
               message.append("Bad SPP file signature: ");
               message.append(this.fileName);
               throw new IOException(message.toString());
            }
         }

         short extraLength;
         // A zero or negative length means there are no extra header bytes.
         if((extraLength = stream.readShort()) > 0) {
            this.extraHeader = new byte[extraLength];
            stream.readFully(this.extraHeader);
         }

         this.frameCount = stream.readShort();
         this.width = stream.readShort();
         this.height = stream.readShort();
         this.depth = (byte)stream.readShort();
         this.frameLengths = new int[this.frameCount];
         this.frameOffsets = new int[this.frameCount];
         this.frameBytes = stream.readInt();
         int offset = 0;

         // Each frame starts at the previous start plus the prefix and the previous tail, because
         // in memory every frame gets its own copy of the prefix.
         for(int frame = 0; frame < this.frameCount; ++frame) {
            this.frameOffsets[frame] = offset;
            short frameLength = stream.readShort();
            this.frameLengths[frame] = frameLength;
            offset += this.frameBytes + frameLength;
         }

         this.dataOffset = stream.readInt();
         this.paletteSize = stream.readShort();
         this.regionCount = stream.readShort();
         this.regionLengths = new int[this.regionCount];
         this.regionOffsets = new int[this.regionCount];

         for(int region = 0; region < this.regionCount; ++region) {
            this.regionOffsets[region] = stream.readShort();
            this.regionLengths[region] = stream.readShort();
         }

         this.alphaOffset = stream.readInt();
         this.alphaLength = stream.readInt();
         this.totalBytes = offset;
         // The fixed fields take 33 bytes (3 for the signature plus 30 for the shorts and ints),
         // plus 2 per frame and 4 per region. For example, no extra header, 2 frames and 1 region
         // give 41.
         this.headerSize = extraLength + 33 + 2 * this.frameCount + 4 * this.regionCount;
         return stream;
      }
   }

   /**
    * With a null stream, the resource is reopened and its header skipped. targetFrame -1 builds
    * every frame at its frameOffsets position. A non-negative target skips earlier tails and
    * builds only that frame, still at its full offset, so getImage can use frameOffsets either
    * way.
    */
   private void loadFrames(InputStream stream, int targetFrame) throws IOException {
      if(stream == null) {
         stream = this.getClass().getResourceAsStream(this.fileName);
         if(stream == null) {
            StringBuffer message = new StringBuffer();
            message.append("File not found: ");
            message.append(this.fileName);
            throw new IOException(message.toString());
         }

         // skip the file header
         for(int remaining = this.headerSize; remaining > 0; remaining = (int)(remaining - stream.skip(remaining))) {
            ;
         }
      }

      StringBuffer message = new StringBuffer();
      message.append("Preload: ");
      message.append(this.fileName);
      System.out.println(message.toString());
      // Cached loaders get private buffers. Others point rawBuffer and pixelBuffer at the shared
      // buffer, sized for all frames so that the target frame's offset fits.
      if(this.cached) {
         this.rawBuffer = new byte[this.frameBytes];
         this.pixelBuffer = new byte[this.totalBytes];
      } else {
         ensureSharedCapacity(this.totalBytes);
         this.rawBuffer = this.pixelBuffer = sharedBuffer;
      }

      DataInputStream data = new DataInputStream(stream);
      data.readFully(this.rawBuffer, 0, this.frameBytes);
      int offset = 0;

      for(int frame = 0; frame < this.frameCount; ++frame) {
         int frameLength = this.frameLengths[frame];
         if(targetFrame >= 0) {
            if(frame >= targetFrame) {
               // For frame 0, the prefix was read straight to offset 0 of the same shared array,
               // so no copy is needed.
               if(frame != 0) {
                  System.arraycopy(this.rawBuffer, 0, this.pixelBuffer, offset, this.frameBytes);
               }

               data.readFully(this.pixelBuffer, offset + this.frameBytes, frameLength);
               break;
            }

            data.skipBytes(frameLength);
         } else {
            System.arraycopy(this.rawBuffer, 0, this.pixelBuffer, offset, this.frameBytes);
            data.readFully(this.pixelBuffer, offset + this.frameBytes, frameLength);
         }

         offset += this.frameBytes + frameLength;
      }

      stream.close();
   }

   /**
    * alpha above 0 scales the alpha bytes by alpha/1000, and recolor applies color. With neither
    * edit and no loaded buffer, the frame is streamed straight from the resource. Otherwise it is
    * built in pixelBuffer, patched and decoded from there.
    */
   public final Image getImage(int frame, int color, boolean recolor, int alpha) {
      boolean applyColor = recolor;
      boolean fade = alpha > 0;
      if(!applyColor && !fade && this.pixelBuffer == null) {
         try {
            InputStream input = this.getClass().getResourceAsStream(this.fileName);
            if(input == null) {
               StringBuffer message = new StringBuffer();
               message.append("File not found: ");
               message.append(this.fileName);
               throw new IOException(message.toString());
            }

            try {
               // skip the file header
               for(int remaining = this.headerSize; remaining > 0; remaining = (int)(remaining - input.skip(remaining))) {
                  ;
               }

               // Frame 0's bytes (the prefix plus the first tail) sit contiguously right after the
               // header, so the stream can be decoded directly.
               if(frame == 0) {
                  StringBuffer message = new StringBuffer();
                  message.append("Quick load: ");
                  message.append(this.fileName);
                  System.out.println(message.toString());
                  return Image.createImage(input);
               }

               StringBuffer message = new StringBuffer();
               message.append("Quick load frame: ");
               message.append(frame);
               message.append(" ");
               message.append(this.fileName);
               System.out.println(message.toString());
               // Other frames are assembled in the shared buffer: the prefix first, then this
               // frame's tail after the earlier tails are skipped.
               int size = this.frameBytes + this.frameLengths[frame];
               ensureSharedCapacity(size);
               DataInputStream data = new DataInputStream(input);
               data.readFully(sharedBuffer, 0, this.frameBytes);

               for(int skipped = 0; skipped < frame; ++skipped) {
                  data.skipBytes(this.frameLengths[skipped]);
               }

               data.readFully(sharedBuffer, this.frameBytes, size - this.frameBytes);
               return Image.createImage(sharedBuffer, 0, size);
            } finally {
               input.close();
            }
         } catch (IOException e) {
            StringBuffer message = new StringBuffer();
            message.append("Error loading file ");
            message.append(this.fileName);
            message.append(" ");
            message.append(e.getClass().getName());
            message.append(" (");
            message.append(e.getMessage());
            message.append(")");
            throw new IllegalArgumentException(message.toString());
         }
      }

      StringBuffer bufferedMessage = new StringBuffer();
      bufferedMessage.append("Buffered load: ");
      bufferedMessage.append(this.fileName);
      System.out.println(bufferedMessage.toString());
      // start and length follow the frameOffsets layout that loadFrames fills.
      int start = this.frameOffsets[frame];
      int length = this.frameLengths[frame] + this.frameBytes;
      // Cached loaders load everything once, and again after releaseBuffers(true). Non-cached
      // loaders load just this frame on every call.
      if(!this.cached || this.pixelBuffer == null) {
         try {
            if(this.cached) {
               this.loadFrames(null, -1);
            } else {
               this.loadFrames(null, frame);
            }
         } catch (IOException e) {
            throw new IllegalArgumentException(e.getMessage());
         }
      }

      // A cached loader keeps its edits in place, so a call without them restores the original
      // palette and alpha bytes.
      if(applyColor || this.cached) {
         if(!recolor) {
            System.arraycopy(this.rawBuffer, this.dataOffset, this.pixelBuffer, start + this.dataOffset, this.paletteSize * 3 + 4);
         } else {
            // the top byte of the color, when set, scales the tint applied to keyed pixels
            boolean scaled = (color & ~0xffffff) != 0;
            int factor = scaled ? color >>> 24 : 1;
            // Without scaling, each region entry becomes exactly the tint colour.
            int red = (color >>> 16 & 255) * factor;
            int green = (color >>> 8 & 255) * factor;
            int blue = (color & 255) * factor;

            for(int region = 0; region < this.regionCount; ++region) {
               // Region offsets count palette entries of three bytes each.
               int source = this.dataOffset + this.regionOffsets[region] * 3;
               int target = start + source;
               int count = this.regionLengths[region];

               for(int pixel = 0; pixel < count; ++pixel) {
                  if(scaled) {
                     int oldRed = this.rawBuffer[source++] & 255;
                     int oldGreen = this.rawBuffer[source++] & 255;
                     int oldBlue = this.rawBuffer[source++] & 255;
                     int amount;
                     // amount is how far both red and blue exceed green, or 0 if they do not, and
                     // that share of the pixel is replaced by the tint. For example, top byte 10
                     // with tint red 255 (red becomes 2550) and pixel (200,50,220) give amount 150
                     // and the result (169,20,28).
                     if((amount = Math.min(oldRed, oldBlue) - oldGreen) < 0) {
                        amount = 0;
                     }

                     int newRed = ((oldRed - amount) * (256 - amount) >>> 8) + (red * amount / 10 >>> 8);
                     int newBlue = ((oldBlue - amount) * (256 - amount) >>> 8) + (blue * amount / 10 >>> 8);
                     int newGreen = (oldGreen * (256 - amount) >>> 8) + (green * amount / 10 >>> 8);
                     // The tint term can push a channel past 255, so each channel is clamped to a
                     // byte range.
                     if(newRed > 255) {
                        newRed = 255;
                     }

                     if(newRed < 0) {
                        newRed = 0;
                     }

                     if(newGreen > 255) {
                        newGreen = 255;
                     }

                     if(newGreen < 0) {
                        newGreen = 0;
                     }

                     if(newBlue > 255) {
                        newBlue = 255;
                     }

                     if(newBlue < 0) {
                        newBlue = 0;
                     }

                     this.pixelBuffer[target++] = (byte)newRed;
                     this.pixelBuffer[target++] = (byte)newGreen;
                     this.pixelBuffer[target++] = (byte)newBlue;
                  } else {
                     this.pixelBuffer[target++] = (byte)red;
                     this.pixelBuffer[target++] = (byte)green;
                     this.pixelBuffer[target++] = (byte)blue;
                  }
               }
            }

            // The CRC covers the four bytes before the palette and the palette itself. It is
            // stored big-endian in the four bytes after the palette.
            crc = -1;
            updateCrc(this.pixelBuffer, start + this.dataOffset - 4, this.paletteSize * 3 + 4);
            int position = start + this.dataOffset + this.paletteSize * 3;
            int checksum = ~crc;
            this.pixelBuffer[position++] = (byte)(checksum >> 24);
            this.pixelBuffer[position++] = (byte)(checksum >>> 16);
            this.pixelBuffer[position++] = (byte)(checksum >>> 8);
            this.pixelBuffer[position] = (byte)checksum;
         }
      }

      if(fade) {
         // Each alpha byte becomes original × alpha / 1000, so 200 at alpha 500 gives 100. The CRC
         // that follows is rewritten in the same way.
         int source = this.alphaOffset;
         int target = start + source;

         for(int index = 0; index < this.alphaLength; ++index) {
            int value = this.rawBuffer[source++] & 255;
            value = value * alpha / 1000;
            this.pixelBuffer[target++] = (byte)value;
         }

         crc = -1;
         updateCrc(this.pixelBuffer, start + this.alphaOffset - 4, this.alphaLength + 4);
         int position = start + this.alphaOffset + this.alphaLength;
         int checksum = ~crc;
         this.pixelBuffer[position++] = (byte)(checksum >> 24);
         this.pixelBuffer[position++] = (byte)(checksum >>> 16);
         this.pixelBuffer[position++] = (byte)(checksum >>> 8);
         this.pixelBuffer[position] = (byte)checksum;
      } else if(this.cached) {
         // Restores the alpha bytes and their CRC after an earlier faded call.
         System.arraycopy(this.rawBuffer, this.alphaOffset, this.pixelBuffer, start + this.alphaOffset, this.alphaLength + 4);
      }

      StringBuffer loadMessage = new StringBuffer();
      loadMessage.append("Load from file: ");
      loadMessage.append(this.fileName);
      loadMessage.append(" frame ");
      loadMessage.append(frame);
      System.out.println(loadMessage.toString());
      Image image = Image.createImage(this.pixelBuffer, start, length);
      // Non-cached loaders drop their buffer references as soon as the image exists.
      if(!this.cached) {
         this.releaseBuffers(false);
      }

      return image;
   }

   /**
    * Table-driven CRC-32 step that folds length bytes into the static crc.
    */
   private static void updateCrc(byte[] data, int offset, int length) {
      for(int index = 0; index < length; ++index) {
         crc = crcTable[(crc ^ data[offset + index]) & 255] ^ crc >>> 8;
      }

   }

   public final int getFrameCount() {
      return this.frameCount;
   }

   public final String getFileName() {
      return this.fileName;
   }

   public final int getWidth() {
      return this.width;
   }

   public int getHeight() {
      return this.height;
   }

   public final int getDepth() {
      return this.depth;
   }

   /**
    * force also frees a cached loader's buffers, which getImage reloads on next use.
    */
   public final void releaseBuffers(boolean force) {
      if(!this.cached || force) {
         StringBuffer message = new StringBuffer();
         message.append("Free buffer: ");
         message.append(this.fileName);
         System.out.println(message.toString());
         this.rawBuffer = null;
         this.pixelBuffer = null;
      }

   }

}
