import javax.microedition.lcdui.Graphics;

/**
 * Everything that walks on the map: a building's worker (kind 0), its carrier to the town hall
 * (kind 1) and the members of an expedition (kinds 11..15 lead, 16 follow).
 *
 * A unit always stands in the units vector of the cell at posX, posY; moveX, moveY is its pixel
 * offset from that cell while it steps over from the previous one, and destX, destY is the cell it
 * walks to.
 *
 * States. Worker: 1 idle at home, 2 walking to its land, 3 working there, 4 bringing the harvest
 * home. Carrier: 3 idle at home, 4 carrying goods to the town hall, 5 bringing inputs home.
 * Expedition: 0 new, 1 waiting timer ticks, 2 walking out, 4 walking home, 6 home, waiting for the
 * leader.
 */
public class Unit {
    /** Ticks a worker works on its land, ticks between two runs, goods a carrier takes at once. */
    static final int WORK_TICKS = 30, REST_TICKS = 10, LOAD = 5;

    byte kind;
    byte state;
    Cell home;
    Cell target;
    byte posX, posY, moveX, moveY, destX, destY;
    byte direction;
    byte taskIndex = -1;
    byte frame;
    short timer;
    byte workCount;
    byte cargoType;
    boolean busy;
    short cargoAmount;
    /** Goods the unit carries besides its cargo: a carrier's inputs, a leader's loot. */
    int[] stats = new int[10];
    int sprite = -1;
    int offset;
    short mode;
    byte size;
    byte variant;
    byte fadeTimer;
    private Cell standing;
    private int lastTick = -1;

    Unit(Townsmen2 game, int kind, Cell home, Cell target) {
        this(game, kind);
        this.home = home;
        this.target = target;
        if (kind == 0) {
            state = 1;
        } else if (kind == 1) {
            state = 3;
        }
        setPosition(home.col, home.row);
        destX = home.col;
        destY = home.row;
    }

    Unit(Townsmen2 game, int kind) {
        this.kind = (byte) kind;
        if (kind >= 2) {
            sprite = 30;
        }
    }

    private boolean isLeader() {
        return kind >= 11 && kind <= 15;
    }

    /**
     * Lets one job start: a worker that has rested picks the nearest land that yields its
     * building's output and sets out.
     */
    boolean isReady() {
        if (state != 1) {
            return false;
        }
        if (timer > 0) {
            timer--;
            return false;
        }
        int output = Townsmen2.productionRates[home.type - 7][home.level][10];
        for (int land = 1; land < 7; land++) {
            if (Townsmen2.typeResource[land] == output) {
                Cell site = Townsmen2.pickBestCell(home.col, home.row, land, true);
                if (site != null) {
                    target = site;
                    busy = true;
                    walkTo(site, 2);
                    return true;
                }
            }
        }
        timer = REST_TICKS;
        return false;
    }

    void update() {
        if (lastTick == Townsmen2.tickCount) {
            return;
        }
        lastTick = Townsmen2.tickCount;
        if (fadeTimer > 0) {
            if (--fadeTimer == 0) {
                remove(true);
            }
            return;
        }
        if (kind == 0) {
            updateWorker();
        } else if (kind == 1) {
            updateCarrier();
        } else {
            updateMember();
        }
    }

    private void updateWorker() {
        switch (state) {
            case 2:
                if (walk()) {
                    state = 3;
                    timer = WORK_TICKS;
                    sprite = home.type == 14 ? 33 : 31;
                }
                break;
            case 3:
                frame = (byte) (timer / 5 % 2);
                if (--timer <= 0) {
                    int output = Townsmen2.productionRates[home.type - 7][home.level][10];
                    int amount = Townsmen2.productionRates[home.type - 7][home.level][11] * home.workers / 20;
                    if (target.amount != -1) {
                        amount = Math.min(amount, target.amount);
                        target.amount -= amount;
                    }
                    cargoType = (byte) output;
                    cargoAmount = (short) amount;
                    workCount++;
                    walkTo(home, 4);
                }
                break;
            case 4:
                if (walk()) {
                    store(home, cargoType, cargoAmount);
                    cargoAmount = 0;
                    idle();
                }
                break;
        }
    }

    private void updateCarrier() {
        switch (state) {
            case 3:
                if (timer > 0) {
                    timer--;
                    return;
                }
                timer = REST_TICKS;
                int output = Townsmen2.productionRates[home.type - 7][home.level][10];
                cargoType = (byte) output;
                cargoAmount = (short) Math.min(home.resources[output], LOAD);
                home.resources[output] -= cargoAmount;
                if (cargoAmount > 0 || !inputs(false)) {
                    walkTo(target, 4);
                }
                break;
            case 4:
                if (walk()) {
                    int room = Townsmen2.caps[10][cargoType][target.level] - target.resources[cargoType];
                    if (cargoAmount > room) {
                        Townsmen2.noticeOverflow(cargoType, cargoAmount - Math.max(room, 0));
                    }
                    store(target, cargoType, cargoAmount);
                    cargoAmount = 0;
                    inputs(true);
                    walkTo(home, 5);
                }
                break;
            case 5:
                if (walk()) {
                    for (int r = 0; r < 10; r++) {
                        store(home, r, stats[r]);
                        stats[r] = 0;
                    }
                    state = 3;
                    sprite = -1;
                }
                break;
        }
    }

