/*
 * Runs one online board-game match over Firebase Realtime Database, from matchmaking through turns
 * to the result. A player enters either through a request under cmd or through a shared room under
 * R; both routes end with a ticket in ps/<uid>. That ticket sets the match key and seat, and all
 * match traffic then lives under G/<matchKey>: status s, moves M, dice D, chat C, seat records
 * O/P, stats O/U and outcome O/W. Listeners for that subtree are attached when status becomes 2
 * and detached on finish, exit or connection loss; they report to the GameViewCallback. Each
 * client runs its own turn timer through MultiplayerHandler and moves the turn on by a transaction
 * keyed on the turn counter c, so a turn only advances once.
 */
package com.nortavo.others.board3;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.MutableData;
import com.google.firebase.database.Query;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.Transaction;
import com.google.firebase.database.ValueEventListener;
import com.google.gson.Gson;
import com.nortavo.game.LudoMenu;
import com.nortavo.game.cache.AppUtils;
import com.nortavo.game.cache.GamePreferences;
import com.nortavo.game.cache.ToastHelper;
import com.nortavo.others.model.Account;
import com.nortavo.others.model.PlayerStats;
import com.nortavo.others.model.Seats;
import com.nortavo.others.board2.CoinDistributionResult;
import com.nortavo.others.board2.PlayerState;
import com.nortavo.others.board2.Report;
import com.nortavo.others.board2.ServerTimeSync;
import com.nortavo.others.board2.Slots;
import com.nortavo.others.board2.Stats;
import com.nortavo.others.board2.Ticket;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import org.json.JSONObject;

public class RealTimeMultiplayer {
    //Match and view management variables
    private DatabaseReference database;
    /**
     * Replaced together with database in assignServer; its current user's uid keys ps, cmd and the
     * room seats.
     */
    private FirebaseAuth auth;
    private GameViewCallback callback;
    /**
     * Seat "p1".."p4" taken from the ticket in assignServer; empty until then, so turn checks
     * against currentTurnUser fail before a match is assigned.
     */
    private String mySeat = "";

    /**
     * Seat count handed from createRoomFlow to requestMatch, where it goes out as the last field
     * of the cmd request.
     */
    int seatCount;


    //match status
    private int matchStatus = -1;

    //statistics of players
    private Ticket playerStatus;
    /**
     * Static, so every instance shares the current match key. reset and status 3 null it, and most
     * listener removals only run while it is set.
     */
    private static String matchKey = null;
    /**
     * Last move snapshot from moveListener. addChangedFields diffs against it, so sendMove needs
     * at least one move snapshot first.
     */
    private Stats lastMove;
    public boolean matchStarted = false;
    private int playerMode = 1;// modes : 1 (two players), 2 (three players), 3 (four players)
    private boolean roomCreated;
    private String roomId;
    private boolean isHost;
    private boolean joined;
    /**
     * Per-seat stats read once from G/<matchKey>/O/U by loadUserStats; getPlayerStats reads from
     * it.
     */
    private Seats userStats;
    /**
     * Latest G/<matchKey>/O/P snapshot. getNextSeat, sendMove and applyFinishedFlags read seat
     * status s from it: exitMatch writes 3 for a leaving seat and sendMove writes 4 for a skipping
     * seat, and only seats at 1 receive the turn.
     */
    private Slots matchState;
    /**
     * Result under O/W, replaced on every outcomeListener event. checkPlayerStatuses,
     * checkPlayerStatusOnResume and surrenderOwner set its winner field in place.
     */
    private CoinDistributionResult outcome;
    /**
     * Blocks a second stats read while one is in flight; the read's callbacks clear it.
     */
    private boolean statsLoading;

    // references to the listeners
    private Query moveRef;
    private DatabaseReference playersRef;
    private DatabaseReference diceRef;
    private Query statusRef;
    private DatabaseReference roomRef;
    private Query outcomeRef;
    /**
     * Starting O/P record (p1 and p2 at status 1, count 0). prepareMatch and roomListener build
     * it, and listenPlayers writes it when no seat snapshot has arrived yet.
     */
    Slots match;
    /**
     * Counts leaveBeforeStart calls. Past three, onLeaveComplete fires even when the transaction
     * reports an error.
     */
    private int leaveCount;
    String modeKey;
    /**
     * connected mirrors .info/connected and gates sends, moves and timeouts. reconnected is false
     * from a connection drop until the reconnect is handled. gameStarted turns true at status 2
     * and stops listenMatchStatus from writing s again.
     */
    private boolean turnPending, connected = true, gameStarted = false, reconnected = true;

    private int roomSize;
    /**
     * Delay last computed for the turn timer. It is reused by diceListener and sent to the UI as
     * the first half of the "timeout,timestamp" string.
     */
    private long turnTimeoutMs =15000;
    /**
     * Static handler shared by all instances. Once reset nulls it, startTurnTimer and
     * stopTurnTimer do nothing until a new instance is built.
     */
    private static MultiplayerHandler timerHandler;
    /**
     * Seat that holds the turn according to the last accepted move; empty when no seat received
     * it.
     */
    private String currentTurnUser = "";
    private String modeCode = "2";
    /**
     * Counter c of the last accepted move. A snapshot with a lower c is ignored, and one with the
     * same c only refreshes the timer.
     */
    private int turnNumber = 0;
    /**
     * Turn number carried in the latest dice value ("value~turn"); stays -1 until the first roll
     * is read.
     */
    private int turnCounter = -1;
    private List<String> roomKeys = new ArrayList<String>(2);
    /**
     * Server timestamp of the last accepted move. diceListener measures the remaining turn time
     * from it.
     */
    private Object turnTimestamp;
    /**
     * Holds the turnCounter value seen at the last accepted move, so a skip flag is only counted
     * while no new dice roll has arrived in between.
     */
    private int lastSkipCheck = 0;

    /**
     * The context is stored in the handler and cast to Activity when a timer fires, so it has to
     * be an Activity.
     */
    public RealTimeMultiplayer(Context context, DatabaseReference database,
                               FirebaseAuth auth) {
        this.database = database;
        this.auth = auth;
        timerHandler = new MultiplayerHandler(context, this);
    }

    public void setCallback(GameViewCallback callback){
        this.callback = callback;
    }

    /**
     * Mode 1 with code "2". The code and room size also name the queue node M_<code>_<size> that
     * leaveBeforeStart clears.
     */
    public void startTwoPlayer(int roomSize) {
        this.playerMode = 1;
        this.modeCode = "2";
        this.roomSize = roomSize;
        createRoomFlow("2",this.roomSize);
    }

    /**
     * Mode 3 with code "4": four seats in getNextSeat, and chat channels m3 and m4 are also heard.
     */
    public void startFourPlayer(int roomSize) {
        this.playerMode = 3;
        this.modeCode = "4";
        this.roomSize = roomSize;
        createRoomFlow("4",this.roomSize);
    }

    /**
     * Writes this seat's move as one multi-path update under G/<matchKey>. M/u is the next holder,
     * M/c is turnNumber + 1 (the value other clients use to see a new turn), M/t is the server
     * time, and the piece fields are only those that changed. Nothing is sent when offline, when
     * not holding the turn, or with no match key.
     */
    public void sendMove(Stats stats, boolean hasPendingMove, boolean skipUser) {
        if (!connected) {
            return;
        }
        // The turn number is read before anything else, so the counter written is one above the
        // turn this move was made in.
        int myTurn = turnNumber;
        if (!currentTurnUser.equals(mySeat) || matchKey == null)
            return;
        HashMap<String, Object> map = new HashMap<>();
        String nextSeat = getNextSeat(stats.getU());
        // In two-player mode a skip leaves M/u empty, so no seat holds the turn and onMoveChanged
        // starts no timer.
        if (skipUser && playerMode == 1) {
            nextSeat = "";
        } else if (skipUser && playerMode > 1) {
            // Counts the other seats still at status 1. Example: this client is p1, p2 is at 1 and
            // p3 is at 3, so the count is 1, nextSeat is emptied and the turn goes to no one.
            int activePlayers = 0;
            if (matchState.getP1() != null && !mySeat.equals("p1") && matchState.getP1().getS() == 1) {
                activePlayers++;
            }
            if (matchState.getP2() != null && !mySeat.equals("p2") && matchState.getP2().getS() == 1) {
                activePlayers++;
            }
            if (matchState.getP3() != null && !mySeat.equals("p3") && matchState.getP3().getS() == 1) {
                activePlayers++;
            }
            if (matchState.getP4() != null && !mySeat.equals("p4") && matchState.getP4().getS() == 1) {
                activePlayers++;
            }
            if (activePlayers <= 1) {
                nextSeat = "";
            }
        }
        // A pending move keeps the turn with the mover; otherwise it passes on. Example: p1 moves
        // in a two-player game; with hasPendingMove M/u is "p1", without it M/u is "p2".
        String user = (!skipUser && hasPendingMove) ? stats.getU() : nextSeat;
        map.put("M/u", user);
        map.put("M/c", myTurn + 1);
        map.put("M/t", ServerValue.TIMESTAMP);
        map.put("M/m", stats.getM());

        if (playerMode > 1) {
            // The fixed values are applied before the diff, so a seat that has left gets its
            // fields written as changes.
            applyFinishedFlags(stats);
        }
        addChangedFields(map, stats);

        // The skip marks this seat with status 4 in the same update. checkPlayerStatuses reacts to
        // 4 once the seat snapshot comes back.
        if (skipUser) {
            map.put("O/P/" + mySeat + "/s", 4);
        }
        Log.d(LudoMenu.TAG, "changed move :\n" + new Gson().toJson(stats));
        Log.d(LudoMenu.TAG, "sending move :\n" + map);
        database.child("G").child(matchKey).updateChildren(map);
    }

