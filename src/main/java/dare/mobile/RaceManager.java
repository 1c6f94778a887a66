/*
 * Tracks a race over a graph of track nodes, turning cars' contact with nodes into lap counts,
 * split times against the leader and a finish. reset builds fresh per-car lap counts and a
 * lap-by-node time table filled with -1, and clears node visits and lead laps. start begins the
 * clock. Each update adds wall-clock time, tests each car against the nodes its controller has
 * collected and passes a hit to crossCheckpoint. A car finishes when it passes the end node after
 * its last lap. collectReachable lists the nodes that follow a point.
 */
package dare.mobile;

import java.util.Vector;

public class RaceManager {

    private MapEntry race;
    private CarController[] cars;
    private long elapsedTime;
    private long lastTick;
    private boolean running;
    private int[] lapCounts;
    private int maxLaps;
    private int finishedCount;
    /**
     * Indexed as [lap - 1][node]; holds the elapsed milliseconds at which the first car on that
     * lap crossed the node, or -1 if none has.
     */
    private int[][] lapTimes;

    public RaceManager(final MapEntry race, final CarController[] cars, final int maxLaps, final boolean b) {
        this.running = false;
        this.maxLaps = 1;
        this.finishedCount = 0;
        this.race = race;
        this.cars = cars;
        // Replaces the default of 1 set above, before reset sizes the arrays from it.
        this.maxLaps = maxLaps;
        this.reset();
    }

