/*
 * Holds up to six robot units in fixed slots and drives them each tick through a numbered state
 * machine (0 idle, 1 and 2 alerted, 3 block, 4 hit, 5 countdown to removal, 6 jump, 7 sliding in,
 * 8 sliding out). updateAll alerts one idle unit every 40 ticks, updates every unit, and in slot-1
 * levels spawns a new unit into the least crowded lane every spawnInterval ticks. dispatch sends
 * each player input to one chosen unit, and handleInput uses it to change cooldown, score and the
 * next state. paintAll draws every body first and then every effect, so effects appear above all
 * bodies. loadSprites must run before startLevel or addUnit, which read the shared sprites.
 */
import javax.microedition.lcdui.Graphics;

public final class Unit extends ResourceTables {

	// GENERAL VARIABLES

		public static Unit[] units = new Unit[6];

		/**
		 * Easing tables passed to Motion in addUnit, one per arm, hand and head motion plus
		 * fadeCurve for the slide in and out; the values run on a 0 to 256 scale.
		 */
		public static final short[] pushCurve = { 10, 40, 90, 160, 256, 208, 256, 240, 256 };
		public static final short[] dropCurve = { 0, 0, 0, 10, 40, 90, 160, 256, 240, 256 };
		public static final short[] riseCurve = { 0, 10, 40, 90, 160, 256, 208, 256, 240, 256 };
		public static final short[] bounceCurve = { 0, 0, 10, 40, 90, 160, 256, 208, 256, 240, 256 };
		public static final short[] slideCurve = { 0, 0, 0, 0, 10, 40, 90, 160, 256, 208, 256, 240, 256 };
		public static final short[] fadeCurve = { 0, 25, 50, 75, 100, 125, 150, 175, 200, 225, 256 };


		// AI

			private static boolean paused = false;
			/**
			 * Counts updateAll calls, drives the every-40-ticks AI alert and is reset by
			 * startLevel.
			 */
			private static int tickCounter = 0;
			/**
			 * targetLane is the lane chosen for the next spawn; spawnTimer counts unpaused slot-1
			 * ticks toward spawnInterval.
			 */
			private static int targetLane, spawnTimer = 0;

			/**
			 * While paused, age, idle, cooldown, hit, jump and countdown timers hold, units in
			 * state 7 stop sliding, and no spawning happens.
			 */
			public static final void setPaused( boolean pause ) {
				paused = pause;
				
			}

			/**
			 * Gives 0 to range-1 even for negative random values, e.g. -7 % 3 = -1, made 1 by
			 * Math.abs.
			 */
			private static final int randomIndex( int range ) { return Math.abs( Display.random() % range ); }


		// LEVEL SPAWN
			public static int unitsLeft = 0;


	// GRAPHICS

		public static Sprite[] bodySprites;
		public static Sprite handSprites, tileSprite, deadSprite, effectSprite;


		/**
		 * Builds one body sprite per lane (three lanes, indexed by the unit's lane) plus the
		 * shared hand, tile, dead and effect sprites; the constructor throws if a lane's body
		 * sprite is still null.
		 */
		public static void loadSprites() throws Exception {

			bodySprites = new Sprite[3];

			for ( int i=0; i < 3; i++ ) {

				bodySprites[i] = Sprite.create( null, 11 + i, bodyFrames[ i ], 35, 40 );

			}

			tileSprite = Sprite.create( null, 5, tallFrameRow2, -1, -1 );
			handSprites = Sprite.create( null, 5, handFrames, -1, -1 );
			deadSprite = Sprite.create( null, 5, deadFrames, -1, -1 );

			effectSprite = Sprite.create( pingPongOfThree, 8, effectFrames, 35, 40 );

		}


	// INSTANCE VARIABLES

		private Sprite sprite;

		private long lastFrameTime;
		/**
		 * The last two body frames are fixed layers painted under the animated frame: back then
		 * middle.
		 */
		private int midFrame, backFrame;


		// HANDS
		private Motion leftArm, rightArm, leftHand, rightHand, headMotion;

		// DEATH
		private Motion deathFx;

		/**
		 * State requested for the next update; update switches to it only there, resetting frame
		 * and sequence, so setting it from input or AI takes effect one tick later.
		 */
		private int nextState;