    /**
     * Adds M/<field> only for piece fields whose value differs from lastMove, using a null-aware
     * comparison, so unchanged fields keep their server values. Example: lastMove.getG() is null
     * and stats.getG() is 5, so M/g = 5 is added; if both are 5, nothing is added. Fields u, c, t
     * and m are written by sendMove itself.
     */
    private void addChangedFields(HashMap<String, Object> map, Stats stats) {

        if (this.lastMove.getE() == null ? stats.getE() != null : !this.lastMove.getE().equals(stats.getE())) {
            map.put("M/e", (stats.getE()));
        }

        if (this.lastMove.getF() == null ? stats.getF() != null : !this.lastMove.getF().equals(stats.getF())) {
            map.put("M/f", (stats.getF()));
        }
        if (this.lastMove.getG() == null ? stats.getG() != null : !this.lastMove.getG().equals(stats.getG())) {
            map.put("M/g", (stats.getG()));
        }

        if (this.lastMove.getH() == null ? stats.getH() != null : !this.lastMove.getH().equals(stats.getH())) {
            map.put("M/h", (stats.getH()));
        }


        if (this.lastMove.getI() == null ? stats.getI() != null : !this.lastMove.getI().equals(stats.getI())) {
            map.put("M/i", (stats.getI()));
        }

        if (this.lastMove.getJ() == null ? stats.getJ() != null : !this.lastMove.getJ().equals(stats.getJ())) {
            map.put("M/j", (stats.getJ()));
        }


        if (this.lastMove.getK() == null ? stats.getK() != null : !this.lastMove.getK().equals(stats.getK())) {
            map.put("M/k", (stats.getK()));
        }

        if (this.lastMove.getL() == null ? stats.getL() != null : !this.lastMove.getL().equals(stats.getL())) {
            map.put("M/l", (stats.getL()));
        }

        if (this.lastMove.getN() == null ? stats.getN() != null : !this.lastMove.getN().equals(stats.getN())) {
            map.put("M/n", (stats.getN()));
        }

        if (this.lastMove.getO() == null ? stats.getO() != null : !this.lastMove.getO().equals(stats.getO())) {
            map.put("M/o", (stats.getO()));
        }

        if (this.lastMove.getP() == null ? stats.getP() != null : !this.lastMove.getP().equals(stats.getP())) {
            map.put("M/p", (stats.getP()));
        }

        if (this.lastMove.getQ() == null ? stats.getQ() != null : !this.lastMove.getQ().equals(stats.getQ())) {
            map.put("M/q", (stats.getQ()));
        }

        if (this.lastMove.getR() == null ? stats.getR() != null : !this.lastMove.getR().equals(stats.getR())) {
            map.put("M/r", (stats.getR()));
        }
        if (this.lastMove.getS() == null ? stats.getS() != null : !this.lastMove.getS().equals(stats.getS())) {
            map.put("M/s", (stats.getS()));
        }
        if (this.lastMove.getV() == null ? stats.getV() != null : !this.lastMove.getV().equals(stats.getV())) {
            map.put("M/v", (stats.getV()));
        }

        if (this.lastMove.getW() == null ? stats.getW() != null : !this.lastMove.getW().equals(stats.getW())) {
            map.put("M/w", (stats.getW()));
        }
    }

    /**
     * Publishes the roll as "<dice>~<turn>", for example a 6 in turn 12 gives "6~12". diceListener
     * splits on "~" and stores the turn part in turnCounter. Only the seat holding the turn can
     * send.
     */
    public void sendDice(int dice){
        int myTurn = turnNumber;
        boolean timerOn = currentTurnUser.equals(mySeat);
        if(!timerOn )
            return;
        if(matchKey == null)
            return;
        HashMap<String,Object> map = new HashMap<>();
        map.put("D", dice+"~"+myTurn);
        database.child("G").child(matchKey).updateChildren(map);
    }

