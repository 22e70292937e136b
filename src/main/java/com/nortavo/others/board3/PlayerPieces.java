/*
 * Keeps one player's side of a board game played with a die: sixteen piece positions held in a
 * shared Stats object, the on-screen tokens for them, the die rolls, and the moves those rolls
 * allow. setPositions loads the positions, creates tokens on a new board and calls syncMarkers.
 * syncMarkers parks pieces that have no saved history on their cells and replays the rest into
 * pixel paths through tracePath and lineBetween. A turn runs playTurn to roll, then getPieces or
 * getPiecesAt, buildMoves and computeMove, then recordMove, which updates the Stats fields,
 * handles captures and appends to a "###"-separated history that saveHistory writes into the Stats
 * M field. Cell pixel locations and layouts come from static lists on MultiplayerGameFragment, and
 * drawPieces paints tokens from them onto a Canvas.
 */
package com.nortavo.others.board3;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.widget.LinearLayout;

import com.nortavo.game.cache.GamePreferences;
import com.nortavo.game.cache.TokenBitmapCache;
import com.nortavo.multiplayer.MultiplayerGameFragment;
import com.nortavo.others.board2.Slots;
import com.nortavo.others.board2.Stats;
import com.nortavo.others.localmo.Player;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

/**
 * Piece ids 1 to 16 map to the Stats fields E, F, G, H (ids 1 to 4, player p1), I, J, K, L (5 to
 * 8, p2), N, O, P, Q (9 to 12, p3) and R, S, V, W (13 to 16, p4). This mapping is written out by
 * hand in loadTrackPositions, getPiecesAt, setPiecePosition, sendOpponentHome, countAtBase,
 * countAtHome, getPieces and isOccupiedAt, so any change to it must be made in each of them. Token
 * owner indexes by group are 0, 1 (2 in a two-player game), 2 and 3.
 */
public class PlayerPieces {
    private final String playerId;
    /**
     * Cell index of each piece, in Stats field order E to W, with null fields skipped. Entry i is
     * read as marker id i + 1 by drawPieces, syncMarkers and getTrackPosition.
     */
    private List<Integer> trackPositions;
    /**
     * Shared Stats object from setPositions; setPiecePosition writes moves straight into it. It is
     * null until setPositions runs, so the piece queries and counts need that call first.
     */
    private Stats positions;
    private final Player.PlayerColor color;
    private final int seat;
    /**
     * Tokens created by loadTrackPositions on a new board and looked up by id through findMarker.
     * Each carries its pixel position, path and flags for drawing.
     */
    private final List<Token> markers;
    /**
     * Piece ids collected by restoreMarkers, one per replayed history entry, and emptied by reset.
     */
    private final List<Integer> movablePieces;
    /**
     * Dice values rolled since the last reset, in order; hasThreeSixes reads their leading run.
     */
    private final List<Integer> rollHistory;
    private Board board;
    /**
     * Face-to-weight table for weighted rolls, built once by createWeights.
     */
    private final HashMap<Integer, Integer> diceWeights;
    /**
     * Set only through setProgress. isKickStartTurn, isPastKickStart and rollSafe compare it with
     * the kick-start preference thresholds to choose how the die is rolled.
     */
    private int progress;
    private int diceRoll;
    private boolean selected;
    private boolean locked;
    private boolean extraTurn;
    private boolean homeBonus;
    /**
     * rollCount is cleared by reset, while turnCount is never cleared here. tryRelease checks the
     * first and isKickStartTurn the second.
     */
    private int rollCount;
    private int turnCount;
    /**
     * Moves recorded since the last setPositions that are not yet in the Stats object. saveHistory
     * copies them into M, the field that isPlaced and restoreMarkers read.
     */
    private String moveHistory;
    /**
     * Starts at -1 and is only stored and returned here.
     */
    private int pendingPiece = -1;
    private long startTime;
    private long endTime;
    private Slots playerState;
    /**
     * Number of players. With 2, the second group (ids 5 to 8) gets owner index 2 and is sent to
     * base group 2 when captured.
     */
    private final int playerCount;
    private int lastMove;

    /**
     * Creates the empty lists, the weight table and a new Board. positions stays null and no
     * tokens exist until setPositions is called with its flag set.
     */
    public PlayerPieces(int seat, Player.PlayerColor color, String playerId, int playerCount) {
        this.playerId = playerId;
        this.trackPositions = new ArrayList<>();
        this.seat = seat;
        this.color = color;
        this.diceWeights = createWeights();
        this.rollHistory = new ArrayList<>();
        this.markers = new ArrayList<>();
        this.movablePieces = new ArrayList<>();
        this.playerCount = playerCount;
        initBoard();
    }

    /**
     * Returns the live list, so changes made by the caller alter this object's state.
     */
    public List<Integer> getMovablePieces() {
        return movablePieces;
    }

    public void removeMovablePiece(int pos) {
        // indexOf boxes pos, so this removes the first entry equal to the piece id rather than the
        // entry at that index. An id not in the list is ignored.
        int t = movablePieces.indexOf(pos);
        if(t>-1) {
            movablePieces.remove(t);
        }
    }

    private void addMovablePiece(int position) {
        movablePieces.add(position);
    }

    private void clearMovablePieces() {
        movablePieces.clear();
    }

    public Stats getPositions() {
        return positions;
    }

    public String getPlayerId() {
        return playerId;
    }

    /**
     * Replaces the positions and drops any recorded history not yet saved, so saveHistory must
     * come before a new setPositions. The restore flag is passed on as the new-board flag, which
     * decides whether tokens are created.
     */
    public void setPositions(Stats positions, boolean restore) {
        this.positions = positions;
        this.moveHistory = null;
        loadTrackPositions(positions, restore);
    }

    private void initBoard(){
        board = new Board();
    }

    /**
     * Maps a player id to an owner index: p1 to 0, p3 to 2, p4 or any unmatched id to 3, and p2 to
     * 1, or to 2 in a two-player game. This matches the owner index given to ids 5 to 8 in
     * loadTrackPositions.
     */
    public int playerIndexOf(String playerId) {
        int playerIndex;
        switch (playerId) {
            case "p1":
                playerIndex = 0;
                break;
            case "p2":
                playerIndex = playerCount == 2 ? 2 : 1;
                break;
            case "p3":
                playerIndex = 2;
                break;
            default:
                playerIndex = 3;
                break;
        }

        return playerIndex;
    }

    public int getSeat() {
        return seat;
    }

    /**
     * Gives faces 1 to 5 weight 1 and face 6 weight 2, a total of 7. A weighted roll therefore
     * shows 6 with chance 2/7 and each other face with chance 1/7.
     */
    private HashMap<Integer,Integer> createWeights() {
        HashMap<Integer,Integer> weights = new HashMap<>();
        for(int i=1;i<7;i++) {
            if(i==6) {
                weights.put(i,2);
            }else {
                weights.put(i,1);
            }
        }

        return weights;
    }