		private int state, prevState, frame, stateTimer;
		private int ageTicks;
		private int idleTicks; // ticks spent with no input
		/**
		 * Raised by each input in handleInput and lowered once per unpaused tick in block state;
		 * block ends when it reaches zero or below.
		 */
		private int cooldown; // how much more input you need to receieve

		/**
		 * Set from the slot value addUnit passes in; mode 1 units leave on their own after too
		 * long idle and are removed by input flag 0x40000.
		 */
		private int controlMode;
		private int lane, slot;
		private boolean attacking = false;

		// CONSTANTS
		public static int hitDuration = 80; // how long a hit lasts
		public static int jumpDuration = 100;	// how long a jump lasts
		public static int autoLaunchTicks = 80;
		public static int deathDuration = 90;
		public static int spawnInterval = 350;

		public static int laneBaseX = 150, laneSpacing = 100;

	// CONSTRUCTOR

		private Unit() {}

		/**
		 * Lane selects both the body sprite and the row of stateTable whose entries give the
		 * animation for each state.
		 */
		private Unit( int laneNumber, int controlType, int slotNumber ) throws Exception {

			if ( bodySprites[ laneNumber ] == null ) {

				throw new NullPointerException();

			}

			sprite = new Sprite( bodySprites[ laneNumber ] );
			midFrame = sprite.frameCount - 2;
			backFrame = sprite.frameCount - 1;

			this.lane = laneNumber;
			this.frame = 0;
			this.controlMode = controlType;
			this.attacking = false;
			sprite.sequence = stateTable[ this.lane ][ 0 ]; // start with idle
			this.slot = slotNumber;
			this.ageTicks = this.idleTicks = this.stateTimer = this.state = this.nextState = 0;

		}


		/**
		 * States 7 and 8 are the slide-in and slide-out; units in them receive no input from
		 * dispatch.
		 */
		private boolean isActive() {

			return ( state != 7 && state != 8 );

		}


	// GRAPHICS

		private void paintEffect( Graphics gfx, int laneX, int screenY ) {

			int fY = screenY - sprite.getFrameHeight( 0 );
			int fX = laneX;

			switch ( state ) {
				case 6:
					// jump effect
					effectSprite.draw( gfx, frame, fX, fY );
				break;
			}

		}
	

		/**
		 * Outside states 7 and 8 the body sits at laneX above screenY; in those states it follows
		 * deathFx, so it slides with the spawn or removal motion.
		 */
		private void paintBody( Graphics gfx, int laneX, int screenY ) {

			int fY = ( state != 7 && state != 8 ) ? screenY - sprite.getFrameHeight( 0 ) : deathFx.y;
			int fX = ( state != 7 && state != 8 ) ? laneX : deathFx.x;


			if ( state != 7 && state != 8 ) {

				handSprites.draw( gfx, 0, leftArm.x, leftArm.y );
				handSprites.draw( gfx, 1, rightArm.x, rightArm.y );

			}
			

			if ( attacking ) {

				// scrolling tile column behind the unit
				gfx.setClip( laneX, 0, 35, screenY );
				// The tile column scrolls 4 pixels per frame and wraps at screenY, e.g. frame 10
				// with screenY 200 gives posY 40.
				int posY = ( frame*4 ) % screenY;
				int startY = ( screenY - tileSprite.getFrameHeight( 0 ) );

				for ( int i = startY; i + tileSprite.getFrameHeight( 0 ) > 0; i -= tileSprite.getFrameHeight( 0 ) ) {
						tileSprite.draw( gfx, 0, laneX, i - posY );
				}

				if ( posY != 0 ) {

					// Fills the posY-high gap left at the bottom by the upward-shifted tiles
					// above.
					for ( int i = screenY - posY; i < screenY; i += tileSprite.getFrameHeight( 0 ) ) {

							tileSprite.draw( gfx, 0, laneX, i );
					}
				}
			}

			// Restores the full-screen clip so the body and later units are not cut to the
			// 35-pixel column.
			gfx.setClip( 0, 0, Display.screenWidth, Display.screenHeight );

			// In block state the back layer is left out.
			if ( state != 3 ) {

				sprite.paintFrame( gfx, backFrame, fX, fY );

			}

			sprite.paintFrame( gfx, midFrame, fX, fY );


			sprite.draw( gfx, frame, fX, fY );


			// Extra overlays per state; hand and head overlays use the hand and head motions
			// started by handleInput.
			switch ( state ) {
				case 5: // death
					
					deadSprite.draw( gfx, frame, leftArm.x, leftArm.y );
				break;
				case 6: // jump
				case 3: // block
				case 4: // hit
					handSprites.draw( gfx, 2, laneX, leftHand.y );
					handSprites.draw( gfx, 3, laneX, rightHand.y );
					handSprites.draw( gfx, 4, laneX, headMotion.y );


				break;
			}

		}


