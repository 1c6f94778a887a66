package dare.mobile;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * Description of class of a dynamic game object
 */
public final class ResourceType
{
    /** Resource type data version */
    private int version = 1;
    /** ID of this resource */
    private int id = 0;
    /** Size of static data for this resource */
    private int dataSize = 0;
    /** Number of frames of this resource */
    private int frameCount = 0;
    /** Class of this resource */
    private DynamicResourceType resourceClass = null;
    /** Name of this resource */
    private String name = null;
    /** Load flags read from the resource data */
    private int loadFlags = 0;
    /** Collision area shape */
    private Shape area = new Shape();
    /** Base collision area shape, before corrections */
    private Shape baseArea = new Shape();
    /** Plain base area shape, no modifiers */
    private Shape baseAreaPlain = null;
    /** Current improved area shape, no modifiers */
    private Shape areaPlain = new Shape();
    /** CurrentbBaseArea shape with horizontal correction */
    private Shape baseAreaHorizontal = null;
    /** Current BaseArea shape with vertical correction */
    private Shape baseAreaVertical = null;
    /** Current BaseArea shape with both corrections */
    private Shape baseAreaBoth = null;
    /** Current improved Area shape with horizontal correction */
    private Shape areaHorizontal = null;
    /** Current improved Area shape with vertical correction */
    private Shape areaVertical = null;
    /** Current improved Area shape with both corrections */
    private Shape areaBoth = null;
    /** Base unimproved shapes for all frames, no corrections */
    private Shape[] baseFrameAreasPlain = null;
    /** Base unimproved shapes for all frames, horizontal correction */
    private Shape[] baseFrameAreasHorizontal = null;
    /** Base unimproved shapes for all frames, vertical correction */
    private Shape[] baseFrameAreasVertical = null;
    /** Base unimproved shapes for all frames, both corrections */
    private Shape[] baseFrameAreasBoth = null;
    /** Improved shapes for all frames, no corrections */
    private Shape[] frameAreasPlain = null;
    /** Improved shapes for all frames, horizontal correction */
    private Shape[] frameAreasHorizontal = null;
    /** Improved shapes for all frames, vertical correction */
    private Shape[] frameAreasVertical = null;
    /** Improved shapes for all frames, both corrections */
    private Shape[] frameAreasBoth = null;

    /** Each resource type has a layer */
    private int layer = 0;
    /** Class of the controller */
    private Class controllerClass = null;
    /** x-offset for the whole resource type */
    private int originX = 0;
    /** y-offset for the whole resource type */
    private int originY = 0;
    /** Width of image frame */
    private short width = 0;
    /** Height of image frame */
    private short height = 0;
    /** Color of this resource */
    private int color = 0;
    /** Whether the sprite is drawn faded where it covers a car */
    private boolean seeThrough = false;
    /** Description text of this resource type */
    private String description = "";
    /** Images for this type of resource read from resource file */
    private CachedPicture imageSet = null;
    /** Cached instances of scaled ImageWrappers with scaled images */
    private ScaledImageWrapper[][] cachedImages;
    /** Bindigs of frame numbers (image indices) used in this resource type */
    private int[] frameIndices = new int[0];
    /**
     * Indexed cache of frame instances
     * 1st index: index of image variation, 2nd index: frame number
     */
    private IndexedImage[][] frameImageCache = null;
    /** Frame usage numbers */
    private byte[][] imageUseCounts = null;
    /** Number of cached frames */
    private int cachedImageCount = 0;
    /** Instances of all dynamic resources */
    private static Vector allTypes = new Vector();
    /** Instances of all dynamic resources, identified by their id */
    private static Hashtable typesById = new Hashtable();
    /** Maximal id of a resource type ever used */
    private static int maxTypeId = 0;


    /**
     * Creates a resource type from an area shape, frame size and origin
     */
    public ResourceType(final Shape newArea, final int newWidth,
            final int newHeight, final int newOriginX, final int newOriginY)
    {
        // Integer.MAX_VALUE marks a type built in code rather than loaded; it is never put in
        // typesById or allTypes here.
        id = Integer.MAX_VALUE;
        area = newArea;
        // baseArea shares the same Shape object as area, so changes to one are seen through the
        // other.
        baseArea = newArea;
        // Called after the direct assignment so the cached area-derived shapes are cleared; area
        // itself ends up the same object.
        setArea(newArea);
        width = (short) newWidth;
        height = (short) newHeight;
        frameCount = 0;
        layer = 0;
        originX = newOriginX;
        originY = newOriginY;
    }


