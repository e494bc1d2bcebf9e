/**
 * Receives MoveQueue's move callbacks for hit entries and reports the state whose change clears
 * MoveQueue's regions.
 */
interface MoveSink {
    void startMove(int category, int entryIdx, int variant, int x, int y);
    void stopMove(int category, int entryIdx);
    void finishMove(int category, int entryIdx, int variant, int x, int y);
    void redoMove(int category, int entryIdx, int variant, int x, int y);
    void pauseMove(int category);
    int currentState();
}
