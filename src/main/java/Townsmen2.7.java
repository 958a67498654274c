import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.midlet.MIDlet;

public class Townsmen2 extends MIDlet implements CommandListener {


    public static Random random = new Random();

    public static int cursorX3;
    public static int year;
    public static int cashDisplay;
    public static Cell player;

    public static byte[] saveData;
    private static int alertId;
    static Townsmen2 instance;
    static Class resourceClass;
    private static String statusText;
    static byte[] slotIndex;

    static byte[] flags = new byte[6];
    static boolean advanced = false;

    static byte dialogType = 0;
    static java.util.Vector conditions;

    public static int mapWidth;
    public static int mapHeight;
    public static int cursorX2;
    public static int cursorY2;
    public static int offsetX;
    public static int happiness;
    public static int baseRow;
    public static int baseSize;

    public static Cell[][] cells;

    public static int cursorX;
    public static int cursorY;
    public static int brushX;
    public static int brushY;

    static int autoSaveTimer = 0;

    public static int[] sortOrder = {0, 10, 2, 3, 7, 1, 4, 11, 5, 6};

    public static short eventTimer;
    public static byte eventIndex;
    public static int[][] slots = new int[3][8];
    public static Cell[] cityEntries = new Cell[8];

    public static int selectedIndex;
    static int bonusCount;
    static java.util.Vector activeTasks = new java.util.Vector(1);

    public static void loadFlags(){
        byte[] data = loadFile(2);
        // The copy takes the shorter of the two lengths, so a longer file is cut short and a
        // shorter one leaves the remaining flags as they were.
        if(data.length > 1){
            java.lang.System.arraycopy(data, 0, flags, 0, (flags.length < data.length ? flags.length : data.length));
        }
    }

    public static void saveHighScore(int[] highScore){
        ByteArrayOutputStream byteArrayOutputStream = null;
        DataOutputStream dataOutputStream = null;
        try{
            byteArrayOutputStream = new ByteArrayOutputStream();
            dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            dataOutputStream.writeInt(highScore[0]);
            dataOutputStream.writeInt(highScore[1]);
            int saveCode = saveBytes(byteArrayOutputStream.toByteArray(), 6);
            if(saveCode == 2){
                changeStageWithNames(alertId, getString(39), getString(40));
            } else if(saveCode == 1){
                changeStageWithNames(alertId, getString(39), getString(42));
            }
            
        } catch(Exception exception){} finally{
            try{
                byteArrayOutputStream.close();
                dataOutputStream.close();
            } catch(Exception exception){}
        }
    }

    public static int[] loadHighScore(){
        int[] highScores = new int[2];
        byte[] data = loadFile(6);
        // A one-byte result from loadFile is treated as no stored record, and both values default
        // to 0.
        if(data.length == 1){
            highScores[0] = 0;
            highScores[1] = 0;
            
        } else{
            ByteArrayInputStream input = null;
            DataInputStream dataInputStream = null;
            try{
                input = new ByteArrayInputStream(data);
                dataInputStream = new DataInputStream(input);
                highScores[0] = dataInputStream.readInt();
                highScores[1] = dataInputStream.readInt();
            } catch(Exception exception){} finally{
                try{
                    input.close();
                    dataInputStream.close();
                } catch(Exception exception){}
            }
        }
        return highScores;
    }

    /**
     * An autosave runs every 1000 ticks. Advanced games go to file 4 and the rest go to file 3.
     */
    public void tickAutoSave(){
        autoSaveTimer++;
        if(autoSaveTimer >= 1000){
            autoSaveTimer = 0;
            if(advanced){
                saveGame(4);
            } else{
                saveGame(3);
            }
        }
    }

