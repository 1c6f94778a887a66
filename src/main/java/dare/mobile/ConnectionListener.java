/*
 * Drives the screen for setting up a two-device Bluetooth game. It switches among six numbered
 * modes: 0 is the create/join menu, 1 waits for an incoming connection, 2 searches for servers, 3
 * asks whether to accept a caller, 4 connects to a chosen server and 5 reports a connect failure.
 * setMode rebuilds the items and soft-key labels for each mode, and the key handlers move between
 * modes. The static connector and active flag are shared with the accept, connect and race threads
 * through the package-level static accessors at the end. A thread handling an incoming caller
 * blocks in awaitAcceptance until the Yes or No key sets acceptResult and wakes it.
 */
package dare.mobile;

import javax.microedition.io.StreamConnection;

import unnamed.ConnectionManager;
import unnamed.MenuCanvas;
import unnamed.TextItem;
import unnamed.TextScreen;

public final class ConnectionListener extends MenuCanvas {

   private Midlet midlet;
   private GameMenuScreen parentScreen;
   private TextScreen createItem;
   private TextScreen joinItem;
   /**
    * Every key handler reads this to decide what a key does, so it must change only through
    * setMode.
    */
   private int mode = 0;
   private static ConnectionManager connector;
   /**
    * Cleared by closeConnector and set by other classes through setActive.
    */
   private static boolean active = false;
   /**
    * Counts devices added since the last joinGame; addDevice uses it as the index of each new
    * item.
    */
   private int foundCount = 0;
   /**
    * Holds the selected menu row (not a mode) taken when leaving mode 0, and restores it on
    * cancel.
    */
   private int previousMode = 0;
   private String remoteName;
   private String serverName;
   /**
    * 0 while the accept question is pending, 1 for Yes, 2 for No.
    */
   private int acceptResult = 0;
   private ServerLink hostTask;
   private NetworkPlayer clientTask;


   public ConnectionListener(Midlet midlet, GameMenuScreen parentScreen) {
      super(midlet, parentScreen, null, null, null, null, Midlet.getBackground(), "network.", false, true);
      this.midlet = midlet;
      this.parentScreen = parentScreen;
      this.stop();
      this.show();
   }

   /**
    * Items are rebuilt on every start. Join stays selected only if the screen was in mode 4,
    * otherwise Create is selected. The selection is worked out before setMode(0) overwrites the
    * mode.
    */
   public final void onStart() {
      this.createItem = new ResumeCommand(this, this.localize("network.create", "Create game"), null);
      this.joinItem = new RestartCommand(this, this.localize("network.join", "Join game"), null);
      int selected;
      if(this.mode != 3 && this.mode == 4) {
         selected = 1;
      } else {
         selected = 0;
      }

      this.setMode(0);
      this.setSelected(selected);
   }

   public final void onStop() {
      this.createItem = null;
      this.joinItem = null;
      this.clear();
   }