    /** A constructor to create a dynamic resource from a data stream */
    private ResourceType(final DataInputStream is) throws IOException
    {
        // Read version field
        version = is.read();
        // Read and check data block size field
        dataSize = is.readShort();
        // readShort is signed, so sizes from 32768 to 65535 arrive negative and are rejected along
        // with zero.
        if (dataSize <= 0)
        {
            throw new IOException("Can't read dynamic resource type: bad data size field");
        }
        // Read the data block
        final byte[] data = new byte[dataSize];
        int i = 0;
        int needed = dataSize;
        // A single read may return fewer bytes than asked, so the loop keeps reading until the
        // whole block is filled or the stream ends early.
        do
        {
            final int bytes = is.read(data, i, needed);
            if (bytes < 0)
            {
                throw new IOException("Can't read dynamic resource type: unexpected end of data");
            }
            needed -= bytes;
            i += bytes;
        }
        while (needed > 0);
        // Process the data block
        final DataInputStream stream = new DataInputStream(
                new ByteArrayInputStream(data));
        // All following fields come from the buffered block, so the outer stream advances by
        // exactly dataSize bytes whatever these reads consume.
        id = stream.readShort();
        // Tracks the largest id seen across every load; it is never lowered, not even by clearAll.
        if (ResourceType.maxTypeId < id)
        {
            ResourceType.maxTypeId = id;
        }
        final short typeid = stream.readShort();
        resourceClass = DynamicResourceType.forId(typeid);
        if (resourceClass == null)
        {
            throw new IOException("Bad dynamic resource class id (" + typeid + ")");
        }
        name = stream.readUTF();
        // readUTF never returns null, so this branch cannot run; a bad string surfaces as an
        // exception from readUTF instead.
        if (name == null)
        {
            throw new IOException("Bad dynamic resource name");
        }
        // Scale the size to the engine scale
        width = (short) MathUtil.round(stream.readShort() * Game.getScale().doubleValue());
        height = (short) MathUtil.round(stream.readShort() * Game.getScale().doubleValue());
        // frameCount and loadFlags are unsigned bytes, 0 to 255, or -1 if the block is exhausted.
        frameCount = stream.read();
        loadFlags = stream.read();
        // Reserved field, skipped
        stream.readShort();
        // Read areas
        try
        {
            area = new Shape(stream);
            // area is read first and passed through setArea, so any area-derived shapes are
            // dropped before baseArea is read from the stream.
            setArea(area);
            baseArea = new Shape(stream);
            // Reset all shapes derived from the base area
            baseAreaPlain = null;
            baseAreaHorizontal = null;
            baseAreaVertical = null;
            baseAreaBoth = null;
            baseFrameAreasPlain = null;
            baseFrameAreasHorizontal = null;
            baseFrameAreasVertical = null;
            baseFrameAreasBoth = null;
        }
        catch (Exception e)
        {
            // Any parse failure inside the shapes is converted to IOException, so callers handle
            // one exception type; the original cause is lost.
            throw new IOException("Can't load areas");
        }
        // Read and parse flags
        final short flags = stream.readShort();
        // Low byte of the flags is the layer (0 to 255); bit 8 is the see-through flag.
        layer = flags & 255;
        seeThrough = (flags >>> 8 & 1) != 0;
        // Get controller bound to the object
        controllerClass = Controller.loadControllerClass(stream.readShort());
        // Read and process offsets, scaled to the engine scale
        originX = MathUtil.round(stream.readShort() * Game.getScale().doubleValue());
        // A stored origin of 0 means centred: for width 60 the origin becomes 30. An origin that
        // really is 0 can therefore not be expressed.
        if (originX == 0)
        {
            originX = width / 2;
        }
        originY = MathUtil.round(stream.readShort() * Game.getScale().doubleValue());
        if (originY == 0)
        {
            originY = height / 2;
        }
        // Read color
        color = stream.readInt();
        // Extracts the top byte as alpha, 0 to 255.
        final int alpha = (color & -16777216) >>> 24;
        // A fully opaque colour keeps its RGB but gets its alpha byte replaced by 0x0A.
        if (alpha == 255)
        {
            color = (color & 16777215) | 167772160;
        }
        // Skip an unused string
        stream.readUTF();
        // Read description
        description = stream.readUTF();
        // Versions above 1 leave the stream open
        if (version > 1)
        {
            // The block stream is in-memory, so leaving it unclosed keeps no outside resource
            // open.
            return;
        }
        stream.close();
    }