    public static void saveGame(int saveFileId){
        // Only save file 3 updates the high score. A higher stats[9] wins, and an equal score wins
        // only when the year is earlier. The stored second value is cursorX3 / 100 + 1.
        if(saveFileId == 3){
            int[] highScore = loadHighScore();
            if(player.stats[9] > highScore[0]){
                highScore[0] = player.stats[9];
                highScore[1] = cursorX3 / 100 + 1;
                saveHighScore(highScore);
            } else if(player.stats[9] == highScore[0] && year < highScore[1]){
                highScore[0] = player.stats[9];
                highScore[1] = cursorX3 / 100 + 1;
                saveHighScore(highScore);
            }
        }
        ByteArrayOutputStream byteArrayOutputStream = null;
        DataOutputStream dataOutputStream = null;
        try{
            byteArrayOutputStream = new ByteArrayOutputStream();
            dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            writeHeader(dataOutputStream);
            if(advanced){
                // The dialogType byte goes right after the header, which is where loadGame expects
                // it.
                dataOutputStream.writeByte(dialogType);
            }
            writeMap(dataOutputStream);
            writeTileUnits(dataOutputStream);
            writeEvents(dataOutputStream);
            writeUnitGroups(dataOutputStream);
            int saveCode = saveBytes(byteArrayOutputStream.toByteArray(), saveFileId);
            if(saveCode == 2){
                changeStageWithNames(alertId, getString(39), getString(40));
            } else if(saveCode == 1){
                changeStageWithNames(alertId, getString(39), getString(42));
            }
            
        } catch(Exception exception){} finally{
            try{
                byteArrayOutputStream.close();
                dataOutputStream.close();
            } catch(Exception exception){}
        }
    }

    public static void loadGame(int saveFileId){
        clearEffects();
        conditions = new java.util.Vector();
        byte[] data = loadBytesRaw(saveFileId, true);
        // A one-byte result means no save exists, and the player is shown an alert.
        if(data.length == 1){
            changeStageWithNames(alertId, getString(39), getString(41));
        } else{
            ByteArrayInputStream byteArrayInputStream = null;
            DataInputStream dataInputStream = null;
            try{
                byteArrayInputStream = new ByteArrayInputStream(data);
                dataInputStream = new DataInputStream(byteArrayInputStream);
                readHeader(dataInputStream);
                // These grids must be allocated after readHeader, because that call sets mapWidth
                // and mapHeight.
                boolean[][] hasFirstUnit = new boolean[mapHeight][mapWidth];
                boolean[][] hasSecondUnit = new boolean[mapHeight][mapWidth];
                // This byte is present only in saves written while advanced was set, so advanced
                // must hold the same value at load as it did at save.
                if(advanced){
                    dialogType = dataInputStream.readByte();
                    InputStream resourceStream = resourceClass.getResourceAsStream("/m");
                    DataInputStream resourceDataStream = new DataInputStream(resourceStream);
                    // The resource begins with a table of record lengths. The loop skips the first
                    // dialogType records, and the two single bytes after it are passed over before
                    // the conditions are read.
                    short[] numM1 = readShortArray((InputStream) resourceDataStream);
                    for(int count = 0; count < dialogType; count++){
                        resourceDataStream.skip(numM1[count]);
                    }
                    resourceDataStream.readByte();
                    resourceDataStream.readByte();
                    readConditions(resourceDataStream);
                }
                // The order is fixed by the save layout. The map must come before units and
                // events, because those records refer to cells by column and row and need them to
                // already exist.
                readMap(dataInputStream, hasFirstUnit, hasSecondUnit);
                readTileUnits(dataInputStream, hasFirstUnit, hasSecondUnit);
                readEvents(dataInputStream);
                readUnitGroups(dataInputStream);
                // The view state is reset before the cursor is placed on the player cell that
                // readMap found, which is the cell of type 17.
                cursorX = 0;
                cursorY = 0;
                brushX = 2;
                brushY = 2;
                baseRow = 4;
                baseSize = 10;
                cursorX2 = 0;
                cursorY2 = 0;
                offsetX = 0;
                happiness = 0;
                setCursor(player.col, player.row);
                centerView();
            } catch(Exception exception){} finally{
                try{
                    byteArrayInputStream.close();
                    dataInputStream.close();
                } catch(Exception exception){}
            }
        }
    }

    public static void writeHeader(DataOutputStream dataOutputStream) throws Exception{
        dataOutputStream.writeInt(cursorX3);
        dataOutputStream.writeByte(flags[4]);
        // Width and height are read back as signed bytes, so a map dimension must not exceed 127.
        dataOutputStream.writeByte((byte)mapWidth);
        dataOutputStream.writeByte((byte)mapHeight);
        dataOutputStream.writeInt(cashDisplay);
        dataOutputStream.writeInt(bonusCount);
    }

