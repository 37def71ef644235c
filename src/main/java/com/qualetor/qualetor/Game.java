/*
 * Runs a two-player card game against a bot, played either as blackjack or as the Russian "очко",
 * with drawn characters, sounds and a table drawn in perspective. Init loads images, settings,
 * sounds and the saved state in a fixed order. DrawScene paints each frame according to
 * ScriptManager.script_mode, and nextScriptIteration advances the current script, which drives
 * play through GameAPI. card_place is the shared record of every card: table slots 0–23, deck
 * positions from 24, POS_USER or POS_CPU for a hand, and -99 or -999 for cards outside a round.
 * GameTable moves cards between hands and table through the tbl task and hand-animation hooks, and
 * SaveState packs everything into save_mass for SharedPreferences.
 */
package com.qualetor.qualetor;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.SoundPool;

import java.io.IOException;
import java.util.Random;

public class Game
{
    /**
     * Used both as the SoundPool stream limit and by stop_all_sounds, which counts down this many
     * plus one stream ids.
     */
    public final static int SOUND_POOL_MAX_STREAMS = 4;

    public static Typeface main_font;

    /**
     * One shared generator for every random choice here: dealing, idle animations, facial frames,
     * walking and chatter.
     */
    public static final Random rnd = new Random();

    //владельцы карт: пользователь и бот
    public final static int POS_USER = -1;
    public final static int POS_CPU = -2;
    /**
     * Indexed by card number 0–51. Values 0–11 are user-side table slots and 12–23 bot-side table
     * slots (slot + side * GameTable.MAX_CARD). Values from 24 up are deck positions, and POS_USER
     * or POS_CPU mean the card is in that hand. relod_persons sets -99 for a card with an image
     * and -999 for one without, and new_sub_game moves only the -99 cards into the deck.
     */
    public final static int[] card_place = new int[52];
    /**
     * Points per card number. relod_persons points it at card_scores_er or card_scores_ru
     * according to the game type, and it stays null until then.
     */
    public static int[] card_scores;

    /**
     * Points for game type 1. In each 13-card suit, indexes 9–11 score 2, 3 and 4 and index 12
     * scores 11. relod_persons loads no image for indexes 0–3 of a suit in this mode, so those
     * cards get -999 and never reach the deck.
     */
    public final static int[] card_scores_ru =
            {2, 3, 4, 5, 6, 7, 8, 9, 10,  2, 3, 4, 11,     2, 3, 4, 5, 6, 7, 8, 9, 10,  2, 3, 4, 11,     2, 3, 4, 5, 6, 7, 8, 9, 10,  2, 3, 4, 11,     2, 3, 4, 5, 6, 7, 8, 9, 10,  2, 3, 4, 11};
    /**
     * Points for game type 0: indexes 9–11 of each suit score 10 and index 12 scores 11, which
     * add_score lowers to 1 by subtracting 10 when the hand would bust.
     */
    public final static int[] card_scores_er =
            {2, 3, 4, 5, 6, 7, 8, 9, 10, 10, 10, 10, 11,   2, 3, 4, 5, 6, 7, 8, 9, 10, 10, 10, 10, 11,   2, 3, 4, 5, 6, 7, 8, 9, 10, 10, 10, 10, 11,   2, 3, 4, 5, 6, 7, 8, 9, 10, 10, 10, 10, 11};

    /**
     * Image pack holding card faces, card backs and the character shadow; relod_persons reads card
     * faces from it whenever the game type changes.
     */
    public static PackIMG cards_pimg;
    /**
     * Card faces by card number; an entry is null for cards outside the current deck, and _Redraw
     * draws rub_bmp instead for face-down cards.
     */
    public static Bitmap[] cards_bmp;

    /**
     * The single table animation task. Its runnable move_card_run moves cards toward their target
     * coordinates on each tick, and add_card and all_to restart it after setting new targets.
     */
    public final static GameTable tbl = new GameTable(GameTable.move_card_run);
    /**
     * Idle task that blinks, shifts pupils and lets the bot speak while the user is deciding.
     */
    public final static MiscActionTask miscActionTask = new MiscActionTask();

    /**
     * Two backs per level: the even index is the table-size back and the odd index the back used
     * in hand fans, as relod_persons selects them.
     */
    public static Bitmap[] rubah_bmp;
    public static int card_width, card_height;

    /**
     * The hand animation used for every drop, take and upend of cards; _go_hand attaches its hook
     * and stop handlers.
     */
    public static PicMan.Animation anim_take_cards;

    public static SoundPool sound_pool;
    public static Bitmap fon_game_bmp;

    /**
     * Sound ids by slot, filled by InitSound. playSound reads this array and sounds_vols with the
     * same slot number.
     */
    public final static int[] sounds_id = new int[100];
    public static float[] sounds_vols = new float[100];
    /**
     * 0 while the optional sounds are not loaded; otherwise the upper slot bound that InitSound
     * uses for volume scaling and unloading.
     */
    private static int sounds_loaded = 0;
    /**
     * The stream id returned by the latest play, which stop_all_sounds counts down from.
     */
    public static int last_stream_id;

    private static MainActivity app;

    /**
     * Scale applied to characters and shadows, derived from screen height in Init.
     */
    public static float picman_scal;
    public static Bitmap bmp_man_shadow;

    /**
     * Main menu background, scaled to the full screen and drawn alone while script_mode is 11.
     */
    public static Sprite fon_menu_spr;

    /**
     * Sets up all static game data in an order the later steps rely on. It sets the scale first,
     * then opens the image packs that the card backs and shadow come from. Settings are read
     * before the UI, table and sound setup, so game_settings already holds saved or default values
     * for them. Sound is set up before the saved state is loaded into save_mass, which
     * relod_persons and get_state read later. Finally it switches to the menu mode.
     */
    public static void Init(MainActivity _app)
    {
        app = _app;
        // Example: a height of 720 gives 720 / 280 ≈ 2.57. A height of 300 gives about 1.07, which
        // the next line snaps to exactly 1.0 so that near-native sizes draw unscaled.
        picman_scal = (1.0f * MainActivity.height / 280);
        if(picman_scal >= 0.9f && picman_scal <= 1.1f) picman_scal = 1.0f;
        PicMan.Init(app);
        anim_take_cards = PicMan.findAnimation("LEFT_HAND_TO_BOTTOM");


        // The character image pack is opened with true and the card pack with false; PackIMG
        // decides what that flag does.
        PicMan.pimg = new PackIMG(MainActivity.assets, "IMG.bin", true);
        cards_pimg = new PackIMG(MainActivity.assets, "cards.bin", false);


        int col_rubah = 3;
        // With three levels the names are r0.png, r0_.png, r1.png, r1_.png, r2.png and r2_.png,
        // then man_shadow.png at index 6. getImages returns bitmaps in the same order, and the
        // copies below rely on that.
        String[] snames = new String[col_rubah * 2 + 1];
        for(int i = 0; i < col_rubah; i++)
        {
            String idx = String.valueOf(i);
            snames[i * 2] = "r" + idx + ".png";
            snames[i * 2 + 1] = "r" + idx + "_.png";
        }

        snames[col_rubah * 2] = "man_shadow.png";

        Bitmap[] bmps = cards_pimg.getImages(snames, false);
        int pos = 0;

        rubah_bmp = new Bitmap[col_rubah * 2];
        for(int i = 0; i < rubah_bmp.length; i++) rubah_bmp[i] = bmps[pos + i];
        // pos now points past the six backs, at the shadow bitmap.
        pos += col_rubah * 2;

        bmp_man_shadow = bmps[pos];

        // Source card bitmap size in pixels; GameTable.Init divides the on-screen card width by
        // card_width to get card_scal.
        card_width = 200;
        card_height = 300;

        SaveState.load_game_settings();

        UI.init_ui();
        GameTable.Init();
        UIForm.Init();

        Generat_Things.Init();

        Clouds.InitClouds();

        InitSound(true);

        SaveState.load_state();

        fon_menu_spr = new Sprite();
        fon_menu_spr.bmp = Sprite.loadImage(MainActivity.assets, "mainmenu.jpg");
        fon_menu_spr.setSize(MainActivity.width, MainActivity.height);

        // Mode 11 makes DrawScene show only the menu image and makes OnKey let keys pass through.
        ScriptManager.script_mode = 11;
    }

    /**
     * Gets obj's tasks of kind 3, treated as active animations and ended by a null entry, and
     * returns false as soon as one of them uses a track listed in mass. It returns true when none
     * does or when obj has no such tasks, so MiscActionTask moves eyes only when no animation owns
     * the eye track.
     */
    public static boolean is_freeAnimTracks(GamePerson obj, int[] mass)
    {
        int n;
        MainActivity.Task[] tsks;
        tsks = MainActivity.getTasks(obj, 3);
        if(tsks != null)
        {
            for (n = 0; tsks[n] != null; n++)
            {
                PicMan.ActiveAnimation aa = (PicMan.ActiveAnimation)tsks[n];
                if(aa.is_busy_tracks(mass)) return false;
            }
        }
        return true;
    }

    public static void onDestroy()
    {
        // Saving relies on save_mass having been filled by put_state; this call only serialises
        // its current contents.
        SaveState.save_state();
    }

    /**
     * Handles only action 0. It forwards the touch to the first task of kind 5, which is a UIForm,
     * and only while UI.bmp_state is 2. y is shifted by UI.bmp_y, and the form then gets
     * coordinates relative to its own origin. It returns false when no form takes the touch.
     */
    public static boolean OnTouch(int x, int y, int ta)
    {
        if(ta == 0)
        {
            MainActivity.Task tsk = MainActivity.getFirstTasks(5);
            if(tsk != null && UI.bmp_state == 2)
            {
                UIForm frm = (UIForm)tsk;
                int tmp_y = y - UI.bmp_y;
                if(frm.contains(x, tmp_y)) return frm.onTouch((x - frm.x), (tmp_y - frm.y));
            }
        }

        return false;
    }

    /**
     * Result of the last script run; -1 makes nextScriptIteration pick a fresh script, and OnKey
     * sets it to -1 to force that.
     */
    public static int scr_res = -1;

    /**
     * Returns false in modes 0 and 11 so the key falls through to the platform. In any other mode
     * it consumes the key: mode 1 becomes 12 and every other mode becomes 10, and scr_res is reset
     * so the next iteration starts a new script of that mode.
     */
    public static boolean OnKey(int keyCode)
    {
        boolean res = true;
        if(ScriptManager.script_mode == 0 || ScriptManager.script_mode == 11) res = false;
        else
        {
            if(ScriptManager.script_mode == 1) ScriptManager.script_mode = 12;
            else ScriptManager.script_mode = 10;
            scr_res = -1;
            MainActivity.avar_next_scm();
        }

        return res;
    }

    //коэффициент усиления громкости для звуков
    private static void edit_volume(int from, int to)
    {
        // Scales slots from..to-1 once, right after their volumes are set. For example 0.05
        // becomes 0.2. Values above 1.0 are clamped in playSound.
        for(int i = from; i < to; i++) sounds_vols[i] *= 4.0f;
    }