		/**
		 * Runs one tick: applies a pending state change, advances the animation frame on time,
		 * runs the current state's timers, then moves the arms and hands.
		 */
		private void update() {

			if ( !paused ) {
				ageTicks++;
			}
			
		// STATE MACHINE


			if ( state != nextState ) {

				// A state change restarts the animation at frame 0.
				frame = 0;

				switch ( nextState ) {

					case 8:
						sprite.sequence = stateTable[ lane ][ 5 ];
						unitsLeft --;
						break;

					case 7: 
						// this is just a spawn state
						sprite.sequence = stateTable[ lane ][ 0 ];
					break;

					default:
						sprite.sequence = stateTable[ lane ][ nextState ];
					break;

				}



				// Restarts frame timing so the new sequence shows its first frame for a full
				// interval.
				lastFrameTime = Display.now;

				switch ( nextState ) {

					case 8:
						deathFx.start();
						break;

					case 5:

						stateTimer = deathDuration;
					break;

					case 3:
						idleTicks = 0; // reset idle timer
					break;

					case 4:

						stateTimer = hitDuration;
					break;

					case 6:

						stateTimer = jumpDuration;
						// State is forced to 3 before prevState is copied, so a finished jump
						// returns to block rather than to the state it started from.
						state = 3;
					break;

					case 1:
					case 2:
						// Alerted states last four ticks per frame of their sequence, then return
						// to prevState.
						stateTimer = sprite.getLength() * 4;
					break;

				}

				prevState = state;
				state = nextState;

			}



		// FRAME updating in SEQUENCE
			if ( Display.now - lastFrameTime > 100 ) {
			
				// Frames advance when more than 100 of Display.now's units have passed,
				// independent of tick rate.
				frame++;
				lastFrameTime = Display.now;
				
			}

			switch ( state ) {

				// Sliding in; when deathFx reports done the unit counts as present again and goes
				// idle.
				case 7: 
					if ( !paused ) {
						if ( deathFx.update() ) {
							unitsLeft++;
							nextState = 0;
						}
					}

				break;
				case 8:
					// Once the slide-out finishes the unit frees its own slot, so a later addUnit
					// can reuse it.
					if ( deathFx.update() ) { 
					
						units [ slot ]  = null;
					
					}
				break;

				case 0: // idle

					attacking = false;

					if ( !paused ) {
					
						idleTicks++;
					
					}

					// A mode 1 unit left idle or alerted for more than autoLaunchTicks starts the
					// countdown in state 5, which ends in removal.
					if ( controlMode == 1 ) {

						if ( idleTicks > autoLaunchTicks ) {

							this.nextState = 5;

						}

					}

				break;
				case 1:
				case 2:
					attacking = false;

					if ( !paused ) {

						idleTicks++;

					}

					if ( controlMode == 1 ) {

						if ( idleTicks > autoLaunchTicks ) {

							this.nextState = 5;

						}

					}

					// This countdown runs even while paused.
					stateTimer--;
					if ( stateTimer <= 0 ) {

						nextState = prevState;

					}
				break;
				case 3: // block

					attacking = false;

					if ( !paused ) {

						cooldown--;

					}

					// Block lasts until the cooldown built up by input is used up, then the unit
					// idles.
					if ( cooldown <= 0 ) {

						nextState = 0;

					}
				break;
				case 4: // hit

					if ( !paused ) {

						stateTimer --;

					}

					if ( stateTimer <= 0 ) {

						attacking = false;
						nextState = prevState;
					
					}

				break;
				case 6: // jump

					if ( !paused ) {

						stateTimer --;

					}

					if ( stateTimer <= 0 ) {
						
						attacking = false;
						nextState = prevState;

					}
				break;
				// Counts down deathDuration ticks, then slides the unit out through state 8.
				case 5:
				
					attacking = false;

					if ( !paused ) {
						idleTicks++;
						stateTimer --;

					}

					if ( stateTimer <= 0 ) { 

						nextState = 8;
					
					}

				break;

			}


			// Arms move in every visible state; hands and head only in jump, block and hit,
			// matching what paintBody draws.
			if ( state != 7 && state != 8 ) {

				leftArm.update();
				rightArm.update();

				if ( state == 6 || state == 3 || state == 4 ) {

					leftHand.update();
					rightHand.update();

					headMotion.update();

				}

			}

		}
		

