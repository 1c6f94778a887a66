/*
 * Garage canvas that shows one car at a time. Depending on mode it shows the main menu (0), or
 * lets the player browse, buy and sell cars (1), respray (2), tune (3) or pick a car for a race
 * (4). onStart reads the car table from /pkgs/imgs/cars/config into parallel arrays, and every
 * later step uses selected as the index into them. scrollToItem rebuilds the items and soft-key
 * labels for a mode, and selectCar loads the picture, stats and ticker text for the current car;
 * both raise updatingCar so paint waits. Purchases, resprays and tuning change money and car state
 * in GameState, while onTick animates the side arrows and moves the stat bars toward their
 * targets.
 */
package dare.mobile;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

import unnamed.GameState;
import unnamed.MenuCanvas;
import unnamed.OptionPicker;
import unnamed.TextScreen;

public class GarageScreen extends MenuCanvas
{

    /**
     * The listener, when not null, is where the screen returns on leaving mode 0 or 4. slot is the
     * mode-0 entry that scrollToItem restores, and mode picks the starting view.
     */
    public GarageScreen(Midlet midlet, MenuCanvas parent, int mode, int slot, int i, boolean edit, ConnectionListener listener)
    {
        super(midlet, parent, null, null, null, null, new CachedPicture("/pkgs/imgs/garage_bg.gpf"), "garage.", false, true);
        parentNav = listener;
        this.slot = slot;
        this.mode = mode;
        reload();
        show();
    }

    public final void onReload()
    {
    }

