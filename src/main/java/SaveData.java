import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/**
 * Settings and progress persisted as one record in the "prefs" record store; save and load must
 * read and write fields in exactly the same order and widths.
 */
final class SaveData implements InputHandler {
   private String storeName = "prefs";
   int highScore;
   boolean musicOn;
   private GameMidlet midlet;
   int selectedItem;
   int difficultyLevel;
   int playCount;
   String playerName;
   String nickname;
   boolean loaded;
   int[] unlockStars;
   boolean[] unlockedFlags;
   int[][] bestTimes;
   int[][] stats;
   BoardCell[] slots;

   SaveData(GameMidlet midlet) {
      this.midlet = midlet;
      this.loaded = false;
      this.slots = new BoardCell[6];

      for(int i = 0; i < 6; ++i) {
         this.slots[i] = new BoardCell();
         this.slots[i].open = false;
      }

      this.resetDefaults();
   }

   /**
    * Keeps an existing nickname and only replaces null with an empty string, because save writes
    * it with writeUTF.
    */
   final void resetDefaults() {
      this.highScore = 0;
      this.midlet.stopTrack();
      this.musicOn = true;
      this.selectedItem = 0;
      if (this.nickname == null) {
         this.nickname = "";
      }

      this.unlockStars = new int[6];
      this.unlockedFlags = new boolean[6];

      // Every unlock flag starts true and every star count at zero.
      for(int i = 0; i < 6; ++i) {
         this.unlockedFlags[i] = true;
         this.unlockStars[i] = 0;
      }

      this.stats = new int[6][];

      for(int i = 0; i < 6; ++i) {
         this.stats[i] = new int[3];

         for(int j = 0; j < 3; ++j) {
            this.stats[i][j] = 0;
         }
      }

      this.resetBestTimes();
   }

   /**
    * Best times are 12 rows of 2 entries, matching the 24 bytes save writes and load reads.
    */
   final void resetBestTimes() {
      midlet.boardCell = new BoardCell();
      this.difficultyLevel = 1;
      this.playCount = 0;
      this.playerName = "";
      this.bestTimes = new int[12][];

      for(int i = 0; i < 12; ++i) {
         this.bestTimes[i] = new int[2];

         for(int j = 0; j < 2; ++j) {
            this.bestTimes[i][j] = 0;
         }
      }

   }

   /**
    * Always sets loaded to true before writing, so any stored record starts with true.
    */
   final boolean save() {
      try {
         ByteArrayOutputStream buffer = new ByteArrayOutputStream();
         DataOutputStream out = new DataOutputStream(buffer);
         this.loaded = true;
         out.writeBoolean(this.loaded);
         out.writeInt(this.highScore);
         out.writeBoolean(this.musicOn);
         out.writeInt(this.selectedItem);
         out.writeInt(this.difficultyLevel);
         out.writeInt(this.playCount);
         out.writeUTF(this.playerName);
         out.writeUTF(this.nickname);

         int i;
         for(i = 0; i < 6; ++i) {
            out.writeBoolean(this.unlockedFlags[i]);
            out.writeInt(this.unlockStars[i]);
         }

         for(i = 0; i < 6; ++i) {
            out.writeBoolean(this.slots[i].open);
            out.writeInt(this.slots[i].score);
            out.writeInt(this.slots[i].hits);
            out.writeInt(this.slots[i].rank);
            out.writeInt(this.slots[i].moves);
            out.writeInt(this.slots[i].time);
            out.writeInt(this.slots[i].wins);
            out.writeInt(this.slots[i].losses);
            out.writeInt(this.slots[i].streak);
            out.writeInt(this.slots[i].bonus);
            out.writeBoolean(this.slots[i].cleared);
            out.writeUTF(this.slots[i].label);
         }

         for(i = 0; i < 12; ++i) {
            for(int j = 0; j < 2; ++j) {
               // Best times are stored as single bytes, so only the low 8 bits survive; load reads
               // them back as signed bytes, making stored values above 127 come back negative.
               out.writeByte(this.bestTimes[i][j]);
            }
         }

         for(i = 0; i < 6; ++i) {
            for(int j = 0; j < 3; ++j) {
               out.writeInt(this.stats[i][j]);
            }
         }

         byte[] data = buffer.toByteArray();
         RecordStore store;
         // The first save adds the record, which becomes record id 1; later saves overwrite id 1,
         // which load reads.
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
    * fields updated and later ones at their previous values. The method returns false on every
    * path, even after a full read.
    */
   final boolean load() {
      try {
         RecordStore store;
         // Opening with create set to false makes a missing store throw, which the catch below
         // turns into a printed message and false.
         if ((store = RecordStore.openRecordStore(storeName, false)).getNumRecords() == 0) {
            return false;
         }

         byte[] record = store.getRecord(1);
         ByteArrayInputStream buffer = new ByteArrayInputStream(record);
         DataInputStream in = new DataInputStream(buffer);
         this.loaded = in.readBoolean();
         this.highScore = in.readInt();
         this.musicOn = in.readBoolean();
         this.selectedItem = in.readInt();
         this.difficultyLevel = in.readInt();
         this.playCount = in.readInt();
         this.playerName = in.readUTF();
         this.nickname = in.readUTF();
         // Arrays are replaced rather than refilled, so references held elsewhere to the old
         // arrays do not see the loaded values.
         this.unlockStars = new int[6];
         this.unlockedFlags = new boolean[6];
         
         int i;
         for(i = 0; i < 6; ++i) {
            this.unlockedFlags[i] = in.readBoolean();
            this.unlockStars[i] = in.readInt();
         }
         
         this.slots = new BoardCell[6];
         
         for(i = 0; i < 6; ++i) {
            this.slots[i] = new BoardCell();
            this.slots[i].open = in.readBoolean();
            this.slots[i].score = in.readInt();
            this.slots[i].hits = in.readInt();
            this.slots[i].rank = in.readInt();
            this.slots[i].moves = in.readInt();
            this.slots[i].time = in.readInt();
            this.slots[i].wins = in.readInt();
            this.slots[i].losses = in.readInt();
            this.slots[i].streak = in.readInt();
            this.slots[i].bonus = in.readInt();
            this.slots[i].cleared = in.readBoolean();
            this.slots[i].label = in.readUTF();
         }

         this.bestTimes = new int[12][];

         for(i = 0; i < 12; ++i) {
            this.bestTimes[i] = new int[2];

            for(int j = 0; j < 2; ++j) {
               this.bestTimes[i][j] = in.readByte();
            }
         }

         this.stats = new int[6][];

         for(i = 0; i < 6; ++i) {
            this.stats[i] = new int[3];

            for(int j = 0; j < 3; ++j) {
               this.stats[i][j] = in.readInt();
            }
         }

         store.closeRecordStore();
      } catch (Exception e) {
         System.out.println("error in load prefs");
      }

      return false;
   }
}
