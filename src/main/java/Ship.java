public final class Ship {
    public int length;
    public int row;
    public int col;
    public int orientation;
    public int hitsLeft;

    /**
     * index is not stored. hitsLeft starts equal to length.
     */
    public Ship(int length, int index, int orientation, int row, int col) {
        this.length = length;
        this.orientation = orientation;
        this.row = row;
        this.col = col;
        this.hitsLeft = length;
    }
}