    /**
     * Builds all per-screen state: car tables from the config resource, localized labels and
     * tickers, menu entries, stat bars and icons. It then enters the current mode through
     * scrollToItem. Any config read failure ends in Midlet.fatalError.
     */
    public final void onStart()
    {
        try
        {
            DataInputStream in = null;
            try
            {
                in = new DataInputStream(getClass().getResourceAsStream("/pkgs/imgs/cars/config"));
                // The resource holds a car count, then for each car an int id, four shorts (width,
                // height, top offset, bottom offset), a UTF string parsed by CarController and an
                // int default colour. One trailing byte after all cars sets splitImages. Fields
                // must be read in exactly this order.
                int carCount = in.readInt();
                // All seven arrays share one index, the car's position in the file, which selected
                // and the car picture paths later use.
                carIds = new int[carCount];
                carWidths = new int[carCount];
                carTopOffsets = new int[carCount];
                carHeights = new int[carCount];
                carBottomOffsets = new int[carCount];
                cars = new CarController[carCount];
                carDefaultColors = new int[carCount];
                for(int index = 0; index < carCount; index++)
                {
                    carIds[index] = in.readInt();
                    carWidths[index] = in.readShort();
                    carHeights[index] = in.readShort();
                    carTopOffsets[index] = in.readShort();
                    carBottomOffsets[index] = in.readShort();
                    String carConfigData = in.readUTF();
                    CarController car = new CarController();
                    car.parseArguments(carConfigData);
                    cars[index] = car;
                    // The purchase cost comes from CarController.
                    carDefaultColors[index] = in.readInt();

                    System.out.println(Integer.toHexString(carDefaultColors[index]));
                }

                splitImages = in.readByte();
            }
            catch(Throwable e)
            {
                // On any read error the stream is closed before the error is rethrown to the outer
                // handler, which prints it and calls Midlet.fatalError.
                if(in != null)
                    in.close();
                throw e;
            }
            in.close();
        }
        catch(Exception e)
        {
            e.printStackTrace();
            Midlet.fatalError("Can't load cars config");
        }

        // A first run or an empty car record gets per-car state sized by the config count.
        if(GameState.isFirstRun() || GameState.getCarCount() == 0)
            GameState.initCars(carIds.length);
        // The car last chosen for a race is stored via setChosenCar and restored here as the selection.
        // It must be a valid index into the config arrays.
        selected = GameState.getChosenCar();
        alpha = GameState.getCarLevel(selected);
        // The value from getCarLevel fills the top byte, and the stored or default model colour
        // fills the low 24 bits. For example, level 160 (0xA0) and colour 0x123456 give
        // 0xA0123456.
        carColor = alpha << 24 | 0xffffff & GameState.getCarModelOrDefault(GameState.getCarType(selected), carDefaultColors[selected]);

        selectCarTicker = new CharBuffer(localize("garage.selectcar.ticker", "Please select car for the race"));
        carLockedTicker = new CharBuffer(localize("garage.carlock.ticker", "This car is locked. You can buy it at the garage"));
        ownedTicker = new CharBuffer(localize("garage.owned", "This car is owned by you and you can sell it"));
        canBuyTicker = new CharBuffer(localize("garage.canbuy", "You can buy this car"));
        lockedInfoTicker = new CharBuffer(localize("garage.carlocked", "This car is locked. You can complete carrer and then buy this car"));
        cantBuyTicker = new CharBuffer(localize("garage.cantbuy", "You can't buy this car because you haven't money for it"));
        selectLabel = new CharBuffer(localize(".select", "Select"));
        buyLabel = new CharBuffer(localize("garage.buy", "Buy"));
        sellLabel = new CharBuffer(localize("garage.sale", "Sell"));
        backLabel = new CharBuffer(localize(".back", "Back"));
        continueLabel = new CharBuffer(localize(".continue", "Continue"));
        costLabel = new CharBuffer(localize("garage.cost", "Cost"));
        okLabel = new CharBuffer(localize(".ok", "Ok"));
        cancelLabel = new CharBuffer(localize(".cancel", "Cancel"));
        priceText = new CharBuffer(7);
        moneyText = new CharBuffer(7);
        if(GameState.isFirstRun())
            GameState.initCars(carIds.length);

        exchangeMenu = new ExchangeButton(this, localize("garage.exchange.button", "Select car"), null, localize("garage.exchange.ticker", "Select one of avaliable cars, buy and sale cars"));
        resprayMenu = new ResprayButton(this, localize("garage.respray.button", "Respray"), null, localize("garage.respray.ticker", "Respray your car"));
        tuningMenu = new ConfirmMenuItem(this, localize("garage.tuning.button", "Tuning"), null, localize("garage.tuning.ticker", "Tuning your car"));
        statLabels[0] = localize("garage.accel", "Acceleration");
        statLabels[1] = localize("garage.maxspd", "Maximum speed");
        statLabels[2] = localize("garage.brakes", "Brakes");
        statLabels[3] = localize("garage.handling", "Handling");
        statLabels[4] = localize("garage.nitro", "Nitro");
        BitmapFont font = Midlet.getSmallFont();
        int maxWidth = 0;
        // Lower limit for a bar: the width of "100 %" plus padding on both sides.
        int idealSize = font.stringWidth("100 %") + 2 * padding2;
        int textWidth;
        for(int i = 0; i < statLabels.length; i++)
            if((textWidth = font.stringWidth(statLabels[i])) > maxWidth)
                maxWidth = textWidth;

        // The bar takes the width left beside the longest label, capped at half the screen. It is
        // raised to idealSize only when it is not above half. For example, a 240 px screen with a
        // 100 px label gives 128, which is capped to 120.
        int barWidth = getWidth() - maxWidth - 3 * padding2;
        if(barWidth > getWidth() / 2)
            barWidth = getWidth() / 2;
        else
        if(barWidth < idealSize)
            barWidth = idealSize;
        carMenu = new SlotChangeListener(this);
        // Each bar starts from the current musclePower and musclePowerGamma entries; selectCar
        // later sets its maximum and onTick moves its value.
        for(int i = 0; i < musclePowerBar.length; i++)
            musclePowerBar[i] = new ProgressBarItem(statLabels[i], musclePower[i], musclePowerGamma[i], barWidth);

        exchangeMenu.reset(4, 0);
        tuningMenu.reset(4, 0);
        resprayMenu.reset(4, 0);
        // scrollToItem needs the labels, tickers, carMenu and stat bars made above, and it calls
        // selectCar, which loads the picture and stats for the chosen car.
        scrollToItem(mode, false);
        setFont(Midlet.getMenuFont(), true, false);
        carMenu.onHide();
        if(tuningChoice != null)
            tuningChoice.onHide();
        for(int i = 0; i < musclePowerBar.length; i++)
            musclePowerBar[i].onHide();

        try
        {
            arrowImage = new CachedPicture("/imgs/arrow2.spp");
            moneyIcon = new CachedPicture("/imgs/money.spp");
            lockIcon = new CachedPicture("/imgs/lock.spp");
            tuningIcon = new CachedPicture("/imgs/tuning.spp");
            arrowImage.getImage().getWidth();
            arrowImage.getImage().getHeight();
            // slideOffset is kept in thousandths of a pixel, so the arrows swing by at most half
            // the arrow width; a 10 px arrow gives 5000, i.e. 5 px.
            maxAnimateOffset = 1000 * arrowImage.getWidth() / 2;
        }
        catch(Exception e)
        {
            // A failed icon load only prints a warning, and start-up continues.
            e.printStackTrace();
            System.err.println("WARNING: Can't load garage images");
        }
        // The car picture is centred using the width of the header image.
        carImageWidth = getHeaderImage().getImage().getWidth();
        alpha = GameState.getCarLevel(selected);
        // Reapplies the stored top byte over the colour's low 24 bits through setCarColor, without
        // repainting.
        setCarColor(carColor & 0xffffff | alpha << 24, false);
        flashAt(1, 0);
        exchangeMenu.resetStyle(0, 1);
        resprayMenu.resetStyle(0, 1);
        tuningMenu.resetStyle(0, 1);
    }

