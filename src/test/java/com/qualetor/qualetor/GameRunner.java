package com.qualetor.qualetor;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the game on an 800x480 landscape screen and plays it by the commands on standard input,
 * one a line: wait MS (as long in real time), tap X Y, back, shot FILE, restart, quit. The system
 * property "qualifiers" adds Robolectric qualifiers, such as a language ("ru").
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GameRunner
{
    public static void main(String[] args)
    {
        Result r = JUnitCore.runClasses(GameRunner.class);
        if(!r.wasSuccessful()) System.out.println(r.getFailures());
        System.exit(r.wasSuccessful() ? 0 : 1);
    }

    private ActivityController<MainActivity> controller;

    @Test
    public void play() throws Exception
    {
        String q = System.getProperty("qualifiers");
        if(q != null && !q.isEmpty()) RuntimeEnvironment.setQualifiers("+" + q);
        controller = Robolectric.buildActivity(MainActivity.class).setup();

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while((line = in.readLine()) != null)
        {
            String[] c = line.trim().split("\\s+");
            if(c[0].isEmpty() || c[0].startsWith("#")) continue;
            MainActivity a = controller.get();
            if(c[0].equals("quit")) break;
            else if(c[0].equals("wait"))
            {
                // game time keeps pace with the real clock, as on a device: the opponent's idle
                // line counts real seconds (System.currentTimeMillis)
                long ms = Long.parseLong(c[1]), start = System.currentTimeMillis();
                for(long t = 0; t < ms; )
                {
                    long step = Math.min(10, ms - t);
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step));
                    t += step;
                    long ahead = t - (System.currentTimeMillis() - start);
                    if(ahead > 0) Thread.sleep(ahead);
                }
            }
            else if(c[0].equals("tap"))
            {
                long t = SystemClock.uptimeMillis();
                float x = Float.parseFloat(c[1]), y = Float.parseFloat(c[2]);
                a.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
                a.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
            }
            else if(c[0].equals("back"))
            {
                a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
            }
            else if(c[0].equals("shot"))
            {
                View v = a.getWindow().getDecorView();
                Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
                v.draw(new Canvas(b));
                try(FileOutputStream out = new FileOutputStream(c[1]))
                {
                    b.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
            }
            else if(c[0].equals("restart"))
            {
                controller.pause().stop().destroy();
                controller = Robolectric.buildActivity(MainActivity.class).setup();
            }
            else
            {
                System.out.println("unknown command: " + line);
                continue;
            }
            System.out.println(line + (controller.get().isFinishing() ? " (the activity has ended)" : ""));
        }
    }
}