    /**
     * @return Position of the given frame index in the bindings, added at the
     * end if missing
     */
    final int findOrAddIndex(final int newIndex)
    {
        // Linear search; the bindings list is expected to stay short since each miss copies the
        // whole array.
        int index = -1;
        for (int i = 0; i < frameIndices.length; i++)
        {
            if (frameIndices[i] == newIndex)
            {
                index = i;
                break;
            }
        }
        if (index != -1)
        {
            return index;
        }
        // Grows by exactly one element, so each added binding costs a copy of the array.
        final int[] newArray = new int[frameIndices.length + 1];
        for (int i = 0; i < frameIndices.length; i++)
        {
            newArray[i] = frameIndices[i];
        }
        newArray[frameIndices.length] = newIndex;
        frameIndices = newArray;
        return frameIndices.length - 1;
    }


    /**
     * Prepares the frame caches in all registered instances of ResourcesType
     */
    static void initFrameCaches()
    {
        final ResourceType[] allTypes = ResourceType.getAll();
        for (int i = 0; i < allTypes.length; i++)
        {
            final ResourceType type = allTypes[i];
            final int numImgs = type.frameIndices.length;
            // A type with no bindings, or a single binding to frame 0, and at most one frame keeps
            // a null cache, which getImage treats as the single-image case.
            if (numImgs > 1 || type.frameCount > 1 || numImgs == 1 && type.frameIndices[0] != 0)
            {
                // Only the outer array is created; getImage creates each row lazily.
                type.frameImageCache = new IndexedImage[numImgs][];
            }
        }
    }


    /** @return Text with id, class and name of the resource type */
    public final String toString()
    {
        return "Resource type #" + id + " of class " + resourceClass
                + " name " + name;
    }


    /**
     * @return Class of this dynamic object resource
     */
    public final DynamicResourceType getResourceClass()
    {
        return resourceClass;
    }


    /** @return Name of this resource */
    public final String getName()
    {
        return name;
    }


    /**
     * Get registered dynamic resource type by it's ID
     * @param typeid Type ID to look for
     * @return Dynamic resource type with ID equal to specified typeid
     */
    public static ResourceType getById(final int typeid)
    {
        // Returns null for an unknown id.
        return (ResourceType) typesById.get(new Integer(typeid));
    }


    /**
     * Unregisters a dynamic obect type.
     * @param obj ResourceType to unregister
     * @return Unregistered ResourceType
     */
    public static ResourceType unregister(final ResourceType obj)
    {
        // Removes the type from the id lookup only; it stays in allTypes, so getCount and
        // trimCaches still include it.
        return (ResourceType) typesById.remove(new Integer(obj.id));
    }


    /**
     * Reads all dynamic resource types from a stream and registers them.
     */
    public static void loadAll(final InputStream inStream,
            final LoadingScreen screen) throws IOException
    {
        // Only the id table is reset; allTypes keeps types from earlier loads unless
        // clearAll(true) was called.
        typesById.clear();
        final DataInputStream inputStream = new DataInputStream(inStream);
        if (screen != null)
        {
            screen.setMessage(screen.localize("loading.dynrestypes",
                    "Loading objects"));
            screen.setProgress(0);
        }
        // A signed short count; a negative value skips the loop, so nothing is loaded.
        final int n = inputStream.readShort();
        for (int i = 0; i < n; i++)
        {
            final ResourceType dynamicResType = new ResourceType(inputStream);
            // Duplicate ids abort loading, but types registered before the duplicate stay in both
            // tables.
            final Object old = typesById.put(new Integer(
                    dynamicResType.id), dynamicResType);
            if (old != null)
            {
                throw new IOException(
                        "Bad dynamic resource type id - already used (" + dynamicResType.id + ")");
            }
            allTypes.addElement(dynamicResType);
            if (screen != null)
            {
                // Progress runs from 0 to just under 100, e.g. with n = 4 the values are 0, 25,
                // 50, 75, then 100 below.
                screen.setProgress(i * 100 / n);
            }
        }
        if (screen != null)
        {
            screen.setProgress(100);
        }
    }


