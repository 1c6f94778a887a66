package unnamed;

import dare.mobile.CarController;
import dare.mobile.MathUtil;
import dare.mobile.Midlet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * This class declares methods to manage global state of game. Global state is
 * closely bound with record store contents (long-life data, like cars,
 * achievements, etc.)
 */
public final class GameState {

    /**
     * Record store for storage
     */
    private static RecordStore store;

    // Boolean field showing is game started for first time
    private static boolean isFirstRun = false;

    // A user name
    private static String username = "Player";

    // Player id, also used as language index
    private static int userId = -1;

    // Gold owned by user
    private static int gold = 0;

    // Number of cars in garage
    private static int carCount = 0;

    // Car types, index is car number
    private static int[] carTypes;

    // Car level, index is car number
    private static int[] carLevels;

    // Car tuning, index is car number
    private static int[] carTunings;

    // Bitmask showing which cars are unlocked, bit number is a car index
    private static long unlockedCars = 0x7ffffffffffffffeL;

    // Mask of all achievements -- which set and which not
    private static long achievements = 0;

    // Mask of all trophies -- which set and which not
    private static long trophies = 0;

    private static long difficulty = 0;

    // Controls which upgrades available - every bit is responsible for upgrade
    // number
    private static long upgradeMask = 0x7fffffffffffffdfL;

    // Array of car flags - bits showing which upgrades are set (upgraded)
    private static byte[] carFlags;

    // Is fullscreen
    private static boolean fullscreen = false;

    // Boolean field -- is vibration mode on
    private static boolean isVibrationOn = true;

    // Car model ids
    private static int[] carModels = { 167772160, 183765771, 183791371,
                                       183816459, 179696651, 173143051,
                                       168555560, 168555659, 168555759,
                                       168531956, 168506612, 172297204,
                                       178850804, 183765981, 183765882,
                                       184549375 };
    // Array of values of gold cars cost
    private static int[] carCosts = { 300, 300, 200, 250, 300, 200, 300, 250,
                                      300, 350, 200, 250, 250, 400, 400, 400 };
    // Gold limit
    private static int maxGold = 2500;
    // Is hints mode on or off
    private static boolean hintsEnabled = true;
    // Score limit to win
    private static int scoreLimit = 5000000;

    // Game speed
    private static int gameSpeed = 1000;
    // Level of difficulty
    private static int difficultyLevel = 1;

    // Sound setting
    private static int soundEnabled = 1;
    // Music setting
    private static int musicEnabled = 1;

    private static int tutorialSeen = 0;

    private static long medals = 0;

    /**
     * Key codes of the left and right soft keys and the menu key.
     */
    public static int leftSoftKey = -6;
    public static int rightSoftKey = -7;
    public static int menuKey = -11;

    /**
     * Loads game state from record store. Creates the store on first run.
     */
    public static void loadGame() {

        try {
            try {
                // Open global store - config file.
                store = RecordStore.openRecordStore("dare_nitro_store", false);

                // Read from recordstore
                RecordEnumeration en = store.enumerateRecords(null, null, false);
                // A first run that ended before any save leaves the store empty: it is a first run.
                if (!en.hasNextElement()) {
                    store.closeRecordStore();
                    throw new RecordStoreNotFoundException();
                }
                // Only the first record is read; saveGame keeps exactly one record in the store.
                byte[] data = en.nextRecord();
                DataInputStream dataIn = new DataInputStream(new ByteArrayInputStream(data));

                // Skip version
                dataIn.readInt();

                // Get player id and username from record store
                userId = dataIn.readInt();
                // Fields are read in exactly the order saveGame writes them; any change must be
                // made in both methods.
                username = dataIn.readUTF();
                // Get gold
                gold = dataIn.readInt();

                // Get car count
                carCount = dataIn.readInt();

                // All per-car arrays are sized from the stored count.
                carTypes = new int[carCount];
                carLevels = new int[carCount];
                carTunings = new int[carCount];
                carFlags = new byte[carCount];

                for (int i = 0; i < carCount; ++i) {
                    carTypes[i] = dataIn.readInt();
                    carLevels[i] = dataIn.readInt();
                    carTunings[i] = dataIn.readInt();
                    carFlags[i] = dataIn.readByte();
                }

                unlockedCars = dataIn.readLong();
                achievements = dataIn.readLong();
                trophies = dataIn.readLong();
                difficulty = dataIn.readLong();
                maxGold = dataIn.readInt();
                isVibrationOn = dataIn.readBoolean();
                fullscreen = dataIn.readBoolean();
                scoreLimit = dataIn.readInt();
                // gameSpeed is stored as a short, so only values in the range -32768 to 32767 are
                // kept intact.
                gameSpeed = dataIn.readShort();
                upgradeMask = dataIn.readLong();
                // Stored as bytes, so only values in the range -128 to 127 are kept intact.
                difficultyLevel = dataIn.readByte();
                soundEnabled = dataIn.readByte();
                musicEnabled = dataIn.readByte();
                medals = dataIn.readLong();
                tutorialSeen = dataIn.readByte();

                // Close streams
                dataIn.close();
            } catch (RecordStoreNotFoundException rsne) {
                // First run of game (no store, or an empty one), we create empty store
                isFirstRun = true;
                // First run: defaults are restored and an empty store is created or opened; nothing
                // is written until saveGame is called.
                resetGame();

                store = RecordStore.openRecordStore("dare_nitro_store", true);
            }
        } catch (Exception e) {
            // Any other failure, including a read past the end of an older or shorter record, is
            // reported and the state is reset to defaults.
            Midlet.fatalError("Error opening storage: " + e.getClass()
                    + " with message " + e.getMessage());
            e.printStackTrace();
            System.out.println("WARNING: All data from storage will be lost");

            resetGame();
        }
    }

