package com.qualetor.qualetor;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.AssetManager;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import java.util.ArrayList;

public class MainActivity extends Activity
{
    public static int width, height;
    public static AssetManager assets;
    public static SharedPreferences settings;
    public static Bomda bmd;

    // A script mode to reset to on the next tick: every task is aborted first. -1 when idle.
    public static int reset_all_tasks = -1;

    // the running tasks, in the order they were started
    private static final ArrayList<Task> tasks = new ArrayList<Task>();

    private static final int TICK = 10;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private View view;

    /**
     * A unit of work run by the loop: its runnable ticks every delay ms while it is running.
     * While a running task has wait set, the script holds.
     */
    public static class Task
    {
        public Runnable run;
        public boolean wait, runing;
        // ticks run since Start
        public int ip;
        // 2 the idle-action task, 3 an animation, 4 a speech cloud, 5 a form; others 0
        public int vid, prioritet, user;
        public Game.GamePerson obj;

        private int delay = TICK;
        private long next_time;

        public Task()
        {
        }

        public Task(Runnable _r)
        {
            run = _r;
        }

        public void Start(int _delay)
        {
            delay = _delay;
            Start();
        }

        // The first tick comes on the next loop, then one every delay ms.
        public void Start()
        {
            runing = true;
            ip = 0;
            next_time = 0;
            if(!tasks.contains(this)) tasks.add(this);
        }

        // -1 keeps the task running but ticks it no more until a later TaskDelay.
        public void TaskDelay(int d)
        {
            delay = d;
            next_time = SystemClock.uptimeMillis() + d;
        }

        // avar true is an abort (reset, back key)
        public void Stop(boolean avar)
        {
            runing = false;
            tasks.remove(this);
        }

        public void setWait(boolean w)
        {
            wait = w;
        }

        private void tick(long now)
        {
            if(delay < 0 || now < next_time) return;
            next_time = now + delay;
            if(run != null) run.run();
            ip++;
        }
    }

    public static Task[] getTasks(Game.GamePerson obj, int vid)
    {
        ArrayList<Task> res = new ArrayList<Task>();
        for(Task t : tasks) if(t.vid == vid && t.obj == obj) res.add(t);
        if(res.isEmpty()) return null;
        res.add(null);
        return res.toArray(new Task[0]);
    }

    public static Task getFirstTasks(int vid)
    {
        for(Task t : tasks) if(t.vid == vid) return t;
        return null;
    }

    public static void setWaitFor(int vid, boolean w)
    {
        for(Task t : tasks) if(t.vid == vid) t.setWait(w);
    }

    private static void abort_all_tasks()
    {
        for(Task t : new ArrayList<Task>(tasks)) t.Stop(true);
    }

    // the back key's way out of a script
    public static void avar_next_scm()
    {
        abort_all_tasks();
        Game.nextScriptIteration();
    }

    private final Runnable loop = new Runnable()
    {
        @Override
        public void run()
        {
            if(reset_all_tasks >= 0)
            {
                abort_all_tasks();
                ScriptManager.script_mode = reset_all_tasks;
                Game.scr_res = -1;
                reset_all_tasks = -1;
            }

            long now = SystemClock.uptimeMillis();
            for(Task t : new ArrayList<Task>(tasks)) if(t.runing) t.tick(now);

            boolean hold = false;
            for(Task t : tasks) if(t.wait) hold = true;
            if(!hold) Game.nextScriptIteration();

            view.invalidate();
            handler.postDelayed(this, TICK);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        DisplayMetrics dm = getResources().getDisplayMetrics();
        width = Math.max(dm.widthPixels, dm.heightPixels);
        height = Math.min(dm.widthPixels, dm.heightPixels);
        assets = getAssets();
        settings = getSharedPreferences("settings", Context.MODE_PRIVATE);
        bmd = new Bomda();

        // A new activity in a living process starts from the main menu with no task left over.
        abort_all_tasks();
        reset_all_tasks = -1;
        Game.scr_res = -1;
        Game.Init(this);

        view = new View(this)
        {
            @Override
            protected void onDraw(Canvas canvas)
            {
                Game.DrawScene(canvas);
                if(UI.bmp_state != 0) canvas.drawBitmap(UI.bmp_ui, 0, UI.bmp_y, null);
                Clouds.DrawClouds(canvas);
            }

            @Override
            public boolean onTouchEvent(MotionEvent e)
            {
                Game.OnTouch((int)e.getX(), (int)e.getY(), e.getAction());
                return true;
            }
        };
        setContentView(view);
        handler.post(loop);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        if(keyCode == KeyEvent.KEYCODE_BACK && Game.OnKey(keyCode)) return true;
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy()
    {
        handler.removeCallbacks(loop);
        Game.onDestroy();
        super.onDestroy();
    }

    public void show_toast(String str)
    {
        Toast.makeText(this, str, Toast.LENGTH_SHORT).show();
    }
}