    /**
     * The first call creates the pool and loads the two click sounds, which stay loaded for the
     * rest of the run. Later calls bring the optional sounds in line with game_settings[0]: they
     * load once when sound is on and nothing is loaded, and they stop and unload slots 2 and up
     * when sound is off. An IOException while opening an asset only prints a trace, and sounds
     * later in that call are not loaded.
     */
    public static void InitSound(boolean first)
    {
        try
        {
            if(first)
            {
                PicMan.animations_sounds[1] = -1;
                PicMan.animations_sounds[2] = -1;
                PicMan.animations_sounds[3] = 10;
                PicMan.animations_sounds[4] = 17;
                PicMan.animations_sounds[5] = 6;

                // Four simultaneous streams on the music stream; the last argument is the
                // SoundPool quality value, passed as 0.
                sound_pool = new SoundPool(SOUND_POOL_MAX_STREAMS, AudioManager.STREAM_MUSIC, 0);

                sounds_id[0] = sound_pool.load(MainActivity.assets.openFd("mfx/click0.mp3"), 1);
                sounds_vols[0] = 0.1f;

                sounds_id[1] = sound_pool.load(MainActivity.assets.openFd("mfx/click1.mp3"), 1);
                sounds_vols[1] = 0.5f;

                edit_volume(0, 2);
            }
            else
            {
                //загрузка не первоначальная - всё грузим только при переключении на звук
                if(SaveState.game_settings[0] == 1 && sounds_loaded == 0)
                {
                    sounds_id[2] = sound_pool.load(MainActivity.assets.openFd("mfx/click2.ogg"), 1);
                    sounds_vols[2] = 0.05f;

                    sounds_id[6] = sound_pool.load(MainActivity.assets.openFd("mfx/show_wind.mp3"), 1);
                    sounds_vols[6] = 0.1f;

                    sounds_id[8] = sound_pool.load(MainActivity.assets.openFd("mfx/wave.mp3"), 1);
                    sounds_vols[8] = 0.05f;

                    sounds_id[10] = sound_pool.load(MainActivity.assets.openFd("mfx/stuk.mp3"), 1);
                    sounds_vols[10] = 0.03f;

                    sounds_id[16] = sound_pool.load(MainActivity.assets.openFd("mfx/gong.mp3"), 1);
                    sounds_vols[16] = 0.025f;

                    //звук говорения
                    sounds_id[20] = sound_pool.load(MainActivity.assets.openFd("mfx/say.mp3"), 1);
                    sounds_vols[20] = 0.2f;

                    //взятие карт
                    sounds_id[21] = sound_pool.load(MainActivity.assets.openFd("mfx/take.mp3"), 1);
                    sounds_vols[21] = 0.01f;

                    sounds_id[22] = sound_pool.load(MainActivity.assets.openFd("mfx/aplod.mp3"), 1);
                    sounds_vols[22] = 0.1f;

                    // 24 covers every slot used up to 22. This count marks the optional sounds as
                    // loaded and bounds edit_volume and the unload loop; slots 0 and 1 keep their
                    // volumes from the first load.
                    sounds_loaded = 24;

                    edit_volume(2, sounds_loaded);
                }

                //удаляем звуки только когда переключаемся на "выключено"
                if (SaveState.game_settings[0] == 0 && sounds_loaded > 0)
                {
                    //пробуем остановить проигрывание всех звуков
                    stop_all_sounds();
                    //удаляем все звуки, кроме двух первых
                    for (int i = 2; i < sounds_loaded; i++) sound_pool.unload(sounds_id[i]);
                    sounds_loaded = 0;
                }
            }
        }
        catch (IOException io)
        {
            io.printStackTrace();
        }
    }

    /**
     * Returns 0 without playing when sound is off. Otherwise it plays slot id at its stored
     * volume, capped at 1.0, on both channels with priority 0 and the given loop count and rate,
     * and returns the new stream id. Example: slot 1 stores 0.5 * 4 = 2.0, so it plays at 1.0;
     * slot 21 stores 0.01 * 4 = 0.04.
     */
    public static int playSound(int id, int loop, float rate)
    {
        if(SaveState.game_settings[0] != 0)
        {
            float vol = sounds_vols[id];
            if (vol > 1.0f) vol = 1.0f;
            last_stream_id = sound_pool.play(sounds_id[id], vol, vol, 0, loop, rate);
            return last_stream_id;
        }
        return 0;
    }

    /**
     * Stops last_stream_id and the four ids below it, skipping ids of 0 or less. Example: with
     * last_stream_id 10 it stops 10, 9, 8, 7 and 6; with 3 it stops 3, 2 and 1.
     */
    public static void stop_all_sounds()
    {
        int tmp;
        for(int i = 0; i < SOUND_POOL_MAX_STREAMS + 1; i++)
        {
            tmp = last_stream_id - i;
            if(tmp > 0) sound_pool.stop(tmp);
        }
    }

    /**
     * Scratch matrix shared by DrawScene, GameTable and relod_persons; every use begins with
     * setScale, which replaces what an earlier caller left in it.
     */
    private static Matrix tmp_matrix = new Matrix();

    /**
     * Runs when the take-cards hand animation ends. It works out the side from take_cards_member,
     * refreshes the user's card form, redraws that side's hand fan at its new size unless that
     * side is the banker (who holds the deck instead), empties hand 0 and clears take_cards_member
     * so the table task stops triggering takes.
     */
    private static Runnable run_on_stop_anim_hand = new Runnable()
    {
        @Override
        public void run()
        {
            int p = GameAPI.take_cards_member == GameAPI.man ? POS_USER : POS_CPU;
            if(GameAPI.take_cards_member == GameAPI.man) UI.update_card_form(true);

            //ЕСЛИ НЕ БАНКИР - ГЕНЕРИРОВАТЬ
            if(p != GameAPI.bankir) Generat_Things.generate_card_thing(p, GameAPI.calc_col_cards_for(p));

            GameAPI.take_cards_member.picman.clearHand(0);
            GameAPI.take_cards_member = null;
        }
    };

    /**
     * Runs when upend_card_on_table's animation ends. It gathers the card numbers in that side's
     * hand into noms, which has room for only two, so the side must hold exactly two cards here.
     * add_card then puts them back on the table in slots 0 and 1 of that side, face up and without
     * scoring, before hand 0 is emptied and the member cleared.
     */
    private static Runnable run_on_stop_anim_hand_2 = new Runnable()
    {
        @Override
        public void run()
        {
            int i, p = GameAPI.take_cards_member == GameAPI.man ? POS_USER : POS_CPU;
            int[] noms = new int[2];
            int pos = 0;
            for(i = 0; i < card_place.length; i++)
            {
                if(card_place[i] == p)
                {
                    noms[pos] = i;
                    pos++;
                }
            }

            //добавить карты
            GameTable.add_card(noms, new int[] {0, 1}, p, p == POS_CPU ? 1 : 0, false, false);

            GameAPI.take_cards_member.picman.clearHand(0);
            GameAPI.take_cards_member = null;
        }
    };

    /**
     * Scratch paint for shadows and header text; color and text size are set right before each
     * use.
     */
    private static Paint tmp_paint = new Paint();

    /**
     * Draws in three modes. Mode 1 shows the background and the three level shadows, mode 11 only
     * the menu image (and returns without drawing characters), and every other mode shows the
     * background and the table. The two characters are then drawn with their oval shadows.
     */
    public static void DrawScene(Canvas canvas)
    {
        GamePerson gp;

        if(ScriptManager.script_mode == 1)
        {
            // With game_settings[1] on and a background loaded the bitmap is drawn; otherwise the
            // screen is filled white here and gray in the play mode below.
            if(SaveState.game_settings[1] == 1 && fon_game_bmp != null) canvas.drawBitmap(fon_game_bmp, 0, 0, null);
            else canvas.drawColor(Color.WHITE);

            float shadow_w = picman_scal * bmp_man_shadow.getWidth();
            float tw = (MainActivity.width * 1.0f / 3);
            // The screen is split into thirds and each shadow is centred in one. Example: width
            // 1200 gives tw = 400; a 100 px shadow at scale 2 is 200 wide, so _x = 100 and third i
            // starts at i * 400 + 100.
            float _x = (tw - shadow_w) / 2;
            // Places the shadows' bottom edge at the bot's vertical centre line, cpu.y1 +
            // scal_height / 2.
            float _y = GameAPI.cpu.y1 - picman_scal * bmp_man_shadow.getHeight() + GameAPI.cpu.scal_height / 2;

            for(int i = 0; i < 3; i++)
            {
                // The third whose index equals the current level, save_mass[0], gets no shadow.
                if(i == SaveState.save_mass[0]) continue;
                tmp_matrix.setScale(picman_scal, picman_scal);
                tmp_matrix.postTranslate(i * tw + _x, _y);
                canvas.drawBitmap(bmp_man_shadow, tmp_matrix, null);
            }

        }
        else if(ScriptManager.script_mode == 11)
        {
            tmp_matrix.setScale(fon_menu_spr.scal_x, fon_menu_spr.scal_y);
            // The menu image is drawn with the filtering GameTable.paint only while misc_ui_task
            // is not running.
            Paint _p = UI.misc_ui_task.runing ? null : GameTable.paint;
            canvas.drawBitmap(fon_menu_spr.bmp, tmp_matrix, _p);
            return;
        }
        else
        {
            if(SaveState.game_settings[1] == 1 && fon_game_bmp != null) canvas.drawBitmap(fon_game_bmp, 0, 0, null);
            else canvas.drawColor(Color.GRAY);
            GameTable.Draw(canvas);
        }
        //для обоих игроков рисуем людей
        for(int i = 0; i < 2; i++)
        {
            if(i == 0) gp = GameAPI.man;
            else gp = GameAPI.cpu;

            //за пределами экрана не рисуем
            if(gp.x1 > MainActivity.width) continue;

            //рисуем тень
            gp.shadow_rect.set(gp.x1, gp.y1, gp.x1 + gp.scal_width, gp.y1 + gp.scal_height);
            tmp_paint.setColor(Color.DKGRAY);
            canvas.drawOval(gp.shadow_rect, tmp_paint);

            // Other code only raises these flags; the canvas resize and rebuild happen here, once
            // per frame, right before main_bmp is drawn.
            if(gp.picman.need_recalc_canvas)
            {
                gp.picman.RecalcCanvasSize_ONE_CALL_FROM_DRAW();
                gp.setBmp(gp.picman.main_bmp);
            }

            if(gp.picman.need_rebuild) gp.picman.Rebuild_ONE_CALL();

            float delta_x, mscal;
            // A negative x scale flips the image to the left of the translate point, so the
            // mirrored offset uses draw_dx2 = width / 2 + center_x. Example: width 100 and
            // center_x 30 give offsets 20 and 80. In both cases image column 30 lands at x1 + 50 *
            // scale, the middle of the person's box.
            if(gp.mirror)
            {
                delta_x = picman_scal * gp.draw_dx2;
                mscal = -1;
            }
            else
            {
                delta_x = picman_scal * gp.draw_dx1;
                mscal = 1;
            }

            tmp_matrix.setScale(mscal * picman_scal, picman_scal);
            // anim_dy[0] adds the current animation's vertical bob to the fixed draw_dy offset,
            // and both are scaled with the image.
            tmp_matrix.postTranslate(gp.x1 + delta_x, gp.y1 + (gp.draw_dy + gp.picman.anim_dy[0]) * picman_scal);
            canvas.drawBitmap(gp.picman.main_bmp, tmp_matrix, null);
        }
    }

    private static void setNextScript()
    {
        // Picks a random script for the current mode and rewinds its instruction pointer to the
        // start.
        ScriptManager.tek_script = ScriptManager.getRandomScript(ScriptManager.script_mode, 0, 0);
        ScriptManager.ip = 0;
    }

    public static void nextScriptIteration()
    {
        // A result of -1, whether initial, from OnKey or returned by the script itself, ends the
        // current script; any other value lets the same script continue from its ip on the next
        // call.
        if(scr_res == -1) setNextScript();

        scr_res = ScriptManager.tek_script.run.run();
    }


    /**
     * Game rules and character actions shared by the scripts: scoring results, dealing, speech
     * bubbles, walking, moods and the hand animations that move cards.
     */
    static class GameAPI
    {
        /**
         * Loaded when GameAPI is first used, so Game.Init must already have set app.
         */
        public static final String dialog_idle_text[] = getMassResStr(R.string.idle_text);

        //тип игры, 0 - "блэкджек", 1 - "очко"
        public static int game_type = -1;

        public final static int[] vers_fart = {
                100, 100, 100, 100, 100, 100, 100, 100,
                100, 100, 100, 100, 100, 90, 80, 40,
                24, 8, 6, 2, 0, 0};

        /**
         * The user's character choices, picked by a negative level position in relod_persons; all
         * three use the same person with different garbs.
         */
        public final static PicMan.Person[] man_pers = {
                PicMan.pers[1],
                PicMan.pers[1],
                PicMan.pers[1]
        };

        public final static PicMan.Garb[] man_garb = {
                PicMan.garbs[1],
                PicMan.garbs[38],
                PicMan.garbs[39]
        };

        /**
         * Bot characters per level, indexed [save_mass[0]][position]; rows hold 3, 4 and 5
         * entries, matching the cpu_garbs rows.
         */
        public final static PicMan.Person[][] cpu_pers = {
                {
                        PicMan.pers[68],
                        PicMan.pers[68],
                        PicMan.pers[68]
                },
                {
                        PicMan.pers[69],
                        PicMan.pers[70],
                        PicMan.pers[70],
                        PicMan.pers[70]
                },
                {
                        PicMan.pers[71],
                        PicMan.pers[72],
                        PicMan.pers[72],
                        PicMan.pers[72],
                        PicMan.pers[72]
                }
        };