    public static void readHeader(DataInputStream dataInputStream) throws Exception{
        cursorX3 = dataInputStream.readInt();
        // The year is derived from the stored value. For example, 1234 gives year 12.
        year = cursorX3 / 100;
        flags[4] = dataInputStream.readByte();
        mapWidth = dataInputStream.readByte();
        mapHeight = dataInputStream.readByte();
        cells = null;
        cells = new Cell[mapHeight][mapWidth];
        cashDisplay = dataInputStream.readInt();
        bonusCount = dataInputStream.readInt();
    }

    /**
     * Each group is stored as a one-byte length followed by its units, so a group can hold at most
     * 127 units.
     */
    public static void writeUnitGroups(DataOutputStream dataOutputStream) throws Exception{
        dataOutputStream.writeInt(activeTasks.size());
        if(activeTasks.size() > 0){
            for(int row = 0; row < activeTasks.size(); row++){
                dataOutputStream.writeByte((byte)((Unit[])activeTasks.elementAt(row)).length);
                for(int col = 0; col < ((Unit[])activeTasks.elementAt(row)).length; col++){
                    writeUnit(((Unit[])activeTasks.elementAt(row))[col], dataOutputStream);
                }
            }
        }
    }

    /**
     * The previous groups are replaced, not merged.
     */
    public static void readUnitGroups(DataInputStream dataInputStream) throws Exception{
        activeTasks = new java.util.Vector();
        int groupCount = dataInputStream.readInt();
        if(groupCount > 0){
            for(int i = 0; i < groupCount; i++){
                byte groupSize = dataInputStream.readByte();
                Unit[] group = new Unit[groupSize];
                for(int j = 0; j < groupSize; j++){
                    group[j] = readUnit(dataInputStream, 0, 0, -1);
                }
                activeTasks.addElement(group);
            }
        }
    }

    public static void writeMap(DataOutputStream dataOutputStream) throws Exception{
        for(int row = 0; row < mapHeight; row++){
            for(int col = 0; col < mapWidth; col++){
                Cell cell = cells[row][col];
                // bit 0: effect timer follows, bits 1-2: units present, bits 3+: status
                byte flags = 0;
                if(cell.effectTimer > 0){
                    flags = (byte)(flags | 0x01);
                }
                if((cell.firstUnit != null ? 1 : 0) == 1){
                    flags = (byte)(flags | 0x02);
                }
                if((cell.secondUnit != null ? 1 : 0) == 1){
                    flags = (byte)(flags | 0x04);
                }
                if(cell.status > 0){
                    flags = (byte)(flags | (cell.status << 3));
                }
                dataOutputStream.writeByte(flags);
                // Type takes the low 5 bits (0-31) and variant the top 3 bits (0-7); readMap
                // splits them with the same masks.
                dataOutputStream.writeByte((byte)(cell.type | (cell.variant << 5)));
                if(cell.effectTimer > 0){
                    dataOutputStream.writeShort(cell.effectTimer);
                }
                if(cell.type >= 7){
                    // Level keeps the low 4 bits (0-15) and progress is stored in steps of 20 in
                    // the high nibble, so progress 65 is written as 3 and read back as 60.
                    dataOutputStream.writeByte((byte)(cell.level | ((cell.progress / 20) << 4)));
                    dataOutputStream.writeShort(cell.timer);
                    dataOutputStream.writeShort(cell.timerLimit);
                    dataOutputStream.writeShort(cell.health);
                    // Each case must write exactly the fields that the matching case in readMap
                    // reads, in the same order. Types 8, 11, 12 and 13 add a stock short before
                    // the stat array. Other types of 7 and above write only the shared fields.
                    switch (cell.type){
                        case 16:
                            dataOutputStream.writeShort(cell.stock);
                            dataOutputStream.writeInt(cell.stats[9]);
                            break;
                        case 17:
                            writeStatArray(cell, null, dataOutputStream);
                            dataOutputStream.writeInt(cell.stats[9]);
                            break;
                        case 8:
                        case 11:
                        case 12:
                        case 13:
                            dataOutputStream.writeShort(cell.stock);
                    /* falls through */
                        case 7:
                        case 9:
                        case 10:
                        case 14:
                        case 19:
                            writeStatArray(cell, null, dataOutputStream);
                            break;
                    }
                } else{
                    switch (cell.type){
                        case 4:
                        case 5:
                        case 6:
                        case 1:
                        case 3:
                            dataOutputStream.writeShort(cell.resourceAmount);
                            dataOutputStream.writeShort(cell.resourceTimer);
                            break;
                    }

                }
            }
        }
    }