    /**
     * This releases images and drops buffers and config arrays, so onStart must run again before
     * painting. carIds and carDefaultColors are kept.
     */
    public final void onStop()
    {
        carMenu.onDispose();
        if(tuningChoice != null)
            tuningChoice.onDispose();
        for(int i = 0; i < musclePowerBar.length; i++)
            musclePowerBar[i].onDispose();

        if(arrowImage != null)
        {
            arrowImage.release();
            arrowImage = null;
        }
        if(moneyIcon != null)
        {
            moneyIcon.release();
            moneyIcon = null;
        }
        if(lockIcon != null)
        {
            lockIcon.release();
            lockIcon = null;
        }
        if(tuningIcon != null)
        {
            tuningIcon.release();
            tuningIcon = null;
        }
        if(carImage != null)
        {
            carImage.release();
            carImage = null;
        }
        if(carSource != null)
        {
            carSource.releaseBuffers(true);
            carSource = null;
        }
        // All CharBuffer labels and tickers are rebuilt by onStart, so none of them may be used
        // while the screen is stopped.
        priceText = null;
        costLabel = null;
        continueLabel = null;
        cancelLabel = null;
        buyLabel = null;
        backLabel = null;
        selectLabel = null;
        sellLabel = null;
        moneyText = null;
        okLabel = null;
        carInfo = null;
        selectCarTicker = null;
        carLockedTicker = null;
        ownedTicker = null;
        lockedInfoTicker = null;
        cantBuyTicker = null;
        canBuyTicker = null;
        carWidths = null;
        carTopOffsets = null;
        carHeights = null;
        carBottomOffsets = null;
        cars = null;
    }

    /**
     * Centres the car picture on the screen and returns the header's bottom line, which also
     * anchors the tuning icons, the price and the arrows. For example, height 320 with a 200 px
     * image gives carImageY 60; offsets 20 and 100, margin 4 and a 12 px line then give
     * 60+20+100+4-18 = 166.
     */
    protected final int layoutHeader()
    {
        carImageX = (getWidth() - carImageWidth) / 2;
        carImageY = (getHeight() - getHeaderImage().getImage().getHeight()) / 2;
        carBottomY = (carImageY + carTopOffsets[selected]) + carBottomOffsets[selected] + titleMargin - 3 * menuFont2.getLineHeight() / 2;
        return carBottomY;
    }

    /**
     * Draws the header: the tinted car frame and the carInfo line, plus, per mode, the side
     * arrows, tuning icons, money, price and a lock icon.
     */
    protected final void paintTitle(Graphics g)
    {
        if(!running)
            return;
        GameState.isUpgradeSet(selected);
        // Anchor 20 is Graphics.TOP | LEFT, so carImageX and carImageY are the picture's top-left
        // corner.
        g.drawImage(carImage.getFrame(carColor), carImageX, carImageY, 20);

        // The carInfo text is centred horizontally at titleMargin from the top.
        TextUtil.drawText(carInfo, menuFont2, g, (getWidth() - menuFont2.stringWidth(carInfo)) / 2, titleMargin, 0);
        // Arrows appear only while browsing (modes 1 and 4), and only when there is more than one
        // car to step to.
        if((mode == 1 || mode == 4) && carIds.length > 1)
        {
            int arrowY = 2 * carBottomY / 3;
            // The right arrow is drawn unflipped with anchor VCENTER|RIGHT (10) and moves right as
            // slideOffset grows. The left arrow is mirrored (transform 2, TRANS_MIRROR) with
            // anchor VCENTER|LEFT (6) and moves left, so the pair pulses outward and back.
            g.drawRegion(arrowImage.getImage(), 0, 0, arrowImage.getImage().getWidth(), arrowImage.getImage().getHeight(), 0, (getWidth() - 2 * padding2) + slideOffset / 1000, arrowY, 10);
            g.drawRegion(arrowImage.getImage(), 0, 0, arrowImage.getImage().getWidth(), arrowImage.getImage().getHeight(), 2, 2 * padding2 - slideOffset / 1000, arrowY, 6);
        }
        if(mode == 1 || mode == 4 || mode == 3)
        {
            int tuningIconWidth = tuningIcon.getImage().getWidth();
            int tuningIconGap = padding2 / 2;
            int step = tuningIconWidth + tuningIconGap;
            // Mode 3 previews the level picked in tuningChoice; modes 1 and 4 show the stored
            // tuning. Icons are anchored bottom-left (36) in a row starting at 2*padding2.
            int tuningLevel = mode != 3 ? GameState.getCarTuning(selected) : tuningChoice.getSelected();
            for(int i = 1; i <= tuningLevel; i++)
                g.drawImage(tuningIcon.getImage(), 2 * padding2 + (i - 1) * step, carBottomY - 2 * titleMargin, 36);

        }
        if(mode == 1 || mode == 2 || mode == 3)
        {
            // The price depends on mode: the buying price in mode 1, the respray price for the
            // highlighted colour in mode 2, and the upgrade cost for the highlighted tuning level
            // in mode 3.
            int price = mode == 1 ? GameState.getCarPrice(selected, cars[selected])
                    : mode == 2 ? GameState.getResprayPrice(carMenu.getColorIndex())
                    : mode == 3 ? GameState.getUpgradeCost(selected, tuningChoice.getSelected(), cars[selected].getCost()) : 0;
            BitmapFont font = Midlet.getMenuFont();
            int x = padding2;
            int y = menuFont2.getLineHeight() + titleMargin;
            g.drawImage(moneyIcon.getImage(), x, y + (font.getLineHeight() - moneyIcon.getImage().getHeight()) / 2, 20);
            // Money is drawn at the left, after the money icon, on the line below the car text.
            moneyText.writeNumber(GameState.getMoney(), -1, 0, 6);
            TextUtil.drawText(moneyText, font, g, (x + moneyIcon.getImage().getWidth()) + padding2 / 2, y, 1);
            // A zero respray or upgrade price hides the cost text; in mode 1 the price is drawn
            // even when it is zero.
            if((mode == 2 || mode == 3) && price == 0)
                return;
            font = Midlet.getSmallFont();
            priceText.writeNumber(price, -1, 1, 6);
            int space;
            // Finds the last space, searching down to index 1, turns it into '$' and blanks
            // everything before it; for example, a padded "   1500" becomes "  $1500". If no space
            // is found above index 0, the first character becomes '$'.
            for(space = priceText.length() - 1; space > 0 && priceText.charAt(space) != ' '; space--);
            priceText.setCharAt(space, '$');
            for(int ix = space - 1; ix >= 0; ix--)
                priceText.setCharAt(ix, ' ');

            // Any '\0' left in the buffer is drawn as a space.
            for(int i = 0; i < priceText.length(); i++)
                if(priceText.charAt(i) == '\0')
                    priceText.setCharAt(i, ' ');

            // Both lines are right-aligned 2*padding2 from the edge: the cost label two font lines
            // above carBottomY and the price one line above it.
            TextUtil.drawText(costLabel, font, g, (getWidth() - 2 * padding2) - font.stringWidth(costLabel), carBottomY - 2 * font.getLineHeight(), 1);
            TextUtil.drawText(priceText, font, g, (getWidth() - 2 * padding2) - font.stringWidth(priceText), carBottomY - font.getLineHeight(), 1);
        }
        // The lock icon is centred at half of carBottomY in mode 4 when isCarUnlocked reports
        // true, and in every mode when isUpgradeSet reports false.
        if((mode == 4 && GameState.isCarUnlocked(selected)) || !GameState.isUpgradeSet(selected))
            g.drawImage(lockIcon.getImage(), getWidth() / 2, carBottomY / 2, 3);
    }

