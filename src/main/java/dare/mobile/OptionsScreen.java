/*
 * Builds the options menu from localized pickers and a player-name field. On OK it writes every
 * choice back into GameState, creates a new GamePlayer and starts or stops music. mode selects
 * which items appear: 0 is the language step of the first run, 1 its name/controls/sound step, and
 * 2 the full options screen. Confirming in mode 0 switches to mode 1 and rebuilds; confirming in
 * modes 1 and 2 reloads the parent screens and goes to the main menu.
 */
package dare.mobile;

import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import unnamed.GameState;
import unnamed.Localizer;
import unnamed.MenuCanvas;
import unnamed.OptionPicker;
import unnamed.TextFieldItem;
import unnamed.TextItem;

public final class OptionsScreen extends MenuCanvas
{
    private OptionPicker soundOption;
    private OptionPicker controlsOption;
    private OptionPicker vibrationOption;
    private OptionPicker transparencyOption;
    private OptionPicker preloadOption;
    private OptionPicker visualEffectsOption;
    private OptionPicker languageOption;
    private TextFieldItem playerNameField;
    /**
     * 0 shows only the language choice, 1 the player name, controls and sound, and 2 every item
     * plus a Cancel label.
     */
    private int mode;
    private MainMenu mainMenu;
    
    public OptionsScreen(final MIDlet midlet, final MainMenu mainMenu, final int mode) {
        super(midlet, mainMenu, null, null, null, null, Midlet.getBackground(), "options.", false, true);
        this.mainMenu = mainMenu;
        this.mode = mode;
        this.reload();
        // The header image taken before show() is put back after it, so the header looks the same
        // once the screen is displayed.
        final Image image = this.getHeaderImage().getImage();
        this.show();
        this.getHeaderImage().setImage(image);
    }
    
    public final void onReload() {
        this.clear();
        // Each picker index has a fixed meaning that onPrimaryAction reads back. For sound and
        // vibration, index 0 means on; for autogas, transparency, preload and effects, index 1
        // means on.
        final String[] array = { this.localize("options.autogas.off", "Dare-style"), this.localize("options.autogas.on", "Autogas") };
        final String[] array2 = { this.localize("options.sound.on", "Sound on"), this.localize("options.sound.off", "Sound off") };
        final String[] array3 = { this.localize("options.vibr.on", "Vibration on"), this.localize("options.vibr.off", "Vibration off") };
        final String[] array4 = { this.localize("options.transp.off", "Transparency off"), this.localize("options.transp.on", "Transparency on") };
        final String[] array5 = { this.localize("options.preload.off", "Preloading off"), this.localize("options.preload.on", "Preloading on") };
        final String[] array6 = { this.localize("options.effects.off", "Effects off"), this.localize("options.effects.on", "Effects on") };
        // The first list provides the displayed language names. Entries of the second list name
        // the flag pictures, loaded from /pkgs/flags/<entry>.spp.
        final String[] languageList = Localizer.readLanguageList(this, false);
        final String[] languageList2 = Localizer.readLanguageList(this, true);
        final CachedPicture[] array7 = new CachedPicture[languageList2.length];
        for (int i = 0; i < array7.length; ++i) {
            array7[i] = new CachedPicture("/pkgs/flags/" + languageList2[i] + ".spp");
        }
        // Each picker starts at the index matching the stored setting, so a picker that is never
        // shown still holds the current value when onPrimaryAction reads it.
        this.controlsOption = new OptionPicker(array, this.localize("options.autogas.ticker", "Please, select controls mode (classic DARE-Style or new \u2013 Autogas Mode)"), GameState.isAutogasMode() ? 1 : 0);
        this.soundOption = new OptionPicker(array2, this.localize("options.sound.ticker", "Enable or disable sounds in game"), GameState.isMusicOn() ? 0 : 1);
        this.vibrationOption = new OptionPicker(array3, this.localize("options.vibr.ticker", "Enable or disable vibration in game"), GameState.isVibrationOn() ? 0 : 1);
        this.transparencyOption = new OptionPicker(array4, this.localize("options.transp.ticker", "Using transparency when car behind the building"), GameState.getTransparencyMode());
        this.preloadOption = new OptionPicker(array5, this.localize("options.preload.ticker", "Enable or disable objects preloading when starting race"), GameState.isPreloadOn() ? 1 : 0);
        this.visualEffectsOption = new OptionPicker(array6, this.localize("options.effects.ticker", "Enable or disable effects at game"), GameState.isEffectsOn() ? 1 : 0);
        this.languageOption = new OptionPicker(languageList, array7, this.localize("options.lang.ticker", "Select game language"), GameState.getLanguage());
        this.playerNameField = new TextFieldItem(GameState.getPlayerName(), this.localize("options.playername.title", "Player name"), 150, 0, 64);
        this.playerNameField.setTitle(this.localize("options.playername.ticker", "Select your player name"));
        // Each picker is added after a caption TextItem, so setSelected(1) puts the focus on the
        // first real control rather than on its caption.
        if (this.mode == 1 || this.mode == 2) {
            this.addItem(new TextItem(this.localize("options.playername.text", "Player name"), this.playerNameField));
            this.addItem(this.playerNameField);
            this.addItem(new TextItem(this.localize("options.controls.text", "Controls"), this.controlsOption));
            this.addItem(this.controlsOption);
            this.addItem(this.soundOption);
            this.setSelected(1);
        }
        if (this.mode == 0 || this.mode == 2) {
            this.addItem(new TextItem(this.localize("options.lang.text", "Game language"), this.languageOption));
            this.addItem(this.languageOption);
            if (this.mode == 0) {
                this.setSelected(1);
            }
        }
        if (this.mode == 2) {
            this.addItem(this.vibrationOption);
            this.addItem(this.transparencyOption);
            this.addItem(this.preloadOption);
            this.addItem(this.visualEffectsOption);
            // In mode 2 an existing selection is kept; only a selection of 0, the caption row, is
            // moved to 1.
            super.setSelected((this.getSelected() != 0) ? this.getSelected() : 1);
        }
        if (this.mode == 2) {
            this.setTitle(this.localize("options.title", "Options"), null, false);
        }
        else {
            this.setTitle(this.localize("options.firstrun", "Welcome!"), null, false);
        }
        // Only the full options screen can be cancelled; the first-run steps offer OK alone.
        if (this.mode == 2) {
            this.setRightLabel(this.localize(".cancel", "Cancel"));
        }
        this.setLeftLabel(this.localize(".ok", "Ok"));
        this.setFontAndLayout(Midlet.getMenuFont(), false);
    }
    