        /**
         * Bot garbs per level; the length of each row is the bound add_level_pos uses for positive
         * positions.
         */
        public final static PicMan.Garb[][] cpu_garbs = {
                {
                        PicMan.garbs[40],
                        PicMan.garbs[43],
                        PicMan.garbs[44]
                },
                {
                        PicMan.garbs[41],
                        PicMan.garbs[41],
                        PicMan.garbs[45],
                        PicMan.garbs[46]
                },
                {
                        PicMan.garbs[42],
                        PicMan.garbs[42],
                        PicMan.garbs[47],
                        PicMan.garbs[48],
                        PicMan.garbs[46]
                }
        };

        public final static String[][] cpu_garb_descr = {
                getMassResStr(R.string.bot0_cloths),
                getMassResStr(R.string.bot1_cloths),
                getMassResStr(R.string.bot2_cloths)
        };

        /**
         * All three are stored in save_mass (act at 5, pers at 7, stage at 8) by put_state and
         * restored by get_state.
         */
        public static int
                pers,   //текущий игрок, например, - POS_USER или POS_CPU
                act,    //текущее состояние выполнения шагов при сдаче карт
                stage;  //"подстадия" при разборе ситуации, у каждого действия (act) своя

        //кто банкир
        public static int bankir = -1;

        /**
         * Set by relod_persons from the table's screen position and the user's character width.
         */
        public static float
                pos_scene_x1,   //допустимая позиция игрока на сцене
                pos_scene_x2,   //допустимая позиция игрока на сцене
                pos_scene_y;    //допустимая позиция игрока на сцене

        public static GamePerson man, cpu;

        /**
         * The deck object held by the banker; relod_persons replaces it when the level's deck
         * changes.
         */
        public static PicMan.ObjThing obj_coloda;

        /**
         * Reads a string resource and splits it on '@' into its variants; a resource without '@'
         * gives a one-element array.
         */
        public static String[] getMassResStr(int id)
        {
            String s = app.getResources().getText(id).toString();
            return s.split("@");
        }

        //взять в правую ладонь первые карты
        public static void take_things_in_hand_1()
        {
            // Loops from POS_CPU (-2) to POS_USER (-1), so both sides are set. The banker gets the
            // deck in hand 1 and the other side gets its own fan from thing_cards (0 for the user,
            // 1 for the bot).
            GamePerson gp;
            for(int i = POS_CPU; i < POS_USER + 1; i++)
            {
                gp = get_person(i);
                gp.picman.clearHand(1);

                //колоду держит банкир, остальные - свои карты
                PicMan.ObjThing thing = bankir == i ? obj_coloda : Generat_Things.thing_cards[i == POS_CPU ? 1 : 0];
                gp.picman.SetThing(1, thing);
            }
        }

        /**
         * One Animation shared by every think call, created on first use with 9 tracks of 30
         * frames and 500 ms per frame, then cleared and refilled on each call.
         */
        public static PicMan.Animation think_anim = null;

        //передаем миллисекунды, на которые строим случайную анимацию раздумья
        public static MainActivity.Task think(GamePerson obj, int delay, boolean hands)
        {
            // Builds a random idle animation of about delay milliseconds from short segments, each
            // a few frames on one track of the body. It then plays it once on obj and returns the
            // running task. Segments whose track obj lacks, or whose hand frames clash with the
            // current leg frame, are dropped but still use up time.
            int i, treck_nom, col_kdrs;

            //создаем анимацию, если ее нет!
            if(think_anim == null)
            {
                think_anim = new PicMan.Animation();

                think_anim.tracks = new byte[9];
                think_anim.kadrs = new byte[9][30];
                think_anim.dx = new byte[9][30];
                think_anim.dy = new byte[9][30];

                think_anim.kadr_enbl = new boolean[30];

                think_anim.interval = 500;

                think_anim.name = "think_anim";
            }

            // One call in five also sets a random eye frame from 1 to 4 before the animation
            // starts.
            if(rnd.nextInt(5) == 0) obj.picman.setEyeKadr(obj.picman.bt9[8] != null, (byte)(rnd.nextInt(4) + 1));

            think_anim.col_tracks = 0;
            think_anim.max_kadr = 0;
            // Every frame slot starts at -1 with no offset, so tracks a segment does not touch
            // stay unchanged while it plays.
            for(i = 0; i < think_anim.tracks.length; i++)
                for(int j = 0; j < think_anim.kadrs[i].length; j++)
                {
                    think_anim.kadrs[i][j] = -1;
                    think_anim.dx[i][j] = 0;
                    think_anim.dy[i][j] = 0;
                }

            col_kdrs = 0;
            int mk, track9 = 0;
            byte[] dx = new byte[10];
            byte[] dy = new byte[10];
            byte[] kdrs = new byte[10];

            // Each segment subtracts 500 ms per frame even when rejected below, so the loop always
            // ends. Example: delay 2500 loses 1000 or 1500 per segment, so it ends after two or
            // three segments.
            while(delay > 0)
            {
                //сбрасываем кадры и смещения
                for(i = 0; i < kdrs.length; i++)
                {
                    kdrs[i] = -1;
                    dx[i] = 0;
                    dy[i] = 0;
                }

                //выбираем вариант движения
                while(true)
                {
                    // Chooses one of six motions; motion 1 moves a hand track, so it is redrawn
                    // when hands is false.
                    i = rnd.nextInt(6);
                    //no hand?
                    if(!hands && i == 1) continue;
                    break;
                }

                switch (i)
                {
                    case 0:
                        // Track 7: two random frames from 36–39.
                        track9 = 7;

                        col_kdrs = 2;
                        kdrs[0] = (byte)(rnd.nextInt(4) + 36);
                        kdrs[1] = (byte)(rnd.nextInt(4) + 36);
                        break;

                    case 1:
                        // Track 5 or 3: frames 1–2, with the first shifted by -2..2 pixels on each
                        // axis.
                        track9 = rnd.nextInt(2) == 1 ? 5 : 3;

                        col_kdrs = 2;
                        kdrs[0] = (byte)(rnd.nextInt(2) + 1);
                        dx[0] = (byte)(2 - rnd.nextInt(5));
                        dy[0] = (byte)(2 - rnd.nextInt(5));
                        kdrs[1] = (byte)(rnd.nextInt(2) + 1);
                        break;

                    case 2:
                        // Track 6 or 4: frame 0 with the first shifted by -2..2 pixels.
                        track9 = rnd.nextInt(2) == 1 ? 6 : 4;

                        col_kdrs = 2;
                        kdrs[0] = 0;
                        dx[0] = (byte)(2 - rnd.nextInt(5));
                        dy[0] = (byte)(2 - rnd.nextInt(5));
                        kdrs[1] = 0;
                        break;

                    case 3:
                        // Track 2: frame 0, first shifted by exactly ±1 on each axis.
                        track9 = 2;

                        col_kdrs = 2;
                        kdrs[0] = 0;
                        dx[0] = (byte)(1 - rnd.nextInt(2) * 2);
                        dy[0] = (byte)(1 - rnd.nextInt(2) * 2);
                        kdrs[1] = 0;
                        break;

                    case 4:
                        // Track 8: a random frame 0–4, sometimes offset by -1..1, then the track's
                        // default frame, or a random one when no default is set (-1).
                        track9 = 8;

                        col_kdrs = 2;
                        kdrs[0] = (byte)rnd.nextInt(5);

                        if(rnd.nextInt(2) == 1)
                        {
                            dx[0] = (byte)(1 - rnd.nextInt(3));
                            dy[0] = (byte)(1 - rnd.nextInt(3));
                        }

                        kdrs[1] = (byte)obj.picman.getDefKadr(8);
                        if(kdrs[1] == -1) kdrs[1] = (byte)(rnd.nextInt(5));
                        break;

                    case 5:
                        // Track 0: frame 3, then back to frame 0.
                        track9 = 0;

                        col_kdrs = 2;
                        kdrs[0] = 3;
                        kdrs[1] = 0;
                        break;
                }

                // Two segments in three get a third frame, which stays -1 with no offset from the
                // reset above.
                if(rnd.nextInt(3) < 2) col_kdrs++;

                //дельта по времени
                delay -= think_anim.interval * col_kdrs;

                //если такого трека нет - значит нельзя юзать
                if(obj.picman.bt9[track9] == null) continue;

                //для треков 3 и 5 проверяем доступность кадров при текущем положении ног
                if((track9 == 3) || (track9 == 5))
                {
                    // Tracks 3 and 5 are checked against enbl_kadrs for the current leg frame
                    // kadrs[0], with index 0 for track 3 and 1 for track 5. Entries at or below -1
                    // or at or above 99 are skipped, because they hold no frame number.
                    int leg_kdr = obj.picman.kadrs[0];
                    int nom = track9 == 3 ? 0 : 1;
                    boolean enbl = true;

                    for(i = 0; i < col_kdrs; i++)
                    {
                        if(kdrs[i] <= -1 || kdrs[i] >= 99) continue;
                        enbl = obj.picman.enbl_kadrs[leg_kdr][nom][kdrs[i]];
                        if(!enbl) break;
                    }

                    //если недоступные кадры - то пробуем заново
                    if(!enbl) continue;
                }

                //ищем номер трека
                treck_nom = -1;
                for(i = 0; i < think_anim.col_tracks; i++) if(think_anim.tracks[i] == track9)
                {
                    treck_nom = i;
                    break;
                }

                //если нет то создаем трек
                if(treck_nom == -1)
                {
                    // A new track is appended at col_tracks; the same track chosen again later
                    // reuses its row.
                    treck_nom = think_anim.col_tracks;
                    think_anim.tracks[treck_nom] = (byte)track9;
                    think_anim.col_tracks++;
                }

                //кладем значения в трек
                mk = think_anim.max_kadr;

                // Segments are laid end to end: the first starts at frame 0, each later one right
                // after max_kadr. Example: a 3-frame segment fills 0–2 (max 2), then a 2-frame one
                // fills 3–4 (max 4).
                if(mk > 0) mk++;
                for(i = 0; i < col_kdrs; i++)
                {
                    think_anim.kadrs[treck_nom][mk + i] = kdrs[i];
                    think_anim.dx[treck_nom][mk + i] = dx[i];
                    think_anim.dy[treck_nom][mk + i] = dy[i];
                }

                think_anim.max_kadr = (byte)(mk + col_kdrs - 1);
            }

            PicMan.ActiveAnimation aa = PicMan.getFreeActiveAnimation();
            // Enabled flags are recalculated after all frames are filled; the animation then runs
            // once.
            think_anim.CalcKadrsEnableds();
            aa.Set(obj, think_anim, 1);
            aa.Start();

            return aa;
        }

        //сколько на руках
        public static int calc_col_cards_for(int who)
        {
            // Counts cards whose place equals who, so pass POS_USER or POS_CPU to count a hand;
            // table slot numbers count only single slots.
            int res = 0;
            for(int i = 0; i < card_place.length; i++) if(card_place[i] == who) res++;
            return res;
        }

        /**
         * Index 0 is the bot and index 1 the user, as add_score maps them; col_tuzov counts aces
         * still scored as 11 (or both aces in type 1).
         */
        public static final int
                plr_scores[] = new int[2],
                col_tuzov[] = new int[2];

        /**
         * Returns the winner (POS_USER or POS_CPU), 0 for a draw, or 1 while play goes on. Busts
         * are checked first: a bot bust wins for the user even when the user is also over 21.
         * Points are compared only when act is -4 and stage is 2. Example: bot 19 and user 20 at
         * that point give POS_USER.
         */
        public static int test_end_game()
        {
            int res = 1;
            SaveState.flag_new_round = false;

            //если оба или любой перебрал
            SaveState.flag_perebor = plr_scores[0] > 21 || plr_scores[1] > 21;

            //перебрал бот
            if(plr_scores[0] > 21)
            {
                res = POS_USER;
            }
            //перебрал игрок
            else if(plr_scores[1] > 21)
            {
                res = POS_CPU;
            }
            else
            {
                //это значит последний кон
                if(act == -4 && stage == 2)
                {
                    //если у бота больше очков - победа за ботом
                    if(plr_scores[0] > plr_scores[1]) return POS_CPU;
                    //если у игрока - победа за игроком
                    if(plr_scores[0] < plr_scores[1]) return POS_USER;
                    //если очки одинаковы - ничья
                    if(plr_scores[0] == plr_scores[1]) return 0;
                }
            }

            return res;
        }