    /**
     * Sets the values the stat bars animate toward, each computed by GameState.computeReward from
     * the car's base stat and the given tuning level. It also rebuilds carInfo.
     */
    public final void setStatTargets(int tuning)
    {
        carInfo = new CharBuffer(cars[selected].getExtraArgs());
        musclePowerDelta[0] = GameState.computeReward(cars[selected].getAcceleration(), tuning);
        musclePowerDelta[1] = GameState.computeReward(cars[selected].getMaxSpeed(), tuning);
        musclePowerDelta[2] = GameState.computeReward(cars[selected].getBrakes(), tuning);
        musclePowerDelta[3] = GameState.computeReward(cars[selected].getHandling(), tuning);
        musclePowerDelta[4] = GameState.computeReward(cars[selected].getNitro(), tuning);
        // With tuning 0 the nitro target is negated, matching the negated nitro maximum that
        // selectCar sets for an untuned car.
        if(tuning == 0)
            musclePowerDelta[4] = -musclePowerDelta[4];
    }

    /**
     * Replaces only the first occurrence of token; if the token is absent, the buffer is left
     * unchanged.
     */
    private static void replaceToken(StringBuffer result, String token, String replacement)
    {
        String str = result.toString();
        int index;
        if((index = str.indexOf(token)) != -1)
        {
            result.delete(index, index + token.length());
            result.insert(index, replacement);
        }
    }

