/*
 * Runs the card game's screens and hands as a chain of step machines. Each Script pairs a mode id
 * with a run callback that is called again and again. The callback reads the shared counter ip to
 * choose its next step, and when it is finished it writes the next mode into script_mode. The
 * modes go from the main menu through level select, the walk-in, the four-card deal, the per-hand
 * draw-or-stand loop, and the ends of hands and rounds, then back. run returns after every step,
 * so values needed by later steps are kept in the static tmp_* arrays rather than in locals.
 * getRandomScript finds the Script for a mode by vid, cpu, a per-round weight and an optional
 * check.
 */
package com.qualetor.qualetor;

import java.util.Random;

public class ScriptManager {

    /**
     * Step callback. Its int result tells the caller whether to stay in the script or move on.
     */
    public interface intRunnable {
        int run();
    }

    /**
     * Guard for a candidate script. getRandomScript treats a null guard as passing.
     */
    public interface boolRunnable {
        boolean run();
    }

    /**
     * One registry entry. vid is the mode id matched by getRandomScript, and cpu -1 matches any
     * cpu argument. Every entry in scs uses weights 99,99,99, cpu -1 and a null check.
     */
    static class Script {
        /**
         * Per-round weights. getRandomScript reads rnd[round-1] for rounds 1 to 3, and a weight of
         * 0 or less leaves the entry out of that round.
         */
        int rnd[] = new int[3];
        int vid;
        int cpu;
        intRunnable run;
        boolRunnable check;

        public Script(int vid_, int cpu_, int r1, int r2, int r3, ScriptManager.boolRunnable check_, ScriptManager.intRunnable run_) {
            vid = vid_;
            cpu = cpu_;
            rnd[0] = r1;
            rnd[1] = r2;
            rnd[2] = r3;
            run = run_;
            check = check_;
		}
    }

    /**
     * Shared generator for RndStr, the bot's draw decision, thinking pauses, random sounds and
     * mood bumps.
     */
    private static Random rnd = new Random();
    
	/**
	 * Scratch slots that must survive between run calls. For example, tmp_gp[0] is set at
	 * GAME_LOOP step 500 and read again at step 520.
	 */
	private static final Game.GamePerson tmp_gp[] = new Game.GamePerson[10];
    private static final float tmp_float[] = new float[10];
    /**
     * Deal bookkeeping in SCM_START_GAME_3: [0] and [1] hold the side for each turn slot, [2] and
     * [3] count cards dealt to each slot, and [4] is the active slot. SCM_GAME_LOOP and
     * SCM_END_GAME reuse [0] and [1] for their own values.
     */
    private static final int tmp_int[] = new int[10];
    private static final boolean tmp_bool[] = new boolean[10];
    
    public static final String game_words[] = Game.GameAPI.getMassResStr(R.string.game_proc);
    public static final String busted_str = Game.GameAPI.getResStr(R.string.busted);
    
    
    public static final String i_have_str[] = Game.GameAPI.getMassResStr(R.string.i_have);
    /**
     * Three count-word forms that str_points picks from by the number's last digits.
     */
    private static final String points_strs[] = Game.GameAPI.getMassResStr(R.string.points);
    
    /**
     * Any value other than POS_USER, including a draw result, maps to the CPU person.
     */
    public static Game.GamePerson get_game_person(int pers) {
    	return pers==Game.POS_USER?ga.man:ga.cpu;
    }

    private static Game.GameAPI ga;
    private static Game.GameTable tbl;
    
    /**
     * Number of valid leading entries in rr_ndx and rr_rnd. getRandomScript rebuilds it on each
     * call and shrinks it when a candidate is rejected.
     */
    public static int col_rr;
    
	
	/**
	 * Mode ids used both as script_mode values and as Script.vid. They are not indexes into scs;
	 * for example, scs[0] is SCM_MAIN_MENU (11), and SCM_INIT has no entry at all.
	 */
	public static final int 
    
	SCM_INIT     = 0,
	SCM_LEVEL_SELECT     = 1,
	SCM_START_GAME_0     = 2,
	SCM_START_GAME_1     = 3,
	SCM_START_GAME_2_0     = 4,
	SCM_START_GAME_2_1     = 5,
	SCM_START_GAME_3     = 6,
	SCM_GAME_LOOP     = 7,
	SCM_END_GAME     = 8,
	SCM_END_SUB_GAME     = 9,
	SCM_STOP_GAME     = 10,
    SCM_MAIN_MENU     = 11,
    SCM_STOP_LEVEL_SELECT     = 12;
    
    /**
     * Uniform pick. An empty array makes nextInt(0) throw IllegalArgumentException.
     */
    static public String RndStr(String str[]) {
        return str[rnd.nextInt(str.length)];
    }

