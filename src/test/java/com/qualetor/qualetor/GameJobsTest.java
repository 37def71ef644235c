/*
 * Plays whole jobs end to end: it starts MainActivity under Robolectric, drives it with taps, the
 * back key and game time through GameTestBase, and checks the static game, script and UI state
 * after each step. Each test starts from the activity launch; some stop and restart it to show
 * what survives through the saved state.
 */
package com.qualetor.qualetor;

import android.graphics.Color;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The jobs of the game, played through the activity as a user plays them.
 */
public class GameJobsTest extends GameTestBase
{
    @Test
    public void startShowsTheMenuAndASettingSurvivesARestart()
    {
        start();
        until("the main menu", () -> formShown(UI.menu_form), 5000);
        assertEquals(ScriptManager.SCM_MAIN_MENU, ScriptManager.script_mode);
        // Setting 0 starts at 1, and menu button 1 toggles it.
        assertEquals(1, Game.SaveState.game_settings[0]);

        tapMenuButton(1);
        idle(200);
        assertEquals(0, Game.SaveState.game_settings[0]);

        // what the restart shows comes from the saved settings, not from what memory kept
        Game.SaveState.game_settings[0] = 1;
        restart();
        until("the main menu", () -> formShown(UI.menu_form), 5000);
        // After the restart the value is 0, the one saved by the toggle, which replaces the 1 put
        // into memory just before.
        assertEquals(0, Game.SaveState.game_settings[0]);
        tapMenuButton(1);
        idle(200);
        assertEquals(1, Game.SaveState.game_settings[0]);
    }

    @Test
    public void aHandIsDealtPlayedAndGathered()
    {
        start();
        toFirstHand();

        // a tap on Hit while it slides in is ignored
        until("Hit sliding in", () -> ScriptManager.script_mode == ScriptManager.SCM_GAME_LOOP && ScriptManager.ip == 20
                && UI.card_btn[0].visible && UI.card_btn[0].x1 + UI.card_btn[0].width / 2 > 0, 60000);
        // The tap lands while script step 20 is still sliding Hit in, which is when the centre of
        // the button is already on screen.
        tap(UI.card_form, UI.card_btn[0]);
        until("the user's turn", GameTestBase::userTurn, 2000);
        // toFirstHand sets bankir to POS_USER before the hand, but after the deal it holds
        // POS_CPU.
        assertEquals(Game.POS_CPU, Game.GameAPI.bankir);
        assertEquals(2, Game.GameAPI.calc_col_cards_for(Game.POS_USER));
        assertEquals(2, UI.col_user_cards);
        assertEquals(2, Game.GameTable.calc_on_table_for(Game.POS_CPU));
        // plr_scores[1] is the user's score. With two cards it is checked to lie between 4 and 21.
        int score = Game.GameAPI.plr_scores[1];
        assertTrue(score >= 4 && score <= 21);

        // a tap beside the buttons does nothing
        tap(MainActivity.width - 5, UI.bmp_y + UI.card_btn[0].y1 + 5);
        idle(500);
        assertTrue(userTurn());

        // a tap on a card only clicks
        Game.last_stream_id = 0;
        tap(UI.card_form, UI.card_btn[3]);
        idle(500);
        assertEquals(1, Game.last_stream_id);
        assertTrue(userTurn());

        tap(UI.card_form, UI.card_btn[0]);
        // A third card either leaves the user to play on or ends the hand straight away, so either
        // state ends the wait.
        until("the third card", () -> userTurn() || ScriptManager.script_mode == ScriptManager.SCM_END_SUB_GAME, 30000);
        assertEquals(3, Game.GameAPI.calc_col_cards_for(Game.POS_USER) + Game.GameTable.calc_on_table_for(Game.POS_USER));

        // Stand is tapped only if the hand is still open.
        if(userTurn()) tap(UI.card_form, UI.card_btn[1]);
        until("the Next button", () -> waitsForButton(ScriptManager.SCM_END_SUB_GAME, 10), 60000);
        assertFalse(UI.card_btn[1].visible);
        int result = Game.SaveState.flag_pred_result;
        assertTrue(result == Game.POS_USER || result == Game.POS_CPU || result == 0);
        // On the first hand these counters are 0 or 1. save_mass[3] follows a user win and
        // save_mass[2] follows an opponent win, and a draw raises neither.
        assertEquals(result == Game.POS_USER ? 1 : 0, Game.SaveState.save_mass[3]);
        assertEquals(result == Game.POS_CPU ? 1 : 0, Game.SaveState.save_mass[2]);

        // The first button, now Next, gathers the cards before the next hand.
        tap(UI.card_form, UI.card_btn[0]);
        until("the cards gathered", () -> ScriptManager.script_mode != ScriptManager.SCM_END_SUB_GAME, 30000);
        assertEquals(0, Game.GameTable.col_on_table);
        assertEquals(0, Game.GameAPI.calc_col_cards_for(Game.POS_USER));
        assertTrue(Game.GameAPI.calc_col_cards_for(Game.POS_CPU) >= 5);
        until("the next hand", GameTestBase::userTurn, 60000);
    }

