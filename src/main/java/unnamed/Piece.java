/*
 * Models one player's piece on the board: where it is, which animation it shows, and how it slides
 * back to its hangar when it is captured or finishes. Board positions come from 1-based cell
 * numbers looked up in LookupTables. The byte state drives update(): 0 and 4 show the home frames,
 * 1 and 2 pick other frame blocks, 3 and 4 glide back via moveToward, and 5 holds a face overlay
 * until the scene's hold timer ends. showFace enters state 5 and saves the earlier state, and
 * update restores it. The piece also writes shared scene counters (planesLost, piecesFinished,
 * shownFace) and triggers achievement messages.
 */
package unnamed;

import com.X;

public class Piece {
    /**
     * Per-frame displacement used by moveToward. It is computed lazily only while zero and is
     * reset to 0 once a move completes, so the next move recomputes it.
     */
    public int stepX = 0;
    public int stepY = 0;
    public final byte player;
    public final byte offset;
    public byte state;
    public byte prevState;
    public boolean active;
    public int posX;
    public int posY;
    public byte cellIndex;
    public byte facing;

    /**
     * -1 means no face overlay is shown. showFace sets it, and update clears it when state 5 ends.
     */
    public byte faceIndex = -1;
    int stuckCount;
    public boolean sentHome;
    public boolean takingOff;
    public boolean hasStar;
    public boolean bouncing;
    public byte side;
    public byte difficulty;
    public int homeX;
    public int homeY;
    public int animation;
    public boolean finishedMove;
    public boolean inHomeLane;
    /**
     * -1 means not captured. update only tests for 0, and resets it to -1 after handling
     * achievements in state 3.
     */
    public byte capturedBy = -1;
    public byte nextCell;

    public Piece(byte player, byte offset, byte difficulty) {
        this.player = player;
        this.offset = offset;
        this.difficulty = difficulty;
        resetPosition();
    }

    /**
     * Player ids 0 to 3 map to the same side value; any other id leaves side unchanged. setCell
     * must run before homeX/homeY are copied, because the home point is whatever hangar cell
     * position it writes.
     */
    public void resetPosition() {
        switch (player) {
            case 0:
                side = 0;
                break;
            case 1:
                side = 1;
                break;
            case 2:
                side = 2;
                break;
            case 3:
                side = 3;
                break;
        }
        setState((byte) 0);
        // The hangar cell is the player's base hangar number plus this piece's offset, so each of
        // a player's pieces gets its own slot.
        setCell((byte) (LookupTables.hangarCells[player] + offset));
        homeY = posY;
        homeX = posX;
    }

    public byte getCellIndex() {
        return cellIndex;
    }

    public void setCell(byte cell) {
        // Cells are 1-based and pathCoords holds x,y pairs. For example, cell 5 gives cellIndex 4
        // and reads pathCoords[8] and pathCoords[9].
        cellIndex = (byte) (cell - 1);
        posX = LookupTables.pathCoords[cellIndex * 2];
        posY = LookupTables.pathCoords[cellIndex * 2 + 1];
        facing = AchievementTable.getTileFacing(cell);
    }

