/*
 * Reads a GIF byte stream into a list of full-screen ARGB frames, each with its delay. read resets
 * state and calls readHeader, which takes the logical screen size and the global colour table.
 * readContents then walks the blocks: a graphic control extension sets disposal, delay and
 * transparency for the next image, and an image descriptor goes to readImage. readImage decodes
 * the LZW data, applies the previous image's disposal to the shared canvas, draws over it and
 * stores a copy as a frame. I/O and runtime exceptions while reading become a status code instead
 * of being thrown.
 */
package com.jalrorel.demo;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Decodes a GIF (87a or 89a) into frames, each composed over the frames before it as the disposal
 * methods say.
 */
class GifDecoder {

   static final int STATUS_OK = 0;
   static final int STATUS_FORMAT_ERROR = 1;
   static final int STATUS_OPEN_ERROR = 2;

   /**
    * Number of LZW dictionary entries that 12-bit codes can address; the prefix, suffix and stack
    * tables are sized by it.
    */
   private static final int MAX_CODES = 4096;

   private InputStream in;
   private int width, height;
   /**
    * Null when the header's global table flag is clear; an image must then bring its own table.
    */
   private int[] globalColors;
   private final List<GifFrame> frames = new ArrayList<GifFrame>();
   private final List<Integer> delays = new ArrayList<Integer>();

   // Graphic control of the next image.
   private int dispose, delay, transIndex;
   private boolean transparency;

   /**
    * canvas is the composited screen, width * height ARGB values, drawn on by every image in turn;
    * saved is a copy taken before drawing an image with disposal 3, put back when the next image
    * arrives.
    */
   private int[] canvas, saved;
   /**
    * Disposal method and rectangle of the last drawn image, applied only when the next image is
    * read.
    */
   private int lastDispose, lastX, lastY, lastW, lastH;

   /**
    * Returns STATUS_OK, STATUS_FORMAT_ERROR for a stream that is not a whole GIF, or
    * STATUS_OPEN_ERROR when it can't be read.
    */
   int read(InputStream is, String name) {
      // Results of an earlier call are dropped so a decoder can be reused; a null canvas makes the
      // next image allocate a fresh, fully transparent one.
      frames.clear();
      delays.clear();
      canvas = null;
      lastDispose = 0;
      if (is == null) return STATUS_OPEN_ERROR;
      in = is instanceof BufferedInputStream ? is : new BufferedInputStream(is);
      try {
         readHeader();
         readContents();
      } catch (EOFException e) {
         // The private read() throws EOFException at end of stream, so a truncated GIF lands here;
         // this catch must stay before the IOException one, which would otherwise take it.
         return STATUS_FORMAT_ERROR;
      } catch (IOException e) {
         return STATUS_OPEN_ERROR;
      } catch (RuntimeException e) {
         // Covers the IllegalArgumentExceptions for a bad signature, unknown block or invalid
         // code, and index errors caused by malformed sizes.
         return STATUS_FORMAT_ERROR;
      }
      // A well-formed stream with no image is still a format error.
      return frames.isEmpty() ? STATUS_FORMAT_ERROR : STATUS_OK;
   }

   int getFrameCount() {
      return frames.size();
   }

   /**
    * The frame's delay in ms.
    */
   int getDelay(int i) {
      // Values are the GIF's hundredths of a second times 10, so a stored 7 gives 70.
      return delays.get(i);
   }

   GifFrame getFrame(int i) {
      return frames.get(i);
   }

   private int read() throws IOException {
      int b = in.read();
      // Turning -1 into an exception lets every caller treat a byte as 0..255 without checking for
      // the end.
      if (b == -1) throw new EOFException();
      return b;
   }

   private int readShort() throws IOException {
      // Little-endian: low byte first, so bytes 0x10 0x01 give 0x0110, which is 272.
      return read() | (read() << 8);
   }

   private int[] readColors(int n) throws IOException {
      int[] colors = new int[n];
      for (int i = 0; i < n; i++) {
         // Three bytes red, green, blue packed into an opaque ARGB int; bytes FF 00 00 give
         // 0xFFFF0000.
         colors[i] = 0xFF000000 | (read() << 16) | (read() << 8) | read();
      }
      return colors;
   }