        //сбрасываем все карты игрока р
        public static void drop_all_cards(int p)
        {
            // Cards go to slots 0..n-1 of the player's side; side 1 is the bot's half of the
            // table.
            int[] noms = get_noms_cards_for(p);
            int[] poss = new int[noms.length];
            for(int i = 0; i < poss.length; i++) poss[i] = i;

            drop_card_on_table(noms, poss, p, p == POS_CPU ? 1 : 0, false, false);
        }

        //получить список карт, принадлежащих игроку p
        public static int[] get_noms_cards_for(int p)
        {
            // Two passes: the first sizes the result exactly and the second fills it in
            // card-number order.
            int i, col = 0;
            for(i = 0; i < card_place.length; i++) if(card_place[i] == p) col++;

            int[] res = new int[col];
            col = 0;

            for(i = 0; i < card_place.length; i++)
            {
                if(card_place[i] == p)
                {
                    res[col] = i;
                    col++;
                }
            }
            return res;
        }

        //берем случайную карту из колоды
        public static int get_random_card_from_colod(int who)
        {
            // Collects every card in a deck position (24 and up) and returns one uniformly. With
            // an empty deck Random.nextInt(0) throws IllegalArgumentException, so callers need at
            // least one card left.
            int i, col = 0;
            int[] crds = new int[card_place.length];
            for(i = 0; i < card_place.length; i++) if(card_place[i] >= 24)
            {
                crds[col] = i;
                col++;
            }
            return crds[rnd.nextInt(col)];
        }

        public static void show_toast(String str)
        {
            app.show_toast(str);
        }

        /**
         * Takes a free active animation from PicMan's pool, binds it to man and anim with the
         * repeat count, and optionally starts it; reset_to_def decides whether frames return to
         * defaults afterwards.
         */
        public static MainActivity.Task SetAnimation(GamePerson man, PicMan.Animation anim, int repeat, boolean start, boolean reset_to_def)
        {
            PicMan.ActiveAnimation aa = PicMan.getFreeActiveAnimation();
            aa.Set(man, anim, repeat);
            aa.need_reset_kadrs = reset_to_def;
            if(start) aa.Start();
            return aa;
        }

        public static MainActivity.Task SetAnimation(GamePerson man, PicMan.Animation anim, int repeat, boolean start)
        {
            return SetAnimation(man, anim, repeat, start, true);
        }

        /**
         * A single shared pause task: sleep marks it as waited on, and its run stops it once ip
         * reaches 1.
         */
        private static MainActivity.Task sleep_task = new MainActivity.Task(new Runnable()
        {
            @Override
            public void run()
            {
                //конец паузы
                if(sleep_task.ip == 1) sleep_task.Stop(false);
            }
        });

        //пауза
        public static void sleep(int time)
        {
            sleep_task.wait = true;
            sleep_task.Start(time);
        }

        /**
         * Plays the hand animation, and at frame 0 of it empties the player's fan with
         * generate_card_thing(pers, 0) and lays the cards down through add_card. It has no stop
         * handler, so take_cards_member is left as it was.
         */
        public static MainActivity.Task drop_card_on_table(
                final int[] noms,
                final int[] poss,
                final int pers,
                final int side,
                final boolean rubah,
                final boolean add_score)
        {
            Runnable run1 = new Runnable()
            {
                @Override
                public void run()
                {
                    Generat_Things.generate_card_thing(pers, 0);
                    GameTable.add_card(noms, poss, pers, side, rubah, add_score);
                }
            };

            return _go_hand(get_person(pers), 0, run1, null);
        }

        /**
         * take_cards_member must be set before the animation starts, because the hook and the stop
         * handler both read it to find the side.
         */
        public static MainActivity.Task take_card_on_table(GamePerson gp)
        {
            take_cards_member = gp;
            return _go_hand(gp, 1, run_take_cards_from_table, run_on_stop_anim_hand);
        }

        /**
         * Uses the same hand motion and frame-1 hook as a take; only the stop handler differs, and
         * it puts the two hand cards back onto the table.
         */
        public static MainActivity.Task upend_card_on_table(GamePerson gp)
        {
            take_cards_member = gp;
            return _go_hand(gp, 1, run_take_cards_from_table_2, run_on_stop_anim_hand_2);
        }

        /**
         * A pupil frame of 3 is used for drops (no stop handler) and 1 for takes and upends;
         * either way there is a one-in-six chance of a random eye frame. The hook fires at frame
         * hook_kdr, and on_stop runs when the animation ends.
         */
        private static MainActivity.Task _go_hand(GamePerson gp, int hook_kdr, Runnable on_hand, Runnable on_stop)
        {
            PicMan.ActiveAnimation aa;

            if(on_stop == null)
            {
                gp.picman.setPupilKadr(false, (byte)3);
                if(rnd.nextInt(6) == 1) gp.picman.setEyeKadr(true, (byte)(rnd.nextInt(4) + 1));
            }
            else
            {
                gp.picman.setPupilKadr(false, (byte)1);
                if(rnd.nextInt(6) == 1) gp.picman.setEyeKadr(true, (byte)(rnd.nextInt(4) + 1));
            }

            aa = (PicMan.ActiveAnimation)SetAnimation(gp, anim_take_cards, 1, true, true);
            aa.setHook(hook_kdr, on_hand);
            aa.onStop = on_stop;

            return aa;
        }


        /**
         * Fires mid-animation. It puts the table pile object in hand 0, plays the take sound, and
         * sizes the pile to that side's table count. _all_to then moves those cards into the hand
         * and off the table, so the count has to be taken before it.
         */
        private static final Runnable run_take_cards_from_table = new Runnable()
        {
            @Override
            public void run()
            {
                int p = take_cards_member == man ? POS_USER : POS_CPU;

                take_cards_member.picman.SetThing(0, Generat_Things.thing_cards[2]);
                playSound(21, 0, 0.7f);

                Generat_Things.generate_card_thing(0, GameTable.calc_on_table_for(p));

                GameTable._all_to(p);
            }
        };

        private static final Runnable run_take_cards_from_table_2 = new Runnable()
        {
            @Override
            public void run()
            {
                int p = take_cards_member == man ? POS_USER : POS_CPU;

                take_cards_member.picman.SetThing(0, Generat_Things.thing_cards[2]);
                playSound(21, 0, 0.7f);

                Generat_Things.generate_card_thing(0, GameTable.calc_on_table_for(p));

                GameTable._all_to(p);
            }
        };

        /**
         * The person whose hand is moving cards. It is set by all_to, take_card_on_table and
         * upend_card_on_table, and cleared by the stop handlers.
         */
        private static GamePerson take_cards_member = null;
        private static float
                walk_need_x, walk_need_y, walk_speed;
        private static GamePerson walk_man;
        private static MainActivity.Task walk_aa;

        /**
         * Every value other than POS_USER maps to the bot.
         */
        public static GamePerson get_person(int pers)
        {
            return pers == POS_USER ? man : cpu;
        }

        /**
         * Every value other than POS_CPU maps to the bot.
         */
        public static GamePerson get_opp_person(int pers)
        {
            return pers == POS_CPU ? man : cpu;
        }

        /**
         * Moves walk_man by walk_speed on each axis per tick, toward the target. Once both
         * remaining distances are under one step it snaps to the target and stops both the walk
         * animation and itself. x2 and y2 are kept at x1 + width and y1 + height.
         */
        private static final MainActivity.Task walk_tsk = new MainActivity.Task(new Runnable()
        {
            @Override
            public void run()
            {
                float tx = walk_man.x1;
                float ty = walk_man.y1;

                float dx = tx - walk_need_x;
                float dy = ty - walk_need_y;
                float mdx = Math.abs(dx);
                float mdy = Math.abs(dy);

                if(mdx >= walk_speed)
                {
                    if(dx < 0) tx += walk_speed;
                    else tx -= walk_speed;
                }

                if(mdy >= walk_speed)
                {
                    if(dy < 0) ty += walk_speed;
                    else ty -= walk_speed;
                }

                if(mdx < walk_speed && mdy < walk_speed)
                {
                    tx = walk_need_x;
                    ty = walk_need_y;

                    walk_aa.Stop(false);
                    walk_tsk.Stop(false);
                }

                walk_man.x1 = tx;
                walk_man.x2 = walk_man.width + tx;
                walk_man.y1 = ty;
                walk_man.y2 = walk_man.height + ty;
            }
        });

        /**
         * Only one walk runs at a time, because the target, speed and person are static.
         * walk_speed uses integer division of the screen width, so 1280 gives 6 pixels per tick
         * and 1000 gives 5.
         */
        public static void walk_to(GamePerson man, float x, float y, boolean hand_anim)
        {
            walk_man = man;
            walk_need_x = x;
            walk_need_y = y;
            walk_speed = MainActivity.width / 200;

            //mirror
            walk_man.mirror = x < walk_man.x1;

            // When hand_anim is false the last entry of PicMan.walk_anim is left out of the random
            // choice.
            int tmp = PicMan.walk_anim.length - (hand_anim ? 0 : 1);
            PicMan.Animation anim = PicMan.walk_anim[rnd.nextInt(tmp)];
            walk_aa = SetAnimation(walk_man, anim, -1, true, true);

            walk_tsk.setWait(true);
            walk_tsk.Start(50);
        }

        /**
         * Shortcuts over Say_: the default is a 500 ms pause after the text, waiting for it, and
         * starting at once; SayW also sets the bubble's own wait flag, and the boolean overload
         * uses 1000 ms.
         */
        public static MainActivity.Task Say(GamePerson obj, String str)
        {
            return Say_(obj, str, 500, true, true, false);
        }

        public static MainActivity.Task SayW(GamePerson obj, String str)
        {
            return Say_(obj, str, 500, true, true, true);
        }

        public static MainActivity.Task Say(GamePerson obj, String str, int after_delay)
        {
            return Say_(obj, str, after_delay, true, true, false);
        }

        public static MainActivity.Task Say(GamePerson obj, String str, int after_delay, boolean after_wait)
        {
            return Say_(obj, str, after_delay, after_wait, true, false);
        }

        public static MainActivity.Task Say(GamePerson obj, String str, boolean start)
        {
            return Say_(obj, str, 1000, true, start, false);
        }


        /**
         * Closes any bubble the speaker already shows, takes a free bubble, fills it with the
         * trimmed text and timing, and starts it if asked. It links the bubble to the speaker so
         * the next call can close it. obj may be null for a bubble with no owner.
         */
        public static MainActivity.Task Say_(GamePerson obj, String str, int after_delay, boolean after_wait, boolean start, boolean wt)
        {
            Clouds.Cloud cld;

            //если у владельца уже есть облачко - то его закрываем
            if(obj != null && obj.cloud != null) obj.cloud.Stop(false);

            //создаем облачко
            cld = Clouds.getFreeCloud();
            cld.SetPars(obj, str.trim(), after_delay, after_wait);
            cld.wait = wt;

            //запуск облачка
            if(start) cld.Start();

            //запоминаем само облачко!!
            if(obj != null) obj.cloud = cld;

            return cld;
        }

        /**
         * Clears both score and ace counters, the UI and the table, and sets stage to 0; get_state
         * calls it first so that restored cards score from zero.
         */
        public static void before_new_sub_game()
        {
            plr_scores[0] = 0;
            plr_scores[1] = 0;
            col_tuzov[0] = 0;
            col_tuzov[1] = 0;

            UI.reset();
            GameTable.reset();
            stage = 0;
        }

        /**
         * Indexed by mood 0–4 (mood starts at 2). mood_mouth gives the mouth frame when the
         * character has a mouth track; mood_eyes gives the eye frame otherwise.
         */
        private static byte[] mood_mouth = {4, 3, 0, 2, 2};
        private static byte[] mood_eyes = {3, 4, 1, 2, 2};

        /**
         * The first character decides whether frames reset to defaults after the animation ('+')
         * or keep its last pose ('-'); the rest is the animation name.
         */
        private static final String[] neg_anims = {
                "-SIT_DOWN",
                "-DESPAIR",
                "-DESPAIR+HANDS",
                "+DONT-KNOW",
                "+ПЛЕЧИ",
                "+HAND_WIN"
        };

        private static final String[] pos_anims = {
                "+JUMP",
                "+JUMP2",
                "+JUMP+HANDS",
                "+ПЛЕЧИ",
                "+HAND_WIN"
        };