    /**
     * 50/50 pick between two phrases.
     */
    static public String RndStr(String str1, String str2) {
        return rnd.nextInt(2) == 0 ? str1 : str2;
    }

    /**
     * Step counter shared by every script. Steps mostly advance by 10, with gaps such as 5, 25,
     * 500 and 800 used as jump targets. The ip==0 branch is each script's entry step. Since the
     * counter is static, only one script can be part-way through its steps at a time.
     */
    static public int ip = 0;
    
    /**
     * Menu label parts: [0] is always used, then [1] or [2] depending on save slot 9.
     */
    private static final String[] str_game_modes =  ga.getMassResStr(R.string.game_mode);
    /**
     * Each run writes this before returning -1. SCM_STOP_GAME and SCM_STOP_LEVEL_SELECT are the
     * exceptions: they hand their target over through MainActivity.reset_all_tasks instead.
     */
    public static int script_mode = SCM_INIT;
    // run() returns 0 to stay in the current script and -1 to switch to script_mode
	final public static Script scs[] = {
		new Script(SCM_MAIN_MENU     ,-1,99,99,99, null, new ScriptManager.intRunnable() {public int run() {
            int result = 0;

            // First call shows the menu and advances ip. The next call leaves for level select.
            if(ip == 0) {
                String str = str_game_modes[0];
                if(Game.SaveState.get_save_mass(9) == 0) str += str_game_modes[1];
                else str += str_game_modes[2];
                UI.main_menu_label.setText(new String[]{str});

                UI.menu_form.setWait(true);
                if (!UI.menu_form.runing) UI.menu_form.Start();
                UI.showBmp(UI.menu_form, true );
                // Any non-zero ip selects the else branch, so +10 simply marks the menu as shown.
                ip += 10;
            } else {
                Game.InitSound(false);
                script_mode = SCM_LEVEL_SELECT;
                result = -1;
            }

            return result;
            }
        }),
		new Script(SCM_LEVEL_SELECT     ,-1,99,99,99, null, new ScriptManager.intRunnable() {public int run() {
				int result = 0;

                if(ip == 0) {
                    Game.SaveState.relod_persons();

                    Game.miscActionTask.setWait(false);
                    if (!Game.miscActionTask.runing) Game.miscActionTask.Start();
					
                    // posx centres the CPU figure inside one third of the screen. For example,
                    // width 900, cpu.width 100 and picman_scal 1 give (300-100)/2 = 100.
                    float posx = MainActivity.width/3 - (ga.cpu.width * Game.picman_scal);
                    posx/=2.0f;

					float posy = 180 * Game.picman_scal;
					// Places the figure just above the level form. With picman_scal 1 the offset
					// is 180*0.3 = 54 pixels below height - 1.5*form height.
					posy = MainActivity.height - UI.level_form.height*1.5f + posy * 0.3f;
					
                    Game.Generat_Things.generate_card_thing(Game.POS_CPU, 0);

						ga.cpu.picman.ResetKadrsToDefs(true);
						ga.cpu.clearHand(0);
 					// Save slot 0 selects the third. Continuing the example, slot value 1 gives x
 					// = 300 + 100 = 400.
 					ga.cpu.set_position(MainActivity.width/3*Game.SaveState.get_save_mass(0)+posx, 
                                                    posy );

						// One pixel past the right edge keeps the user figure off screen while
						// levels are chosen.
						ga.man.set_position(MainActivity.width+1, 0 );
                    
                    ip+=10;
                } else if(ip == 10) {

                    // Step 10 shows the level form. The next call, at ip 20, moves on to start the
                    // game.
                    UI.prepare_level_form();
                    UI.level_form.setWait(true);
                    if (!UI.level_form.runing) UI.level_form.Start();
                    UI.showBmp(UI.level_form, true );
                    ip+=10;

                } else {
                    script_mode = SCM_START_GAME_0;
                    result = -1;
                }

				return result;
            }
        }),
		
		new Script(SCM_START_GAME_0     ,-1,99,99,99, null, new ScriptManager.intRunnable() {public int run() {
				// result starts at -1 and is never changed, so this script always switches mode on
				// its first call.
				int result = -1;
				
                if(ip == 0) {
					// чистим
						ga.cpu.clearHand(0);
						ga.cpu.clearHand(1);
						ga.man.clearHand(0);
						ga.man.clearHand(1);
                        ga.man.picman.ResetKadrsToDefs(true);
                        ga.cpu.picman.ResetKadrsToDefs(true);
                    	tbl.update_head_text();

                    // Save slot 4 == 1 means a saved hand exists. get_state restores it and the
                    // walk-in (SCM_START_GAME_1) and dealer change are skipped.
                    if (Game.SaveState.get_save_mass(4) == 1) {
                        Game.SaveState.get_state();
                        script_mode = SCM_START_GAME_3;
                        result = -1;
                    } else { 
                        script_mode = SCM_START_GAME_1;
                    }
                } else { 
                    script_mode = SCM_START_GAME_1; 
                }

				return result;
            }
        }),
		
		new Script(SCM_START_GAME_1     ,-1,99,99,99, null, new ScriptManager.intRunnable() {public int run() {
				int result = 0;

                if(ip == 0) {
                    tbl.reset();

                    Game.Generat_Things.generate_card_thing(Game.POS_USER, 0);
                    Game.Generat_Things.generate_card_thing(Game.POS_CPU, 0);

					// Both figures start just off screen, the user off the left edge and the CPU
					// at 110% of the width, before walking in.
					ga.man.set_position(-Game.picman_scal*ga.man.width,ga.pos_scene_y) ;
					ga.cpu.set_position(MainActivity.width*1.1f,ga.pos_scene_y) ;

                    // The user walks in at step 0 and the CPU at step 10, one per call.
                    ga.walk_to(ga.man, ga.pos_scene_x1, ga.pos_scene_y, true );
                    ip+=10;
                } else if (ip == 10) {
                    ga.walk_to(ga.cpu, ga.pos_scene_x2, ga.pos_scene_y, true );
                    ip+=10;
                } else {
                    script_mode = SCM_START_GAME_2_0;
                    result = -1;
                }

				return result;
            }
        }),
		
		new Script(SCM_START_GAME_2_0     ,-1,99,99,99, null, new ScriptManager.intRunnable() {public int run() {
                // The default of -1 matters because the final else branch switches mode without
                // setting result.
                int result = -1;

                if (ip == 0) {
                    tbl.update_head_text();
                    // Both win counters at zero means a new round. The dealer then alternates: any
                    // non-CPU dealer becomes CPU, and CPU becomes user.
                    if (Game.SaveState.save_mass[2] + Game.SaveState.save_mass[3] == 0) {
                        ga.bankir = ga.bankir != Game.POS_CPU ? Game.POS_CPU : Game.POS_USER;
                    }
					
					ga.take_things_in_hand_1();
                    // During a round already in progress, ip 900 falls to the else branch on the
                    // next call, skipping the sound and the dealer announcement.
                    if (Game.SaveState.save_mass[2] + Game.SaveState.save_mass[3] > 0) {
                        ip = 900;
                        result = 0;
                    } else {
                        Game.playSound(21, 0, 0.7f);
                        ga.sleep(500);
                        ip += 10;
                        result = 0;
                    }
                } else if (ip == 10) {
                    // The dealer announces the number of wins needed for the round, inserted
                    // between the two message parts.
                    String msg[] = ga.getMassResStr(R.string.i_dealer);
                    ga.SayW(get_game_person(ga.bankir), msg[0] + String.valueOf(COL_WINS_IN_ROUND) + msg[1]);
                    ip += 10;
                    result = 0;

                } else {
                    script_mode = SCM_START_GAME_2_1;
                }

				return result;
            }
        }),
		
		new Script(SCM_START_GAME_2_1     ,-1,99,99,99, null, new ScriptManager.intRunnable() {public int run() {
				// Starts the next hand. SCM_END_SUB_GAME returns here directly while a round is
				// unfinished, so the dealer change in SCM_START_GAME_2_0 only happens between
				// rounds.
				tbl.new_sub_game();
                script_mode = SCM_START_GAME_3;
				return -1;
            }
        }),
		
		new Script(SCM_START_GAME_3     ,-1,99,99,99, null, new ScriptManager.intRunnable() {public int run() {

				int result = 0;

                if(ip == 0) {
                    MainActivity.bmd.loadFullScreen();
                    MainActivity.bmd.showBanner();
					
                    ga.man.set_position(ga.pos_scene_x1, ga.pos_scene_y);
                    ga.cpu.set_position(ga.pos_scene_x2, ga.pos_scene_y);

                    Game.miscActionTask.setWait(false);
                    if (!Game.miscActionTask.runing) Game.miscActionTask.Start();
                    // A resumed hand jumps via ip 900 to the else branch, going straight to
                    // SCM_GAME_LOOP without a new deal.
                    if (Game.SaveState.get_save_mass(4) == 1) {
                        ip = 900;
                    } else { 
                        ip += 10; 
                    }
                } else if (ip == 10) {

                    // The non-dealer is served first and also acts first. Slot 0 holds that side,
                    // with 0 meaning user and 1 meaning CPU.
                    if (ga.bankir == Game.POS_USER) {
                        ga.pers = Game.POS_CPU;
                        tmp_int[0] = 1;
                        tmp_int[1] = 0;
                    } else {
                        ga.pers = Game.POS_USER;
                        tmp_int[0] = 0;
                        tmp_int[1] = 1;
                    }
                    tmp_int[2] = 0;
                    tmp_int[3] = 0;
                    tmp_int[4] = 0;

                    ip += 10;
                } else if (ip == 20) {

                    // Slot values translate to person ids here: 0 becomes POS_USER and 1 becomes
                    // POS_CPU.
                    int r = tmp_int[tmp_int[4]]==0?Game.POS_USER:Game.POS_CPU;
                    r = ga.get_random_card_from_colod(r);

                    // Card position is the count already dealt to the active slot plus 1, so each
                    // side receives positions 1 and 2.
                    int m[] = {tmp_int[tmp_int[4] + 2]+1};
                    int md[] = {r};
                    // Face down (rubah) but for the fourth card of the deal. At that point the
                    // side served first already holds 2 cards and the other side holds 1.
                    boolean rubah = !((tmp_int[2] == 2) && (tmp_int[3] == 1));

                    ga.drop_card_on_table(md, m, ga.bankir, tmp_int[tmp_int[4]], rubah, true);

                    ip += 10;
                } else if (ip == 30) {

                    // Cards alternate between the slots. Counts go (1,0), (1,1), (2,1), (2,2).
                    // Once slot 1 holds 2 cards the deal stops after exactly four cards.
                    tmp_int[tmp_int[4] + 2]++;
                    if (tmp_int[3] > 1) {
                        ip += 10;
                    } else {
                        tmp_int[4] = tmp_int[4] == 0 ? 1 : 0;
                        ip = 20;
                    }
                } else if (ip == 40) {

                    // The first actor, who is the non-dealer, picks up their dealt card.
                    ga.take_card_on_table(ga.get_person(ga.pers));

                    ip += 10;
                } else {
                    script_mode = SCM_GAME_LOOP;
                    result = -1;
                }

				return result;
            }
        }),
		
		new Script(SCM_GAME_LOOP     ,-1,99,99,99, null, new ScriptManager.intRunnable() {public int run() {

                int result = 0;

                if(ip == 0) {
                    ip += 5;
                } else if (ip == 5) {
                    // True when the user is the one acting: as non-dealer in stage 0 (CPU
                    // dealing), or as dealer in stage 1 (user dealing).
                    tmp_bool[0] = (ga.bankir == Game.POS_CPU) && (ga.stage == 0);
                    tmp_bool[0] = tmp_bool[0] || ((ga.bankir == Game.POS_USER) && (ga.stage == 1));
                    // показывам
                    if (tmp_bool[0]) {
                        UI.card_form.setWait(false);
                        if (!UI.card_form.runing) UI.card_form.Start();
                        UI.showBmp(UI.card_form, false );

                    }

                    ip = 10;
                } else if (ip == 10) {
                    // A result of 1 continues the hand. Any other value ends it: negative values
                    // are wins, and 0 changes no counters.
                    Game.SaveState.flag_pred_result = ga.test_end_game();
                    if (Game.SaveState.flag_pred_result == 1) {

                        // прячем
                        if (tmp_bool[0]) {
                            UI.card_form.setWait(true);
                            UI.show_manage_btns(0);
                        }

                        // When the CPU dealer's turn begins, it first states its own points.
                        if ((ga.stage == 1) && (ga.bankir == Game.POS_CPU)) {
                            ga.SayW(ga.get_person(ga.bankir), str_points(ga.plr_scores[ga.bankir + 2]) + "#p#p");
                        }
                        ip += 10;
                    } else {
                        if (Game.SaveState.flag_pred_result < 0) {
                            // A flag_pred_result of -1 counts into save_mass[3], and -2 counts
                            // into save_mass[2]. At COL_WINS_IN_ROUND wins the round ends and both
                            // counters reset. The level
                            // position then moves +1 after a -1 win and -1 after a -2 win.
                            ++Game.SaveState.save_mass[(Game.SaveState.flag_pred_result+4)];

                            if (Game.SaveState.save_mass[(Game.SaveState.flag_pred_result+4)] >= COL_WINS_IN_ROUND) {
                                tbl.update_head_text();

                                Game.SaveState.save_mass[2] = Game.SaveState.save_mass[3] = 0;
                                Game.SaveState.flag_new_round = true;

                                // Only POS_USER or POS_CPU move the level, so other results leave
                                // n_level at 0 and skip add_level_pos.
                                int n_level = 0;
                                if (Game.SaveState.flag_pred_result == Game.POS_USER) n_level = +1;
                                if (Game.SaveState.flag_pred_result == Game.POS_CPU) n_level = -1;

                                if (n_level != 0) Game.SaveState.add_level_pos(n_level);
                            }
                        }

                        Game.SaveState.put_state();
                        Game.SaveState.save_state();

                        // State is saved before the end-of-hand branches. Both branches pass
                        // through steps 530 and 540 before SCM_END_SUB_GAME.
                        if (Game.SaveState.flag_perebor == false) {
                            ip = 530;
                        } else {
                            ip = 500;
                        }
                    }
                } else if (ip == 20) {
                    Game.SaveState.put_state();

                    // Стратегия игры бота


                    if (tmp_bool[0]) {
                        UI.card_form.enabled = true;
                        UI.card_form.setWait(true);
                    } else {
                        // plr_scores[0] is the CPU's score, since every person lookup uses index
                        // pers+2 and POS_CPU+2 is 0 here.
                        int r = ga.plr_scores[0];
                        // vers_fart[r] is the percent chance to draw at score r. For example,
                        // vers_fart[r] 70 with rnd_z 40 gives -3 (draw), while rnd_z 85 gives -4.
                        int rnd_z = rnd.nextInt(101);
                        if (rnd_z <= ga.vers_fart[r]) {
                            ga.act = -3;
                        } else {
                            ga.act = -4;
                        }

                        // True when the bot chose the less likely option or odds were even.
                        // Standing despite a weight of 50 or more, or drawing with 50 or less,
                        // both add a thinking pause.
                        boolean reduce_rnd = (rnd_z > ga.vers_fart[r]) && (ga.vers_fart[r] >= 50);
                        reduce_rnd = reduce_rnd || ((rnd_z <= ga.vers_fart[r]) && (ga.vers_fart[r] <= 50));

                        // Scores 15 to 19 also get a 1-in-5 pause. The pause argument is 500 to
                        // 3000.
                        if (reduce_rnd || ((r >= 15) && (r < 20) && (rnd.nextInt(5) == 1))) {
                            ga.think(ga.cpu, rnd.nextInt(2501) + 500, false);
                        }
                    }

                    ip += 5;
                } else if (ip == 25) {
                    String s = null;
                    // Stage 0 draws and stands use two random phrases each. A stand in stage 1
                    // instead states the actor's points. A draw in stage 1 says nothing.
                    if (ga.act == -3 && ga.stage == 0) {
                        s = RndStr(game_words[0], game_words[1]);
                    }
                    if (ga.act == -4) {
                        if (ga.stage == 0) {
                            s = RndStr(game_words[2], game_words[3]);
                        } else {
                            s = str_points(ga.plr_scores[ga.pers + 2]) + game_words[4];
                        }
                    }
                    if (s != null) {
                        ga.SayW(ga.get_person(ga.pers), s);
                    }

                    ip += 5;
                } else if (ip == 30) {

                    // -3 draws one card for the actor. In stage 1 its position comes from how many
                    // cards the dealer already has on the table.
                    if (ga.act == -3) {
                        int md[] = {ga.get_random_card_from_colod(ga.pers)};

                        int m[] = {1};
                        if (ga.stage == 1) {
                            m[0] = tbl.calc_on_table_for(ga.bankir);
                        }

                        boolean cpu_side = ga.pers != Game.POS_USER;
                        // Side index 1 is the CPU and 0 the user. Cards drawn by the non-dealer
                        // get rubah true, and the dealer's do not.
                        ga.drop_card_on_table(md, m, ga.bankir, cpu_side ? 1 : 0, ga.pers != ga.bankir, true);

                    }

                    if (ga.act == -4) {

                        // Standing in stage 0 passes the turn to the dealer: stage becomes 1 and
                        // the dealer's card is turned over. The early return to ip 5 recomputes
                        // tmp_bool[0] for the new actor.
                        ga.stage += 1;
                        if (ga.stage < 2) {
                            ga.pers = ga.bankir;

                            ga.upend_card_on_table(ga.get_person(ga.pers));

                            if (ga.bankir == Game.POS_USER) {
                                UI.update_card_form(true);
                            }
                            tmp_int[0] = 2;
                            ip = 5;
                            return 0;
                        }
                    }

                    ip += 10;
                } else if (ip == 40) {
                    // In stage 0 the drawn card goes to the non-dealer's hand. In stage 1 it stays
                    // on the table and only the user dealer's form is refreshed.
                    if (ga.stage == 0) {
                        ga.take_card_on_table(ga.get_person(ga.pers));
                    } else {
                        if (ga.bankir == Game.POS_USER) UI.update_card_form(true);
                    }

                    if (tmp_bool[0]) {
                        UI.card_form.setWait(true);
                    }
                    ip += 10;
                } else if (ip == 50) {
                    // Loops back to test_end_game after each action.
                    ip = 10;
            } else if(ip==500) {
                // Bust path: the actor's mood drops, and the actor is kept in tmp_gp[0] for the
                // remark at step 520.
                ga.addMood(ga.get_person(ga.pers), -1, false);

                tmp_gp[0] = ga.get_person(ga.pers);
                ga.SayW(tmp_gp[0], busted_str);

                ip += 10;
            } else if(ip==510) {
                // вал все карты
                if (ga.stage == 0) {
                    // In stage 0 the busted non-dealer discards everything. In stage 1 the
                    // dealer's cards stay.
                    ga.drop_all_cards(ga.pers);
                }
                ip += 10;
            } else if(ip==520) {

                // The opponent's mood rises before the busted actor states their final points.
                ga.addMood(ga.get_opp_person(ga.pers), 1, false );

                String s = str_points(ga.plr_scores[ga.pers + 2]);
                
                ga.SayW(tmp_gp[0], s + "...#p#p#p");

                ip += 10;
            } else if(ip==530) {
                // Reached from both the bust path and the non-bust path. tmp_int[1] holds the
                // opponent's id.
                tmp_gp[1] = ga.get_opp_person(ga.pers);

                tmp_int[1] = ga.pers == Game.POS_USER ? Game.POS_CPU : Game.POS_USER;

                // When the hand ends on the dealer's turn, the non-dealer's cards are dropped and
                // their points are announced at step 540.
                if (ga.stage > 0) {
                    if (ga.pers == ga.bankir) {
                        ga.drop_all_cards(tmp_int[1]);
                    }
                }

                ip += 10;
            } else if(ip==540) {

                String s = i_have_str[0];
                // i_have_str[1] is used when both scores are equal, and [0] otherwise.
                if (ga.plr_scores[0] == ga.plr_scores[1]) s = i_have_str[1];

                if (ga.stage > 0) {
                    if (ga.pers == ga.bankir) {
                        ga.SayW(tmp_gp[1], s + str_points(ga.plr_scores[tmp_int[1] + 2]));
                    }
                }

                ip += 10;
            } else {
					// Any ip not matched above, such as 550 after step 540, ends the hand.
					script_mode = SCM_END_SUB_GAME;
					result = -1;
            }
				return result;
            }
        }),
		
		new Script(SCM_END_SUB_GAME     ,-1,99,99,99, null, new ScriptManager.intRunnable() {public int run() {
				int result = 0;

                if(ip==0) {
                    // Moods shift only when there was no bust, because the bust path already
                    // adjusted them.
                    if (Game.SaveState.flag_perebor == false) {
                        ga.addMood(ga.get_person(Game.SaveState.flag_pred_result), 1, false );
                        ga.addMood(ga.get_opp_person(Game.SaveState.flag_pred_result), -1, false );
                    }

                    UI.card_form.enabled = false;
                    UI.card_btn[0].visible = false;
                    UI.card_btn[1].visible = false;

                    // Counters above zero mean the round goes on, so the header is refreshed. A
                    // finished round already reset the counters in SCM_GAME_LOOP.
                    if (Game.SaveState.save_mass[2] + Game.SaveState.save_mass[3] > 0) tbl.update_head_text();
                    

                    String str = null;
                    String msg[] = ga.getMassResStr(R.string.end_game_0);
                    if (Game.SaveState.flag_pred_result == Game.POS_USER) str = msg[0];
                    if (Game.SaveState.flag_pred_result == Game.POS_CPU) str = msg[1];
                    // User win uses [0], CPU win [1] and a draw (0) [7]. Any other value leaves
                    // str null.
                    if (Game.SaveState.flag_pred_result == 0) str = msg[7];

                    ga.SayW(ga.cpu, str);

                    ip += 5;
                } else if (ip==5) {
                    // показывам
                    if ((ga.bankir == Game.POS_USER) && (ga.stage == 0)) {
                        UI.update_card_form(true);
                    }

                    if (!UI.card_form.runing) {
                        UI.card_form.setWait(false);
                        UI.card_form.Start();
                        UI.showBmp(UI.card_form, false );
                    }

                    ip++;
                } else if (ip==6) {
                    // прячем
                    UI.card_form.setWait(true);
                    UI.show_manage_btns(1);
                    ip++;
                } else if (ip==7) {
                    // делаем видиму сбу форму
                    UI.card_form.enabled = true;
                    UI.card_form.setWait(true);
                    ip = 10;
                } else if (ip==10) {
                    if (UI.card_form.runing) UI.card_form.hide(false);
                    // All cards on the table are gathered toward the dealer.
                    tbl.all_to(ga.bankir);

                    ip += 10;
                } else if (ip==20) {        // конец игры?
                    if (!Game.SaveState.flag_new_round) {
                        ga.SayW(ga.cpu,ga.getResStr(R.string.continue_));
                    }

                    ip += 10;
                } else {
                    // A finished round goes to SCM_END_GAME. Otherwise the next hand starts in
                    // SCM_START_GAME_2_1 with the same dealer.
                    if (Game.SaveState.flag_new_round == true) {
                        script_mode = SCM_END_GAME;
                        result = -1;
                    } else {
                        script_mode = SCM_START_GAME_2_1;
                        result = -1;
                    }
                }

				return result;
            }
        }),
		
		new Script(SCM_END_GAME     ,-1,99,99,99, null, new ScriptManager.intRunnable() {public int run() {
            int result = 0;
            if(ip == 0) {
                MainActivity.setWaitFor(4, true);

                ip += 4;
            } else if (ip == 4) {

                // The round winner gains 2 mood and the loser loses 2. The third argument is true
                // when the winner is not the dealer.
                ga.addMood(ga.get_person(Game.SaveState.flag_pred_result), 2, Game.SaveState.flag_pred_result != ga.bankir);
                ga.addMood(ga.get_opp_person(Game.SaveState.flag_pred_result), -2, false);

                Game.playSound(rnd.nextInt(2) == 0 ? 16 : 22, 0, 1.0f);

                ip = 10;
            } else if (ip == 10) {
                // A new level skips the walk-off scene and goes to the closing message at step
                // 800.
                if (Game.SaveState.flag_new_level == true) {
                    ip = 800;
                } else {
                    tmp_int[0] = 0;
                    // Save slot 1 picks who walks off and returns: positive means CPU, negative
                    // means user, and zero means the round winner.
                    int n = Game.SaveState.get_save_mass(1);
                    if (n>0) tmp_int[0] = Game.POS_CPU;
                    if (n<0) tmp_int[0] = Game.POS_USER;
                    if (n==0) tmp_int[0] = Game.SaveState.flag_pred_result;

                    // tmp_float[0] is the off-screen x, used for both leaving and returning.
                    // tmp_float[1] is the scene x that the figure walks back to.
                    if (tmp_int[0] == Game.POS_CPU) {
                        tmp_float[0] = MainActivity.width*1.1f;
                        tmp_float[1] = ga.pos_scene_x2;
                    }
                    if (tmp_int[0] == Game.POS_USER) {
                        tmp_float[0] = -1.5f*Game.picman_scal* ga.get_person(tmp_int[0]).width;
                        tmp_float[1] = ga.pos_scene_x1;
                    }

                    String msg[] = ga.getMassResStr(R.string.round_end);
                    String str1 = Game.SaveState.flag_pred_result == Game.POS_USER ? msg[0] : msg[1];
                    String str2;
                    msg = ga.getMassResStr(R.string.end_game_0);
                    if (tmp_int[0] == Game.POS_USER) {
                        str2 = Game.SaveState.flag_pred_result == Game.POS_USER ? msg[2] : msg[3];
                    } else {
                        // With a clothing change, the text comes from cpu_garb_descr for level
                        // slot 0. The column is slot 1, or slot 1 - 1 when the user won.
                        String s = Game.SaveState.flag_change_cloth?ga.cpu_garb_descr[Game.SaveState.get_save_mass(0)][Game.SaveState.get_save_mass(1)+(Game.SaveState.flag_pred_result == Game.POS_USER ?-1:0)]:msg[4];
                        str2 = Game.SaveState.flag_pred_result == Game.POS_USER ? msg[5] + s : msg[6] + s;
                    }
					
                    // The round-result line and the follow-up line are joined with "#c" into one
                    // speech.
                    ga.SayW(ga.cpu,str1+"#c"+str2);

                    ip += 2;
                }
            } else if (ip == 12) {

                // The figure walks off at step 12. Step 20 regenerates things and reloads persons
                // while it is away.
                ga.walk_to( ga.get_person(tmp_int[0]), tmp_float[0], ga.pos_scene_y, false );


                ip = 20;
            } else if (ip == 20) {

                Game.Generat_Things.generate_card_thing(Game.POS_USER,0);
                Game.Generat_Things.generate_card_thing(Game.POS_CPU, 0 );

                Game.SaveState.relod_persons();

                ga.sleep(500);

                MainActivity.bmd.showFullScreen();

                ip += 10;
            } else if (ip == 30) {
                tbl.update_head_text();

                Game.GamePerson tmp_pers = ga.get_person(tmp_int[0]);
                tmp_pers.set_position(tmp_float[0], ga.pos_scene_y);
		
                // A returning CPU has a 1-in-3 chance of a mood boost between 1 and 4.
                if((tmp_int[0]==Game.POS_CPU) && (rnd.nextInt(3)==1)) ga.addMood(tmp_pers, rnd.nextInt(4)+1, false );
	
                ga.walk_to(tmp_pers, tmp_float[1], ga.pos_scene_y, false );
					

                ip += 10;
            } else if (ip == 40) {

                // If no clothing changed, the returning person remarks on it.
                if(!Game.SaveState.flag_change_cloth) {
                    ga.SayW(ga.get_person(tmp_int[0]), ga.getResStr(R.string.no_undress) );
                }

                ip += 10;
            } else if (ip == 800) {
            	// Default closing line is [4]. A user win builds [0] plus [1] or [2] (by save slot
            	// 9) when flag_change_mode is set, or [0] plus [3] otherwise.
            	String msg[] = ga.getMassResStr(R.string.no_undress_dop);
                String s = msg[4];
                if (Game.SaveState.flag_pred_result == Game.POS_USER) {
                    s = "";
                    s += msg[0];

                    if (Game.SaveState.flag_change_mode) {
                        if (Game.SaveState.get_save_mass(9) == 1) {
                            s += msg[1];
                        } else {
                            s += msg[2];
                        }
                    } else {
                        s += msg[3];
                    }
                }

                ga.SayW(ga.cpu, s);

                ip += 10;
            } else if (ip == 810) {
                // Step 810 ends the game. Step 50 after the walk-back falls to the else branch and
                // starts a new round.
                script_mode = SCM_STOP_GAME;
                result = -1;
            } else {
                script_mode = SCM_START_GAME_2_0;
                result = -1;
            }

				return result;
            }
        }),
		
		new Script(SCM_STOP_GAME     ,-1,99,99,99, null, new ScriptManager.intRunnable() {public int run() {
				int result;
                    MainActivity.bmd.hideBanner();
                    MainActivity.bmd.showFullScreen();
                    UI.reset();

                    // script_mode is left unchanged here. The next mode is handed over through
                    // reset_all_tasks instead.
                    MainActivity.reset_all_tasks = SCM_LEVEL_SELECT;
                    result = -1;

				return result;
            }
        }),
		new Script(SCM_STOP_LEVEL_SELECT     ,-1,99,99,99, null, new ScriptManager.intRunnable() {public int run() {
				int result = -1;
				UI.reset();

				// Same hand-over as SCM_STOP_GAME, but it returns to the main menu.
				MainActivity.reset_all_tasks = SCM_MAIN_MENU;

				return result;
            }
        })
	};
	
