import javax.microedition.lcdui.Graphics;

public class Unit {
    byte kind, state, posX, posY, moveX, moveY, destX, destY, direction, taskIndex, frame, workCount, cargoType, sprite, size, variant, fadeTimer;
    short timer, cargoAmount, mode;
    int offset;
    boolean busy;
    int[] stats = new int[10];
    Cell home, target;
    Townsmen2 game;
    Unit(Townsmen2 game, int kind, Cell home, Cell target) {}
    Unit(Townsmen2 game, int kind) {}
    void update() {}
    void draw(Graphics g) {}
    boolean isReady() { return false; }
    void refresh() {}
    void setPosition(int x, int y) {}
    void remove() {}
    void remove(boolean drop) {}
}