        public static String getResStr(int id)
        {
            return app.getResources().getText(id).toString();
        }

        /**
         * Changes the mood by m, clamped to 0–4, and sets the face to match. A mouth frame comes
         * from mood_mouth, and then a random eye frame; without a mouth, the eye frame comes from
         * mood_eyes. When |m| is above 1 and need_anim is set, it may also play a random body
         * animation. Example: m = -3 from mood 2 gives mood 0 and mouth frame 4, which becomes 3
         * eight times in ten.
         */
        public static void addMood(GamePerson obj, int m, boolean need_anim)
        {
            if(m != 0)
            {
                obj.addMood(m);

                //теперь подумаем о рте и глазах
                boolean
                        have_mouth = obj.picman.bt9[8] != null,
                        have_eyes  = obj.picman.bt9[7] != null;

                //если есть рот - то там усе и о глазах тоже
                if(have_mouth)
                {
                    int mk = mood_mouth[obj.mood];
                    // Frame 4 stays only when nextInt(10) returns 0 or 1, two times in ten.
                    if(mk == 4 && Game.rnd.nextInt(10) > 1) mk = 3;
                    SetKadr(obj, true, 8, mk);
                    if(have_eyes) obj.picman.setEyeKadr(true, (byte)(Game.rnd.nextInt(4) + 1));
                }
                //если рта нет - то просто о глазах
                else if(have_eyes) obj.picman.setEyeKadr(true, mood_eyes[obj.mood]);

                if(have_eyes)
                {
                    //моргание в одном случае из ста
                    if(Game.rnd.nextInt(100) == 1) SetKadr(obj, true, 7, 0);

                    // A strong drop (m below -1) shifts the default pupils to frame 1 one time in
                    // three.
                    if(m < -1 && Game.rnd.nextInt(3) == 1)
                    {
                        obj.picman.setPupilKadr(true, (byte)1);
                    }
                }

                //анимации только если это разрешено!
                if(need_anim && Math.abs(m) > 1)
                {
                    //выбрать случайную
                    String[] str_anims = m > 0 ? pos_anims : neg_anims;
                    int r = Game.rnd.nextInt(str_anims.length);
                    String str = str_anims[r];
                    boolean reset_kadrs = str.charAt(0) == '+';

                    PicMan.Animation anim = PicMan.findAnimation(str.substring(1));

                    //если анимация не стоит уже - то ставим ее
                    if(obj.picman.testAnimation(anim) == 0)
                    {
                        PicMan.ActiveAnimation aa = (PicMan.ActiveAnimation)SetAnimation(obj, anim, 1, true);
                        aa.setWait(true);
                        aa.need_reset_kadrs = reset_kadrs;
                    }
                }
            }
        }

        /**
         * Sets a track's current frame, optionally also its default, and flags the image for
         * rebuild in the next DrawScene.
         */
        public static void SetKadr(GamePerson man, boolean def, int bt9, int kadr)
        {
            man.picman.kadrs[bt9] = kadr;
            if(def) man.picman.setDefKadr(bt9, kadr);
            man.picman.need_rebuild = true;
        }
    }

    //игровой стол
    static class GameTable extends MainActivity.Task
    {
        /**
         * The table: card slots on both sides, each card's drawn and target positions, and an
         * offscreen bitmap drawn through a perspective matrix. The instance is tbl, whose runnable
         * moves cards; everything else is static.
         */
        public GameTable(Runnable _r)
        {
            run = _r;
        }

        /**
         * Slots per side; table slot numbers run 0–11 for the user and 12–23 for the bot.
         */
        public static final int MAX_CARD = 12;

        /**
         * Number of entries in use in on_table and the parallel arrays; clean compacts them and
         * reset sets it to 0.
         */
        public static int col_on_table;

        //карты на столе
        public static int[] on_table = new int[MAX_CARD * 2];
        //кому принадлежит карта
        public static int[] on_table_owner = new int[GameTable.on_table.length];

        /**
         * Whether each table entry shows its back; read by _Redraw and saved as a negative place
         * by put_state.
         */
        private static boolean[] on_table_rubah = new boolean[GameTable.on_table.length];

        /**
         * Only empties the table list and requests a redraw; card_place is left as it is.
         */
        public static void reset()
        {
            col_on_table = 0;
            need_redraw = true;
        }

        private static String head_text;
        private static float head_text_x, head_text_y, head_text_size;

        /**
         * Shows save_mass[3] and save_mass[2] as "a:b", centred on the table bitmap, with its
         * baseline at 1.1 times the text size.
         */
        public static void update_head_text()
        {
            head_text = SaveState.save_mass[3] + ":" + SaveState.save_mass[2];

            tmp_paint.setTextSize(head_text_size);
            float tw = UIForm.getTextWidth(head_text, tmp_paint);

            head_text_x = (width - tw) * 0.5f;
            head_text_y = head_text_size * 1.1f;

            need_redraw = true;
        }

        /**
         * Every card whose place is not -999 goes to the deck in card-number order, at positions
         * 24, 25 and so on; -99 cards enter here too. pers and act are reset to -1.
         */
        public static void new_sub_game()
        {
            GameAPI.before_new_sub_game();

            int i, tek_pos = 24;

            //все существующие карты - в колоду
            for(i = 0; i < card_place.length; i++) if(card_place[i] != -999)
            {
                card_place[i] = tek_pos;
                tek_pos++;
            }

            GameAPI.pers = -1;
            GameAPI.act = -1;
        }

        //добавить карту на стол
        public static void _add_card(int nom, boolean rubah, boolean add_score)
        {
            // The side comes from card_place, which must already hold a table slot. Example: place
            // 14 gives c = 1 (bot) and slot 2, so x = width - margin_dx - ch and y =
            // cards_place_y[2]. Targets equal the current position, so the card stays put unless
            // the caller moves its starting point.
            int c, crd_pl;
            c = card_place[nom] < GameTable.MAX_CARD ? 0 : 1;
            crd_pl = card_place[nom] - c * GameTable.MAX_CARD;

            on_table[col_on_table] = nom;

            on_table_owner[col_on_table] = c == 0 ? POS_USER : POS_CPU;

            on_table_rubah[col_on_table] = rubah;

            //координаты новой карты
            int n = col_on_table * 2;
            tek_coord[n] = c == 0 ? margin_dx : width - margin_dx - ch;
            tek_coord[n + 1] = cards_place_y[crd_pl];

            //угол в градусах
            tek_ang[col_on_table] = rnd.nextInt(11) - 90 - 5;

            //координаты и угол - которые надо принять
            need_coord[n] = tek_coord[n];
            need_coord[n + 1] = tek_coord[n + 1];
            need_ang[col_on_table] = tek_ang[col_on_table];


            //количество карточек на столе - больше на одну!!
            col_on_table++;

            if(add_score)
            {
                // c is turned back into a person code because add_score takes POS_USER or POS_CPU.
                c = c != 0 ? POS_CPU : POS_USER;
                GameTable.add_score(nom, c);
            }

        }

        /**
         * Adds card nom's points to pers's total; index 1 is the user and index 0 the bot. In game
         * type 0 a bust with an ace still at 11 takes off 10 once per card added. Example: ace + 9
         * = 20, then 5 gives 25, which becomes 15 with no aces left. In type 1 two aces make
         * exactly 21.
         */
        public static void add_score(int nom, int pers)
        {
            int poss = pers == POS_USER ? 1 : 0;

            if(nom % 13 == 12) GameAPI.col_tuzov[poss]++;
            GameAPI.plr_scores[poss] += card_scores[nom];

            //при переборе туз считается за единицу
            if(GameAPI.game_type == 0 && GameAPI.plr_scores[poss] > 21 && GameAPI.col_tuzov[poss] > 0)
            {
                GameAPI.plr_scores[poss] -= 10;
                GameAPI.col_tuzov[poss]--;
            }

            //два туза в очко - это 21
            if(GameAPI.game_type == 1 && GameAPI.plr_scores[poss] == 22 && GameAPI.col_tuzov[poss] == 2)
            {
                GameAPI.plr_scores[poss] -= 1;
                GameAPI.col_tuzov[poss]--;
            }
        }

        //положить карты на стол с анимацией из руки
        public static MainActivity.Task add_card(int[] noms, int[] poss, int pers, int side, boolean rubah, boolean add_score)
        {
            // Each card's place is written first, because _add_card reads the side and slot from
            // it. The start point is then moved to the hand (x 0 or width - ch, y hand_coord, -90
            // degrees), so tbl slides it from the hand to its slot.
            playSound(8, 0, 1.0f);

            for(int i = 0; i < noms.length; i++)
            {
                int nom = noms[i];
                int crd_pl = poss[i] + side * GameTable.MAX_CARD; //0 -- игрок, 1 -- бот

                card_place[nom] = crd_pl;

                //кладем карты
                _add_card(nom, rubah, add_score);

                //начальная позиция - в руке
                int n = (col_on_table - 1) * 2;
                if(pers == POS_USER) tek_coord[n] = 0;
                else tek_coord[n] = width - ch;
                tek_coord[n + 1] = hand_coord;
                tek_ang[col_on_table - 1] = -90;
            }


            // Restarting tbl makes move_card_run ease the new cards toward their slots.
            tbl.setWait(true);
            tbl.Start(10);
            need_redraw = true;

            return tbl;
        }

        /**
         * Retargets every card on the table into where's hand column, regardless of owner. It
         * gives them all to that owner and sets take_cards_member, so the take animation starts
         * once the cards arrive. Cards are stacked 0.4 * cw apart around hand_coord. Example: 5
         * cards with cw 40 give dy 24 and a step of 16, starting at hand_coord - 40.
         */
        public static void all_to(int where)
        {
            int n;
            GameAPI.take_cards_member = where == POS_CPU ? GameAPI.cpu : GameAPI.man;

            int dy = (int)(0.6f * cw);
            float x = 0;
            float y = hand_coord - 0.5f * col_on_table * (cw - dy);

            if(where == POS_USER) x = 0;
            if(where == POS_CPU) x = width - ch;


            for(int i = 0; i < col_on_table; i++)
            {
                n = i * 2;

                //новый владелец и координаты
                on_table_owner[i] = where;
                need_coord[n] = x;
                need_coord[n + 1] = i * (cw - dy) + y;
                need_ang[i] = -90;
            }

            tbl.setWait(true);
            tbl.Start(10);

            playSound(8, 0, 0.7f);
        }

        //переносим карты владельца where со стола на руки
        private static void _all_to(int where)
        {
            // Writes the hand code into card_place for that owner's table cards; clean then drops
            // them from the table because their place is now negative.
            int nom;
            for(int i = 0; i < col_on_table; i++) if(on_table_owner[i] == where)
            {
                nom = on_table[i];

                card_place[nom] = where;
            }

            GameTable.clean();

            need_redraw = true;
        }

        /**
         * Removes every table entry whose card place is outside 0–23, shifting later entries and
         * all parallel arrays down by one. It repeats the scan after each removal until a full
         * pass finds nothing, so several removed cards keep their relative order.
         */
        public static void clean()
        {
            int i, n, pos;
            do
            {
                pos = -1;
                for(i = 0; i < col_on_table; i++)
                {
                    n = card_place[on_table[i]];
                    if(n < 0 || n >= MAX_CARD * 2)
                    {
                        pos = i;
                        break;
                    }
                }
                //удаляем карту на позиции pos
                if(pos > -1)
                {
                    for(i = pos; i < col_on_table - 1; i++)
                    {
                        on_table[i] = on_table[i + 1];

                        on_table_owner[i] = on_table_owner[i + 1];
                        on_table_rubah[i] = on_table_rubah[i + 1];

                        n = i * 2;
                        int n_ = (i + 1) * 2;
                        tek_coord[n] = tek_coord[n_];
                        tek_coord[n + 1] = tek_coord[n_ + 1];

                        tek_ang[i] = tek_ang[i + 1];

                        need_coord[n] = need_coord[n_];
                        need_coord[n + 1] = need_coord[n_ + 1];

                        need_ang[i] = need_ang[i+1];
                    }
                    col_on_table--;
                }
            }
            //пока есть что удалять
            while(pos > -1);
        }

        //сколько на столе принадлежит владельцу
        public static int calc_on_table_for(int who)
        {
            // Counts entries by current owner, which all_to may have changed from the side the
            // card was laid on.
            int col = 0;
            for(int i = 0; i < col_on_table; i++) if(on_table_owner[i] == who) col++;
            return col;
        }


