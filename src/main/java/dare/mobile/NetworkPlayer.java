/*
 * Stands for a player linked over a StreamConnection. The constructor wraps both streams in a
 * channel and runs a handshake before returning. Each key press or release sets or clears one bit
 * of inputFlags and sends the whole flag byte, so the peer always gets the full input state rather
 * than a change. dispose closes the link at most once, and static accessors let helper classes
 * read the channel, game and counters.
 */
package dare.mobile;

import java.io.IOException;

import javax.microedition.io.StreamConnection;
import javax.microedition.lcdui.game.GameCanvas;

import unnamed.GameState;

/**
 * Локальное представление удалённого игрока, связанного по сети.
 */
public final class NetworkPlayer extends GamePlayer {

  private String remoteName = "Server";
  private ConnectionListener owner;

  private Channel protocol;
  private RaceCanvas game;

  private int sendCounterA = -1;
  private int sendCounterB = -1;
  private int sendCounterC = -1;
  private int sendCounterD = -1;
  private int sendCounterE = -1;
  private int sendCounterF = -1;

  private int inputFlags = 0;

  private boolean disposed = false;

  /**
   * Сетевое соединение с удалённым игроком.
   */
  private StreamConnection connection;

  public NetworkPlayer(String localName, StreamConnection conEstabl, ConnectionListener owner) {
    super(localName);

    try {
      connection = conEstabl;
      this.owner = owner;
      // Written in full because unnamed.GameState is imported under the same simple name.
      protocol = new dare.mobile.GameState(this, localName, conEstabl.openDataInputStream(), conEstabl.openDataOutputStream(), owner, this);

      // Обмен приветствием с сервером
      try {
        System.out.println("Sending HELLO command...");
        // Handshake order: packet 0 with the local name and autogas flag is flushed first, then
        // the peer's name is read, then the current time is written and the packet ended.
        protocol.beginPacket(0);
        protocol.getOutputStream().writeUTF(localName);
        protocol.getOutputStream().writeBoolean(GameState.isAutogasMode());
        protocol.getOutputStream().flush();
        
        System.out.println("Waiting for HELLO responce...");
        // Blocks until the peer answers; a dropped link ends up in the catch below.
        remoteName = protocol.getInputStream().readUTF();
        protocol.getOutputStream().writeLong(System.currentTimeMillis());
        protocol.endPacket();
        
        System.out.println("Remote player name is " + remoteName);
      } catch (IOException e) {
        // Stops the channel and closes everything before rethrowing, ignoring close errors so the
        // original failure is what gets reported.
        protocol.stop();
        try {
          // the link only closes once both streams are closed too
          protocol.getInputStream().close();
          protocol.getOutputStream().close();
          connection.close();
        } catch (IOException ex) {
          /* ошибка закрытия соединения игнорируется */
        }

        // Only the class and message of the first error survive into this exception.
        throw new IOException("Can't connect to server: " + e.getClass() +
                              " with message " + e.getMessage());
      }

      System.out.println("Connected to server: " + remoteName);
    }
    catch (IOException e) {
      // Lets the IOException escape the constructor without declaring it.
      throw rethrow(e);
    }
  }

  // Коды -1..-4 соответствуют клавишам-стрелкам.
  final public void handleKeyPress(int keyCode) {
    if (GameState.isAutogasMode()) {
      switch (keyCode) {
        case -1:
        case GameCanvas.KEY_NUM2:
          setInputFlag(4);
          sendInputState();
          break;
        case -3:
        case GameCanvas.KEY_NUM4:
          setInputFlag(1);
          sendInputState();
          break;
        case -4:
        case GameCanvas.KEY_NUM6:
          setInputFlag(2);
          sendInputState();
          break;
        case -2:
        case GameCanvas.KEY_NUM8:
          setInputFlag(8);
          sendInputState();
          break;
        case GameCanvas.KEY_NUM0:
          setInputFlag(16);
          sendInputState();
          break;
      }
    }
    else {
      switch (keyCode) {
        case -1:
        case GameCanvas.KEY_NUM4:
          setInputFlag(4);
          sendInputState();
          break;
        case -3:
        case GameCanvas.KEY_NUM2:
          setInputFlag(1);
          sendInputState();
          break;
        case -4:
        case GameCanvas.KEY_NUM3:
          setInputFlag(2);
          sendInputState();
          break;
        case -2:
        case GameCanvas.KEY_NUM7:
          setInputFlag(8);
          sendInputState();
          break;
        case GameCanvas.KEY_STAR:
          setInputFlag(16);
          sendInputState();
          break;
      }
    }
  }

