/*
 * Runs the pre-race camera pan. The view is centred on the player's first body and held there for
 * 2.5 seconds of repaints. The camera then moves in small linear steps to the start node, then to
 * each first reachable point the race manager returns. It stops when isFinishReached turns true or
 * no point follows, then clears the menu text and sets the start signal.
 */
package dare.mobile;

import java.util.Vector;

final class PanThread extends Thread {

	private final RaceCanvas canvas;

	PanThread(RaceCanvas raceCanvas) {
		canvas = raceCanvas;
	}

	/**
	 * Pans the camera along the track graph from the player's start until isFinishReached, then
	 * signals the start.
	 */
	public final void run() {
		DataBlock w = canvas.getWorld(  ).getControllerInfo();
		
		int pnum = 0;
		Body b;
		double curX,curY,dx=0,dy=0;

		double wscale = Game.getScale().doubleValue();

		b = RaceCanvas.getPlayer( canvas ).getController( 0 ).getBody();

		curX = b.getPixelX();
		curY = b.getPixelY();

		// The view is clamped to the right and bottom edges first and then to zero, so a map
		// smaller than the screen shows from 0.
		int rx = MathUtil.round( curX-canvas.getWidth()/2+Game.getOffsetX() );
		int ry = MathUtil.round( curY-canvas.getHeight()/2+Game.getOffsetY() );

		MapData info = canvas.getWorld(  ).getMap();

		if( rx > Game.getMapPixelWidth( info )-canvas.getWidth() )
			rx = Game.getMapPixelWidth( info ) - canvas.getWidth();

		if( ry > Game.getMapPixelHeight( info )-canvas.getHeight() )
			ry = Game.getMapPixelHeight( info ) - canvas.getHeight();

		if( rx < 0 )
			canvas.setViewX( 0 );
		else
			canvas.setViewX( rx );

		if( ry < 0 )
			canvas.setViewY( 0 );
		else
			canvas.setViewY( ry );

		ShortPoint p = null;
		int pwait = 0;

		Vector	track = new Vector();
		
		// show the start position for a while before panning
		long tm = System.currentTimeMillis();
		// Busy loop that repaints continuously for 2.5 seconds.
		while (System.currentTimeMillis() - tm < 2500){
			canvas.repaint();
			canvas.serviceRepaints();
		}
		
		MathUtil.round( Math.sqrt(canvas.getWidth()*canvas.getWidth()+canvas.getHeight()*canvas.getHeight()) );
		int fc = 0;
		// Pan speed falls as the fps grows. Each step moves speed a fifth of the way
		// toward 30/(fps+2).
		double speed = 20.0/(canvas.getFps( )+2);
		// follow the track point by point until the race may start
		while( !canvas.isFinishReached(  ) ){
			speed += (30.0/(canvas.getFps(  )+2)-speed)/5;
			// While steps remain in the current segment, the camera advances by one step.
			if( pwait < pnum ){
				pwait ++;
				curX += dx;
				curY += dy;
			}
			else{
				ShortPoint next;
				int sx, sy;
				if( p != null ){
					track.removeAllElements();
					canvas.getRaceManager().collectReachable( p, false, track );
					// With no reachable point the pan ends and the start is still signalled.
					if( track.size() == 0 ) break;
					next = (ShortPoint)track.elementAt( 0 );
					sx = MathUtil.round( p.x*wscale );
					sy = MathUtil.round( p.y*wscale );
				}
				else{
					// The first segment runs from the body's display position to the start node.
					next = w.getNode(w.getStartIndex());
					sx = b.getDisplayX();
					sy = b.getDisplayY();
				}
				
				int px = MathUtil.round( next.x*wscale );
				int py = MathUtil.round( next.y*wscale );

				int len = MathUtil.round(MathUtil.distance( sx, sy, px, py ));
				// len / 5 is integer division; for example len 300 and speed 2.0 give 60 / 2.0 - 1
				// = 29 steps.
				pnum = MathUtil.round( len/5/speed-1.0 );
				pwait = 0;
				
				dx = (double)(px-sx)/pnum;
				dy = (double)(py-sy)/pnum;
				
				p = next;
				curX = sx;
				curY = sy;
			}
			
			rx = MathUtil.round( curX-canvas.getWidth()/2+Game.getOffsetX() );
			ry = MathUtil.round( curY-canvas.getHeight()/2+Game.getOffsetY() );

			info = canvas.getWorld(  ).getMap();

			if( rx > Game.getMapPixelWidth( info )-canvas.getWidth() )
				rx = Game.getMapPixelWidth( info ) - canvas.getWidth();

			if( ry > Game.getMapPixelHeight( info )-canvas.getHeight() )
				ry = Game.getMapPixelHeight( info ) - canvas.getHeight();

			if( rx < 0 )
				canvas.setViewX( 0 );
			else
				canvas.setViewX( rx );

			if( ry < 0 )
				canvas.setViewY( 0 );
			else
				canvas.setViewY( ry );
			
			// fc++ > 3 is true once every five passes, when it resets to 0.
			if( fc ++ > 3 ){
				canvas.getWorld(  ).getDynamicMap().refreshMovingItems();
				fc = 0;
			}
			if( !canvas.isFinishReached(  ) )
				canvas.repaint();

			// In multiplayer, canStart is set from allCarsReady and is no longer checked once
			// true.
			if( RaceCanvas.isMultiplayer( canvas ) ){
				if( !canvas.isCanStart() )
					canvas.setCanStart(  canvas.allCarsReady(  ) );
			}

			if( !canvas.isFinishReached(  ) )
				canvas.serviceRepaints();
		}
		
		RaceCanvas.setCurrentMenuText( canvas, null );
		canvas.setStartSignalled( true );
	}
}