    public static void readMap(DataInputStream dataInputStream, boolean[][] hasFirstUnit, boolean[][] hasSecondUnit) throws Exception{
        for(int row = 0; row < mapHeight; row++){
            for(int col = 0; col < mapWidth; col++){
                Cell cell = new Cell();
                cell.col = (byte)col;
                cell.row = (byte)row;
                cells[row][col] = cell;
                byte flags = dataInputStream.readByte();
                int hasHeader = ((flags >> 0) & 0x01) == 1 ? 1 : 0;
                if(hasFirstUnit != null){
                    hasFirstUnit[row][col] = ((flags >> 1) & 0x01) == 1;
                }
                if(hasSecondUnit != null){
                    hasSecondUnit[row][col] = ((flags >> 2) & 0x01) == 1;
                }
                cell.status = (byte)((flags >> 3) & 0x1F);
                byte projectileType = dataInputStream.readByte();
                cell.type = (byte)(projectileType & 0x1F);
                cell.variant = (byte)((projectileType >> 5) & 0x07);
                if(hasHeader != 0){
                    cell.effectTimer = dataInputStream.readShort();
                    if(cell.type >= 7){
                        if(cell.status == 0){
                            Townsmen2.spawnEffectGroup(cell.effectTimer, 8, cell.col, cell.row, 0, -11, 22, 18, 0, 6, 0, 2);
                        } else if(cell.status == 1){
                            Townsmen2.spawnEffectGroup(cell.effectTimer, 8, cell.col, cell.row, 0, -11, 22, 18, 0, 8, 0, 2);
                        } else{
                            Townsmen2.spawnEffectGroup(cell.effectTimer, 8, cell.col, cell.row, 0, -11, 22, 18, 0, 6, 0, 2);
                        }
                    } else{
                        Townsmen2.spawnEffectGroup(cell.effectTimer, 4, cell.col, cell.row, 0, -11, 22, 18, 0, 10, 0, 2);
                    }
                }
                if(cell.type >= 7){
                    byte bField = dataInputStream.readByte();
                    cell.level = (byte)(bField & 0x0F);
                    cell.progress = (byte)(((bField >> 4) & 0x0F) * 20);
                    cell.timer = dataInputStream.readShort();
                    cell.timerLimit = dataInputStream.readShort();
                    cell.health = dataInputStream.readShort();
                    // This mirrors the switch in writeMap field for field; any mismatch shifts
                    // every later byte in the save.
                    switch (cell.type){
                        case 16:
                            cell.stock = dataInputStream.readShort();
                            cell.stats[9] = dataInputStream.readInt();
                            break;
                        case 17:
                            readStatArray(cell, null, dataInputStream);
                            cell.stats[9] = dataInputStream.readInt();
                            break;
                        case 8:
                        case 11:
                        case 12:
                        case 13:
                            cell.stock = dataInputStream.readShort();
                    /* falls through */
                        case 7:
                        case 9:
                        case 10:
                        case 14:
                        case 19:
                            readStatArray(cell, null, dataInputStream);
                            break;
                    }
                } else{
                    switch (cell.type){
                        case 4:
                        case 5:
                        case 6:
                        case 1:
                        case 3:
                            cell.resourceAmount = dataInputStream.readShort();
                            cell.resourceTimer = dataInputStream.readShort();
                            break;
                    }
                }
                // The last cell of type 17 in row-major order becomes the player.
                if(cells[row][col].type == 17){
                    player = cells[row][col];
                    setCursor(player.col, player.row);
                }
            }
        }

    }

    public static void writeTileUnits(DataOutputStream dataOutputStream) throws Exception{
        for(int row = 0; row < mapHeight; row++){
            for(int col = 0; col < mapWidth; col++){
                if(cells[row][col].firstUnit != null){
                    writeUnit(cells[row][col].firstUnit, dataOutputStream);
                }
                if(cells[row][col].secondUnit != null){
                    writeUnit(cells[row][col].secondUnit, dataOutputStream);
                }
            }
        }
    }