        /**
         * Pairs of x, y per table entry: tek_coord is what _Redraw draws, and need_coord is where
         * move_card_run moves it.
         */
        private static final float[] tek_coord = new float[2 * GameTable.on_table.length]; //координаты для рисования
        private static final float[] need_coord = new float[2 * GameTable.on_table.length]; //нужные координаты при изменении состояния
        private static final float[] tek_ang = new float[GameTable.on_table.length], need_ang = new float[GameTable.on_table.length];

        private static int table_color = Color.rgb(0, 150, 0);

        //положение карт на столе
        private final static float[] cards_place_y = new float[MAX_CARD];
        /**
         * hand_coord is the vertical position of the hand column; min_coord_speed is the distance
         * below which a coordinate snaps to its target.
         */
        private static float hand_coord, min_coord_speed;


        //размеры и координаты стола
        static float width, height, height_head, margin_dx, margin_dy, ch, cw, x, y;

        /**
         * matrix maps the offscreen table bitmap onto the screen trapezoid; canvas draws into bmp;
         * paint filters and antialiases.
         */
        final static Matrix matrix = new Matrix();
        final static Canvas canvas = new Canvas();
        final static Paint paint = new Paint();
        static Bitmap bmp;

        private static Bitmap fon_tbl_bmp;
        /**
         * Scale from source card pixels to on-table size: cw / card_width.
         */
        private static float card_scal;

        public static Bitmap rub_bmp;

        /**
         * Sizes the table to half the screen width and full height, centred horizontally. It
         * prepares the offscreen bitmap and a pre-scaled background, spaces the slot rows, and
         * builds the perspective matrix. ch, the long side of a card, is a quarter of the table
         * width, and cw is two thirds of ch.
         */
        public static void Init()
        {
            paint.setAntiAlias(true);
            paint.setFilterBitmap(true);

            width = 0.5f * MainActivity.width;
            height = MainActivity.height;
            height_head = height * 0.25f;
            margin_dx = width * 0.05f;
            margin_dy = height * 0.025f;
            min_coord_speed = width * 0.05f;

            head_text_size = height * 0.3f;

            ch = width * 0.25f;
            cw = ch / 3 * 2;

            x = (MainActivity.width - width) / 2;
            y = 0;


            bmp = Bitmap.createBitmap((int)width, (int)height, Bitmap.Config.ARGB_8888);
            canvas.setBitmap(bmp);

            //фон стола
            fon_tbl_bmp = Bitmap.createBitmap((int)GameTable.width, (int)GameTable.height, Bitmap.Config.ARGB_8888);
            Sprite fon_spr = new Sprite();
            fon_spr.bmp = Sprite.loadImage(MainActivity.assets, "fon_tbl.jpg");
            fon_spr.setSize((int)GameTable.width, (int)GameTable.height);
            Game.tmp_matrix.setScale(fon_spr.scal_x, fon_spr.scal_y);

            Canvas canv_ = new Canvas();
            canv_.setBitmap(fon_tbl_bmp);
            canv_.drawBitmap(fon_spr.bmp, Game.tmp_matrix, paint);

            fon_spr.free();

            //распределение по вертикали - девять промежутков
            float _dy = (height - height_head - 3 * margin_dy) / 9;
            // Slot 0 sits just above the bottom margin and each later slot is _dy higher. Example:
            // height 720 gives a head of 180 and a margin of 18, so _dy = (720 - 180 - 54) / 9 =
            // 54 and the rows are at 702, 648, 594 and so on.
            for(int i = 0; i < cards_place_y.length; i++) cards_place_y[i] = height - margin_dy - i * _dy;

            // cw / 200 makes a 200 × 300 card exactly cw × ch, since ch is 1.5 times cw.
            card_scal = cw / Game.card_width;
            hand_coord = height * 0.8f;


            //перспектива игрового стола
            float dw = width * 0.2f;

            float bottom_space = MainActivity.height / 4;
            float top_space = MainActivity.height / 8;

            //учет банера
            float min_top_space = Bomda.banner_height * 1.05f;
            if(top_space < min_top_space) top_space = min_top_space;


            // Maps the bitmap rectangle onto a trapezoid whose top edge is inset by dw on each
            // side, top_space down from the top and bottom_space up from the bottom; the result is
            // then shifted to the table's x.
            matrix.setPolyToPoly(
                    new float[]{0, 0,
                            width, 0,
                            width, height,
                            0, height},
                    0,

                    new float[]{dw, top_space,
                            width - dw, top_space,
                            width, height - bottom_space,
                            0, height - bottom_space},
                    0,

                    4);
            matrix.postTranslate(x, y);

        }

        /**
         * Repaints the offscreen table: background or plain green by game_settings[2], then the
         * header text, then each entry rotated about its top-left corner and placed at its current
         * coordinates.
         */
        private static void _Redraw()
        {
            if(SaveState.game_settings[2] == 1 && fon_tbl_bmp != null)
            {
                canvas.drawBitmap(fon_tbl_bmp, 0,  0, null);
            }
            else canvas.drawColor(table_color);




            if(head_text != null)
            {
                tmp_paint.setTextSize(head_text_size);
                tmp_paint.setColor(Color.BLACK);
                canvas.drawText(head_text, head_text_x, head_text_y, tmp_paint);
            }

            // Cards are drawn unfiltered while tbl is moving them and filtered once it stops.
            Paint pnt = tbl.runing ? null : paint;

            int crd, n;
            float ang, dstX, dstY;
            Bitmap bmp;

            for(int i = 0; i < GameTable.col_on_table; i++)
            {
                crd = GameTable.on_table[i];
                n = i * 2;

                ang = GameTable.tek_ang[i];
                dstX = GameTable.tek_coord[n];
                dstY = GameTable.tek_coord[n + 1];

                // A face-down entry draws the level's table back; others draw the face for that
                // card number.
                bmp = on_table_rubah[i] ? rub_bmp : Game.cards_bmp[crd];

                Game.tmp_matrix.setScale(card_scal, card_scal, 0, 0);
                Game.tmp_matrix.postRotate(ang, 0, 0);
                Game.tmp_matrix.postTranslate(dstX, dstY);

                canvas.drawBitmap(bmp, Game.tmp_matrix, pnt);
            }

        }

        /**
         * Set by anything that changes the table; Draw clears it and repaints the offscreen bitmap
         * only then.
         */
        private static boolean need_redraw = true;

        //плавное перемещение карт к нужным координатам
        private final static Runnable move_card_run = new Runnable()
        {
            @Override
            public void run()
            {
                // Each tick moves each coordinate a third of the way to its target, and an angle a
                // third of its difference. A coordinate within min_coord_speed snaps, and an angle
                // within 1 degree snaps. Example: with a 300 px gap and a 32 px snap distance the
                // gap goes 300, 200, 133, 89, 59, 40, 26, then 0. When nothing moved the task
                // stops, and if all_to set take_cards_member the take animation starts.
                float dx, dy, da;
                int n;
                boolean finish = true;
                for(int i = 0; i < col_on_table; i++)
                {
                    n = i * 2;

                    dx = GameTable.need_coord[n] - GameTable.tek_coord[n];
                    dy = GameTable.need_coord[n + 1] - GameTable.tek_coord[n + 1];
                    da = GameTable.need_ang[i] - GameTable.tek_ang[i];

                    //а меняется?
                    if(dx != 0 || dy != 0 || da != 0)
                    {
                        finish = false;

                        float kdx, kdy, kda;
                        kdx = 3;
                        kdy = 3;
                        kda = 3;

                        if(Math.abs(dx) > min_coord_speed) GameTable.tek_coord[n] += dx / kdx;
                        else GameTable.tek_coord[n] = GameTable.need_coord[n];

                        if(Math.abs(dy) > min_coord_speed) GameTable.tek_coord[n + 1] += dy / kdy;
                        else GameTable.tek_coord[n + 1] = GameTable.need_coord[n + 1];

                        if(Math.abs(da) > 1) GameTable.tek_ang[i] += da / kda;
                        else GameTable.tek_ang[i] = GameTable.need_ang[i];
                    }
                }

                need_redraw = true;

                if(finish)
                {
                    if(GameAPI.take_cards_member != null)
                    {
                        GameAPI.take_card_on_table(GameAPI.take_cards_member);
                    }

                    //прекращение таймера
                    tbl.Stop(false);
                }
            }
        };



        /**
         * The offscreen bitmap is rebuilt only when flagged; it is always drawn through the
         * perspective matrix, filtered only while tbl is idle.
         */
        public static void Draw(Canvas canv)
        {
            if(need_redraw)
            {
                need_redraw = false;
                _Redraw();
            }
            canv.drawBitmap(bmp, matrix, tbl.runing ? null : paint);
        }
    }

    /**
     * A character on screen: its PicMan image, its box and draw offsets, mirroring, mood, and its
     * current speech bubble.
     */
    static class GamePerson
    {
        /**
         * width and height are the person's box in unscaled pixels, set by recalc_wh; draw_dx1,
         * draw_dx2 and draw_dy place main_bmp relative to that box.
         */
        public int width, height;
        public int draw_dx1, draw_dx2, draw_dy;

        int front;

        public float x1, x2, y1, y2;

        public float say_sound_speed;

        /**
         * The box size multiplied by Game.picman_scal, used for the oval shadow.
         */
        int scal_width, scal_height;

        PicMan picman;
        /**
         * When true, free leaves the PicMan image and bubble alone.
         */
        boolean dont_free = false;
        boolean mirror = false;

        /**
         * Kept in 0–4 by addMood; it indexes GameAPI.mood_mouth and mood_eyes.
         */
        private int mood;
        /**
         * Shared across persons: each new person takes the current value, and the value then steps
         * by 0.05 and wraps to 1.0 once above 1.3, so successive persons get slightly different
         * speech rates.
         */
        private static float var_say_sound_speed = 1.0f;

        private void addMood(int m)
        {
            mood += m;
            if(mood < 0) mood = 0;
            if(mood > 4) mood = 4;
        }

        private void init_()
        {
            mood = 2;

            recalc_wh();

            say_sound_speed = var_say_sound_speed;

            var_say_sound_speed += 0.05f;
            if(var_say_sound_speed > 1.3f) var_say_sound_speed = 1.0f;
        }

        /**
         * soc_dat is not read here; the person's image is built from prs and grb without extra
         * parts.
         */
        public GamePerson(int soc_dat, PicMan.Person prs, PicMan.Garb grb)
        {
            picman = new PicMan(prs, grb, null, null);
            init_();
        }

        public void free()
        {
            if(!dont_free)
            {
                picman.free();
                picman = null;
                cloud = null;
            }
        }

        private void recalc_wh()
        {
            //ширина - по ширине изображения "1"
            width = picman.imgs_w[1][0];
            //высота - половина ширины
            height = width / 2;

            // Negative when the image is taller than half the box, lifting the drawn image above
            // the box's centre line.
            draw_dy = height / 2 - picman.main_bmp_h;

            // Offsets that put image column center_x at the box middle; draw_dx2 is for the
            // mirrored draw.
            draw_dx1 = width / 2 - picman.center_x;
            draw_dx2 = width / 2 + picman.center_x;

            x2 = x1 + width;
            y2 = y1 + height;

            scal_width = (int)(Game.picman_scal * width);
            scal_height = (int)(Game.picman_scal * height);
        }

        private final RectF shadow_rect = new RectF();

        /**
         * The bitmap argument is not stored; the call only refreshes sizes from the current picman
         * images.
         */
        public void setBmp(Bitmap b)
        {
            recalc_wh();
        }

        int say_speed = 50;

        int[] leg_sounds = {-1, -1, -1};

        Clouds.Cloud cloud = null;

        public void clearHand(int hnd)
        {
            picman.clearHand(hnd);
        }