  /**
   * Uses the same mapping as handleKeyPress, so a release clears the bit its press set as long as
   * autogas mode has not changed in between.
   */
  final public void handleKeyRelease(int keyCode) {
    if (GameState.isAutogasMode()) {
      switch (keyCode) {
        case -1:
        case GameCanvas.KEY_NUM2:
          clearInputFlag(4);
          sendInputState();
          break;
        case -3:
        case GameCanvas.KEY_NUM4:
          clearInputFlag(1);
          sendInputState();
          break;
        case -4:
        case GameCanvas.KEY_NUM6:
          clearInputFlag(2);
          sendInputState();
          break;
        case -2:
        case GameCanvas.KEY_NUM8:
          clearInputFlag(8);
          sendInputState();
          break;
        case GameCanvas.KEY_NUM0:
          clearInputFlag(16);
          sendInputState();
          break;
      }
    }
    else {
      switch (keyCode) {
        case -1:
        case GameCanvas.KEY_NUM4:
          clearInputFlag(4);
          sendInputState();
          break;
        case -3:
        case GameCanvas.KEY_NUM2:
          clearInputFlag(1);
          sendInputState();
          break;
        case -4:
        case GameCanvas.KEY_NUM3:
          clearInputFlag(2);
          sendInputState();
          break;
        case -2:
        case GameCanvas.KEY_NUM7:
          clearInputFlag(8);
          sendInputState();
          break;
        case GameCanvas.KEY_STAR:
          clearInputFlag(16);
          sendInputState();
          break;
      }
    }
  }

  private void clearInputFlag(int fl) {
    // Clearing an unset bit or setting a set one leaves the value unchanged, but the caller still
    // sends it.
    inputFlags &= ~fl;
  }

  private void setInputFlag(int fl) {
    inputFlags |= fl;
  }

  private void sendInputState() {
    try {
      // Packet 13 carries a single byte; the five bits used, 1 to 16, fit in it.
      final Packet p = new Packet(13);
      p.getOutput().writeByte(inputFlags);
      p.getOutput().flush();
      protocol.send(p, true);
    } catch (IOException ioe) {
      // A failed send is only printed; the next key event sends the full flag byte again.
      ioe.printStackTrace();
    }
  }

  /**
   * Посылает запрос о завершении соединения.
   *
   * @throws IOException Если запрос не удалось отправить.
   */
  final public void sendReady() throws IOException {
    protocol.sendCommand(16);
  }

  /**
   * Возвращает имя удалённого игрока.
   *
   * @return Имя удалённого игрока.
   */
  final public String getRemoteName() {
    return remoteName;
  }

  final public void closeConnection() {
    try {
      sendCounterA = 0;
      // Command 25 is sent before stopping the channel; the streams and connection below are
      // closed even if sending throws.
      protocol.sendCommand(25);
    } catch (IOException e) {
      e.printStackTrace();
    } finally {
      protocol.stop();

      // Each close has its own try so one failure does not skip the rest.
      try {
        protocol.getInputStream().close();
      } catch (IOException ioe) {
        ioe.printStackTrace();
      }
      try {
        protocol.getOutputStream().close();
      } catch (IOException ioe) {
        ioe.printStackTrace();
      }
      try {
        connection.close();
      } catch (IOException ioe) {
        ioe.printStackTrace();
      }
    }
  }

  public final void dispose() {
    // The parent's dispose always runs; only the connection close is guarded by the flag.
    super.dispose();
    // RaceCanvas disposes the human player twice
    if (!disposed) {
      disposed = true;
      closeConnection();
    }
  }

  /* Доступ к полям для вспомогательных классов. */

  static ConnectionListener getOwner(NetworkPlayer p) {
    return p.owner;
  }

  /**
   * The setters return the value they store so helpers can use them inside expressions.
   */
  static int setSendCounterA(NetworkPlayer p, int value) {
    p.sendCounterA = value;
    return value;
  }

  static int setSendCounterB(NetworkPlayer p, int value) {
    p.sendCounterB = value;
    return value;
  }

  static int setSendCounterC(NetworkPlayer p, int value) {
    p.sendCounterC = value;
    return value;
  }

  static Channel getProtocol(NetworkPlayer p) {
    return p.protocol;
  }

  static RaceCanvas getGame(NetworkPlayer p) {
    return p.game;
  }

  static StreamConnection getConnection(NetworkPlayer p) {
    return p.connection;
  }

  static int setSendCounterD(NetworkPlayer p, int value) {
    p.sendCounterD = value;
    return value;
  }

  static int setSendCounterE(NetworkPlayer p, int value) {
    p.sendCounterE = value;
    return value;
  }

  static int setSendCounterF(NetworkPlayer p, int value) {
    p.sendCounterF = value;
    return value;
  }

  static int getSendCounterA(NetworkPlayer p) {
    return p.sendCounterA;
  }

  static int getSendCounterB(NetworkPlayer p) {
    return p.sendCounterB;
  }

  static int getSendCounterC(NetworkPlayer p) {
    return p.sendCounterC;
  }

  static RaceCanvas setGame(NetworkPlayer p, RaceCanvas game) {
    p.game = game;
    return game;
  }

  static int getSendCounterD(NetworkPlayer p) {
    return p.sendCounterD;
  }

  static int getSendCounterE(NetworkPlayer p) {
    return p.sendCounterE;
  }

  static int getSendCounterF(NetworkPlayer p) {
    return p.sendCounterF;
  }

  /** Пробрасывает проверяемое исключение, не объявляя его в сигнатуре. */
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    // T is inferred as an unchecked type at the call site, so a checked exception passes through;
    // the return type lets callers write throw rethrow(e).
    throw (T) thrown;
  }

}
