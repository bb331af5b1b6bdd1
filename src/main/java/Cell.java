/**
 * Board square data: row, column, shot state starting at 0, visited flag and ship details.
 */
public final class Cell {
    public int row;
    public int col;
    public int shotState;
    public boolean visited;
    public int shipLength;
    public int shipIndex;

    public Cell(int r, int c) {
        this.row = r;
        this.col = c;
        this.shotState = 0;
        this.visited = false;
    }
}
