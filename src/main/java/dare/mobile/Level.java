/*
 * Loads a level from one stream in a fixed order: a header int that is discarded, the list of map
 * entries, the static map, then the dynamic map, each reading on from where the previous one
 * stopped. It keeps the chosen event controller entry. step drives per-frame work by updating the
 * dynamic map and then every AI player.
 */
package dare.mobile;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * Logická úroveň hry, která načítá a spravuje statickou a dynamickou mapu.
 */
public final class Level {

    private MapData map;
    private DynamicMap dynamicMap;
    private Vector controllers = new Vector();
    private MapEntry controller;
    private int frameCounter = 0;

    public Level( InputStream input, LoadingScreen screen, boolean optimize, boolean acallbck, int[] cars, int[] carGears, AiPlayerBase[] drivers, int[] customizations, int e_controller_id, boolean a, boolean[] boosters ) throws IOException {
        super();

        DataInputStream dis = new DataInputStream( input );

        dis.readInt();
        MapEntry[] controllers = MapEntry.readAll( input );

        for ( int i = 0; i < controllers.length; i++ ) {
            this.controllers.addElement( controllers[ i ] );
        }

        // -1 means no event controller; any other value indexes the entries just read, and the
        // index is stored on the entry so DynamicMap can filter items by its flag.
        this.controller = e_controller_id != -1 ? controllers[ e_controller_id ] : null;
        if ( this.controller != null ) {
            this.controller.setIndex( e_controller_id );
        }

        this.map = new MapData( input, screen, true, true );
        this.dynamicMap = new DynamicMap( this, input, screen, true, cars, carGears, drivers, customizations, this.controller, a, boosters );
    }

    public final MapData getMap() {
        return this.map;
    }

    public final DynamicMap getDynamicMap() {
        return this.dynamicMap;
    }

    /**
     * Updatuje vozidla na mapě a spouští podsystémy, jako ůjsou běhy herních objektů.
     */
    public final void step() {
        boolean bool = false;
        // Post-increment: counters 0 and 1 give false, 2 gives true and resets, so moving items
        // advance on every third step.
        if ( this.frameCounter++ > 1 ) {
            this.frameCounter = 0;
            bool = true;
        }

        if ( this.dynamicMap != null ) {
            this.dynamicMap.update( bool, this );
        }

        // AI players update after the map, so they see this step's car positions and collisions.
        int i = AiPlayerBase.getCount();
        for ( int j = 0; j < i; j++ ) {
            AiPlayerBase.get( j ).update( this );
        }

    }

    /**
     * Resetuje objekty mapy.
     */
    public final void resetDynamics() {
        if ( this.dynamicMap != null ) {
            this.dynamicMap.resetItems();
        }
    }

    public final MapEntry getController() {
        return this.controller;
    }

    public final DataBlock getControllerInfo() {
        if ( this.controller != null ) {
            return this.controller.getData();
        } else {
            return null;
        }
    }
}
