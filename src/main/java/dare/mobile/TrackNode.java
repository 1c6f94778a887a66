package dare.mobile;

public final class TrackNode extends ShortPoint {

   public boolean isSelected;
   public short type;
   public int startIndex;
   public int length;


   /**
    * The node type is stored as a short, keeping only its low 16 bits.
    */
   public TrackNode(int x, int y, int nodeType) {
      super(x, y);
      this.type = (short)nodeType;
   }
}
