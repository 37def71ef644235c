/*
 * A panel that keeps an ordered list of views, paints them into a region of a bitmap that other
 * panels may share, and turns taps into clicks. setBmp has to come before Start or Redraw, because
 * Redraw draws through the canvas that setBmp makes. On a tap, onTouch finds the topmost view
 * under it and either clicks it at once or shows it pressed, redraws, and lets touch_task click it
 * after its delay. The three Paint and rect objects are static scratch state that every view's
 * draw reuses, so each draw sets the style, color and bounds it needs before using them.
 */
package com.qualetor.qualetor;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;

import java.util.ArrayList;

/**
 * A panel of views (vid 5) drawn into a shared bitmap at its own x, y in it.
 */
public class UIForm extends MainActivity.Task
{
    // shared by all views; set up in Init()
    private static final Paint paint = new Paint();
    /**
     * These are reused by every view's draw call. rect is overwritten on each call and may end up
     * as the picture's box rather than the view's.
     */
    private static final Paint bmp_paint = new Paint();
    private static final Rect src_rect = new Rect();
    private static final RectF rect = new RectF();

    /**
     * These give the panel's place and size inside the shared bitmap. Redraw also translates by x
     * and y, so the views' own coordinates are relative to the panel.
     */
    public int x, y, width, height;
    public int color = Color.BLACK;
    public boolean enabled = true;
    // 0: no fill, 1: filled with color
    public int draw_style = 0;
    // shows a pressed view for its click_anim_delay, then runs its click
    public final MainActivity.Task touch_task = new MainActivity.Task();

    /**
     * The list order is the drawing order, so later views cover earlier ones. onTouch walks it
     * backwards so that the covering view gets the tap.
     */
    private final ArrayList<UIView> views = new ArrayList<UIView>();
    private Bitmap bmp;
    private Canvas canvas;
    /**
     * onTouch sets this and touch_task's runnable reads it. It stays valid because onTouch refuses
     * taps while touch_task is running.
     */
    private UIView pressed_view;

    public interface EventRunnable
    {
        void run(UIView view);
    }

    public UIForm(int _x, int _y, int w, int h)
    {
        x = _x;
        y = _y;
        width = w;
        height = h;
        vid = 5;
        touch_task.run = new Runnable()
        {
            public void run()
            {
                // the first tick comes at once, the second after click_anim_delay
                if(touch_task.ip == 0) return;
                // The task is stopped before the click runs, so it no longer counts as running and
                // onTouch accepts taps again while the click handler runs.
                touch_task.Stop(false);
                click(pressed_view);
            }
        };
    }

    public static void Init()
    {
        paint.setAntiAlias(true);
        paint.setTextAlign(Paint.Align.CENTER);
    }

    public static float getTextWidth(String s, Paint p)
    {
        return p.measureText(s);
    }

    public void setBmp(Bitmap b)
    {
        bmp = b;
        // Redraw and Start fail with a null canvas until this has been called.
        canvas = new Canvas(b);
    }

    @Override
    public void Start()
    {
        Redraw();
        super.Start();
    }

    public void hide(boolean snd)
    {
        UI.hideBmp(this, snd);
        Stop(false);
    }

    public void addView(UIView v)
    {
        views.add(v);
        v.form = this;
    }

    public void deleteView(UIView v)
    {
        // ArrayList.remove drops only the first match, so a view added twice stays listed once.
        views.remove(v);
        v.form = null;
    }

    public void sort_tab_index()
    {
        // The sort is ascending by tab_index, so higher indexes are drawn later and tested first
        // by onTouch. Collections.sort is stable, so views with equal indexes keep the order they
        // were added in.
        java.util.Collections.sort(views, new java.util.Comparator<UIView>()
        {
            public int compare(UIView a, UIView b)
            {
                return a.tab_index - b.tab_index;
            }
        });
    }

    public void Redraw()
    {
        canvas.save();
        // The clip keeps the CLEAR and the fill inside this panel's rectangle, so other parts of
        // the shared bitmap are left as they were. restore then removes both the clip and the
        // translate.
        canvas.clipRect(x, y, x + width, y + height);
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        if(draw_style == 1) canvas.drawColor(color);
        canvas.translate(x, y);
        for(UIView v : views) if(v.visible) v.draw(canvas);
        canvas.restore();
    }

    public boolean contains(int px, int py)
    {
        // The bounds are half-open: with x = 10 and width = 100, columns 10 to 109 hit and 110
        // does not.
        return px >= x && px < x + width && py >= y && py < y + height;
    }

    // px, py in form coordinates; taps that come while a press is shown are dropped
    public boolean onTouch(int px, int py)
    {
        if(!enabled || touch_task.runing) return false;
        for(int i = views.size() - 1; i >= 0; i--)
        {
            UIView v = views.get(i);
            // Views are tested with the same half-open bounds. Hidden or disabled views let the
            // tap fall through to views below them.
            if(!v.visible || !v.enabled || px < v.x1 || px >= v.x2 || py < v.y1 || py >= v.y2) continue;
            if(v.click_anim_delay > 0)
            {
                pressed_view = v;
                v.set_pressed(true);
                Redraw();
                touch_task.Start(v.click_anim_delay);
            }
            else click(v);
            // true means the tap was taken, even when the click is still waiting on the animation.
            return true;
        }
        return false;
    }