    /** @return Number of loaded resource types */
    public static int getCount()
    {
        return allTypes.size();
    }


    /** Get all registered dynamic resource types */
    public static ResourceType[] getAll()
    {
        // Built from the id table, so types removed by unregister or clearAll are excluded;
        // Hashtable order is unspecified.
        final ResourceType[] allTypes = new ResourceType[ResourceType.typesById.size()];
        int i = 0;
        for (final Enumeration e = ResourceType.typesById.elements(); e.hasMoreElements();)
        {
            allTypes[i++] = (ResourceType) e.nextElement();
        }
        return allTypes;
    }


    /**
     * @return Load flags read from the resource data
     */
    public final int getLoadFlags()
    {
        return loadFlags;
    }


    /**
     * Get collision area
     * @param alignHorizontally If object must be aligned horizontally
     * @param alignVertically If object must be aligned vertically
     * @return Resource type's area
     */
    public final Shape getArea(final boolean alignHorizontally,
            final boolean alignVertically)
    {
        // Each of the four alignment combinations is computed once and cached until setArea clears
        // it.
        final boolean mustTransform = alignHorizontally || alignVertically;
        if (mustTransform)
        {
            if (alignHorizontally && alignVertically)
            {
                // If shape is not created - create it
                if (areaBoth == null)
                {
                    areaBoth = computeArea(area, true, true, 0);
                }
                // Return the shape
                return areaBoth;
            }
            if (alignHorizontally)
            {
                // If shape is not created - create it
                if (areaHorizontal == null)
                {
                    areaHorizontal = computeArea(area, true, false, 0);
                }
                // Return shape
                return areaHorizontal;
            }
            // If shape is not created - create it
            if (areaVertical == null)
            {
                areaVertical = computeArea(area, false, true, 0);
            }
            // Return shape
            return areaVertical;
        }
        // If shape is not created - create it
        if (areaPlain == null)
        {
            // Returned as a copy of area, so later changes to the returned shape do not alter
            // area.
            areaPlain = new Shape(area);
        }
        // Return shape
        return areaPlain;
    }


    /**
     * Get collision area of a frame
     * @param frameNum Frame number
     * @param alignHorizontally if area must be aligned horizontally
     * @param alignVertically if area must be aligned vertically
     * @return Collision area
     */
    public final Shape getFrameArea(final int frameNum,
            final boolean alignHorizontally, final boolean alignVertically)
    {
        // Per-frame shapes are cached lazily in arrays sized frameCount; frameNum must be within 0
        // to frameCount - 1 or an ArrayIndexOutOfBoundsException is thrown, and with frameCount 0
        // every call throws.
        Shape shape = null;
        if (alignHorizontally || alignVertically)
        {
            if (alignHorizontally && alignVertically)
            {
                // Both corrections
                // First, ensure storage array
                if (frameAreasBoth == null)
                {
                    frameAreasBoth = new Shape[frameCount];
                }
                // Now, ensure that required frame shape is present
                if (frameAreasBoth[frameNum] == null)
                {
                    frameAreasBoth[frameNum] = computeArea(area, true, true,
                            frameNum);
                    shape = frameAreasBoth[frameNum];
                }
                else
                {
                    shape = frameAreasBoth[frameNum];
                }
            }
            else
            {
                if (alignHorizontally)
                {
                    // Horizontal correction
                    if (frameAreasHorizontal == null)
                    {
                        frameAreasHorizontal = new Shape[frameCount];
                    }
                    if (frameAreasHorizontal[frameNum] == null)
                    {
                        frameAreasHorizontal[frameNum] = computeArea(area, true,
                                false, frameNum);
                        shape = frameAreasHorizontal[frameNum];
                    }
                    else
                    {
                        shape = frameAreasHorizontal[frameNum];
                    }
                }
                else
                {
                    // Vertical correction
                    if (frameAreasVertical == null)
                    {
                        frameAreasVertical = new Shape[frameCount];
                    }
                    if (frameAreasVertical[frameNum] == null)
                    {
                        frameAreasVertical[frameNum] = computeArea(area,
                                false, true, frameNum);
                        shape = frameAreasVertical[frameNum];
                    }
                    else
                    {
                        shape = frameAreasVertical[frameNum];
                    }
                }
            }
        }
        else
        {
            // No corrections
            if (frameAreasPlain == null)
            {
                frameAreasPlain = new Shape[frameCount];
            }
            if (frameAreasPlain[frameNum] == null)
            {
                frameAreasPlain[frameNum] = computeArea(area, false, false,
                        frameNum);
                shape = frameAreasPlain[frameNum];
            }
            else
            {
                shape = frameAreasPlain[frameNum];
            }
        }
        return shape;
    }


