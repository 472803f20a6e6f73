package game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The class the phone starts. It shows the GameScreen and holds the helpers the game shares:
 * packed resources, records, sound and random numbers.
 */
public final class GameMIDlet extends MIDlet {
  /** settings[1] is the sound switch: 1 plays sounds, 0 keeps them silent. */
  public static int[] settings = { 0, 1 };

  private static final int SOUND_COUNT = 8;

  private static int[] records = new int[12];

  private static byte[][] sounds;

  private static Random random = new Random();

  private GameScreen screen;

  protected void startApp() {
    if (screen == null) {
      screen = new GameScreen(this);
    }
    Display.getDisplay(this).setCurrent(screen);
  }

  protected void pauseApp() {
  }

  protected void destroyApp(boolean unconditional) {
    if (screen != null) {
      screen.stop();
    }
  }

  /**
   * A packed file starts with count + 1 big-endian int offsets; entry i runs from offset i to
   * offset i + 1. The stream returned holds entry index alone.
   */
  public static InputStream openResource(String path, int index) throws IOException {
    DataInputStream in = new DataInputStream(GameMIDlet.class.getResourceAsStream(path));
    in.skipBytes(index * 4);
    int start = in.readInt();
    int end = in.readInt();
    in.skipBytes(start - index * 4 - 8);
    byte[] data = new byte[end - start];
    in.readFully(data);
    in.close();
    return new ByteArrayInputStream(data);
  }

  private static byte[] readEntry(String path, int index) throws IOException {
    InputStream in = openResource(path, index);
    byte[] data = new byte[in.available()];
    in.read(data);
    return data;
  }

  public static String loadText(String path, int index) {
    try {
      return new String(readEntry(path, index), "UTF-8");
    } catch (IOException e) {
      return null;
    }
  }

  public static Image loadImage(String path, int index) {
    try {
      byte[] data = readEntry(path, index);
      return Image.createImage(data, 0, data.length);
    } catch (Exception e) {
      return null;
    }
  }

  public static short readShort(InputStream in) throws IOException {
    return (short) (in.read() << 8 | in.read());
  }

  public static byte readByte(InputStream in) throws IOException {
    return (byte) in.read();
  }

  /** Reads length bytes at offset as one unsigned big-endian value. */
  public static int getValue(byte[] data, int offset, int length) {
    int value = 0;
    for (int i = 0; i < length; i++) {
      value = value << 8 | (data[offset + i] & 0xFF);
    }
    return value;
  }

  public static int random(int n) {
    return random.nextInt(n);
  }

  public static int getRecord(int index) {
    return records[index];
  }

  public static void setRecord(int index, int value) {
    records[index] = value;
  }

  /** 0 reads the records from the record store, 1 writes them there. */
  public static void syncRecords(int mode) {
    try {
      RecordStore store = RecordStore.openRecordStore("records", true);
      if (mode == 0) {
        if (store.getNumRecords() > 0) {
          DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
          for (int i = 0; i < records.length; i++) {
            records[i] = in.readInt();
          }
        }
      } else {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        for (int i = 0; i < records.length; i++) {
          out.writeInt(records[i]);
        }
        byte[] data = bytes.toByteArray();
        if (store.getNumRecords() > 0) {
          store.setRecord(1, data, 0, data.length);
        } else {
          store.addRecord(data, 0, data.length);
        }
      }
      store.closeRecordStore();
    } catch (Exception e) {
    }
  }

  /** Loads the sound clips that playSound plays. */
  public static void initResources() {
    byte[][] clips = new byte[SOUND_COUNT][];
    for (int i = 0; i < SOUND_COUNT; i++) {
      try {
        clips[i] = readEntry("/res/sound.bin", i);
      } catch (IOException e) {
      }
    }
    sounds = clips;
  }

  public static boolean isReady() {
    return sounds != null;
  }

  /**
   * Plays clip id once while the sound setting is on. volume runs from 0 to 255. A clip that
   * can't be played is skipped.
   */
  public static void playSound(int id, int loops, int volume) {
    if (settings[1] == 0 || sounds == null || sounds[id] == null) {
      return;
    }
    try {
      Player player = Manager.createPlayer(new ByteArrayInputStream(sounds[id]), "audio/x-wav");
      player.realize();
      player.setLoopCount(loops + 1);
      VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
      if (control != null) {
        control.setLevel(volume * 100 / 255);
      }
      player.start();
    } catch (Exception e) {
    }
  }
}
