/*
 * Game menu that rebuilds its six items (continue, new career, multiplayer, training, garage,
 * back) on each start. On stop it records the focused index, so the next start restores it. The
 * static accessors give the item classes the midlet and the owning main menu. startLoading shows
 * the loading screen, then runs CareerRaceSelectThread in the background.
 */
package dare.mobile;

import javax.microedition.lcdui.Image;

import unnamed.MenuCanvas;

public final class GameMenuScreen extends MenuCanvas
{

    private MainMenu owner;
    private Midlet midlet2;
    private int focusIndex;

    public GameMenuScreen(Midlet midlet, MainMenu owner)
    {
        super(midlet, owner, null, null, null, null, Midlet.getBackground(), "gamemenu.", false, true);
        this.focusIndex = 0;
        this.owner = owner;
        midlet2 = midlet;
        reload();
        // The header image from reload is captured before show and set back afterwards, so the
        // image show leaves in place does not persist.
        Image headerImage = getHeaderImage().getImage();
        show();
        getHeaderImage().setImage(headerImage);
    }

    public final void onReload()
    {
    }

    public final void onMenuKey()
    {
        // The menu key acts as FIRE on item 5, the Back item added last in onStart.
        getItem(5).onKey(FIRE);
    }

    public final void onStart()
    {
        setCurrentTitle(new CharBuffer(localize("mainmenu.ticker", "Copygight (C) 2008 Sample Games. All right reserved. Please visit our site: www.samplegames.example")), false);
        ExitCommand continueCmd = new ExitCommand(this, localize("gamemenu.continue.text", "Continue"), null, localize("gamemenu.continue.ticker", "Continue your current career"));
        StartRaceCommand newCareerCmd = new StartRaceCommand(this, localize("gamemenu.newcareer.text", "New carreer"), null, localize("gamemenu.newcareer.ticker", "Begin new career. Your current career progress will be lost"));
        LoadRaceCommand networkCmd = new LoadRaceCommand(this, localize("gamemenu.multiplayer.text", "Multiplayer"), null, localize("gamemenu.multiplayer.ticker", "Play with your friend via bluetooth"));
        TrainingItem freeRaceCmd = new TrainingItem(this, localize("gamemenu.freerace.text", "Training"), null, localize("gamemenu.freerace.ticker", "Begin your own single race"));
        GarageItem garageCmd = new GarageItem(this, localize("gamemenu.garage.text", "Garage"), null, localize("gamemenu.garage.ticker", "Buy and sale cars, tuning and respray your cars"));
        BackToMainMenuCommand backCmd = new BackToMainMenuCommand(this, localize(".back", "Back"), null, localize("gamemenu.back.ticker", "Return to main menu"));
        setTitle(localize("gamemenu.title", "Game menu"), null, false);
        addItem(continueCmd);
        addItem(newCareerCmd);
        addItem(networkCmd);
        addItem(freeRaceCmd);
        addItem(garageCmd);
        addItem(backCmd);
        setFontAndLayout(Midlet.getMenuFont(), true);
        // Restores the index saved by onStop; it is 0 on the first start.
        setSelected(focusIndex);
    }

    public final void onStop()
    {
        focusIndex = getSelected();
        // Items are discarded here and recreated by the next onStart.
        clear();
    }

    static Midlet getMidlet(GameMenuScreen menuCanvas)
    {
        return menuCanvas.midlet2;
    }

    static void startLoading(GameMenuScreen menuCanvas)
    {
        // The loading screen is shown before the thread starts, so it is visible while the work
        // runs.
        Midlet.show(Midlet.getLoadingScreen());
        (new CareerRaceSelectThread(menuCanvas)).start();
    }

    static MainMenu getOwner(GameMenuScreen menuCanvas)
    {
        return menuCanvas.owner;
    }
}