    public final void reset() {
        this.elapsedTime = 0L;
        this.finishedCount = 0;
        this.lapCounts = new int[this.cars.length];
        final DataBlock colData = this.race.getData();
        // crossCheckpoint writes only rows 0 to maxLaps - 1, because it returns early for cars
        // past maxLaps.
        this.lapTimes = new int[this.maxLaps][colData.getNodeCount()];
        final Vector paths = this.collectPaths(null, new Vector(), colData.getStartIndex(), colData);
        for (int i = 0; i < colData.getNodeCount(); ++i) {
            final ShortPoint node = colData.getNode(i);
            boolean good = true;
            for (int j = 0; j < paths.size(); ++j) {
                final Vector path = (Vector)paths.elementAt(j);
                boolean found = false;
                for (int x = 0; x < path.size(); ++x) {
                    final ShortPoint shortPoint4 = (ShortPoint)path.elementAt(x);
                    if (shortPoint4.equals(node)) {
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    good = false;
                    break;
                }
            }
            colData.getNode(i);
        }
        for (int i = 0; i < this.cars.length; ++i) {
            this.cars[i].collectObjects(this, null);
            this.lapCounts[i] = 0;
        }
        for (int i = 0; i < colData.getNodeCount(); ++i) {
            for (int x = 0; x < this.maxLaps; ++x) {
                this.lapTimes[x][i] = -1;
            }
            ((TrackNode)colData.getNode(i)).visits = 0;
            colData.setLeadLap(i, 0);
        }
    }

    public final void start() {
        // lastTick is set here so the first update measures from the start rather than from
        // construction or an earlier race.
        this.lastTick = System.currentTimeMillis();
        this.elapsedTime = 0L;
        this.running = true;
    }

    /**
     * Depth-first walk from nodeId toward the end index that records the checkpoint nodes it
     * meets. Each edge continues on its own copy of the path so that branches do not share
     * entries. When an edge leads to the end node, the path as it stood at this node is added to
     * result.
     */
    private Vector collectPaths(Vector path, Vector result, final int nodeId, final DataBlock b) {
        if (path == null) {
            path = new Vector();
        }
        final ShortPoint node = b.getNode(nodeId);
        if (((TrackNode)node).checkpoint) {
            path.addElement(node);
        }
        final Vector ribs = b.getEdges(nodeId);
        for (int i = 0; i < ribs.size(); ++i) {
            final Rib rib = (Rib)ribs.elementAt(i);
            final Vector copy = new Vector();
            for (int x = 0; x < path.size(); ++x) {
                copy.addElement(path.elementAt(x));
            }
            final int target = b.indexOfNode(rib.getP2());
            if (target != b.getEndIndex()) {
                this.collectPaths(copy, result, target, b);
            } else {
                result.addElement(path);
            }
        }
        return result;
    }

    public final void update() {
        // Time stops advancing before start and once every car has finished.
        if (!this.running || this.finishedCount >= this.cars.length) {
            return;
        }
        final long time = System.currentTimeMillis();
        // Elapsed time grows by the real gap between calls; for example, calls at 1000 and 1040 ms
        // add 40.
        this.elapsedTime += time - this.lastTick;
        this.lastTick = time;
        final DataBlock data = this.race.getData();
        for (int i = 0; i < this.cars.length; ++i) {
            final CarController car = this.cars[i];
            final Body body = car.getBody();
            final Vector nodes = car.getCollectedObjects();
            boolean collision = false;
            for (int j = 0; j < nodes.size(); ++j) {
                final ShortPoint node = (ShortPoint)nodes.elementAt(j);
                final int px = body.getPixelX();
                final int py = body.getPixelY();
                // hit area: an ellipse around the node, half as tall as it is wide
                final int r = MathUtil.roundToInt(((TrackNode)node).length * 1.4);
                final int dx = px - node.x;
                // The horizontal check runs first, so the square root never receives a negative
                // value.
                if (px >= node.x - r && px <= node.x + r && dx * dx <= r * r) {
                    final double dy = Math.sqrt(r * r - dx * dx) / 2.0;
                    if (py >= node.y - dy && py <= node.y + dy) {
                        collision = true;
                    }
                }
                if (collision) {
                    final int obstId = data.indexOfNode(node);
                    car.collectObjects(this, node);
                    this.crossCheckpoint(i, obstId, data);
                    // Only the first node hit counts for each car in each update.
                    break;
                }
            }
        }
    }

    public final void crossCheckpoint(final int inputId, final int nodeId, final DataBlock data) {
        // leadLap is the highest lap on which any car has already crossed this node.
        final int leadLap = ((TrackNode)data.getNode(nodeId)).leadLap;
        int lapCount = 0;
        // A car that has finished counts no more crossings.
        if (this.lapCounts[inputId] > this.maxLaps) {
            return;
        }
        // A car's first crossing only starts lap 1 and shows its lap counter; no time is recorded.
        if ((lapCount = this.lapCounts[inputId]) <= 0) {
            this.lapCounts[inputId] = 1;
            this.cars[inputId].setLapCounter(1, this.maxLaps);
        } else {
            // The first car on this lap to reach the node sets the reference time and shows 0. A
            // later car is shown its gap in milliseconds; for example, a leader at 30000 and this
            // car at 31250 gives 1250.
            if (lapCount > leadLap) {
                this.lapTimes[lapCount - 1][nodeId] = (int)this.elapsedTime;
                data.setLeadLap(nodeId, lapCount);
                this.cars[inputId].setTimeDisplay(0);
                this.cars[inputId].startFlash();
            } else {
                final int lastTime = this.lapTimes[lapCount - 1][nodeId];
                this.cars[inputId].setTimeDisplay((int)(this.elapsedTime - lastTime));
                this.cars[inputId].startFlash();
            }
            // The lap count rises only at the end node. Passing it on lap maxLaps pushes the count
            // above maxLaps, which finishes the car and makes the early return ignore its later
            // crossings.
            if (nodeId == data.getEndIndex()) {
                final int[] lapCounts = this.lapCounts;
                final int n = inputId;
                ++lapCounts[n];
                if (this.lapCounts[inputId] > this.maxLaps) {
                    this.onCarFinished(inputId);
                    return;
                }
                this.cars[inputId].setLapCounter(this.lapCounts[inputId], this.maxLaps);
            }
        }
    }

    /**
     * Counts the finisher, calls makeRemote on its controller and reports the car id and finishing
     * time to the driver of every car, the finisher included.
     */
    public void onCarFinished(final int carID) {
        System.out.println("OnCarFinished: " + carID);
        ++this.finishedCount;
        this.cars[carID].makeRemote();
        for (int x = 0; x < this.cars.length; ++x) {
            final AiPlayerBase ai = this.cars[x].getBody().getDriver();
            ai.onCarFinished(carID, (int)this.elapsedTime);
        }
    }

    public final long getElapsedTime() {
        return this.elapsedTime;
    }

    public final void setElapsedTime(final long l) {
        this.elapsedTime = l;
    }

    public final int getCarCount() {
        return this.cars.length;
    }

    public final void resetTick() {
        this.lastTick = System.currentTimeMillis();
    }

    /**
     * With a null point, only the start node is added. Otherwise each edge target is added once,
     * except that with ignoreChkpt set a non-checkpoint target is searched through, so only
     * checkpoint nodes reach cells. A point not found in the graph adds nothing.
     */
    public final void collectReachable(final ShortPoint point, final boolean ignoreChkpt, final Vector cells) {
        final DataBlock data = this.race.getData();
        if (point == null) {
            cells.addElement(data.getNode(data.getStartIndex()));
            return;
        }
        final int node = data.indexOfNode(point);
        if (node != -1) {
            final Vector ribs = data.getEdges(node);
            for (int i = 0; i < ribs.size(); ++i) {
                final Rib rib = (Rib)ribs.elementAt(i);
                final ShortPoint state = rib.getP2();
                if (ignoreChkpt && !((TrackNode)state).checkpoint) {
                    this.collectReachable(state, ignoreChkpt, cells);
                } else {
                    if (cells.contains(state)) {
                        continue;
                    }
                    cells.addElement(state);
                }
            }
        }
    }
}