    /**
     * Saves game state to record store.
     * 
     * @param release
     *            True, if record store should be closed afterwards
     */

    public static void saveGame(boolean release) throws IOException {
        try {
            if (store == null) {
                System.err
                        .println("WARNING: record store not opened");
                return;
            }

            // Resave - remove all records from record store
            RecordEnumeration en = store.enumerateRecords(null, null, false);

            while (en.hasNextElement()) {
                store.deleteRecord(en.nextRecordId());
            }

            // The layout begins with version 1, then follows the same field order that loadGame
            // reads.
            ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
            DataOutputStream dataOut = new DataOutputStream(byteOut);

            // Version
            dataOut.writeInt(1);

            // Write player id and username
            dataOut.writeInt(userId);

            dataOut.writeUTF(username);

            dataOut.writeInt(gold);

            // car count and per-car data
            dataOut.writeInt(carCount);

            for (int i = 0; i < carCount; ++i) {
                dataOut.writeInt(carTypes[i]);
                dataOut.writeInt(carLevels[i]);
                dataOut.writeInt(carTunings[i]);
                // Car flags are stored as a single byte, so only bits 0 to 7 are kept.
                dataOut.writeByte(carFlags[i]);
            }

            dataOut.writeLong(unlockedCars);
            dataOut.writeLong(achievements);
            dataOut.writeLong(trophies);
            dataOut.writeLong(difficulty);
            dataOut.writeInt(maxGold);
            dataOut.writeBoolean(isVibrationOn);
            dataOut.writeBoolean(fullscreen);
            dataOut.writeInt(scoreLimit);
            dataOut.writeShort(gameSpeed);
            dataOut.writeLong(upgradeMask);
            dataOut.writeByte(difficultyLevel);
            dataOut.writeByte(soundEnabled);
            dataOut.writeByte(musicEnabled);
            dataOut.writeLong(medals);
            dataOut.writeByte(tutorialSeen);

            dataOut.flush();

            // Add new record
            byte[] data = byteOut.toByteArray();
            store.addRecord(data, 0, data.length);
            // Close streams
            dataOut.close();

            isFirstRun = false;

            // Once closed, the store must be opened again through loadGame before it can be saved.
            if (release) {
                store.closeRecordStore();
            }
        } catch (RecordStoreNotOpenException rsnoe) {
            throw new IOException(
                    "Record store is not open: was init() fault?");
        } catch (Exception e) {
            e.printStackTrace();
            throw new IOException("Can't save record store (" + e.getClass()
                    + " with message: " + e.getMessage() + ")");
        }
    }

    /**
     * Returns true, if it is the first run of MIDlet.
     * 
     * @return True, if it is the first run of MIDlet
     */
    public static boolean isFirstRun() {
        return isFirstRun;
    }

    /**
     * Sets the language index.
     * 
     * @param newPlayerId
     *            New language index
     */
    public static void setLanguage(int newPlayerId) {
        userId = newPlayerId;
    }