   private void readHeader() throws IOException {
      StringBuilder id = new StringBuilder();
      for (int i = 0; i < 6; i++) id.append((char) read());
      // Only the two GIF signatures pass; anything else throws, and read reports it as a format
      // error.
      if (!id.toString().equals("GIF87a") && !id.toString().equals("GIF89a")) {
         throw new IllegalArgumentException(id.toString());
      }
      width = readShort();
      height = readShort();
      int packed = read();
      read(); // background colour index
      read(); // pixel aspect ratio
      // Bit 7 of the packed byte flags a global table; the low three bits n give 2 << n entries,
      // so n = 7 gives 256.
      globalColors = (packed & 0x80) != 0 ? readColors(2 << (packed & 7)) : null;
   }

   private void readContents() throws IOException {
      while (true) {
         // 0x2C starts an image, 0x21 an extension and 0x3B the trailer; zero bytes between blocks
         // are skipped.
         int code = read();
         if (code == 0x2C) {
            readImage();
         } else if (code == 0x21) {
            // Only the graphic control extension (label 0xF9) is parsed; skipBlocks then consumes
            // its terminator, or all sub-blocks of any other extension.
            if (read() == 0xF9) {
               read(); // block size
               int packed = read();
               // Bits 2 to 4 hold the disposal method and bit 0 the transparency flag.
               dispose = (packed & 0x1C) >> 2;
               transparency = (packed & 1) != 0;
               delay = readShort() * 10;
               transIndex = read();
            }
            skipBlocks();
         } else if (code == 0x3B) {
            return;
         } else if (code != 0) {
            throw new IllegalArgumentException("block " + code);
         }
      }
   }

   private void skipBlocks() throws IOException {
      // Sub-blocks are a length byte followed by that many bytes, ended by a zero length.
      for (int n = read(); n > 0; n = read()) {
         for (int i = 0; i < n; i++) read();
      }
   }

   private void readImage() throws IOException {
      int ix = readShort(), iy = readShort(), iw = readShort(), ih = readShort();
      int packed = read();
      boolean interlace = (packed & 0x40) != 0;
      // A local table replaces the global one for this image only.
      int[] colors = (packed & 0x80) != 0 ? readColors(2 << (packed & 7)) : globalColors;
      if (colors == null) throw new IllegalArgumentException("no colour table");
      // The first byte of the image data is the LZW minimum code size; exactly iw * ih indexes
      // come back, left as zero where the data runs short.
      byte[] pixels = decodeLzw(read(), iw * ih);

      // The previous image's disposal is applied before drawing: 2 clears its rectangle to
      // transparent and 3 restores the canvas saved before it; other values leave the canvas as it
      // is.
      if (canvas == null) {
         canvas = new int[width * height];
      } else if (lastDispose == 2) {
         fill(lastX, lastY, lastW, lastH);
      } else if (lastDispose == 3 && saved != null) {
         canvas = saved;
      }
      saved = dispose == 3 ? canvas.clone() : null;

      int pass = 1, inc = 8, iline = 0;
      for (int i = 0; i < ih; i++) {
         int line = i;
         if (interlace) {
            if (iline >= ih) {
               pass++;
               iline = pass == 2 ? 4 : pass == 3 ? 2 : 1;
               inc = pass == 2 ? 8 : pass == 3 ? 4 : 2;
            }
            line = iline;
            iline += inc;
         }
         int y = iy + line;
         // Rows and columns beyond the logical screen are clipped.
         if (y >= height) continue;
         for (int x = 0; x < iw && ix + x < width; x++) {
            int index = pixels[i * iw + x] & 0xFF;
            // The transparent index leaves the canvas pixel unchanged, and indexes past the colour
            // table are ignored.
            if (!(transparency && index == transIndex) && index < colors.length) {
               canvas[y * width + ix + x] = colors[index];
            }
         }
      }

      // Each frame gets its own copy because later images keep drawing on the canvas.
      frames.add(new GifFrame(canvas.clone(), width, height));
      delays.add(delay);
      lastDispose = dispose;
      lastX = ix;
      lastY = iy;
      lastW = iw;
      lastH = ih;
      // Reset so that an image without its own graphic control extension gets disposal 0, no delay
      // and no transparency.
      dispose = 0;
      delay = 0;
      transparency = false;
   }