	// ROBOT CONTROL

		private void handleInput( int finger, int keyMouse ) {

			// Input weight comes from the finger's lane offset: finger 3 gives laneBaseX 150,
			// finger 4 gives 150 + 100 = 250.
			int accY;
			int accX;
			accX = Unit.laneBaseX;


			// find the lane X
			accX += ( finger - 3 ) * Unit.laneSpacing;
			accY = accX;


			// Flag 0x80000 doubles the weight, e.g. 250 becomes 500.
			if ( ( keyMouse & 0x80000 ) != 0 ) {

				accY += accX;
			}


			// decrease input requirement
				if ( (keyMouse & 0x40000)!=0 && this.controlMode == 1 ) {

					// Flag 0x40000 skips the rest: mode 1 units start sliding out, mode 0 units
					// return to idle, and cooldown is cleared.
					this.cooldown = 0;
					this.nextState = 8;
					return;

				} else {

					if ( (keyMouse & 0x40000) != 0 && this.controlMode == 0 ) {

						this.cooldown = 0;
						this.nextState = 0;
						return;

					}

				}


			// increase the input gauge ceoff, acc = accumulated

			this.cooldown += accY;


		// animation

			leftHand.start();
			rightHand.start();
			headMotion.start();


		// STATE MACHINE
			if ( (keyMouse & 0x20000 )!=0 ) {

				// Setting state directly makes the coming switch to hit record block as prevState,
				// so the hit returns to block.
				state = 3;
				nextState = 4;

				return;

			} else {

				// Jump input scores 200; in slot-1 levels the fourth high-score record is raised
				// to the score when beaten.
				if ( (keyMouse&0x100000)!=0 ) {

					nextState = 6;
					attacking = true;
					GameScreen.score += 200;

					if ( GameScreen.slot == 1 ) {

						if ( GameScreen.score > HighScores.records[3] ) {

							HighScores.records[3] = GameScreen.score;
						}
					}

					return;

				}

			}



			// When fewer than six units are counted, a hit on a blocking unit scores nothing and
			// instead makes the next unpaused slot-1 updateAll spawn at once, since spawnTimer
			// already exceeds spawnInterval.
			if ( this.state == 3 ) {


		// respawning

				if ( unitsLeft != 6 ) {

					spawnTimer = spawnInterval+1;

					return;

				}

				// hit

				nextState = 4;

				attacking = true;

				GameScreen.score += 100;

				if ( GameScreen.slot == 1 ) {

					if ( GameScreen.score > HighScores.records[3] ) {

						HighScores.records[3] = GameScreen.score;

					}

				}

			} else {

				if ( ( this.state == 6 || this.state == 4 ) ) {

					// nextState is set before the count check, so the hit still replays even when
					// the input only speeds up a spawn.
					nextState = 4;

				// respawning

					if ( unitsLeft != 6 ) {

						spawnTimer = spawnInterval+1;
						return;
					}

					attacking = true;
					GameScreen.score += 100;

					if ( GameScreen.slot == 1 ) {

						if ( GameScreen.score > HighScores.records[3] ) {

							HighScores.records[3] = GameScreen.score;

						}

					}

				} else {

					// defend

					this.nextState = 3;

				}

			}

		}



	// CLASS FUNCTIONS

			
			private static void clearSlots() {

				// Empties every slot without touching unitsLeft; callers set the count themselves.
				for ( int i = 0; i < units.length; i++ ) {

					units[i] = null;

				}


			}


