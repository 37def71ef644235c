/*
 * Checks the scoring, the end-of-hand ruling, level steps, saving and loading, table cleanup,
 * script choice, card panel order, task control, pile ownership and image packs by calling the
 * game's static code directly. Before each test the activity is started and brought to the main
 * menu so that this state exists. Tests change the shared static state in place, and the one that
 * flips the game type sets it back.
 */
package com.qualetor.qualetor;

import android.graphics.Bitmap;

import org.junit.Before;
import org.junit.Test;

import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The rules and the machinery that the jobs rest on, through the game's own code.
 */
public class RulesTest extends GameTestBase
{
    /**
     * This is the same array as Game.GameAPI.plr_scores, not a copy, so writing it changes the
     * game's scores. Index 0 is the opponent's and index 1 the user's.
     */
    private int[] scores;

    @Before
    public void startTheGame()
    {
        start();
        until("the main menu", () -> formShown(UI.menu_form), 5000);
        scores = Game.GameAPI.plr_scores;
    }

    private void clearScores(int game_type)
    {
        // Type 0 uses card_scores_er and any other type uses card_scores_ru. The scores and the
        // ace counts are zeroed so each trace starts from nothing.
        Game.GameAPI.game_type = game_type;
        Game.card_scores = game_type == 0 ? Game.card_scores_er : Game.card_scores_ru;
        Arrays.fill(scores, 0);
        Arrays.fill(Game.GameAPI.col_tuzov, 0);
    }

    @Test
    public void anAceCountsOneWhenElevenWouldBust()
    {
        clearScores(0);
        Game.GameTable.add_score(12, Game.POS_USER);
        Game.GameTable.add_score(7, Game.POS_USER);
        // The first two cards total 20. Adding the third makes 15, so an ace counted as eleven
        // falls back to one rather than bust.
        assertEquals(20, scores[1]);
        Game.GameTable.add_score(3, Game.POS_USER);
        assertEquals(15, scores[1]);
        Game.GameTable.add_score(21, Game.POS_USER);
        // Only the user's slot moves; the opponent's stays 0.
        assertEquals(25, scores[1]);
        assertEquals(0, scores[0]);

        // twenty-one: two aces make 21; in blackjack they make 12
        clearScores(1);
        Game.GameTable.add_score(12, Game.POS_CPU);
        Game.GameTable.add_score(25, Game.POS_CPU);
        assertEquals(21, scores[0]);
        clearScores(0);
        Game.GameTable.add_score(12, Game.POS_CPU);
        Game.GameTable.add_score(25, Game.POS_CPU);
        assertEquals(12, scores[0]);
    }

    private int result(int cpu, int user, int act, int stage)
    {
        scores[0] = cpu;
        scores[1] = user;
        Game.GameAPI.act = act;
        Game.GameAPI.stage = stage;
        // The result is compared with POS_USER, POS_CPU, 0 and 1 in the test below.
        return Game.GameAPI.test_end_game();
    }

    @Test
    public void aHandEndsOnABustOrTheFinalComparison()
    {
        // A score over 21 for either side ends the hand for the other side at once, and a bust
        // sets flag_perebor. With no bust at act -3, or at act -4 stage 1, the result is 1. At act
        // -4 stage 2 the scores are compared: the higher wins and a tie gives 0.
        assertEquals(Game.POS_USER, result(22, 18, -3, 0));
        assertTrue(Game.SaveState.flag_perebor);
        assertEquals(Game.POS_CPU, result(18, 23, -3, 1));
        assertEquals(1, result(20, 18, -3, 1));
        assertFalse(Game.SaveState.flag_perebor);
        assertEquals(1, result(20, 18, -4, 1));
        assertEquals(Game.POS_CPU, result(20, 18, -4, 2));
        assertEquals(Game.POS_USER, result(17, 18, -4, 2));
        assertEquals(0, result(19, 19, -4, 2));
    }

    private static void levelPos(int level, int pos, int add)
    {
        // save_mass[0] holds the level and save_mass[1] the position within it.
        Game.SaveState.save_mass[0] = level;
        Game.SaveState.save_mass[1] = pos;
        Game.SaveState.add_level_pos(add);
    }

