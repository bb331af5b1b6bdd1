/**
 * Grid square. It starts with state 0 and unshot.
 */
public final class Cell {
    public int row;
    public int col;
    public int state;
    public boolean shot;

    public Cell(int r, int c) {
        this.row = r;
        this.col = c;
        this.state = 0;
        this.shot = false;
    }
}
