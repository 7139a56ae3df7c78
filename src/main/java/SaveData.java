/*
 * Holds settings, scores, character profiles and progress, and persists them as a single record in
 * the "prefs" record store. save writes the fields in a fixed order through a DataOutputStream and
 * load reads them back in exactly that order, so a field added to one must be added to the other
 * at the same place. resetAll restores default settings and scores and then calls resetProgress,
 * which clears progress and gives the midlet a fresh player.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

final class SaveData implements InputHandler {
   private String storeName = "prefs";
   int music;
   boolean vibration;
   private GameMidlet midlet;
   int backlight;
   int difficultyLevel;
   int playCount;
   String playerName;
   String language;
   boolean loaded;
   int[] scores;
   /**
    * resetAll sets all six to true.
    */
   boolean[] unlockedModes;
   /**
    * Twelve pairs stored as single bytes, so only -128..127 survive a save and load; e.g. 200
    * reads back as -56.
    */
   int[][] bonusStats;
   int[][] stats;
   BoardCell[] profiles;
   /** World progress: per level stars << 1 | discovered, then {map, x, y} per cleared marker. */
   int[] world;

   /**
    * Profiles are created only here, so resetAll and resetProgress leave them as they are; midlet
    * must be set first, since resetAll calls its stopTrack.
    */
   SaveData(GameMidlet midlet) {
      this.midlet = midlet;
      this.loaded = false;
      this.profiles = new BoardCell[6];

      for(int i = 0; i < 6; ++i) {
         this.profiles[i] = new BoardCell();
         this.profiles[i].used = false;
      }

      this.resetAll();
   }

   /**
    * Keeps an existing language and only replaces null with an empty string, because save writes
    * it with writeUTF.
    */
   final void resetAll() {
      this.music = 0;
      this.midlet.stopTrack();
      this.vibration = true;
      this.backlight = 0;
      if (this.language == null) {
         this.language = "";
      }

      this.scores = new int[6];
      this.unlockedModes = new boolean[6];

      for(int i = 0; i < 6; ++i) {
         this.unlockedModes[i] = true;
         this.scores[i] = 0;
      }

      this.stats = new int[6][];

      for(int i = 0; i < 6; ++i) {
         this.stats[i] = new int[3];

         for(int j = 0; j < 3; ++j) {
            this.stats[i][j] = 0;
         }
      }

      this.resetProgress();
   }

   final void resetProgress() {
      // Replaces the midlet's player with a new BoardCell.
      midlet.player = new BoardCell();
      this.difficultyLevel = 1;
      this.playCount = 0;
      this.playerName = "";
      // An empty world is saved as a zero length with no entries.
      this.world = new int[0];
      this.bonusStats = new int[12][];

      for(int i = 0; i < 12; ++i) {
         this.bonusStats[i] = new int[2];

         for(int j = 0; j < 2; ++j) {
            this.bonusStats[i][j] = 0;
         }
      }

   }

   final boolean save() {
      try {
         ByteArrayOutputStream buffer = new ByteArrayOutputStream();
         DataOutputStream out = new DataOutputStream(buffer);
         // Set before writing, so the stored copy always reads back as true.
         this.loaded = true;
         out.writeBoolean(this.loaded);
         out.writeInt(this.music);
         out.writeBoolean(this.vibration);
         out.writeInt(this.backlight);
         out.writeInt(this.difficultyLevel);
         out.writeInt(this.playCount);
         out.writeUTF(this.playerName);
         out.writeUTF(this.language);

         int i;
         for(i = 0; i < 6; ++i) {
            out.writeBoolean(this.unlockedModes[i]);
            out.writeInt(this.scores[i]);
         }

         for(i = 0; i < 6; ++i) {
            out.writeBoolean(this.profiles[i].used);
            out.writeInt(this.profiles[i].skin);
            out.writeInt(this.profiles[i].hairColor);
            out.writeInt(this.profiles[i].eyeColor);
            out.writeInt(this.profiles[i].outfitColor);
            out.writeInt(this.profiles[i].shoeColor);
            out.writeInt(this.profiles[i].outfitStyle);
            out.writeInt(this.profiles[i].shoeStyle);
            out.writeInt(this.profiles[i].hairStyle);
            out.writeInt(this.profiles[i].eyeStyle);
            out.writeBoolean(this.profiles[i].variant);
            out.writeUTF(this.profiles[i].name);
         }

         for(i = 0; i < 12; ++i) {
            for(int j = 0; j < 2; ++j) {
               out.writeByte(this.bonusStats[i][j]);
            }
         }

         for(i = 0; i < 6; ++i) {
            for(int j = 0; j < 3; ++j) {
               out.writeInt(this.stats[i][j]);
            }
         }

         // The length comes first so load can size the array before reading the entries.
         out.writeShort(this.world.length);
         for(i = 0; i < this.world.length; ++i) {
            out.writeInt(this.world[i]);
         }

         byte[] data = buffer.toByteArray();
         RecordStore store;
         // Opens the store, creating it if needed; an empty store gets a new record, otherwise
         // record 1 is overwritten, and load always reads record 1.
         if ((store = RecordStore.openRecordStore(storeName, true)).getNumRecords() == 0) {
            store.addRecord(data, 0, data.length);
         } else {
            store.setRecord(1, data, 0, data.length);
         }

         store.closeRecordStore();
         return true;
      } catch (Exception e) {
         System.out.println("error in save prefs");
         return false;
      }
   }

   /**
    * Fields are filled in place as they are read, so a stream that ends early leaves earlier
    * fields updated and later ones at their previous values. Returns true only after a full read.
    */
   final boolean load() {
      RecordStore store = null;
      try {
         // createIfNecessary is false, so a missing store throws and, through the catch, returns
         // false just as an empty store does.
         if ((store = RecordStore.openRecordStore(storeName, false)).getNumRecords() == 0) {
            store.closeRecordStore();
            return false;
         }

         byte[] record = store.getRecord(1);
         ByteArrayInputStream buffer = new ByteArrayInputStream(record);
         DataInputStream in = new DataInputStream(buffer);
         this.loaded = in.readBoolean();
         this.music = in.readInt();
         this.vibration = in.readBoolean();
         this.backlight = in.readInt();
         this.difficultyLevel = in.readInt();
         this.playCount = in.readInt();
         this.playerName = in.readUTF();
         this.language = in.readUTF();
         // The arrays are allocated anew here rather than refilled, replacing those set by
         // resetAll.
         this.scores = new int[6];
         this.unlockedModes = new boolean[6];
         
         int i;
         for(i = 0; i < 6; ++i) {
            this.unlockedModes[i] = in.readBoolean();
            this.scores[i] = in.readInt();
         }
         
         this.profiles = new BoardCell[6];
         
         for(i = 0; i < 6; ++i) {
            this.profiles[i] = new BoardCell();
            this.profiles[i].used = in.readBoolean();
            this.profiles[i].skin = in.readInt();
            this.profiles[i].hairColor = in.readInt();
            this.profiles[i].eyeColor = in.readInt();
            this.profiles[i].outfitColor = in.readInt();
            this.profiles[i].shoeColor = in.readInt();
            this.profiles[i].outfitStyle = in.readInt();
            this.profiles[i].shoeStyle = in.readInt();
            this.profiles[i].hairStyle = in.readInt();
            this.profiles[i].eyeStyle = in.readInt();
            this.profiles[i].variant = in.readBoolean();
            this.profiles[i].name = in.readUTF();
         }

         this.bonusStats = new int[12][];

         for(i = 0; i < 12; ++i) {
            this.bonusStats[i] = new int[2];

            for(int j = 0; j < 2; ++j) {
               this.bonusStats[i][j] = in.readByte();
            }
         }

         this.stats = new int[6][];

         for(i = 0; i < 6; ++i) {
            this.stats[i] = new int[3];

            for(int j = 0; j < 3; ++j) {
               this.stats[i][j] = in.readInt();
            }
         }

         // The count written by save; readShort reads it back as a signed value.
         this.world = new int[in.readShort()];
         for(i = 0; i < this.world.length; ++i) {
            this.world[i] = in.readInt();
         }

         store.closeRecordStore();
         return true;
      } catch (Exception e) {
         System.out.println("error in load prefs");
         try {
            if (store != null) {
               store.closeRecordStore();
            }
         } catch (Exception none) {
         }
      }

      return false;
   }
}
