/*
 * Builds the runtime set of map objects from a level stream and runs their per-frame collision and
 * animation. The constructor reads each Body, filters cars and gives them new types for the given
 * drivers, and records animated bodies. It can unregister unused resource types, then links
 * controllers and adds four boundary walls. Two lists hold the same bodies: loadedItems keeps load
 * order, while items is reordered by state through reorderItem and scanned in that order by
 * update. Methods that touch items lock on it.
 */
package dare.mobile;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;
import unnamed.GameState;

/**
 * Dynamické reprezentace obsahu mapy.
 *
 */
public final class DynamicMap {

    /**
     * Bodies in collision-scan order; linkBehaviors restores load order and reorderItem moves
     * single entries by state.
     */
    private Vector items = new Vector();

    /**
     * Seznam všech dynamických položek mapy v pořadí, v jakém byly načteny.
     */
    private Vector loadedItems = new Vector();

    private Level level;
    private Body leftWall;
    private Body rightWall;
    private Body topWall;
    private Body bottomWall;
    /**
     * One controller per driver slot, or the preset map cars when no car list is given; update
     * calls getBody on every entry.
     */
    private CarController[] carControllers;
    /**
     * Animated bodies picked at load time and advanced by refreshMovingItems.
     */
    private Body[] movingBodies;

    public DynamicMap() {
        super();
    }