    /**
     * Checks, or with take set loads from the town hall, the inputs that the home building still
     * needs for two runs. Returns true when nothing is missing.
     */
    private boolean inputs(boolean take) {
        boolean stocked = true;
        for (int r = 0; r < 10; r++) {
            int need = Townsmen2.productionRates[home.type - 7][home.level][r] * home.workers / 20 * 2 - home.resources[r];
            if (need > 0) {
                stocked = false;
                if (take) {
                    stats[r] = Math.min(Math.min(need, LOAD), target.resources[r]);
                    target.resources[r] -= stats[r];
                }
            }
        }
        return stocked;
    }

    private void updateMember() {
        switch (state) {
            case 0:
                timer = (short) offset;
                destX = target.col;
                destY = target.row;
                state = 1;
                break;
            case 1:
                if (--timer <= 0) {
                    state = (byte) (destX == home.col && destY == home.row ? 4 : 2);
                }
                break;
            case 2:
                if (walk()) {
                    state = 1;
                    timer = Short.MAX_VALUE;
                    if (isLeader()) {
                        stats = Townsmen2.rollLoot(kind);
                        Townsmen2.setGroupLayout(Townsmen2.unitGroups, home, -1, 2);
                    }
                }
                break;
            case 4:
                if (walk()) {
                    state = 6;
                    if (isLeader()) {
                        Townsmen2.expeditionLoot = stats;
                        stats = new int[10];
                        Townsmen2.runAction(137);
                        Townsmen2.removeGroup(Townsmen2.unitGroups, home);
                    }
                }
                break;
        }
    }

    /** Turns a group member towards home (mode 2, 5) or out again, after waiting offset ticks. */
    void refresh() {
        state = 1;
        timer = (short) offset;
        if (mode == 2 || mode == 5) {
            destX = home.col;
            destY = home.row;
        } else {
            destX = target.col;
            destY = target.row;
        }
    }

    private static void store(Cell cell, int resource, int amount) {
        if (amount > 0) {
            int cap = Townsmen2.caps[cell.type - 7][resource][cell.level];
            cell.resources[resource] = Math.max(cell.resources[resource], Math.min(cell.resources[resource] + amount, cap));
        }
    }

    private void walkTo(Cell cell, int walkingState) {
        destX = cell.col;
        destY = cell.row;
        state = (byte) walkingState;
    }

    private void idle() {
        state = kind == 0 ? (byte) 1 : (byte) 3;
        busy = false;
        target = kind == 0 ? null : target;
        timer = REST_TICKS;
        sprite = -1;
        moveX = 0;
        moveY = 0;
    }

    /**
     * One tick of walking: first the pixel offset closes in on the cell, then the unit steps to
     * the neighbouring cell that is fewest steps from its destination. True on arrival.
     */
    private boolean walk() {
        sprite = 30;
        frame = (byte) ((frame + 1) % 2);
        if (moveX != 0 || moveY != 0) {
            moveX = (byte) (moveX - Math.max(-4, Math.min(4, moveX)));
            moveY = (byte) (moveY - Math.max(-2, Math.min(2, moveY)));
            return false;
        }
        if (posX == destX && posY == destY) {
            return true;
        }
        int bestX = posX, bestY = posY;
        int best = Townsmen2.lineSteps(posX, posY, destX, destY);
        for (int d = 0; d < 4; d++) {
            int y = posY + (d < 2 ? -1 : 1);
            int x = posX + (d % 2) - ((posY & 1) == 0 ? 1 : 0);
            if (x >= 0 && y >= 0 && x < Townsmen2.mapWidth && y < Townsmen2.mapHeight) {
                int steps = Townsmen2.lineSteps(x, y, destX, destY);
                if (steps < best) {
                    best = steps;
                    bestX = x;
                    bestY = y;
                    direction = (byte) d;
                }
            }
        }
        int fromX = Townsmen2.colToPixelX(posX, posY);
        int fromY = Townsmen2.rowToPixelY(posY);
        setPosition(bestX, bestY);
        moveX = (byte) (fromX - Townsmen2.colToPixelX(bestX, bestY));
        moveY = (byte) (fromY - Townsmen2.rowToPixelY(bestY));
        return false;
    }

    void draw(Graphics g) {
        if (sprite < 0 || fadeTimer % 2 == 1) {
            return;
        }
        Townsmen2.spriteFrames[sprite] = frame;
        Townsmen2.spriteX[sprite] = (short) (Townsmen2.colToPixelX(posX, posY) + 17 + moveX);
        Townsmen2.spriteY[sprite] = (short) (Townsmen2.rowToPixelY(posY) + 12 + moveY);
        Townsmen2.drawSprite(g, sprite);
    }

    /** Moves the unit into the units vector of the cell at x, y. */
    void setPosition(int x, int y) {
        if (standing != null) {
            standing.units.removeElement(this);
        }
        posX = (byte) x;
        posY = (byte) y;
        standing = Townsmen2.cells[y][x];
        standing.units.addElement(this);
    }

    /** The land the worker stood on has changed: it goes back home, idle. */
    void returnHome() {
        cargoAmount = 0;
        setPosition(home.col, home.row);
        idle();
    }

    /** Takes the unit off the map for good. */
    void remove(boolean drop) {
        if (standing != null) {
            standing.units.removeElement(this);
            standing = null;
        }
    }
}