   /**
    * Clears all items, labels and titles before adding the ones for newMode, so each mode's screen
    * is built from scratch, and an unknown mode leaves it empty. Mode 3 reads remoteName and modes
    * 4 and 5 read serverName, so those must be set first.
    */
   public final void setMode(int newMode) {
      this.mode = newMode;
      StringBuffer text = new StringBuffer();
      text.append("CHANGE MODE: ");
      text.append(newMode);
      System.out.println(text.toString());
      this.clear();
      this.setLeftLabel(null);
      this.setRightLabel(null);
      this.setDefaultTitle(null);
      this.setCurrentTitle(null, false);
      switch(newMode) {
      case 0:
         this.setTitle(this.localize("network.title", "Network game"), null, false);
         this.addItem(this.createItem);
         this.addItem(this.joinItem);
         this.createItem.setTitle(this.localize("network.create.ticker", "Create bluetooth game server and wait for incoming connections"));
         this.joinItem.setTitle(this.localize("network.join.ticker", "Join to existing bluetooth game server"));
         this.setFont(Midlet.getMenuFont(), true, false);
         this.setRightLabel(this.localize(".back", "Back"));
         break;
      case 1:
         this.setTitle(null, null, false);
         this.addItem(new TextItem(this.localize("network.waitclient", "Waiting for incoming connection..."), null));
         this.setRightLabel(this.localize(".cancel", "Cancel"));
         this.setFont(Midlet.getMenuFont(), true, false);
         break;
      case 2:
         // Mode 2 adds no items; addDevice appends each server as it is found.
         this.setTitle(this.localize("network.searching", "Searching..."), null, false);
         this.setRightLabel(this.localize(".cancel", "Cancel"));
         this.setFont(Midlet.getMenuFont(), false, false);
         break;
      case 3:
         this.setTitle(null, null, false);
         text = new StringBuffer();
         text.append(this.localize("network.acceptquery1", "Incoming connection query from"));
         text.append(" ");
         text.append(this.remoteName);
         text.append(". ");
         text.append(this.localize("network.acceptquery2", "Do you want to accept it?"));
         this.addItem(new TextItem(text.toString(), null));
         this.setRightLabel(this.localize(".no", "No"));
         this.setLeftLabel(this.localize(".yes", "Yes"));
         this.setFont(Midlet.getMenuFont(), true, false);
         break;
      case 4:
         this.setTitle(null, null, false);
         text = new StringBuffer();
         text.append(this.localize("network.connecting", "Connecting to server:"));
         text.append(" ");
         text.append(this.serverName);
         this.addItem(new TextItem(text.toString(), null));
         this.setRightLabel(this.localize(".cancel", "Cancel"));
         this.setFont(Midlet.getMenuFont(), true, false);
         break;
      case 5:
         this.setTitle(null, null, false);
         text = new StringBuffer();
         text.append(this.localize("network.connectfault", "Connecting to server fault:"));
         text.append(" ");
         text.append(this.serverName);
         this.addItem(new TextItem(text.toString(), null));
         this.setRightLabel(this.localize(".back", "Back"));
         this.setFont(Midlet.getMenuFont(), true, false);
         break;
      default:
         break;
      }

      this.layout();
   }

   /**
    * Closes any earlier connector first, so at most one is open. On failure, a fatal error reports
    * the exception class and message.
    */
   private void initBluetooth() {
      if(connector != null) {
         closeConnector();
      }

      try {
         // loaded by name so devices without JSR-82 can still run the game
         connector = (ConnectionManager)Class.forName("dare.mobile.net.imp.BluetoothConnector").newInstance();
         connector.initLocalDevice();
      } catch (Exception e) {
         e.printStackTrace();
         Midlet.fatalError(this.localize("network.jsr82error", "Can\'t access bluetooth device. You must verify that your device supported JSR-82 Bluetooth API and application has permissions for access this API (" + e.getClass() + " with message " + e.getMessage() + ")"));
      }
   }

   public final void createGame() {
      this.initBluetooth();
      // The saved row lets a cancel from mode 1 reselect the same menu entry.
      this.previousMode = this.getSelected();
      this.setMode(1);
      // The accept thread runs in the background, and the screen stays in mode 1 until that thread
      // or the user moves it.
      new ServerAcceptThread(this).start();
   }