    /**
     * Returns name of user.
     * 
     * @return User name
     */
    public static String getPlayerName() {
        return username;
    }

    /**
     * Sets name of game user.
     * 
     * @param newPlayerName
     *            New name to set
     */
    public static void setPlayerName(String newPlayerName) {
        username = newPlayerName;
    }

    /**
     * Returns the language index.
     * 
     * @return userId Language index
     */
    public static int getLanguage() {
        return userId;
    }

    /**
     * Returns the index of the chosen car.
     * 
     * @return Index of the car the player last chose in the garage.
     */
    public static int getChosenCar() {
        return gold;
    }

    /**
     * Sets the index of the chosen car.
     * 
     * @param newVal
     *            New chosen car index
     */
    public static void setChosenCar(int newVal) {
        gold = newVal;
    }

    /**
     * Number of cars in a car garage.
     * 
     * @return int - car count
     */
    public static int getCarCount() {
        return carCount;
    }

    /**
     * Resets game state to default values.
     */
    public static void resetGame() {

        carCount = 0;
        carTypes = null;
        carTunings = null;
        carFlags = null;
        tutorialSeen = 0;

        gold = 0;
        unlockedCars = 0x7ffffffffffffffeL;
        achievements = 0;
        difficulty = 3;
        // trophies starts as 3, so bits 0 and 1 are already set.
        trophies = difficulty;
        maxGold = 2500;
        upgradeMask = 0x7fffffffffffffdfL;
        medals = 0;
    }

    /**
     * Initiate cars with default values.
     * 
     * @param maxCars
     *            Total number of cars in the game
     */
    public static void initCars(int maxCars) {
        System.out.println("Init cars: " + maxCars);
        carCount = maxCars;
        carTypes = new int[maxCars];
        carTunings = new int[carCount];
        carFlags = new byte[carCount];
        carLevels = new int[carCount];

        for (int i = 0; i < carCount; ++i) {
            carTypes[i] = -1;
            // Every car starts with type -1, level 13, no tuning and flag bit 0 set.
            carLevels[i] = 13;
            carTunings[i] = 0;
            carFlags[i] = 1;
        }
    }

    /**
     * Car model for given index. If index is out of boundaries for carModels,
     * returns specified default value.
     * 
     * @param index
     *            Car index
     * @param defaultVal
     *            Default value to return, if something goes wrong.
     * @return Car model id or default value (if index is wrong)
     */
    public static int getCarModelOrDefault(int index, int defaultVal) {
        if (index >= 0 && index < carModels.length) {
            return carModels[index];
        } else {
            return defaultVal;
        }
    }

    /**
     * Returns count of car models available for game;
     * 
     * @return Number of car models
     */
    public static int getCarModelCount() {
        return carModels.length;
    }

    public static int getResprayPrice(int type) {
        // The range is checked against carModels; carCosts has the same 16 entries.
        if (type >= 0 && type < carModels.length) {
            return carCosts[type];
        } else {
            return 0;
        }
    }

    /**
     * Returns car type.
     * 
     * @param carNumber
     *            Car number
     * @return int carType
     */
    public static int getCarType(int carNumber) {
        return carTypes[carNumber];
    }

    /**
     * Returns car level.
     * 
     * @param carNumber
     *            Car number
     * @return int carLevel
     */
    public static int getCarLevel(int carNumber) {
        return carLevels[carNumber];
    }

    /**
     * Sets car type.
     * 
     * @param carNumber
     *            Car number
     * @param newCarType
     *            New car type
     */
    public static void setCarType(int carNumber, int newCarType) {
        carTypes[carNumber] = newCarType;
    }

    /**
     * Car level. Sets car level
     * 
     * @param carNumber
     *            Car number
     * @param newCarLevel
     *            New car level
     */
    public static void setCarLevel(int carNumber, int newCarLevel) {
        carLevels[carNumber] = newCarLevel;
    }

    /**
     * Returns the player's money.
     * 
     * @return maxGold the player's money
     */
    public static int getMoney() {
        return maxGold;
    }

    /**
     * @param newMaxGold
     *            New amount of money.
     */
    public static void setMoney(int newMaxGold) {
        maxGold = newMaxGold;
    }

    /**
     * Get car tuning for selected car.
     * 
     * @param carNumber
     *            Car number
     * @return Car tuning
     */
    public static int getCarTuning(int carNumber) {
        return carTunings[carNumber];
    }