			/**
			 * Call once per game tick; both AI choice and spawning are counted in calls, not in
			 * time.
			 */
			public static void updateAll() {

				tickCounter++;

				// Wraps the counter near the int limit so the modulo test never sees a negative
				// value.
				if ( tickCounter > ( 0x7fffffff - 3 ) ) {

					tickCounter = 0;

				}

				// ai behavior
				if ( tickCounter%40 == 0 ) {

					boolean areRunnerRobots = false;

					for ( int i = 0; i < units.length; i++ ) {

						if ( units[i] != null ) {

							if ( units[i].state == 0 ) {

								areRunnerRobots = true;
								break;
							}
						}
					}

					if ( areRunnerRobots ) {

						// Alerts a single idle unit with state 1 or 2 at random, scanning from a
						// random slot so no slot is favoured.
						int decision = randomIndex( 2 ) == 0 ? 1 : 2;

						int startIndex = randomIndex( units.length );
						int index = startIndex;
						int attempts = 0;

						while ( true ) {

							if ( units[ index ] != null ) {

								if ( units[index].state == 0 ) {

									// alert them
									units[ index ].nextState = decision;

									break;
								}
							}

							index ++;

							if ( index >= units.length ) {

								index = 0;
								attempts++;

								// Stops after wrapping twice so the scan cannot run forever.
								if ( attempts > 1 ) {

									break;
								}
							}
						}
					}
				}



				// Updates run after the AI alert, so an alerted unit switches state in this same
				// tick.
				for ( int i = 0; i < units.length; i++ ) {

					if ( units[i] != null ) {

						units[ i ].update();

					}

				}



				if ( !paused ) {

					if ( GameScreen.slot == 1 ) {

						spawnTimer++;

						// With spawnInterval 350 a new unit arrives every 351 unpaused ticks.
						if ( spawnTimer > spawnInterval ) {

							spawnTimer = 0;
							boolean jsDecided = false;
							int far = 3;

							int iLane;
							// randomly determine lane lol
							iLane = randomIndex( far );
							// Starts one lane after the random pick and walks forward until a lane
							// with no unit outside state 8 is found, or until it is back at the
							// start.
							targetLane = iLane + 1;
							targetLane %= 3;

							do {

								jsDecided = true;

								for ( int i = 0; i < units.length; i++ ) {

									if ( units[i] != null ) {

										if ( units[i].lane == targetLane ) {

											if ( units[i].state != 8 ) {

												jsDecided = false;
												targetLane++;
												targetLane = targetLane%far;

												break;
											}
										}
									}
								}
							} while ( !jsDecided && targetLane != ( iLane + 1 ) % far );


							// With every lane occupied, takes the lowest lane holding at most one
							// unit not in state 8; if none qualifies, the starting lane is kept.
							if ( !jsDecided ) {

								// fall back to the first lane with at most one living unit
								for ( int i = 0; i < far; i ++ ) {

									int amount = 0;

									for ( int u = 0; u < units.length; u++ ) {

										if ( units[u] != null ) {

											if ( units[u].lane == i ) {

												if ( units[u].state != 8 ) {
	
													amount++;

												}

											}

										}

										if ( amount > 1 ) {
										
											break;
										
										}

									}

									if ( amount <= 1 ) {

										targetLane = i;

										break;

									}

								}

							}

							// Spawned units start in state 7 and slide in; if all six slots are
							// full addUnit adds nothing.
							addUnit( targetLane, GameScreen.slot, false );
						}
					}
				}

			}


			/**
			 * Slot i is drawn at screenX + 5 + 27·i whether or not the slot is filled, matching
			 * the position addUnit gives each slot.
			 */
			public static void paintAll( Graphics gfx, int screenX, int screenY ) {

				int accX = screenX+5;

				for ( int i = 0; i < units.length; i++ ) {

					if ( units[ i ] != null ) {
						units[ i ].paintBody( gfx, accX, screenY );
					}

					accX += 27;
				}

				// Effects get a second pass so they sit above every body.
				accX = screenX+5;

				for ( int i = 0; i < units.length; i++ ) {

					if ( units[ i ] != null ) {
						units[ i ].paintEffect( gfx, accX, screenY );
					}

					accX += 27;
				}
			}
		