    /**
     * updatingCar makes paint wait while images and labels are being swapped, so a half-updated car is
     * never drawn.
     */
    private void selectCar(int carIndex)
    {
        updatingCar = true;
        selected = carIndex;
        // The previous car's buffers and picture are released before the new source is created.
        if(carSource != null)
            carSource.releaseBuffers(true);
        carSource = null;
        if(carImage != null)
            carImage.release();
        carImage = null;
        // The path uses the car's position in the config, not its id: car 2 loads
        // /pkgs/imgs/cars/2.spp.
        carSource = new FontLoader((new StringBuffer()).append("/pkgs/imgs/cars/").append(carIndex).append(".spp").toString(), true);
        carInfo = new CharBuffer(cars[selected].getExtraArgs());
        // The base stats become the bar maxima, applied in the loop below.
        musclePowerGamma[0] = cars[selected].getAcceleration();
        musclePowerGamma[1] = cars[selected].getMaxSpeed();
        musclePowerGamma[2] = cars[selected].getBrakes();
        musclePowerGamma[3] = cars[selected].getHandling();
        musclePowerGamma[4] = cars[selected].getNitro();
        if(GameState.getCarTuning(selected) == 0)
            musclePowerGamma[4] = -musclePowerGamma[4];
        // Keeps the shown nitro value on the same side of zero as its new maximum, so the bar does
        // not animate across zero after switching between tuned and untuned cars.
        if(MathUtil.signum(musclePowerGamma[4]) != MathUtil.signum(musclePower[4]))
            musclePower[4] = -musclePower[4];
        // $MASS, $ACC, $MOTOR and $POWER are filled from the car's CarController; this text is
        // prefixed to every ticker set below.
        StringBuffer carDescription = new StringBuffer(localize("garage.cardescr", "Mass $MASS kg, power $POWER hps, acceleration 0-100 kmh $ACC s, motor type $MOTOR."));
        replaceToken(carDescription, "$MASS", (new StringBuffer()).append(cars[selected].getMass()).append("").toString());
        replaceToken(carDescription, "$ACC", cars[selected].getAccelerationDescription());
        replaceToken(carDescription, "$MOTOR", cars[selected].getMotorType());
        replaceToken(carDescription, "$POWER", (new StringBuffer()).append(cars[selected].getPower()).append("").toString());
        this.carDescription = carDescription.toString();
        for(int i = 0; i < musclePowerGamma.length; i++)
            musclePowerBar[i].setMaxValue(musclePowerGamma[i]);

        setStatTargets(GameState.getCarTuning(selected));
        int defaultColor = carDefaultColors[selected];
        carMenu.updateColors(selected, defaultColor);
        // The current alpha stays in the top byte; only the low 24 bits come from the stored or
        // default colour.
        setCarColor(GameState.getCarModelOrDefault(GameState.getCarType(selected), defaultColor) & 0xffffff | alpha << 24, false);
        // In mode 4, a car for which isCarUnlocked is true gets the locked ticker and an empty
        // left label; any other car gets Continue and the select ticker.
        if(mode == 4)
        {
            if(GameState.isCarUnlocked(selected))
                setLeftLabel("");
            else
                setLeftLabel(continueLabel.toString());
            if(GameState.isCarUnlocked(selected))
                setDefaultTitle((new StringBuffer()).append(carDescription).append(" ").append(carLockedTicker).toString());
            else
                setDefaultTitle((new StringBuffer()).append(carDescription).append(" ").append(selectCarTicker).toString());
            setCurrentTitle(null, true);
        }
        else
        if(mode == 1)
        {
            // In mode 1, isCarUnlocked true means the car is for sale. Buy is offered only if its
            // cost fits the money and isUpgradeSet is true; otherwise there is no right label, and
            // the ticker is either the locked one or the cannot-buy one. When isCarUnlocked is
            // false the car is owned, with Sell on the right and Select on the left.
            if(GameState.isCarUnlocked(selected))
            {
                if(cars[selected].getCost() <= GameState.getMoney())
                {
                    if(GameState.isUpgradeSet(selected))
                    {
                        setRightLabel(buyLabel.toString());
                        setDefaultTitle((new StringBuffer()).append(carDescription).append(" ").append(canBuyTicker).toString());
                    } else
                    {
                        setRightLabel(null);
                        setDefaultTitle((new StringBuffer()).append(carDescription).append(" ").append(lockedInfoTicker).toString());
                    }
                    setCurrentTitle(null, true);
                } else
                {
                    if(GameState.isUpgradeSet(selected))
                    {
                        setRightLabel(null);
                        setDefaultTitle((new StringBuffer()).append(carDescription).append(" ").append(cantBuyTicker).toString());
                    } else
                    {
                        setRightLabel(null);
                        setDefaultTitle((new StringBuffer()).append(carDescription).append(" ").append(lockedInfoTicker).toString());
                    }
                    setCurrentTitle(null, true);
                }
                setLeftLabel(null);
            } else
            {
                setRightLabel(sellLabel.toString());
                setDefaultTitle((new StringBuffer()).append(carDescription).append(" ").append(ownedTicker).toString());
                setCurrentTitle(null, true);
                setLeftLabel(selectLabel.toString());
            }
        }
        updatingCar = false;
    }

    /**
     * In modes 1 and 4, LEFT and RIGHT step through the cars with wrap-around. With five cars,
     * LEFT from 0 selects 4 and RIGHT from 4 selects 0. Other keys and modes go to MenuCanvas.
     */
    public void keyPressed(int keyCode)
    {
        switch(getGameAction(keyCode))
        {
            case LEFT:
                if(mode == 1 || mode == 4)
                {
                    if(selected > 0)
                        selectCar(selected - 1);
                    else
                        selectCar(carIds.length - 1);
                    repaint();
                    return;
                }
                break;

            case RIGHT:
                if(mode == 1 || mode == 4)
                {
                    if(selected < carIds.length - 1)
                        selectCar(selected + 1);
                    else
                        selectCar(0);
                    repaint();
                    return;
                }
                break;
        }
        super.keyPressed(keyCode);
    }

