package dare.mobile;

public final class TrackNode extends ShortPoint {

   public boolean checkpoint;
   public short visits;
   public int leadLap;
   public int length;


   /**
    * The node length (third short of the node record) sizes the checkpoint hit area.
    */
   public TrackNode(int x, int y, int nodeLength) {
      super(x, y);
      this.length = nodeLength;
   }
}
