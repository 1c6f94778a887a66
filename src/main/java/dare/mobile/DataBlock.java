/*
 * Holds a track graph read from a binary stream: a vector of TrackNode entries, a parallel vector
 * of per-node Rib lists, and start and end node indices. The stream constructor fills everything
 * in one pass, and the getters then index into these vectors by node position.
 */
package dare.mobile;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

public final class DataBlock {
  private Vector nodes = new Vector();
  private Vector edges = new Vector();
  private int startIndex, endIndex;

  public DataBlock(){
  }
  
    /**
     * Reads a short node count, then x, y, nodeLength shorts and a boolean per node. Then a short edge
     * count and pairs of node indices, then the start and end shorts.
     */
    public DataBlock(final DataInputStream in, final LoadingScreen listener) throws IOException {
      short numNodes = in.readShort();
      nodes = new Vector(numNodes);
      for (int j = 0; j < numNodes; j++) {
        short x = in.readShort();
        short y = in.readShort();
        short nodeLength = in.readShort();
        boolean isCheckpoint = in.readBoolean();
        TrackNode n = new TrackNode(x, y, nodeLength);
        n.checkpoint = isCheckpoint;
        nodes.addElement(n);
        // One empty edge list is added per node, so edges stays index-aligned with nodes even for
        // nodes with no outgoing ribs.
        edges.addElement(new Vector());
      }

      short numEdges = in.readShort();
      for (int k = 0; k < numEdges; k++) {
        short first = in.readShort();
        short second = in.readShort();
        // The pair is still read before it is skipped, so a self-loop is dropped without putting
        // the stream out of step.
        if (first == second) {
          continue;
        }

        // An index outside 0..numNodes-1 makes elementAt throw ArrayIndexOutOfBoundsException,
        // which ends the constructor.
        TrackNode n1 = (TrackNode) nodes.elementAt(first);
        TrackNode n2 = (TrackNode) nodes.elementAt(second);

        Rib rib = new Rib(n1, n2);
        // A rib is stored only under its first node, so getEdges(i) lists ribs that start at node
        // i, not ones ending there.
        Vector connectedNodes = (Vector) edges.elementAt(first);

        if (!connectedNodes.contains(rib)) {
          connectedNodes.addElement(rib);
        }
      }

      startIndex = in.readShort();
      endIndex = in.readShort();
    }

    public final int getNodeCount() {
      return nodes.size();
    }
    
    public final ShortPoint getNode(final int i) {
      return (ShortPoint) nodes.elementAt(i);
    }
    
    public final Vector getEdges(final int i) {
      return (Vector) edges.elementAt(i);
    }

    public final int indexOfNode(final ShortPoint n) {
      return nodes.indexOf(n);
    }
    
    public final int getStartIndex() {
      return startIndex;
    }
    
    public final int getEndIndex() {
      return endIndex;
    }
    
    /**
     * The cast to TrackNode relies on nodes holding only TrackNode objects, which the stream
     * constructor ensures.
     */
    public final void setLeadLap(final int nodeIndex, final int lap) {
      TrackNode w = (TrackNode) getNode(nodeIndex);
      w.leadLap = lap;
    }
}