    /**
     * Check by car index - is selected car unlocked.
     * 
     * @param carId
     *            Car index to check for unlocking
     * @return Is car unlocked
     */
    public static boolean isCarUnlocked(int carId) {
        // 1 << carId is an int shift, so Java uses carId mod 32 and only bits 0 to 31 of the mask
        // can be reached.
        return (unlockedCars & (1 << carId)) != 0;
    }
    

    /**
     * Set flag, marking car as unlocked.
     * 
     * @param carId
     *            Car index to set unlocked
     */

    public static void unlockCar(int carId) {
        unlockedCars |= (1 << carId);
    }
    
    /**
     * Changes car unlocked type to opposite value.
     * @param carId Id of car to process
     */
    public static void toggleCarUnlocked(int carId) {
        // XOR flips the bit, so calling this twice restores the previous state.
        unlockedCars ^= (1 << carId);
    }

    /**
     * Replaces current car tuning for new one.
     * 
     * @param carTune
     *            Car tuning
     * @param carNumber
     *            Car index to set
     */
    public static void setCarTuning(int carTune, int carNumber) {
        System.out.println("Set car tuning! " + carNumber + " " + carTune);
        carTunings[carNumber] = carTune;
    }

    /**
     * Returns cost of an upgrade: zero if it is already set.
     * 
     * @param carId
     *            Car index
     * @param upgradeId
     *            Upgrade flag number
     * @param carCost
     *            Cost of car, we're counting cost of upgrade from
     * @return Cost of upgrade
     */
    public static int getUpgradeCost(int carId, int upgradeId, int carCost) {
        if (isCarFlagSet(upgradeId, carId)) {
            return 0;
        } else {
            // The cost is 1000 plus a tenth of the car cost. A car costing 300 gives 1030.
            return 1000 + (carCost / 10);
        }
    }

    /**
     * Sets car upgrade flag.
     * 
     * @param flagNumber
     *            Car flag number
     * @param carId
     *            Car number
     */
    public static void setCarFlag(int flagNumber, int carId) {
        // The flag is stored in a byte, so only flag numbers 0 to 7 survive.
        carFlags[carId] |= 1 << flagNumber;
    }

    /**
     * Returns, if flag (upgrade) is set for this car. Flag 0 and below is
     * always reported as set.
     * 
     * @param flagNumber
     *            Flag number
     * @param carId
     *            Car index to check.
     * @return Is flag set
     */
    public static boolean isCarFlagSet(int flagNumber, int carId) {
        // Flag 0 and negative flags always count as set, so they are free in getUpgradeCost.
        if (flagNumber > 0) {
            return (carFlags[carId] & (1 << flagNumber)) != 0;
        } else {
            return true;
        }
    }

    /**
     * Returns the price of the selected car number: cost increased by tuning
     * (cost * tuning / 30).
     * 
     * @param carNumber
     * @return int Car price
     */
    public static int getCarPrice(int carNumber, CarController controller) {
        // With cost 200 and tuning 15, the price is 200 + 200 * 15 / 30 = 300.
        return controller.getCost()
                + (((controller.getCost() * carTunings[carNumber]) / 30));
    }

    /**
     * Car reset - zero car tuning, default car flags.
     * 
     * @param carNumber
     */
    public static void resetCar(int carNumber) {
        setCarTuning(0, carNumber);
        // Only bit 0 is kept, which matches the defaults set by initCars.
        carFlags[carNumber] = 1;
    }

    /**
     * Computes reward, limited to 100.
     * 
     * @param racerSkill
     * @param popularity
     * @return int reward in Gold
     */
    public static int computeReward(int racerSkill, int popularity) {
        double mod = 0.1;

        // With skill 10 and popularity 5, the gain is (10 + 10) * (1 + 0.5) = 30 before the cap.
        int gain = MathUtil.toInt((((racerSkill + (popularity << 1))) * (1.0 + (mod * popularity))));

        if (gain > 100) {
            gain = 100;
        }

        return gain;
    }

    /**
     * Returns, if achievement is set.
     * 
     * @return Is achievement set
     */
    public static boolean isAchievementSet(int id) {
        // Achievements are kept in the trophies mask, using a long shift so ids 0 to 63 are valid.
        return (trophies & (1L << id)) != 0;
    }