    /**
     * The units are stored in the same row-major order as writeTileUnits, and each is present only
     * if readMap saw its bit.
     */
    public static void readTileUnits(DataInputStream dataInputStream, boolean[][] hasFirstUnit, boolean[][] hasSecondUnit) throws Exception{
        for(int row = 0; row < mapHeight; row++){
            for(int col = 0; col < mapWidth; col++){
                initCellEffects(cells[row][col]);
                if(hasFirstUnit[row][col]){
                    cells[row][col].firstUnit = readUnit(dataInputStream, col, row, 0);
                }
                if(hasSecondUnit[row][col]){
                    cells[row][col].secondUnit = readUnit(dataInputStream, col, row, 1);
                }
            }
        }
    }

    public static void writeStatArray(Cell cell, Unit unit, DataOutputStream dataOutputStream) throws Exception{
        int[] stats;
        if(unit != null){
            stats = unit.stats;
        } else{
            stats = cell.stats;
        }
        // Bits 0-7 mark which of stats 0-7 are positive, and a second byte flags stat 8. After
        // these come one byte per positive stat. Stat 9 is not stored here. For example, stats[1]
        // = 5 and stats[8] = 3 give 0x02, 1, 5, 3.
        byte flagByte = 0;
        for(int bit = 0; bit < 8; bit++){
            if(stats[bit] > 0){
                flagByte = (byte)(flagByte | (1 << bit));
            }
        }
        dataOutputStream.writeByte(flagByte);
        int flag = 0;
        if(stats[8] > 0){
            flag = 1;
        }
        dataOutputStream.writeByte(flag);
        for(int row = 0; row < 9; row++){
            if(stats[row] > 0){
                dataOutputStream.writeByte((byte)stats[row]);
            }
        }
    }

    public static void readStatArray(Cell cell, Unit unit, DataInputStream dataInputStream) throws Exception{
        // The reader always allocates a fresh array, so stats that were zero or negative when
        // saved come back as 0, and stats[9] starts at 0 until the caller reads it.
        int[] stats = new int[10];
        boolean[] hasStat = new boolean[10];
        byte flagByte = dataInputStream.readByte();
        for(int bit = 0; bit < 8; bit++){
            if(((flagByte >> bit & 0x01) == 1 ? 1 : 0) != 0){
                hasStat[bit] = true;
            } else{
                hasStat[bit] = false;
            }
        }
        if(((dataInputStream.readByte() >> 0 & 0x01) == 1 ? 1 : 0) != 0){
            hasStat[8] = true;
        } else{
            hasStat[8] = false;
        }
        for(int row = 0; row < 9; row++){
            if(hasStat[row]){
                stats[row] = dataInputStream.readByte();
            }
        }
        if(unit != null){
            unit.stats = stats;
        } else{
            cell.stats = stats;
        }
    }

    public static void writeUnit(Unit unit, DataOutputStream dataOutputStream) throws Exception{
        // A unit in one of these two kind/state pairs is stored as the single marker byte 1.
        // readUnit then reuses the unit already on the cell, chosen by hitIndex, and reads no
        // fields.
        if((unit.kind == 0 && unit.state == 1) || (unit.kind == 1 && unit.state == 3)){
            dataOutputStream.writeByte(1);
            return;
        }
        dataOutputStream.writeByte(0);
        dataOutputStream.writeByte(unit.target == null ? 0 : 1);

        dataOutputStream.writeByte(unit.kind);
        dataOutputStream.writeByte(unit.state);

        dataOutputStream.writeByte(unit.home.col);
        dataOutputStream.writeByte(unit.home.row);
        if(unit.target != null){
            dataOutputStream.writeByte(unit.target.col);
            dataOutputStream.writeByte(unit.target.row);
        }
        dataOutputStream.writeByte(unit.posX);
        dataOutputStream.writeByte(unit.posY);

        dataOutputStream.writeByte(unit.moveX);
        dataOutputStream.writeByte(unit.moveY);
        dataOutputStream.writeByte(unit.destX);
        dataOutputStream.writeByte(unit.destY);

        // The low nibble holds direction (0-15) and the high nibble holds taskIndex + 1, so a
        // taskIndex of -1 is stored as 0. For example, direction 5 with taskIndex 2 is written as
        // 0x35.
        dataOutputStream.writeByte((byte)(unit.direction | ((unit.taskIndex + 1) << 4)));

        dataOutputStream.writeByte(unit.frame);

        dataOutputStream.writeShort(unit.timer);

        dataOutputStream.writeByte(unit.workCount);
        // The low nibble holds cargoType and bit 4 holds busy. cargoAmount is written as one
        // signed byte, so only values from -128 to 127 come back unchanged.
        dataOutputStream.writeByte((byte)(unit.cargoType | ((unit.busy ? 1 : 0) << 4)));
        dataOutputStream.writeByte((byte)unit.cargoAmount);
        writeStatArray(null, unit, dataOutputStream);
    }