    public final void onStop() {
        System.out.println("Free options screen");
    }
    
    /**
     * Every picker is read back, including those not on screen in modes 0 and 1. Those still hold
     * the values they were built from, so their settings are written back unchanged.
     */
    public final void onPrimaryAction() {
        GameState.setAutogasMode(this.controlsOption.getSelected());
        GameState.setLanguage(this.languageOption.getSelected());
        GameState.setPlayerName(this.playerNameField.getText());
        // The player object is replaced with a new GamePlayer carrying the typed name, even if the
        // name did not change.
        Midlet.setPlayer(new GamePlayer(this.playerNameField.getText()));
        GameState.setVibrationOn(this.vibrationOption.getSelected() == 0);
        GameState.setPreloadOn(this.preloadOption.getSelected() == 1);
        GameState.setTransparencyMode(this.transparencyOption.getSelected());
        GameState.setEffectsOn(this.visualEffectsOption.getSelected() == 1);
        GameState.setMusicOn(this.soundOption.getSelected() == 0);
        // Choosing sound on reloads the track list before resuming music.
        if (this.soundOption.getSelected() == 0) {
            Game.loadTrackList();
            Game.resumeMusic();
        }
        else {
            Game.stopMusic();
        }
        // Parent screens are reloaded before the main menu is shown. An exception from either step
        // is only printed, and the options screen stays as it is.
        if (this.mode == 2 || this.mode == 1) {
            try {
                this.reloadAncestors();
                this.showMainMenu();
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
            return;
        }
        // First run: after the language step, mode 1 rebuilds this same screen with the name,
        // controls and sound items instead of leaving it.
        if (this.mode == 0) {
            this.mode = 1;
            this.reloadAncestors();
            this.reload();
        }
    }
    
    /**
     * A main menu is created only if none was passed in or created before; otherwise the existing
     * one is shown again.
     */
    private void showMainMenu() {
        if (this.mainMenu == null) {
            this.mainMenu = new MainMenu((Midlet)this.getMidlet());
        }
        else {
            this.mainMenu.show();
        }
    }
    
    /**
     * Cancel works only in mode 2 and returns to the main menu without saving; in the first-run
     * modes it does nothing.
     */
    public final void onSecondaryAction() {
        if (this.mode == 2) {
            this.showMainMenu();
        }
    }
    
    /**
     * Walks the whole parent chain and reloads each screen after the settings are stored.
     */
    private void reloadAncestors() {
        Midlet.unloadLoadingScreen();
        for (MenuCanvas menuScreen = this.getParent(); menuScreen != null; menuScreen = menuScreen.getParent()) {
            menuScreen.reload();
        }
    }
    
    /**
     * The menu key is treated like a press of the right soft key.
     */
    public final void onMenuKey() {
        this.keyPressed(GameState.rightSoftKey);
    }
}