	/**
	 * Sizes the candidate arrays so every script can be a candidate at once.
	 */
	private static final int col_scs = scs.length;
	
	
	/**
	 * Wins needed to end a round. It is also spoken in the dealer's announcement.
	 */
	public static final int COL_WINS_IN_ROUND = 2;
	/**
	 * Candidate weights and their scs indexes, kept aligned. Only the first col_rr entries are
	 * valid.
	 */
	public static final int rr_rnd[] = new int[col_scs];
	public static final int rr_ndx[] = new int[col_scs];
	public static Script tek_script;
	
    /**
     * Picks the count word by the number's ending. 10 to 20 use [1]. Otherwise the last digit
     * decides: 1 gives [2], 2 to 4 give [0], and 0 or 5 to 9 give [1]. For example, 21 gives [2],
     * 23 gives [0], 15 gives [1] and 7 gives [1].
     */
    static public String str_points(int num) {
        String points_str;
        if ((num > 9) && (num < 21))
            points_str = points_strs[1];
        else {
            // A negative num gives a negative remainder and lands in the default case.
            int n_1 = num % 10;
            switch(n_1) 
			{
                case 0:
                case 5:
                case 6:
                case 7:
                case 8:
                case 9:
                    points_str = points_strs[1];
                	break;
                case 2:
                case 3:
                case 4:
                    points_str = points_strs[0];
                	break;
                default:
                    points_str = points_strs[2];
					break;
			}
        }
        return String.valueOf(num) + " " + points_str;
    }

	
	/**
	 * Builds the candidate list, then draws from it until a check passes. With the current scs,
	 * each vid except SCM_INIT appears exactly once with a null check, so that entry is returned
	 * on the first pass.
	 */
	static public Script getRandomScript(int vid, int cpu, int round) {
		col_rr = 0;
		for(int i=0; i<col_scs; i++) {
			// Rounds outside 1 to 3 give every entry weight 1.
			int r = (round>0&&round<4)?scs[i].rnd[round-1]:1;
			
			if (  (scs[i].vid == vid) && 
				  (r > 0) && 
				  ((scs[i].cpu == -1) || (scs[i].cpu == cpu)) ) {
				rr_ndx[col_rr] = i;
				rr_rnd[col_rr] = r;
				++col_rr;
			}
		}

        // PicMan.rnd2 gets the weights and count and returns a position in the candidate list,
        // which rr_ndx turns into an scs index.
        while(true) {    
            final int j = PicMan.rnd2(rr_rnd,col_rr);
            int j2 = rr_ndx[j];

            boolean ret = true;
            if (scs[j2].check != null) {
                ret = scs[j2].check.run();
            }

            if (ret) {
                return scs[j2];
            } else {
			  // drop the rejected candidate from the list
			  for(int i=j; i<col_rr-1; i++) {
			      rr_ndx[i] = rr_ndx[i+1];
			      rr_rnd[i] = rr_rnd[i+1];
			  }
			  --col_rr;
            }
	    }
	}

}
