package com.qualetor.qualetor;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

import java.util.ArrayList;

/**
 * Speech clouds: a pool of tasks (vid 4) that type a text into a bubble by the speaker.
 */
public class Clouds
{
    private static final ArrayList<Cloud> pool = new ArrayList<Cloud>();
    private static final Paint paint = new Paint();
    private static final RectF rect = new RectF();
    private static final Path tail = new Path();
    // typing steps a "#p" waits
    private static final int PAUSE_STEPS = 8;
    // the text size never changes, so its line height and ascent are measured once
    private static float line_h, ascent;

    public static void InitClouds()
    {
        paint.setAntiAlias(true);
        paint.setTextSize(MainActivity.height / 20f);
        Paint.FontMetrics fm = paint.getFontMetrics();
        line_h = fm.descent - fm.ascent;
        ascent = fm.ascent;
    }

    public static Cloud getFreeCloud()
    {
        for(Cloud c : pool) if(!c.runing) return c;
        Cloud c = new Cloud();
        pool.add(c);
        return c;
    }

    public static void DrawClouds(Canvas canvas)
    {
        for(Cloud c : pool) if(c.runing) c.draw(canvas);
    }

    public static class Cloud extends MainActivity.Task
    {
        private String text, seg;
        private ArrayList<String> lines = new ArrayList<String>();
        // pos: the next character of text; shown: characters of seg typed so far
        private int pos, shown, pause, after_delay, speed;
        // the widest line of the segment, measured once for every frame that draws it
        private float text_w;
        private boolean after_wait;
        // 0 typing, 1 holding before a "#c", 2 holding at the end
        private int state;

        public Cloud()
        {
            vid = 4;
            run = new Runnable()
            {
                public void run()
                {
                    step();
                }
            };
        }

        public void SetPars(Game.GamePerson _obj, String _text, int _after_delay, boolean _after_wait)
        {
            obj = _obj;
            text = _text;
            after_delay = _after_delay;
            after_wait = _after_wait;
            speed = obj != null ? obj.say_speed : 50;
            pos = 0;
            pause = 0;
            state = 0;
            newSegment();
            TaskDelay(speed);
        }

        // the text up to the next "#c", without its pauses, wrapped to the bubble width
        private void newSegment()
        {
            int e = text.indexOf("#c", pos);
            if(e < 0) e = text.length();
            seg = text.substring(pos, e).replace("#p", "");
            shown = 0;
            lines.clear();
            float max_w = MainActivity.width * 0.4f;
            String line = null;
            for(String w : seg.split(" ", -1))
            {
                if(line == null) line = w;
                else if(paint.measureText(line + " " + w) <= max_w) line = line + " " + w;
                else
                {
                    lines.add(line);
                    line = w;
                }
            }
            lines.add(line);
            text_w = 0;
            for(String l : lines) text_w = Math.max(text_w, paint.measureText(l));
        }

        private void step()
        {
            if(state == 2)
            {
                Stop(false);
                return;
            }
            if(state == 1)
            {
                // the first part has been read: clear the bubble and type the rest
                state = 0;
                pos += 2;
                newSegment();
                TaskDelay(speed);
                return;
            }
            if(pause > 0)
            {
                pause--;
                return;
            }
            if(pos >= text.length())
            {
                // the text is out: hold it after_delay ms, then stop
                if(!after_wait) setWait(false);
                state = 2;
                TaskDelay(after_delay);
            }
            else if(text.startsWith("#p", pos))
            {
                pos += 2;
                pause = PAUSE_STEPS;
            }
            else if(text.startsWith("#c", pos))
            {
                // a "#c" holds the first part as long as the end of the text is held
                state = 1;
                TaskDelay(after_delay);
            }
            else
            {
                if(text.charAt(pos) != ' ') Game.playSound(20, 0, obj != null ? obj.say_sound_speed : 1.0f);
                pos++;
                shown++;
            }
        }

        @Override
        public void Stop(boolean avar)
        {
            super.Stop(avar);
            if(obj != null && obj.cloud == this) obj.cloud = null;
        }

        private void draw(Canvas c)
        {
            float ts = paint.getTextSize();
            float pad = ts * 0.5f, gap = ts;
            float bw = text_w + pad * 2;
            float bh = line_h * lines.size() + pad * 2;

            // the bubble's left and bottom, and the tail's tip (the mouth)
            float left, bottom, tip_x = 0, tip_y = 0;
            if(obj == null)
            {
                left = (MainActivity.width - bw) / 2;
                bottom = gap + bh;
            }
            else
            {
                // beside the head at mouth height, above and away from the face
                float s = Game.picman_scal;
                int[] cr = obj.getCordsForTextCloud();
                tip_x = obj.x1 + s * cr[2];
                tip_y = obj.y1 + s * cr[1];
                bottom = tip_y - gap;
                left = tip_x + gap;
                if(obj.mirror)
                {
                    float mx = obj.x1 + s * obj.width / 2;
                    tip_x = 2 * mx - tip_x;
                    left = tip_x - gap - bw;
                }
            }
            // kept on the screen
            left = Math.max(0, Math.min(left, MainActivity.width - bw));
            bottom = Math.max(bh, Math.min(bottom, MainActivity.height));
            rect.set(left, bottom - bh, left + bw, bottom);

            // outlines first, then the fills over them, so the tail joins the bubble
            float bx = Math.max(left + pad, Math.min(tip_x, left + bw - pad * 2));
            tail.reset();
            tail.moveTo(bx, bottom - 1);
            tail.lineTo(bx + pad, bottom - 1);
            tail.lineTo(tip_x, tip_y);
            tail.close();
            paint.setColor(Color.BLACK);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(Math.max(2, ts / 10));
            if(obj != null) c.drawPath(tail, paint);
            c.drawRoundRect(rect, pad, pad, paint);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.WHITE);
            if(obj != null) c.drawPath(tail, paint);
            c.drawRoundRect(rect, pad, pad, paint);

            // the typed part, line by line; a line break takes the space it replaced
            paint.setColor(Color.BLACK);
            int n = shown;
            float y = rect.top + pad - ascent;
            for(String l : lines)
            {
                if(n <= 0) break;
                c.drawText(l.substring(0, Math.min(n, l.length())), left + pad, y, paint);
                n -= l.length() + 1;
                y += line_h;
            }
        }
    }
}
