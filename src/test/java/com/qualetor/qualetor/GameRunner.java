package com.qualetor.qualetor;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStreamReader;

/**
 * Starts the game on an 800x480 landscape screen and plays it by the commands on standard input,
 * one a line: wait MS (as long in real time), tap X Y, back, shot FILE, restart, quit. The system
 * property "qualifiers" adds Robolectric qualifiers, such as a language ("ru").
 */
public class GameRunner extends GameTestBase
{
    public static void main(String[] args)
    {
        Result r = JUnitCore.runClasses(GameRunner.class);
        if(!r.wasSuccessful()) System.out.println(r.getFailures());
        System.exit(r.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void play() throws Exception
    {
        String q = System.getProperty("qualifiers");
        if(q != null && !q.isEmpty()) RuntimeEnvironment.setQualifiers("+" + q);
        start();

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
                    idle(step);
                    t += step;
                    long ahead = t - (System.currentTimeMillis() - start);
                    if(ahead > 0) Thread.sleep(ahead);
                }
            }
            else if(c[0].equals("tap"))
                tap(Float.parseFloat(c[1]), Float.parseFloat(c[2]));
            else if(c[0].equals("back"))
                back();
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
                restart();
            else
            {
                System.out.println("unknown command: " + line);
                continue;
            }
            System.out.println(line + (controller.get().isFinishing() ? " (the activity has ended)" : ""));
        }
    }
}