    /**
     * Vytvoří dynamickou mapu z proudu dat.
     *
     * @param owner Reference na rodičovský golel managjer.
     * @param input Vstupní proud dat mapy.
     * @param screen Zobrazovací komponenta nebo náhled mapy, ne-li null.
     * @param useOptimizations Prmenná pro zapnutí optimizací kódu, normálně většinou true.
     * @throws java.io.IOException
     */
    public DynamicMap( Level owner, InputStream input, LoadingScreen screen, boolean useOptimizations, int[] cars, int[] carGears, AiPlayerBase[] drivers, int[] customizations, MapEntry eventControler, boolean itemFlag, boolean[] boosters ) throws IOException {
        super();

        this.level = owner;
        DataInputStream dis = new DataInputStream( input );

        if ( screen != null ) {
            screen.setMessage( screen.localize( "loading.dynmap", "Loading map objects" ) );
            screen.setProgress( 0 );
        }

        // The item count comes first; a count of zero or less skips the loop, so the progress
        // division by itemCount never runs with zero.
        short itemCount = dis.readShort();
        this.items = new Vector();

        Vector sprites = new Vector( ResourceType.getCount() );
        int itemIndex = 0;
        Vector movingItems = new Vector();
        // drivers must be non-null here, even when cars is null.
        this.carControllers = new CarController[ drivers.length ];

        Vector presetCars = new Vector();

        for ( int i = 0; i < itemCount; i++ ) {

            try {
                // Each Body reads its own record, so a skipped item still consumes its bytes;
                // skipped items do not advance itemIndex, so indexes stay contiguous over kept
                // items.
                Body item = new Body( dis, this, itemIndex, itemFlag );
                // With an event controller, only items flagged for that controller's index are
                // kept.
                if ( eventControler != null && !item.hasFlag( eventControler.getIndex() ) ) {
                    continue;
                }
                if ( item.getType().getName().equals( "car" ) ) {
                    if ( cars != null ) {
                        int p = 0;
                        boolean found = false;

                        // Drivers are matched by identity; the match index p then picks the car
                        // type, gear, customization and booster.
                        for ( int j = 0; j < drivers.length; j++ ) {
                            if ( drivers[ j ] == item.getDriver() ) {
                                p = j;
                                found = true;
                                break;
                            }
                        }

                        // vozidla bez řidiče se do mapy nezařadí
                        if ( !found ) {
                            continue;
                        }

                        if ( cars.length > p && p >= 0 ) {
                            // carGears may be null, which means gear 0; customizations must have
                            // an entry at p.
                            item.changeType( ResourceType.getById( cars[ p ] ), this, itemIndex, carGears != null ? carGears[ p ] : 0, customizations[ p ] );
                            CarController cc = ( (CarController) item.getController() );
                            // One slot per driver, in the drivers' order.
                            carControllers[ p ] = cc;
                            if ( boosters != null ) {
                                cc.setAutoAccelerate( boosters[ p ] );
                            }
                        }
                    }

                } else if ( item.getType().getResourceClass().getClassName().equals( "cars" ) && item.getController() != null ) {
                    presetCars.addElement( item.getController() );
                }

                this.items.addElement( item );
                this.loadedItems.addElement( item );

                // && binds tighter than ||: a layer-0 body with more than one frame, or a body
                // with controller id 2 and more than two frames, counts as moving.
                if ( item.getType().getLayer() == 0 && item.getFrameCount() > 1 || item.getType().getControllerId() == 2 && item.getFrameCount() > 2 ) {
                    movingItems.addElement( item );
                }

                itemIndex++;

                if ( !sprites.contains( item.getType() ) ) {
                    sprites.addElement( item.getType() );
                }

            } catch ( IOException ioe ) {
                System.err.println( "WARNING: Can't load dynamic map item (" + ioe.getMessage() + ")" );
            }

            if ( screen != null ) {
                // Example: item 50 of 200 shows 25 percent.
                screen.setProgress( i * 100 / itemCount );
            }
        }

        // Without a car list, the preset map cars replace the driver-sized array.
        if ( cars == null || cars.length == 0 ) {
            carControllers = new CarController[ presetCars.size() ];
            presetCars.copyInto( carControllers );
        }

        this.movingBodies = new Body[ movingItems.size() ];
        movingItems.copyInto( this.movingBodies );

        if ( useOptimizations ) {

            if ( screen != null ) {
                screen.setMessage( screen.localize( "loading.optimize", "Optimization" ) );
                screen.setProgress( 0 );
            }

            // Unregisters every type that no loaded item uses.
            ResourceType[] types = ResourceType.getAll();
            for ( int i = 0; i < types.length; i++ ) {
                if ( !sprites.contains( types[ i ] ) ) {
                    ResourceType.unregister( types[ i ] );
                }
                if ( screen != null ) {
                    screen.setProgress( i * 100 / types.length );
                }
            }

            if ( screen != null ) {
                screen.setProgress( 100 );
            }
        }

        // Frame caches are built after the unregistering pass; linkBehaviors then attaches
        // controllers and puts items back in load order.
        ResourceType.initFrameCaches();
        this.linkBehaviors();

        for ( int i = 0; i < AiPlayerBase.getCount(); i++ ) {
            AiPlayerBase.get( i ).init( this.level );
        }

        // Map size in scaled units, pixel size divided by the game scale: 960 pixels at scale 2.0
        // gives 480.
        int mwidth = MathUtil.toInt( Game.getMapPixelWidth( this.level.getMap() ) / Game.getScale().doubleValue() );
        int mheight = MathUtil.toInt( Game.getMapPixelHeight( this.level.getMap() ) / Game.getScale().doubleValue() );
        Shape leftWallShape;
        ( leftWallShape = new Shape() ).addPoint( 0, 0 );
        leftWallShape.addPoint( 0, mheight + 200 );
        this.leftWall = new Body( new ResourceType( leftWallShape, 1, mheight + 200, -1000, ( mheight + 200 ) / 2 ), false, false, this );
        this.leftWall.setPosition( (double) 0, (double) -100 );
        this.rightWall = new Body( new ResourceType( leftWallShape, 1, mheight + 200, mwidth + 1000, ( mheight + 200 ) / 2 ), false, false, this );
        this.rightWall.setPosition( (double) mwidth, (double) -100 );
        Shape bottomWallShape;
        ( bottomWallShape = new Shape() ).addPoint( 0, 0 );
        bottomWallShape.addPoint( mwidth + 200, 0 );
        this.topWall = new Body( new ResourceType( bottomWallShape, mwidth + 200, 1, ( mwidth + 200 ) / 2, -1000 ), false, false, this );
        this.topWall.setPosition( (double) -100, (double) 0 );
        this.bottomWall = new Body( new ResourceType( bottomWallShape, mwidth + 200, 1, ( mwidth + 200 ) / 2, mheight + 1000 ), false, false, this );
        this.bottomWall.setPosition( (double) -100, (double) mheight );

        if ( screen != null ) {
            screen.setProgress( 100 );
            screen.setMessage( null );
        }

        if ( GameState.isPreloadOn() ) {
            if ( screen != null ) {
                screen.setProgress( 0 );
                screen.setMessage( screen.localize( "loading.dynpreloading", "Loading object graphics" ) );
            }

            // Walks every frame of every item so that getImage loads it, setting the frame back to
            // the value getDirection gave before each switch.
            for ( int i = 0; i < this.items.size(); i++ ) {
                Body item = this.getItem( i );
                for ( int j = 0; j < item.getFrameCount(); j++ ) {
                    int k = item.getDirection();
                    item.setFrame( j );
                    item.getImage();
                    item.setFrame( k );
                }
                if ( screen != null ) {
                    screen.setProgress( i * 100 / this.items.size() );
                }
            }

            if ( screen != null ) {
                screen.setProgress( 100 );
                screen.setMessage( null );
            }
        }

    }

    /**
     * Vrátí počet objektů v dynamické mapě.
     *
     * @return Velikost dynamické mapy.
     */
    public final int size() {
        return this.items.size();
    }

    /**
     * Vrátí objekt dynamické mapy na indexu n seřazené subset mapy.
     *
     * @param n Pořadí odkazu v seřazeném subsetu dynamické mapy.
     * @return Položka mapy.
     */
    public final Body getItem( int n ) {
        return (Body) this.items.elementAt( n );
    }