    /**
     * Stores the ARGB colour. When isUpgradeSet is false it shows the car's "_cloth.spp" picture
     * instead and returns, repainting if show is true. If that file cannot be loaded, it prints a
     * warning and goes on to the normal picture.
     */
    private void setCarColor(int color, boolean show)
    {
        carColor = color;
        if(!GameState.isUpgradeSet(selected))
            try
            {
                carImage = new CachedPicture((new StringBuffer()).append("/pkgs/imgs/cars/").append(selected).append("_cloth.spp").toString());
                if(show)
                    repaint();
                return;
            }
            catch(Exception e)
            {
                System.out.println((new StringBuffer()).append("WARNING: File not found: ").append(selected).append("_cloth.spp").toString());
            }
        // The normal picture path needs a non-zero trailing config byte; a value of 0 throws
        // IllegalStateException.
        if(splitImages == 0)
            throw new IllegalStateException("Split car images is not allowed");
        if(carImage != null)
            carImage.release();
        else
            carImage = new CachedPicture(carSource);
    }

    /**
     * Rebuilds the item list, title and soft keys for the given mode, then refreshes the car
     * through selectCar; updatingCar holds off paint meanwhile.
     */
    public final void scrollToItem(int mode, boolean paintNow)
    {
        // Any pending paint is finished before the item list is cleared.
        serviceRepaints();
        updatingCar = true;
        this.mode = mode;
        // remember the current selection and restore the one saved before
        int cyclic = slot;
        slot = getSelected();
        setSelected(-1);
        clear();
        if(mode == 1 || mode == 4 || mode == 3)
        {
            if(mode == 3)
            {
                // The picker has one entry per level from 0 to getMaxTuning. With a maximum of 3
                // the entries are "No packages", "Package 1", "Package 2" and "Package 3".
                String tuning[] = new String[cars[selected].getMaxTuning() + 1];
                System.out.println((new StringBuffer()).append("Max tuning: ").append(cars[selected].getMaxTuning()).toString());
                tuning[0] = localize("garage.tuning.no", "No packages");
                String label = localize("garage.tuning.num", "Package");
                for(int i = 1; i < tuning.length; i++)
                    tuning[i] = (new StringBuffer()).append(label).append(" ").append(i).toString();
                tuningChoice = new ChoiceMenu(this, tuning, null, 0);
                tuningChoice.resetState(1, 1);
                addItem(tuningChoice);
                tuningChoice.onHide();
            }
            for(int i = 0; i < musclePowerBar.length; i++)
                addItem(musclePowerBar[i]);

            setLeftLabel(null);
        }
        if(mode == 2)
        {
            addItem(carMenu);
            setDefaultTitle(localize("garage.respray.colorselect.ticker", "Please select color for respray your car"));
            setCurrentTitle(null, false);
            setLeftLabel(null);
        }
        if(mode == 0)
        {
            setDefaultTitle(null);
            addItem(exchangeMenu);
            addItem(resprayMenu);
            addItem(tuningMenu);
        }
        if(mode == 0 || mode == 4)
        {
            setDefaultTitle("");
            setRightLabel(backLabel.toString());
            if(mode == 4)
                setLeftLabel(continueLabel.toString());
            else
                setLeftLabel(null);
        } else
        {
            // Modes 1, 2 and 3 get Cancel as the right label; modes 0 and 4 get Back above.
            setRightLabel(cancelLabel.toString());
        }
        if(mode == 4)
        {
            if(GameState.isCarUnlocked(selected))
                setDefaultTitle((new StringBuffer()).append(carDescription).append(" ").append(carLockedTicker.toString()).toString());
            else
                setDefaultTitle((new StringBuffer()).append(carDescription).append(" ").append(selectCarTicker.toString()).toString());
            setCurrentTitle(null, true);
        }
        // selectCar runs after the items are added, so its labels and tickers for modes 1 and 4
        // replace the defaults set above.
        selectCar(selected);
        // Mode 3 clears the title, offers OK on the left and starts the picker at the stored
        // tuning level.
        if(mode == 3)
        {
            setDefaultTitle(null);
            setCurrentTitle(null, false);
            setLeftLabel(okLabel.toString());
            tuningChoice.setSelected(GameState.getCarTuning(selected));
        }
        // Slot swap example: leaving mode 0 with entry 2 focused stores 2 in slot and focuses item
        // 0. Returning to mode 0 swaps it back and focuses entry 2 again.
        if(mode == 0)
            setSelected(cyclic);
        else
            setSelected(0);
        if(paintNow)
            layout();
        if(mode == 0)
            setSelected(cyclic);
        else
            setSelected(0);
        updatingCar = false;
    }