    /**
     * Get BaseArea shape corrected as required.
     * @param alignHorizontally If need to include horizontal mirroring
     * @param alignVertically If need to include vertical mirroring
     * @return Base area shape with the requested corrections
     */
    public final Shape getBaseArea(final boolean alignHorizontally,
            final boolean alignVertically)
    {
        final boolean mustTransform = alignHorizontally || alignVertically;
        if (mustTransform)
        {
            if (alignHorizontally && alignVertically)
            {
                // If shape is not created - create it
                if (baseAreaBoth == null)
                {
                    baseAreaBoth = computeArea(baseArea, true, true, 0);
                }
                // Return the shape
                return baseAreaBoth;
            }
            if (alignHorizontally)
            {
                // If shape is not created - create it
                if (baseAreaHorizontal == null)
                {
                    baseAreaHorizontal = computeArea(baseArea, true, false, 0);
                }
                // Return shape
                return baseAreaHorizontal;
            }
            // If shape is not created - create it
            if (baseAreaVertical == null)
            {
                baseAreaVertical = computeArea(baseArea, false, true, 0);
            }
            // Return shape
            return baseAreaVertical;
        }
        // If shape is not created - create it
        if (baseAreaPlain == null)
        {
            // A copy of baseArea; nulled on stream load so the loaded base area is used, but not
            // by setArea.
            baseAreaPlain = new Shape(baseArea);
        }
        // Return shape
        return baseAreaPlain;
    }


    /**
     * Get BaseFrameArea for single frame, depending on alignment needs
     * @param frameNum Frame whose area is needed
     * @param alignHorizontally If area must reflect horizontal inversion
     * @param alignVertically If area must reflect vertical inversion
     * @return Collision shape object specific for given frame
     */
    public final Shape getBaseFrameArea(final int frameNum,
            final boolean alignHorizontally, final boolean alignVertically)
    {
        // Same caching scheme as getFrameArea, built from baseArea; these caches are reset only in
        // the stream constructor.
        Shape shape = null;
        if (alignHorizontally || alignVertically)
        {
            if (alignHorizontally && alignVertically)
            {
                // Both corrections
                // First, ensure storage array
                if (baseFrameAreasBoth == null)
                {
                    baseFrameAreasBoth = new Shape[frameCount];
                }
                // Now, ensure that required frame shape is present
                if (baseFrameAreasBoth[frameNum] == null)
                {
                    baseFrameAreasBoth[frameNum] = computeArea(baseArea, true,
                            true, frameNum);
                    shape = baseFrameAreasBoth[frameNum];
                }
                else
                {
                    shape = baseFrameAreasBoth[frameNum];
                }
            }
            else
            {
                if (alignHorizontally)
                {
                    // Horizontal correction
                    if (baseFrameAreasHorizontal == null)
                    {
                        baseFrameAreasHorizontal = new Shape[frameCount];
                    }
                    if (baseFrameAreasHorizontal[frameNum] == null)
                    {
                        baseFrameAreasHorizontal[frameNum] = computeArea(
                                baseArea, true, false, frameNum);
                        shape = baseFrameAreasHorizontal[frameNum];
                    }
                    else
                    {
                        shape = baseFrameAreasHorizontal[frameNum];
                    }
                }
                else
                {
                    // Vertical correction
                    if (baseFrameAreasVertical == null)
                    {
                        baseFrameAreasVertical = new Shape[frameCount];
                    }
                    if (baseFrameAreasVertical[frameNum] == null)
                    {
                        baseFrameAreasVertical[frameNum] = computeArea(
                                baseArea, false, true, frameNum);
                        shape = baseFrameAreasVertical[frameNum];
                    }
                    else
                    {
                        shape = baseFrameAreasVertical[frameNum];
                    }
                }
            }
        }
        else
        {
            // No corrections
            if (baseFrameAreasPlain == null)
            {
                baseFrameAreasPlain = new Shape[frameCount];
            }
            if (baseFrameAreasPlain[frameNum] == null)
            {
                baseFrameAreasPlain[frameNum] = computeArea(baseArea, false,
                        false, frameNum);
                shape = baseFrameAreasPlain[frameNum];
            }
            else
            {
                shape = baseFrameAreasPlain[frameNum];
            }
        }
        return shape;
    }