        /**
         * Returns four box-relative values for a speech bubble: centre x, anchor y, right edge and
         * left edge. With a mouth track (8) they come from the mouth position and size. Otherwise
         * they come from the upper body track, 2 if present or else 1.
         */
        public int[] getCordsForTextCloud()
        {
            int cw = 0, top = 1;

            if(picman.bt9[2] != null) top = 2;

            int cx, cy;
            if(picman.bt9[8] != null)
            {
                cx = picman.tails_dx[8];
                cy = picman.tails_dy[8] + picman.imgs_h[8][0] * 2;
                cw = picman.imgs_w[8][0];
            }
            else
            {
                cx = (int)(picman.imgs_w[top][0] * 0.5f);
                cy = (int)(picman.imgs_h[top][0] * 0.25f);
            }

            int n = 0;
            int[] res = new int[4];
            res[n++] = width / 2;
            res[n++] = height / 2 - picman.imgs_h[0][0] + picman.tails_dy[top] + cy;

            int cxx = width / 2 - picman.tails_dx[1] - picman.imgs_w[1][0] / 2 + picman.tails_dx[top];

            //right
            res[n++] = cxx + (int)(1.1f * picman.imgs_w[top][0]);

            //left
            res[n++] = cxx + cx - cw / 2;

            return res;
        }

        /**
         * Moves the box and keeps x2 and y2 consistent with the current width and height.
         */
        public void set_position(float x, float y)
        {
            x1 = x;
            x2 = x1 + width;
            y1 = y;
            y2 = y1 + height;
        }
    }

    //мелкие случайные движения глаз и реплики при ожидании хода
    static class MiscActionTask extends MainActivity.Task
    {
        /**
         * Weights passed to PicMan.rnd2 to choose between mode 0 (blink) and mode 1 (pupil shift).
         */
        static final int[] misc_rnds = {200, 40};
        /**
         * mode -1 means choose a new action next run; phase 0 starts an action and phase 1 undoes
         * it.
         */
        private int mode = -1, phase = 0;

        /**
         * When the wait for the user's move began; 0 means not timing.
         */
        public long user_wait_time = 0;

        private static final int[] eye_tracks = { 7 };

        private int idle_delay = 1000;

        /**
         * Conditions 1 and 2 both require an eye track, a current eye frame other than 0, and no
         * animation using track 7; any other condition value returns false.
         */
        private static boolean test(int usl, GamePerson gp)
        {
            boolean res = true;

            if(usl == 1)
            {
                //на случай того, что нет треков
                if(gp.picman.bt9[7] == null || gp.picman.getEyeKadr(false) == 0 || !Game.is_freeAnimTracks(gp, eye_tracks)) res = false;
            }
            else if(usl == 2)
            {
                //на случай того, что нет треков
                if(gp.picman.bt9[7] == null || gp.picman.getEyeKadr(false) == 0 || !Game.is_freeAnimTracks(gp, eye_tracks)) res = false;
            }
            else res = false;

            return res;
        }

        public MiscActionTask()
        {
            // Task kind 2 with priority 1, first run after idle_delay.
            vid = 2;
            prioritet = 1;

            TaskDelay(idle_delay);

            run = new Runnable()
            {
                @Override
                public void run()
                {
                    //в момент ожидания хода пользователя бот иногда что-то говорит
                    if(GameAPI.pers == POS_USER && UI.bmp_state == 2 && ScriptManager.script_mode == 7)
                    {
                        if(user_wait_time == 0) user_wait_time = System.currentTimeMillis();
                        else
                        {
                            delta = System.currentTimeMillis() - user_wait_time;
                            // After 15 s of waiting the bot speaks a random idle line half the
                            // time, and the timer restarts either way, so the next chance comes 15
                            // s later.
                            if(delta > 15000)
                            {
                                if(Game.rnd.nextInt(2) == 1) GameAPI.Say(GameAPI.cpu, ScriptManager.RndStr(GameAPI.dialog_idle_text)).setWait(false);

                                //цикл работы начнется заново
                                user_wait_time = 0;
                            }
                        }
                    }
                    else user_wait_time = 0;

                    // A person freed between phases resets the action so phase 1 does not touch a
                    // missing image.
                    if(obj == null || obj.picman == null) mode = -1;

                    if(mode == -1)
                    {
                        mode = PicMan.rnd2(misc_rnds, misc_rnds.length);
                        phase = 0;
                    }

                    if(mode == 0)
                    {
                        if(phase == 0)
                        {
                            obj = getRandomPerson();

                            if(obj == null)
                            {
                                mode = -1;
                                return;
                            }

                            //закрываем глаза
                            obj.picman.setEyeKadr(false, (byte)0);
                            obj.picman.need_rebuild = true;

                            // Eyes stay shut for 200, 400 or 600 ms before phase 1 restores the
                            // default eye frame.
                            int tim = (Game.rnd.nextInt(3) + 1) * 200;

                            TaskDelay(tim);
                            phase++;
                            return;
                        }
                        else if(phase == 1)
                        {
                            obj.picman.setEyeKadr(false, (byte)obj.picman.getEyeKadr(true));
                            obj.picman.need_rebuild = true;
                        }
                    }

                    if(mode == 1)
                    {
                        if(phase == 0)
                        {
                            obj = getRandomPerson();
                            if(obj == null)
                            {
                                mode = -1;
                                return;
                            }

                            int tmp = obj.picman.getPupilKadr(false);

                            //выбираем другое положение зрачков
                            int k;
                            // Draws until the new pupil frame differs from the current one, so the
                            // eyes always visibly move.
                            do
                            {
                                k = Game.rnd.nextInt(4);
                            }
                            while(k == tmp);

                            obj.picman.setPupilKadr(false, (byte)k);
                            obj.picman.need_rebuild = true;

                            // The glance lasts 600, 1200 or 1800 ms; phase 1 restores the default
                            // pupils only if the eye track is still free.
                            int tim = (Game.rnd.nextInt(3) + 1) * 600;

                            TaskDelay(tim);
                            phase++;
                            return;
                        }
                        else if(phase == 1)
                        {
                            if(test(2, obj))
                            {
                                obj.picman.setPupilKadr(false, (byte)obj.picman.getPupilKadr(true));
                                obj.picman.need_rebuild = true;
                            }
                        }
                    }

                    //цикл завершен
                    TaskDelay(idle_delay);
                    mode = -1;
                }
            };
        }

        //время ожидания реакции от пользователя
        public long delta;

        /**
         * Either character with equal odds; null only when that character does not exist yet.
         */
        private GamePerson getRandomPerson()
        {
            int r = Game.rnd.nextInt(2);
            return r == 0 ? GameAPI.man : GameAPI.cpu;
        }

        /**
         * Clears the action state and target person so a restart begins with a fresh choice.
         */
        @Override
        public void Stop(boolean avar)
        {
            mode = -1;
            phase = 0;
            obj = null;
            super.Stop(avar);
        }
    }

    /**
     * Redraws the card fans and the table pile that characters hold, as backs spread across a
     * fixed-size bitmap.
     */
    public static class Generat_Things
    {
        //пачки карт в руках
        public final static PicMan.ObjThing[] thing_cards = new PicMan.ObjThing[3];

        /**
         * The hand-size back for the current level, set by relod_persons.
         */
        public static Bitmap rub_bmp;

        private final static int rubah_width = 26;
        private final static int rubah_height = 39;

        private static Canvas canv = new Canvas();
        /**
         * Last card count drawn for each thing; generate_card_thing redraws only when the count
         * changes.
         */
        private static int[] cols = new int[thing_cards.length];

        /**
         * Things 0 and 1 (user and bot fans) are 60 px wide and thing 2 (the pile from the table)
         * is 40 px; all are one back high.
         */
        public static void Init()
        {
            for(int i = 0; i < thing_cards.length; i++)
            {
                thing_cards[i] = new PicMan.ObjThing(i < 2 ? 60 : 40, rubah_height);
                thing_cards[i].vid = 1;
                if(i < 2) thing_cards[i].x1 = 15;
                else thing_cards[i].x1 = 20;
                thing_cards[i].y = 41;

                cols[i] = 0;
            }
        }

        /**
         * POS_USER selects thing 0, POS_CPU thing 1 and any other value thing 2. The count is
         * capped at 13. Example: a 60 px fan of 5 gives dx = (60 - 26) / 4 = 8.5, so backs are
         * drawn at 0, 8.5, 17 and 25.5 and the last at 34. One card in the pile is centred at 7.
         */
        public static void generate_card_thing(int pers, int col)
        {
            int i, j;
            float dx;

            i = 2;
            if(pers == POS_USER) i = 0;
            if(pers == POS_CPU) i = 1;

            // col 0 clears the bitmap to transparent, leaving an empty hand.
            if(col > 13) col = 13;
            if(col != cols[i])
            {
                cols[i] = col;

                PicMan.ObjThing ot = thing_cards[i];

                Bitmap bmp = ot.getBmp();
                bmp.eraseColor(Color.TRANSPARENT);


                if(col != 0)
                {
                    //рисуем рубашки веером
                    canv.setBitmap(bmp);
                    dx = (1.0f * (bmp.getWidth() - Generat_Things.rubah_width)) / (col - 1);
                    for(j = 0; j < col - 1; j++) canv.drawBitmap(rub_bmp, j * dx, 0, null);


                    int x = 0;
                    if(col > 1) x = bmp.getWidth() - Generat_Things.rubah_width;
                    if(i == 2 && col == 1) x = (bmp.getWidth() - Generat_Things.rubah_width) / 2;
                    canv.drawBitmap(rub_bmp, x, 0, null);
                }

                ot.setBmp(bmp);
            }
        }
    }

    /**
     * Keeps settings and game progress in SharedPreferences as comma-separated integers, and moves
     * data between save_mass and the live game.
     */
    public static class SaveState
    {
        private final static int COL_TEH_PAR = 10;

        /**
         * Layout: 0 level, 1 signed position within the level, 2 and 3 the header score, 4
         * previous result, 5 act, 6 banker, 7 current player, 8 stage, 9 game type, then one entry
         * per card from index 10 (COL_TEH_PAR).
         */
        public static int save_mass[] = new int[Game.card_place.length + COL_TEH_PAR];

        /**
         * 0 sound, 1 game background image, 2 table background image; 1 means on.
         */
        public static int[] game_settings = new int[3];

        /**
         * Writes the settings as text such as "1,0,1" and commits synchronously.
         */
        public static void save_game_settings()
        {
            String str = "";
            for(int i = 0; i < game_settings.length; i++)
            {
                if(i != 0) str += ",";
                str += String.valueOf(game_settings[i]);
            }

            SharedPreferences.Editor ed = MainActivity.settings.edit();
            ed.putString(KEY_GAME_SETTINGS, str);
            ed.commit();
        }

        /**
         * Without saved text every setting defaults to 1. Saved text is parsed with
         * Integer.valueOf, which throws NumberFormatException on a non-numeric part.
         */
        public static void load_game_settings()
        {
            String str = MainActivity.settings.getString(KEY_GAME_SETTINGS, null);
            if(str != null)
            {
                String[] strs = str.split(",");
                for(int i = 0; i < strs.length; i++) game_settings[i] = Integer.valueOf(strs[i]);
            }
            else
            {
                for(int i = 0; i < game_settings.length; i++) game_settings[i] = 1;
            }
        }

        public static int get_save_mass(int nom)
        {
            return save_mass[nom];
        }

        /**
         * Set by add_level_pos and test_end_game for the scripts to read; flag_change_mode means
         * the level cycle has finished and the game type changed.
         */
        public static boolean
                flag_change_cloth,
                flag_new_level,
                flag_new_round,
                flag_change_mode,//смена колоды
                flag_perebor;

        public static int flag_pred_result;

        private final static String KEY_SAVE_STATE = "SAVE_STATE";
        private final static String KEY_GAME_SETTINGS = "GAME_SETTINGS";


        //пишем состояние в save_mass
        public static void put_state()
        {
            // Copies the game variables into slots 4–8. Each card's place is stored with +1000 so
            // every code is positive, and negated for a face-down table card. Example: a card in
            // the user's hand (-1) saves as 999, a face-down card in slot 3 as -1003, and a card
            // at -999 as 1.
            int i, cp, n;

            save_mass[4] = flag_pred_result;
            save_mass[5] = GameAPI.act;
            save_mass[6] = GameAPI.bankir;
            save_mass[7] = GameAPI.pers;
            save_mass[8] = GameAPI.stage;


            for(i = 0; i < card_place.length; i++)
            {
                n = i + COL_TEH_PAR;
                cp = card_place[i];

                //место карты со смещением +1000
                save_mass[n] = cp + 1000;

                //карта на столе рубашкой вверх - сохраняем со знаком минус
                if(cp > -1 && cp < GameTable.MAX_CARD * 2) for(int i2 = 0; i2 < GameTable.col_on_table; i2++)
                {
                    if(GameTable.on_table[i2] == i && GameTable.on_table_rubah[i2])
                    {
                        save_mass[n] = -save_mass[n];
                        break;
                    }
                }
            }
        }