    private void click(UIView v)
    {
        // The pressed flag is cleared before the handler runs, and the redraw comes after it, so
        // the final picture shows the released view together with whatever the handler changed.
        v.set_pressed(false);
        if(v.onClick1 != null) v.onClick1.run(v);
        Redraw();
    }

    public static class UIView
    {
        public int tag;
        public UIForm form;
        public boolean visible = true, enabled = true;
        public int x1, y1, x2, y2, width, height;
        public int tab_index;
        public int color = Color.rgb(240, 240, 225);
        public int enabl_text_color = Color.BLACK, disabl_text_color = Color.DKGRAY;
        public boolean text_shodow, only_bmp_draw;
        public int click_anim_delay;
        public EventRunnable onClick1;

        private String[] lines;
        private float text_size = 20;
        private Bitmap bmp;
        private boolean keep_aspect, filter;
        private boolean pressed;

        /**
         * x2 and y2 are derived from the current width and height, so the size has to be set
         * first. For example, setSize(10, 20, 100, 40) gives x2 = 110 and y2 = 60.
         */
        public void setPosition(int x, int y)
        {
            x1 = x;
            y1 = y;
            x2 = x1 + width;
            y2 = y1 + height;
        }

        public void setSize(int x, int y, int w, int h)
        {
            width = w;
            height = h;
            setPosition(x, y);
        }

        public void setText(String[] s)
        {
            lines = s;
        }

        public void setTextSize(float px)
        {
            text_size = px;
        }

        public void set_pressed(boolean p)
        {
            pressed = p;
        }

        // keep_aspect: fit inside the view keeping the picture's proportions, else stretch to the
        // view; filter: smooth scaling
        public void setBmp(Bitmap b, boolean _keep_aspect, boolean _filter)
        {
            bmp = b;
            keep_aspect = _keep_aspect;
            filter = _filter;
        }

        void draw(Canvas c)
        {
            rect.set(x1, y1, x2, y2);
            // The corner radius is a tenth of the shorter side: a 100 by 40 view gets r = 4.
            float r = Math.min(width, height) * 0.1f;
            // The button face is drawn only when there is no bitmap and only_bmp_draw is off.
            if(!only_bmp_draw && bmp == null)
            {
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(color);
                c.drawRoundRect(rect, r, r, paint);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(2);
                paint.setColor(Color.DKGRAY);
                c.drawRoundRect(rect, r, r, paint);
                paint.setStyle(Paint.Style.FILL);
            }
            if(bmp != null)
            {
                src_rect.set(0, 0, bmp.getWidth(), bmp.getHeight());
                if(keep_aspect)
                {
                    // The picture is scaled by the smaller of the two ratios and centred. For a
                    // 200 by 100 picture in a 100 by 100 view, s = 0.5, giving a 100 by 50 picture
                    // with 25 pixels above and below it.
                    float s = Math.min(width * 1f / bmp.getWidth(), height * 1f / bmp.getHeight());
                    float w = bmp.getWidth() * s, h = bmp.getHeight() * s;
                    rect.set(x1 + (width - w) / 2, y1 + (height - h) / 2, x1 + (width + w) / 2, y1 + (height + h) / 2);
                }
                bmp_paint.setFilterBitmap(filter);
                c.drawBitmap(bmp, src_rect, rect, bmp_paint);
            }
            if(pressed)
            {
                // the pressed look: the view darkened
                paint.setColor(0x60000000);
                // rect may be the picture's fitted box here, so with keep_aspect only the picture
                // is darkened.
                c.drawRoundRect(rect, r, r, paint);
            }
            if(lines == null) return;
            paint.setTextSize(text_size);
            Paint.FontMetrics fm = paint.getFontMetrics();
            float lh = fm.descent - fm.ascent;
            // The block of lines is centred vertically, and by is the first baseline. ascent is
            // negative, so subtracting it moves the baseline down from the block's top. One 25
            // pixel line in a 40 pixel view starts its top at y1 + 7.5.
            float by = y1 + (height - lh * lines.length) / 2 - fm.ascent;
            // The text is centred horizontally on cx because Init sets center alignment on the
            // shared paint.
            float cx = x1 + width / 2f;
            // The shadow offset grows with the text size (20 px text gives about 1.33) and never
            // drops below one pixel.
            float sh = Math.max(1, text_size / 15);
            for(int i = 0; i < lines.length; i++)
            {
                if(text_shodow)
                {
                    paint.setColor(0xC0000000);
                    c.drawText(lines[i], cx + sh, by + i * lh + sh, paint);
                }
                paint.setColor(enabled ? enabl_text_color : disabl_text_color);
                c.drawText(lines[i], cx, by + i * lh, paint);
            }
        }
    }

    public static class UIButton extends UIView
    {
        public UIButton()
        {
        }

        public UIButton(int x, int y, int w, int h)
        {
            setSize(x, y, w, h);
        }

        public UIButton(String text, int x, int y, int w, int h)
        {
            this(x, y, w, h);
            setText(new String[]{text});
        }
    }

    // never enabled and has no button face
    public static class UILabel extends UIView
    {
        /**
         * With enabled false, onTouch skips the label and its text is drawn in disabl_text_color.
         */
        public UILabel(int x, int y, int w, int h)
        {
            setSize(x, y, w, h);
            enabled = false;
            only_bmp_draw = true;
        }

        public UILabel(String text, int x, int y, int w, int h)
        {
            this(x, y, w, h);
            setText(new String[]{text});
        }
    }
}
