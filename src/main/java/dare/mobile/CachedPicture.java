/*
 * Keeps decoded images in a shared, size-bounded cache that evicts the least recently used entries
 * first. Each loadImage call stamps the picture with a rising counter. On a miss, decodeImage
 * estimates the byte size, trimCache evicts the lowest stamps until the new image fits under
 * memoryLimit, the reader decodes it, and addToCache records it and adds its size to cacheBytes.
 * The cache array, count, byte total and stamp counter are static, shared by every instance, and
 * changed under a lock on the cache array.
 */
package dare.mobile;

import java.io.IOException;

import javax.microedition.lcdui.Image;

public class CachedPicture {

	/**
	 * Byte budget for cacheBytes; loadImage lowers it to cacheBytes + 1000 after a failed decode,
	 * and nothing in this class raises it again.
	 */
	public static int memoryLimit = 5000000;

	private Image image;

    private int stamp;

    protected FontLoader reader;
	/**
	 * Estimated byte size from computeSize; the same value is added to cacheBytes on caching and
	 * subtracted on removal, so it must not change while cached.
	 */
	protected int knownSize = 0;

	private static boolean emulator = false;
	
	static{
		try{
			String s = System.getProperty("microedition.platform");
			System.out.println("Starting DARE-NITRO v. 0.1 platform is \""+s+"\"");
			if( s!=null ){
				s = s.toLowerCase();
				// A platform name containing wtk, emu or sdk marks an emulator, which gets a
				// 4096-entry buffer so isPixelSet can read a whole row; otherwise one entry holds
				// a single-pixel read.
				if( s.indexOf("wtk")==-1 && s.indexOf("emu") == -1 && s.indexOf("sdk") == -1 )
					pixelBuffer = new int[1];
				else { 
		            emulator = true;
					pixelBuffer = new int[4096];
				}
			}
			else pixelBuffer = new int[1];
		}
		catch(Exception ex){
			pixelBuffer = new int[1];
		}
	}
	private static int stampCounter = 0;
	private static int[] pixelBuffer;

	/**
	 * Live entries occupy slots 0..cacheCount-1 with no gaps.
	 */
	private static CachedPicture[] cache = new CachedPicture[32];
    private static int cacheCount = 0;
    private static int cacheBytes = 0;
    
    
    protected CachedPicture(){}
    
    public CachedPicture(String path) {
    	this(path, false);
    }

    public CachedPicture(String path, boolean keepLoaded) {
        if (path == null) {
            throw new IllegalArgumentException("Empty file name");
        }
        reader = new FontLoader(path, keepLoaded);
    }

    public CachedPicture(FontLoader r) {
        reader = r;
        if (reader == null) {
            throw new IllegalArgumentException("Empty file reader");
        }
    }

    public final Image getImage() {
    	return loadImage( 0, 0 );
    }
    
    public final Image getFrame(int color) {
    	return loadImage( 0, color );
    }
    
