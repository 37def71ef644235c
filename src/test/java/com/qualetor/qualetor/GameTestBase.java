package com.qualetor.qualetor;

import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the game as the user does, on the runner's 800x480 landscape screen, and plays it with
 * taps, the back key and time.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class GameTestBase
{
    protected ActivityController<MainActivity> controller;

    protected MainActivity start()
    {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        return controller.get();
    }

    protected MainActivity restart()
    {
        controller.pause().stop().destroy();
        return start();
    }

    protected static void idle(long ms)
    {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    // runs the game until the condition holds, failing after max_ms of game time
    protected static void until(String what, BooleanSupplier cond, long max_ms)
    {
        for(long t = 0; !cond.getAsBoolean(); t += 20)
        {
            assertTrue("timed out waiting for " + what, t < max_ms);
            idle(20);
        }
    }

    protected void tap(float x, float y)
    {
        long t = SystemClock.uptimeMillis();
        controller.get().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        controller.get().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
    }

    protected void tap(UIForm form, UIForm.UIView v)
    {
        tap(form.x + v.x1 + v.width / 2f, UI.bmp_y + form.y + v.y1 + v.height / 2f);
    }

    // the menu's buttons: 0 play, 1 sound, 2 game background, 3 table background
    protected void tapMenuButton(int i)
    {
        int w1 = (int)(MainActivity.width * 0.22f), d1 = (MainActivity.width - w1 * 4) / 5;
        int top = (int)(MainActivity.height * 0.5f) + (int)(MainActivity.height * 0.07f) + d1;
        tap(d1 + i * (d1 + w1) + w1 / 2f, UI.bmp_y + top + 20);
    }

    protected void back()
    {
        controller.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        controller.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    protected static boolean formShown(UIForm form)
    {
        return form.runing && UI.bmp_state == 2;
    }

    protected void toLevelForm()
    {
        until("the main menu", () -> ScriptManager.script_mode == ScriptManager.SCM_MAIN_MENU && formShown(UI.menu_form), 5000);
        tapMenuButton(0);
        until("the level form", () -> formShown(UI.level_form), 5000);
    }

    // the card form waiting for a tap on the first button, at that step of that script
    protected static boolean waitsForButton(int mode, int ip)
    {
        return ScriptManager.script_mode == mode && ScriptManager.ip == ip && UI.card_form.wait
                && UI.card_form.enabled && UI.card_btn[0].visible && UI.bmp_state == 2;
    }

    // the user's turn: Hit and Stand shown
    protected static boolean userTurn()
    {
        return waitsForButton(ScriptManager.SCM_GAME_LOOP, 25) && UI.card_btn[1].visible;
    }

    // from the start into the first hand; the opponent deals it
    protected void toFirstHand()
    {
        Game.GameAPI.bankir = Game.POS_USER;
        toLevelForm();
        tap(UI.level_form, UI.level_btn);
    }

    // from the start to the user's first turn
    protected void toUserTurn()
    {
        toFirstHand();
        until("the user's turn", GameTestBase::userTurn, 60000);
    }
}