    /**
     * Rebuilds trackPositions from the Stats fields in the fixed order E to W, skipping null ones.
     * When isNewBoard is true it also appends one token per present field, carrying that piece's
     * id and owner index. With false, existing tokens are kept and only the cell list is rebuilt.
     * A null Stats leaves everything as it was.
     */
    private void loadTrackPositions(Stats positions,boolean isNewBoard) {
        if(positions!=null) {
            trackPositions.clear();
            if(positions.getE()!=null) {
                trackPositions.add(positions.getE());
                if(isNewBoard) {
                    // The token id equals the piece id, and the second argument is the owner
                    // index, 0 for the first group.
                    markers.add(new Token(1,0));
                }
            }
            if(positions.getF()!=null) {
                trackPositions.add(positions.getF());
                if(isNewBoard) {
                    markers.add(new Token(2,0));
                }
            }
            if(positions.getG()!=null) {
                trackPositions.add(positions.getG());
                if(isNewBoard) {
                    markers.add(new Token(3,0));
                }
            }
            if(positions.getH()!=null) {
                trackPositions.add(positions.getH());
                if(isNewBoard) {
                    markers.add(new Token(4,0));
                }
            }
            if(positions.getI()!=null) {
                trackPositions.add(positions.getI());
                if(isNewBoard) {
                    // The second group's owner index is 2 in a two-player game and 1 otherwise;
                    // the same rule repeats for ids 6 to 8.
                    markers.add(new Token(5,this.playerCount==2?2:1));
                }
            }
            if(positions.getJ()!=null) {
                trackPositions.add(positions.getJ());
                if(isNewBoard) {
                    int playerId = 1;
                    if(this.playerCount==2) {
                        playerId = 2;
                    }
                    markers.add(new Token(6,playerId));
                }
            }
            if(positions.getK()!=null) {
                trackPositions.add(positions.getK());
                if(isNewBoard) {
                    int playerId = 1;
                    if(this.playerCount==2) {
                        playerId = 2;
                    }
                    markers.add(new Token(7,playerId));
                }
            }
            if(positions.getL()!=null) {
                trackPositions.add(positions.getL());
                if(isNewBoard) {
                    int playerId = 1;
                    if(this.playerCount==2) {
                        playerId = 2;
                    }
                    markers.add(new Token(8,playerId));
                }
            }
            if(positions.getN()!=null) {
                trackPositions.add(positions.getN());
                if(isNewBoard) {
                    markers.add(new Token(9,2));
                }
            }
            if(positions.getO()!=null) {
                trackPositions.add(positions.getO());
                if(isNewBoard) {
                    markers.add(new Token(10,2));
                }
            }
            if(positions.getP()!=null) {
                trackPositions.add(positions.getP());
                if(isNewBoard) {
                    markers.add(new Token(11,2));
                }
            }
            if(positions.getQ()!=null) {
                trackPositions.add(positions.getQ());
                if(isNewBoard) {
                    markers.add(new Token(12,2));
                }
            }
            if(positions.getR()!=null) {
                trackPositions.add(positions.getR());
                if(isNewBoard) {
                    markers.add(new Token(13,3));
                }
            }
            if(positions.getS()!=null) {
                trackPositions.add(positions.getS());
                if(isNewBoard) {
                    markers.add(new Token(14,3));
                }
            }
            if(positions.getV()!=null) {
                trackPositions.add(positions.getV());
                if(isNewBoard) {
                    markers.add(new Token(15,3));
                }
            }
            if(positions.getW()!=null) {
                trackPositions.add(positions.getW());
                if(isNewBoard) {
                    markers.add(new Token(16,3));
                }
            }

            // Runs after both lists are filled, because syncMarkers looks tokens up by id and
            // reads the cell list.
            syncMarkers();
        }
    }

    /**
     * Draws every piece's bitmap onto the canvas. Pieces that share a cell are grouped into one
     * lane so they can be spread across that cell. angle is the board rotation in degrees: 90, 180
     * and 270 have their own layout branches, and any other value uses the unrotated one.
     */
    public void drawPieces(Context context, Canvas canvas, Paint paint, final float angle) {
        List<Lane> groups = new ArrayList<>();
        for(int i=0;i<trackPositions.size();i++){
            // The trackPositions entry at index i is drawn as token id i + 1.
            Lane group = findGroup(groups,trackPositions.get(i));
            group.addToken(findMarker(i+1));
            // A lane taken from groups was marked occupied when it was added, so each cell's lane
            // is added once, however many tokens it holds.
            if(!group.isOccupied()) {
                group.setOccupied(true);
                groups.add(group);
            }
        }

        // Sort lanes by their rotated board value, highest first
        Collections.sort(groups, new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {
                return compareLanes((Lane) o1, (Lane) o2);
            }

            public int compareLanes(final Lane lane1, final Lane lane2) {
                int lane1Value = lane1.getIndex();
                int lane2Value = lane2.getIndex();
                // Lanes are painted from highest to lowest rotated value. Later draws cover
                // earlier ones, so the lowest-valued lanes end up on top.
                if (board.findSquare(lane1Value).getRotatedValue((int) angle) > board.findSquare(lane2Value).getRotatedValue((int) angle)) {
                    return -1;
                } else if (board.findSquare(lane1Value).getRotatedValue((int) angle) < board.findSquare(lane2Value).getRotatedValue((int) angle)) {
                    return 1;
                } else {
                    return 0;
                }
            }
        });