    public final Image loadImage( int frame, int color ) {
        // renumber the stamps before the counter overflows
        if (stampCounter == Integer.MAX_VALUE) {
        	synchronized (cache) {
        		sortByStamp();
        		for (int i = 0; i < cacheCount; i++) {
        			// After sorting, stamps become 0..cacheCount-1 in their old order, so eviction
        			// order is kept and the counter resumes at cacheCount.
        			cache[i].stamp = i;
        		}
        		stampCounter = cacheCount;
        	}
        }
        // Hits and misses both refresh the stamp, making this picture the most recently used.
        stamp = stampCounter++;
        
        if (image != null) {
            return image;
        }
        
        try {
        	int s = knownSize;

        	// A failed decode is rethrown to the outer handler when fewer than 10000 bytes are
        	// cached; otherwise the limit drops to cacheBytes + 1000 and the requested size
        	// doubles, so the next decode evicts more. Example: cacheBytes 200000, knownSize
        	// 50000, s 0 gives memoryLimit 201000 and s 100000, so trimCache evicts until at most
        	// 101000 bytes remain.
        	while( image == null )
        	try {
                image = decodeImage(frame, s, color);
                if (image == null || image.getWidth() <= 0 || image.getHeight() <= 0) {
                    image = null;
                    throw new IOException("Empty image loaded");
                }
                else if( reader != null )
                	System.out.println("Loaded image: "+reader.getFileName()+" frame "+frame+" color 0x" + Integer.toHexString(color) + " size "+(knownSize/1024)+"."+(knownSize%1024)+"k");
                else
                	System.out.println("Loaded image: <no reader>"+" frame "+frame+" color 0x" + Integer.toHexString(color) + " size "+(knownSize/1024)+"."+(knownSize%1024)+"k");
                break;
            } catch (Throwable ex) {
            	if( cacheBytes < 10000 ) throw ex;
            	memoryLimit = cacheBytes + 1000;
            	s = Math.max(s, knownSize) << 1;
            	ErrorLog.log("Trying to processing: may be out of memory error", ex );
            }

        	// Reached only after a successful decode.
        	addToCache(this);
            return image;
        }
        catch (Throwable ex) {
            ErrorLog.log("Can't load image from file: "+(reader!=null?reader.getFileName():"<no info>")+"("+ex.getClass()+" with message "+ex.getMessage()+")", ex instanceof Exception? ex : null);
            ex.printStackTrace();
            // Every failure, errors included, leaves as a RuntimeException carrying only the
            // original's text.
            throw new RuntimeException(ex.toString());
        }
    }

    protected Image decodeImage( int frame, int size, int color ){
    	// A size of 0 means unknown, so it is estimated from the reader's dimensions before room
    	// is made.
    	if( size == 0 ){
    		computeSize( reader.getWidth(),  reader.getHeight(), reader.getDepth() );
    		size = knownSize;
    	}

    	trimCache( size, memoryLimit );
	    return reader.getImage( frame, color, color!=0, 0 );
    }

    public final int getFrameCount() {
        return reader.getFrameCount();
    }
    
    /**
     * One byte per pixel up to 8 bits per pixel, else four; for example 100x50 at 16 bpp gives
     * 20000.
     */
    protected final void computeSize(int w, int h, int bpp) {
        if( bpp <= 8 )
        	knownSize = w*h;
        else{
        	knownSize = w*4*h;
        }
    }
    
    /**
     * Horizontal mirroring is bit 1 and vertical is bit 0, giving values 0 to 3.
     */
    public static int flagsOf( boolean mirrorH, boolean mirrorV ){
    	if( mirrorH )
    		return mirrorV? 3 : 2;
    	else
    		return mirrorV? 1 : 0;
    }
    
    /**
     * Returns true when the pixel is not a valid colour per TextUtil. Mirrored coordinates are
     * reflected as width-1-x and height-1-y, and anything out of bounds counts as not set.
     */
    public static boolean isPixelSet( Image img, int x, int y, boolean mirrorH, boolean mirrorV ){
		if( img==null ) return false;
		if(  mirrorH ) x = img.getWidth()-1-x;
		if( mirrorV ) y = img.getHeight()-1-y;

		if( x<0||x>=img.getWidth()||y<0||y>=img.getHeight() ) return false;

    	if( emulator ){
        	// read the whole row on emulators
        	img.getRGB( pixelBuffer, 0, img.getWidth(), 0, y, img.getWidth(), 1 );
    		return TextUtil.isTransparent( pixelBuffer[x] )? false : true;
    	}
    	else{
    		img.getRGB(pixelBuffer,0,img.getWidth(),x,y,1,1);
    		return TextUtil.isTransparent(pixelBuffer[0])? false : true;
    	}
    }
    
    public final void release() {
 
    	// A cached picture leaves through removeFromCache, which also clears its image and frees
    	// the reader's buffers.
    	for (int i=0; i<cacheCount; i++){
    		if( cache[i] == this ){
    			if( reader != null )
    				reader.releaseBuffers(false);
    			removeFromCache(i);
    			return;
    		}
    	}
    	
    	if (image != null) {
	        System.err.println("Warning: image not found in cache");
	    	image = null;
        }
    }
    