    /**
     * Confirm action per mode. Mode 1 returns to the menu, mode 2 pays for and stores a respray,
     * mode 3 pays for and stores a tuning level, and mode 4 confirms the race car and hands it to
     * onColorSet.
     */
    public final void onPrimaryAction()
    {
        if(mode == 1)
        {
            selectCar(selected);
            scrollToItem(0, true);
        } else
        if(mode == 2)
        {
            int idx = carMenu.getColorIndex();
            // The picker entry just past the last model, index getCarModelCount, is priced and
            // stored as -1.
            if(idx == GameState.getCarModelCount())
                idx = -1;
            // Nothing changes if the respray costs more than the money held.
            if(GameState.getResprayPrice(idx) > GameState.getMoney())
                return;
            GameState.setCarType(selected, idx);
            // The top byte of carColor is stored as the car's level, so the respray keeps the
            // current alpha.
            GameState.setCarLevel(selected, carColor >>> 24);
            GameState.setMoney(GameState.getMoney() - GameState.getResprayPrice(idx));
            scrollToItem(0, true);
        } else
        if(mode == 3)
        {
            int price = GameState.getUpgradeCost(selected, tuningChoice.getSelected(), cars[selected].getCost());
            // Money is deducted before the tuning level is stored, and only when the balance
            // covers the price.
            if(price > GameState.getMoney())
                return;
            GameState.setMoney(GameState.getMoney() - price);
            // Both setters take the tuning level first and the car index second.
            GameState.setCarFlag(tuningChoice.getSelected(), selected);
            GameState.setCarTuning(tuningChoice.getSelected(), selected);
            // Refreshing the targets makes the bars animate to the new level.
            setStatTargets(GameState.getCarTuning(selected));
            scrollToItem(0, true);
        } else
        if(mode == 4)
        {
            // Stores the choice, then builds the race colour the same way onStart does. stop()
            // runs before onColorSet, which does nothing here and is overridden by
            // GarageSlotScreen; it receives the carIds entry, not the position.
            GameState.setChosenCar(selected);
            GameState.setCarLevel(selected, alpha);
            int type = GameState.getCarType(selected);
            int color = alpha << 24 | 0xffffff & GameState.getCarModelOrDefault(type, carDefaultColors[selected]);
            int tuning = GameState.getCarTuning(selected);
            int id = carIds[selected];
            stop();
            onColorSet(id, color, tuning);
        }
    }

    /**
     * Secondary action per mode: buy or sell in mode 1, save and leave in modes 0 and 4, and go
     * back to the menu in modes 2 and 3.
     */
    public final void onSecondaryAction()
    {
        if(mode == 1)
        {
            // Buying checks getCarPrice against the money, deducts it and calls toggleCarUnlocked,
            // after which the labels offer Select and Sell.
            if(GameState.isCarUnlocked(selected))
            {
                if(GameState.getCarPrice(selected, cars[selected]) > GameState.getMoney())
                    return;
                GameState.setMoney(GameState.getMoney() - GameState.getCarPrice(selected, cars[selected]));
                GameState.toggleCarUnlocked(selected);
                setDefaultTitle((new StringBuffer()).append(carDescription).append(" ").append(ownedTicker).toString());
                setCurrentTitle(null, true);
                setLeftLabel(selectLabel.toString());
                setRightLabel(sellLabel.toString());
            } else
            {
                // Selling refunds the full getCarPrice, calls unlockCar and resetCar, and switches
                // the labels back to Buy.
                GameState.setMoney(GameState.getMoney() + GameState.getCarPrice(selected, cars[selected]));
                GameState.unlockCar(selected);
                GameState.resetCar(selected);
                setDefaultTitle((new StringBuffer()).append(carDescription).append(" ").append(canBuyTicker).toString());
                setCurrentTitle(null, true);
                setLeftLabel(null);
                setRightLabel(buyLabel.toString());
            }
            setStatTargets(GameState.getCarTuning(selected));
            repaint();
        } else
        if(mode == 4 || mode == 0)
        {
            // Only a car for which isCarUnlocked is false is recorded as the chosen car before
            // saving.
            if(!GameState.isCarUnlocked(selected))
                GameState.setChosenCar(selected);
            try
            {
                // A failed save only prints a warning; the screen still closes.
                GameState.saveGame(false);
            }
            catch(IOException e)
            {
                e.printStackTrace();
                System.out.println("WARNING: Can't save settings");
            }
            // With a listener, its tasks are stopped and ConnectionListener.closeConnector is
            // called before the listener is shown; without one, the parent canvas is shown.
            if(parentNav != null)
            {
                parentNav.stopTasks();
                ConnectionListener.closeConnector();
                parentNav.show();
            } else
            {
                getParent().show();
            }
        } else
        if(mode == 2)
            scrollToItem(0, true);
        else
        if(mode == 3)
            scrollToItem(0, true);
    }

    /**
     * Waits in 40 ms sleeps while selectCar or scrollToItem has updatingCar set, ignoring
     * interrupts, then paints normally.
     */
    public void paint(Graphics g)
    {
        while(updatingCar) 
            try
            {
                Thread.sleep(40L);
            }
            catch(InterruptedException e) { }

        super.paint(g);
    }

    /**
     * Called by onPrimaryAction in mode 4, after the screen is stopped, with the car's config id,
     * ARGB colour and tuning level; empty here.
     */
    public void onColorSet(int carId, int color, int tuning)
    {
    }

