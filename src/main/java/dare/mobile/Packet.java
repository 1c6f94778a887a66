/*
 * Builds an outgoing message whose first byte is the type. Callers append fields through
 * getOutput, and toInputStream flushes and returns a reader over the bytes written so far.
 */
package dare.mobile;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class Packet {

   private ByteArrayOutputStream buffer = null;
   private DataOutputStream output = null;


   public Packet(int type) throws IOException {
      this.buffer = new ByteArrayOutputStream(16);
      this.output = new DataOutputStream(this.buffer);
      this.output.writeByte(type);
   }

   public final DataOutputStream getOutput() {
      return this.output;
   }

   public final DataInputStream toInputStream() throws IOException {
      this.output.flush();
      return new DataInputStream(new ByteArrayInputStream(this.buffer.toByteArray()));
   }
}
