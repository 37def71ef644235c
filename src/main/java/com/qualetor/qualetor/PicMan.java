package com.qualetor.qualetor;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The puppet engine: a person is 9 tracks of frames (0 legs, the root; 1 body; 2 head; 3/4 left
 * arm/hand; 5/6 right arm/hand; 7 eyes; 8 mouth) composed into main_bmp, an outfit drawn over the
 * parts, things held in the hands, and animations that change the tracks' frames and offsets.
 *
 * Coordinates are unscaled, y grows downward. Each track's image is placed at its parent's
 * top-left plus tails_dx/tails_dy; the body, the head and the arms hang on the legs' top-left
 * (so getCordsForTextCloud can add tails_dy[2] to the legs' top), the eyes and mouth on the head,
 * and a hand on its arm's end point for the arm's current frame. The legs stand with their bottom
 * on main_bmp's bottom edge, so a shorter leg frame (3, the crouch) lowers everything above it.
 * Seen unmirrored the person faces the viewer: the left arm (3) is on the image's right side,
 * towards the table for the user; the cpu is drawn mirrored.
 */
public class PicMan
{
    public static PackIMG pimg;

    public static Person[] pers;
    public static Garb[] garbs;
    public static Thing[] things;

    public static Animation[] walk_anim;
    private static Animation[] anims;

    // a frame's sound class (1..5) to a sound id, -1 none; Game.InitSound fills 1..5
    public static final int[] animations_sounds = {-1, -1, -1, -1, -1, -1};

    private static final ArrayList<ActiveAnimation> active = new ArrayList<ActiveAnimation>();

    // the skeleton shared by every person (the images in IMG.bin are drawn to fit it)
    private static final int[] PARENT = {-1, 0, 0, 0, 3, 0, 5, 2, 2};
    private static final int[] TAILS_DX = {0, -2, 3, 15, -5, -35, -5, 5, 10};
    private static final int[] TAILS_DY = {0, -48, -78, -84, -5, -84, -5, 11, 22};
    private static final int[] COL_KADRS = {4, 1, 1, 6, 1, 6, 1, 40, 5};
    // arm end points (where the hand goes) per arm frame, in the arm image: 56 wide, the left
    // arm's shoulder at (20, 40), the right arm's at (36, 40)
    private static final int[] ARM_END_X = {24, 34, 13, 44, 26, 50};
    private static final int[] ARM_END_Y = {74, 70, 76, 64, 6, 28};
    private static final int ARM_W = 56;
    // drawing order: the arms, things and hands come last, in front of the body
    private static final int[] ORDER = {0, 1, 2, 7, 8, 3, 4, 5, 6};
    // room around the parts for animation offsets
    private static final int MARGIN = 8;

    public static void Init(MainActivity app)
    {
        pers = new Person[73];
        pers[1] = new Person("p1");
        for(int i = 68; i <= 72; i++) pers[i] = new Person("p" + i);

        garbs = new Garb[49];
        garbs[1] = new Garb("g1");
        for(int i = 38; i <= 48; i++) garbs[i] = new Garb("g" + i);

        // the decks of levels 0..2, held by the grip below their bottom edge like the card fans
        things = new Thing[181];
        for(int i = 0; i < 3; i++) things[178 + i] = new Thing("deck" + i + ".png", 13, 41);

        // footsteps on frames 0 and 2 (sound class 3, the knock); the last cycle swings the arms
        int[] steps = {3, 0, 3, 0};
        walk_anim = new Animation[]{
                anim("WALK", 150, new int[]{0}, new int[][]{{1, 0, 2, 0}}, null, null, steps),
                anim("WALK2", 150, new int[]{0, 2}, new int[][]{{1, 0, 2, 0}, {0, 0, 0, 0}},
                        new int[][]{{0, 0, 0, 0}, {1, 0, -1, 0}}, null, steps),
                anim("WALK+HANDS", 150, new int[]{0, 3, 5}, new int[][]{{1, 0, 2, 0}, {1, 0, 0, 0}, {0, 0, 1, 0}},
                        null, null, steps)
        };

        anims = new Animation[]{
                anim("LEFT_HAND_TO_BOTTOM", 200, new int[]{3}, new int[][]{{3, 3, 2}},
                        null, new int[][]{{0, 3, 0}}, null),
                anim("SIT_DOWN", 150, new int[]{0, 3, 5, 2}, new int[][]{{3, 3}, {0, 0}, {0, 0}, {0, 0}},
                        null, new int[][]{{0, 0}, {0, 0}, {0, 0}, {2, 3}}, null),
                anim("DESPAIR", 200, new int[]{2, 3, 5}, new int[][]{{0, 0, 0}, {0, 0, 0}, {0, 0, 0}},
                        new int[][]{{-1, 1, 0}, {0, 0, 0}, {0, 0, 0}}, new int[][]{{2, 4, 4}, {0, 0, 0}, {0, 0, 0}}, null),
                anim("DESPAIR+HANDS", 200, new int[]{2, 3, 5}, new int[][]{{0, 0, 0}, {4, 4, 4}, {4, 4, 4}},
                        null, new int[][]{{3, 4, 4}, {0, 3, 3}, {0, 3, 3}}, null),
                anim("DONT-KNOW", 200, new int[]{2, 3, 5}, new int[][]{{0, 0, 0}, {5, 5, 2}, {5, 5, 2}},
                        new int[][]{{0, 2, 0}, {0, 0, 0}, {0, 0, 0}}, null, null),
                anim("ПЛЕЧИ", 200, new int[]{2, 3, 5}, new int[][]{{0, 0, 0}, {2, 2, 2}, {2, 2, 2}},
                        null, new int[][]{{2, 2, 0}, {-4, -4, 0}, {-4, -4, 0}}, null),
                anim("HAND_WIN", 150, new int[]{5}, new int[][]{{4, 4, 4, 4}},
                        null, new int[][]{{0, -3, 0, -3}}, null),
                anim("JUMP", 120, new int[]{0}, new int[][]{{3, 0, 0, 0, 3, 0}},
                        null, new int[][]{{0, -8, -14, -8, 0, 0}}, null),
                anim("JUMP2", 120, new int[]{0}, new int[][]{{3, 0, 3, 0, 0}},
                        null, new int[][]{{0, -10, 0, -10, 0}}, null),
                anim("JUMP+HANDS", 120, new int[]{0, 3, 5},
                        new int[][]{{3, 0, 0, 0, 3, 0}, {2, 4, 4, 4, 2, 2}, {2, 4, 4, 4, 2, 2}},
                        null, new int[][]{{0, -8, -14, -8, 0, 0}, {0, 0, 0, 0, 0, 0}, {0, 0, 0, 0, 0, 0}}, null)
        };
    }

    // an animation from plain tables: kadrs/dx/dy[track index][frame], sounds[frame] (null: none)
    private static Animation anim(String name, int interval, int[] tracks, int[][] kadrs, int[][] dx, int[][] dy, int[] sounds)
    {
        Animation a = new Animation();
        a.name = name;
        a.interval = interval;
        a.col_tracks = tracks.length;
        int n = kadrs[0].length;
        a.max_kadr = n - 1;
        a.tracks = new byte[tracks.length];
        a.kadrs = new byte[tracks.length][n];
        a.dx = new byte[tracks.length][n];
        a.dy = new byte[tracks.length][n];
        for(int i = 0; i < tracks.length; i++)
        {
            a.tracks[i] = (byte)tracks[i];
            for(int f = 0; f < n; f++)
            {
                a.kadrs[i][f] = (byte)kadrs[i][f];
                if(dx != null) a.dx[i][f] = (byte)dx[i][f];
                if(dy != null) a.dy[i][f] = (byte)dy[i][f];
            }
        }
        if(sounds != null)
        {
            a.sounds = new byte[n];
            for(int f = 0; f < n; f++) a.sounds[f] = (byte)sounds[f];
        }
        a.CalcKadrsEnableds();
        return a;
    }

    public static Animation findAnimation(String name)
    {
        for(Animation a : anims) if(a.name.equals(name)) return a;
        return null;
    }

    public static ActiveAnimation getFreeActiveAnimation()
    {
        for(ActiveAnimation aa : active) if(!aa.runing) return aa;
        ActiveAnimation aa = new ActiveAnimation();
        active.add(aa);
        return aa;
    }

    // an index below n, drawn with the weights w[0..n)
    public static int rnd2(int[] w, int n)
    {
        int sum = 0;
        for(int i = 0; i < n; i++) sum += w[i];
        int r = Game.rnd.nextInt(sum);
        for(int i = 0; i < n; i++)
        {
            r -= w[i];
            if(r < 0) return i;
        }
        return n - 1;
    }

    // body parts: images <name>_<track>_<frame>.png for tracks 0..6, the shared eye_<f>.png and
    // mouth_<f>.png for tracks 7 and 8
    public static class Person
    {
        public final String name;

        public Person(String _name)
        {
            name = _name;
        }
    }

    // an outfit: images g<id>_<track>_<frame>.png drawn over the parts it covers (absent = bare)
    public static class Garb
    {
        public final String name;

        public Garb(String _name)
        {
            name = _name;
        }
    }

    // a held object: its image in IMG.bin and the grip point (x1, y), which goes on the hand's middle
    public static class Thing
    {
        public final String img;
        public final int x1, y;

        public Thing(String _img, int _x1, int _y)
        {
            img = _img;
            x1 = _x1;
            y = _y;
        }
    }

    public static class ObjThing
    {
        public Thing th;
        public PicMan owner;
        public int vid, x1, y;
        private Bitmap bmp;

        // an empty bitmap to paint into (the card fans and the table pile)
        public ObjThing(int w, int h)
        {
            bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        }

        public ObjThing(Thing _th)
        {
            th = _th;
            x1 = th.x1;
            y = th.y;
            bmp = pimg.getImages(new String[]{th.img}, false)[0];
        }

        public Bitmap getBmp()
        {
            return bmp;
        }

        public void setBmp(Bitmap b)
        {
            bmp = b;
            if(owner != null) owner.need_rebuild = true;
        }

        public void free()
        {
            bmp = null;
            owner = null;
        }
    }

    public static class Animation
    {
        public String name;
        public int interval;
        public int col_tracks;
        // tracks[i] is the person's track that row i of kadrs, dx and dy drives
        public byte[] tracks;
        // frame per track index and animation frame, -1: no change
        public byte[][] kadrs;
        // the track's offsets from that frame on (set with the frame)
        public byte[][] dx, dy;
        // the last frame
        public int max_kadr;
        public boolean[] kadr_enbl;
        // a sound class per frame (see animations_sounds), null or 0: none
        public byte[] sounds;

        // a frame is enabled where some track changes in it; the others only pass time
        public void CalcKadrsEnableds()
        {
            if(kadr_enbl == null || kadr_enbl.length <= max_kadr) kadr_enbl = new boolean[max_kadr + 1];
            for(int f = 0; f <= max_kadr; f++)
            {
                kadr_enbl[f] = false;
                for(int i = 0; i < col_tracks; i++) if(kadrs[i][f] != -1) kadr_enbl[f] = true;
            }
        }
    }

    /**
     * A running animation (task vid 3): a frame each interval applied to the person; the script
     * waits while it runs. After the last frame it starts over while repeats are left (-1: until
     * stopped), else it ends: the tracks go back to their defaults when need_reset_kadrs, and
     * onStop runs. An aborted Stop resets the tracks too but skips onStop.
     */
    public static class ActiveAnimation extends MainActivity.Task
    {
        public Animation anim;
        public Runnable onStop;
        public boolean need_reset_kadrs;
        private PicMan pm;
        private int kadr, repeat, hook_kadr;
        private Runnable hook;

        public ActiveAnimation()
        {
            vid = 3;
            run = new Runnable()
            {
                @Override
                public void run()
                {
                    step();
                }
            };
        }

        // need_reset_kadrs defaults to true (callers that want the frames kept set it after)
        public void Set(Game.GamePerson man, Animation a, int _repeat)
        {
            obj = man;
            pm = man.picman;
            anim = a;
            repeat = _repeat;
            kadr = 0;
            hook = null;
            hook_kadr = -1;
            onStop = null;
            need_reset_kadrs = true;
            wait = true;
        }

        public void setHook(int k, Runnable r)
        {
            hook_kadr = k;
            hook = r;
        }

        @Override
        public void Start()
        {
            TaskDelay(anim.interval);
            super.Start();
        }

        private void step()
        {
            if(kadr > anim.max_kadr)
            {
                if(repeat > 0) repeat--;
                if(repeat == 0)
                {
                    Stop(false);
                    return;
                }
                kadr = 0;
            }

            if(anim.kadr_enbl[kadr])
            {
                for(int i = 0; i < anim.col_tracks; i++)
                {
                    int t = anim.tracks[i], k = anim.kadrs[i][kadr];
                    if(k == -1 || pm.bt9[t] == null || k >= pm.bt9[t].length) continue;
                    pm.kadrs[t] = k;
                    pm.anim_dx[t] = anim.dx[i][kadr];
                    pm.anim_dy[t] = anim.dy[i][kadr];
                }
                pm.need_rebuild = true;
            }

            if(anim.sounds != null && anim.sounds[kadr] > 0 && animations_sounds[anim.sounds[kadr]] >= 0)
                Game.playSound(animations_sounds[anim.sounds[kadr]], 0, 1.0f);

            if(hook != null && kadr == hook_kadr) hook.run();

            kadr++;
        }

        @Override
        public void Stop(boolean avar)
        {
            boolean was = runing;
            super.Stop(avar);
            if(!was) return;

            if(need_reset_kadrs)
            {
                for(int i = 0; i < anim.col_tracks; i++)
                {
                    int t = anim.tracks[i];
                    pm.kadrs[t] = pm.defKadr(t);
                    pm.anim_dx[t] = 0;
                    pm.anim_dy[t] = 0;
                }
                pm.need_rebuild = true;
            }

            if(!avar && onStop != null) onStop.run();
        }

        public boolean is_busy_tracks(int[] mass)
        {
            for(int i = 0; i < anim.col_tracks; i++)
                for(int t : mass) if(anim.tracks[i] == t) return true;
            return false;
        }
    }

    // ---- the instance ----

    public Person person;
    public Garb garb;

    // the frames of each track (null where the person lacks the track) and the outfit's frames
    public Bitmap[][] bt9 = new Bitmap[9][];
    private Bitmap[][] garb_bmp = new Bitmap[9][];
    public int[][] imgs_w = new int[9][], imgs_h = new int[9][];
    public int[] tails_dx = TAILS_DX.clone(), tails_dy = TAILS_DY.clone();

    public int[] kadrs = new int[9];
    // default frames, -1 where none is set; the eyes default to open (1) looking ahead (pupil 0)
    private int[] def_kadrs = {-1, -1, -1, -1, -1, -1, -1, 8, -1};
    public int[] anim_dx = new int[9], anim_dy = new int[9];

    // [leg frame][0 track 3, 1 track 5][arm frame]: the arm frames a leg frame allows (all here)
    public boolean[][][] enbl_kadrs;

    private final ObjThing[] hands = new ObjThing[2];

    public Bitmap main_bmp;
    public int main_bmp_h, center_x;
    // the legs' left edge in main_bmp
    private int root_x;
    public boolean need_rebuild, need_recalc_canvas;

    private final Canvas canvas = new Canvas();

    public PicMan(Person prs, Garb grb, ObjThing left, ObjThing right)
    {
        person = prs;
        garb = grb;

        // one look-up: the person's frames of every track, then the outfit's of tracks 0..6
        int total = 0;
        for(int t = 0; t < 9; t++) total += COL_KADRS[t];
        String[] names = new String[total * 2];
        int n = 0;
        for(int t = 0; t < 9; t++)
            for(int f = 0; f < COL_KADRS[t]; f++)
            {
                if(t == 7) names[n] = "eye_" + f + ".png";
                else if(t == 8) names[n] = "mouth_" + f + ".png";
                else
                {
                    names[n] = prs.name + "_" + t + "_" + f + ".png";
                    if(grb != null) names[total + n] = grb.name + "_" + t + "_" + f + ".png";
                }
                n++;
            }
        Bitmap[] bmps = pimg.getImages(names, false);

        n = 0;
        for(int t = 0; t < 9; t++)
        {
            int c = COL_KADRS[t];
            imgs_w[t] = new int[c];
            imgs_h[t] = new int[c];
            if(bmps[n] != null)
            {
                bt9[t] = new Bitmap[c];
                garb_bmp[t] = new Bitmap[c];
                for(int f = 0; f < c; f++)
                {
                    bt9[t][f] = bmps[n + f];
                    garb_bmp[t][f] = bmps[total + n + f];
                    imgs_w[t][f] = bt9[t][f].getWidth();
                    imgs_h[t][f] = bt9[t][f].getHeight();
                }
            }
            n += c;
        }

        enbl_kadrs = new boolean[COL_KADRS[0]][2][COL_KADRS[3]];
        for(boolean[][] a : enbl_kadrs) for(boolean[] b : a) Arrays.fill(b, true);

        if(left != null) SetThing(0, left);
        if(right != null) SetThing(1, right);

        ResetKadrsToDefs(true);
        RecalcCanvasSize_ONE_CALL_FROM_DRAW();
        Rebuild_ONE_CALL();
    }

    private int defKadr(int t)
    {
        return def_kadrs[t] >= 0 ? def_kadrs[t] : 0;
    }

    public void setDefKadr(int t, int k)
    {
        def_kadrs[t] = k;
    }

    public int getDefKadr(int t)
    {
        return def_kadrs[t];
    }

    // The frames go back to the defaults (0 where none is set). With all, the animation offsets
    // are cleared too (a plain choice: the callers pass true between scenes, false for a new person).
    public void ResetKadrsToDefs(boolean all)
    {
        for(int t = 0; t < 9; t++)
        {
            kadrs[t] = defKadr(t);
            if(all)
            {
                anim_dx[t] = 0;
                anim_dy[t] = 0;
            }
        }
        need_rebuild = true;
    }

    // the eye frame is eye * 8 + pupil: eye 0 closed, 1..4 open; pupil 0..3 ahead/aside/down,
    // 4..7 up. def true writes the default and the current frame, and reads the default.
    public int getEyeKadr(boolean def)
    {
        return (def ? defKadr(7) : kadrs[7]) / 8;
    }

    public void setEyeKadr(boolean def, byte e)
    {
        kadrs[7] = e * 8 + kadrs[7] % 8;
        if(def) def_kadrs[7] = e * 8 + defKadr(7) % 8;
        need_rebuild = true;
    }

    public int getPupilKadr(boolean def)
    {
        return (def ? defKadr(7) : kadrs[7]) % 8;
    }

    public void setPupilKadr(boolean def, byte p)
    {
        kadrs[7] = kadrs[7] / 8 * 8 + p;
        if(def) def_kadrs[7] = defKadr(7) / 8 * 8 + p;
        need_rebuild = true;
    }

    // hand 0 left, 1 right; a thing is in one hand at a time
    public void SetThing(int hand, ObjThing th)
    {
        // clearHand drops th.owner, so the old owner is kept for the loop
        PicMan old = th.owner;
        if(old != null)
            for(int h = 0; h < 2; h++) if(old.hands[h] == th) old.clearHand(h);
        hands[hand] = th;
        th.owner = this;
        need_recalc_canvas = true;
        need_rebuild = true;
    }

    public void clearHand(int hand)
    {
        ObjThing th = hands[hand];
        if(th == null) return;
        if(th.owner == this) th.owner = null;
        hands[hand] = null;
        need_recalc_canvas = true;
        need_rebuild = true;
    }

    // how many runs of that animation are playing on this person
    public int testAnimation(Animation a)
    {
        int n = 0;
        for(ActiveAnimation aa : active) if(aa.runing && aa.anim == a && aa.pm == this) n++;
        return n;
    }

    // Places track t from its parent's place in px/py (a hand by its arm's frame arm_k).
    private void place(int t, int arm_k, int[] px, int[] py)
    {
        int p = PARENT[t];
        px[t] = px[p] + tails_dx[t];
        py[t] = py[p] + tails_dy[t];
        if(t == 4 || t == 6)
        {
            px[t] += t == 4 ? ARM_END_X[arm_k] : ARM_W - ARM_END_X[arm_k];
            py[t] += ARM_END_Y[arm_k];
        }
    }

    /**
     * Sizes main_bmp to hold every frame of every track, in any arm position with the things now
     * held, plus a margin for the animation offsets; only a change of things needs a new size.
     * The bottom edge is the feet line; center_x is the body's middle.
     */
    public void RecalcCanvasSize_ONE_CALL_FROM_DRAW()
    {
        int[] px = new int[9], py = new int[9];
        int x1 = 0, y1 = 0, x2 = imgs_w[0][0];
        for(int t : ORDER)
        {
            if(t == 0 || bt9[t] == null) continue;
            boolean hand = t == 4 || t == 6;
            int arm_frames = hand ? COL_KADRS[PARENT[t]] : 1;
            for(int ak = 0; ak < arm_frames; ak++)
            {
                place(t, ak, px, py);
                for(int f = 0; f < imgs_w[t].length; f++)
                {
                    x1 = Math.min(x1, px[t]);
                    y1 = Math.min(y1, py[t]);
                    x2 = Math.max(x2, px[t] + imgs_w[t][f]);
                }
                ObjThing th = hand ? hands[t == 4 ? 0 : 1] : null;
                if(th != null && th.getBmp() != null)
                {
                    int tx = px[t] + imgs_w[t][0] / 2 - th.x1, ty = py[t] + imgs_h[t][0] / 2 - th.y;
                    x1 = Math.min(x1, tx);
                    y1 = Math.min(y1, ty);
                    x2 = Math.max(x2, tx + th.getBmp().getWidth());
                }
            }
        }
        x1 -= MARGIN;
        y1 -= MARGIN;
        x2 += MARGIN;

        root_x = -x1;
        main_bmp_h = imgs_h[0][0] - y1;
        center_x = root_x + tails_dx[1] + imgs_w[1][0] / 2;
        int w = x2 - x1;
        if(main_bmp == null || main_bmp.getWidth() != w || main_bmp.getHeight() != main_bmp_h)
        {
            if(main_bmp != null) main_bmp.recycle();
            main_bmp = Bitmap.createBitmap(w, main_bmp_h, Bitmap.Config.ARGB_8888);
        }
        need_recalc_canvas = false;
        need_rebuild = true;
    }

    // draws the current frames, offsets, outfit and held things into main_bmp
    public void Rebuild_ONE_CALL()
    {
        need_rebuild = false;
        main_bmp.eraseColor(Color.TRANSPARENT);
        canvas.setBitmap(main_bmp);

        int[] px = new int[9], py = new int[9];
        px[0] = root_x + anim_dx[0];
        // anim_dy[0] lifts the whole figure in Game.DrawScene, not here
        py[0] = main_bmp_h - imgs_h[0][kadrs[0]];
        for(int t : ORDER)
        {
            if(bt9[t] == null) continue;
            if(t != 0)
            {
                place(t, kadrs[PARENT[t]], px, py);
                px[t] += anim_dx[t];
                py[t] += anim_dy[t];
            }

            // a thing goes under the hand that holds it, its grip on the hand's middle
            ObjThing th = t == 4 ? hands[0] : t == 6 ? hands[1] : null;
            if(th != null && th.getBmp() != null)
                canvas.drawBitmap(th.getBmp(), px[t] + imgs_w[t][0] / 2 - th.x1, py[t] + imgs_h[t][0] / 2 - th.y, null);

            int k = kadrs[t];
            canvas.drawBitmap(bt9[t][k], px[t], py[t], null);
            if(garb_bmp[t][k] != null) canvas.drawBitmap(garb_bmp[t][k], px[t], py[t], null);
        }
        canvas.setBitmap(null);
    }

    public void free()
    {
        clearHand(0);
        clearHand(1);
        if(main_bmp != null) main_bmp.recycle();
        main_bmp = null;
    }
}