    /** Sets the area and drops all shapes derived from it */
    private void setArea(final Shape buildedArea)
    {
        // Every cached shape derived from area must be dropped here, or getters would keep
        // returning shapes built from the old area.
        area = buildedArea;
        // Deallocate shapes - lazy init will create them when needed
        areaPlain = null;
        areaHorizontal = null;
        areaVertical = null;
        areaBoth = null;
        // Deallocate frame area arrays - lazy init will create them when needed
        frameAreasPlain = null;
        frameAreasHorizontal = null;
        frameAreasVertical = null;
        frameAreasBoth = null;
    }


    /**
     * A core function to compute final collision areas for dynamic objects
     * @param inputArea Shape object used as base
     * @param alignHorizontally Whether to include horizontal shape flip
     * @param alignVertically Whether to include vertical shape flip
     * @param frameNum Frame number which shape is wanted
     * @return New shape, rotated for the frame and flipped as requested
     */
    private Shape computeArea(final Shape inputArea,
            final boolean alignHorizontally, final boolean alignVertically,
            final int frameNum)
    {
        final Shape newShape = new Shape(inputArea);
        // Frame 0 needs no rotation, only the flips.
        if (frameNum == 0)
        {
            MathUtil.transformShape(/*dest =*/newShape, /*src =*/newShape,
                    /*flipX =*/alignHorizontally,
                    /*flipY =*/alignVertically, width, height);
        }
        else
        {
            // The unflipped origin is used because flipping is applied afterwards by
            // transformShape.
            final int originX = getOffsetX(/*flipped =*/false);
            final int originY = getOffsetY(/*flipped =*/false);
            // Rotate the shape around image center
            MathUtil.rotateShape(/*dest =*/newShape, /*src =*/newShape, originX,
                    originY, java.lang.Math.toRadians(frameNum * 360 / frameCount));
            MathUtil.transformShape(/*dest =*/newShape, /*src =*/newShape, alignHorizontally,
                    alignVertically, width, height);
        }
        return newShape;
    }


    /** @return Resource layer */
    public final int getLayer()
    {
        return layer;
    }


    /**
     * Creates a controller of this resource type's controller class
     * @param body Body the controller is attached to
     * @param context Unused
     * @param index Value passed to the controller's initialisation
     * @return New controller, or null if there is no controller class or it
     * can't be created
     */
    public final Controller createController(final Body body,
            final DynamicMap context, final int index)
    {
        if (controllerClass == null)
        {
            return null;
        }
        try
        {
            // Needs a public no-argument constructor; any failure is reported and yields null
            // instead of an exception.
            final Controller controller = (Controller) controllerClass.newInstance();
            controller.attach(body, index);
            return controller;
        }
        catch (Exception e)
        {
            System.err.println("WARNING: Can't create controller (" + controllerClass + ")");
            return null;
        }
    }


    /** @return ID of controller associated with this resource type */
    public final int getControllerId()
    {
        return Controller.indexOfController(controllerClass);
    }


    /**
     * @param flip If mirrored flag is set
     * @return x-offset to the image center
     */
    public final int getOffsetX(final boolean flip)
    {
        if (flip)
        {
            // Mirrored offset counts from the other edge, e.g. width 60 and origin 20 give 40.
            return width - originX;
        }
        else
        {
            return originX;
        }
    }


    /**
     * @param flip If mirrored flag is set
     * @return y-offset to the image center
     */
    public final int getOffsetY(final boolean flip)
    {
        if (flip)
        {
            return height - originY;
        }
        else
        {
            return originY;
        }
    }


    /** @return Resource type colour */
    public final int getColor()
    {
        return color;
    }


    /**
     * Get image that this instance uses by frame number & variation
     * @param frameInd Animation frame number
     * @param variation Image variation index
     * @return Frame for this animation and variation
     */
    public final Image getImage(final int frameInd, final int variation)
    {
        Image result = null;
        // A null cache means the type has a single image, so every frame and variation gets the
        // same image.
        if (frameImageCache == null)
        {
            // Only one image is available - return it
            result = getImageSet().getImage();
        }
        else
        {
            // Get slot for current animation frame in this variation
            IndexedImage[] row = frameImageCache[variation];
            if (row == null)
            {
                // Animation for this variation is not yet created
                frameImageCache[variation] = row = new IndexedImage[frameCount];
            }
            // Get slot entry for this animation frame
            IndexedImage frame = row[frameInd];
            if (frame == null)
            {
                // Create if not yet created
                row[frameInd] = frame = new IndexedImage(getImageSet(), frameInd);
            }
            // Return cached animation frame
            result = frame.loadImage(frameInd, frameIndices[variation]);
        }
        return result;
    }


