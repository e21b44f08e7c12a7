/*
 * Runs the in-game screen of a 6x6 tile-matching game as a static state machine: updateGame
 * advances currentState once per call and paintGame draws whatever that state shows. The player
 * slides a row or column cyclically; state 2 then scans for runs of three or more equal tiles,
 * with tile types 8 to 11 counting as any colour, and numbers each run as a group. Removed tiles
 * animate away, each half row closes its gap toward the centre while new tiles enter at the outer
 * edges, and each group flies to a plate, is scored and handed to Unit.dispatch before the board
 * is scanned again for cascades. A slide that makes no match is undone, a board with no possible
 * slide ends the game, and enough scored groups finish the level. All state lives in static fields
 * shared by both methods, so createImages, initGame and startRound must run in that order before
 * the first update or paint.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends ResourceTables {

	// level/progression balance constants
	public static int colorCount = 3;
	/**
	 * Starting tick count stored from bit 16 up in a new timed tile (type 9); decrementBonusTimers
	 * lowers it once per update call in states 0, 1 and 6, so such a tile becomes type 11 after
	 * 180 of those calls.
	 */
	public static int freezeDuration = 180;
	public static int defaultStep = 1;
	/**
	 * specialChance and bonusFlagChance are percentages turned into a one-in-N roll as 100 /
	 * chance: with 5 the test is Display.random() % 20 == 0, one chance in 20. A value of 0 throws
	 * ArithmeticException.
	 */
	public static int specialChance = 5;
	/**
	 * wildChance and lightningChance are compared with a roll of 0..99, so 75 returns the wild or
	 * timed tile three times in four whenever the matching ready flag is consumed.
	 */
	public static int wildChance = 75;
	public static int lightningChance = 75;
	public static int bonusFlagChance = 5;
	/**
	 * baseSpeed and minSpeed set Unit.laneBaseX per level as baseSpeed - (level + level / 2),
	 * floored at minSpeed: level 10 gives 85, and from level 54 (100 - 81 = 19) the floor of 20
	 * applies.
	 */
	public static int baseSpeed = 100;
	public static int minSpeed = 20;
	/**
	 * Recomputed as 20 + level by startRound and nextLevel; state 0 ends the level once movesMade,
	 * which findMatches raises by one per scored group, reaches it.
	 */
	public static int movesPerLevel = 20;
	/**
	 * Index into HighScores.slotData and levelPlays and the argument to saveSlot; only slot 1
	 * updates records[3] and the level-award bits in records[4].
	 */
	public static int slot;

	// state machine
	public static int currentState;
	/**
	 * Requested state; updateGame applies it at the start of its next call, running exit actions
	 * for currentState and entry actions for the new one. Codes used: 0 waits for input, 1 plays a
	 * slide, 2 scans for matches, 3 removes tiles and closes gaps, 4 scores groups on the plate, 6
	 * undoes an unmatched slide, 8 shows results, 10 shows a message, 11 slides the finished board
	 * away, 12 slides a new board in, 13 waits before it.
	 */
	public static int nextState;
	/**
	 * Drawing order of the first eleven flying pieces in state 4, and the number of pieces that
	 * get re-aimed at the moving plate; pieces past that count are drawn afterwards in index order
	 * and dropped once the first piece lands.
	 */
	public static final short[] loopOrder = {0, 4, 6, 1, 5, 3, 2, 7, 8, 9, 10};
	/**
	 * Step tables passed to the Motion constructor for the flying pieces; plateCurve, comboCurve
	 * and chainCurve play the same role for the plate and the two banners.
	 */
	public static final short[] pieceCurve = {128, 179, 230, 256};
	public static final short[] plateCurve = {48, 83, 108, 123, 128, 128, 128, 133, 148, 173, 208};
	public static final short[] comboCurve = {83, 108, 133, 123, 128, 130, 128, 130, 128, 130, 133, 148, 173};
	public static final short[] chainCurve = {48, 83, 108, 123, 128, 130, 128, 130, 128, 130, 133, 148, 173, 208};

	// matched tiles flying to the plate
	public static final Vector pieces = new Vector();
	/**
	 * Created once by startRound, travelling from just off the left edge to the right edge while
	 * resting on the board's top edge; restarted in state 4 for every group scored.
	 */
	public static Motion plate = null;
	/**
	 * Frame of the plate drawn in state 4: number of groups in the scan minus one, clamped to
	 * plateSprite's last frame, so a single group shows frame 0.
	 */
	private static int plateFrame;

	// per-frame offsets of the current slide animation
	public static short[] currentPath;
	/**
	 * 0 when the cursor selects a row, 1 when it selects a column; the key mask 4144 toggles it,
	 * and it decides whether a slide changes rowShifts or columnShifts.
	 */
	public static int activeAxis = 0;

	// board rendering
	public static int originX;
	/**
	 * Screen rectangle passed to initGame, from which boardX and boardY are derived; it is kept
	 * apart from Display.screenWidth and Display.screenHeight, which most drawing uses.
	 */
	public static int originY;
	public static int screenWidth;
	public static int screenHeight;
	/**
	 * Selected column and row, kept in 0..5 by wrapping: moving past 5 gives 0 and moving below 0
	 * gives 5.
	 */
	public static int cursorCol = 2;
	public static int cursorRow = 2;

	/**
	 * When true, the key mask 16384 ends the level at once: slot data and award bits are written
	 * and the results panel opens with menuChoice 1.
	 */
	public static boolean secretComboEnabled = false;

	public static byte linkMode = 0;

	public static String linkUrl;

	/**
	 * 0 shows the statistics results panel; above 0 paintGame forces menuChoice 2 on the results
	 * screen and drawResultsPanel shows a logo screen instead; 2 also counts plays in slotData and
	 * lets the key mask 32 open shareUrl.
	 */
	public static byte playMode = 0;

	/**
	 * Set by startRound and cleared at the end of loadGameSprites.
	 */
	public static boolean needsRedraw = true;

	/**
	 * Passed to openUrl from the results screen in playMode 2; any exception from that call is
	 * ignored.
	 */
	public static String shareUrl;

	/**
	 * Per-slot count of startRound calls this session; startRound raises slotData[slot][2] to at
	 * least this count.
	 */
	public static int[] levelPlays = {0, 0};

	// event/notification message queue shown to player
	public static Vector messages = new Vector(10);

	/**
	 * Tile codes, -1 for an empty cell. Bits 0..15 hold the type (0..7 colours, 8 to 11 special),
	 * a timed tile (type 9) keeps its remaining ticks from bit 16 up, and bit 0x100000 marks a
	 * bonus-flagged colour tile, drawn with sprite 12 over it.
	 */
	public static int[][] board;
	/**
	 * Six-entry scratch copy that hasPossibleMove uses to restore a column or row after trying its
	 * rotations.
	 */
	private static int[] rowBuffer;

	// match-detection work buffers
	public static int[][] matchBoard;
	/**
	 * Group number of each matched cell, Integer.MAX_VALUE elsewhere, beside matchBoard's -1 or
	 * tile code. Crossing runs share the smaller number, so countGroups and findMatches treat them
	 * as one group.
	 */
	public static int[][] matchOrder;
	/**
	 * Per-cell marker for state 3, set by markFallingTiles: 0 draws in place, 1 follows
	 * rightHalfShift, 2 follows leftHalfShift.
	 */
	public static int[][] moveDirection;

	// tile x,y positions per row
	public static int[][] cellPositions;

	// x,y positions of the column cursor sprites
	public static int[] columnArrowPositions;

	/**
	 * Picks the results title and the confirm action: 1 level complete (confirm calls nextLevel),
	 * 2 lost when Unit.unitsLeft runs out, 3 no possible move; 2 and 3 also hide a soft key and
	 * keep the global exit key from acting.
	 */
	public static int menuChoice = 0;

	// pending row/column shifts still to be undone
	private static int columnShifts;
	/**
	 * rowShifts and columnShifts count net one-cell rotations of the selected line still to undo,
	 * kept in -3..3 because six steps bring a line back: four right shifts give 4, wrapped to -2,
	 * which updateSlide undoes with two more right rotations.
	 */
	private static int rowShifts;
	/**
	 * Milliseconds state 6 waits before its next frame; entering state 6 sets it to 50.
	 */
	private static long inputDelay = 1000L;

	// x,y positions of the row cursor sprites
	public static int[] rowArrowPositions;

	/**
	 * Time of the last match or of leaving a message, results or slide-in state; the hint wiggle
	 * starts 20 seconds after it.
	 */
	private static long lastMatchTime;
	/**
	 * Time of the last animation tick; the animated states compare Display.now with it to step at
	 * most once per 50 ms. Entering states 11, 12 and 13 sets it to 0 so their first tick runs at
	 * once.
	 */
	private static long lastActionTime;
	/**
	 * Last cursor key press in state 0; 20 seconds without one shows tip 62 while its bit is
	 * clear.
	 */
	private static long lastInputTime;

	/**
	 * Frame index for the path tables in states 1, 3 and 6; paint reads entries frameCounter * 2
	 * and frameCounter * 2 + 1 as x and y offsets.
	 */
	private static int frameCounter;

	/**
	 * Reset on entering state 0 and on each axis toggle; 60 seconds later tip 59 is shown while
	 * its bit is clear.
	 */
	private static long lastIdleTime;

	/**
	 * Raised when one scan finds more than one group, capped at 3; reaching 3 shows tip 64 once
	 * its bit is clear.
	 */
	public static int comboCount = 0;

	/**
	 * Raised for each match found right after another, capped at 5; reaching 5 shows tip 65 once
	 * its bit is clear.
	 */
	public static int chainCount = 0;

	/**
	 * Zeroed on several state changes and counted up in states 3, 8 and 10; drives the rise of
	 * removed tiles and the results panel animations.
	 */
	public static int idleTicks;

	/**
	 * True from entering state 0 until tiles start falling in state 3; while it holds, a scan with
	 * no match after a slide sends the board to state 6 to undo it.
	 */
	private static boolean hasPendingSwap = false;
	public static int level = 0;

	/**
	 * Points for the last scored group: 50 + 50 * tile count, doubled if a timed tile was in it.
	 */
	public static int roundScore = 0;
	/**
	 * Distinct groups found by the latest scan, from countGroups.
	 */
	public static int matchGroups = 0;

	// level advancement gate
	public static int movesMade = 0;

	public static int score = 0;
	/**
	 * Set when a scan above level 5 finds more than one group; pickTile consumes it for its
	 * timed-tile roll.
	 */
	private static boolean bonusReady = false;

	/**
	 * Set when a group of more than three tiles is scored above level 8; pickTile consumes it for
	 * its wild-tile roll.
	 */
	private static boolean specialReady = false;

	/**
	 * Scans in a row that found a match after the first; over 4 it sets the cascade award, and its
	 * maximum goes into maxCascade.
	 */
	private static int consecutiveMatches = 0;

	/**
	 * True when the previous scan found a match, so the next match counts as part of a chain.
	 */
	private static boolean cascading = false;

	/**
	 * Colour of the scored group in the low bits, ORed with flag bits for the special tiles and
	 * bonus flag it held; passed to Unit.dispatch and used to pick the popup text.
	 */
	private static int lastMatchFlags = -1;

	/**
	 * Tile count of the group being scored, passed to Unit.dispatch.
	 */
	private static int lastMatchCount = 0;

	/**
	 * Score text motion started for each group and drawn in state 4 until finished.
	 */
	private static Motion popup;

	private static final short[] popupCurve = {128, 200, 240, 256, 256, 256, 256, 256, 256};

	/**
	 * Largest tile count in one scored group this round.
	 */
	public static int maxMatchGroups;

	/**
	 * Longest chain this round, in consecutiveMatches steps.
	 */
	public static int maxCascade;

	/**
	 * Most groups found in one scan this round.
	 */
	public static int bestMatchGroups;

	// row and column that wiggle as a hint
	private static int hintRow;
	/**
	 * hintRow and hintCol name the line hasPossibleMove found a move on, -1 when none; paint
	 * offsets that line by hintShift.
	 */
	private static int hintCol;
	/**
	 * Alternates between 1 and -1 on each state 0 update once the hint is due, otherwise 0.
	 */
	private static int hintShift;

	/**
	 * Row sliding away in state 11; rows above it still draw in place and rows below are gone.
	 * Counts down from 6 to 0.
	 */
	private static int slideLimitUp = 0;

	/**
	 * Row dropping into place in state 12; rows below it draw in place and rows above are not
	 * drawn yet. Counts down from 6 to 0.
	 */
	private static int slideLimitDown = 0;

	/**
	 * Motion for the sliding row in state 11, created on first use and given a new path for each
	 * row.
	 */
	private static Motion upwardPanel;

	/**
	 * Motion for the dropping row in state 12, created on first use and given a new path for each
	 * row.
	 */
	private static Motion downwardPanel;

	/**
	 * Set when pickTile first returns a timed tile; state 2 then shows tip 66 while its bit is
	 * clear.
	 */
	public static boolean timedTileSeen;

	/**
	 * Set when pickTile first returns type 10; leads to tip 68.
	 */
	public static boolean specialTileSeen;

	/**
	 * Set when pickTile first returns a wild tile; leads to tip 67.
	 */
	public static boolean wildTileSeen;

	/**
	 * Set when pickTile first adds the bonus flag; leads to tip 69.
	 */
	public static boolean bonusFlagSeen;

	/**
	 * Banner crossing right to left when a scan finds several groups; created by startRound.
	 */
	private static Motion comboPopup = null;

	/**
	 * Banner crossing left to right when a match follows another; created by startRound.
	 */
	private static Motion chainPopup = null;

	/**
	 * Line breaks of the current message, computed once by wrapMessage and reused by drawMessage
	 * every frame; set to null when the message closes.
	 */
	public static int[] wrappedLines = null;

	/**
	 * Localizer id of the text shown in state 10, or a value with bit 0x10000 meaning the text is
	 * the head of messages.
	 */
	public static int messageCode;

	/**
	 * Width the current message is wrapped to.
	 */
	public static int textWidth;

	/**
	 * Height of the wrapped message; sets the message box height.
	 */
	public static int textHeight;

	/**
	 * Thirteen tile sprites indexed by tile type, with entry 12 as the bonus-flag overlay; the
	 * frame drawn is the tile's column.
	 */
	public static Sprite[] sprites;

	public static Sprite boardSprite;

	public static Sprite columnArrow;

	public static Sprite rowArrow;

	public static Sprite plateSprite;

	public static Sprite backgroundImage;

	/**
	 * Screen x of the board origin; cellPositions x values are added to it.
	 */
	public static int boardX = 0;

	/**
	 * Screen y of the board's top; the 26-pixel HUD strip sits directly above it.
	 */
	public static int boardY = 0;

	/**
	 * Top of the 26-pixel HUD strip that paintGame fills above the board.
	 */
	public static final int getHudTop() {
		return boardY - 26;
	}

	/**
	 * Returns a full tile code for a cell entering the board. The ready flags sit in an else-if
	 * chain, so once one is consumed and its roll fails the result is a plain colour, with no try
	 * at the other specials. maxColors above 8 is clamped to 8. Example at level 6 with bonusReady
	 * set: a roll of 40 (below 75) returns 9 | 180 << 16.
	 */
	private static final int pickTile(int maxColors) {
		if (level > 8 && specialReady) {
			specialReady = false;
			if (Math.abs(Display.random() % 100) < wildChance) {
				if (!wildTileSeen) {
					wildTileSeen = true;
				}
				return 8;
			}
		} else if (level > 5 && bonusReady) {
			bonusReady = false;
			if (Math.abs(Display.random() % 100) < lightningChance) {
				if (!timedTileSeen) {
					timedTileSeen = true;
				}
				// timed tile, remaining ticks in the upper bits
				return 9 | freezeDuration << 16;
			}
		} else {
			// Reached only when neither ready branch applied; with specialChance 5 this is a
			// one-in-20 roll, from level 3 up.
			if (level > 2 && Math.abs(Display.random() % (100 / specialChance)) == 0) {
				if (!specialTileSeen) {
					specialTileSeen = true;
				}
				return 10;
			}
		}

		// Plain colour chosen when no special was returned.
		int p = maxColors > 8 ? 8 : maxColors;
		int pickedColor = Math.abs(Display.random() % p);

		// From level 12 a colour tile may also carry the bonus flag at 0x100000; its type bits
		// stay as picked.
		if (level > 11
				&& Math.abs(Display.random() % (100 / bonusFlagChance)) == 0) {
			if (!bonusFlagSeen) {
				bonusFlagSeen = true;
			}
			pickedColor |= 0x100000;
		}

		return pickedColor;
	}

	/**
	 * Empties all 36 cells of board and the match buffers; paint skips -1 cells, so the board
	 * draws empty until fillBoard runs.
	 */
	private static final void resetBoardMarks() {
		for (int r = 0; r < 6; ++r) {
			for (int c = 0; c < 6; ++c) {
				board[r][c] = -1;
				matchBoard[r][c] = -1;
				matchOrder[r][c] = Integer.MAX_VALUE;
			}
		}
	}

	// computes the tile x/y grid locations once
	private static final void layoutBoard() {
		// Cell x is col * 22 and y is row * 15 plus columnYOffsets[col], both relative to boardX
		// and boardY; row 2, column 3 gives x 66 and y 30 + columnYOffsets[3]. Row arrows sit 17
		// pixels left of the board, 4 below their row's top.
		int verticalOffset = 0;
		int horizontalOffset = 0;
		// t is 0 only during the first row, so the column arrows are placed from row 0's cells.
		int t = 0;
		for (int row = 0; row < cellPositions.length; ++row) {
			int rowY = row * 15;
			rowArrowPositions[row * 2] = -17;
			rowArrowPositions[row * 2 + 1] = rowY + 4;
			for (int col = 0; col < (cellPositions[row].length >> 1); ++col) {
				int x = col * 22;
				int y = rowY + columnYOffsets[col];
				cellPositions[row][col * 2] = x;
				cellPositions[row][col * 2 + 1] = y;

				if (t == 0) {
					// (22 - width) >> 1 centres the arrow frame over the 22-pixel cell, since the
					// shift binds after the subtraction.
					int labelX = x + (22 - columnArrow.getFrameWidth(col) >> 1);
					int labelY = y - 7;
					columnArrowPositions[col * 2] = labelX + columnArrowXOffsets[col];
					columnArrowPositions[col * 2 + 1] = labelY;
				}
			}
			t = 1;
		}
	}

	/**
	 * Takes one group out of matchBoard and matchOrder per call: the group number of the first
	 * marked cell in row-major order, then every cell with that number. Each becomes a Motion from
	 * 52 pixels above its cell to a plate slot, and the cell is cleared so the next call finds the
	 * next group. Returns false once nothing is left, which sends state 4 back to scanning.
	 */
	private static final boolean findMatches() {
		int group = -1;
		int count = 0;
		int t = 0;
		int flags = 0;
		int type = -1;

		pieces.removeAllElements();
		// -w + W >> 1 is (W - w) >> 1, the left edge of a plate centred on screen; plateSlots
		// offsets are added to it and to y0 to give screen targets.
		int x0 = -plateSprite.getFrameWidth(0) + Display.screenWidth >> 1;
		int y0 = boardY - (plateSprite.getFrameWidth(0) >> 1);
		for (int r = 0; r < matchOrder.length; ++r) {
			for (int c = 0; c < matchOrder[r].length; ++c) {
				if (matchOrder[r][c] != Integer.MAX_VALUE) {
					if (group < 0) {
						group = matchOrder[r][c];
					}
					if (matchOrder[r][c] == group && matchBoard[r][c] != -1) {
						++count;
						if ((matchBoard[r][c] & 0x100000) != 0) {
							flags = 0x100000;
						}
						// Special tiles add one flag bit per type (8: 0x20000, 9: 0x10000, 10:
						// 0x80000, 11: 0x40000) rather than setting type, so type keeps the colour
						// of the last plain tile in the group.
						if (isSpecialTile(matchBoard[r][c])) {
							switch (tileType(matchBoard[r][c])) {
							case 8:
								flags |= 0x20000;
								break;
							case 9:
								flags |= 0x10000;
								break;
							case 10:
								flags |= 0x80000;
								break;
							case 11:
								flags |= 0x40000;
								break;
							default:
								break;
							}
						} else {
							type = tileType(matchBoard[r][c]);
						}
						int tile = tileType(matchBoard[r][c]);
						int x = cellPositions[r][c << 1] + boardX;
						int y = cellPositions[r][(c << 1) + 1] - 52 + boardY;
						// later pieces share the last target offset
						int step = count - 1;
						// When count exceeds the number of pairs in plateSlots, every further
						// piece aims at the last pair.
						int sequenceStep = step < plateSlots.length >> 1 ? step
								: (plateSlots.length >> 1) - 1;
						short slotX = plateSlots[sequenceStep << 1];
						short slotY = plateSlots[(sequenceStep << 1) + 1];
						// Carries the bonus flag into the Motion's flags so paint overlays sprite
						// 12 on the flying piece.
						int d = matchBoard[r][c] & 0x100000;
						pieces.addElement(new Motion(sprites[tile], x, y, x0 + slotX, y0 + slotY, pieceCurve, 0, d));
						matchBoard[r][c] = -1;
						matchOrder[r][c] = Integer.MAX_VALUE;
					}
				}
			}
		}

		// Scoring and records run once per group, not per tile.
		if (!pieces.isEmpty()) {
			lastMatchCount = count;
			lastMatchFlags = type | flags;
			popup.start();

			if (count > maxMatchGroups) {
				maxMatchGroups = count;
			}

			if (count > 3 && level > 8) {
				specialReady = true;
			}

			// Example: 3 tiles give 200, or 400 with a timed tile in the group. The best-group
			// record in records[2] is only checked above 500, e.g. 10 plain tiles (550) or 5 with
			// a timed tile (600).
			roundScore = 50 + 50 * count;
			roundScore += (flags & 0x10000) != 0 ? roundScore : 0;
			if (roundScore > 500 && roundScore > HighScores.records[2]) {
				HighScores.records[2] = roundScore;
				if (HighScores.checkAward(2)) {
					addMessage(new StringBuffer().append(Localizer.text(99)).append(
							HighScores.records[2]).append(".").toString());
					HighScores.save();
				}
			}
			score += roundScore;
			// records[3] keeps the best running score, for slot 1 only.
			if (slot == 1 && score > HighScores.records[3]) {
				HighScores.records[3] = score;
			}

			// Counts groups toward movesPerLevel, so one slide that clears three groups advances
			// the level by three.
			++movesMade;
		}

		return !pieces.isEmpty();
	}

	/**
	 * Allocates the 6x6 buffers and lays out the grid for the given screen rectangle. Must run
	 * after createImages, because layoutBoard measures columnArrow and boardY uses boardSprite.
	 * Leaves both state fields at 2; startRound later sets the real start state.
	 */
	public static void initGame(int x, int y, int width, int height)
			throws Exception {

		originX = x;
		originY = y;
		screenWidth = width;
		screenHeight = height;

		board = new int[6][6];
		matchBoard = new int[6][6];
		matchOrder = new int[6][6];
		rowBuffer = new int[6];
		moveDirection = new int[6][6];
		cellPositions = new int[6][12];
		columnArrowPositions = new int[12];
		rowArrowPositions = new int[12];

		activeAxis = 1;

		layoutBoard();

		Display.lastTick = System.currentTimeMillis();

		// + binds before >>, so this is (originX + screenWidth - boardWidth) >> 1; with originX 0,
		// width 240 and board width 133 it gives 53.
		boardX = originX + (screenWidth - computeBoardWidth()) >> 1;
		// The board's bottom edge sits 4 pixels above the bottom of the area.
		boardY = originY + screenHeight - boardSprite.getFrameHeight(0) - 4;

		frameCounter = 0;
		currentState = 2;
		nextState = 2;

		Font.setFont(128);
		// Score popup travels from one font height above the top edge down to y = 2.
		popup = new Motion(null, 2, -Font.height(), 2, 2, popupCurve, 0);

		Display.lastTick = System.currentTimeMillis();
	}

	/**
	 * x of the last column (cellPositions[0][10], 5 * 22 = 110) minus the first, plus one, plus a
	 * 22-pixel cell: 133 pixels.
	 */
	private static int computeBoardWidth() {
		return cellPositions[0][10] - cellPositions[0][0] + 1 + 22;
	}

	/**
	 * Draws, top to bottom: background, the 26-pixel HUD strip with the level progress bar and
	 * units, the score, the board and its tiles as the current state shows them, the flying
	 * pieces, the banners, then the results panel or message and the soft keys. Any exception ends
	 * that frame's drawing without a trace.
	 */
	public static void paintGame(Graphics g) {
		try {
			int x;
			int y;

			// Background frame 0 is tiled directly above the HUD strip; the solid colour fills
			// what remains above it.
			y = boardY - 26 - (backgroundImage == null ? 0 : backgroundImage.getFrameHeight(0));
			g.setColor(0x080839);
			g.fillRect(0, 0, Display.screenWidth, y);

			if (backgroundImage != null) {
				x = 0;
				while (x < Display.screenWidth) {
					backgroundImage.draw(g, 0, x, y);
					x += backgroundImage.getFrameWidth(0);
				}
			}

			g.setColor(0);
			g.fillRect(0, boardY - 26, Display.screenWidth, 26);

			// level progress bar
			g.setColor(0x3E3377);
			// Bar width scales with movesMade / movesPerLevel: on a 240-pixel screen, 10 of 25
			// gives 96 pixels. Multiplying before dividing keeps integer division from rounding
			// the ratio to 0.
			g.fillRect(0, boardY - 26, Display.screenWidth * movesMade / movesPerLevel, 26);

			x = 0;
			if (backgroundImage != null) {
				while (x < Display.screenWidth) {
					backgroundImage.draw(g, 1, x, boardY);
					x += backgroundImage.getFrameWidth(1);
				}
			}

			y = boardY + (backgroundImage == null ? 0 : backgroundImage.getFrameHeight(1));

			g.setColor(0x3E3377);
			g.fillRect(0, y, Display.screenWidth, Display.screenHeight - y);

			// Units draw from the top-left corner of the HUD strip.
			Unit.paintAll(g, 0, boardY - 26);

			Font.setFont(128);
			Font.setColors(0xFFFFFF, 0);
			g.setColor(0xFFFFFF);
			Font.drawString(g, screenWidth - 1, 1,
					new StringBuffer().append("$").append(score).toString(), 24);

			boardSprite.draw(g, 0, screenWidth - boardSprite.getFrameWidth(0) >> 1, boardY + 4);

			// On the results screen the board, cursor and tiles are not drawn.
			if (currentState != 8) {
				// The cursor is hidden while boards slide out or in and before a new board.
				if (currentState != 12 && currentState != 11 && currentState != 13) {
					if (activeAxis == 1) {
						drawColumnArrow(g, cursorCol,
								columnArrowPositions[cursorCol << 1] + boardX,
								columnArrowPositions[(cursorCol << 1) + 1] + boardY);
					} else if (activeAxis == 0) {
						drawRowArrow(g, cursorRow,
								rowArrowPositions[cursorRow << 1] + boardX,
								rowArrowPositions[(cursorRow << 1) + 1] + boardY);
					}
				}

				int dx;
				int dy;
				for (int row = 0; row < 6; ++row) {
					for (int col = 0; col < 6; ++col) {
						dx = cellPositions[row][col << 1] + boardX;
						dy = cellPositions[row][(col << 1) + 1] + boardY;

						// -1 cells are skipped, which is how removed tiles and rows not yet slid
						// in disappear.
						if (board[row][col] >= 0) {
							boolean highlightFlag = (board[row][col] & 0x100000) != 0
									&& !isSpecialTile(board[row][col]);
							// States 1 and 6 move only the selected line along currentPath; states
							// 2 and 3 draw by moveDirection; 12 and 11 draw the sliding rows;
							// every other state draws with the hint wiggle.
							if (currentState != 1 && currentState != 6) {
								if (currentState != 3 && currentState != 2) {
									if (currentState == 12) {
										// Only rows at or below slideLimitDown are visible; the
										// row equal to it is offset by the panel's y, which ends
										// at 0.
										if (row > slideLimitDown) {
											sprites[tileType(board[row][col])].draw(g, col, dx, dy);
										} else if (row == slideLimitDown) {
											sprites[tileType(board[row][col])].draw(g, col, dx,
													dy + downwardPanel.y);
										}
									} else if (currentState == 11) {
										// In state 11 rows at or above slideLimitUp are drawn, the
										// row equal to it moved down by upwardPanel.y.
										if (row < slideLimitUp) {
											sprites[tileType(board[row][col])].draw(g, col, dx, dy);
											if (highlightFlag) {
												sprites[12].draw(g, col, dx, dy);
											}
										} else if (row == slideLimitUp) {
											sprites[tileType(board[row][col])].draw(g, col, dx,
													dy + upwardPanel.y);
											if (highlightFlag) {
												sprites[12].draw(g, col, dx, dy + upwardPanel.y);
											}
										}
									} else {
										// hintShift moves the whole hinted column vertically and
										// the hinted row horizontally by one pixel, flipping sign
										// on each update.
										if (col == hintCol) {
											dy += hintShift;
										}
										if (row == hintRow) {
											dx += hintShift;
										}
										sprites[tileType(board[row][col])].draw(g, col, dx, dy);
										if (highlightFlag) {
											sprites[12].draw(g, col, dx, dy);
										}
									}
								} else {
									// Cells marked by markFallingTiles move by the half-shift
									// tables indexed by frameCounter; cells marked 0 stay in
									// place.
									switch (moveDirection[row][col]) {
									case 0:
										sprites[tileType(board[row][col])].draw(g, col, dx, dy);
										if (highlightFlag) {
											sprites[12].draw(g, col, dx, dy);
										}
										break;
									case 1:
										sprites[tileType(board[row][col])].draw(g, col,
												dx + rightHalfShift[frameCounter << 1],
												dy + rightHalfShift[(frameCounter << 1) + 1]);
										if (highlightFlag) {
											sprites[12].draw(g, col,
													dx + rightHalfShift[frameCounter << 1],
													dy + rightHalfShift[(frameCounter << 1) + 1]);
										}
										break;
									case 2:
										sprites[tileType(board[row][col])].draw(g, col,
												dx + leftHalfShift[frameCounter << 1],
												dy + leftHalfShift[(frameCounter << 1) + 1]);
										if (highlightFlag) {
											sprites[12].draw(g, col,
													dx + leftHalfShift[frameCounter << 1],
													dy + leftHalfShift[(frameCounter << 1) + 1]);
										}
										break;
									default:
										break;
									}
								}
							} else if (activeAxis == 0 && row == cursorRow) {
								// slide the selected row
								sprites[tileType(board[row][col])].draw(g, col,
										dx + currentPath[frameCounter << 1],
										dy + currentPath[(frameCounter << 1) + 1]);
								if (highlightFlag) {
									sprites[12].draw(g, col,
											dx + currentPath[frameCounter << 1],
											dy + currentPath[(frameCounter << 1) + 1]);
								}
							} else if (activeAxis == 1 && col == cursorCol) {
								// slide the selected column
								sprites[tileType(board[row][col])].draw(g, col,
										dx + currentPath[frameCounter << 1],
										dy + currentPath[(frameCounter << 1) + 1]);
								if (highlightFlag) {
									sprites[12].draw(g, col,
											dx + currentPath[frameCounter << 1],
											dy + currentPath[(frameCounter << 1) + 1]);
								}
							} else {
								sprites[tileType(board[row][col])].draw(g, col, dx, dy);
								if (highlightFlag) {
									sprites[12].draw(g, col, dx, dy);
								}
							}
						}
					}
				}

				// Extra layers over the board: removed tiles rising in state 3, and in state 4 the
				// popup, the removed tiles still waiting, the plate and the flying pieces.
				switch (currentState) {
				case 3:
					// matched tiles rise above the board
					for (int row = 0; row < 6; ++row) {
						for (int col = 0; col < 6; ++col) {
							if (matchBoard[row][col] >= 0) {
								boolean highlightFlag = (matchBoard[row][col] & 0x100000) != 0
										&& !isSpecialTile(matchBoard[row][col]);
								int dx2 = cellPositions[row][col << 1] + boardX;
								// Rises from 26 to 52 pixels above the cell over four ticks:
								// idleTicks 2 gives 26 + 13 = 39; the clamp holds it at 52, where
								// state 4 keeps drawing it.
								int dy2 = cellPositions[row][(col << 1) + 1] + boardY - 26
										- 26 * (idleTicks > 4 ? 4 : idleTicks) / 4;
								sprites[tileType(matchBoard[row][col])].draw(g, col, dx2, dy2);
								if (highlightFlag) {
									sprites[12].draw(g, col, dx2, dy2);
								}
							}
						}
					}
					break;
				case 4:
					Font.setFont(128);
					Font.setColors(0xFFFFFF, 0);
					g.setColor(0xFFFFFF);
					if (!popup.finished) {
						// Flag 0x40000 comes from a type 11 tile in the group and shows text 50
						// alone; otherwise the id is 39 plus the group's colour, e.g. 42 for
						// colour 3, followed by the points.
						if ((lastMatchFlags & 0x40000) != 0) {
							Font.drawString(g, popup.x, popup.y, Localizer.text(50), 20);
						} else {
							Font.drawString(g, popup.x, popup.y,
									new StringBuffer().append(Localizer.text(39 + tileType(lastMatchFlags)))
											.append(" $").append(roundScore).toString(),
									20);
						}
					}
					for (int row = 0; row < 6; ++row) {
						for (int col = 0; col < 6; ++col) {
							if (matchBoard[row][col] >= 0) {
								boolean highlightFlag = (matchBoard[row][col] & 0x100000) != 0
										&& !isSpecialTile(matchBoard[row][col]);
								int dx3 = cellPositions[row][col << 1] + boardX;
								int dy3 = cellPositions[row][(col << 1) + 1] + boardY - 52;
								sprites[tileType(matchBoard[row][col])].draw(g, col, dx3, dy3);
								if (highlightFlag) {
									sprites[12].draw(g, col, dx3, dy3);
								}
							}
						}
					}
					plate.paint(g, plateFrame);
					// Later entries of loopOrder overlap earlier ones; only indexes below the
					// current piece count are drawn.
					for (int i = 0; i < loopOrder.length; i++) {
						short item;
						if ((item = loopOrder[i]) < pieces.size()) {
							Motion p;
							(p = (Motion) pieces.elementAt(item)).paint(g, 2);
							if ((p.flags & 0x100000) != 0) {
								sprites[12].draw(g, 2, p.x, p.y);
							}
						}
					}
					// Pieces beyond the eleven in loopOrder are drawn last, in index order.
					for (int i = loopOrder.length; i < pieces.size(); i++) {
						Motion p;
						(p = (Motion) pieces.elementAt(i)).paint(g, 2);
						if ((p.flags & 0x100000) != 0) {
							sprites[12].draw(g, 2, p.x, p.y);
						}
					}
					break;
				default:
					break;
				}
			}

			// Banners draw whenever their Motion is running, over any state.
			if (!comboPopup.finished) {
				Font.setFont(128);
				int padding = Font.height();
				String s = Localizer.text(125);
				g.setColor(0x4064E6);
				// Rounded box one font height tall, padded by half a font height on each side of
				// the text.
				g.fillRoundRect(comboPopup.x - padding / 2, comboPopup.y,
						Font.stringWidth(s) + padding, Font.height(), padding, padding);
				g.setColor(0xFFFFFF);
				Font.drawString(g, comboPopup.x, comboPopup.y + 0, s, 20);
			}

			if (!chainPopup.finished) {
				Font.setFont(128);
				int padding = Font.height();
				String s = Localizer.text(124);
				g.setColor(0x4064E6);
				g.fillRoundRect(chainPopup.x - padding / 2, chainPopup.y,
						Font.stringWidth(s) + padding, Font.height(), padding, padding);
				g.setColor(0xFFFFFF);
				Font.drawString(g, chainPopup.x, chainPopup.y + 0, s, 20);
			}

			// With playMode above 0 the lost layout (menuChoice 2) is forced on every frame the
			// results show.
			if (currentState == 8) {
				if (playMode > 0) {
					menuChoice = 2;
					setNextState(8);
				}
				drawResultsPanel(g, menuChoice, level,
						maxMatchGroups, maxCascade, bestMatchGroups, score);
			} else if (currentState != 13 && currentState == 10) {
				drawMessage(g);
			}

			// soft keys
			int softkey_w = ScreenManager.softKeySprites.getFrameWidth(0);
			int softkey_h = ScreenManager.softKeySprites.getFrameHeight(0);

			if (KeyState.softKeysSwapped) {
				if (menuChoice != 2 && playMode > 0 || playMode == 0) {
					ScreenManager.softKeySprites.draw(g, 0, Display.screenWidth - softkey_w - 1 - 0,
							Display.screenHeight - softkey_h - 1);
				}
			} else if (menuChoice != 2 && playMode > 0 || playMode == 0) {
				ScreenManager.softKeySprites.draw(g, 0, 0, Display.screenHeight - softkey_h - 1);
			}

			if (Display.state != 7
					&& (currentState != 8 || currentState == 8 && menuChoice != 2 && menuChoice != 3)) {
				if (KeyState.softKeysSwapped) {
					ScreenManager.softKeySprites.draw(g, 1, 0, Display.screenHeight - softkey_h - 1);
				} else {
					ScreenManager.softKeySprites.draw(g, 1, Display.screenWidth - softkey_w - 1 - 0,
							Display.screenHeight - softkey_h - 1);
				}
			}
			return;
		} catch (Exception e) {
			return;
		}
	}

	/**
	 * Runs one step: global keys, then any pending state change with its exit and entry actions,
	 * then the current state's logic, cursor movement in states 3 and 4, the timed-tile countdown,
	 * Unit updates and the lost check. Most states step at most once per 50 ms by comparing
	 * Display.now with lastActionTime, so more frequent calls do not speed them up.
	 */
	public static void updateGame() {
		// The key mask 64 saves and leaves to Display state 3, except on the lost and no-move
		// results, where only the results branch reacts.
		if (KeyState.isJustPressed(64)
				&& (currentState != 8 || currentState == 8 && menuChoice != 2 && menuChoice != 3)) {
			if (HighScores.isDirty()) {
				HighScores.save();
			}
			HighScores.saveSlot(slot);
			Display.setState(3);
			return;
		}

		// Skips the rest of the level: slot data records the next level and the score, and for
		// slot 1 the cases fall through, so level 24 sets award bits 0x80 down to 1, level 6 sets
		// 2 and 1, and level 3 only 1.
		if (secretComboEnabled && KeyState.isJustPressed(16384)) {
			HighScores.slotData[slot][0] = 1;
			HighScores.slotData[slot][1] = level + 1;
			HighScores.slotData[slot][2] = score;
			if (slot == 1) {
				switch (level) {
				case 3:
					HighScores.records[4] = HighScores.records[4] | 1;
					break;
				case 24:
					HighScores.records[4] = HighScores.records[4] | 0x80;
				case 21:
					HighScores.records[4] = HighScores.records[4] | 0x40;
				case 18:
					HighScores.records[4] = HighScores.records[4] | 0x20;
				case 15:
					HighScores.records[4] = HighScores.records[4] | 0x10;
				case 12:
					HighScores.records[4] = HighScores.records[4] | 8;
				case 9:
					HighScores.records[4] = HighScores.records[4] | 4;
				case 6:
					HighScores.records[4] = HighScores.records[4] | 2;
					HighScores.records[4] = HighScores.records[4] | 1;
					break;
				default:
					break;
				}
			}

			if (HighScores.isDirty()) {
				HighScores.save();
			}

			HighScores.saveSlot(slot);
			menuChoice = 1;

			setNextState(8);

			return;
		}

		// Exit actions of the old state run before entry actions of the new one; any request made
		// later in this call waits for the next call.
		if (currentState != nextState) {

			switch (currentState) {
			case 0:
				hintShift = 0;
				break;
			case 2:
				idleTicks = 0;
				break;
			case 8:
				hintShift = 0;
				lastMatchTime = Display.now;
				break;
			// A queued message is removed from messages only now, since drawMessage reads element
			// 0 while it shows.
			case 10:
				// drop the message if it came from the queue
				if ((messageCode & 0x10000) != 0) {
					messages.removeElementAt(0);
				}
				wrappedLines = null;
				MidiPlayer.releasePlayer();

				Unit.setPaused(false);
				lastMatchTime = Display.now;
				break;
			case 12:
				lastMatchTime = Display.now;
				break;
			default:
				break;
			}

			currentState = nextState;

			// Entry actions for the new state.
			switch (currentState) {
			// Shift counters restart, so only slides made from this point on can be undone.
			case 0:
				hasPendingSwap = true;

				lastIdleTime = Display.now;
				lastInputTime = Display.now;
				columnShifts = 0;
				rowShifts = 0;
				break;
			case 1:
				frameCounter = 0;
				lastActionTime = Display.now;
				break;
			case 3:
				hasPendingSwap = false;
				frameCounter = 0;
				lastActionTime = Display.now;
				break;
			// findMatches already takes the first group here, so the state 4 loop starts with
			// pieces in flight.
			case 4:
				popup.start();
				plate.start();
				findMatches();
				lastActionTime = Display.now;
				break;
			// The path follows the pending counter: columnShifts above 0 means net upward moves,
			// so the column slides back down; a row with no column shift slides back left or
			// right.
			case 6:
				inputDelay = 50L;

				// slide back the way the player came
				if (columnShifts > 0) {
					currentPath = slideBackDown;
				} else if (columnShifts < 0) {
					currentPath = slideBackUp;
				} else if (rowShifts > 0) {
					currentPath = slideBackLeft;
				} else {
					currentPath = slideBackRight;
				}

				frameCounter = 0;
				lastActionTime = Display.now;
				break;
			// Banners stop and units pause while the results show.
			case 8:
				comboPopup.stop();
				chainPopup.stop();
				Unit.setPaused(true);
				idleTicks = 0;
				lastActionTime = Display.now;
				break;
			case 10:
				MidiPlayer.schedulePlay(4, false, true);
				break;
			case 11:
				comboPopup.stop();
				chainPopup.stop();

				slideLimitUp = 6;
				lastActionTime = 0L;
				break;
			// The new board is generated before it slides in; rows appear only as slideLimitDown
			// reaches them.
			case 12:
				fillBoard();

				comboPopup.stop();
				chainPopup.stop();

				slideLimitDown = 6;
				lastActionTime = 0L;
				break;
			// The board is emptied and units paused until the hand-over to state 12.
			case 13:
				resetBoardMarks();

				Unit.setPaused(true);
				lastActionTime = 0L;
				idleTicks = 0;
				break;
			default:
				break;
			}
		}

		// canContinue returns true, so this waits one 50 ms tick and then starts the slide-in.
		if (currentState == 13) {
			if (Display.now - lastActionTime > 50L) {
				if (canContinue()) {
					setNextState(12);
				}
				lastActionTime = Display.now;
			}

		} else if (currentState == 12) {
			// The key mask 4144 skips the slide-in. When bit 1 of records[5] is clear it is set
			// and tip 57 shown (dismissing it shows 58); otherwise scanning starts.
			if (KeyState.isJustPressed(4144)) {
				if (downwardPanel != null) {
					downwardPanel.stop();
				}
				slideLimitDown = 0;
				Unit.setPaused(false);
				if ((HighScores.records[5] & 1) == 0) {
					HighScores.records[5] |= 1;
					HighScores.save();
					showMessage(57);
				} else {
					setNextState(2);
				}
			} else {
				Unit.setPaused(true);

				// Created once, starting endY pixels above its place, endY being the bottom row's
				// top plus 26 below the board top.
				if (downwardPanel == null) {
					int endY = cellPositions[5][1] + boardY + 26;
					downwardPanel = new Motion(null, 0, -endY, 0, 0, 7, 0);
					downwardPanel.stop();
				}

				if (Display.now - lastActionTime < 50L) {
					return;
				}
				lastActionTime = Display.now;

				// When update returns true, the next row up takes over and gets a path from just
				// above the screen down to its place.
				if (downwardPanel.update() && slideLimitDown > 0) {
					slideLimitDown--;
					int endY = cellPositions[slideLimitDown][1] + boardY + 26;
					downwardPanel.setPath(0, -endY, 0, 0);
				}

				if (slideLimitDown == 0 && downwardPanel.finished) {
					Unit.setPaused(false);
					if ((HighScores.records[5] & 1) == 0) {
						HighScores.records[5] |= 1;
						HighScores.save();
						showMessage(57);
					} else {
						setNextState(2);
					}
				}
			}
		} else if (currentState == 11) {
			// The key mask 4144 skips the slide-away: the board is emptied and the level-complete
			// results open.
			if (KeyState.isJustPressed(4144)) {
				if (upwardPanel != null) {
					upwardPanel.stop();
				}
				slideLimitUp = 0;
				resetBoardMarks();
				menuChoice = 1;
				setNextState(8);
			} else {
				Unit.setPaused(true);

				if (upwardPanel == null) {
					int endY = cellPositions[5][1] + boardY;
					upwardPanel = new Motion(null, 0, 0, 0, Display.screenHeight - endY, 7, 0);
					upwardPanel.stop();
				}

				if (Display.now - lastActionTime < 50L) {
					return;
				}
				lastActionTime = Display.now;

				// When update returns true, the next row up takes over, sliding down to the
				// screen's bottom edge.
				if (upwardPanel.update() && slideLimitUp > 0) {
					slideLimitUp--;
					int endY = cellPositions[slideLimitUp][1] + boardY;
					upwardPanel.setPath(0, 0, 0, Display.screenHeight - endY);
				}

				if (slideLimitUp == 0 && upwardPanel.finished) {
					resetBoardMarks();
					menuChoice = 1;
					setNextState(8);
				}
			}
		} else if (currentState == 0) {
			// Level complete: slot data points at the next level, state 11 slides the board away,
			// and for slot 1 every third level from 3 to 24 sets its award bit, queueing a message
			// when HighScores.checkAward(4) returns true.
			if (movesMade >= movesPerLevel) {
				// level completed
				MidiPlayer.schedulePlay(1, false, true);

				HighScores.slotData[slot][0] = 1;
				HighScores.slotData[slot][1] = level + 1;
				HighScores.slotData[slot][2] = score;

				setNextState(11);
				if (slot == 1) {
					switch (level) {
					case 3:
						HighScores.records[4] = HighScores.records[4] | 1;
						if (HighScores.checkAward(4)) {
							addMessage(new StringBuffer().append(Localizer.text(101)).append("\n")
									.append(Localizer.text(81)).append("\n")
									.append(Localizer.text(102)).toString());
						}
						break;
					case 6:
						HighScores.records[4] = HighScores.records[4] | 2;
						if (HighScores.checkAward(4)) {
							addMessage(new StringBuffer().append(Localizer.text(101)).append("\n")
									.append(Localizer.text(82)).append("\n")
									.append(Localizer.text(102)).toString());
						}
						break;
					case 9:
						HighScores.records[4] = HighScores.records[4] | 4;
						if (HighScores.checkAward(4)) {
							addMessage(new StringBuffer().append(Localizer.text(101)).append("\n")
									.append(Localizer.text(83)).append("\n")
									.append(Localizer.text(102)).toString());
						}
						break;
					case 12:
						HighScores.records[4] = HighScores.records[4] | 8;
						if (HighScores.checkAward(4)) {
							addMessage(new StringBuffer().append(Localizer.text(101)).append("\n")
									.append(Localizer.text(84)).append("\n")
									.append(Localizer.text(102)).toString());
						}
						break;
					case 15:
						HighScores.records[4] = HighScores.records[4] | 0x10;
						if (HighScores.checkAward(4)) {
							addMessage(new StringBuffer().append(Localizer.text(101)).append("\n")
									.append(Localizer.text(85)).append("\n")
									.append(Localizer.text(102)).toString());
						}
						break;
					case 18:
						HighScores.records[4] = HighScores.records[4] | 0x20;
						if (HighScores.checkAward(4)) {
							addMessage(new StringBuffer().append(Localizer.text(101)).append("\n")
									.append(Localizer.text(86)).append("\n")
									.append(Localizer.text(102)).toString());
						}
						break;
					case 21:
						HighScores.records[4] = HighScores.records[4] | 0x40;
						if (HighScores.checkAward(4)) {
							addMessage(new StringBuffer().append(Localizer.text(101)).append("\n")
									.append(Localizer.text(87)).append("\n")
									.append(Localizer.text(102)).toString());
						}
						break;
					case 24:
						HighScores.records[4] = HighScores.records[4] | 0x80;
						if (HighScores.checkAward(4)) {
							addMessage(new StringBuffer().append(Localizer.text(101)).append("\n")
									.append(Localizer.text(88)).append("\n")
									.append(Localizer.text(102)).toString());
						}
						break;
					default:
						break;
					}
				}

				if (HighScores.isDirty()) {
					HighScores.save();
				}

				HighScores.saveSlot(slot);
				return;
			}
			// One-time tips: the bit in records[5] is set and saved before the message, so each
			// shows only while its bit is clear; returning defers the rest of this input step.
			if ((HighScores.records[5] & 4) == 0
					&& Display.now - lastIdleTime > 60000L) {
				HighScores.records[5] |= 4;
				HighScores.save();
				showMessage(59);
				return;
			}
			if ((HighScores.records[5] & 0x20) == 0
					&& Display.now - lastInputTime > 20000L) {
				HighScores.records[5] |= 0x20;
				HighScores.save();
				showMessage(62);
				return;
			}

			comboPopup.update();
			chainPopup.update();

			// wiggle the hinted row/column after a long pause
			if (Display.now - lastMatchTime > 20000L
					&& (hintRow != -1 || hintCol != -1)) {
				hintShift = hintShift > 0 ? -1 : 1;
			} else {
				hintShift = 0;
			}

			// The same four key masks serve both modes: in row mode 32776 and 516 move the cursor
			// while 8194 and 2049 slide the row; in column mode the two pairs swap roles.
			// Assigning nextState directly has the same effect as setNextState.
			switch (activeAxis) {
			case 0:
				if (KeyState.isJustPressed(32776)) {
					lastInputTime = Display.now;
					cursorRow++;
					cursorRow %= 6;
				} else if (KeyState.isJustPressed(516)) {
					lastInputTime = Display.now;
					cursorRow = --cursorRow < 0 ? 5 : cursorRow;
				} else if (KeyState.isJustPressed(8194)) {
					lastInputTime = Display.now;
					currentPath = rotateRightPath;
					nextState = 1;
				} else if (KeyState.isJustPressed(2049)) {
					lastInputTime = Display.now;
					currentPath = rotateLeftPath;
					nextState = 1;
				} else if (KeyState.isJustPressed(4144)) {
					// Toggling the axis also resets lastIdleTime and may show a one-time tip: 60
					// on switching to columns, 61 on switching to rows.
					lastInputTime = Display.now;
					activeAxis = 1;

					lastIdleTime = Display.now;
					if ((HighScores.records[5] & 8) == 0) {
						HighScores.records[5] |= 8;
						HighScores.save();
						showMessage(60);
					}
				}
				break;
			case 1:
				if (KeyState.isJustPressed(8194)) {
					lastInputTime = Display.now;
					cursorCol++;
					cursorCol %= 6;
				} else if (KeyState.isJustPressed(2049)) {
					lastInputTime = Display.now;
					cursorCol = --cursorCol < 0 ? 5 : cursorCol;
				} else if (KeyState.isJustPressed(516)) {
					lastInputTime = Display.now;
					currentPath = rotateUpPath;
					nextState = 1;
				} else if (KeyState.isJustPressed(32776)) {
					lastInputTime = Display.now;
					currentPath = rotateDownPath;
					nextState = 1;
				} else if (KeyState.isJustPressed(4144)) {
					lastInputTime = Display.now;
					activeAxis = 0;

					lastIdleTime = Display.now;
					if ((HighScores.records[5] & 0x10) == 0) {
						HighScores.records[5] |= 0x10;
						HighScores.save();
						showMessage(61);
					}
				}
				break;
			default:
				break;
			}

		} else if (currentState == 8) {
			// In playMode 2 only the key mask 64 on the lost screen leaves; otherwise 4144
			// confirms the choice shown by menuChoice.
			if (playMode == 2) {
				if (KeyState.isJustPressed(64)) {
					switch (menuChoice) {
					case 2:
						Display.gameInProgress = false;
						Display.setState(3);
						break;
					default:
						break;
					}
				}
			} else if (KeyState.isJustPressed(4144)) {
				switch (menuChoice) {
				case 1:
					nextLevel();
					break;
				case 2:
				case 3:
					Display.gameInProgress = false;
					Display.setState(3);
					break;
				default:
					break;
				}
			}

			if (playMode == 2 && KeyState.isJustPressed(32)) {
				try {
					Sushi.openUrl(shareUrl);
				} catch (Exception e) {
				}
			}

			// lastActionTime is not advanced here, so idleTicks grows on every call once 50 ms
			// have passed since entering, animating the results panel.
			if (Display.now - lastActionTime > 50L) {
				idleTicks++;
			}
		} else if (currentState == 10) {
			// Input counts only 500 ms after the message opened. Tips 64 and 65 were shown from
			// state 3 in place of scoring, so they continue to state 4; 57 leads to 58; queued
			// texts and other tips return to scanning.
			if (Display.now - lastActionTime > 500L && KeyState.isJustPressed(4144)) {
				if ((messageCode & 0x10000) != 0) {
					setNextState(2);
				} else {
					switch (messageCode) {
					case 57:
						showMessage(58);
						break;
					case 58:
					case 62:
						setNextState(2);
						break;
					case 59:
					case 60:
					case 61:
						setNextState(2);
						break;
					case 63:
						setNextState(2);
						break;
					case 64:
					case 65:
						setNextState(4);
						break;
					case 66:
					case 67:
					case 68:
					case 69:
						setNextState(2);
						break;
					default:
						break;
					}
				}
			}
			if (Display.now - lastActionTime > 50L) {
				idleTicks++;
			}
		} else if (currentState == 6 && Display.now - lastActionTime > inputDelay) {
			inputDelay = 50L;
			frameCounter++;

			lastActionTime = Display.now;

			comboPopup.update();
			chainPopup.update();
			updateSlide();
		} else if (currentState == 1 && Display.now - lastActionTime > 50L) {
			frameCounter++;
			comboPopup.update();
			chainPopup.update();

			lastActionTime = Display.now;

			// Frames 1 to 5 play the start of the slide; frames 6 and up wait for a held key or
			// finish.
			if (frameCounter < 6) {
				if (frameCounter == 3) {
					// apply the shift halfway through the animation
					if (activeAxis == 0) {
						// Sliding a row clears the column counter and vice versa, so only the
						// current axis's shifts are kept for undoing.
						columnShifts = 0;
						if (currentPath == rotateLeftPath) {
							rotateRowLeft(cursorRow);
							rowShifts--;
							// Wrapping keeps the counter in -3..3: a fourth left shift gives -4,
							// stored as 2, which updateSlide undoes with two left rotations for
							// six in total.
							if (rowShifts < -3) {
								rowShifts += 6;
							}
						} else if (currentPath == rotateRightPath) {
							rotateRowRight(cursorRow);
							rowShifts++;
							if (rowShifts > 3) {
								rowShifts -= 6;
							}
						}
					} else if (activeAxis == 1) {
						rowShifts = 0;
						if (currentPath == rotateUpPath) {
							rotateColumnUp(cursorCol);
							columnShifts++;
							if (columnShifts > 3) {
								columnShifts -= 6;
							}
						} else if (currentPath == rotateDownPath) {
							rotateColumnDown(cursorCol);
							columnShifts--;
							if (columnShifts < -3) {
								columnShifts += 6;
							}
						}
					}
				}
			} else if (frameCounter > 5 && frameCounter < (currentPath.length >> 1)) {
				// a held key repeats the shift
				if (KeyState.isHeld(8194) && activeAxis == 0) {
					// Restarting at 1 reaches frame 3 again two ticks later, applying another
					// shift without leaving the state or scanning in between.
					frameCounter = 1;
					currentPath = rotateRightPath;
				} else if (KeyState.isHeld(2049) && activeAxis == 0) {
					frameCounter = 1;
					currentPath = rotateLeftPath;
				} else if (KeyState.isHeld(516) && activeAxis == 1) {
					frameCounter = 1;
					currentPath = rotateUpPath;
				} else if (KeyState.isHeld(32776) && activeAxis == 1) {
					frameCounter = 1;
					currentPath = rotateDownPath;
				}
			} else {
				// Steps back to the last valid frame so paint never reads past currentPath while
				// the state change waits for the next call.
				frameCounter--;
				setNextState(2);
			}
		} else if (currentState == 3 && Display.now - lastActionTime > 50L) {
			frameCounter++;
			comboPopup.update();
			chainPopup.update();
			idleTicks++;
			lastActionTime = Display.now;

			// Removed tiles rise while the half-shift frames play; three frames before the end
			// shiftAllRows moves each half row one cell, then markFallingTiles decides whether
			// another pass is needed.
			if (frameCounter < (rightHalfShift.length >> 1)) {
				if (frameCounter == (rightHalfShift.length >> 1) - 3) {
					shiftAllRows();
				}
			} else if (markFallingTiles()) {
				frameCounter = 0;
			} else {
				frameCounter = 0;
				// Tips 64 and 65 take the place of entering scoring once; dismissing them
				// continues to state 4.
				if ((HighScores.records[5] & 0x80) == 0 && comboCount == 3) {
					HighScores.records[5] |= 0x80;
					HighScores.save();
					showMessage(64);
				} else if ((HighScores.records[5] & 0x100) == 0 && chainCount == 5) {
					HighScores.records[5] |= 0x100;
					HighScores.save();
					showMessage(65);
				} else {
					setNextState(4);
				}
			}
		} else if (currentState == 2) {
			// Queued texts such as awards are shown first, one per visit to this state.
			if (!messages.isEmpty()) {
				showMessage(0x10000);
				return;
			}
			if (timedTileSeen && (HighScores.records[5] & 0x200) == 0) {
				HighScores.records[5] |= 0x200;
				HighScores.save();
				showMessage(66);
				return;
			}
			if (specialTileSeen && (HighScores.records[5] & 0x800) == 0) {
				HighScores.records[5] |= 0x800;
				HighScores.save();
				showMessage(68);
				return;
			}
			if (bonusFlagSeen && (HighScores.records[5] & 0x1000) == 0) {
				HighScores.records[5] |= 0x1000;
				HighScores.save();
				showMessage(69);
				return;
			}
			if (wildTileSeen && (HighScores.records[5] & 0x400) == 0) {
				HighScores.records[5] |= 0x400;
				HighScores.save();
				showMessage(67);
				return;
			}
			comboPopup.update();
			chainPopup.update();
			// Set to 1 when either scan marks a run.
			int matchedAny = 0;
			for (int row = 0; row < matchBoard.length; ++row) {
				for (int col = 0; col < matchBoard[row].length; ++col) {
					matchBoard[row][col] = -1;
					matchOrder[row][col] = Integer.MAX_VALUE;
				}
			}

			// horizontal scans
			int order = 0;
			// A run is a stretch of one colour in which special tiles (8..11) count as any colour;
			// startCol is where it began, p the last real colour tile and specialStart the first
			// special since then. A run of three or more is marked in matchBoard and takes the
			// smallest group number already on its cells, or a new one from order.
			for (int row = 0; row < 6; ++row) {
				int tileId = -1;
				int matchCellCount = 0;
				int startCol = 0;
				int specialStart = -1;
				int p = 0;
				int col = 0;
				while (col < 6) {
					// Before a colour is known, leading specials extend the run, and an empty cell
					// restarts it after itself.
					if (tileId == -1) {
						if (isSpecialTile(tileType(board[row][col]))) {
							matchCellCount++;
							if (specialStart == -1) {
								specialStart = col;
							}
						} else if (board[row][col] == -1) {
							matchCellCount = 0;
							startCol = col + 1;
							specialStart = -1;
						} else {
							tileId = tileType(board[row][col]);
							matchCellCount++;
							p = col;
						}
					} else if (isSpecialTile(tileType(board[row][col]))) {
						matchCellCount++;
						if (specialStart == -1) {
							specialStart = col;
						}
					} else if (tileId == tileType(board[row][col])) {
						matchCellCount++;
						p = col;
					} else {
						// A finished run of three or more is marked and numbered.
						if (matchCellCount >= 3) {
							int n = Integer.MAX_VALUE;
							for (int c1 = startCol; c1 < startCol + matchCellCount; ++c1) {
								matchBoard[row][c1] = tileId;
								n = Math.min(matchOrder[row][c1], n);
							}

							if (n < Integer.MAX_VALUE) {
								for (int c1 = startCol; c1 < startCol + matchCellCount; ++c1) {
									matchOrder[row][c1] = n;
								}
							} else {
								for (int c1 = startCol; c1 < startCol + matchCellCount; ++c1) {
									matchOrder[row][c1] = order;
								}
								++order;
							}
							specialStart = -1;
							matchedAny = 1;
						}

						// restart from the special tiles that may belong to the next run
						if (specialStart != -1 && p < specialStart) {
							// Example: R W G G B. At the first G the run R W has only 2 cells; the
							// special at column 1 lies after the last R (p 0), so scanning
							// restarts at column 1 and W G G becomes a run of three, ended by B.
							startCol = specialStart;
							tileId = -1;
							matchCellCount = 0;
							col = specialStart;
							continue;
						}

						tileId = tileType(board[row][col]);
						startCol = col;
						matchCellCount = 1;
						p = col;
					}
					col++;
				}

				// A run still open at the row's end is checked the same way.
				if (tileId != -1 && matchCellCount >= 3) {
					int n = Integer.MAX_VALUE;
					int c1 = startCol;
					while (c1 < startCol + matchCellCount) {
						try {
							matchBoard[row][c1] = tileId;
							n = Math.min(matchOrder[row][c1], n);
							c1++;
						} catch (Exception e) {
							return;
						}
					}

					if (n < Integer.MAX_VALUE) {
						for (int c2 = startCol; c2 < startCol + matchCellCount; ++c2) {
							matchOrder[row][c2] = n;
						}
					} else {
						for (int c2 = startCol; c2 < startCol + matchCellCount; ++c2) {
							matchOrder[row][c2] = order;
						}
						++order;
					}

					matchedAny = 1;
				}
			}

			// vertical scans
			for (int col = 0; col < 6; ++col) {
				// Same run rules per column; a vertical run crossing a horizontal one inherits its
				// smaller group number, so an L or T shape counts as one group.
				int tileId = -1;
				int matchCellCount = 0;
				int startRow = 0;
				int specialStart = -1;
				int p = 0;
				int row = 0;
				while (row < 6) {
					if (tileId == -1) {
						if (isSpecialTile(tileType(board[row][col]))) {
							tileId = matchBoard[row][col];
							matchCellCount++;
							if (specialStart == -1) {
								specialStart = row;
							}
						} else if (board[row][col] == -1) {
							matchCellCount = 0;
							startRow = row + 1;
							specialStart = -1;
						} else {
							tileId = tileType(board[row][col]);
							matchCellCount++;
							p = row;
						}
					} else if (isSpecialTile(tileType(board[row][col]))) {
						if (tileId == matchBoard[row][col]) {
							matchCellCount++;
							p = row;
						} else if (matchBoard[row][col] == -1) {
							matchCellCount++;
							if (specialStart == -1) {
								specialStart = row;
							}
						} else {
							if (matchCellCount >= 3) {
								int n = Integer.MAX_VALUE;
								for (int r1 = startRow; r1 < startRow + matchCellCount; ++r1) {
									matchBoard[r1][col] = tileId;
									n = Math.min(matchOrder[r1][col], n);
								}

								if (n < Integer.MAX_VALUE) {
									for (int r1 = startRow; r1 < startRow + matchCellCount; ++r1) {
										matchOrder[r1][col] = n;
									}
								} else {
									for (int r1 = startRow; r1 < startRow + matchCellCount; ++r1) {
										matchOrder[r1][col] = order;
									}
									++order;
								}
								matchedAny = 1;
							}
							specialStart = -1;
							tileId = -1;
							matchCellCount = 0;
						}
					} else if (tileId == tileType(board[row][col])) {
						matchCellCount++;
						p = row;
					} else {
						if (matchCellCount >= 3) {
							int n = Integer.MAX_VALUE;
							for (int r1 = startRow; r1 < startRow + matchCellCount; ++r1) {
								matchBoard[r1][col] = tileId;
								n = Math.min(matchOrder[r1][col], n);
							}

							if (n < Integer.MAX_VALUE) {
								for (int r1 = startRow; r1 < startRow + matchCellCount; ++r1) {
									matchOrder[r1][col] = n;
								}
							} else {
								for (int r1 = startRow; r1 < startRow + matchCellCount; ++r1) {
									matchOrder[r1][col] = order;
								}
								++order;
							}
							specialStart = -1;
							matchedAny = 1;
						}
						if (specialStart != -1 && p < specialStart) {
							startRow = specialStart;
							tileId = -1;
							matchCellCount = 0;
							row = specialStart;
							continue;
						}

						tileId = tileType(board[row][col]);
						startRow = row;
						matchCellCount = 1;
						p = row;
					}
					row++;
				}
				if (tileId != -1 && matchCellCount >= 3) {
					int n = Integer.MAX_VALUE;
					int r1 = startRow;
					while (r1 < startRow + matchCellCount) {
						try {
							matchBoard[r1][col] = tileId;
							n = Math.min(matchOrder[r1][col], n);
							r1++;
						} catch (Exception e) {
							return;
						}
					}

					if (n < Integer.MAX_VALUE) {
						for (int r2 = startRow; r2 < startRow + matchCellCount; ++r2) {
							matchOrder[r2][col] = n;
						}
					} else {
						for (int r2 = startRow; r2 < startRow + matchCellCount; ++r2) {
							matchOrder[r2][col] = order;
						}
						++order;
					}

					matchedAny = 1;
				}
			}

			// copy the matched tiles, specials without their extra bits
			for (int row = 0; row < 6; ++row) {
				for (int col = 0; col < 6; ++col) {
					if (matchBoard[row][col] != -1) {
						matchBoard[row][col] = board[row][col];
						if (isSpecialTile(matchBoard[row][col])) {
							matchBoard[row][col] &= 0xffff;
						}
					}
				}
			}

			// The first match ever shows tip 63 and returns before the tiles are removed;
			// dismissing it comes back to state 2, which finds the same match again.
			if (matchedAny != 0 && (HighScores.records[5] & 0x40) == 0) {
				HighScores.records[5] |= 0x40;
				HighScores.save();
				showMessage(63);
				return;
			}
			if (matchedAny != 0) {
				lastMatchTime = Display.now;

				// A match right after another raises the chain counters and starts the chain
				// banner.
				if (cascading) {
					++consecutiveMatches;

					chainCount = chainCount >= 5 ? 5 : chainCount + 1;
					chainPopup.start();
					if (consecutiveMatches > maxCascade) {
						maxCascade = consecutiveMatches;
					}

					// More than four chained scans set the cascade award; message 97 is queued
					// when checkAward(1) returns true.
					if (consecutiveMatches > 4) {
						HighScores.records[1] = 1;
						if (HighScores.checkAward(1)) {
							addMessage(Localizer.text(97));
							HighScores.save();
						}
					}
				} else {
					consecutiveMatches = 0;
				}

				// Several groups in one scan count as a combo and, above level 5, arm pickTile's
				// timed-tile roll.
				matchGroups = countGroups();
				if (matchGroups > 1) {
					comboCount = comboCount > 3 ? 3 : comboCount + 1;
					comboPopup.start();
				}

				// Sound 3 for a chain, 2 for a combo, 5 otherwise.
				if (consecutiveMatches > 0) {
					MidiPlayer.schedulePlay(3, false, true);
				} else if (matchGroups > 1) {
					MidiPlayer.schedulePlay(2, false, true);
				} else {
					MidiPlayer.schedulePlay(5, false, true);
				}
				if (matchGroups > 1 && level > 5) {
					bonusReady = true;
				}

				// Five or more groups in one scan set award 0, queueing message 95 when
				// checkAward(0) returns true.
				if (matchGroups > 4) {
					HighScores.records[0] = 1;
					if (HighScores.checkAward(0)) {
						addMessage(Localizer.text(95));
						HighScores.save();
					}
				}

				if (matchGroups > bestMatchGroups) {
					bestMatchGroups = matchGroups;
				}

				plateFrame = matchGroups - 1;
				if (plateFrame >= plateSprite.frameCount) {
					plateFrame = plateSprite.frameCount - 1;
				}
				// Matched cells are emptied; their codes stay in matchBoard for the rising
				// animation and findMatches.
				for (int row = 0; row < 6; ++row) {
					for (int col = 0; col < 6; ++col) {
						if (matchBoard[row][col] != -1) {
							board[row][col] = -1;
						}
					}
				}
				setNextState(3);
				// Set after the match so the next scan, once gaps close, counts as a chain.
				cascading = true;

			} else {

				cascading = false;

				// A slide that matched nothing is undone; a board where no rotation of any line
				// makes a match ends the game with menuChoice 3 and clears slotData[slot][0];
				// otherwise the player may move again.
				if (hasPendingSwap && (columnShifts != 0 || rowShifts != 0)) {
					setNextState(6);
				} else if (!hasPossibleMove()) {
					HighScores.slotData[slot][0] = 0;
					HighScores.saveSlot(slot);
					menuChoice = 3;

					setNextState(8);
				} else {
					setNextState(0);
				}
			}
		} else if (currentState == 4 && Display.now - lastActionTime > 50L) {
			lastActionTime = Display.now;

			// Each tick moves the plate and the pieces; landed pieces among the first eleven are
			// re-aimed at their slot on the plate's current position, so they ride along with it.
			boolean plateDone = plate.update();

			popup.update();

			comboPopup.update();
			chainPopup.update();
			// When the plate finishes, the group's count and flags go to Unit.dispatch and the
			// next group is taken; the plate restarts for it or, when none is left, scanning
			// resumes to look for cascades.
			if (plateDone) {

				Unit.dispatch(lastMatchCount, lastMatchFlags);

				if (!findMatches()) {
					setNextState(2);
				} else {
					plate.start();
				}

			} else {

				for (int i = 0; i < pieces.size(); i++) {
					Motion p;
					(p = (Motion) pieces.elementAt(i)).update();

					if (p.finished && i < loopOrder.length) {
						p.setTarget(plate.x + plateSlots[i << 1],
								plate.y + plateSlots[(i << 1) + 1]);
					}
				}
				// Once the first piece has landed, pieces past the eleventh are dropped.
				if (((Motion) pieces.elementAt(0)).finished && pieces.size() > loopOrder.length) {
					pieces.setSize(loopOrder.length);
				}
			}
		}

		if (currentState == 3 || currentState == 4) {
			// the cursor can still move while tiles fall or score
			switch (activeAxis) {
			case 0:
				if (KeyState.isJustPressed(32776)) {
					cursorRow++;
					cursorRow %= 6;
				} else if (KeyState.isJustPressed(516)) {
					cursorRow = --cursorRow < 0 ? 5 : cursorRow;
				} else if (KeyState.isJustPressed(4144)) {
					// Unlike state 0, no slide can start here and the axis toggle shows no tip.
					activeAxis = 1;
				}
				break;
			case 1:
				if (KeyState.isJustPressed(8194)) {
					cursorCol++;
					cursorCol %= 6;
				} else if (KeyState.isJustPressed(2049)) {
					cursorCol = --cursorCol < 0 ? 5 : cursorCol;
				} else if (KeyState.isJustPressed(4144)) {
					activeAxis = 0;
				}
				break;
			default:
				break;
			}
		}

		// Timed tiles count down only while the board waits for or plays a slide, once per update
		// call rather than per 50 ms tick.
		if (currentState == 0 || currentState == 1 || currentState == 6) {
			decrementBonusTimers();
		}
		Unit.updateAll();

		// Unit.unitsLeft at or below zero ends the game from any state with menuChoice 2, clearing
		// slotData[slot][0].
		if (Unit.unitsLeft <= 0) {
			HighScores.slotData[slot][0] = 0;
			HighScores.saveSlot(slot);
			menuChoice = 2;

			setNextState(8);
		}
	}

	/**
	 * Cyclic shift by one cell toward column 0; the tile leaving column 0 re-enters at column 5,
	 * except a type 11 tile, which is replaced there by a new pickTile result. [A,B,C,D,E,F]
	 * becomes [B,C,D,E,F,A].
	 */
	private static final void rotateRowLeft(int row) {
		int t;
		if (tileType(t = board[row][0]) == 11) {
			t = pickTile(colorCount);
		}

		for (int col = 0; col < 5; ++col) {
			board[row][col] = board[row][col + 1];
		}
		board[row][5] = t;
	}

	/**
	 * Mirror of rotateRowLeft: the tile leaving column 5 re-enters at column 0, a type 11 tile
	 * replaced by a new one.
	 */
	private static final void rotateRowRight(int row) {
		int t;
		if (tileType(t = board[row][5]) == 11) {
			t = pickTile(colorCount);
		}

		for (int col = 5; col > 0; --col) {
			board[row][col] = board[row][col - 1];
		}
		board[row][0] = t;
	}

	/**
	 * Shift toward row 0; the tile leaving row 0 re-enters at row 5, a type 11 tile replaced by a
	 * new one.
	 */
	private static final void rotateColumnUp(int col) {
		int t;
		if (tileType(t = board[0][col]) == 11) {
			t = pickTile(colorCount);
		}

		for (int row = 0; row < 5; ++row) {
			board[row][col] = board[row + 1][col];
		}
		board[5][col] = t;
	}

	/**
	 * Shift toward row 5; the tile leaving row 5 re-enters at row 0, a type 11 tile replaced by a
	 * new one.
	 */
	private static final void rotateColumnDown(int col) {
		int t;
		if (tileType(t = board[5][col]) == 11) {
			t = pickTile(colorCount);
		}

		for (int row = 5; row > 0; --row) {
			board[row][col] = board[row - 1][col];
		}
		board[0][col] = t;
	}

	/**
	 * Only records the request; updateGame applies it at its next call.
	 */
	private static void setNextState(int state) {
		nextState = state;
	}

	// closes the gaps towards both outer edges and refills them
	private static final void shiftAllRows() {
		// Each half row moves one step toward the centre: scanning from column 2 outward, the
		// first gap and every cell beyond it take their outer neighbour and column 0 gets a new
		// tile, with columns 3 to 5 mirroring this toward column 5. One call closes one cell of
		// gap per half: [A,-1,-1] becomes [N,A,-1].
		for (int row = 0; row < 6; ++row) {
			boolean s = false;

			for (int col = 2; col >= 0; --col) {
				if (s || board[row][col] == -1) {
					s = true;
					if (col > 0) {
						board[row][col] = board[row][col - 1];
					} else {
						board[row][0] = pickTile(colorCount);
					}
				}
			}

			s = false;
			for (int col = 3; col < 6; ++col) {
				if (s || board[row][col] == -1) {
					s = true;
					if (col < 5) {
						board[row][col] = board[row][col + 1];
					} else {
						board[row][5] = pickTile(colorCount);
					}
				}
			}
		}
	}

	/**
	 * Type bits only, dropping the timer and bonus flag above bit 15.
	 */
	private static final int tileType(int tile) {
		return tile & 0xffff;
	}

	/**
	 * Per half row, marks the first empty cell counted from the centre outward, and every cell
	 * beyond it, as moving (2 on the left, 1 on the right) and the rest as still. Returns true if
	 * any half row has a gap, which makes state 3 play another pass.
	 */
	private static final boolean markFallingTiles() {
		boolean result = false;
		for (int row = 0; row < 6; ++row) {
			boolean s = false;
			for (int col = 2; col >= 0; --col) {
				if (!s && board[row][col] != -1) {
					moveDirection[row][col] = 0;
				} else {
					s = true;
					moveDirection[row][col] = 2;
					result = true;
				}
			}

			s = false;
			for (int col = 3; col < 6; ++col) {
				if (!s && board[row][col] != -1) {
					moveDirection[row][col] = 0;
				} else {
					s = true;
					moveDirection[row][col] = 1;
					result = true;
				}
			}
		}

		return result;
	}

	/**
	 * One state 6 tick: two frames before the end of currentPath it rotates the selected line one
	 * cell back (row left for positive rowShifts, column down for positive columnShifts), and at
	 * the end replays the path while any shift remains. Row shifts are undone before column
	 * shifts.
	 */
	private static final void updateSlide() {
		if (frameCounter < (currentPath.length >> 1)) {
			if (frameCounter == (currentPath.length >> 1) - 2) {
				if (rowShifts != 0) {
					if (rowShifts > 0) {
						rotateRowLeft(cursorRow);
						rowShifts--;
					} else if (rowShifts < 0) {
						rotateRowRight(cursorRow);
						rowShifts++;
					}
				} else if (columnShifts != 0) {
					if (columnShifts < 0) {
						rotateColumnUp(cursorCol);
						columnShifts++;
					} else if (columnShifts > 0) {
						rotateColumnDown(cursorCol);
						columnShifts--;
					}
				}
			}
		} else {
			if (columnShifts != 0 || rowShifts != 0) {
				frameCounter = 0;
			} else {
				// Kept on the last valid frame while the state change waits, as in state 1.
				--frameCounter;
				setNextState(0);
			}
		}
	}

	// number of distinct match groups on the board
	private static int countGroups() {
		// Counts distinct group numbers in matchOrder; groups has slots for numbers 0..11.
		int count = 0;
		int[] groups = new int[12];
		for (int k = 0; k < groups.length; ++k) {
			groups[k] = 0;
		}

		for (int row = 0; row < 6; ++row) {
			for (int col = 0; col < 6; ++col) {
				if (matchOrder[row][col] != Integer.MAX_VALUE) {
					++groups[matchOrder[row][col]];
				}
			}
		}

		for (int k = 0; k < groups.length; ++k) {
			if (groups[k] > 0) {
				++count;
			}
		}
		return count;
	}

	/**
	 * Starts a level: resets per-round statistics and tip flags, builds the banners and plate on
	 * the first call, sets level parameters (level 6: 6 colours, 26 moves, lane base 91) and
	 * leaves currentState 2 with nextState 13, so the first update empties the board and starts
	 * the slide-in. Needs initGame first, since positions come from boardY.
	 */
	public static final void startRound(int levelNum, int initialScore)
			throws Exception {
		timedTileSeen = false;
		specialTileSeen = false;
		wildTileSeen = false;
		bonusFlagSeen = false;
		comboCount = 0;
		chainCount = 0;
		hintRow = -1;
		hintCol = -1;
		hintShift = 0;
		if (chainPopup == null || comboPopup == null) {
			Font.setFont(128);
			int spacing = 2 * Font.height();
			// Example: boardY 150, screen height 320 and font height 12 give spacing 24, chainY
			// 124 + (320 - 26 - 150 - 24) / 2 = 184 and comboY 196.
			int chainY = boardY - 26 + (Display.screenHeight - 26 - boardY - spacing) / 2;
			int comboY = chainY + Font.height();
			int chainWidth = Font.stringWidth(Localizer.text(124));
			int comboWidth = Font.stringWidth(Localizer.text(125));
			// The chain banner travels from just off the left edge to past the right; the combo
			// banner goes the other way one font height lower. Both start stopped.
			chainPopup = new Motion(null, -chainWidth - spacing / 4, chainY,
					Display.screenWidth + spacing / 4, chainY, chainCurve, 0);
			chainPopup.stop();
			comboPopup = new Motion(null, Display.screenWidth + spacing / 4, comboY,
					-comboWidth - spacing / 4, comboY, comboCurve, 0);
			comboPopup.stop();
		}
		needsRedraw = true;
		// In playMode 2 slotData[slot][2] also counts each start.
		levelPlays[slot]++;
		if (playMode == 2) {
			HighScores.slotData[slot][2]++;
		}
		if (levelPlays[slot] > HighScores.slotData[slot][2]) {
			HighScores.slotData[slot][2] = levelPlays[slot];
		}
		HighScores.saveSlot(slot);
		level = levelNum;
		score = initialScore;
		movesMade = 0;
		Unit.laneBaseX = baseSpeed - (level + (level >> 1));
		if (Unit.laneBaseX < minSpeed) {
			Unit.laneBaseX = minSpeed;
		}
		movesPerLevel = 20 + level;
		cascading = false;
		matchGroups = 0;
		consecutiveMatches = 0;
		Display.lastTick = System.currentTimeMillis();
		bestMatchGroups = 0;
		maxMatchGroups = 0;
		maxCascade = 0;
		bonusReady = false;
		specialReady = false;
		colorCount = 4 + level / 3;
		if (colorCount > 8) {
			colorCount = 8;
		}
		Display.gameInProgress = true;
		if (messages != null) {
			messages.removeAllElements();
		}
		Display.lastTick = System.currentTimeMillis();
		frameCounter = 0;
		currentState = 2;
		nextState = 13;
		Unit.startLevel(slot);
		Display.lastTick = System.currentTimeMillis();
		// The plate is created once; later rounds reuse it.
		if (plate == null) {
			plate = new Motion(plateSprite, -plateSprite.getFrameWidth(0), boardY - plateSprite.getFrameHeight(0),
					Display.screenWidth, boardY - plateSprite.getFrameHeight(0), plateCurve, 0);
		}
		Unit.setPaused(false);
		Display.lastTick = System.currentTimeMillis();
	}

	/**
	 * Called from the results panel: raises the level and its parameters as startRound does but
	 * keeps the score and statistics, empties the board and goes straight to the slide-in (state
	 * 12) without the state 13 wait.
	 */
	private static void nextLevel() {
		level++;
		movesMade = 0;

		colorCount = 4 + level / 3;
		if (colorCount > 8) {
			colorCount = 8;
		}

		Unit.laneBaseX = baseSpeed - (level + (level >> 1));
		if (Unit.laneBaseX < minSpeed) {
			Unit.laneBaseX = minSpeed;
		}

		movesPerLevel = 20 + level;

		Display.lastTick = System.currentTimeMillis();
		frameCounter = 0;
		cascading = false;
		matchGroups = 0;
		comboPopup.stop();

		consecutiveMatches = 0;

		chainPopup.stop();

		Display.lastTick = System.currentTimeMillis();
		bonusReady = false;
		specialReady = false;

		nextState = 12;

		resetBoardMarks();

		Unit.setPaused(false);

		Display.lastTick = System.currentTimeMillis();
	}

	/**
	 * Opens a message: pauses units, wraps the text ahead of drawing and requests state 10.
	 */
	private static void showMessage(int m) {
		messageCode = m;

		Unit.setPaused(true);
		idleTicks = 0;

		lastActionTime = Display.now;
		Display.lastTick = System.currentTimeMillis();
		wrapMessage();

		setNextState(10);
	}

	/**
	 * Queued texts wait until state 2, which shows the head under code 0x10000; the message is
	 * removed when it closes.
	 */
	private static void addMessage(String msg) {
		messages.addElement(msg);
	}

	/**
	 * Types 8 to 11, whatever the bits above 15 hold; the scans treat these as any colour.
	 */
	private static boolean isSpecialTile(int tile) {
		switch (tile & 0xffff) {
		case 8:
		case 9:
		case 10:
		case 11:
			return true;
		default:
			return false;
		}
	}

	// counts down timed tiles and cracks them when they run out
	private static void decrementBonusTimers() {
		// The timer is bits 16 and up; a timer of 1 turns the cell into plain type 11 on the next
		// call, dropping all upper bits. 9 | 2 << 16 becomes 9 | 1 << 16, then 11.
		for (int row = 0; row < 6; ++row) {
			for (int col = 0; col < 6; ++col) {
				if (tileType(board[row][col]) == 9) {
					int remaining = (board[row][col] & ~0xffff) >> 16;
					if (--remaining <= 0) {
						board[row][col] = 11;
					} else {
						board[row][col] = 9 | remaining << 16;
					}
				}
			}
		}
	}

	/**
	 * Same run rules as the scans in updateGame, but stops at the first run of three and marks
	 * nothing; hasPossibleMove calls it on trial boards.
	 */
	private static boolean hasMatch() {
		// rows
		for (int row = 0; row < 6; ++row) {
			int tileId = -1;
			int matchCellCount = 0;
			int specialStart = -1;
			int p = 0;
			int col = 0;

			while (col < 6) {
				if (tileId == -1) {
					if (isSpecialTile(tileType(board[row][col]))) {
						matchCellCount++;
						if (specialStart == -1) {
							specialStart = col;
						}
					} else if (board[row][col] == -1) {
						matchCellCount = 0;
						specialStart = -1;
					} else {
						tileId = tileType(board[row][col]);
						matchCellCount++;
						p = col;
					}
				} else if (isSpecialTile(tileType(board[row][col]))) {
					matchCellCount++;
					if (specialStart == -1) {
						specialStart = col;
					}
				} else if (tileId == tileType(board[row][col])) {
					matchCellCount++;
					p = col;
					// Returning as soon as three are counted means a run need not be closed by
					// another tile.
					if (matchCellCount >= 3) {
						return true;
					}
				} else {
					if (matchCellCount >= 3) {
						return true;
					}
					if (specialStart != -1 && p < specialStart) {
						tileId = -1;
						matchCellCount = 0;
						col = specialStart;
						continue;
					}
					tileId = tileType(board[row][col]);
					matchCellCount = 1;
					p = col;
				}
				col++;
			}

			if (tileId != -1 && matchCellCount >= 3) {
				return true;
			}
		}

		// columns
		for (int col = 0; col < 6; ++col) {
			int tileId = -1;
			int matchCellCount = 0;
			int specialStart = -1;
			int p = 0;
			int row = 0;

			while (row < 6) {
				if (tileId == -1) {
					if (isSpecialTile(tileType(board[row][col]))) {
						matchCellCount++;
						if (specialStart == -1) {
							specialStart = row;
						}
					} else if (board[row][col] == -1) {
						matchCellCount = 0;
						specialStart = -1;
					} else {
						tileId = tileType(board[row][col]);
						matchCellCount++;
						p = row;
					}
				} else if (isSpecialTile(tileType(board[row][col]))) {
					matchCellCount++;
					if (specialStart == -1) {
						specialStart = row;
					}
				} else if (tileId == tileType(board[row][col])) {
					matchCellCount++;
					p = row;
					if (matchCellCount >= 3) {
						return true;
					}
				} else {
					if (matchCellCount >= 3) {
						return true;
					}
					if (specialStart != -1 && p < specialStart) {
						tileId = -1;
						matchCellCount = 0;
						row = specialStart;
						continue;
					}
					tileId = tileType(board[row][col]);
					matchCellCount = 1;
					p = row;
				}
				row++;
			}

			if (tileId != -1 && matchCellCount >= 3) {
				return true;
			}
		}

		return false;
	}

	// tries every rotation of every column and row for a possible match
	private static boolean hasPossibleMove() {
		// For each column, then each row, rotates the line one cell at a time up to five times in
		// place and calls hasMatch; five steps cover every offset of a six-cell line. The line is
		// restored from rowBuffer before returning. A type 9 or 11 tile at the line's leading end
		// counts as a move at once. The first line found is stored in hintCol or hintRow.
		boolean result = false;

		hintCol = -1;
		hintRow = -1;

		for (int col = 0; col < 6; ++col) {
			for (int row = 0; row < 6; ++row) {
				rowBuffer[row] = board[row][col];
			}

			for (int k = 1; k < 6; ++k) {
				int t;
				if (tileType(t = board[0][col]) == 11 || tileType(t) == 9) {
					result = true;
					hintCol = col;
					break;
				}

				for (int row = 0; row < 5; ++row) {
					board[row][col] = board[row + 1][col];
				}
				board[5][col] = t;

				if (result = hasMatch()) {
					hintCol = col;
					break;
				}
			}

			for (int row = 0; row < 6; ++row) {
				board[row][col] = rowBuffer[row];
			}
			if (result) {
				return true;
			}
		}

		if (!result) {
			for (int row = 0; row < 6; ++row) {
				for (int col = 0; col < 6; ++col) {
					rowBuffer[col] = board[row][col];
				}

				for (int k = 1; k < 6; ++k) {
					int t;
					if (tileType(t = board[row][0]) == 11 || tileType(t) == 9) {
						result = true;
						hintRow = row;
						break;
					}

					for (int col = 0; col < 5; ++col) {
						board[row][col] = board[row][col + 1];
					}
					board[row][5] = t;

					if (result = hasMatch()) {
						hintRow = row;
						break;
					}
				}

				for (int col = 0; col < 6; ++col) {
					board[row][col] = rowBuffer[col];
				}
				if (result) {
					return true;
				}
			}
		}

		return result;
	}

	// fills the board without equal neighbours
	private static final void fillBoard() {
		// Fills with plain colours only, raising a colour mod colorCount until it differs from its
		// left and upper neighbours, so no two equal tiles touch and the new board holds no match.
		// With at least three colours such a value exists, so the loop ends. With 4 colours, left
		// 2 and above 3, a roll of 2 goes to 3, then to 0.
		for (int row = 0; row < 6; ++row) {
			for (int col = 0; col < 6; ++col) {
				board[row][col] = randomTileType(colorCount);

				while (true) {
					if (col > 0 && board[row][col] == board[row][col - 1]) {
						board[row][col] = (board[row][col] + 1) % colorCount;
					} else if (row > 0 && board[row][col] == board[row - 1][col]) {
						board[row][col] = (board[row][col] + 1) % colorCount;
					} else {
						break;
					}
				}
			}
		}
	}

	/**
	 * Plain colour 0..min(colorCount, 8) - 1, without the specials or flag pickTile can add.
	 */
	private static int randomTileType(int colorCount) {
		int p = colorCount > 8 ? 8 : colorCount;
		return Math.abs(Display.random() % p);
	}

	/**
	 * Creates the thirteen tile sprites from tileFrames; loadMenuSprites and loadGameSprites later
	 * switch their frame mapping.
	 */
	public static final void loadSprites() {
		sprites = new Sprite[13];
		for (int i = 0; i < sprites.length; ++i) {
			sprites[i] = Sprite.create(null, 3, tileFrames[i], 22, 26);
		}
	}

	public static void loadFonts() {
		Font.faces = new FontFace[2];
		Font.faces[0] = new FontFace("mand", 0);
		Font.faces[1] = new FontFace("a8s", 1);
	}

	/**
	 * Must run before initGame and startRound, which measure these sprites.
	 */
	public static final void createImages() {
		plateSprite = Sprite.create(null, 5, plateFrames, -1, -1);
		columnArrow = Sprite.create(stillFrame, 5, columnArrowFrames, -1, -1);
		rowArrow = Sprite.create(null, 5, rowArrowFrames, -1, -1);
		boardSprite = Sprite.create(null, 6, boardFrames, -1, -1);
		backgroundImage = Sprite.create(null, 5, backgroundFrames, -1, -1);
	}

	/**
	 * Draws nothing until the sprite has been created.
	 */
	private static void drawRowArrow(Graphics g, int index, int x, int y) {
		if (rowArrow != null) {
			rowArrow.draw(g, index, x, y);
		}
	}

	/**
	 * Draws nothing until the sprite has been created.
	 */
	private static void drawColumnArrow(Graphics g, int index, int x, int y) {
		if (columnArrow != null) {
			columnArrow.draw(g, index, x, y);
		}
	}

	/**
	 * In playMode 0 draws a box with a title picked by menuChoice (lost, no move or level number);
	 * for playMode below 1 it adds the statistics and an animated final score. Otherwise it blacks
	 * the screen and shows a logo, a text split into centred lines and soft-key labels.
	 */
	private static void drawResultsPanel(Graphics g, int menuChoice,
			int level, int maxMatchGroups, int maxCascade, int bestMatchGroups,
			int finalScore) {
		int index = 0;
		int y = boardY - 26 - 20;
		if (playMode > 0) {
			g.setColor(0);
			g.fillRect(0, 0, Display.screenWidth, Display.screenHeight);
		} else {
			Font.drawBox(g, 5, y, Display.screenWidth - 10,
					Display.screenHeight - y - ScreenManager.softKeySprites.getFrameHeight(0) - 5,
					0xFFFFFF, 0x4064E6);
		}

		Font.setFont(129);
		Font.setColors(0xFFFFFF, 0);

		if (playMode == 0) {
			Unit.tileSprite.draw(g, 0, 14, y + 5 - 3 + 10);

			// Offset centring the header sprites over the tile sprite.
			int offset = (Unit.tileSprite.getFrameWidth(0) - ScreenManager.headerSprites[1].getFrameWidth(0)) / 2;
			if (ScreenManager.headerSprites != null) {
				ScreenManager.headerSprites[0].draw(g, idleTicks, 10 + offset + 10, y - 15 - 12);
				ScreenManager.headerSprites[1].draw(g, 0, 10 + offset + 10, y - 15 - 12);
				ScreenManager.headerSprites[2].draw(g, 0, 10 + offset + 10, y - 15 - 12);
			}
		}

		int left = 20 + Unit.tileSprite.getFrameWidth(0);
		int right = Display.screenWidth - 10;
		if (menuChoice == 2) {
			if (playMode == 0) {
				Font.drawString(g, left + (right - left) / 2, y + 5, Localizer.text(32), 17);
			}
		} else if (menuChoice == 3) {
			Font.drawString(g, left + (right - left) / 2, y + 5, Localizer.text(104), 17);
		} else {
			Font.drawString(g, left + (right - left) / 2, y + 5,
					new StringBuffer().append(Localizer.text(34)).append(level).toString(), 17);
		}

		int lineY = y + (Font.height() + 5);
		if (playMode < 1) {
			Font.drawString(g, left + (right - left) / 2, lineY, Localizer.text(30), 17);
			int rowY = lineY + (Font.height() + 5);

			Font.setFont(129);
			Font.setColors(0xFFFFFF, 0);
			int lineHeight = Font.height() - 2;
			int labelX = right - 5 - Font.stringWidth("0000");
			// The level line is left out on the level-complete panel, whose title already shows
			// the level.
			if (menuChoice != 1) {
				Font.drawString(g, labelX, rowY, Localizer.text(33), 24);
				Font.drawString(g, labelX + 3, rowY, Integer.toString(level), 20);
				rowY += lineHeight;
			}

			int valueX = right - 5;
			Font.drawString(g, valueX, rowY, Localizer.text(26), 24);
			rowY += lineHeight;
			Font.drawString(g, valueX - 20, rowY, Integer.toString(maxMatchGroups), 24);
			rowY += lineHeight;
			Font.drawString(g, valueX, rowY, Localizer.text(27), 24);
			rowY += lineHeight;
			Font.drawString(g, valueX - 20, rowY, Integer.toString(maxCascade), 24);
			rowY += lineHeight;
			Font.drawString(g, valueX, rowY, Localizer.text(28), 24);
			rowY += lineHeight;
			Font.drawString(g, valueX - 20, rowY, Integer.toString(bestMatchGroups), 24);
			rowY += lineHeight;

			Font.setFont(128);
			Font.setColors(0xFFFFFF, 0);
			Font.drawAnimatedString(g, left + (right - left) / 2, rowY,
					new StringBuffer().append("$").append(Integer.toString(finalScore)).toString(),
					idleTicks, 17);
			rowY += Font.height() - 2;

			Font.setFont(129);
			Font.setColors(0xFFFFFF, 0);
			Font.drawString(g, left + (right - left) / 2, rowY, Localizer.text(29), 17);
			return;
		}

		try {
			// The logo is loaded once and kept in Display.logoImage; anchor 17 is Graphics.TOP |
			// Graphics.HCENTER.
			if (Display.logoImage == null) {
				Display.logoImage = Image.createImage("/glu.png");
			}
			g.drawImage(Display.logoImage, Display.screenWidth >> 1, 0, 17);

			String text = Localizer.text(144);

			int line = 0;
			int start = 0;
			int yp = 80;

			// The text block starts lower on screens below 230 pixels (120) and above 300 (160)
			// than otherwise (80).
			if (Display.screenHeight < 230) {
				yp = 120;
			} else if (Display.screenHeight > 300) {
				yp = 160;
			}
			// lines are separated by "/n"
			for (int i = 0; i < text.length(); i++) {
				// Each two-character marker ends a line: the text since the previous marker is
				// drawn and i skips past the marker.
				if (text.charAt(i) == '/' && text.charAt(i + 1) == 'n') {
					Font.setColors(0xCEB56B, 0);

					if (Display.screenHeight < 230) {
						Font.setFont(129);
					}
					Font.drawSubstring(g, text, start, i - start, Display.screenWidth / 2,
							yp + line * Font.height(), 17);
					i += 2;
					line++;
					start = i;
				}
			}

			Font.drawString(g, 3 + Display.screenWidth / 2, yp - 2 * Font.height(), Localizer.text(0), 17);
		} catch (Exception e) {
			System.out.println(e);
		}

		// Labels 150 and 149 take the corners that match the soft-key layout; 149 appears only in
		// playMode 2.
		if (KeyState.softKeysSwapped) {
			if (playMode == 2) {
				Font.drawString(g, Display.screenWidth - 0, Display.screenHeight - Font.height(),
						Localizer.text(149), 24);
			}
			Font.drawString(g, 0, Display.screenHeight - Font.height(), Localizer.text(150), 20);
			return;
		}

		if (playMode == 2) {
			Font.drawString(g, 2, Display.screenHeight - Font.height(), Localizer.text(149), 20);
		}
		Font.drawString(g, Display.screenWidth - 0 - 2, Display.screenHeight - Font.height(),
				Localizer.text(150), 24);
	}

	/**
	 * Draws the state 10 box at the HUD top with an icon of the tile a tip explains (66 timed, 68
	 * type 10, 67 wild, 69 the bonus overlay) and the text pre-wrapped by wrapMessage from x 37.
	 * Draws nothing for a queue code when the queue is empty.
	 */
	private static void drawMessage(Graphics g) {
		if ((messageCode & 0x10000) != 0 && messages.isEmpty()) {
			return;
		}

		int y = boardY - 26 - 20;
		Font.drawBox(g, 10, y, Display.screenWidth, textHeight + 20, 0xFFFFFF, 0x4064E6);
		Sprite spr = null;
		int sprIdx = 0;

		if ((messageCode & 0x10000) != 0) {
			sprIdx = 1;
			spr = null;
		} else if (messageCode == 66) {
			sprIdx = 0;
			spr = sprites[9];
		} else if (messageCode == 68) {
			sprIdx = 0;
			spr = sprites[10];
		} else if (messageCode == 67) {
			sprIdx = 0;
			spr = sprites[8];
		} else if (messageCode == 69) {
			sprIdx = 0;
			spr = sprites[12];
		}
		int width = Display.screenWidth - 20;
		if (spr != null) {
			spr.draw(g, sprIdx, 5, y - 5 - 10);
		}

		Font.setFont(129);
		Font.setColors(0xFFFFFF, 0);
		g.setColor(0xFFFFFF);
		String text;
		if ((messageCode & 0x10000) == 0) {
			text = Localizer.text(messageCode);
		} else {
			text = (String) messages.elementAt(0);
		}
		Font.drawText(g, text, wrappedLines, 37, y + 10, width - 37, textHeight, 0, 0, true,
				Integer.MAX_VALUE);
	}

	/**
	 * Must run whenever messageCode changes, because drawMessage only reuses wrappedLines and
	 * textHeight.
	 */
	private static void wrapMessage() {
		Font.setFont(129);

		textWidth = Display.screenWidth - 20;
		String text;
		if ((messageCode & 0x10000) == 0) {
			text = Localizer.text(messageCode);
		} else {
			text = (String) messages.elementAt(0);
		}

		wrappedLines = Font.wrapText(text, textWidth);
		textHeight = Font.getTextHeight(wrappedLines, 0);
	}

	public static void loadSpriteSet() {
		Sprite.load(3, "sushi");
		Sprite.load(1, "ic");
		Sprite.load(4, "dr");
	}

	/**
	 * Loads the menu sets and switches the tile sprites to the pingPongOfFour mapping;
	 * loadGameSprites switches them back to stillFrame.
	 */
	public static void loadMenuSprites() {
		Sprite.load(2, "menu");
		Sprite.load(9, "awards");

		for (int i = 0; i < sprites.length; ++i) {
			sprites[i].mapping = pingPongOfFour;
		}
	}

	public static void releaseMenuSprites() {
		Sprite.unload(2);
		Sprite.unload(9);
	}

	/**
	 * Loads the in-game sets while stepping the HighScores progress display, refreshing
	 * Display.lastTick between batches.
	 */
	public static void loadGameSprites() {
		HighScores.startProgress(1, true, true, true);
		HighScores.setProgressSteps(8);

		for (int i = 0; i < sprites.length; ++i) {
			sprites[i].mapping = stillFrame;
		}

		Sprite.load(5, "game");
		HighScores.stepProgress();
		Display.lastTick = System.currentTimeMillis();

		Sprite.load(11, "dude0");
		HighScores.stepProgress();
		Sprite.load(12, "dude1");
		HighScores.stepProgress();
		Sprite.load(13, "dude2");
		HighScores.stepProgress();
		Sprite.load(-1, "dude3");
		HighScores.stepProgress();
		Display.lastTick = System.currentTimeMillis();

		Sprite.load(-1, "dude4");
		HighScores.stepProgress();
		Sprite.load(-1, "dude5");
		HighScores.stepProgress();
		Sprite.load(6, "tbl");
		HighScores.stepProgress();
		Sprite.load(5, "back");
		HighScores.stepProgress();
		Sprite.load(8, "steam");
		HighScores.stepProgress();
		Display.lastTick = System.currentTimeMillis();

		HighScores.finishProgress(256);
		HighScores.endProgress();

		needsRedraw = false;
	}

	/**
	 * Unloads the ids loadGameSprites loaded, once per load call.
	 */
	public static void releaseGameSprites() {
		Sprite.unload(5);
		Sprite.unload(11);
		Sprite.unload(12);
		Sprite.unload(13);
		Sprite.unload(-1);
		Sprite.unload(-1);
		Sprite.unload(-1);
		Sprite.unload(6);
		Sprite.unload(5);
		Sprite.unload(8);
	}

	private static boolean canContinue() {
		return true;
	}

	/**
	 * Restarts the idle, input and hint clocks, so tips and the hint wait their full time from
	 * now.
	 */
	public static void resetTimers() {
		lastIdleTime = Display.now;
		lastInputTime = Display.now;
		lastMatchTime = Display.now;
	}
}