    public String toString(){
    	return "Picture from file "+ (reader!=null?reader.getFileName():"<no reader>")+ " stamp "+stamp+", known size "+knownSize+", image is "+image;
    }
    
    private static void addToCache(CachedPicture image) {
        synchronized (cache) {

			if (cacheCount >= cache.length) {
                CachedPicture[] newCache = new CachedPicture[cache.length+32];
                for (int i=0; i<cache.length; i++)
                    newCache[i] = cache[i];
                cache = newCache;
            }
            cache[cacheCount++] = image;
            cacheBytes += image.knownSize;
        }
    }
    
    private static void removeFromCache(int i) {
        synchronized (cache) {
            // Indices outside 0..cacheCount-1 are ignored; later entries shift down one place,
            // keeping the slots packed and in order.
            if (cacheCount > 0 && i < cacheCount) {
                CachedPicture image = cache[i];
                int last = cacheCount - 1;
                
                for (int j = i; j < last; j++)
                	cache[j] = cache[j + 1];
                cacheBytes -= image.knownSize;
                image.image = null;
        		if( image.reader != null )
        			image.reader.releaseBuffers(false);
                cache[--cacheCount] = null;
            }
        }
    }
    
    /**
     * Bubble sort into ascending stamp order, repeated until a pass makes no swap.
     */
    private static void sortByStamp() {
        synchronized (cache) {
            int last = cacheCount - 1;
            boolean done = false;
            while (! done) {
                done = true;
                for (int i = 0; i < last; i++) {
                    CachedPicture current = cache[i];
                    CachedPicture next = cache[i+1];
                    if (current.stamp > next.stamp) {
                        cache[i] = next;
                        cache[i+1] = current;
                        done = false;
                    }
                }
            }
        }
    }
    
    public static void trimCache(int size, int maxSize) {
        // Eviction starts only when the current total plus the new size exceeds maxSize. Example:
        // cacheBytes 90000, size 20000, maxSize 100000 evicts until at most 80000 bytes remain.
        if (cacheBytes > 0 && cacheBytes > (maxSize - size)) {
            // evict the least recently used images until the new one fits
            while (cacheBytes > 0 && cacheBytes > (maxSize - size)) {
            	int i;
                synchronized (cache) {
                    if (cacheCount > 0) {
                        // A linear scan finds the smallest stamp, the least recently used entry.
                        int leastStamp = cache[0].stamp;
                        i = 0;
                        for (int j=1; j<cacheCount; j++) {
                            int tstamp = cache[j].stamp;
                            if (tstamp < leastStamp) {
                                leastStamp = tstamp;
                                i = j;
                            }
                        }
                    } else {
                        i = -1;
                    }
                	if (i != -1) removeFromCache(i);
                }
            }
            System.gc();
        }
    }
    
    public static void dumpCache(){
    	int count=0;
    	// Scans the whole array rather than cacheCount; slots past the count hold null and are
    	// skipped.
    	for( int i=0; i< cache.length; i ++ )
    		if( cache[i] != null ){
    			ErrorLog.log(""+cache[i]);
    			count ++;
    		}
    	ErrorLog.log("Count = "+count);
    }
    
    public static int getCacheBytes(){
    	return cacheBytes;
    }
    
    public static void clearCache(){
    	synchronized(cache){
    		for (int i=0; i < cacheCount; i++) {
    			if( cache[i] != null ){
		            cache[i].image = null;
		    		if( cache[i].reader != null )
		    			cache[i].reader.releaseBuffers(false);
    			}
    			cache[i] = null;
	    	}
	    	cacheCount = 0;
	    	stampCounter = 0;
	        cacheBytes = 0;
    	}
    }
    
    final void setImage(Image bm) {
    	// Only a change from no image to an image adds to the cache; replacing an image leaves
    	// cacheBytes unchanged.
    	boolean addCache =  this.image==null&&bm!=null;
        this.image = bm;
        if( addCache ) addToCache(this);
    }
    public final int getWidth(){
        return reader.getWidth();
    }

    public final int getHeight(){
        return reader.getHeight();
    }
}