   // Disposal 2 restores the frame's area to the background, drawn here as transparent.
   private void fill(int x0, int y0, int w, int h) {
      for (int y = y0; y < y0 + h && y < height; y++) {
         for (int x = x0; x < x0 + w && x < width; x++) {
            canvas[y * width + x] = 0;
         }
      }
   }

   private byte[] decodeLzw(int minCodeSize, int count) throws IOException {
      // Keeps the starting code width, minCodeSize + 1, at 12 bits or less.
      if (minCodeSize < 1 || minCodeSize > 11) throw new IllegalArgumentException("code size");
      byte[] out = new byte[count];
      short[] prefix = new short[MAX_CODES];
      byte[] suffix = new byte[MAX_CODES];
      byte[] stack = new byte[MAX_CODES + 1];
      // With minCodeSize 2, clear is 4, end is 5 and new entries start at 6.
      int clear = 1 << minCodeSize, end = clear + 1;
      for (int c = 0; c < clear; c++) suffix[c] = (byte) c;

      int codeSize = minCodeSize + 1, available = clear + 2, old = -1, first = 0;
      // datum holds bits read but not yet used, lowest first, and bits counts them.
      int bits = 0, datum = 0, op = 0;
      byte[] block = new byte[255];
      int blockLength = 0, bi = 0;
      boolean terminated = false;

      decode:
      while (op < count) {
         while (bits < codeSize) {
            // A zero-length sub-block ends the data early; decoding stops and the rest of out
            // stays zero.
            if (bi == blockLength) {
               blockLength = read();
               if (blockLength == 0) {
                  terminated = true;
                  break decode;
               }
               for (int i = 0; i < blockLength; i++) block[i] = (byte) read();
               bi = 0;
            }
            datum |= (block[bi++] & 0xFF) << bits;
            bits += 8;
         }
         // Codes come from the low end of datum: with codeSize 3 and datum 0b101110 the code is 6
         // and 0b101 is left.
         int code = datum & ((1 << codeSize) - 1);
         datum >>= codeSize;
         bits -= codeSize;

         if (code == clear) {
            codeSize = minCodeSize + 1;
            available = clear + 2;
            old = -1;
            continue;
         }
         if (code == end) break;
         // The first code after a clear emits only its root value and adds no entry.
         if (old == -1) {
            if (code > clear) throw new IllegalArgumentException("code " + code);
            out[op++] = suffix[code];
            old = first = code;
            continue;
         }
         // A code may name only an existing entry or the one about to be added.
         if (code > available) throw new IllegalArgumentException("code " + code);

         int current = code, sp = 0;
         // A code equal to available is the previous string plus its own first byte, so that byte
         // is pushed first and the previous code is expanded.
         if (code == available) {
            stack[sp++] = (byte) first;
            code = old;
         }
         // Following the prefix chain pushes suffixes, so the string comes out reversed on the
         // stack; the root reached gives its first byte.
         while (code > end) {
            stack[sp++] = suffix[code];
            code = prefix[code];
         }
         first = suffix[code] & 0xFF;
         stack[sp++] = (byte) first;

         // The table is frozen at 4096 entries until a clear. The width grows when the next entry
         // would not fit: at width 3, adding entry 7 makes available 8 and the width 4.
         if (available < MAX_CODES) {
            prefix[available] = (short) old;
            suffix[available] = (byte) first;
            available++;
            if (available == 1 << codeSize && codeSize < 12) codeSize++;
         }
         old = current;
         while (sp > 0 && op < count) out[op++] = stack[--sp];
      }
      // When decoding stopped at the end code or a full output, the remaining sub-blocks are
      // skipped so readContents resumes at the next block.
      if (!terminated) skipBlocks();
      return out;
   }
}