    public static Unit readUnit(DataInputStream dataInputStream, int col, int row, int hitIndex) throws Exception{
        Unit unit = null;
        // Marker 0 means a full record follows. Its third byte is the kind written by writeUnit.
        // Kind 0 or 1 reuses the cell's existing unit and any other kind builds a new Unit.
        if(dataInputStream.readByte() == 0){
            boolean hasTarget = dataInputStream.readByte() == 1 ? true : false;
            byte sideValue = dataInputStream.readByte();
            if(sideValue == 0){
                unit = cells[row][col].firstUnit;
            } else if(sideValue == 1){
                unit = cells[row][col].secondUnit;
            } else{
                unit = new Unit(instance, sideValue);
            }
            unit.state = dataInputStream.readByte();
            byte tileCol = dataInputStream.readByte();
            byte tileRow = dataInputStream.readByte();
            unit.home = cells[tileRow][tileCol];
            if(hasTarget){
                byte targetCol = dataInputStream.readByte();
                byte targetRow = dataInputStream.readByte();
                unit.target = cells[targetRow][targetCol];
            }
            unit.setPosition(dataInputStream.readByte(), dataInputStream.readByte());

            unit.moveX = dataInputStream.readByte();
            unit.moveY = dataInputStream.readByte();
            unit.destX = dataInputStream.readByte();
            unit.destY = dataInputStream.readByte();

            byte data1C = dataInputStream.readByte();
            unit.direction = (byte)(data1C & 0x0F);
            unit.taskIndex = (byte)(((data1C >> 4) & 0x0F) - 1);

            unit.frame = dataInputStream.readByte();

            unit.timer = dataInputStream.readShort();

            unit.workCount = dataInputStream.readByte();
            byte data1B = dataInputStream.readByte();
            unit.cargoType = (byte)(data1B & 0x0F);
            unit.busy = ((data1B >> 4) & 0x0F) == 1;
            unit.cargoAmount = (short)dataInputStream.readByte();

            readStatArray(null, unit, dataInputStream);
        } else{
            if(hitIndex == 0){
                unit = cells[row][col].firstUnit;
            } else if(hitIndex == 1){
                unit = cells[row][col].secondUnit;
            }
        }

        // Kind 0 in state 3 takes its sprite from its home's type, and kinds other than 0 or 1
        // always get sprite 30.
        if(unit.kind == 0 || unit.kind == 1){
            if(unit.kind == 0 && unit.state == 3){
                if(unit.home.type == 14){
                    unit.sprite = 33;
                } else{
                    unit.sprite = 31;
                }
            }
        } else{
            unit.sprite = 30;
        }
        return unit;
    }

    public static void writeEvents(DataOutputStream dataOutputStream) throws Exception{
        dataOutputStream.writeShort(eventTimer);
        dataOutputStream.writeByte(eventIndex);
        dataOutputStream.writeByte(3);
        // The reader trusts this stored slot count. Only slots with a positive value in field 1
        // carry the remaining fields, and those fields are narrowed to byte or short.
        for(int row = 0; row < 3; row++){
            dataOutputStream.writeShort((short)slots[row][1]);
            if(slots[row][1] > 0){
                dataOutputStream.writeByte((byte)slots[row][0]);
                dataOutputStream.writeShort((short)slots[row][2]);
                dataOutputStream.writeByte((byte)slots[row][3]);
                dataOutputStream.writeInt(slots[row][4]);
                dataOutputStream.writeByte((byte)slots[row][5]);
                dataOutputStream.writeByte((byte)slots[row][6]);
                dataOutputStream.writeShort((short)slots[row][7]);
                if(cityEntries[row] != null){
                    dataOutputStream.writeByte(cityEntries[row].col);
                    dataOutputStream.writeByte(cityEntries[row].row);
                } else{
                    // The pair 127,127 marks an empty city entry, and readEvents turns it back
                    // into null.
                    dataOutputStream.writeByte(127);
                    dataOutputStream.writeByte(127);
                }
            }
        }
    }