    /**
     * Leaves a running match. It stops the timer, deletes the ps ticket and detaches listeners,
     * then hands the turn on if this seat still holds it, and finally sets its own seat status to
     * 3. Handing the turn on first spares the other seats a full timeout. The seat record checked
     * is the last matchState received.
     */
    public void exitMatch() {
        if(matchKey == null)
            return;
        stopTurnTimer();
        clearPlayerStatus();
        stopListening();
        PlayerState oUser = null;

        if((mySeat != null)&&(this.matchState != null)){
            switch (mySeat){
                case ("p1"):{
                    oUser = matchState.getP1();
                }
                break;
                case ("p2"):{
                    oUser = matchState.getP2();
                }
                break;
                case ("p3"):{
                    oUser = matchState.getP3();
                }
                break;

                case ("p4"):{
                    oUser = matchState.getP4();
                }
                break;
            }
        }

        if(oUser != null && oUser.getS() == 1) {
            if ((currentTurnUser != null) && (mySeat != null)) {
                if (currentTurnUser.equals(mySeat)) {
                    String user = getNextSeat(currentTurnUser);
                    // getNextSeat returns an empty string rather than null when no seat qualifies,
                    // so this branch always runs and may write an empty holder.
                    if (user != null) {
                        HashMap<String, Object> turnMap = new HashMap<>();
                        turnMap.put("M/u", user);
                        turnMap.put("M/m", "");
                        turnMap.put("M/c", (turnNumber + 1));
                        turnMap.put("M/t", ServerValue.TIMESTAMP);
                        database.child("G").child(matchKey).updateChildren(turnMap);
                    }
                }
            }
        }
        // Status 3 is what checkPlayerStatuses and checkPlayerStatusOnResume read as this seat
        // having left, and it gives the win to the other seat.
        database.child("G").child(matchKey).child("O").child("P").child(mySeat).child("s").setValue(3).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> task) {
                if(task.isSuccessful()){
                    ToastHelper.getInstance().showMessageText("exit success");
                }else{
                    ToastHelper.getInstance().showMessageText("exit fail");
                    ToastHelper.getInstance().showMessageText(task.getException().toString());
                }
            }
        });
    }

    /**
     * Uses the stored roomSize; leaveBeforeStart itself builds the node name from the field and
     * not from its argument.
     */
    public void leave(){
        this.leaveBeforeStart(roomSize);
    }

    /**
     * True when the signed-in uid sits in any of the four seat slots; it needs a current user.
     */
    private boolean isInRoom(Report room) {
        boolean flag = false;
        if (room != null) {
            String uid = auth.getCurrentUser().getUid();
            if (room.getP1() != null && room.getP1().equals(uid)) {
                flag = true;
            }
            if (!flag && room.getP2() != null && room.getP2().equals(uid)) {
                flag = true;
            }
            if (!flag && room.getP3() != null && room.getP3().equals(uid)) {
                flag = true;
            }
            if (!flag && room.getP4() != null && room.getP4().equals(uid)) {
                flag = true;
            }
        }
        return flag;
    }

    public CoinDistributionResult getOutcome() {
        return outcome;
    }

    /**
     * Clears the static match key and timer handler as well as listeners. The handler stays null
     * until a new instance is constructed, so no turn timers run in between.
     */
    public void reset() {
        stopListening();
        turnNumber = 0;
        timerHandler = null;
        matchKey = null;
    }

    public String getMatchKey() {
        return matchKey;
    }

    public void setRoomId(String roomId) {
        this.roomId = roomId;
    }

    public void setRoomCreated(boolean roomCreated) {
        this.roomCreated = roomCreated;
    }

    public boolean isRoomCreated() {
        return this.roomCreated;
    }

    public String getRoomId() {
        return this.roomId;
    }

    public void setJoined(boolean joined) {
        this.joined = joined;
    }

    public boolean isJoined() {
        return this.joined;
    }


    public int getPlayerMode() {
        return this.playerMode;
    }

    public void setTurnPending(boolean turnPending) {
        this.turnPending = turnPending;
    }

    public String getMySeat() {
        return mySeat;
    }

    public int getMatchStatus() {
        return matchStatus;
    }

    /**
     * Maps "p2", "p3" and "p4" to the matching numbered Seats fields; any other seat reads the
     * first set. Returns null while stats are not loaded and starts a load, so the caller has to
     * ask again later.
     */
    public PlayerStats getPlayerStats(String seat) {
        PlayerStats stat = null;
        if (userStats != null) {
            if (seat.equals("p2")) {
                stat = new PlayerStats();
                stat.setM(userStats.getM2());
                stat.setCM(userStats.getCM2());
                stat.setL(userStats.getL2());
            } else if (seat.equals("p3")) {
                stat = new PlayerStats();
                stat.setM(userStats.getM3());
                stat.setCM(userStats.getCM3());
                stat.setL(userStats.getL3());
            } else if (seat.equals("p4")) {
                stat = new PlayerStats();
                stat.setM(userStats.getM4());
                stat.setCM(userStats.getCM4());
                stat.setL(userStats.getL4());
            } else {
                stat = new PlayerStats();
                stat.setM(userStats.getM1());
                stat.setCM(userStats.getCM1());
                stat.setL(userStats.getL1());
            }
        } else {
            loadUserStats(matchKey);
        }
        return stat;
    }


    /**
     * Queues a matchmaking request in cmd/<uid> as a "~"-joined string: nanoTime key, name,
     * avatar, server id, mode and room size. The old ps ticket is deleted first so a stale one
     * cannot trigger playerStatusListener. Once the write completes, the client waits on ps/<uid>.
     */
    private void requestMatch(String mode, int roomSize) {
        String uid = auth.getCurrentUser().getUid();
        String uName = GamePreferences.getInstance().loadUserData().getN();
        String uPic = GamePreferences.getInstance().loadUserData().getA();
        clearPlayerStatus();
        String requestKey = String.valueOf(System.nanoTime());
        database.child("cmd").child(uid).setValue(requestKey + "~" + uName + "~" + uPic + "~" + pickServerId() + "~" + mode + "~" + roomSize)
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(Task<Void> task) {
                        ToastHelper.getInstance().showMessageText("commands created " + task.isComplete());
                        // isComplete is also true for a failed write, so the listener is attached
                        // either way; the failure listener only adds a toast.
                        if (task.isComplete()) {
                            listenPlayerStatus();

                        } else {
                            ToastHelper.getInstance().showMessageText("Not Complete=>");
                        }
                    }
                }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                ToastHelper.getInstance().showMessageText("Fail Excep=>" + e.getMessage());
            }
        });

    }

    /**
     * Builds the starting two-seat O/P record, which listenPlayers writes later, then sends the
     * request.
     */
    private void prepareMatch(){

        match = new Slots();

        PlayerState player1 = new PlayerState();
        player1.setS(1);
        player1.setK(0);
        match.setP1(player1);

        PlayerState player2 = new PlayerState();
        player2.setS(1);
        player2.setK(0);
        match.setP2(player2);


        requestMatch(modeKey,seatCount);

    }

    /**
     * Stores mode and seat count in fields because prepareMatch reads them from there.
     */
    private void createRoomFlow(String modeKey, int seatCount) {

        Log.i(this.getClass().getSimpleName(), "getMatch for create command");
        this.modeKey = modeKey;
        this.seatCount = seatCount;

        prepareMatch();

    }


    /**
     * Detaches commandListener from cmd and deletes this user's own request.
     */
    public void removeCommandListener(){

        database.child("cmd").removeEventListener(commandListener);

        database.child("cmd").child(auth.getCurrentUser().getUid()).setValue(null);

    }

    /**
     * Pairs requests read from the cmd children. The first child's first "~" field becomes the
     * match id. For the first other-user entry found, this client gets seat p1 when that entry
     * came first and p2 otherwise, and the opponent name and avatar fields are filled from
     * positions 3 and 4 of that entry's string. The ticket is written to ps/<uid>, where
     * playerStatusListener picks it up, and the listener detaches itself.
     */
    ValueEventListener commandListener = new ValueEventListener() {
        @Override
        public void onDataChange(DataSnapshot snapshot) {
            Log.i(this.getClass().getSimpleName(), "CommandCreateListener.onDataChange");
            if (snapshot != null) {
                roomKeys.clear();
                String roomName = null;
                int i = 0;
                for (DataSnapshot child : snapshot.getChildren()) {
                    if (i == 0) {
                        roomName = child.getValue(String.class).split("~")[0];
                    }
                    if (!child.getKey().equals(auth.getCurrentUser().getUid())) {
                        roomKeys.add(snapshot.getKey());
                        String[] arr = child.getValue(String.class).split("~");
                        Ticket stats = new Ticket();
                        stats.setS(1L);
                        stats.setId(roomName);
                        if (i == 0) {
                            stats.setW("p1");
                            stats.setN2(arr[3]);
                            stats.setAv2(arr[4]);
                        } else {
                            stats.setW("p2");
                            stats.setN1(arr[3]);
                            stats.setAv1(arr[4]);
                        }
                        database.child("ps").child(auth.getCurrentUser().getUid()).setValue(stats);

                        database.child("cmd").removeEventListener(this);
                        database.child("cmd").child(auth.getCurrentUser().getUid()).setValue(null);

                    } else {
                        roomKeys.add(snapshot.getKey());

                    }
                    i++;
                }
            }
        }

        @Override
        public void onCancelled(DatabaseError databaseError) {
            Log.d("LudoMenu", "RealTimeMultiplayer.commandCreateListener.onCancelled:" + databaseError);
        }
    };


    /**
     * Handles ps/<uid>. Any value first deletes the cmd request. A ticket flagged isM means still
     * waiting. A ticket with an id is stored, sets the player mode from the number of named seats,
     * and goes to assignServer.
     */
    private ValueEventListener playerStatusListener = new ValueEventListener() {
        @Override
        public void onDataChange(DataSnapshot snapshot) {
            ToastHelper.getInstance().showMessageText("Player Status=>. : " + snapshot);
            Log.d(LudoMenu.TAG, "player status : "+ snapshot);
            if (snapshot != null && snapshot.getValue() != null) {
                database.child("cmd").child(auth.getCurrentUser().getUid()).setValue(null);
                Ticket stats = snapshot.getValue(Ticket.class);
                if(stats == null)
                    ToastHelper.getInstance().showMessageText("Player Stats null"+snapshot);
                else if(stats.isM()){
                    ToastHelper.getInstance().showMessageText("waiting for other player");
                }else if(stats.getId() != null) {
                    ToastHelper.getInstance().showMessageText("Match created.");

                    playerStatus = stats;
                    playerMode = getModeOfStatus(stats);
                    assignServer(stats);
                }else{
                    ToastHelper.getInstance().showMessageText("not created");
                }
            }else{
                ToastHelper.getInstance().showMessageText("player Value null");
            }
        }

        @Override
        public void onCancelled(DatabaseError databaseError) {
            ToastHelper.getInstance().showMessageText("playerstatuslistener=>"+databaseError.getMessage());
        }
    };


    /**
     * A ticket server of 1 uses the current connection directly. Any other number looks up stored
     * JSON app info under that id and signs in to that database; the returned auth and database
     * replace the fields before the match is listened to. With no app info or no activity, nothing
     * happens and the match is never listened to.
     */
    private void assignServer(final Ticket status) {
        Log.e(LudoMenu.TAG, "assignedServer : " + status.getS());
        if (status.getS() == Long.parseLong("1")) {
            RealTimeMultiplayer.matchKey = status.getId();
            this.mySeat = status.getW();
            listenMatchStatus(RealTimeMultiplayer.matchKey);
        } else {
            String agsStr = GamePreferences.getInstance().getAppInfo(String.valueOf(status.getS()));
            if (agsStr != null && callback.getActivity() != null) {
                AppUtils.signInWithTokenAndDatabase(callback.getActivity(),
                        new Gson().fromJson(agsStr, JSONObject.class),
                        String.valueOf(status.getS()),
                        new AppUtils.AuthDbCallback() {
                            @Override
                            public void onAuthReady(FirebaseAuth auth, DatabaseReference database) {
                                RealTimeMultiplayer.this.auth = auth;
                                RealTimeMultiplayer.this.database = database;
                                matchKey = status.getId();
                                mySeat = status.getW();
                                listenMatchStatus(matchKey);
                            }
                        });

            }

        }
    }


    /**
     * On resume, reads O/P once and applies the same end rules as checkPlayerStatuses, but only
     * locally: it stops the timer and listeners and reports the outcome without writing anything.
     * It only runs after status 2 was seen, only looks at p1 and p2, and needs both seats and
     * outcome to be present.
     */
    public void checkPlayerStatusOnResume() {
        Log.d(LudoMenu.TAG, "RealTimeMultiplayer.checkPlayerStatusOnResume ");
        if (matchKey == null || matchKey.isEmpty() || !gameStarted)
            return;
        database.child("G")
                .child(matchKey).child("O").child("P").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                Log.d(LudoMenu.TAG, "RealTimeMultiplayer.checkPlayerStatusOnResume.onData:" + dataSnapshot);
                if (dataSnapshot != null && dataSnapshot.getValue() != null) {
                    Slots match = dataSnapshot.getValue(Slots.class);
                    boolean matchEnded = false;
                    if (match != null) {


                        // Status 4 is only judged by the p1 client. Example: p1 reads p2 at 4, so
                        // the winner is set to "p2" and the match ends.
                        if (match.getP1().getS() == 4 && mySeat.equals("p1")) {
                            matchStarted = false;
                            outcome.setW1("p1");
                            matchEnded = true;
                        } else if (match.getP2().getS() == 4 && mySeat.equals("p1")) {
                            matchStarted = false;
                            outcome.setW1("p2");
                            matchEnded = true;
                        }

                        // A later rule overwrites the winner set by an earlier one, so when
                        // several rules match, the last one decides.
                        if (match.getP1().getS() == 3) {
                            outcome.setW1("p2");
                            matchEnded = true;
                        } else if (match.getP2().getS() == 3) {
                            outcome.setW1("p1");
                            matchEnded = true;
                        }
                        // three skipped turns end the match as well
                        if (match.getP1().getSKIP() == 3) {
                            outcome.setW1("p2");
                            matchEnded = true;
                        } else if (match.getP2().getSKIP() == 3) {
                            outcome.setW1("p1");
                            matchEnded = true;
                        }

                        // Timer and listeners are stopped before the callback so no further
                        // snapshot or timeout can act on the finished match.
                        if (matchEnded) {
                            stopTurnTimer();
                            stopListening();
                            if (callback != null) {
                                callback.onMatchFinished(outcome);
                            }
                        }

                    }
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    /**
     * Listener Methods
     */

    public void listenPlayerStatus() {
        // Registers playerStatusListener on ps/<uid>; used after a request or room join and again
        // after a reconnect, when the stored ticket leads back into the match.
        database.child("ps").child(auth.getCurrentUser().getUid()).addValueEventListener(playerStatusListener);
    }


    /**
     * Clears the waiting-queue entry M_<modeCode>_<roomSize>/uid in a transaction, but only when
     * its string contains this uid; otherwise it aborts. An abort still reaches onComplete with no
     * error, so onLeaveComplete fires whenever there is no error, and after three calls it fires
     * even with an error.
     */
    private void leaveBeforeStart(final int roomSize) {
        leaveCount++;
        database.child("M_" + modeCode + "_" + this.roomSize)
                .child("uid")
                .runTransaction(new Transaction.Handler() {
                    @Override
                    public Transaction.Result doTransaction(MutableData mutableData) {
                        Log.e("leaveGameBeforeStart ", " mutableData " + mutableData);
                        if (mutableData.getValue() == null) {
                            return Transaction.abort();
                        }
                        String usersStr = mutableData.getValue(String.class);
                        if (auth.getCurrentUser() == null) {
                            return Transaction.abort();
                        }
                        String id = auth.getCurrentUser().getUid();
                        if (usersStr != null && usersStr.contains(id)) {
                            mutableData.setValue(null);
                            return Transaction.success(mutableData);
                        } else {
                            return Transaction.abort();
                        }
                    }

                    @Override
                    public void onComplete(DatabaseError databaseError, boolean committed, DataSnapshot currentData) {
                        Log.e("leaveGameBeforeStart ", " onComplete " + committed);
                        if (databaseError == null||leaveCount>3) {
                            callback.onLeaveComplete();
                        }
                    }
                });
    }


    /**
     * For each seat whose status is 3, overwrites that seat's four piece fields with fixed values:
     * E–H for p1, I–L for p2, N–Q for p3, and R, S, V, W for p4. The passed Stats is changed in
     * place, which is why sendMove and onMoveChanged call it before diffing or showing.
     */
    private void applyFinishedFlags(Stats stats) {
        if (matchState != null) {
            if (matchState.getP1() != null && matchState.getP1().getS() == 3) {
                stats.setE(77);
                stats.setF(78);
                stats.setG(79);
                stats.setH(80);
            }
            if (matchState.getP2() != null && matchState.getP2().getS() == 3) {
                stats.setI(81);
                stats.setJ(82);
                stats.setK(83);
                stats.setL(84);
            }
            if (matchState.getP3() != null && matchState.getP3().getS() == 3) {
                stats.setN(85);
                stats.setO(86);
                stats.setP(87);
                stats.setQ(88);
            }
            if (matchState.getP4() != null && matchState.getP4().getS() == 3) {
                stats.setR(89);
                stats.setS(90);
                stats.setV(91);
                stats.setW(92);
            }
        }
    }

    /**
     * Field-by-field copy, so the UI gets an object apart from lastMove, which later diffs compare
     * against.
     */
    private Stats copyMove(Stats source){
        Stats copy = new Stats();
        copy.setM(source.getM());
        copy.setU(source.getU());
        copy.setC(source.getC());
        copy.setT(source.getT());
        copy.setSk(source.getSk());
        copy.setE(source.getE());
        copy.setF(source.getF());
        copy.setG(source.getG());
        copy.setH(source.getH());
        copy.setI(source.getI());
        copy.setJ(source.getJ());
        copy.setK(source.getK());
        copy.setL(source.getL());
        copy.setN(source.getN());
        copy.setO(source.getO());
        copy.setP(source.getP());
        copy.setQ(source.getQ());
        copy.setR(source.getR());
        copy.setS(source.getS());
        copy.setV(source.getV());
        copy.setW(source.getW());
        return copy;
    }

    /**
     * Per instance, so this client tries to seed the move node at most once; the transaction below
     * also leaves an existing node alone.
     */
    private boolean statsInitialized;
    /**
     * Swaps the move listener onto G/<matchKey>/M. The first call also seeds the starting move
     * with turn "p1", counter 0, empty m and server time. onMoveChanged always treats counter 0 as
     * a new turn, so the seed starts p1's timer.
     */
    private void listenMoves(String matchKey) {
        if (moveRef != null && RealTimeMultiplayer.matchKey != null) {
            moveRef.removeEventListener(moveListener);
        }
        if (matchKey == null || matchKey.isEmpty())
            return;
        moveRef = database.child("G").child(matchKey).child("M");
        moveRef.keepSynced(false);

        if (!statsInitialized) {
            statsInitialized = true;
            final Stats stats = new Stats();
            stats.setE(77);
            stats.setF(78);
            stats.setG(79);
            stats.setH(80);
            stats.setU("p1");
            stats.setC(0);
            stats.setT(ServerValue.TIMESTAMP);
            stats.setI(85);
            stats.setJ(86);
            stats.setK(87);
            stats.setL(88);
            stats.setM("");

            // written once per match: a seat that starts late keeps the moves already made
            database.child("G").child(matchKey).child("M").runTransaction(new Transaction.Handler() {
                @Override
                public Transaction.Result doTransaction(MutableData mutableData) {
                    if (mutableData.getValue() != null) {
                        return Transaction.abort();
                    }
                    mutableData.setValue(stats);
                    return Transaction.success(mutableData);
                }

                @Override
                public void onComplete(DatabaseError databaseError, boolean b, DataSnapshot dataSnapshot) {
                }
            });

        }

        moveRef.addValueEventListener(moveListener);
    }

    /**
     * Stores each snapshot as lastMove before handling it, so addChangedFields diffs against the
     * latest server move.
     */
    private ValueEventListener moveListener = new ValueEventListener() {
        @Override
        public void onDataChange(DataSnapshot dataSnapshot) {
            if (dataSnapshot != null) {
                Log.d(LudoMenu.TAG, "moveListener : "+ dataSnapshot);
                Stats stats = dataSnapshot.getValue(Stats.class);
                if (stats != null) {

                    lastMove = stats;
                    onMoveChanged(stats);

                }
            }
        }

        @Override
        public void onCancelled(DatabaseError databaseError) {

        }
    };

    /**
     * Accepts or filters a move snapshot by its counter c against turnNumber. A lower c is
     * ignored, an equal c only restarts the timer, and a higher c or 0 becomes the new turn,
     * updates holder and counter, and goes to the UI. Nothing happens while offline.
     */
    private void onMoveChanged(Stats stats) {
        if (!connected) {
            ToastHelper.getInstance().showMessageText("MoveListenerData=>not Connected");
            return;
        }
        if (callback != null) {
            callback.showReconnecting(false);
        }
        if (playerMode > 1) {
            applyFinishedFlags(stats);
        }
        // c == 0 never enters this branch, so the seeded first move is always taken as new, even
        // when turnNumber is also 0.
        if (stats.getC() <= turnNumber && stats.getC() != 0) {
            // same turn received again: only the timer is refreshed
            if (stats.getC() == turnNumber) {
                Log.d("LudoMenu", "RealTimeMultiplayer.moveListenerData turnchange:" + turnNumber + " getC:" + stats.getC());
                Object timestamp = stats.getT();
                if (timestamp != null) {
                    // diffT is the move's server time, converted to local time, minus now; it is
                    // negative for time already gone. Example: a move stamped 4 s ago gives about
                    // -4000.
                    long diffT = ServerTimeSync.getInstance().convertServerTimestampToLocal((Long) timestamp)
                            - ServerTimeSync.getInstance().getLocalTime(System.currentTimeMillis());
                    stopTurnTimer();
                    if (stats.getU().equals(mySeat)) {
                        // The holder's own window is 15 s minus the time elapsed, clamped to
                        // 0..15000. Example: 4 s elapsed gives 11000.
                        turnTimeoutMs = diffT + 15000L;
                        if (turnTimeoutMs > 15000L) {
                            turnTimeoutMs = 15000L;
                        } else if (turnTimeoutMs <= 0L) {
                            turnTimeoutMs = 0L;
                        }
                    } else if (!stats.getU().isEmpty()) {
                        // Other seats wait 30 s minus the time elapsed, reset to 30000 when out of
                        // range, plus 2000 of slack, so the holder's own timeout normally acts
                        // first. Example: 4 s elapsed gives 28000.
                        turnTimeoutMs = diffT + 30000L;
                        if (turnTimeoutMs > 30000L || turnTimeoutMs <= 0L) {
                            turnTimeoutMs = 30000L;
                        }
                        turnTimeoutMs += 2000L;
                    }
                    if (!stats.getU().equals("")) {
                        startTurnTimer(turnTimeoutMs, currentTurnUser);
                    }
                }
            }
        } else {
            Log.d("LudoMenu", "RealTimeMultiplayer.moveListenerData turnchange:" + turnNumber + " getC:" + stats.getC());
            // advanceTurn marks the timed-out seat in Sk. When the move carries it and no roll has
            // arrived since the last accepted move, that seat's k in O/P is written one above its
            // current getSKIP(). Example: p2 times out with getSKIP() at 2, so k becomes 3 and
            // checkPlayerStatuses ends the match. Only p1 and p2 are counted.
            if (stats.getSk() != null && lastSkipCheck == turnCounter && matchKey != null) {
                lastSkipCheck = turnCounter;
                if (stats.getSk().equals("p1")) {
                    Map<String, Object> map = new HashMap<>();
                    map.put("G/" + matchKey + "/O/P/" + stats.getSk() + "/k", matchState.getP1().getSKIP() + 1);
                    database.updateChildren(map);
                } else if (stats.getSk().equals("p2")) {
                    Map<String, Object> map = new HashMap<>();
                    map.put("G/" + matchKey + "/O/P/" + stats.getSk() + "/k", matchState.getP2().getSKIP() + 1);
                    database.updateChildren(map);
                }
            } else {
                lastSkipCheck = turnCounter;
            }
            currentTurnUser = stats.getU();
            turnNumber = stats.getC();
            Object timestamp = stats.getT();
            if (timestamp != null) {
                turnTimestamp = timestamp;
                long diffT = ServerTimeSync.getInstance().convertServerTimestampToLocal((Long) timestamp)
                        - ServerTimeSync.getInstance().getLocalTime(System.currentTimeMillis());
                stopTurnTimer();
                if (stats.getU().equals(mySeat)) {
                    // turnCounter below c means no roll has been read for this turn yet, so the 15
                    // s window applies; once a roll for this turn is in, the 30 s window measured
                    // from the turn start applies instead.
                    if (turnCounter < stats.getC()) {
                        turnTimeoutMs = diffT + 15000L;
                        if (turnTimeoutMs > 15000L) {
                            turnTimeoutMs = 15000L;
                        } else if (turnTimeoutMs <= 0L) {
                            turnTimeoutMs = 0L;
                        }
                    } else {
                        turnTimeoutMs = diffT + 30000L;
                        if (turnTimeoutMs > 30000L || turnTimeoutMs <= 0L) {
                            turnTimeoutMs = 30000L;
                        }
                    }
                } else if (!stats.getU().isEmpty()) {
                    turnTimeoutMs = diffT + 30000L;
                    if (turnTimeoutMs > 30000L || turnTimeoutMs <= 0L) {
                        turnTimeoutMs = 30000L;
                    }
                    turnTimeoutMs += 2000L;
                }
            }
            // An empty holder starts no timer, which is how a game left with no next seat stops
            // timing out.
            if (!stats.getU().equals("")) {
                startTurnTimer(turnTimeoutMs, currentTurnUser);
            }
            // Both branches give the UI a copy of the move plus "timeout,serverTimestamp", for
            // example "28000,<server ms>". turnPending, set when the connection drops, is cleared
            // once a move arrives after reconnecting.
            if (!turnPending) {
                if (turnPending) {
                    turnPending = false;
                }
                callback.onMoveReceived(copyMove(stats), turnTimeoutMs + "," + ((Long) timestamp).longValue());
            } else if (turnPending) {
                turnPending = false;
                callback.onMoveReceived(copyMove(stats), turnTimeoutMs + "," + ((Long) timestamp).longValue());
            }
        }
    }

    /**
     * Maps the room's seat count n to the player mode: 3 gives 2, 4 gives 3, and anything else, or
     * no room, gives 1.
     */
    private int getRoomMode(Report r) {
        int mode = 1;
        if (r != null) {
            switch (r.getN()) {
                case 3: {
                    mode = 2;
                }
                break;
                case 4: {
                    mode = 3;
                }
                break;
            }
        }
        return mode;
    }

   /**
    * Keeps matchState current, runs the end rules (which may write outcome and status 4), then
    * passes the seats to the UI.
    */
   private ValueEventListener playersListener = new ValueEventListener() {
       @Override
       public void onDataChange(DataSnapshot dataSnapshot) {
           if (dataSnapshot != null) {
               matchState = dataSnapshot.getValue(Slots.class);
               if (matchState == null) {
                   ToastHelper.getInstance().showMessageText("player InGame Is Null");
               }else {

                   checkPlayerStatuses(matchState);

                   Log.d(LudoMenu.TAG, "playersChanged : " + dataSnapshot.toString());
                   if (callback != null) {
                       callback.onPlayersChanged(matchState);
                   }
               }
           }
       }

       @Override
       public void onCancelled(DatabaseError databaseError) {

       }
   };

    /**
     * Counts named seats in the ticket, starting at 1 for this player. Example: only N2 is set, so
     * the count is 2 and the mode is 1; N2, N3 and N4 are set, so the count is 4 and the mode is
     * 3.
     */
    private int getModeOfStatus(Ticket e) {
        int modeVal = 1;
        if (e != null) {
            int cnt = 1;
            if (e.getN1() != null && !e.getN1().isEmpty()) {
                cnt++;
            }
            if (e.getN2() != null && !e.getN2().isEmpty()) {
                cnt++;
            }
            if (e.getN3() != null && !e.getN3().isEmpty()) {
                cnt++;
            }

            if (e.getN4() != null && !e.getN4().isEmpty()) {
                cnt++;
            }
            switch (cnt) {
                case (3): {
                    modeVal = 2;
                }
                break;
                case (4): {
                    modeVal = 3;
                }
                break;
            }
        }
        return modeVal;
    }

    /**
     * On each roll, the holder restarts its own timer with a 30 s window measured from the turn's
     * server timestamp; other seats keep theirs. Example: the turn began 10 s ago, so the timer is
     * set to 20000. The turn part of the dice string becomes turnCounter, and the raw string goes
     * to the UI with the timeout and turn timestamp.
     */
    private ValueEventListener diceListener = new ValueEventListener() {
        @Override
        public void onDataChange(DataSnapshot dataSnapshot) {
            Log.d("### ", "diceListener dataSnapshot " + dataSnapshot);
            if (dataSnapshot == null)
                return;
            else if (dataSnapshot.getValue() == null)
                return;
            String obj = dataSnapshot.getValue(String.class);
            if(obj == null)
                return;

            long teTimeout = turnTimeoutMs;
            boolean timerOn = currentTurnUser.equals(mySeat);
            if(timerOn && turnTimestamp != null) {
                long serverT = ServerTimeSync.getInstance().convertServerTimestampToLocal((Long) turnTimestamp);
                long localT = ServerTimeSync.getInstance().getLocalTime(System.currentTimeMillis());
                long diffT = serverT - localT;
                stopTurnTimer();
                teTimeout  = 30000 + diffT ;
                if (teTimeout > 30000 || teTimeout <= 0) {
                    teTimeout = 30000;
                }

                if (!currentTurnUser.isEmpty()) {
                    startTurnTimer(teTimeout, currentTurnUser);
                }
            }

            String[] arr = obj.split("~");
            if(arr.length>1){
                turnCounter = Integer.parseInt(arr[1]);
                callback.onDiceRolled(obj,teTimeout+","+((Long)turnTimestamp).longValue());

            }
        }

        @Override
        public void onCancelled(DatabaseError databaseError) {

        }
    };

    /**
     * Reacts to G/<matchKey>/s after passing it to the UI. Status 2 marks the match started and
     * attaches connection, stats, outcome, moves, seats, dice and chat listeners. Status 3
     * detaches everything and forgets the match key. Status 4 detaches everything and reports the
     * current outcome as final.
     */
    private ValueEventListener statusListener = new ValueEventListener() {
        @Override
        public void onDataChange(DataSnapshot dataSnapshot) {
            Log.d("### ", "statusListener dataSnapshot " + dataSnapshot);

            ToastHelper.getInstance().showMessageText("Match Status Changed");



            if (dataSnapshot == null)
                return;
            else if (dataSnapshot.getValue() == null)
                return;
            Integer state = dataSnapshot.getValue(Integer.class);
            if (state == null)
                return;
            matchStatus = state;
            if (callback != null) {
                callback.onMatchStatusChanged(state);
            }


            if (state == 2) {

                listenConnection();

                gameStarted = true;
                matchStarted = true;
                ToastHelper.getInstance().showMessageText("Match started");

                loadUserStats(matchKey);
                listenOutcome(matchKey);

                listenMoves(matchKey);
                listenPlayers(matchKey);

                listenDice(matchKey);
                listenChat(matchKey);

            } else if (state == 3) {
                stopTurnTimer();
                stopListening();
                matchKey = null;
                matchStarted = false;
            } else if (state == 4) {
                matchStarted = false;
                stopTurnTimer();
                stopListening();
                if (callback != null) {
                    callback.onMatchFinished(outcome);
                }
            }
        }

        @Override
        public void onCancelled(DatabaseError databaseError) {

        }
    };

    private boolean userStatsInitialized = false;
    /**
     * The snapshot key (m1..m4) tells the UI which seat wrote the message.
     */
    private ValueEventListener chatListener = new ValueEventListener() {
        @Override
        public void onDataChange(DataSnapshot dataSnapshot) {
            Log.d("### ", "chatListener dataSnapshot " + dataSnapshot);
            if (dataSnapshot == null)
                return;
            else if (dataSnapshot.getValue() == null)
                return;
            String msg = dataSnapshot.getValue(String.class);
            if (msg == null)
                return;
            callback.onChatMessage(msg, dataSnapshot.getKey());

        }

        @Override
        public void onCancelled(DatabaseError databaseError) {

        }
    };

    private boolean outcomeInitialized;
    /**
     * Every change replaces outcome outright, and it may become null if the node is deleted.
     */
    private ValueEventListener outcomeListener = new ValueEventListener() {
        @Override
        public void onDataChange(DataSnapshot dataSnapshot) {
            if (dataSnapshot != null) {
                Log.d(LudoMenu.TAG, "playersChanged : " + dataSnapshot.toString());
                outcome = dataSnapshot.getValue(CoinDistributionResult.class);

                callback.onOutcomeChanged(outcome);

            }
        }

        @Override
        public void onCancelled(DatabaseError databaseError) {

        }
    };

    /**
     * Follows .info/connected. connected is forced true first, then set to the reported value. On
     * a drop during a match, match listeners are removed, turnNumber is reset to 0 so the next
     * move counts as new, the resume is marked pending and the timer stops. When the connection
     * returns, listenPlayerStatus is re-attached; the ps ticket then leads through assignServer
     * and status 2 back to all listeners, and s is not rewritten because gameStarted is already
     * set.
     */
    private ValueEventListener connectionListener = new ValueEventListener() {
        @Override
        public void onDataChange(DataSnapshot dataSnapshot) {
            connected = true;
            if (dataSnapshot == null)
                return;
            else if (dataSnapshot.getValue() == null)
                return;
            else if (dataSnapshot.getValue(Boolean.class) == null)
                return;
            Boolean value = dataSnapshot.getValue(Boolean.class);
            if (value == null)
                return;
            if(callback != null) {
                callback.onConnectionChanged(value);
            }
            connected = value;
            if (!connected) {
                if (matchKey != null && moveRef != null) {
                    turnPending = true;
                    // the connection listener stays, so the match is taken up again on reconnect
                    removeListeners();
                    turnNumber = 0;
                    reconnected = false;
                }
                stopTurnTimer();
            } else {

                if (!reconnected) {

                    reconnected = true;
                    if (matchKey != null && moveRef != null) {
                        if(callback!= null){
                            callback.showReconnecting(true);
                        }
                        listenPlayerStatus();
                    }
                }
            }
        }

        @Override
        public void onCancelled(DatabaseError databaseError) {
        }
    };

    /**
     * Follows R/<roomId> for members only and updates mode and room size from it. Once the host
     * has started the room with p1 and p2 filled, each member writes its own ps ticket: the
     * creator takes p1 with p2's name and avatar, any other member takes p2 with p1's. It also
     * builds the starting seat record for listenPlayers.
     */
    private ValueEventListener roomListener = new ValueEventListener() {
        @Override
        public void onDataChange(DataSnapshot dataSnapshot) {

            Log.d("LudoMenu", "RealTimeMultiplayer.roomListener onDataChange");
            if (dataSnapshot == null) {
                return;
            } else if (dataSnapshot.getValue() == null) {
                return;
            } else if (!dataSnapshot.getKey().equals(roomId)) {
                return;
            }

            Report room = dataSnapshot.getValue(Report.class);
            if (room == null)
                return;
            if(!isInRoom(room))
                return;
            playerMode = getRoomMode(room);
            roomSize = room.getB();
            callback.onRoomChanged(room);

            // The match is handed out once the host has started the room (startRoom sets s to 2).
            if (room.getS() == 2 && room.getP1() != null && room.getP2() != null) {
                Ticket stats = new Ticket();
                stats.setS(1L);
                stats.setId(dataSnapshot.getKey());
                String uid = auth.getCurrentUser().getUid();
                if (room.getC().equals(uid)) {
                    stats.setW("p1");
                    stats.setN2(room.getP2n());
                    stats.setAv2(room.getP2a());
                    database.child("ps").child(auth.getCurrentUser().getUid()).setValue(stats);
                } else {

                    stats.setW("p2");
                    stats.setN1(room.getP1n());
                    stats.setAv1(room.getP1a());
                    database.child("ps").child(auth.getCurrentUser().getUid()).setValue(stats);
                }
                match = new Slots();

                PlayerState data1 = new PlayerState();
                data1.setS(1);
                data1.setK(0);
                match.setP1(data1);

                PlayerState data2 = new PlayerState();
                data2.setS(1);
                data2.setK(0);
                match.setP2(data2);

            }
        }

        @Override
        public void onCancelled(DatabaseError databaseError) {

        }
    };

    /**
     * Re-binds the seat listener to G/<matchKey>/O/P, replacing any earlier registration.
     */
    private void listenPlayers(String matchKey) {
        if (playersRef != null && RealTimeMultiplayer.matchKey != null)
            playersRef.removeEventListener(playersListener);
        if (matchKey == null || matchKey.isEmpty())
            return;
        playersRef = database.child("G")
                .child(matchKey).child("O").child("P");
        // a client rebuilt mid-match has no record of its own (match is null): it reads the one in play
        if(matchState == null && match != null){
            playersRef.setValue(match);
        }
        playersRef.keepSynced(false);
        playersRef.addValueEventListener(playersListener);
    }

    /**
     * Ends the match from the seat record by writing the winner to O/W and s = 4 for
     * statusListener to act on. Status 4 is only judged on the p1 client; status 3 or three skips
     * give the win to the other seat. Each matching rule writes again, so the last match wins.
     * Example: p1 at status 3 and p2 with three skips write "p2" and then "p1". Only p1 and p2 are
     * examined.
     */
    private void checkPlayerStatuses(Slots match){
        if (match.getP1().getS() == 4 && mySeat.equals("p1")) {
            matchStarted = false;
            outcome.setW1("p1");
            writeOutcome(outcome);
            setMatchStatus(4);
        } else if (match.getP2().getS() == 4 && mySeat.equals("p1")) {
            matchStarted = false;
            outcome.setW1("p2");
            writeOutcome(outcome);
            setMatchStatus(4);
        }

        if (match.getP1().getS() == 3) {
            outcome.setW1("p2");
            writeOutcome(outcome);
            setMatchStatus(4);

        } else if (match.getP2().getS() == 3) {
            outcome.setW1("p1");
            writeOutcome(outcome);
            setMatchStatus(4);
        }
        if (match.getP1().getSKIP()== 3) {
            outcome.setW1("p2");
            writeOutcome(outcome);
            setMatchStatus(4);
        } else if (match.getP2().getSKIP() == 3) {
            outcome.setW1("p1");
            writeOutcome(outcome);
            setMatchStatus(4);
        }
    }


    /**
     * Writes the match status; every client's statusListener, this one included, reacts to it.
     */
    private void setMatchStatus(int s) {
        if(matchKey == null || matchKey.isEmpty())
            return;
        database.child("G")
                .child(matchKey)
                .child("s")
                .setValue(s);
    }

    /**
     * Removes any earlier dice registration first, so a rebind never leaves two listeners on D.
     */
    private void listenDice(String matchKey) {
        removeDiceListener();
        if (matchKey == null || matchKey.isEmpty())
            return;
        diceRef = database.child("G")
                .child(matchKey).child("D");
        diceRef.keepSynced(false);
        diceRef.addValueEventListener(diceListener);
    }

    private void removeDiceListener() {
        if (diceRef != null && RealTimeMultiplayer.matchKey != null)
            diceRef.removeEventListener(diceListener);
    }

    /**
     * Stores the static key, and a client that has not started writes s = 2 before listening. The
     * local write is raised at once, so statusListener's first event is normally 2 and starts the
     * match.
     */
    private void listenMatchStatus(String matchKey) {
        RealTimeMultiplayer.matchKey = matchKey;
        if (statusRef != null && RealTimeMultiplayer.matchKey != null) {
            statusRef.removeEventListener(statusListener);
        }
        if (!gameStarted) {
            database.child("G").child(matchKey).child("s").setValue(2);
        }
        statusRef = database.child("G").child(matchKey).child("s");
        statusRef.addValueEventListener(statusListener);
    }

    public int getRoomSizeValue() {
        return roomSize;
    }

    /**
     * The first call writes a fresh Seats record with c = 2 to O/U, then reads O/U once into
     * userStats. Calls during a pending read, or without a key, are dropped.
     */
    private void loadUserStats(String matchKey) {
        if (statsLoading || matchKey == null || matchKey.isEmpty())
            return;
        statsLoading = true;
        if (!userStatsInitialized) {
            userStatsInitialized = true;
            Seats seats = new Seats();
            seats.setC(2);
            database.child("G").child(matchKey).child("O").child("U").setValue(seats);
        }
        database.child("G").child(matchKey).child("O").child("U").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                Log.d("### ", "userStats dataSnapshot " + dataSnapshot);
                statsLoading = false;
                if (dataSnapshot != null && dataSnapshot.getKey() != null) {
                    Seats stats = dataSnapshot.getValue(Seats.class);
                    if (stats != null) {
                        userStats = stats;
                    }
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                statsLoading = false;
            }
        });
    }

    /**
     * The first call per instance writes a starting outcome with c1 200 and c2 0 to O/W, then
     * listens to it; an existing outcome is overwritten by that write.
     */
    private void listenOutcome(String matchKey) {
        if (matchKey == null || matchKey.isEmpty())
            return;

        outcomeRef = database.child("G")
                .child(matchKey).child("O").child("W");

        if (!outcomeInitialized) {
            outcomeInitialized = true;

            CoinDistributionResult result = new CoinDistributionResult();
            result.setC1(200);
            result.setC2(0);


            database.child("G")
                    .child(matchKey)
                    .child("O")
                    .child("W")
                    .setValue(result);
        }


        outcomeRef.addValueEventListener(outcomeListener);

    }

    /**
     * Channels follow the player mode: m1 and m2 always, m3 from mode 2, m4 only in mode 3. Each
     * is detached before being attached so a rebind does not deliver messages twice.
     */
    private void listenChat(String matchKey) {
        if (matchKey == null || matchKey.isEmpty())
            return;
        database.child("G").child(matchKey).child("C").child("m1")
                .removeEventListener(chatListener);
        database.child("G").child(matchKey).child("C").child("m2")
                .removeEventListener(chatListener);
        if (playerMode > 1) {
            database.child("G").child(matchKey).child("C").child("m3")
                    .removeEventListener(chatListener);
            if (playerMode > 2) {
                database.child("G").child(matchKey).child("C").child("m4")
                        .removeEventListener(chatListener);
            }
        }
        if (matchKey == null || matchKey.isEmpty())
            return;

        database.child("G").child(matchKey).child("C").child("m1")
                .addValueEventListener(chatListener);
        database.child("G").child(matchKey).child("C").child("m2")
                .addValueEventListener(chatListener);
        if (playerMode > 1) {
            database.child("G").child(matchKey).child("C").child("m3")
                    .addValueEventListener(chatListener);
            if (playerMode > 2) {
                database.child("G").child(matchKey).child("C").child("m4")
                        .addValueEventListener(chatListener);
            }
        }
    }

    /**
     * Uses the default FirebaseDatabase instance, not the database field that assignServer may
     * have replaced.
     */
    private void listenConnection() {
        FirebaseDatabase.getInstance()
                .getReference(".info/connected")
                .addValueEventListener(connectionListener);
    }

    /**
     * Each seat writes only its own channel (p1 to m1, and so on), so the sender's own
     * chatListener also fires. A seat outside p1..p4 sends nothing.
     */
    public void sendChat(String msg) {
        HashMap<String, Object> map = new HashMap<>();
        String key = null;
        if (mySeat.equals("p1")) {
            key = "m1";
        } else if (mySeat.equals("p2")) {
            key = "m2";
        } else if (mySeat.equals("p3")) {
            key = "m3";
        } else if (mySeat.equals("p4")) {
            key = "m4";

        }
        if (key == null)
            return;
        map.put(key, msg);
        database.child("G").child(matchKey).child("C").updateChildren(map);
    }

    public Ticket getStatus() {
        return this.playerStatus;
    }
    /**
     * Returns {avatar, name} for a seat: this player's own from preferences, the others from the
     * ticket, or null with no ticket. Any seat other than p2..p4 is treated as p1.
     */
    public String[] getPlayerInfo(String seatVal) {
        String[] arr = null;
        switch (seatVal) {
            case "p2": {
                if (mySeat.equals("p2")) {
                    arr = getLocalPlayerInfo();
                } else {
                    if (playerStatus != null) {
                        arr = new String[]{playerStatus.getAv2(), playerStatus.getN2()};
                    }
                }
            }
            break;
            case "p3": {
                if (mySeat.equals("p3")) {
                    arr = getLocalPlayerInfo();
                } else {
                    if (playerStatus != null) {
                        arr = new String[]{playerStatus.getAv3(), playerStatus.getN3()};
                    }
                }
            }
            break;
            case "p4": {
                if (mySeat.equals("p4")) {
                    arr = getLocalPlayerInfo();
                } else {
                    if (playerStatus != null) {
                        arr = new String[]{playerStatus.getAv4(), playerStatus.getN4()};
                    }
                }
            }
            break;
            default: {
                if (mySeat.equals("p1")) {
                    arr = getLocalPlayerInfo();
                } else {
                    if (playerStatus != null) {
                        arr = new String[]{playerStatus.getAv1(), playerStatus.getN1()};
                    }
                }
            }
        }
        return arr;
    }

    private String[] getLocalPlayerInfo() {
        GamePreferences preferenceManager = GamePreferences.getInstance();
        String uName = preferenceManager.loadUserData().getN();
        String uPic = preferenceManager.loadUserData().getA();
        return new String[]{uPic, uName};
    }

    /**
     * Writes the whole outcome object, replacing O/W; outcomeListener then reloads it on every
     * client.
     */
    private void writeOutcome(CoinDistributionResult result) {
        if(matchKey == null || matchKey.isEmpty())
            return;
        database.child("G")
                .child(matchKey)
                .child("O")
                .child("W")
                .setValue(result);
    }

    /**
     * Posts message 1 after the timeout, carrying the turn number, match key and seat as they are
     * now. stopTurnTimer removes all message 1 entries, and callers always stop before starting,
     * so at most one timer is pending. Example: 28000 at turn 7 fires after 28 s carrying 7.
     */
    private void startTurnTimer(long timeout, String seat) {
        if(timerHandler!=null) {
            Bundle bundle = new Bundle();
            bundle.putInt("turnChanged", turnNumber);
            bundle.putString("matchKey", matchKey);
            bundle.putLong("nextClockTime", timeout);
            bundle.putString("c_user", seat);
            Message msg = timerHandler.obtainMessage(1);
            msg.what = 1;
            msg.setData(bundle);
            if (timerHandler != null) {
                timerHandler.sendMessageDelayed(msg, timeout);
            }
        }
    }

    private void stopTurnTimer() {
        Log.e("movesListener ", "" + " stopTurnTimer ");
        if (timerHandler != null) {
            timerHandler.removeMessages(1);
        }
    }

    /**
     * A timer from an older turn or one firing while offline does nothing, so only a turn that is
     * still open can be advanced.
     */
    private void onTurnTimeout(final Bundle bundle) {
        final int turnC = bundle.getInt("turnChanged");
        final long clockVal = bundle.getLong("nextClockTime");
        final String cUser = bundle.getString("c_user");
        if (turnC != turnNumber || !connected) {
            return;
        }
        advanceTurn(bundle.getString("matchKey"), turnC, clockVal, cUser);
    }

    /**
     * Advances the move node in a transaction, but only while its counter still equals the
     * timed-out turn. The current holder is recorded in sk, the turn passes to the next seat, m is
     * cleared, c goes up by one and the time is re-stamped. Every client whose timer fires may
     * try; once one commits, the counter no longer matches and the rest abort. Example: c 7, u
     * "p2" in two-player becomes sk "p2", u "p1", c 8.
     */
    private void advanceTurn(final String matchKey, final int retrievedTurn, final long remainingTime, final String userSeat) {
        database.child("G").child(matchKey).child("M").runTransaction(new Transaction.Handler() {
            @Override
            public Transaction.Result doTransaction(MutableData mutableData) {
                if (mutableData.getValue() == null) {
                    return Transaction.success(mutableData);
                } else {
                    Stats updatableMove = mutableData.getValue(Stats.class);
                    if (updatableMove != null && retrievedTurn == updatableMove.getC() && connected) {
                        String seat = getNextSeat(updatableMove.getU());
                        updatableMove.setSk(updatableMove.getU());
                        updatableMove.setU(seat);
                        updatableMove.setM("");
                        updatableMove.setC((updatableMove.getC() + 1));
                        updatableMove.setT(ServerValue.TIMESTAMP);
                        mutableData.setValue(updatableMove);
                    } else {
                        return Transaction.abort();
                    }
                    return Transaction.success(mutableData);
                }
            }

            @Override
            public void onComplete(DatabaseError databaseError, boolean b, DataSnapshot dataSnapshot) {
            }
        });
    }

    /**
     * Chooses the next seat from the player mode and matchState statuses. In mode 1 the other seat
     * is chosen when it is unknown or at status 1, otherwise "". In modes 2 and 3 it walks
     * p1→p2→p3→p4 in a circle and takes the first seat at status 1. Mode 2 gives "" from p4, and
     * with no matchState it gives "". Example: mode 3, current p2, p3 at 3, p4 at 1 gives "p4".
     */
    private String getNextSeat(String current) {
        String nextSeat = "";
        if (this.playerMode == 1) {
            if (current.equals("p1")) {
                if (matchState == null || matchState.getP2() == null) {
                    nextSeat = "p2";
                } else if (matchState.getP2().getS() == 1) {
                    nextSeat = "p2";
                }
            } else if (current.equals("p2")) {
                if (matchState == null || matchState.getP1() == null) {
                    nextSeat = "p1";
                } else if (matchState.getP1().getS() == 1) {
                    nextSeat = "p1";
                }
            }

        } else if (this.playerMode == 2) {
            if (current.equals("p1")) {
                if (matchState != null && matchState.getP2() != null && matchState.getP2().getS() == 1) {
                    nextSeat = "p2";
                } else if (matchState != null && matchState.getP3() != null && matchState.getP3().getS() == 1) {
                    nextSeat = "p3";
                } else if (matchState != null && matchState.getP4() != null && matchState.getP4().getS() == 1) {
                    nextSeat = "p4";
                } else {
                    nextSeat = "";
                }
            } else if (current.equals("p2")) {
                if (matchState != null && matchState.getP3() != null && matchState.getP3().getS() == 1) {
                    nextSeat = "p3";
                } else if (matchState != null && matchState.getP4() != null && matchState.getP4().getS() == 1) {
                    nextSeat = "p4";
                } else if (matchState != null && matchState.getP1() != null && matchState.getP1().getS() == 1) {
                    nextSeat = "p1";
                } else {
                    nextSeat = "";
                }
            } else if (current.equals("p3")) {
                if (matchState != null && matchState.getP4() != null && matchState.getP4().getS() == 1) {
                    nextSeat = "p4";
                } else if (matchState != null && matchState.getP1() != null && matchState.getP1().getS() == 1) {
                    nextSeat = "p1";
                } else if (matchState != null && matchState.getP2() != null && matchState.getP2().getS() == 1) {
                    nextSeat = "p2";
                } else {
                    nextSeat = "";
                }
            } else {
                nextSeat = "";
            }

        } else if (this.playerMode == 3) {
            if (current.equals("p1")) {
                if (matchState != null && matchState.getP2() != null && matchState.getP2().getS() == 1) {
                    nextSeat = "p2";
                } else if (matchState != null && matchState.getP3() != null && matchState.getP3().getS() == 1) {
                    nextSeat = "p3";
                } else if (matchState != null && matchState.getP4() != null && matchState.getP4().getS() == 1) {
                    nextSeat = "p4";
                } else {
                    nextSeat = "";
                }
            } else if (current.equals("p2")) {
                if (matchState != null && matchState.getP3() != null && matchState.getP3().getS() == 1) {
                    nextSeat = "p3";
                } else if (matchState != null && matchState.getP4() != null && matchState.getP4().getS() == 1) {
                    nextSeat = "p4";
                } else if (matchState != null && matchState.getP1() != null && matchState.getP1().getS() == 1) {
                    nextSeat = "p1";
                } else {
                    nextSeat = "";
                }
            } else if (current.equals("p3")) {
                if (matchState != null && matchState.getP4() != null && matchState.getP4().getS() == 1) {
                    nextSeat = "p4";
                } else if (matchState != null && matchState.getP1() != null && matchState.getP1().getS() == 1) {
                    nextSeat = "p1";
                } else if (matchState != null && matchState.getP2() != null && matchState.getP2().getS() == 1) {
                    nextSeat = "p2";
                } else {
                    nextSeat = "";
                }
            } else if (current.equals("p4")) {
                if (matchState != null && matchState.getP1() != null && matchState.getP1().getS() == 1) {
                    nextSeat = "p1";
                } else if (matchState != null && matchState.getP2() != null && matchState.getP2().getS() == 1) {
                    nextSeat = "p2";
                } else if (matchState != null && matchState.getP3() != null && matchState.getP3().getS() == 1) {
                    nextSeat = "p3";
                } else {
                    nextSeat = "";
                }
            } else {
                nextSeat = "";
            }
        }
        return nextSeat;
    }

    /**
     * Holds the context and owner only weakly, so a pending timer does not keep them alive. When a
     * timer fires after either is gone, it is dropped.
     */
    private static class MultiplayerHandler extends Handler {
        private final WeakReference<Context> contextRef;
        private final WeakReference<RealTimeMultiplayer> ownerRef;

        MultiplayerHandler(Context context, RealTimeMultiplayer owner) {
            this.contextRef = new WeakReference<>(context);
            this.ownerRef = new WeakReference<>(owner);
        }

        /**
         * The timeout is handed to the activity's UI thread, so it runs on the same thread as the
         * listener callbacks that change turn state.
         */
        @Override
        public void handleMessage(Message msg) {
            final Activity activity = (Activity) this.contextRef.get();
            final Bundle data = msg.getData();
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        RealTimeMultiplayer owner = ownerRef.get();
                        if (owner != null) {
                            owner.onTurnTimeout(data);
                        }
                    }
                });
            }
        }
    }


    /**
     * Also drops the connection listener, unlike removeListeners, so nothing reacts to reconnects
     * afterwards. Does nothing without a match key.
     */
    public void stopListening() {
        if (matchKey != null) {
            removeListeners();
            FirebaseDatabase.getInstance()
                    .getReference(".info/connected")
                    .removeEventListener(connectionListener);
        }
    }

    /**
     * Deleting the ticket keeps playerStatusListener from replaying an old match when it is
     * attached again.
     */
    public void clearPlayerStatus(){
        database.child("ps").child(auth.getCurrentUser().getUid()).removeValue();
    }

    /**
     * Detaches every match listener, the room listener and the ticket listener, but leaves the
     * connection listener, which a reconnect needs. All four chat channels are detached whatever
     * the mode.
     */
    private void removeListeners() {


        if (matchKey != null) {
            if (moveRef != null)
                moveRef.removeEventListener(moveListener);
            if (statusRef != null)
                statusRef.removeEventListener(statusListener);
            if (outcomeRef != null)
                outcomeRef.removeEventListener(outcomeListener);
            if (playersRef != null)
                playersRef.removeEventListener(playersListener);
            database.child("G").child(matchKey).child("C").child("m1")
                    .removeEventListener(chatListener);
            database.child("G").child(matchKey).child("C").child("m2")
                    .removeEventListener(chatListener);
            database.child("G").child(matchKey).child("C").child("m3")
                    .removeEventListener(chatListener);
            database.child("G").child(matchKey).child("C").child("m4")
                    .removeEventListener(chatListener);

            removeDiceListener();
            stopRoom();
            database.child("ps").child(auth.getCurrentUser().getUid()).removeEventListener(playerStatusListener);
        }
    }

    /**
     * Rooms are always created in four-seat mode with a fresh code; tryCreateRoom repeats this
     * until a free code is found.
     */
    public void createRoom(int roomSize) {
        this.playerMode = 3;
        this.modeCode = "4";
        this.roomSize = roomSize;
        this.roomId = generateRoomCode();
        tryCreateRoom(this.roomId);
    }

    /**
     * Reads R/<code> once; the code is written only when nothing is stored there. A taken code
     * goes back through createRoom for a new one, and a cancelled read reports a room error.
     */
    private void tryCreateRoom(final String roomId) {
        if (roomId != null) {
            // Check whether the room code is already taken before creating it
            database.child("R").child(roomId).addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot snapshot) {
                    if (snapshot.getValue() == null) {
                        // Create the new room since it doesn't exist
                        writeNewRoom(roomId);
                    } else {
                        // The room already exists, try again with a new code
                        createRoom(roomSize);
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    ToastHelper.getInstance().showToastMessage("Failed to create room.", false);
                    if (callback != null) {
                        callback.onRoomError();
                    }
                }
            });
        }
    }

    /**
     * Writes the room with the creator in p1 (name, avatar, chosen server), size b, four seats (n
     * = 4) and status 0, which joinRoom and startRoom require. On success this client is host and
     * listens to the room and its ticket.
     */
    private void writeNewRoom(final String roomId) {
        clearPlayerStatus();

        Report room = new Report();
        String uid = auth.getCurrentUser().getUid();
        room.setC(uid);
        room.setP1(uid);
        room.setP1a(GamePreferences.getInstance().loadUserData().getA());
        room.setP1n(GamePreferences.getInstance().loadUserData().getN());
        room.setP1s(pickServerId());
        room.setB(roomSize);
        room.setN(4);
        room.setS(0);
        Map<String, Object> updates = new HashMap<>();
        updates.put(roomId, room);
        setRoomId(roomId);

        database.child("R").updateChildren(updates).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> task) {
                if (task.isSuccessful()) {
                    roomCreated = true;
                    isHost = true;
                    if (callback != null) {
                        callback.onRoomCreated(getRoomId());
                    }

                    listenRoom();
                    listenPlayerStatus();
                } else {
                    ToastHelper.getInstance().showToastMessage("Failed to create room.", false);
                    if (callback != null) {
                        callback.onRoomError();
                    }
                }
            }
        });
    }

    /**
     * Eight digits: four random digits, then the current milliseconds mod 10000, zero-padded.
     * Example: random 3071 with a clock ending in 42 gives "30710042".
     */
    private String generateRoomCode() {
        StringBuilder randomNumber = new StringBuilder();
        Random rand = new Random();

        for (int i = 0; i < 4; i++) {
            randomNumber.append(rand.nextInt(10));
        }

        long millis = (Calendar.getInstance().getTimeInMillis() % 10000);

        randomNumber.append(String.format(Locale.ENGLISH, "%04d", millis));
        return randomNumber.toString().trim();
    }


    /**
     * Nulling the reference lets listenRoom and removeListeners call this without checking.
     */
    private void stopRoom() {
        if (roomRef != null) {
            roomRef.removeEventListener(roomListener);
            roomRef = null;
        }
    }

    /**
     * Needs roomId set; every room update then goes to roomListener.
     */
    private void listenRoom() {
        if (roomRef != null) {
            stopRoom();
        }
        roomRef = database.child("R").child(roomId);
        roomRef.addValueEventListener(roomListener);
    }

    /**
     * Takes a seat in R/<roomId> by transaction. A missing room or one already started (s > 0)
     * aborts. A returning member commits the room unchanged. Otherwise the first free seat is
     * taken: p1 only for the creator, then p2, p3 when n > 2, and p4 when n > 3; a full room
     * aborts. onComplete decides joined or full by checking membership in the committed room.
     */
    public void joinRoom(final String rromId) {
        Log.d("LudoMenu", "RealTimeMultiplayer.joinRoom rromId=" + rromId);
        clearPlayerStatus();
        database.child("R").child(rromId).runTransaction(new Transaction.Handler() {
            @Override
            public Transaction.Result doTransaction(MutableData mutableData) {
                Log.d("LudoMenu", "RealTimeMultiplayer.joinRoom.doTransaction:" + mutableData);
                if (mutableData == null) {
                    return Transaction.success(mutableData);
                }

                Report room = mutableData.getValue(Report.class);
                if (room == null) {
                    return Transaction.abort();
                } else if (room.getS() > 0) {
                    return Transaction.abort();
                } else {
                    Account account = GamePreferences.getInstance().loadUserData();
                    String uid = auth.getCurrentUser().getUid();

                    if (!isInRoom(room)) {
                        // playerMode is set from the room's seat count inside the transaction, so
                        // it may be set more than once if the transaction is retried.
                        playerMode = getRoomMode(room);
                        if (room.getP1() == null && room.getC().equals(uid)) {
                            room.setP1(uid);
                            room.setP1a(account.getA());
                            room.setP1n(account.getN());
                            room.setP1s(pickServerId());
                        } else if (room.getP2() == null) {
                            room.setP2(uid);
                            room.setP2a(account.getA());
                            room.setP2n(account.getN());
                            room.setP2s(pickServerId());
                        } else if (room.getN() > 2 && room.getP3() == null) {
                            room.setP3(uid);
                            room.setP3a(account.getA());
                            room.setP3n(account.getN());
                            room.setP3s(pickServerId());
                        } else if (room.getN() > 3 && room.getP4() == null) {
                            room.setP4(uid);
                            room.setP4a(account.getA());
                            room.setP4n(account.getN());
                            room.setP4s(pickServerId());
                        } else {
                            return Transaction.abort();
                        }
                        mutableData.setValue(room);
                    }
                }
                return Transaction.success(mutableData);
            }

            @Override
            public void onComplete(DatabaseError databaseError, boolean committed, DataSnapshot snapshot) {
                Log.d("LudoMenu", "RealTimeMultiplayer.joinRoom.onComplete databaseError:" + databaseError +
                        " data:" + snapshot);
                if (databaseError == null) {
                    Report room = snapshot.getValue(Report.class);
                    // A null room here is reported as the game having already started.
                    if (room == null) {
                        ToastHelper.getInstance().showToastMessage("Game Already started", false);
                        if (callback != null) {
                            callback.onRoomError();
                        }
                    } else if (isInRoom(room)) {
                        joined = true;
                        isHost = isRoomOwner(room);
                        roomSize = room.getB();
                        // Two-seat rooms use queue code "2" and all others "4", matching
                        // startTwoPlayer and startFourPlayer.
                        modeCode = (room.getN() == 2) ? "2" : "4";
                        if (callback != null) {
                            callback.onRoomJoined(getRoomId());
                        }
                        listenRoom();
                        listenPlayerStatus();
                    } else {
                        ToastHelper.getInstance().showToastMessage("Room has now been full", false);
                        if (callback != null) {
                            callback.onRoomError();
                        }
                    }
                } else if (callback != null) {
                    ToastHelper.getInstance().showToastMessage("Room Join Failed", false);
                    callback.onRoomError();
                }
            }
        });
    }

    /**
     * Returns "1" unless some configured id has stored app info. Example: ids "1,3" with app info
     * only for 3 give "3".
     */
    private String pickServerId() {
        String serverId="1";
        String serverIds = GamePreferences.getInstance().getAvailableServerIds();
        if (serverIds != null && !serverIds.isEmpty()) {
            String[] servers = serverIds.split(",");
            if (servers.length > 0) {
                // the last configured server wins
                for (String s : servers) {
                    if (!s.trim().isEmpty()) {
                        String agsStr = GamePreferences.getInstance().getAppInfo(s.trim());
                        if (agsStr != null && !agsStr.isEmpty()) {
                            serverId = s.trim();
                        }
                    }
                }
            }
        }
        return serverId;
    }

    private boolean isRoomOwner(Report room) {
        return room != null && room.getC().equals(auth.getCurrentUser().getUid());
    }


    /**
     * Only the user in p1 can start, only while the room is at status 0 and has at least two seats
     * filled. The room then moves to status 2, and each member's roomListener turns that into its
     * ticket.
     */
    public void startRoom() {
        database.child("R").child(roomId).runTransaction(new Transaction.Handler() {
            @Override
            public Transaction.Result doTransaction(MutableData mutableData) {
                if (mutableData == null) {
                    return Transaction.success(mutableData);
                }

                Report room = mutableData.getValue(Report.class);
                if (room != null && room.getS() == 0) {
                    String uid = auth.getCurrentUser().getUid();
                    if ((room.getP1() != null && room.getP1().equals(uid))) {
                        if (countPlayers(room) >= 2) {
                            room.setS(2);
                            mutableData.setValue(room);
                        } else {
                            return Transaction.abort();
                        }
                    } else {
                        return Transaction.abort();
                    }
                } else {
                    return Transaction.abort();
                }
                return Transaction.success(mutableData);
            }

            @Override
            public void onComplete(DatabaseError databaseError, boolean committed, DataSnapshot snapshot) {

            }
        });
    }

    /**
     * Counts seats holding a non-empty uid; startRoom needs at least 2.
     */
    private int countPlayers(Report room) {
        int count = 0;
        if (room != null) {
            if (room.getP1() != null && !room.getP1().isEmpty()) {
                count++;
            }
            if (room.getP2() != null && !room.getP2().isEmpty()) {
                count++;
            }
            if (room.getP3() != null && !room.getP3().isEmpty()) {
                count++;
            }
            if (room.getP4() != null && !room.getP4().isEmpty()) {
                count++;
            }
        }
        return count;
    }




    /**
     * Before the match, removes this user's seat from the room by transaction; with no room, or
     * status already 2 or above, it only reports completion. When the creator has left their own
     * room, the room id is saved and the entry fee is returned through addRewardPoints.
     * onLeaveComplete fires whatever the result.
     */
    public void leaveRoom() {
        if (getRoomId() == null || getRoomId().isEmpty()) {
            if(callback != null) {
                callback.onLeaveComplete();
            }
            return;
        }
        if (getMatchStatus() >= 2) {
            if (callback != null) {
                callback.onLeaveComplete();
            }
            return;
        }
        database.child("R").child(roomId).runTransaction(new Transaction.Handler() {
            @Override
            public Transaction.Result doTransaction(MutableData mutableData) {
                if (mutableData == null) {
                    return Transaction.success(mutableData);
                }

                Report room = mutableData.getValue(Report.class);
                if (room != null && room.getS() < 2) {
                    String uid = auth.getCurrentUser().getUid();
                    if (room.getP1() != null && room.getP1().equals(uid)) {
                        room.setP1(null);
                        room.setP1a(null);
                        room.setP1n(null);
                        room.setP1s(null);
                    } else if (room.getP2() != null && room.getP2().equals(uid)) {
                        room.setP2(null);
                        room.setP2a(null);
                        room.setP2n(null);
                        room.setP2s(null);
                    } else if (room.getP3() != null && room.getP3().equals(uid)) {
                        room.setP3(null);
                        room.setP3a(null);
                        room.setP3n(null);
                        room.setP3s(null);
                    } else if (room.getP4() != null && room.getP4().equals(uid)) {
                        room.setP4(null);
                        room.setP4a(null);
                        room.setP4n(null);
                        room.setP4s(null);
                    }
                    mutableData.setValue(room);
                }
                return Transaction.success(mutableData);
            }

            @Override
            public void onComplete(DatabaseError databaseError, boolean committed, DataSnapshot snapshot) {
                if (databaseError == null) {
                    Report room = snapshot.getValue(Report.class);
                    if (room != null) {
                        if (isRoomOwner(room) && !isInRoom(room)) {
                            GamePreferences.getInstance().setSavedRoom(roomId);
                            if (callback != null) {
                                GamePreferences.getInstance().addRewardPoints(callback.getEntryFee());
                            }
                        }
                    }
                }
                if (callback != null) {
                    callback.onLeaveComplete();
                }
            }
        });
    }

    /**
     * Only clears the saved room when it is this room, and sets the saved fee back to -1.
     */
    public void clearSavedRoom() {
        if (getRoomId() == null || getRoomId().isEmpty() || !getRoomId().equals(GamePreferences.getInstance().getSavedRoom())) {
            return;
        }
        GamePreferences.getInstance().setSavedRoom(null);
        GamePreferences.getInstance().setSavedRoomFee(-1L);
    }

    /**
     * Inverse of the mode mapping: mode 2 gives 3 seats, mode 3 gives 4, anything else gives 2.
     */
    public int getMaxPlayers() {
        int mode = 2;
        switch (playerMode) {
            case 2: {
                mode = 3;
            }
            break;
            case 3: {
                mode = 4;
            }
            break;
        }
        return mode;
    }

    /**
     * With a started match, p1 or p2 concedes by naming the other seat as winner and setting s to
     * 4; other seats change nothing. It returns matchStarted as it was before this call, because
     * statusListener only clears it once the status change arrives.
     */
    public boolean surrenderOwner() {
        if (!(!matchStarted || matchKey == null || matchKey.isEmpty())) {
            if (mySeat.equals("p1")) {
                outcome.setW1("p2");
                writeOutcome(outcome);
                setMatchStatus(4);
            } else if (mySeat.equals("p2")) {
                outcome.setW1("p1");
                writeOutcome(outcome);
                setMatchStatus(4);
            }
        }
        return matchStarted;
    }
}
