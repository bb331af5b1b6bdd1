public final class Ship {
    // --- Fields ---
    public int length;
    public int row;
    public int col;
    public int orientation;
    public int hitsLeft;

    /**
     * rand1 is not stored. hitsLeft starts equal to length.
     */
    public Ship(int length, int rand1, int rand2, int row, int col) {
        this.length = length;
        this.orientation = rand2;
        this.row = row;
        this.col = col;
        this.hitsLeft = length;
    }
}