    public final Body getDynamicItem( int n ) {
        return (Body) this.loadedItems.elementAt( n );
    }

    /**
     * Aktualizuje kontakty vozidel na dynamické mapě.
     *
     * @param advanceDistance Zda se mají animovat pohyblivé položky mapy.
     * @param reference Zdroj referencí.
     */
    public final void update( boolean advanceDistance, Level reference ) {
        synchronized ( this.items ) {

            if ( this.carControllers != null ) {

                // Only cars are tested actively; other items are hit only when a car reaches them.
                for ( int i = 0; i < this.carControllers.length; i++ ) {

                    Body car = this.carControllers[ i ].getBody();
                    car.update( reference );

                    // Only a car in state -1 runs collision tests this frame.
                    if ( car.getState() == -1 ) {

                        for ( int j = 0; j < this.items.size(); j++ ) {

                            Body other = (Body) this.items.elementAt( j );

                            if ( other != car ) {

                                // Items are scanned in their current order, and the scan ends at
                                // the first body whose state is 100 or more; reorderItem places
                                // higher states after lower ones.
                                if ( other.getState() >= 100 ) {
                                    break;
                                }

                                // Bodies with state below -1 are passed over.
                                if ( other.getState() >= -1 ) {
                                    if ( MathUtil.intersects( car, other ) ) {
                                        MathUtil.collide( car, other, reference );
                                    }
                                }
                            }
                        }

                        // The four walls are tested after the map items.
                        if ( MathUtil.intersects( car, this.bottomWall ) ) {
                            MathUtil.collide( car, this.bottomWall, reference );
                        }
                        if ( MathUtil.intersects( car, this.leftWall ) ) {
                            MathUtil.collide( car, this.leftWall, reference );
                        }
                        if ( MathUtil.intersects( car, this.topWall ) ) {
                            MathUtil.collide( car, this.topWall, reference );
                        }
                        if ( MathUtil.intersects( car, this.rightWall ) ) {
                            MathUtil.collide( car, this.rightWall, reference );
                        }
                    }
                }

                // Moving items advance only when the caller asks and car controllers exist, since
                // this sits inside that check.
                if ( advanceDistance ) {
                    this.refreshMovingItems();
                }
            }
        }
    }

    public final void refreshMovingItems() {
        for ( int i = 0; i < this.movingBodies.length; i++ ) {
            this.movingBodies[ i ].advance( this.level );
        }
    }

    /**
     * Propojí řadiče položek s mapou a obnoví pořadí položek podle načtení.
     */
    public final void linkBehaviors() {
        synchronized ( this.items ) {
            // Both lists have the same size because every kept body is added to both together;
            // each controller gets its body and load index before initialize runs.
            for ( int i = 0; i < this.items.size(); i++ ) {
                Body item = (Body) this.loadedItems.elementAt( i );
                Controller controller;
                if ( ( controller = item.getController() ) != null ) {
                    controller.attach( item, i );
                    controller.initialize();
                }
                // Writing load-order bodies back by index undoes any reordering done by
                // reorderItem.
                this.items.setElementAt( item, i );
            }
        }
    }

    /**
     * Resetuje všechny položky mapy do inicaializačního stavu.
     */
    public final void resetItems() {
        synchronized ( this.items ) {
            // In load order: a crashable's reset moves it within items, which would skip an item.
            for ( int i = 0; i < this.items.size(); i++ ) {
                ( (Body) this.loadedItems.elementAt( i ) ).reset( this );
            }
        }
    }

    /**
     * Vrátí řadiče vozidel na mapě.
     *
     * @return Všechny řadiče vozidel.
     */
    public final CarController[] getCarControllers() {
        return this.carControllers;
    }

    /**
     * i is a load-order index. The body's state becomes newindex, then it is taken out of items
     * and put back before the first body with a greater state, or appended. Example: states [0, 5,
     * 100] with newindex 7 give [0, 5, 7, 100]; with equal states it goes after them. A body not
     * found in items only gets the new state.
     */
    public final void reorderItem( int i, int newindex ) {
        synchronized ( this.items ) {
            boolean reordered = false;
            Body item = this.getDynamicItem( i );
            int oldindex = this.items.indexOf( item );
            item.setState( newindex );

            if ( oldindex != -1 ) {
                this.items.removeElementAt( oldindex );
                for ( int j = 0; j < this.items.size(); j++ ) {
                    Body aitem = this.getItem( j );
                    if ( aitem.getState() > item.getState() ) {
                        reordered = true;
                        this.items.insertElementAt( item, j );
                        break;
                    }
                }
                if ( !reordered ) {
                    this.items.addElement( item );
                }
            }
        }
    }
}