    protected final void onTick()
    {
        // Animation step in thousandths of a pixel, at least 1; with frameDelay 50 it is 1000, one
        // pixel per tick.
        int delta = 1000 * frameDelay / 50;
        if(delta == 0)
            delta = 1;
        // slideOffset bounces between 0 and maxAnimateOffset, reversing direction at each end.
        if(slidingForward)
        {
            slideOffset += delta;
            if(slideOffset > maxAnimateOffset)
            {
                slideOffset = maxAnimateOffset;
                slidingForward = !slidingForward;
            }
        } else
        {
            slideOffset -= delta;
            if(slideOffset < 0)
            {
                slideOffset = 0;
                slidingForward = !slidingForward;
            }
        }
        // Each shown stat moves toward its target by 1 plus a fifth of the gap, which never
        // overshoots; from 0 toward 50 it goes 11, 19, 26, and so on until the two are equal.
        for(int i = 0; i < musclePower.length; i++)
        {
            int point = musclePowerDelta[i];
            if(musclePower[i] != point)
            {
                int d = point - musclePower[i];
                musclePower[i] += MathUtil.signum(d) * (1 + Math.abs(d) / 5);
                musclePowerBar[i].setValue(musclePower[i]);
            }
        }

    }

    /**
     * Current arrow shift in whole pixels.
     */
    final int getSlideOffset()
    {
        return slideOffset / 1000;
    }

    /**
     * Outside mode 1, the menu key acts as GameState.rightSoftKey.
     */
    public final void onMenuKey()
    {
        if(mode != 1)
            keyPressed(GameState.rightSoftKey);
    }

    /**
     * Static accessors on a given screen for other classes in the package; getCars and
     * getStatValues return the screen's own arrays rather than copies.
     */
    static int getMode(GarageScreen screen)
    {
        return screen.mode;
    }

    static int getSelectedCar(GarageScreen screen)
    {
        return screen.selected;
    }

    /**
     * Sets the alpha that selectCar and onPrimaryAction put into the colour's top byte, and
     * returns the value set.
     */
    static int setAlpha(GarageScreen screen, int alpha)
    {
        screen.alpha = alpha;
        return alpha;
    }

    static void applyCarColor(GarageScreen screen, int color, boolean show)
    {
        screen.setCarColor(color, true);
    }

    static CarController[] getCars(GarageScreen screen)
    {
        return screen.cars;
    }

    static int[] getStatValues(GarageScreen screen)
    {
        return screen.musclePower;
    }

    private ConnectionListener parentNav;
    /**
     * 0 main menu, 1 buy and sell browsing, 2 respray, 3 tuning, 4 choosing a car for a race.
     */
    private int mode;
    private TextScreen exchangeMenu;
    private TextScreen resprayMenu;
    private TextScreen tuningMenu;
    private OptionPicker tuningChoice;
    private CharBuffer sellLabel;
    private CharBuffer buyLabel;
    private CharBuffer backLabel;
    private CharBuffer selectLabel;
    private CharBuffer continueLabel;
    private CharBuffer okLabel;
    private CharBuffer cancelLabel;
    private CharBuffer priceText = new CharBuffer(7);
    private CharBuffer costLabel;
    private CharBuffer carInfo;
    private CachedPicture carImage;
    private CharBuffer selectCarTicker;
    private CharBuffer carLockedTicker;
    private CharBuffer ownedTicker;
    private CharBuffer canBuyTicker;
    private CharBuffer cantBuyTicker;
    private CharBuffer lockedInfoTicker;
    private FontLoader carSource;
    private String carDescription = "";
    /**
     * ARGB value passed to carImage.getFrame: the top byte is alpha, the low 24 bits the paint
     * colour.
     */
    private int carColor;
    private ResprayPanel carMenu;
    private int selected;
    /**
     * Values currently shown on the bars, moved each tick toward musclePowerDelta.
     */
    private int musclePower[] = new int[5];
    /**
     * Targets set by setStatTargets.
     */
    private int musclePowerDelta[] = new int[5];
    /**
     * Bar maxima: the car's base stats, with nitro negated when the car is untuned.
     */
    private int musclePowerGamma[] = new int[5];
    private String statLabels[] = new String[5];
    private ProgressBarItem musclePowerBar[] = new ProgressBarItem[5];
    /**
     * Header bottom line computed by layoutHeader.
     */
    private int carBottomY;
    private boolean slidingForward = true;
    private CachedPicture arrowImage;
    private CharBuffer moneyText = new CharBuffer(7);
    private CachedPicture lockIcon;
    private CachedPicture tuningIcon;
    private int carImageWidth;
    private int carImageX;
    private int carImageY;
    private CachedPicture moneyIcon;
    private BitmapFont menuFont2 = Midlet.getMenuFont();
    private int padding2 = 4;
    private int titleMargin = 4;
    /**
     * Mode-0 menu entry swapped in and out by scrollToItem.
     */
    private int slot;
    private boolean updatingCar = false;
    private int carWidths[];
    private int carTopOffsets[];
    private int carHeights[];
    private int carBottomOffsets[];
    private int carIds[];
    private int carDefaultColors[];
    /**
     * -1 until the config is read; 0 makes setCarColor throw.
     */
    private int splitImages = -1;
    /**
     * In thousandths of a pixel, from 0 to maxAnimateOffset.
     */
    private int slideOffset = 0;
    private int maxAnimateOffset;
    /**
     * Top byte of carColor; onStart replaces it with the car's level from GameState.
     */
    private int alpha = 160;
    private CarController cars[];
}