    public static void readEvents(DataInputStream dataInputStream) throws Exception{
        eventTimer = dataInputStream.readShort();
        eventIndex = dataInputStream.readByte();
        byte slotCount = dataInputStream.readByte();
        // A slot read with a field 1 of zero or less keeps the other values it already held in
        // memory.
        for(int slotIndex = 0; slotIndex < slotCount; slotIndex++){
            slots[slotIndex][1] = dataInputStream.readShort();
            if(slots[slotIndex][1] > 0){
                slots[slotIndex][0] = dataInputStream.readByte();
                slots[slotIndex][2] = dataInputStream.readShort();
                slots[slotIndex][3] = dataInputStream.readByte();
                slots[slotIndex][4] = dataInputStream.readInt();
                slots[slotIndex][5] = dataInputStream.readByte();
                slots[slotIndex][6] = dataInputStream.readByte();
                slots[slotIndex][7] = dataInputStream.readShort();
                byte cellCol = dataInputStream.readByte();
                byte cellRow = dataInputStream.readByte();
                if(cellCol == 127 && cellRow == 127){
                    cityEntries[slotIndex] = null;
                } else{
                    cityEntries[slotIndex] = cells[cellRow][cellCol];
                }
            }
        }
    }

    /**
     * Both ends are inclusive and swapped if given in reverse. For example, (3,1) returns a value
     * from 1 to 3.
     */
    public static int randomInRange(int min, int max){
        if(max < min){
            int temp = min;
            min = max;
            max = temp;
        }
        int range = Math.abs((max - min) + 1);
        if(range == 0){
            return 0;
        }
        return min + (Math.abs(random.nextInt()) % range);
    }

    /**
     * Odd rows are shifted half a tile, and every step changes the row by one. A purely horizontal
     * move therefore zigzags. From (0,0) to (1,0), the first step goes down to (0,1) and the
     * second goes up-right to (1,0), which gives 2 steps.
     */
    public static int lineSteps(int startX, int startY, int endX, int endY){
        int deltaY = endY - startY;
        int deltaX = endX - startX;
        int steps = 0;
        // walks the staggered grid one tile at a time until the end tile is reached
        while((deltaX != 0) || (deltaY != 0)){
            int direction;
            if(deltaX >= 0){
                direction = 1;
            } else{
                direction = 0;
            }
            if(deltaX == 0 && (startY & 1) > 0){
                direction = 0;
            }
            int movement;
            if(deltaY < 0){
                movement = 2;
            } else if(deltaY == 0){
                // With no vertical distance left, the walk steps down from row 0 and up from any
                // other row, and the next step brings it back.
                if(startY == 0){
                    movement = 3;
                } else{
                    movement = 2;
                }
            } else{
                movement = 3;
            }
            if(movement == 2){
                if(direction == 0){
                    if((startY & 1) == 0){
                        startX--;
                    }
                    startY--;
                } else{
                    if((startY & 1) > 0){
                        startX++;
                    }
                    startY--;
                }
            } else if(movement == 3){
                if(direction == 0){
                    if((startY & 1) == 0){
                        startX--;
                    }
                    startY++;
                } else{
                    if((startY & 1) > 0){
                        startX++;
                    }
                    startY++;
                }
            }
            steps++;
            deltaY = endY - startY;
            deltaX = endX - startX;
        }
        return steps;
    }

    /**
     * Types 15 to 18 have fixed slots. Other types are looked up through slotIndex and then
     * sortOrder, and -1 means the type has no slot. slotIndex must have an entry for every type
     * passed in.
     */
    public static int getTileSlot(Cell cell){
        switch (cell.type){
            case 15:
                return 6;
            case 16:
                return 8;
            case 17:
                return 9;
            case 18:
                return 5;
            default:
                int tileIndex = slotIndex[cell.type];
                if(tileIndex != -1){
                    return sortOrder[tileIndex];
                }
        }
        return -1;
    }


}