			/**
			 * Clears all slots and places starting units that begin idle rather than sliding in.
			 */
			public static void startLevel( int SLOT ) {

				tickCounter = 0;
				spawnTimer = 0;
				GameScreen.slot = SLOT;

				// Slot 0 fills all six slots, two per lane; other slots start with one unit per
				// lane.
				if ( SLOT == 0 ) {
					
					clearSlots();

					addUnit( 0, SLOT, true );
					addUnit( 1, SLOT, true );
					addUnit( 2, SLOT, true );
					addUnit( 0, SLOT, true );
					addUnit( 1, SLOT, true );
					addUnit( 2, SLOT, true );

					unitsLeft = 6;

				}else{

					clearSlots();

					addUnit( 0, SLOT, true );
					addUnit( 1, SLOT, true );
					addUnit( 2, SLOT, true );
					unitsLeft = 3;

					// 3 % 3 leaves the first spawn target at lane 0.
					targetLane = 3;
					int far = 3;
					targetLane %= far;
				
				}

			}


			/**
			 * Picks the active unit idle the longest; if none has any idle ticks, the active one
			 * with the lowest cooldown; ties keep the lower slot.
			 */
			public static void dispatch( int finger, int key ) {

				// finds the unit with the highest idle ticks, thats the most inactive one.
				int ticks = 0;
				int cuml = 0;
				int index = -1;
				int ox = 0;

			// AGGRESSION

				try {

					for ( int i = 0; i < units.length; i++ ) {

						if ( units[i] != null ) {

							if ( units[ i ].isActive() ) {

								cuml = units[ i ].idleTicks;

								if ( cuml > ticks ) {

									ticks = cuml;
									index = i;

								}

							}

						}
					
					}

					// Reached only when no active unit has more than zero idle ticks.
					if ( index <= -1 ) {

						cuml = Integer.MAX_VALUE;

						for ( int i = 0; i < units.length; i++ ) {

							if ( units[i] != null ) {

								if ( units[ i ].isActive() ) {

									ox = units[ i ].cooldown;

									if ( ox < cuml ) {

										cuml = ox;
										index = i;

									}
								}
							}
						}


					}

					// With no active unit, index stays -1, the array access throws, the exception
					// is caught and the input is dropped.
					units[ index ].handleInput( finger, key );

					} catch ( Exception e ) {

			}


			}


			/**
			 * Puts a new unit in the first empty slot and returns true, or false when all six
			 * slots are full or creation throws.
			 */
			private static boolean addUnit( int lane, int slot, boolean wait ) {
			try {
				Unit bot;

				for ( int i = 0; i < units.length; i++ ) {

					if ( units[i] == null ) {

						bot = new Unit( lane, slot, i );

						// Screen x of this slot, the same 27-pixel spacing paintAll uses.
						int pos = 5 + i * 27;

						// Units added without waiting start in state 7 and slide in along deathFx.
						if ( !wait ) {

							bot.state = 7;
							bot.nextState = 7;

						}

						bot.leftArm = new Motion( null, pos, -handSprites.getFrameHeight( 0 ), pos, GameScreen.getHudTop(), pushCurve,  0 );
						bot.rightArm = new Motion( null, pos,  -handSprites.getFrameHeight( 1 ), pos, GameScreen.getHudTop(), dropCurve,  0 );
						bot.leftHand = new Motion( null, pos,  -handSprites.getFrameHeight( 2 ), pos, GameScreen.getHudTop(), riseCurve,  0  );
						bot.rightHand = new Motion( null, pos,  -handSprites.getFrameHeight( 3 ), pos, GameScreen.getHudTop(), bounceCurve,  0 );
						bot.headMotion = new Motion( null, pos,  -handSprites.getFrameHeight( 4 ), pos, GameScreen.getHudTop(), slideCurve,  0 );

						// Slides from the right screen edge to the slot's x, 40 pixels above the
						// HUD top; state 8 replays the same motion.
						bot.deathFx = new Motion( null, Display.screenWidth, GameScreen.getHudTop() - 40, pos, GameScreen.getHudTop() - 40, fadeCurve, 0 );

						units[i] = bot;

						return true;

					}
				}

} catch ( Exception e ) {}

				// Also reached when the constructor throws because a lane's body sprite is
				// missing.
				return false;

			}



}