    /**
     * Only one face can be shown scene-wide at a time: any shownFace other than -1 blocks a new
     * one. Nothing happens without a faceSprite.
     */
    public void showFace(byte face) {
        if (X.game.gameScene.shownFace != -1) {
            return;
        }
        if (X.game.gameScene.faceSprite != null) {
            faceIndex = face;
            X.game.gameScene.shownFace = faceIndex;
            X.game.gameScene.faceShowing = true;
            if (FlightChessScene.currentRow == 0) {
                if (faceIndex == 3) {
                    X.game.gameScene.showTutorial((byte) 8);
                } else if (faceIndex == 2 && state != 4 && state != 0) {
                    X.game.gameScene.showTutorial((byte) 9);
                }
            }
            X.game.gameScene.faceSprite.setAnimation(faceIndex);
            setState((byte) 5);
        }
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    /**
     * Every call made while the piece is in state 3 and active counts as a lost plane. This
     * includes the setState(0) that resetPosition makes at the end of the return-home glide.
     * prevState is saved only when entering state 5, so update can restore it.
     */
    public void setState(byte newState) {
        if (state == 3 && active) {
            X.game.gameScene.planesLost++;
        }
        if (newState == 5) {
            prevState = state;
        }
        state = newState;
    }

    public boolean hasFinishedMove() {
        return finishedMove;
    }

    public void update() {
        // A negative facing would index frames below the state's block, so it is clamped to 0. For
        // example, state 2 with facing 2 shows animation 7.
        if (facing < 0) facing = 0;

        switch (state) {
            case 0: // HOME
                animation = 1 + facing;
                break;
            case 1:
                animation = 9 + facing;
                break;
            case 2:
                animation = 5 + facing;
                break;
            case 3:
                animation = 0;
                sentHome = true;
                // Called once per frame; it returns true only on arrival, and resetPosition then
                // returns the piece to its hangar and to state 0.
                if (moveToward(posX, posY, homeX, homeY, false)) {
                    resetPosition();
                    if (FlightChessScene.currentRow == 0 && !isActive() && capturedBy == 0) {
                        if (X.game.achievements.advance((byte) 1, (byte) 0)) {
                            X.game.gameScene.messageList.addElement("1");
                            X.game.gameScene.setSceneState(10);
                        }
                        if (X.game.achievements.advance((byte) 6, (byte) 0)) {
                            X.game.gameScene.messageList.addElement("6");
                            X.game.gameScene.setSceneState(10);
                        }
                        capturedBy = -1;
                    }
                }
                break;
            case 4: // FINISHED
                animation = 1 + facing;
                if (moveToward(posX, posY, homeX, homeY, false)) {
                    finishedMove = true;
                    // Each row has four pieces, so the fourth arrival switches the scene to state
                    // 7 before row 0 checks its achievements.
                    X.game.gameScene.piecesFinished[FlightChessScene.currentRow]++;
                    resetPosition();
                    if (X.game.gameScene.piecesFinished[FlightChessScene.currentRow] == 4) {
                        X.game.gameScene.setSceneState(7);
                        if (FlightChessScene.currentRow == 0) {
                            if (X.game.achievements.advance((byte) 0, (byte) 0)) {
                                X.game.gameScene.messageList.addElement("0");
                                X.game.gameScene.setSceneState(10);
                            }
                            if (FlightChessScene.roundsRemaining == 1 && X.game.achievements.advance((byte) 4, (byte) 0)) {
                                X.game.gameScene.messageList.addElement("4");
                                X.game.gameScene.setSceneState(10);
                            }
                            if (X.game.gameScene.planesLost == 0 && X.game.achievements.advance((byte) 2, X.game.gameScene.difficulty)) {
                                X.game.gameScene.messageList.addElement("2");
                                X.game.gameScene.setSceneState(10);
                            }
                            if (X.game.gameScene.planesLost == 0 && X.game.gameScene.piecesFinished[1] == 0 && X.game.gameScene.piecesFinished[2] == 0 && X.game.gameScene.piecesFinished[3] == 0) {
                                if (X.game.achievements.advance((byte) 5, X.game.gameScene.difficulty)) {
                                    X.game.gameScene.messageList.addElement("5");
                                    X.game.gameScene.setSceneState(10);
                                }
                            }
                        }
                    }
                }
                break;
            case 5: // ROLLING
                // When the hold timer expires, the state saved by showFace is restored and the
                // shared face flags are cleared.
                if (X.game.gameScene.checkHoldTimer(true)) {
                    setState(prevState);
                    faceIndex = -1;
                    X.game.gameScene.faceShowing = false;
                    X.game.gameScene.shownFace = -1;
                }
                break;
        }
    }

    /**
     * fromX/fromY only matter when a step is being computed: the distance over 3 (instant) or over
     * 8, with a snap tolerance of 2 or 7. For example, moving x from 100 to 0 takes steps of 12:
     * 88, 76, …, 16, then 4, which snaps to 0. A distance under the divisor gives a step of 0 but
     * is still within the tolerance, so it snaps at once.
     */
    public boolean moveToward(int fromX, int fromY, int targetX, int targetY, boolean instant) {
        int step;
        if (instant) {
            if (stepX == 0) {
                stepX = (fromX - targetX) / 3;
                stuckCount = 0;
            }
            if (stepY == 0) {
                stepY = (fromY - targetY) / 3;
            }
            step = 2;
        } else {
            if (stepX == 0) {
                stepX = (fromX - targetX) / 8;
                stuckCount = 0;
            }
            if (stepY == 0) {
                stepY = (fromY - targetY) / 8;
            }
            step = 7;
        }

        if (posX != targetX) {
            posX -= stepX;
        }
        if (Math.abs(posX - targetX) <= step) {
            posX = targetX;
        }

        if (posY != targetY) {
            posY -= stepY;
        }
        if (Math.abs(posY - targetY) <= step) {
            posY = targetY;
        }

        if (posX == targetX && posY == targetY) {
            stuckCount++;
        }
        // Being farther than the design size from the target also counts as done, so a runaway
        // position still ends the move.
        if (Math.abs(posX - targetX) >= AchievementTable.designWidth || Math.abs(posY - targetY) >= AchievementTable.designHeight) {
            stuckCount++;
        }

        // A single count ends the move and clears the steps. Pieces that are returning (3) or
        // finishing (4) keep their state so update can finish them; all others become state 2.
        if (stuckCount >= 1) {
            stuckCount = 0;
            stepY = 0;
            stepX = 0;
            if (state != 4 && state != 3) {
                setState((byte) 2);
            }
            return true;
        } else {
            return false;
        }
    }

    public byte getState() {
        return state;
    }
}