        /**
         * Saves save_mass exactly as it is, so put_state must run first for the live game state to
         * be included.
         */
        public static void save_state()
        {
            String str = "";
            for(int i = 0; i < save_mass.length; i++)
            {
                if(i != 0) str += ",";
                str += String.valueOf(save_mass[i]);
            }

            SharedPreferences.Editor ed = MainActivity.settings.edit();
            ed.putString(KEY_SAVE_STATE, str);
            ed.commit();
        }

        /**
         * Moves the position by add. When |position| reaches the row length (bot garbs for
         * positive, user garbs for negative), the level changes and the position resets. Example:
         * level 0, position 2 plus 1 gives 3, which reaches 3 and goes to level 1, position 0.
         * Level 0 at position -2 minus 1 cannot go lower, so it stays at level 0 and returns to
         * -2. Passing level 2 toggles the game type and restarts at level 0.
         */
        public static void add_level_pos(int add)
        {
            int old_level = save_mass[0];
            int old_level_pos = save_mass[1];

            flag_change_mode = false;

            save_mass[1] += add;

            int msm1 = Math.abs(save_mass[1]);
            int max = save_mass[1] > 0 ? GameAPI.cpu_garbs[save_mass[0]].length : GameAPI.man_garb.length;

            //если выходим за границы активной линейки - то меняем уровень
            if(msm1 >= max)
            {
                if(save_mass[1] > 0) save_mass[0]++;
                else save_mass[0]--;

                int old = save_mass[1] - add;
                save_mass[1] = 0;

                //ниже нулевого уровня не опускаемся
                if(save_mass[0] < 0)
                {
                    save_mass[0] = 0;
                    save_mass[1] = old;
                }

                //если все уровни прошли, то меняем колоду
                if(save_mass[0] > 2)
                {
                    flag_change_mode = true;
                    save_mass[9] = save_mass[9] == 0 ? 1 : 0;
                    save_mass[0] = 0;
                    save_mass[1] = 0;
                }
            }

            flag_new_level = old_level != save_mass[0];
            flag_change_cloth = old_level != save_mass[0] || old_level_pos != save_mass[1];
        }

        /**
         * Level whose background is currently in fon_game_bmp; -1 when none is loaded.
         */
        private static int tek_fon_sprite = -1;

        //установить персонажей, фон и колоду по сохраненному состоянию
        public static void relod_persons()
        {
            // Makes the live objects match save_mass: backs and deck for the level, both
            // characters for the level and position, scene bounds, the background bitmap, and the
            // card faces and score table for the game type. Objects already matching are kept, so
            // calling it again is cheap.
            PicMan.Person[] need_prs;
            PicMan.Garb[] need_grb;
            GamePerson gp;
            int i, man_nom = 0, cpu_nom = 0;

            //рубашки карт для текущего уровня
            GameTable.rub_bmp = Game.rubah_bmp[save_mass[0] * 2];
            Generat_Things.rub_bmp = Game.rubah_bmp[save_mass[0] * 2 + 1];

            //колода для текущего уровня
            PicMan.Thing th = PicMan.things[save_mass[0] + 178];
            // A new deck object is made only when the level's deck differs; the old one is first
            // taken out of its owner's hand 1.
            if(GameAPI.obj_coloda == null || GameAPI.obj_coloda.th != th)
            {
                if(GameAPI.obj_coloda != null)
                {
                    if(GameAPI.obj_coloda.owner != null) GameAPI.obj_coloda.owner.clearHand(1);
                    GameAPI.obj_coloda.free();
                }

                GameAPI.obj_coloda = new PicMan.ObjThing(th);
            }


            // A positive position picks the bot's garb and a negative one the user's; the other
            // side uses index 0.
            if(save_mass[1] > 0) cpu_nom = save_mass[1];
            if(save_mass[1] < 0) man_nom = -save_mass[1];

            need_prs = new PicMan.Person[]{GameAPI.man_pers[man_nom], GameAPI.cpu_pers[save_mass[0]][cpu_nom]};
            need_grb = new PicMan.Garb[]{GameAPI.man_garb[man_nom], GameAPI.cpu_garbs[save_mass[0]][cpu_nom]};


            for(i = 0; i < 2; i++)
            {
                gp = i == 0 ? GameAPI.man : GameAPI.cpu;

                //объекта нет - или он не равен конфигурации - тогда создаем/перезагружаем!
                if(gp == null || gp.picman == null || gp.picman.person != need_prs[i] || gp.picman.garb != need_grb[i])
                {
                    if(gp != null && gp.picman != null)
                    {
                        gp.picman.clearHand(0);
                        gp.picman.clearHand(1);
                        gp.free();
                    }

                    gp = new GamePerson(0, need_prs[i], need_grb[i]);
                    gp.picman.setDefKadr(3, 2);
                    gp.picman.setDefKadr(5, 2);

                    //сброс всех кадров
                    gp.picman.ResetKadrsToDefs(false);

                    // New characters start just off the right edge, where DrawScene skips them.
                    gp.x1 = MainActivity.width + 1;

                    //сохраняем назад
                    if(i == 0) GameAPI.man = gp;
                    else
                    {
                        gp.mirror = true;
                        GameAPI.cpu = gp;
                    }
                }
            }


            GameAPI.pos_scene_x1 = GameTable.x - GameAPI.man.width * Game.picman_scal;
            GameAPI.pos_scene_x2 = GameTable.x + GameTable.width;
            GameAPI.pos_scene_y = MainActivity.height * 3 / 4;


            boolean need_reload_fon = false;
            if(game_settings[1] == 0)
            {
                //если бмп не пустой то удаляем его
                if(Game.fon_game_bmp != null && !Game.fon_game_bmp.isRecycled())
                {
                    Game.fon_game_bmp.recycle();
                    Game.fon_game_bmp = null;
                    tek_fon_sprite = -1;
                }
            }
            else
            {
                // Loads the background only when the stored level differs, including after it was
                // recycled (-1).
                need_reload_fon = tek_fon_sprite != save_mass[0];
            }




            if(need_reload_fon)
            {
                if(Game.fon_game_bmp == null) Game.fon_game_bmp = Bitmap.createBitmap(MainActivity.width, MainActivity.height, Bitmap.Config.ARGB_8888);

                Sprite fon_spr = new Sprite();
                String str = "fon" + String.valueOf(save_mass[0]) + ".jpg";
                fon_spr.bmp = Sprite.loadImage(MainActivity.assets, str);
                fon_spr.setSize(MainActivity.width, MainActivity.height);
                Game.tmp_matrix.setScale(fon_spr.scal_x, fon_spr.scal_y);

                Canvas canvas = new Canvas();
                canvas.setBitmap(Game.fon_game_bmp);
                canvas.drawBitmap(fon_spr.bmp, Game.tmp_matrix, GameTable.paint);
                fon_spr.free();

                tek_fon_sprite = save_mass[0];
            }

            if(GameAPI.game_type != SaveState.save_mass[9])
            {
                GameAPI.game_type = SaveState.save_mass[9];
                Game.card_scores = GameAPI.game_type == 0 ? Game.card_scores_er : Game.card_scores_ru;

                String[] strs = new String[Game.card_place.length];
                for(i = 0; i < Game.card_place.length; i++)
                {
                    int crd = i % 13;
                    // Type 1 gets no name for indexes 0–3 of a suit, and indexes 9–12 use the "_"
                    // image. Example: card 22 (index 9 in its suit) loads "22_.png" in type 1 and
                    // "22.png" in type 0.
                    if(GameAPI.game_type == 1 && crd < 4) continue;
                    strs[i] = String.valueOf(i) + ((crd > 8 && GameAPI.game_type == 1) ? "_" : "") + ".png";
                }

                Bitmap[] bmps = Game.cards_pimg.getImages(strs, false);

                if(Game.cards_bmp == null) Game.cards_bmp = new Bitmap[Game.card_place.length];
                for(i = 0; i < Game.card_place.length; i++)
                {
                    if(Game.cards_bmp[i] != null && !Game.cards_bmp[i].isRecycled()) Game.cards_bmp[i].recycle();

                    Game.cards_bmp[i] = bmps[i];

                    // Marks each card by whether it has a face in this deck; this runs only when
                    // the game type changes and replaces any earlier place.
                    if(Game.cards_bmp[i] == null) Game.card_place[i] = -999;
                    else Game.card_place[i] = -99;
                }
            }
        }

        /**
         * Fills save_mass from the saved text. Without saved text everything starts at 0, and the
         * game type depends on the device language: type 1 for the listed language codes, type 0
         * for any other.
         */
        public static void load_state()
        {
            String str = MainActivity.settings.getString(KEY_SAVE_STATE, null);

            if(str != null)
            {
                String[] strs = str.split(",");
                for(int i = 0; i < strs.length; i++) save_mass[i] = Integer.valueOf(strs[i]);
            }
            else
            {
                //если чистый запуск - то обнуляем все до нулей
                for(int i = 0; i < save_mass.length; i++) save_mass[i] = 0;

                //для русскоязычных регионов - очко, для остальных - блэкджек
                String locale = app.getResources().getConfiguration().locale.getLanguage().toUpperCase();
                String[] rus = {"BE", "KK", "RU", "UK", "UZ"};
                boolean find = false;
                for(int i = 0; i < rus.length; i++) if(locale.equals(rus[i]))
                {
                    find = true;
                    break;
                }

                if(find) save_mass[9] = 1;
                else save_mass[9] = 0;
            }
        }

        public static void get_state()
        {
            // Scores are reset first, because restoring adds the points of every card in hand or
            // on the table.
            GameAPI.before_new_sub_game();

            int i;

            int tbl_crd[] = new int[GameTable.MAX_CARD * 2], col_tbl_crd = 0;
            boolean tbl_rbh[] = new boolean[tbl_crd.length], rubah;

            flag_pred_result = save_mass[4];
            GameAPI.act = save_mass[5];
            GameAPI.bankir = save_mass[6];
            GameAPI.pers = save_mass[7];
            GameAPI.stage = save_mass[8];

            //место карты хранится со смещением +1000, отрицательное - рубашкой вверх
            int crd;
            for(i = 0; i < card_place.length; i++)
            {
                crd = save_mass[i + COL_TEH_PAR];
                rubah = crd < 0;
                crd = Math.abs(crd);

                card_place[i] = crd - 1000;

                // Places of -2 and above are hand, table or deck; hand cards score at once, table
                // cards are collected, and deck cards (24 and up) are left alone.
                if(card_place[i] >= -2)
                {
                    //карта на руках - считаем очки
                    if(card_place[i] < 0) GameTable.add_score(i, card_place[i]);

                    //карта на столе - запоминаем
                    else if(card_place[i] < GameTable.MAX_CARD * 2)
                    {
                        tbl_crd[col_tbl_crd] = i;
                        tbl_rbh[col_tbl_crd] = rubah;
                        col_tbl_crd++;
                    }
                }
            }

            //упорядочиваем
            boolean sort;
            // Sorts the collected table cards by slot so _add_card rebuilds the entries in table
            // order, keeping each card's face-down flag with it.
            do
            {
                sort = true;
                for(i = 0; i < col_tbl_crd - 1; i++) if(card_place[tbl_crd[i]] > card_place[tbl_crd[i + 1]])
                {
                    int tmp = tbl_crd[i];
                    tbl_crd[i] = tbl_crd[i + 1];
                    tbl_crd[i + 1] = tmp;

                    boolean tmp_b = tbl_rbh[i];
                    tbl_rbh[i] = tbl_rbh[i + 1];
                    tbl_rbh[i + 1] = tmp_b;

                    sort = false;
                }
            }
            while(!sort);

            for(i = 0; i < col_tbl_crd; i++) GameTable._add_card(tbl_crd[i], tbl_rbh[i], true);
            UI.update_card_form(true);

            //сколько на руках
            int col, i2;
            // Loops from POS_CPU to POS_USER, redrawing each side's fan to its restored hand size.
            for(i = POS_CPU; i < POS_USER + 1; i++)
            {
                col = 0;
                for(i2 = 0; i2 < card_place.length; i2++) if(card_place[i2] == i) col++;
                Generat_Things.generate_card_thing(i, col);
            }

            GameTable.update_head_text();
            GameAPI.take_things_in_hand_1();
        }
    }
}