    @Test
    public void theBackKeyStepsBackToTheMenuAndCloses()
    {
        MainActivity a = start();
        toUserTurn();
        Game.GameAPI.Say(Game.GameAPI.cpu, "A cloud");
        // Back during play removes the opponent's speech cloud and leaves no task of kind 4
        // running. Each further press steps back one screen, and the last press finishes the
        // activity.
        back();
        assertEquals(null, Game.GameAPI.cpu.cloud);
        assertEquals(null, MainActivity.getFirstTasks(4));
        until("the level form", () -> ScriptManager.script_mode == ScriptManager.SCM_LEVEL_SELECT && formShown(UI.level_form), 20000);
        back();
        until("the main menu", () -> ScriptManager.script_mode == ScriptManager.SCM_MAIN_MENU && formShown(UI.menu_form), 20000);
        assertFalse(a.isFinishing());
        back();
        assertTrue(a.isFinishing());
    }

    @Test
    public void aGameLeftMidHandIsResumedAfterARestart()
    {
        start();
        toUserTurn();
        int[] hand = Game.GameAPI.get_noms_cards_for(Game.POS_USER);
        int[] table = Game.GameAPI.get_noms_cards_for(Game.POS_CPU);
        int score = Game.GameAPI.plr_scores[1];

        // what the new activity shows comes from the saved state, not from what memory kept
        controller.pause().stop().destroy();
        // Both arrays are wiped so that only loading the saved state can bring back the hand, the
        // table and the score.
        java.util.Arrays.fill(Game.SaveState.save_mass, 0);
        java.util.Arrays.fill(Game.card_place, 24);
        start();
        toLevelForm();
        tap(UI.level_form, UI.level_btn);
        until("the user's turn", GameTestBase::userTurn, 20000);
        assertArrayEquals(hand, Game.GameAPI.get_noms_cards_for(Game.POS_USER));
        assertArrayEquals(table, Game.GameAPI.get_noms_cards_for(Game.POS_CPU));
        assertEquals(score, Game.GameAPI.plr_scores[1]);
        assertEquals(2, UI.col_user_cards);
    }

    @Test
    public void theFirstStartPicksTheGameByLanguage()
    {
        // The language qualifier decides save_mass[9] on a first start: 1 for "ru" and 0 for "en".
        // Clearing the settings makes the second launch a first start again.
        RuntimeEnvironment.setQualifiers("+ru");
        start();
        assertEquals(1, Game.SaveState.get_save_mass(9));
        controller.pause().stop().destroy();
        MainActivity.settings.edit().clear().commit();

        RuntimeEnvironment.setQualifiers("+en");
        start();
        assertEquals(0, Game.SaveState.get_save_mass(9));
    }
}