    /** @return See-through flag */
    public final boolean isSeeThrough()
    {
        return seeThrough;
    }


    /** @return Width of a single image frame */
    public final int getWidthValue()
    {
        return width;
    }


    /** @return Height of a single image frame */
    public final int getHeightValue()
    {
        return height;
    }


    /** @return Description given to hte resource */
    public final String getDescription()
    {
        return description;
    }


    /** @return Common image set for all objects of this resource type */
    private CachedPicture getImageSet()
    {
        if (imageSet == null)
        {
            // Load the image set on first use
            imageSet = (new CachedPicture(new FontLoader("/pkgs/imgs/" + name + ".spp",
                    false)));
        }
        return imageSet;
    }


    /**
     * Unregisters all resource types
     * @param isShutdown If the list of all loaded types is cleared too
     */
    public static void clearAll(final boolean isShutdown)
    {
        typesById.clear();
        if (isShutdown)
        {
            // Without a shutdown allTypes is kept, so trimCaches can still release images of
            // unregistered types.
            allTypes.removeAllElements();
        }
    }


    /** @return Frame count */
    final int getFrameCountValue()
    {
        return frameCount;
    }


    /** Get from cache or create scaled image */
    public final Image getFadedImage(final int variation, final int frameInd)
    {
        // Need to have cache for this image
        if (cachedImages == null || imageUseCounts == null)
        {
            // Sized from the current bindings and frameCount; bindings added later via
            // findOrAddIndex are not covered until the cache is dropped and rebuilt.
            cachedImages = new ScaledImageWrapper[frameIndices.length][frameCount];
            imageUseCounts = new byte[frameIndices.length][frameCount];
            cachedImageCount = 0;
        }
        // Mark the frame as used
        imageUseCounts[variation][frameInd] = 6;
        // Get wrapper for the frame
        ScaledImageWrapper wrapper = cachedImages[variation][frameInd];
        if (wrapper == null)
        {
            // If not encountered, create new frame cache object
            wrapper = cachedImages[variation][frameInd] = new ScaledImageWrapper(
                    getImageSet());
            cachedImageCount++;
        }
        return wrapper.loadImage(frameInd, frameIndices[variation]);
    }


    /** Counts down use of all cached images and releases unused ones */
    public static void trimCaches()
    {
        // Iterate over all known dynamic resource types
        for (int q = 0; q < allTypes.size(); q++)
        {
            // Get the resource type
            final ResourceType type = (ResourceType) allTypes.elementAt(q);
            // Check if it has cached images
            if (type.cachedImageCount > 0)
            {
                final int numframes = type.frameCount;
                final int variationCount = type.frameIndices.length;
                for (int variation = 0; variation < variationCount; variation++)
                {
                    for (int frame = 0; frame < numframes; frame++)
                    {
                        int i = frame;
                        int iVar = variation;
                        final ResourceType outerThis = type;
                        // Stops the inner loop once the last image is released, because the cache
                        // arrays have just been set to null.
                        if (outerThis.cachedImageCount <= 0)
                        {
                            // Cache is already released
                            break;
                        }
                        // Frame was used recently - count down its use
                        if (outerThis.imageUseCounts[iVar][i] > 0)
                        {
                            outerThis.imageUseCounts[iVar][i]--;
                            continue;
                        }
                        // Frame was not used for several trim cycles - evict it
                        final ScaledImageWrapper usage = outerThis.cachedImages[iVar][i];
                        if (usage != null)
                        {
                            // Release the image resource
                            usage.release();
                            outerThis.cachedImages[iVar][i] = null;
                            outerThis.cachedImageCount--;
                            // Drop the whole cache when it is empty
                            if (outerThis.cachedImageCount <= 0)
                            {
                                outerThis.cachedImageCount = 0;
                                outerThis.imageUseCounts = null;
                                outerThis.cachedImages = null;
                            }
                        }
                    }
                }
            }
        }
    }
}