    /**
     * Sets achievement, if it is not set yet.
     * 
     * @param id
     *            Achievement index
     */
    public static void setAchievement(int id) {
        if (!isAchievementSet(id)) {
            // The XOR runs only when the bit is clear, so it always sets the bit.
            trophies ^= (1L << id);
        }
    }

    /**
     * Sets hint mode for controller.
     * 
     * @param option
     *            Switch option for hint mode
     */
    public static void setHintsEnabled(boolean option) {
        hintsEnabled = option;
    }

    /**
     * Returns status of hints mode.
     * 
     * @return Status of hints
     */
    public static boolean isHintsEnabled() {
        return hintsEnabled;
    }

    /**
     * Returns vibration status in game.
     * 
     * @return True, if vibration mode is on.
     */
    public static boolean isVibrationOn() {
        return isVibrationOn;
    }

    /**
     * Sets vibration mode for controller.
     * 
     * @param option
     *            True, if vibration mode should be on.
     */
    public static void setVibrationOn(boolean option) {
        isVibrationOn = option;
    }

    /**
     * Returns music status in game.
     * 
     * @return True, if music is on.
     */
    public static boolean isMusicOn() {
        return fullscreen;
    }

    /**
     * Sets music on or off.
     * 
     * @param option
     *            True, if music should be on.
     */
    public static void setMusicOn(boolean option) {
        fullscreen = option;
    }
    
    
    /**
     * Returns the memory limit of the picture cache.
     * 
     * @return Picture cache limit in bytes
     */
    public static int getImageCacheLimit() {
        return scoreLimit;
    }

    /**
     * Returns, if upgrade bit is set.
     */
    public static boolean isUpgradeSet(int upgrade) {

        // An int shift again: only bits 0 to 31 of the mask are reachable.
        if ((upgradeMask & (1 << upgrade)) != 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Toggles upgrade bit 5, unless it is already set; the argument is not
     * used.
     * 
     * @param type
     */
    public static void toggleUpgrade(int type) {
        if (!isUpgradeSet(5)) {
            // Runs only when bit 5 is clear, so it can only set that bit.
            upgradeMask ^= (1 << 5);
        } else {
            return;
        }
    }
    
    

    /**
     * Returns the transparency mode.
     * 
     * @return Transparency mode
     */
    public static int getTransparencyMode() {
        return difficultyLevel;
    }

    /**
     * Sets the transparency mode.
     * 
     * @param level
     *            New transparency mode
     */
    public static void setTransparencyMode(int level) {
        difficultyLevel = level;
    }

    /**
     * Returns objects preloading status.
     * 
     * @return True if objects are preloaded
     */
    public static boolean isPreloadOn() {
        if (soundEnabled == 1) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Sets objects preloading on/off flag
     * 
     * @param enabled
     *            True - preloading on, false - off
     */
    public static void setPreloadOn(boolean enabled) {
        if (enabled) {
            soundEnabled = 1;
        } else {
            soundEnabled = 0;
        }
    }

    /**
     * Returns effects status.
     * 
     * @return True if effects are shown
     */
    public static boolean isEffectsOn() {
        if (musicEnabled == 1) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Sets effects on/off flag
     * 
     * @param enabled
     *            True - effects on, false - off
     */
    public static void setEffectsOn(boolean enabled) {
        if (enabled) {
            musicEnabled = 1;
        } else {
            musicEnabled = 0;
        }
    }
    
    
    /**
     * Check is medal set.
     * @param medalId Index of medal
     * @return Is medal set
     */
    public static boolean isMedalSet(int medalId) {
        // An int shift: medal ids wrap mod 32.
        return (medals & (1 << medalId)) != 0;
    }
    
    
    /**
     * Set medal up.
     * 
     * @param flagNumber
     *            Medal number
     */
    public static void setMedal(int flagNumber) {
        medals |= (1 << flagNumber);
    }
    
    /**
     * Returns true in Autogas controls mode, false in the classic mode.
     * 
     * @return Is Autogas mode on
     */
    public static boolean isAutogasMode() {
        if (tutorialSeen != 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Sets the controls mode.
     * 
     * @param stageId
     *            1 for Autogas mode, 0 for the classic mode
     */
    public static void setAutogasMode(int stageId) {
        // Any nonzero step counts as seen.
        tutorialSeen = stageId;
    }
}