    @Test
    public void roundsStepTheOutfitsAndTheLevels()
    {
        // save_mass[9] is set to 0 so the level rules for that game type apply. It is set back to
        // 0 at the end because the last step flips it.
        Game.SaveState.save_mass[9] = 0;
        levelPos(0, 0, 1);
        assertArrayEquals(new int[]{0, 1}, Arrays.copyOf(Game.SaveState.save_mass, 2));
        assertTrue(Game.SaveState.flag_change_cloth);
        assertFalse(Game.SaveState.flag_new_level);

        // From position 2, a step up wraps to position 0 of the next level and raises
        // flag_new_level. From level 1, position -2, a step down goes to level 0, position 0.
        levelPos(0, 2, 1);
        assertArrayEquals(new int[]{1, 0}, Arrays.copyOf(Game.SaveState.save_mass, 2));
        assertTrue(Game.SaveState.flag_new_level);

        levelPos(1, -2, -1);
        assertArrayEquals(new int[]{0, 0}, Arrays.copyOf(Game.SaveState.save_mass, 2));
        assertTrue(Game.SaveState.flag_new_level);

        // no level below 0: the user's last outfit stays
        levelPos(0, -2, -1);
        assertArrayEquals(new int[]{0, -2}, Arrays.copyOf(Game.SaveState.save_mass, 2));
        assertFalse(Game.SaveState.flag_change_cloth);

        // past the last level the game type switches
        levelPos(2, 4, 1);
        assertArrayEquals(new int[]{0, 0}, Arrays.copyOf(Game.SaveState.save_mass, 2));
        assertTrue(Game.SaveState.flag_change_mode);
        assertEquals(1, Game.SaveState.save_mass[9]);
        Game.SaveState.save_mass[9] = 0;
    }

    @Test
    public void theSavedStateKeepsHandsAndFaceDownCards()
    {
        Game.SaveState.relod_persons();
        Game.GameTable.new_sub_game();
        Game.GameAPI.bankir = Game.POS_CPU;
        Game.GameTable.add_card(new int[]{5, 6}, new int[]{0, 1}, Game.POS_CPU, 1, true, false);
        Game.GameTable.add_card(new int[]{7}, new int[]{0}, Game.POS_CPU, 0, false, false);
        Game.card_place[8] = Game.POS_USER;
        Game.card_place[9] = Game.POS_CPU;
        Game.SaveState.put_state();
        // A clone is kept so that the second save, after reloading, can be checked against the
        // first save.
        int[] saved = Game.SaveState.save_mass.clone();
        assertEquals(-(12 + 1000), saved[10 + 5]);
        assertEquals(1000, saved[10 + 7]);

        // The cards' places and the table are wiped so that get_state alone rebuilds them.
        Arrays.fill(Game.card_place, 24);
        Game.GameTable.reset();
        Game.SaveState.get_state();
        assertEquals(13, Game.card_place[6]);
        assertEquals(Game.POS_USER, Game.card_place[8]);
        assertEquals(3, Game.GameTable.col_on_table);
        assertEquals(1, Game.GameTable.calc_on_table_for(Game.POS_USER));
        assertEquals(8, UI.user_cards[0]);
        assertEquals(1, UI.col_user_cards);
        assertEquals(Game.card_scores[7] + Game.card_scores[8], scores[1]);
        Game.SaveState.put_state();
        // Saving the reloaded state gives back exactly the first save.
        assertArrayEquals(saved, Game.SaveState.save_mass);
    }

    @Test
    public void cleaningTheTableKeepsItsEntriesTogether()
    {
        Game.GameTable.new_sub_game();
        Game.GameTable.add_card(new int[]{1, 2, 3}, new int[]{0, 1, 2}, Game.POS_CPU, 1, false, false);
        Game.GameTable.add_card(new int[]{4}, new int[]{0}, Game.POS_USER, 0, false, false);
        Game.card_place[2] = Game.POS_CPU;
        Game.card_place[3] = 30;
        // After card_place entries 2 and 3 are changed, clean leaves two entries: cards 1 and 4,
        // each still paired with its owner at the same index.
        Game.GameTable.clean();
        assertEquals(2, Game.GameTable.col_on_table);
        assertArrayEquals(new int[]{1, 4}, Arrays.copyOf(Game.GameTable.on_table, 2));
        assertArrayEquals(new int[]{Game.POS_CPU, Game.POS_USER}, Arrays.copyOf(Game.GameTable.on_table_owner, 2));
    }