        // Draw the tokens of each lane
        for(Lane lane : groups) {
            for(int j=0;j<lane.getTokens().size();j++) {
                Token token = lane.getTokens().get(j);
                // Nothing is drawn while the fragment's cell layouts are null or empty. The layout
                // is looked up by the lane's cell index.
                if (MultiplayerGameFragment.cellLayouts != null && !MultiplayerGameFragment.cellLayouts.isEmpty()) {
                    LinearLayout cellLayout = MultiplayerGameFragment.cellLayouts.get(lane.getIndex());
                    // The bitmap colour follows the token's owner index, turned into a colour
                    // relative to this player's seat by colorOf.
                    Bitmap markerBitmap = TokenBitmapCache.getInstance().getToken(context,colorOf(token.getOwnerIndex()));
                    if(markerBitmap!=null) {
                        // Here x and y hold the token's window position in pixels. A
                        // zero in either is taken as unset and filled from the cell's current
                        // window location.
                        if (token.getX() == 0 || token.getY() == 0) {
                            int[] location = new int[2];
                            cellLayout.getLocationInWindow(location);
                            token.setX(location[0]);
                            token.setY(location[1]);
                        }

                        // The spread layout is used only while the token's stored point lies
                        // inside its lane's cell; otherwise the token is centred on the cell.
                        boolean hittest = hitTest(lane.getIndex(), angle, token.getX(), token.getY());
                        int tokensLength = hittest ? lane.getTokens().size() : lane.getTokens().size()>1?lane.getTokens().size()-1:lane.getTokens().size();
                        // When spread, the cell width is cut into n + 1 slices and token j sits (j
                        // + 1) slices from the stored point. With a 120 px cell and three tokens,
                        // the offsets are 30, 60 and 90 px. When not spread, the offset is half
                        // the cell width.
                        int x = hittest ? cellLayout.getWidth() / (tokensLength + 1) : cellLayout.getWidth()/2;
                        if (hittest) {
                            x += x * j;
                        }

                        // In the spread case each token is 2*width/(n+1) wide, twice the spacing,
                        // so neighbours overlap: 120 px with three tokens gives 60 px each. A
                        // single token, or a selectable one, keeps the bitmap width.
                        int width = (hittest && !token.isSelectable()) ? tokensLength > 1 ? (cellLayout.getWidth() * 2) / (tokensLength + 1) : markerBitmap.getWidth() : markerBitmap.getWidth();
                        // Height is the width scaled by 73/47, and marginY is 9/73 of the height.
                        // A 47 px width gives a 73 px height and a 9 px margin.
                        int height = (width * 73) / 47;
                        int y;
                        int newX;
                        int marginY = (height * 9) / 73;
                        // When the stored point is the cell's corner, the one hitTest uses for
                        // that rotation, every branch puts the bitmap's bottom edge marginY below
                        // the cell's vertical middle. Horizontally, 270 and unrotated angles
                        // centre the bitmap to the right of the point, while 90 and 180 centre it
                        // to the left.
                        if (angle == 270) {
                            y = token.getY() - (cellLayout.getHeight() / 2) - height + marginY;
                            newX = (token.getX() + x) - (width / 2);
                        } else if (angle == 180) {
                            y = token.getY() - (cellLayout.getHeight() / 2) - height + marginY;
                            newX = (token.getX() - x) - (width / 2);
                        } else if (angle == 90) {
                            y = token.getY() + (cellLayout.getHeight() / 2) - height + marginY;
                            newX = (token.getX() - x) - (width / 2);
                        } else {
                            y = token.getY() + (cellLayout.getHeight() / 2) - height + marginY;
                            newX = (token.getX() + x) - (width / 2);
                        }

                        Rect src = null;
                        Rect to = new Rect(newX,y,newX+width,y + height);
                        // A null source rectangle draws the whole bitmap, scaled to fit the target
                        // rectangle.
                        canvas.drawBitmap(markerBitmap, src, to, paint);
                    }
                }
            }
        }
    }

    /**
     * Finds the colour for an owner index by starting at this player's own seat and colour and
     * advancing both one step at a time until the seat equals playerIndex. With seat 2, colorOf(0)
     * takes two steps (2 to 3 to 0), so the own colour is advanced twice. Seats cycle through 0 to
     * 3, so a playerIndex outside that range is never reached and the loop does not end.
     */
    public Player.PlayerColor colorOf(final int playerIndex) {
        Player.PlayerColor color = this.color;
        int next = this.seat;
        while(playerIndex!=next) {
            color = this.nextColor(color);
            next = nextSeat(next);
        }

        return color;
    }

    /**
     * Advances a seat by one; any value above 2 wraps to 0.
     */
    private int nextSeat(int playerIndex) {
        if(playerIndex + 1 > 3) {
            return 0;
        }else {
            return playerIndex + 1;
        }
    }

    /**
     * Same wrap as nextSeat; nextColor applies it to colour ordinals.
     */
    private int nextSeatWrapped(int playerIndex) {
        if(playerIndex+1>3) {
            return 0;
        }else {
            return playerIndex+1;
        }
    }

    /**
     * Steps to the next colour by ordinal: ordinal 0 gives GREEN, 1 gives YELLOW, 2 gives BLUE,
     * and 3 or more gives RED.
     */
    private Player.PlayerColor nextColor(final Player.PlayerColor color) {
        Player.PlayerColor nextColor;
        switch (nextSeatWrapped(color.ordinal())) {
            case 1:
                nextColor = Player.PlayerColor.GREEN;
                break;
            case 2:
                nextColor = Player.PlayerColor.YELLOW;
                break;
            case 3:
                nextColor = Player.PlayerColor.BLUE;
                break;
            default:
                nextColor = Player.PlayerColor.RED;
                break;
        }

        return nextColor;
    }

    /**
     * Tells whether the point (left, top) lies inside the cell for row. The stored cell location
     * is treated as a corner, and the cell's width and height extend from it in a direction set by
     * angle. Returns false while either static list is null.
     */
    private boolean hitTest(int row,float angle,int left,int top) {
        boolean hittest = false;
        if (MultiplayerGameFragment.cellLayouts != null && MultiplayerGameFragment.cellLocations!=null) {
            LinearLayout cellLayout = MultiplayerGameFragment.cellLayouts.get(row);
            int[] location = MultiplayerGameFragment.cellLocations.get(row);
            if(angle == 270) {
                // At 270 the cell extends right and upward from its corner, at 180 left and
                // upward, at 90 left and downward, and otherwise right and downward. Bounds are
                // inclusive on all sides.
                hittest = left>=location[0] && left<= location[0]+ cellLayout.getWidth() && top<=location[1] && top>= location[1]-cellLayout.getHeight();
            }else if(angle == 180) {
                hittest = left<=location[0] && left>= location[0]- cellLayout.getWidth() && top<=location[1] && top>= location[1]-cellLayout.getHeight();
            }else if(angle == 90) {
                hittest = left<=location[0] && left>= location[0]- cellLayout.getWidth() && top>=location[1] && top<= location[1]+cellLayout.getHeight();
            } else {
                hittest = left>=location[0] && left<= location[0]+ cellLayout.getWidth() && top>=location[1] && top<= location[1]+cellLayout.getHeight();
            }
        }

        return hittest;
    }

    /**
     * Linear search of the tokens by id; returns null when no token has that id. placeMarker,
     * restoreMarkers and computeMove call methods on the result, so the id must belong to a token
     * created by loadTrackPositions before they run.
     */
    public Token findMarker(int index) {
        for (Token token : this.markers) {
            if (token.getId() == index) {
                return token;
            }
        }

        return null;
    }

    /**
     * Returns the lane in groups for the cell index, or a new lane not yet in the list, which
     * drawPieces then adds.
     */
    private Lane findGroup(List<Lane> groups, int index) {
        Lane group = null;
        for(Lane g: groups) {
            if(g.getIndex()==index) {
                group = g;
                break;
            }
        }

        if(group==null) {
            group = new Lane(index);
        }

        return group;
    }
    /**
     * Pieces with no entry in the saved history M are parked on the location of their current
     * cell. Afterwards restoreMarkers rebuilds every piece that has entries. Does nothing if
     * trackPositions is null.
     */
    public void syncMarkers() {
        if(this.trackPositions!=null) {
            for(int i=0;i<this.trackPositions.size();i++) {
                int zone = this.trackPositions.get(i);
                if(!isPlaced(i+1)) {
                    placeMarker(i+1,zone);
                }
            }

            restoreMarkers();
        }
    }

    /**
     * Clears the selectable flag on every token.
     */
    public void deselectMarkers() {
        if(markers!=null && !markers.isEmpty()) {
            for (Token marker : markers) {
                marker.setSelectable(false);
            }
        }
    }

    /**
     * Resets token i and places it, inactive, at the window location of cell zone. Skipped when
     * cellLocations is null; token i must exist.
     */
    public void placeMarker(int i, int zone) {
        if(MultiplayerGameFragment.cellLocations!=null) {
            Token marker = this.findMarker(i);
            marker.reset();
            int[] location;
            location = MultiplayerGameFragment.cellLocations.get(zone);
            marker.setActive(false);
            marker.setX(location[0]);
            marker.setY(location[1]);
        }
    }

    /**
     * True when any entry of the saved history M starts with markerId. A null Stats or an empty M
     * gives false. Each entry's first comma field is parsed as an integer, so a non-numeric entry
     * throws NumberFormatException.
     */
    private boolean isPlaced(int markerId) {
        boolean hasFound = false;
        if(getPositions()!=null) {
            String moveHistory = getPositions().getM();
            if (moveHistory != null && !moveHistory.isEmpty()) {
                String[] moves = moveHistory.split("###");
                for (String move : moves) {
                    int id = Integer.parseInt(move.split(",")[0]);
                    if (id == markerId) {
                        hasFound = true;
                        break;
                    }
                }
            }
        }

        return hasFound;
    }

    /**
     * Replays the saved history M entry by entry. Each entry reads
     * pieceId,fromCell,toCell,forward,state, and the token gets a pixel path from fromCell to
     * toCell. For example, "6,12,15,1,2" traces forward from cell 12 to 15 and locks the token.
     * Every entry for a piece overwrites the path and flags set by the previous one, so the last
     * entry decides the final state.
     */
    private void restoreMarkers() {
        if(getPositions()!=null) {
            String moveHistory = getPositions().getM();
            if (moveHistory != null && !moveHistory.isEmpty()) {
                String[] moves = moveHistory.split("###");
                for (String move : moves) {
                    String[] params = move.split(",");
                    int t = Integer.parseInt(params[0]);
                    Token marker = this.findMarker(t);
                    marker.reset();
                    marker.setPath(tracePath(Integer.parseInt(params[1]),Integer.parseInt(params[2]),Integer.parseInt(params[3]),marker.getOwnerIndex(),marker));
                    // State 1 marks the token finished and state 2 marks it locked; any other
                    // state clears both flags.
                    if(Integer.parseInt(params[4])==1) {
                        marker.setFinished(true);
                    }else {
                        marker.setFinished(false);
                    }

                    if(Integer.parseInt(params[4])==2) {
                        marker.setLocked(true);
                    }else {
                        marker.setLocked(false);
                    }

                    marker.setActive(true);
                    // progress is set to 0 only when the path has points. A move whose start
                    // equals its end yields an empty path and leaves progress untouched here.
                    if(!marker.getPath().isEmpty()) {
                        marker.setProgress(0);
                    }

                    // An id is added once per entry, so a piece with several entries appears in
                    // the list several times.
                    addMovablePiece(t);
                }
            }
        }
    }

    /**
     * Builds the pixel path from initialStartingCell to finalCell by visiting each cell on the
     * owner's route and joining neighbouring cell locations with lineBetween. For forward entries,
     * putStep records the path index at which each cell before finalCell is reached. Returns an
     * empty list when cellLocations is null or when the two cells are equal.
     */
    private List<int[]> tracePath(int initialStartingCell,int finalCell,int forward,int ownerIndex,Token marker) {
        List<int[]> path = new ArrayList<>();
        int startingCell;
        int[] location;
        int[] lastLocation;
        if(MultiplayerGameFragment.cellLocations!=null) {
            lastLocation = new int[]{-1, -1};
            startingCell = initialStartingCell;
            // The walk goes cell by cell until finalCell, and a -1 from the board also ends it.
            // Forward entries follow getNextForSide and backward ones getPreviousForSide, both for
            // the marker's owner.
            while (startingCell>-1) {
                location = MultiplayerGameFragment.cellLocations.get(startingCell);
                // The first cell adds no points of its own. Its location becomes the start of the
                // first line and, for a forward entry, it is registered at index 0.
                if (lastLocation[0] == -1 && lastLocation[1] == -1) {
                    lastLocation = location;
                    if(forward == 1 && startingCell!=finalCell) {
                        marker.putStep(path.size(),startingCell);
                    }
                }else {
                    // Each line includes both of its ends, so the point at a cell shared by two
                    // lines appears twice in the path.
                    path.addAll(lineBetween(lastLocation[0],lastLocation[1],location[0],location[1]));
                    lastLocation = location;
                    if(forward == 1 && startingCell!=finalCell) {
                        // path.size() - 1 is the index of the point just added for this cell's
                        // location, the last point of the line.
                        marker.putStep(path.size()-1,startingCell);
                    }
                }

                if(startingCell==finalCell) {
                    startingCell = -1;
                }else {
                    if(forward == 1) {
                        startingCell = board.findSquare(startingCell).getNextForSide(ownerIndex);
                    }else {
                        startingCell = board.findSquare(startingCell).getPreviousForSide(ownerIndex);
                    }
                }
            }
        }

        return path;
    }

    /**
     * Walks from (x0, y0) to (x1, y1) one pixel per step along the longer axis. An error counter
     * decides when the shorter axis also moves. The start, every even step and the end are kept.
     * From (0,0) to (4,2): longest 4, shortest 2, err starts at 2, the walk visits (0,0), (1,1),
     * (2,1), (3,2), (4,2), and it keeps (0,0), (2,1) and (4,2). Equal points give a single point.
     */
    private ArrayList<int[]> lineBetween(int x0, int y0, int x1, int y1) {
        ArrayList<int[]> visited = new ArrayList<>();

        int dx = x1 - x0;
        int dy = y1 - y0;

        // Diagonal step
        int ix = dx < 0 ? -1 : dx > 0 ? 1 : 0;
        int iy = dy < 0 ? -1 : dy > 0 ? 1 : 0;

        // Straight step along the longer axis
        int sx = ix;
        int sy = 0;

        int longest = Math.abs(dx);
        int shortest = Math.abs(dy);
        // Ties go to the y axis. When |dx| equals |dy|, err gains longest on every step, so every
        // step is diagonal.
        if (longest <= shortest) {
            longest = Math.abs(dy);
            shortest = Math.abs(dx);
            sy = iy;
            sx = 0;
        }

        // Starting point
        int xa = x0;
        int ya = y0;

        int err = longest >> 1;
        for (int i = 0; i <= longest; ++i) {
            // Current coordinates
            int[] coords = new int[]{xa, ya};
            // Record the start, every second point and the end.
            if (i == 0 || i % 2 == 0 || i == longest) {
                visited.add(coords);
            }

            err += shortest;
            if (err >= longest) {
                err -= longest;
                xa += ix;
                ya += iy;
            } else {
                xa += sx;
                ya += sy;
            }
        }

        return visited;
    }

    public void setLastMove(int lastMove) {
        this.lastMove = lastMove;
    }

    /**
     * Returns a reference for each of this player's own pieces standing on cellIndex, in id order;
     * an unknown player id gives an empty array. Each comparison unboxes a Stats field, so all
     * four of the player's fields must be non-null.
     */
    public PieceRef[] getPiecesAt(int cellIndex) {
        List<PieceRef> refs = new ArrayList<>();
        if(this.playerId.equals("p1")) {
            if(positions.getE()==cellIndex) {
                PieceRef ref = new PieceRef();
                ref.setPosition(getPositions().getE());
                ref.setId(1);
                refs.add(ref);
            }
            if(positions.getF()==cellIndex) {
                PieceRef ref = new PieceRef();
                ref.setPosition(getPositions().getF());
                ref.setId(2);
                refs.add(ref);
            }
            if(positions.getG()==cellIndex) {
                PieceRef ref = new PieceRef();
                ref.setPosition(getPositions().getG());
                ref.setId(3);
                refs.add(ref);
            }
            if(positions.getH()==cellIndex) {
                PieceRef ref = new PieceRef();
                ref.setPosition(getPositions().getH());
                ref.setId(4);
                refs.add(ref);
            }
        }else if(this.playerId.equals("p2")) {
            if(positions.getI()==cellIndex) {
                PieceRef ref = new PieceRef();
                ref.setPosition(getPositions().getI());
                ref.setId(5);
                refs.add(ref);
            }
            if(positions.getJ()==cellIndex) {
                PieceRef ref = new PieceRef();
                ref.setPosition(getPositions().getJ());
                ref.setId(6);
                refs.add(ref);
            }
            if(positions.getK()==cellIndex) {
                PieceRef ref = new PieceRef();
                ref.setPosition(getPositions().getK());
                ref.setId(7);
                refs.add(ref);
            }
            if(positions.getL()==cellIndex) {
                PieceRef ref = new PieceRef();
                ref.setPosition(getPositions().getL());
                ref.setId(8);
                refs.add(ref);
            }
        }else if(this.playerId.equals("p3")) {
            if(positions.getN()==cellIndex) {
                PieceRef ref = new PieceRef();
                ref.setPosition(getPositions().getN());
                ref.setId(9);
                refs.add(ref);
            }
            if(positions.getO()==cellIndex) {
                PieceRef ref = new PieceRef();
                ref.setPosition(getPositions().getO());
                ref.setId(10);
                refs.add(ref);
            }
            if(positions.getP()==cellIndex) {
                PieceRef ref = new PieceRef();
                ref.setPosition(getPositions().getP());
                ref.setId(11);
                refs.add(ref);
            }
            if(positions.getQ()==cellIndex) {
                PieceRef ref = new PieceRef();
                ref.setPosition(getPositions().getQ());
                ref.setId(12);
                refs.add(ref);
            }
        }else if(this.playerId.equals("p4")) {
            if(positions.getR()==cellIndex) {
                PieceRef ref = new PieceRef();
                ref.setPosition(getPositions().getR());
                ref.setId(13);
                refs.add(ref);
            }
            if(positions.getS()==cellIndex) {
                PieceRef ref = new PieceRef();
                ref.setPosition(getPositions().getS());
                ref.setId(14);
                refs.add(ref);
            }
            if(positions.getV()==cellIndex) {
                PieceRef ref = new PieceRef();
                ref.setPosition(getPositions().getV());
                ref.setId(15);
                refs.add(ref);
            }
            if(positions.getW()==cellIndex) {
                PieceRef ref = new PieceRef();
                ref.setPosition(getPositions().getW());
                ref.setId(16);
                refs.add(ref);
            }
        }

        return refs.toArray(new PieceRef[refs.size()]);
    }

    /**
     * Computes one candidate move per piece for the current dice roll, in the order given.
     */
    public List<PathStep> buildMoves(PieceRef[] pieces) {
        List<PathStep> moves = new ArrayList<>();
        for (PieceRef piece : pieces) {
            moves.add(computeMove(piece.getId(), piece.getPosition(), getDiceRoll()));
        }

        return moves;
    }

    /**
     * Classifies one piece's move for the given number of steps. A piece on a BASE cell moves only
     * on a 6, and then exactly one cell to its owner's next cell (SPAWN). A piece on a HOME cell
     * cannot move. Any other piece walks the steps along its owner's route; running out of cells
     * makes it UNMOVABLE, otherwise the target decides between KILL, HOME and NORMAL. fromCell,
     * toCell and steps are set only on the moves that succeed.
     */
    private PathStep computeMove(int id, int position, int steps) {
        PathStep move = new PathStep();
        move.pieceId = id;
        BoardCell square = board.findSquare(position);
        if(square.getCellType().equals(BoardCell.CellType.BASE)) {
            if(steps==6) {
                if(square!=null) {
                    BoardCell target = board.findSquare(square.getNextForSide(findMarker(id).getOwnerIndex()));
                    move.fromCell = square.getPosition();
                    move.toCell = target.getPosition();
                    // A spawn always counts as one step, even though the roll was 6.
                    move.steps = 1;
                    move.stepType = PathStep.StepType.SPAWN;
                }else {
                    move.stepType = PathStep.StepType.UNMOVABLE;
                }
            }else {
                move.stepType = PathStep.StepType.UNMOVABLE;
            }
        }else if(square.getCellType().equals(BoardCell.CellType.HOME)) {
            move.stepType = PathStep.StepType.UNMOVABLE;
        }else {
            if(square!=null) {
                BoardCell target = square;
                int home = 0;
                // home counts the cells actually advanced. A next cell of -1 ends the route, and
                // the remaining iterations break out. With two cells left on the route and a roll
                // of 3, the third step finds -1 and the move is UNMOVABLE.
                for (int i = 1; i <= steps; i++) {
                    if (target != null) {
                        int nextCell = target.getNextForSide(findMarker(id).getOwnerIndex());
                        if (nextCell > -1) {
                            target = board.findSquare(nextCell);
                            home++;
                        } else {
                            target = null;
                        }
                    } else {
                        break;
                    }
                }

                if (target != null) {
                    move.fromCell = square.getPosition();
                    move.toCell = target.getPosition();
                    move.steps = home;
                    // Any target that is not a SAFE_ZONE and holds a piece of another group is a
                    // KILL. This test comes first, so it wins over HOME.
                    if(!target.getCellType().equals(BoardCell.CellType.SAFE_ZONE) && isOccupiedAt(target.getPosition())) {
                        move.stepType = PathStep.StepType.KILL;
                    }else if(target.getCellType().equals(BoardCell.CellType.HOME)) {
                        move.stepType = PathStep.StepType.HOME;
                    }else {
                        move.stepType = PathStep.StepType.NORMAL;
                    }
                }else {
                    move.stepType = PathStep.StepType.UNMOVABLE;
                }
            }else {
                move.stepType = PathStep.StepType.UNMOVABLE;
            }
        }


        return move;
    }

    /**
     * Appends an entry pieceId,fromCell,toCell,1,state to the unsaved history: 1 marks a forward
     * move, and state is 1 for HOME, 2 for KILL and 0 otherwise. A KILL by piece 6 from cell 12 to
     * 15 is written as 6,12,15,1,2, which locks that token on replay. The piece is then moved in
     * the Stats object, and a capture or an arrival home is handled.
     */
    public void recordMove(PathStep step) {
        if(moveHistory!=null && !moveHistory.isEmpty()) {
            moveHistory += "###" + step.pieceId + "," + step.fromCell + "," + step.toCell+",1";
        }else {
            moveHistory = step.pieceId + "," + step.fromCell + "," + step.toCell+",1";
        }

        if(step.stepType.equals(PathStep.StepType.HOME)) {
            moveHistory += ",1";
        }else if(step.stepType.equals(PathStep.StepType.KILL)) {
            moveHistory += ",2";
        }else {
            moveHistory += ",0";
        }
        // The mover's field is updated before sendOpponentHome runs. That search skips this
        // player's own group, so the mover is not mistaken for the victim at the capture cell.
        setPiecePosition(step.pieceId,step.toCell);
        if(step.stepType.equals(PathStep.StepType.KILL)) {
            sendOpponentHome(step.toCell);
        } else if(step.stepType.equals(PathStep.StepType.HOME)) {
            // Setting homeBonus here lets the next tryRelease succeed without a 6.
            setHomeBonus(true);
        }
    }

    /**
     * Writes a cell index into the Stats field for piece ids 1 to 16; any other id is ignored.
     */
    private void setPiecePosition(int id,int position) {
        switch(id) {
            case 1:
                getPositions().setE(position);
                break;
            case 2:
                getPositions().setF(position);
                break;
            case 3:
                getPositions().setG(position);
                break;
            case 4:
                getPositions().setH(position);
                break;
            case 5:
                getPositions().setI(position);
                break;
            case 6:
                getPositions().setJ(position);
                break;
            case 7:
                getPositions().setK(position);
                break;
            case 8:
                getPositions().setL(position);
                break;
            case 9:
                getPositions().setN(position);
                break;
            case 10:
                getPositions().setO(position);
                break;
            case 11:
                getPositions().setP(position);
                break;
            case 12:
                getPositions().setQ(position);
                break;
            case 13:
                getPositions().setR(position);
                break;
            case 14:
                getPositions().setS(position);
                break;
            case 15:
                getPositions().setV(position);
                break;
            case 16:
                getPositions().setW(position);
                break;
            default:
                break;
        }
    }

    /**
     * Sends a piece of another group standing on position back to a free square of its own base.
     * The victim group's base squares come from board.squareIds, and the first one not occupied by
     * that group's pieces is taken. The move is then logged, the victim's field updated and an
     * extra turn granted. When no piece is found or every base square is taken, nothing changes.
     */
    private void sendOpponentHome(int position) {
        int piece = -1;
        int squareId = -1;
        int playerIndex = -1;
        List<Integer> occupiedSquares = new ArrayList<>();
        // An unknown player id leaves playerIndex at -1; no case below matches, so nothing is sent
        // back.
        switch(this.playerId) {
            case "p1":
                playerIndex = 0;
                break;
            case "p2":
                playerIndex = 1;
                break;
            case "p3":
                playerIndex = 2;
                break;
            case "p4":
                playerIndex = 3;
                break;
        }

        switch(playerIndex) {
            case 0:
                if(getPositions().getI()!=null && getPositions().getI()==position) {
                    piece = 5;
                    if(playerCount==2) {
                        squareId = 2;
                    }else {
                        squareId = 1;
                    }
                }else if(getPositions().getJ()!=null && getPositions().getJ()==position) {
                    piece = 6;
                    if(playerCount==2) {
                        squareId = 2;
                    }else {
                        squareId = 1;
                    }
                }else if(getPositions().getK()!=null && getPositions().getK()==position) {
                    piece = 7;
                    if(playerCount==2) {
                        squareId = 2;
                    }else {
                        squareId = 1;
                    }
                }else if(getPositions().getL()!=null && getPositions().getL()==position) {
                    piece = 8;
                    if(playerCount==2) {
                        squareId = 2;
                    }else {
                        squareId = 1;
                    }
                }else if(getPositions().getN()!=null && getPositions().getN()==position) {
                    piece = 9;
                    squareId = 2;
                }else if(getPositions().getO()!=null && getPositions().getO()==position) {
                    piece = 10;
                    squareId = 2;
                }else if(getPositions().getP()!=null && getPositions().getP()==position) {
                    piece = 11;
                    squareId = 2;
                }else if(getPositions().getQ()!=null && getPositions().getQ()==position) {
                    piece = 12;
                    squareId = 2;
                }else if(getPositions().getR()!=null && getPositions().getR()==position) {
                    piece = 13;
                    squareId = 3;
                }else if(getPositions().getS()!=null && getPositions().getS()==position) {
                    piece = 14;
                    squareId = 3;
                }else if(getPositions().getV()!=null && getPositions().getV()==position) {
                    piece = 15;
                    squareId = 3;
                }else if(getPositions().getW()!=null && getPositions().getW()==position) {
                    piece = 16;
                    squareId = 3;
                }
                break;
            case 1:
                if(getPositions().getE()!=null && getPositions().getE()==position) {
                    piece = 1;
                    squareId = 0;
                }else if(getPositions().getF()!=null && getPositions().getF()==position) {
                    piece = 2;
                    squareId = 0;
                }else if(getPositions().getG()!=null && getPositions().getG()==position) {
                    piece = 3;
                    squareId = 0;
                }else if(getPositions().getH()!=null && getPositions().getH()==position) {
                    piece = 4;
                    squareId = 0;
                }else if(getPositions().getN()!=null && getPositions().getN()==position) {
                    piece = 9;
                    squareId = 2;
                }else if(getPositions().getO()!=null && getPositions().getO()==position) {
                    piece = 10;
                    squareId = 2;
                }else if(getPositions().getP()!=null && getPositions().getP()==position) {
                    piece = 11;
                    squareId = 2;
                }else if(getPositions().getQ()!=null && getPositions().getQ()==position) {
                    piece = 12;
                    squareId = 2;
                }else if(getPositions().getR()!=null && getPositions().getR()==position) {
                    piece = 13;
                    squareId = 3;
                }else if(getPositions().getS()!=null && getPositions().getS()==position) {
                    piece = 14;
                    squareId = 3;
                }else if(getPositions().getV()!=null && getPositions().getV()==position) {
                    piece = 15;
                    squareId = 3;
                }else if(getPositions().getW()!=null && getPositions().getW()==position) {
                    piece = 16;
                    squareId = 3;
                }
                break;
            case 2:
                if(getPositions().getE()!=null && getPositions().getE()==position) {
                    piece = 1;
                    squareId = 0;
                }else if(getPositions().getF()!=null && getPositions().getF()==position) {
                    piece = 2;
                    squareId = 0;
                }else if(getPositions().getG()!=null && getPositions().getG()==position) {
                    piece = 3;
                    squareId = 0;
                }else if(getPositions().getH()!=null && getPositions().getH()==position) {
                    piece = 4;
                    squareId = 0;
                }
                // For p3 and p4, this second chain runs after the E to H chain, so a match here
                // replaces one found above.
                if(getPositions().getI()!=null && getPositions().getI()==position) {
                    piece = 5;
                    squareId = 1;
                }else if(getPositions().getJ()!=null && getPositions().getJ()==position) {
                    piece = 6;
                    squareId = 1;
                }else if(getPositions().getK()!=null && getPositions().getK()==position) {
                    piece = 7;
                    squareId = 1;
                }else if(getPositions().getL()!=null && getPositions().getL()==position) {
                    piece = 8;
                    squareId = 1;
                }else if(getPositions().getR()!=null && getPositions().getR()==position) {
                    piece = 13;
                    squareId = 3;
                }else if(getPositions().getS()!=null && getPositions().getS()==position) {
                    piece = 14;
                    squareId = 3;
                }else if(getPositions().getV()!=null && getPositions().getV()==position) {
                    piece = 15;
                    squareId = 3;
                }else if(getPositions().getW()!=null && getPositions().getW()==position) {
                    piece = 16;
                    squareId = 3;
                }
                break;
            case 3:
                if(getPositions().getE()!=null && getPositions().getE()==position) {
                    piece = 1;
                    squareId = 0;
                }else if(getPositions().getF()!=null && getPositions().getF()==position) {
                    piece = 2;
                    squareId = 0;
                }else if(getPositions().getG()!=null && getPositions().getG()==position) {
                    piece = 3;
                    squareId = 0;
                }else if(getPositions().getH()!=null && getPositions().getH()==position) {
                    piece = 4;
                    squareId = 0;
                }
                if(getPositions().getI()!=null && getPositions().getI()==position) {
                    piece = 5;
                    squareId = 1;
                }else if(getPositions().getJ()!=null && getPositions().getJ()==position) {
                    piece = 6;
                    squareId = 1;
                }else if(getPositions().getK()!=null && getPositions().getK()==position) {
                    piece = 7;
                    squareId = 1;
                }else if(getPositions().getL()!=null && getPositions().getL()==position) {
                    piece = 8;
                    squareId = 1;
                }else if(getPositions().getN()!=null && getPositions().getN()==position) {
                    piece = 9;
                    squareId = 2;
                }else if(getPositions().getO()!=null && getPositions().getO()==position) {
                    piece = 10;
                    squareId = 2;
                }else if(getPositions().getP()!=null && getPositions().getP()==position) {
                    piece = 11;
                    squareId = 2;
                }else if(getPositions().getQ()!=null && getPositions().getQ()==position) {
                    piece = 12;
                    squareId = 2;
                }
                break;
        }

        // occupiedSquares holds the current cells of the victim group's four pieces, so a base
        // square already holding one of them is skipped.
        if(squareId>-1) {
            switch(squareId) {
                case 0:
                    occupiedSquares.add(getPositions().getE());
                    occupiedSquares.add(getPositions().getF());
                    occupiedSquares.add(getPositions().getG());
                    occupiedSquares.add(getPositions().getH());
                    break;
                case 1:
                    occupiedSquares.add(getPositions().getI());
                    occupiedSquares.add(getPositions().getJ());
                    occupiedSquares.add(getPositions().getK());
                    occupiedSquares.add(getPositions().getL());
                    break;
                case 2:
                    if(this.playerCount==2) {
                        occupiedSquares.add(getPositions().getI());
                        occupiedSquares.add(getPositions().getJ());
                        occupiedSquares.add(getPositions().getK());
                        occupiedSquares.add(getPositions().getL());
                    }else {
                        occupiedSquares.add(getPositions().getN());
                        occupiedSquares.add(getPositions().getO());
                        occupiedSquares.add(getPositions().getP());
                        occupiedSquares.add(getPositions().getQ());
                    }

                    break;
                case 3:
                    occupiedSquares.add(getPositions().getR());
                    occupiedSquares.add(getPositions().getS());
                    occupiedSquares.add(getPositions().getV());
                    occupiedSquares.add(getPositions().getW());
                    break;
            }

            int ordinal = -1;
            // Takes the first free square in the order that board.squareIds returns them.
            for(Integer id : board.squareIds(squareId)) {
                if(!occupiedSquares.contains(id)) {
                    ordinal = id;
                    break;
                }
            }

            if(ordinal>-1) {
                if(moveHistory!=null && !moveHistory.isEmpty()) {
                    // A capture is logged as a backward entry (forward 0, state 0). restoreMarkers
                    // therefore traces it with getPreviousForSide, from the capture cell back to the
                    // base square.
                    moveHistory += "###" + piece + "," + position + "," + ordinal+",0,0";
                }else {
                    moveHistory = piece + "," + position + "," + ordinal+",0,0";
                }

                setPiecePosition(piece,ordinal);
                // The extra-turn flag later lets tryRelease succeed without a 6.
                setExtraTurn(true);
            }
        }
    }

    /**
     * Counts this player's four pieces that stand on BASE cells; an unknown player id gives 0.
     */
    public int countAtBase() {
        int total = 0;
        if(this.playerId.equals("p1")) {
            if(board.findSquare(getPositions().getE()).getCellType().equals(BoardCell.CellType.BASE)) {
                total++;
            }
            if(board.findSquare(getPositions().getF()).getCellType().equals(BoardCell.CellType.BASE)) {
                total++;
            }
            if(board.findSquare(getPositions().getG()).getCellType().equals(BoardCell.CellType.BASE)) {
                total++;
            }
            if(board.findSquare(getPositions().getH()).getCellType().equals(BoardCell.CellType.BASE)) {
                total++;
            }
        }else if(this.playerId.equals("p2")) {
            if(board.findSquare(getPositions().getI()).getCellType().equals(BoardCell.CellType.BASE)) {
                total++;
            }
            if(board.findSquare(getPositions().getJ()).getCellType().equals(BoardCell.CellType.BASE)) {
                total++;
            }
            if(board.findSquare(getPositions().getK()).getCellType().equals(BoardCell.CellType.BASE)) {
                total++;
            }
            if(board.findSquare(getPositions().getL()).getCellType().equals(BoardCell.CellType.BASE)) {
                total++;
            }
        }else if(this.playerId.equals("p3")) {
            if(board.findSquare(getPositions().getN()).getCellType().equals(BoardCell.CellType.BASE)) {
                total++;
            }
            if(board.findSquare(getPositions().getO()).getCellType().equals(BoardCell.CellType.BASE)) {
                total++;
            }
            if(board.findSquare(getPositions().getP()).getCellType().equals(BoardCell.CellType.BASE)) {
                total++;
            }
            if(board.findSquare(getPositions().getQ()).getCellType().equals(BoardCell.CellType.BASE)) {
                total++;
            }
        }else if(this.playerId.equals("p4")) {
            if(board.findSquare(getPositions().getR()).getCellType().equals(BoardCell.CellType.BASE)) {
                total++;
            }
            if(board.findSquare(getPositions().getS()).getCellType().equals(BoardCell.CellType.BASE)) {
                total++;
            }
            if(board.findSquare(getPositions().getV()).getCellType().equals(BoardCell.CellType.BASE)) {
                total++;
            }
            if(board.findSquare(getPositions().getW()).getCellType().equals(BoardCell.CellType.BASE)) {
                total++;
            }
        }

        return total;
    }


    /**
     * Rolls the die in one of three modes: weighted during kick-start turns, mostly forced sixes
     * once progress is past the kick-start window, and a uniform 1 to 6 otherwise. Each call then
     * counts one turn and one roll and appends the value to rollHistory.
     */
    public void playTurn() {
        if(isKickStartTurn()) {
            rollWeighted();
        }else if(isPastKickStart()) {
            rollSafe();
        } else {
            rollRandom();
        }
        setTurnCount(getTurnCount()+1);
        rollCount++;
        rollHistory.add(getDiceRoll());
    }

    /**
     * Because && binds tighter than ||, this reads as: (all four pieces at home or base and
     * stuckTurns ≤ progress < stuckTurns + duration) or fewer turns played than the initial
     * kick-start count. With stuck turns 3 and duration 2, a player with no piece on the track
     * gets weighted rolls at progress 3 and 4. Every player gets them while turnCount is below the
     * initial count.
     */
    private boolean isKickStartTurn() {
        int roundsBeforeKickStarter = GamePreferences.getInstance().getInitialKickStartTurnCount();
        int stuckTurns = GamePreferences.getInstance().getTurnsToStuckPlayerKickStarter();
        return countAtHome()+countAtBase()==4 &&  getProgress()>stuckTurns-1 && getProgress()<stuckTurns+GamePreferences.getInstance().getStuckPlayerKickStarterDuration() || getTurnCount()<roundsBeforeKickStarter;
    }

    /**
     * True from progress stuckTurns + duration onward, which is 5 with the numbers above.
     * isKickStartTurn is tested first, so during the initial turns the weighted roll still wins.
     */
    private boolean isPastKickStart() {
        return getProgress()>GamePreferences.getInstance().getTurnsToStuckPlayerKickStarter()+GamePreferences.getInstance().getStuckPlayerKickStarterDuration()-1;
    }

    /**
     * nextInt(6) gives 0 to 5, shifted here to 1 to 6.
     */
    private void rollRandom() {
        Random random = new Random();
        setDiceRoll(random.nextInt(6)+1);
    }

    private void rollWeighted() {
        setDiceRoll(weightedRoll(diceWeights));
    }

    private void rollSafe() {
        int threshold = GamePreferences.getInstance().getTurnsToStuckPlayerKickStarter()+GamePreferences.getInstance().getStuckPlayerKickStarterDuration();
        // Progress at or above threshold reaches here through isPastKickStart. At threshold and
        // threshold + 1, half the rolls are weighted and half are a 6. From threshold + 2 on, the
        // roll is always 6.
        if(!new Random().nextBoolean() && getProgress()<threshold+2) {
            // Below threshold + 2, a 6 comes up with chance 1/2 + 1/2 × 2/7 = 9/14: the forced
            // half plus the weighted share.
            rollWeighted();
        }else {
            setDiceRoll(6);
        }
    }

    /**
     * Walks the faces from 1 upward, adding each weight to total until total exceeds bound, and
     * returns the last face added. With the createWeights table, bound 0 stops after face 1 (total
     * 1) and bound 4 stops after face 5. Bounds 5 and 6 both pass face 5 (total 5) and stop after
     * face 6 (total 7). Keys must run 1, 2, 3 and so on without gaps, because each weight.get(key)
     * is unboxed.
     */
    private int weightedRoll(HashMap<Integer, Integer> weight) {
        int total = 0;
        int key = 1;
        // One bound is drawn from 0 to 6, and weights are added key by key from 1 until the
        // running total passes it, so each face comes up in proportion to its weight.
        int bound = new Random().nextInt(totalWeight(weight));
        while(total<=bound) {
            total += weight.get(key);
            key++;
        }
        return Math.max(1, key-1);
    }

    /**
     * Sums all weights, 7 for the default table; this sum sets the range of the bound drawn in
     * weightedRoll.
     */
    private int totalWeight(HashMap<Integer, Integer> weight) {
        int total = 0;
        for(Integer key : weight.keySet()) {
            total += weight.get(key);
        }
        return total;
    }


    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isSelected() {
        return selected;
    }

    /**
     * Returns references to all four of this player's pieces in id order, whatever cell they stand
     * on; an unknown player id gives an empty array. Each Stats field is unboxed, so none may be
     * null.
     */
    public PieceRef[] getPieces() {
        List<PieceRef> refs = new ArrayList<>();
        switch(this.playerId) {
            case "p1":
                PieceRef ref = new PieceRef();
                ref.setPosition(getPositions().getE());
                ref.setId(1);
                PieceRef ref1 = new PieceRef();
                ref1.setPosition(getPositions().getF());
                ref1.setId(2);
                PieceRef ref2 = new PieceRef();
                ref2.setPosition(getPositions().getG());
                ref2.setId(3);
                PieceRef ref3 = new PieceRef();
                ref3.setPosition(getPositions().getH());
                ref3.setId(4);
                refs.add(ref);
                refs.add(ref1);
                refs.add(ref2);
                refs.add(ref3);
                break;
            case "p2":
                PieceRef ref4 = new PieceRef();
                ref4.setPosition(getPositions().getI());
                ref4.setId(5);
                PieceRef ref5 = new PieceRef();
                ref5.setPosition(getPositions().getJ());
                ref5.setId(6);
                PieceRef ref6 = new PieceRef();
                ref6.setPosition(getPositions().getK());
                ref6.setId(7);
                PieceRef ref7 = new PieceRef();
                ref7.setPosition(getPositions().getL());
                ref7.setId(8);
                refs.add(ref4);
                refs.add(ref5);
                refs.add(ref6);
                refs.add(ref7);
                break;
            case "p3":
                PieceRef ref8 = new PieceRef();
                ref8.setPosition(getPositions().getN());
                ref8.setId(9);
                PieceRef ref9 = new PieceRef();
                ref9.setPosition(getPositions().getO());
                ref9.setId(10);
                PieceRef ref10 = new PieceRef();
                ref10.setPosition(getPositions().getP());
                ref10.setId(11);
                PieceRef ref11 = new PieceRef();
                ref11.setPosition(getPositions().getQ());
                ref11.setId(12);
                refs.add(ref8);
                refs.add(ref9);
                refs.add(ref10);
                refs.add(ref11);
                break;
            case "p4":
                PieceRef ref12 = new PieceRef();
                ref12.setPosition(getPositions().getR());
                ref12.setId(13);
                PieceRef ref13 = new PieceRef();
                ref13.setPosition(getPositions().getS());
                ref13.setId(14);
                PieceRef ref14 = new PieceRef();
                ref14.setPosition(getPositions().getV());
                ref14.setId(15);
                PieceRef ref15 = new PieceRef();
                ref15.setPosition(getPositions().getW());
                ref15.setId(16);
                refs.add(ref12);
                refs.add(ref13);
                refs.add(ref14);
                refs.add(ref15);
                break;
        }

        return refs.toArray(new PieceRef[refs.size()]);
    }

    /**
     * Succeeds on a 6 while fewer than three rolls have been made since reset, after a capture
     * (extraTurn), or after a piece reached home (homeBonus). Success consumes both flags. It fails
     * while locked or once all four pieces are home.
     */
    public boolean tryRelease() {
        boolean successful = false;
        if(!isLocked()) {
            if(countAtHome()<4) {
                // When the roll came from playTurn, rollCount already includes it. After reset and
                // two playTurn calls it is 2, so a 6 succeeds; a 6 on the third call meets
                // rollCount 3 and needs one of the flags instead.
                if((getDiceRoll() == 6 && getRollCount() < 3) || hasExtraTurn() || hasHomeBonus()) {
                    setExtraTurn(false);
                    setHomeBonus(false);
                    successful = true;
                }
            }
        }
        return successful;
    }

    /**
     * Clears per-turn state: both bonus flags, the lock, the movable pieces, the roll counter and
     * the roll history. turnCount and the dice value are kept.
     */
    public void reset() {
        setExtraTurn(false);
        setHomeBonus(false);
        setLocked(false);
        clearMovablePieces();
        setRollCount(0);
        rollHistory.clear();
    }

    private boolean isLocked() {
        return locked;
    }

    private boolean hasExtraTurn() {
        return extraTurn;
    }

    private boolean hasHomeBonus() {
        return homeBonus;
    }

    private int getRollCount() {
        return rollCount;
    }

    private void setRollCount(int rollCount) {
        this.rollCount = rollCount;
    }

    private void setHomeBonus(boolean homeBonus) {
        this.homeBonus = homeBonus;
    }

    private void setExtraTurn(boolean extraTurn) {
        this.extraTurn = extraTurn;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    /**
     * Counts sixes only from the start of rollHistory and stops at the first other value. It is
     * true when the first three rolls since reset were all 6: [6,6,6] gives true, and [6,5,6,6,6]
     * gives false.
     */
    public boolean hasThreeSixes() {
        int threes = 0;
        for (Integer r : rollHistory) {
            if (r == 6) {
                threes++;
            } else {
                break;
            }
        }
        return threes > 2;
    }

    /**
     * Passes col straight to board.startSquares.
     */
    public int[] getPathFrom(int col) {
        return board.startSquares(col);
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    /**
     * Marker ids are 1-based; an id beyond the loaded list throws IndexOutOfBoundsException.
     */
    public int getTrackPosition(int markerId) {
        return trackPositions.get(markerId-1);
    }

    /**
     * Copies the unsaved history into the Stats M field, replacing whatever was there. With
     * nothing recorded since setPositions it writes an empty string. Does nothing when positions
     * is null.
     */
    public void saveHistory() {
        if(getPositions()!=null) {
            getPositions().setM(moveHistory==null?"":moveHistory);
        }
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public long getEndTime() {
        return endTime;
    }

    /**
     * Counts the P1 to P4 slots that are present and whose S value is 1; gives 0 when no slots
     * were set.
     */
    public int countFinished() {
        int counter = 0;
        if(playerState!=null) {
            if(playerState.getP1()!=null && playerState.getP1().getS()==1) {
               counter++;
            }


            if(playerState.getP2()!=null && playerState.getP2().getS()==1) {
                counter++;
            }

            if(playerState.getP3()!=null && playerState.getP3().getS()==1) {
                counter++;
            }

            if(playerState.getP4()!=null && playerState.getP4().getS()==1) {
                counter++;
            }
        }

        return counter;
    }

    /**
     * Counts this player's four pieces that stand on HOME cells; an unknown player id gives 0.
     * isKickStartTurn and tryRelease rely on this count.
     */
    public int countAtHome() {
        int total = 0;
        if(this.playerId.equals("p1")) {
            if(board.findSquare(getPositions().getE()).getCellType().equals(BoardCell.CellType.HOME)) {
                total++;
            }
            if(board.findSquare(getPositions().getF()).getCellType().equals(BoardCell.CellType.HOME)) {
                total++;
            }
            if(board.findSquare(getPositions().getG()).getCellType().equals(BoardCell.CellType.HOME)) {
                total++;
            }
            if(board.findSquare(getPositions().getH()).getCellType().equals(BoardCell.CellType.HOME)) {
                total++;
            }
        }else if(this.playerId.equals("p2")) {
            if(board.findSquare(getPositions().getI()).getCellType().equals(BoardCell.CellType.HOME)) {
                total++;
            }
            if(board.findSquare(getPositions().getJ()).getCellType().equals(BoardCell.CellType.HOME)) {
                total++;
            }
            if(board.findSquare(getPositions().getK()).getCellType().equals(BoardCell.CellType.HOME)) {
                total++;
            }
            if(board.findSquare(getPositions().getL()).getCellType().equals(BoardCell.CellType.HOME)) {
                total++;
            }
        }else if(this.playerId.equals("p3")) {
            if(board.findSquare(getPositions().getN()).getCellType().equals(BoardCell.CellType.HOME)) {
                total++;
            }
            if(board.findSquare(getPositions().getO()).getCellType().equals(BoardCell.CellType.HOME)) {
                total++;
            }
            if(board.findSquare(getPositions().getP()).getCellType().equals(BoardCell.CellType.HOME)) {
                total++;
            }
            if(board.findSquare(getPositions().getQ()).getCellType().equals(BoardCell.CellType.HOME)) {
                total++;
            }
        }else if(this.playerId.equals("p4")) {
            if(board.findSquare(getPositions().getR()).getCellType().equals(BoardCell.CellType.HOME)) {
                total++;
            }
            if(board.findSquare(getPositions().getS()).getCellType().equals(BoardCell.CellType.HOME)) {
                total++;
            }
            if(board.findSquare(getPositions().getV()).getCellType().equals(BoardCell.CellType.HOME)) {
                total++;
            }
            if(board.findSquare(getPositions().getW()).getCellType().equals(BoardCell.CellType.HOME)) {
                total++;
            }
        }

        return total;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public int getProgress() {
        return progress;
    }

    private int getTurnCount() {
        return turnCount;
    }

    private void setTurnCount(int turnCount) {
        this.turnCount = turnCount;
    }

    public int getPlayerCount() {
        return playerCount;
    }

    public void setPlayerState(Slots playerState) {
        this.playerState = playerState;
    }

    public void setPendingPiece(int pendingPiece) {
        this.pendingPiece = pendingPiece;
    }

    public int getPendingPiece() {
        return pendingPiece;
    }

    /**
     * Stores the value that buildMoves and tryRelease read; playTurn also sets it through the roll
     * methods.
     */
    public void setDiceRoll(int diceRoll) {
        this.diceRoll = diceRoll;
    }

    public int getDiceRoll() {
        return diceRoll;
    }

    /**
     * True when any piece outside this player's own group stands on tileId. Null fields are
     * skipped here, unlike in getPiecesAt.
     */
    private boolean isOccupiedAt(int tileId) {
        boolean occupied = false;
        if(this.playerId.equals("p1")) {
        }else if(this.playerId.equals("p2")) {
        }else if(this.playerId.equals("p3")) {
        }else if(this.playerId.equals("p4")) {
        }

        // An unknown player id falls through to 0 and is treated as p1.
        int playerIndex = 0;
        switch (this.playerId) {
            case "p1":
                playerIndex = 0;
                break;
            case "p2":
                playerIndex = 1;
                break;
            case "p3":
                playerIndex = 2;
                break;
            case "p4":
                playerIndex = 3;
                break;
        }

        int total = 0;
        switch (playerIndex) {
            case 0:
                total += getPositions().getI() != null && getPositions().getI() == tileId ? 1 : 0;
                total += getPositions().getJ() != null && getPositions().getJ() == tileId ? 1 : 0;
                total += getPositions().getK() != null && getPositions().getK() == tileId ? 1 : 0;
                total += getPositions().getL() != null && getPositions().getL() == tileId ? 1 : 0;
                total += getPositions().getN() != null && getPositions().getN() == tileId ? 1 : 0;
                total += getPositions().getO() != null && getPositions().getO() == tileId ? 1 : 0;
                total += getPositions().getP() != null && getPositions().getP() == tileId ? 1 : 0;
                total += getPositions().getQ() != null && getPositions().getQ() == tileId ? 1 : 0;
                total += getPositions().getR() != null && getPositions().getR() == tileId ? 1 : 0;
                total += getPositions().getS() != null && getPositions().getS() == tileId ? 1 : 0;
                total += getPositions().getV() != null && getPositions().getV() == tileId ? 1 : 0;
                total += getPositions().getW() != null && getPositions().getW() == tileId ? 1 : 0;
                break;
            case 1:
                total += getPositions().getE() != null && getPositions().getE() == tileId ? 1 : 0;
                total += getPositions().getF() != null && getPositions().getF() == tileId ? 1 : 0;
                total += getPositions().getG() != null && getPositions().getG() == tileId ? 1 : 0;
                total += getPositions().getH() != null && getPositions().getH() == tileId ? 1 : 0;
                total += getPositions().getN() != null && getPositions().getN() == tileId ? 1 : 0;
                total += getPositions().getO() != null && getPositions().getO() == tileId ? 1 : 0;
                total += getPositions().getP() != null && getPositions().getP() == tileId ? 1 : 0;
                total += getPositions().getQ() != null && getPositions().getQ() == tileId ? 1 : 0;
                total += getPositions().getR() != null && getPositions().getR() == tileId ? 1 : 0;
                total += getPositions().getS() != null && getPositions().getS() == tileId ? 1 : 0;
                total += getPositions().getV() != null && getPositions().getV() == tileId ? 1 : 0;
                total += getPositions().getW() != null && getPositions().getW() == tileId ? 1 : 0;
                break;
            case 2:
                total += getPositions().getE() != null && getPositions().getE() == tileId ? 1 : 0;
                total += getPositions().getF() != null && getPositions().getF() == tileId ? 1 : 0;
                total += getPositions().getG() != null && getPositions().getG() == tileId ? 1 : 0;
                total += getPositions().getH() != null && getPositions().getH() == tileId ? 1 : 0;
                total += getPositions().getI() != null && getPositions().getI() == tileId ? 1 : 0;
                total += getPositions().getJ() != null && getPositions().getJ() == tileId ? 1 : 0;
                total += getPositions().getK() != null && getPositions().getK() == tileId ? 1 : 0;
                total += getPositions().getL() != null && getPositions().getL() == tileId ? 1 : 0;
                total += getPositions().getR() != null && getPositions().getR() == tileId ? 1 : 0;
                total += getPositions().getS() != null && getPositions().getS() == tileId ? 1 : 0;
                total += getPositions().getV() != null && getPositions().getV() == tileId ? 1 : 0;
                total += getPositions().getW() != null && getPositions().getW() == tileId ? 1 : 0;
                break;
            case 3:
                total += getPositions().getE() != null && getPositions().getE() == tileId ? 1 : 0;
                total += getPositions().getF() != null && getPositions().getF() == tileId ? 1 : 0;
                total += getPositions().getG() != null && getPositions().getG() == tileId ? 1 : 0;
                total += getPositions().getH() != null && getPositions().getH() == tileId ? 1 : 0;
                total += getPositions().getI() != null && getPositions().getI() == tileId ? 1 : 0;
                total += getPositions().getJ() != null && getPositions().getJ() == tileId ? 1 : 0;
                total += getPositions().getK() != null && getPositions().getK() == tileId ? 1 : 0;
                total += getPositions().getL() != null && getPositions().getL() == tileId ? 1 : 0;
                total += getPositions().getN() != null && getPositions().getN() == tileId ? 1 : 0;
                total += getPositions().getO() != null && getPositions().getO() == tileId ? 1 : 0;
                total += getPositions().getP() != null && getPositions().getP() == tileId ? 1 : 0;
                total += getPositions().getQ() != null && getPositions().getQ() == tileId ? 1 : 0;
                break;

        }

        // A single piece on the tile is enough; how many share it does not matter.
        if(total>0) {
            occupied = true;
        }

        return occupied;
    }

    /**
     * Pair of a piece id (1 to 16) and its cell index, built by getPiecesAt and getPieces and read
     * by buildMoves. As a non-static inner class, each instance holds a reference to its
     * PlayerPieces.
     */
    public class PieceRef {
        private int id;
        private int position;

        int getId() {
            return id;
        }

        void setId(int id) {
            this.id = id;
        }

        int getPosition() {
            return position;
        }

        void setPosition(int position) {
            this.position = position;
        }
    }
}