   public final void joinGame() {
      this.initBluetooth();
      this.previousMode = this.getSelected();
      // Reset before entering mode 2 so that the first device passed to addDevice selects itself.
      this.foundCount = 0;
      this.setMode(2);

      try {
         // A search that fails to start is only printed, and the screen stays in mode 2 until it
         // is cancelled.
         connector.startSearch("91186CC07D1C490FA6AFFE2BE4E80350", this);
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   /**
    * Stop errors are ignored and connector is null afterwards, so this can be called with no
    * connector open.
    */
   public static void closeConnector() {
      active = false;
      if(connector != null) {
         try {
            connector.stop();
         } catch (Exception e) {
            ;
         }

         connector = null;
      }

   }

   public final void showFoundCount() {
      // Updates the title only while searching, for example to "Found: 3" after three devices.
      if(this.mode == 2) {
         StringBuffer text = new StringBuffer();
         text.append(this.localize("network.found", "Found:"));
         text.append(" ");
         text.append(this.foundCount);
         this.setTitle(text.toString(), null, true);
      }

   }

   public final void addDevice(String name, String url) {
      ConnectCommand command;
      (command = new ConnectCommand(this, name, null, name, url)).onHide();
      command.setFont(Midlet.getMenuFont());
      this.addItem(command);
      if(this.foundCount++ == 0) {
         this.setSelected(0);
         this.layout();
      }

      this.relayoutFrom(this.foundCount - 1);
   }

   // blocks until the user accepts or rejects the incoming connection
   private synchronized boolean awaitAcceptance(StreamConnection connection, String name) {
      // Runs on the caller's thread. wait releases this monitor so that onPrimaryAction and
      // onSecondaryAction can notify. Interrupts are ignored, and the loop keeps waiting until
      // acceptResult is non-zero. remoteName is set before setMode(3) because the question text
      // includes it.
      this.remoteName = name;
      this.acceptResult = 0;
      this.setMode(3);

      while(this.acceptResult == 0) {
         try {
            this.wait();
         } catch (InterruptedException e) {
            ;
         }
      }

      if(this.acceptResult == 1) {
         return true;
      }

      return false;
   }

   /**
    * Back/cancel. Mode 0 returns to parentScreen. Mode 1 closes the connector and mode 2 cancels
    * the search, and both return to the menu with the saved row. Mode 5 returns to the menu with
    * Join selected. Modes 3 and 4 do nothing.
    */
   public final void onMenuKey() {
      int currentMode = this.mode;
      if(currentMode != 0) {
         if(currentMode != 1) {
            if(currentMode != 2) {
               if(currentMode != 5) {
                  return;
               }

               this.setMode(0);
               this.setSelected(1);
               return;
            }
         } else {
            active = false;
            active = false;
            closeConnector();
            this.setMode(0);
            this.setSelected(this.previousMode);
            return;
         }

         connector.cancelSearch();
         this.setMode(0);
         this.setSelected(this.previousMode);
      } else {
         this.parentScreen.show();
      }

   }

   public final void onPrimaryAction() {
      // Yes counts only in mode 3, where it records acceptance and wakes awaitAcceptance.
      if(this.mode == 3) {
         this.acceptResult = 1;
         synchronized(this) {
            this.notifyAll();
         }
      }

   }

   public final void onSecondaryAction() {
      // In mode 3 this key means No: the screen goes back to waiting (mode 1) before the blocked
      // thread is woken with a rejection. All other modes hand the key to onMenuKey.
      if(this.mode != 1 && this.mode != 2 && this.mode != 5 && this.mode != 4 && this.mode != 0) {
         if(this.mode == 3) {
            this.acceptResult = 2;
            this.setMode(1);
            synchronized(this) {
               this.notifyAll();
            }
         }
      } else {
         this.onMenuKey();
      }

   }

   public final GameMenuScreen getParentScreen() {
      return this.parentScreen;
   }

   public final void prepareRace(String mapPath, int mapIndex, int laps) {
      new RacePrepareThread(this, mapPath, mapIndex, laps).start();
   }

   public final void stopTasks() {
      // Either task may be null when that role was never started.
      if(this.hostTask != null) {
         this.hostTask.sendStop();
      }

      if(this.clientTask != null) {
         this.clientTask.closeConnection();
      }

   }

   static ConnectionManager getConnector() {
      return connector;
   }

   static boolean setActive(boolean value) {
      return active = value;
   }

   static boolean isActive() {
      return active;
   }

   /**
    * Only name is shown to the user. The call blocks and returns true for Yes.
    */
   static boolean awaitAcceptFrom(ConnectionListener listener, StreamConnection connection, String name, String url) {
      return listener.awaitAcceptance(connection, name);
   }

   static ServerLink setHostTask(ConnectionListener listener, ServerLink task) {
      return listener.hostTask = task;
   }

   static GameMenuScreen getParentOf(ConnectionListener listener) {
      return listener.parentScreen;
   }

   static void startClientConnect(ConnectionListener listener, String name, String url) {
      // serverName must be set before setMode(4), whose text shows it, and the search is cancelled
      // before the connect thread starts.
      listener.serverName = name;
      getConnector().cancelSearch();
      listener.setMode(4);
      new ServerConnectThread(listener, url).start();
   }

   static NetworkPlayer setClientTask(ConnectionListener listener, NetworkPlayer task) {
      return listener.clientTask = task;
   }

   static ServerLink getHostTask(ConnectionListener listener) {
      return listener.hostTask;
   }
}