    @Test
    public void eachModeRunsItsScriptAndPointsAreCounted()
    {
        for(int mode = ScriptManager.SCM_LEVEL_SELECT; mode <= ScriptManager.SCM_STOP_LEVEL_SELECT; mode++)
        {
            // For every mode from SCM_LEVEL_SELECT to SCM_STOP_LEVEL_SELECT, both argument sets
            // return a script whose vid is that mode.
            assertEquals(mode, ScriptManager.getRandomScript(mode, 0, 0).vid);
            assertEquals(mode, ScriptManager.getRandomScript(mode, 1, 2).vid);
        }
        assertEquals("21 points", ScriptManager.str_points(21));
        assertEquals("12 points", ScriptManager.str_points(12));
    }

    @Test
    public void theCardPanelKeepsTheOrderOfShownCards()
    {
        Game.GameAPI.bankir = Game.POS_CPU;
        Arrays.fill(Game.card_place, 24);
        Game.card_place[30] = Game.POS_USER;
        Game.card_place[3] = Game.POS_USER;
        UI.update_card_form(false);
        // A first fill lists cards by index, so 3 comes before 30.
        assertArrayEquals(new int[]{3, 30}, Arrays.copyOf(UI.user_cards, 2));

        // a new card goes last whatever its index
        Game.card_place[10] = Game.POS_USER;
        UI.update_card_form(false);
        assertArrayEquals(new int[]{3, 30, 10}, Arrays.copyOf(UI.user_cards, 3));
        int[] x = new int[3];
        // Card buttons start at index 3. Each shown card has a button with a form, whose tag is
        // the card, and the x positions must rise in the listed order 3, 30, 10.
        for(int i = 3; i < UI.card_btn.length; i++) if(UI.card_btn[i].form != null)
        {
            int k = Arrays.asList(3, 30, 10).indexOf(UI.card_btn[i].tag);
            x[k] = UI.card_btn[i].x1;
        }
        assertTrue(x[0] < x[1] && x[1] < x[2]);
    }

    @Test
    public void aWaitingTaskHoldsTheScriptAndAResetAbortsIt()
    {
        final int[] ticks = {0};
        MainActivity.Task t = new MainActivity.Task(() -> ticks[0]++);
        t.setWait(true);
        t.Start(100);
        tapMenuButton(0);
        idle(3000);
        assertEquals(ScriptManager.SCM_MAIN_MENU, ScriptManager.script_mode);
        // Ticking every 100 ms for 3000 ms gives about 30 ticks; the range allows one tick of
        // slack either way. Because the task is waiting, the tap on Play leaves the script in the
        // menu mode.
        assertTrue(ticks[0] >= 29 && ticks[0] <= 31);

        t.Stop(false);
        until("the level form", () -> formShown(UI.level_form), 5000);

        t.Start();
        // Setting reset_all_tasks stops this task and the level form within one 20 ms step and is
        // then set back to -1. After that the menu returns.
        MainActivity.reset_all_tasks = ScriptManager.SCM_MAIN_MENU;
        idle(20);
        assertFalse(t.runing);
        assertFalse(UI.level_form.runing);
        assertEquals(-1, MainActivity.reset_all_tasks);
        until("the main menu", () -> formShown(UI.menu_form), 5000);
    }

    @Test
    public void aPileLeftInAHandByAnAbortedTakeGoesToTheNextTaker()
    {
        Game.SaveState.relod_persons();
        PicMan.ObjThing pile = Game.Generat_Things.thing_cards[2];
        // The same pile is given to the user's picman and then to the opponent's, and its owner
        // ends as the last taker.
        Game.GameAPI.man.picman.SetThing(0, pile);
        Game.GameAPI.cpu.picman.SetThing(0, pile);
        assertEquals(Game.GameAPI.cpu.picman, pile.owner);
    }

    @Test
    public void aPackGivesNullForAnAbsentImage()
    {
        // The first name loads a 200 pixel wide image. The null name and the name absent from the
        // pack both give null without stopping the rest.
        Bitmap[] b = new PackIMG(MainActivity.assets, "cards.bin", false).getImages(new String[]{"51.png", null, "52.png"}, false);
        assertEquals(200, b[0].getWidth());
        assertNull(b[1]);
        assertNull(b[2]);
    }
}
