/*
 * Builds and animates the game's on-screen panels: a card panel with two action buttons, a score
 * counter and the player's card buttons, a level picker and a main menu, all drawing into one
 * shared bitmap. update_card_form rebuilds the card buttons from the game state and writes each
 * button's target position into card_btn_need_x and card_btn_need_y. move_cards_run is installed
 * as card_form's run task; it slides the buttons toward those targets and steps the score counter
 * until everything settles. showBmp and hideBmp set bmp_y, bmp_end_y and bmp_state, and
 * misc_ui_task steps them through iterMoveForm. init_ui must run before the other methods, because
 * it creates the forms and buttons they use.
 */
package com.qualetor.qualetor;

import android.graphics.Bitmap;
import android.graphics.Color;

public class UI {
    static private final String[] btn_manage_text_ = Game.GameAPI.getMassResStr(R.string.act_btn_values);
    /**
     * Each manage caption becomes its own one-line text array, so setText can take a whole row;
     * show_manage_btns reads rows 0 and 1 for vid 0 and row 2 for vid 1.
     */
    static final private String[][] btn_manage_text = {{btn_manage_text_[0]},{btn_manage_text_[1]},{btn_manage_text_[2]}};
    public final static UIForm.EventRunnable onClickCard = new UIForm.EventRunnable() {
        public void run(UIForm.UIView view) {
            // Card buttons carry a card id of 0 or more and only play a sound here; the two manage
            // buttons carry -3 and -4.
            if (view.tag > -1) {
                Game.playSound(2, 0, 1.0F);
            } else {
                // manage buttons carry negative tags that become the player's action
                Game.miscActionTask.user_wait_time = 0;
                card_btn[0].visible = false;
                card_btn[1].visible = false;
                view.form.setWait(false);
                view.form.enabled = false;
                Game.playSound(1, 0, 1.0F);
                Game.GameAPI.act = view.tag;
            }
        }
    };
    /**
     * bmp_y is the current vertical offset of the sliding bitmap, bmp_end_y is its target, and
     * bmp_min_dy is the smallest step per tick.
     */
    public static int bmp_min_dy, bmp_end_y;
    private static int ui_card_top_margin, ui_crd_width, ui_crd_height, card_btn_min_speed, card_form_margin;
    private static Runnable move_cards_run = new Runnable() {
        public void run() {
            // finish starts true only if the counter already equals the score; after a step it
            // stays false, so one more tick is needed to confirm the end.
            boolean finish = card_btn[2].tag == Game.GameAPI.plr_scores[1];
            if(!finish) {
                // The counter moves one point per tick toward plr_scores[1], so going from 12 to
                // 14 takes two ticks.
                if (card_btn[2].tag < Game.GameAPI.plr_scores[1]) {
                    card_btn[2].tag++;
                } else {
                    card_btn[2].tag--;
                }
                int cl = Color.GREEN;
                int col = card_btn[2].tag;
                card_btn[2].setText(new String[]{String.valueOf(col)});
                // Green up to 14, yellow from 15 to 19, green again at 20 and 21, red above 21.
                if (col >= 15 && col <= 19) cl = Color.YELLOW;
                if (col > 21) cl = Color.RED;
                card_btn[2].disabl_text_color = cl;
            }
            int nom;
            // the two manage buttons and the score button are moved before the card buttons
            int[] need_crd = {0, 1, 2};
            // Indexes -3 to -1 map through need_crd to slots 0, 1 and 2, then 0 to col_used_btn-1
            // walk the attached card slots in used_btn.
            for (int i = -need_crd.length; i < col_used_btn; i++) {
                if (i < 0) nom = need_crd[i + need_crd.length];
                else nom = used_btn[i];

                if (card_btn[nom].visible) {
                    int y = card_btn[nom].y1;
                    int x = card_btn[nom].x1;
                    int dy = card_btn_need_y[nom] - y;
                    int dx = card_btn_need_x[nom] - x;
                    if (dx == 0 && dy == 0) continue;
                    finish = false;
                    // Each axis covers half the remaining distance and snaps once closer than
                    // card_btn_min_speed; with a minimum of 5 and a target of 40 from 0, x goes
                    // 20, 30, 35, 37, then 40.
                    if (Math.abs(dx) < card_btn_min_speed) card_btn[nom].x1 = card_btn_need_x[nom];
                    else card_btn[nom].x1 = card_btn[nom].x1 + dx / 2;
                    if (Math.abs(dy) < card_btn_min_speed) card_btn[nom].y1 = card_btn_need_y[nom];
                    else card_btn[nom].y1 = card_btn[nom].y1 + dy / 2;
                    // The right and bottom edges are recomputed from the new origin so the
                    // button's bounds match its position.
                    card_btn[nom].x2 = card_btn[nom].x1 + card_btn[nom].width;
                    card_btn[nom].y2 = card_btn[nom].y1 + card_btn[nom].height;
                }
            }
            card_form.Redraw();
            // Only when the counter and every visible button are in place does the task get
            // TaskDelay(-1) and the form leave its wait state.
            if (finish) {
                card_form.TaskDelay(-1);
                card_form.setWait(false);
            }
        }
    };
    /**
     * Slot 0 and slot 1 are the manage buttons and slot 2 is the score counter. Slots from 3 up
     * are card buttons, created once in init_ui and attached to card_form only while they show a
     * card.
     */
    public static final UIForm.UIButton[] card_btn = new UIForm.UIButton[3 + Game.GameTable.MAX_CARD];
    /**
     * Card ids of the user's cards in display order; col_user_cards counts the valid entries.
     */
    public static final int[] user_cards = new int[36];
    /**
     * Target position for each card_btn slot, read by move_cards_run.
     */
    private static int[] card_btn_need_x = new int[card_btn.length],
            card_btn_need_y = new int[card_btn.length];
    /**
     * Slots from 3 up that are attached to card_form; col_used_btn counts them.
     */
    private static int[] used_btn = new int[36];
    private static int col_used_btn = 0;
    public static UIForm card_form;
    public static final UIForm.UILabel[] lab_names = new UIForm.UILabel[3];
    private static final String[] str_names = Game.GameAPI.getMassResStr(R.string.bot_names);
    public static UIForm level_form;
    public static UIForm.UIButton level_btn;
    public static UIForm.UILabel main_menu_label;
    static public Bitmap bmp_ui;
    public static UIForm menu_form;
    public static int col_user_cards;
    public static int bmp_y, bmp_state;
    public static int bmp_user_height;

    /**
     * vid 0 shows both manage buttons with rows 0 and 1, and vid 1 shows only button 0 with row 2.
     */
    public static void show_manage_btns(int vid){
        // no tap while the buttons slide in: the scripts enable the panel once they are in place
        card_form.enabled = false;
        for(int i = 0; i<2;i++){
            card_btn[i].visible =  i == 0 || vid == 0;
            if(card_btn[i].visible){
                card_btn[i].setText(btn_manage_text[vid*2+i]);
                // Each visible button restarts off the left edge; the targets put button 0 at the
                // margin and button 1 one margin past button 0's right edge.
                card_btn[i].setPosition(-card_btn[i].width, card_btn[i].y1);
                card_btn_need_x[i] = card_form_margin*(1+i) + (i==1?card_btn[0].width:0);
                card_btn_need_y[i] = card_form_margin;
            }
        }
        // The slide itself is left to card_form's task, whose runnable is move_cards_run.
        card_form.TaskDelay(10);
    }
    public static void reset(){
        // bmp_y one pixel below the screen together with state 0 marks the bitmap as hidden and
        // idle.
        bmp_y = MainActivity.height + 1; bmp_state = 0;
        reset_cards();
    }
    public static void reset_cards(){
        // A card button counts as attached when its form is non-null; detaching all of them lets
        // update_card_form rebuild from nothing.
        for (int i = 3; i < card_btn.length; i++) {
            if (card_btn[i].form != null) card_form.deleteView(card_btn[i]);
        }
        card_btn[0].visible = false; card_btn[1].visible = false;
        // The counter is parked off the left edge at 0, so the next animation counts up from zero
        // and slides it in.
        card_btn[2].setPosition(-card_btn[2].width, card_btn[2].y1);
        card_btn[2].tag = 0;
    }
    /**
     * Returns card_form. With anim false, buttons jump to their targets and the form redraws at
     * once; with anim true, move_cards_run slides them there.
     */
    public static MainActivity.Task update_card_form(boolean anim) {
        boolean add_card;
        // Hidden buttons are detached first, so only visible attached buttons can be reused below.
        for (int i = 3; i < card_btn.length; i++) {
            if (!card_btn[i].visible && card_btn[i].form != null) card_form.deleteView(card_btn[i]);
        }
        col_used_btn = 0;
        for (int i = 3; i < card_btn.length; i++) {
            if (card_btn[i].form != null) {
                used_btn[col_used_btn] = i;
                col_used_btn++;
            }
        }

        col_user_cards = 0;
        // When the user deals, his cards are the table entries he owns. Otherwise they are the
        // cards in his hand.
        if (Game.GameAPI.bankir == Game.POS_USER) {
            // on_table holds card ids, while card_place is indexed by card id and holds the owner.
            for (int i = 0; i < Game.GameTable.col_on_table; i++) {
                if (Game.GameTable.on_table_owner[i] == Game.POS_USER) {
                    user_cards[col_user_cards] = Game.GameTable.on_table[i];
                    col_user_cards++;
                }
            }
        } else {
            for (int i = 0; i < Game.card_place.length; i++) {
                if (Game.card_place[i] == Game.POS_USER) {
                    user_cards[col_user_cards] = i;
                    col_user_cards++;
                }
            }
            Game.Generat_Things.generate_card_thing(Game.POS_USER, col_user_cards);
        }

        // keep the order the cards already have on screen, new cards go last
        int[] order = new int[col_user_cards];
        for (int i = 0; i < col_user_cards; i++) {
            // 999 sorts cards that have no button yet after all shown ones. Shown cards keep their
            // current order, because tab_index is rewritten to i+1 below.
            order[i] = 999;
            int crd = user_cards[i];
            for (int k = 0; k < col_used_btn; k++) {
                if (card_btn[used_btn[k]].tag == crd) order[i] = card_btn[used_btn[k]].tab_index;
            }
        }
        // Bubble sort on order, swapping user_cards in step so each card id stays with its key.
        boolean sort;
        do {
            sort = true;
            for (int i = 0; i < col_user_cards - 1; i++) {
                if (order[i] > order[i + 1]) {
                    int tmp = order[i];
                    order[i] = order[i + 1];
                    order[i + 1] = tmp;
                    tmp = user_cards[i];
                    user_cards[i] = user_cards[i + 1];
                    user_cards[i + 1] = tmp;
                    sort = false;
                }
            }
        } while (!sort);

        int cards_width = col_user_cards * ui_crd_width;
        int cards_place_width = card_form.width - card_form_margin * 2;
        // If the cards fit, the free space is split into col+1 gaps, capped at the margin; if not,
        // the negative overlap is split over col-1 gaps. With a place width of 960 and cards 150
        // wide, 4 cards give 360/5 = 72, capped to margin 20, and 8 cards give -240/7 = -34, so
        // neighbours overlap by 34.
        int dx = (cards_place_width - cards_width) / ((cards_place_width - cards_width > 0 ? 1 : -1) + col_user_cards);
        if (dx > card_form_margin) dx = card_form_margin;

        for (int i = 0; i < col_user_cards; i++) {
            int crd = user_cards[i];

            int nom_btn = -1;
            add_card = false;

            // A visible button that already shows this card is reused and keeps its current
            // position as the start of the slide.
            for (int k = 0; k < col_used_btn; k++) {
                if (card_btn[used_btn[k]].visible && card_btn[used_btn[k]].tag == crd) {
                    nom_btn = used_btn[k];
                    break;
                }
            }
            if (nom_btn == -1) {
                // Otherwise the first detached slot from 3 up is taken and given this card's id
                // and picture.
                for (int k = 3; k < card_btn.length; k++) {
                    if (card_btn[k].form == null) {
                        add_card = true;
                        nom_btn = k;
                        card_btn[nom_btn].tag = crd;
                        card_btn[nom_btn].setBmp(Game.cards_bmp[user_cards[i]], false, true);
                        card_form.addView(card_btn[nom_btn]);
                        card_btn[nom_btn].visible = true;
                        used_btn[col_used_btn] = k;
                        col_used_btn++;
                        break;
                    }
                }
            }
            card_btn_need_x[nom_btn] = card_form_margin + i * (ui_crd_width + dx);

            // New cards start at their final x but at screen height, so they rise into place from
            // below; reused cards keep their previous need_y.
            if (add_card) {
                card_btn[nom_btn].x1 = card_btn_need_x[nom_btn];
                card_btn[nom_btn].y1 = MainActivity.height;
                card_btn_need_y[nom_btn] = ui_card_top_margin;
            }
            // tab_index follows display order starting at 1, after the manage buttons (0 and 1)
            // and before the counter (99).
            card_btn[nom_btn].tab_index = i + 1;
            card_btn[nom_btn].set_pressed(false);
            if (!anim) card_btn[nom_btn].setPosition(card_btn_need_x[nom_btn], card_btn_need_y[nom_btn]);
        }
        // The counter's target is just right of the last card, clamped to stay within the screen
        // width; its y is kept.
        card_btn_need_x[2] = card_form_margin + col_user_cards * (ui_crd_width + dx);
        int max_x = MainActivity.width - card_btn[2].width;
        if (card_btn_need_x[2] > max_x) card_btn_need_x[2] = max_x;
        card_btn_need_y[2] = card_btn[2].y1;
        card_form.sort_tab_index();
        if (anim) card_form.TaskDelay(10);
        else card_form.Redraw();

        return card_form;
    }

    static public void init_ui(){
        // Sizes are fractions of the screen or form, so the layout scales with the device.
        bmp_min_dy = MainActivity.height/80; if(bmp_min_dy<1) bmp_min_dy = 1;

        // One bitmap at 85% of the screen height backs card_form, level_form and menu_form.
        bmp_ui = Bitmap.createBitmap(MainActivity.width,(int)(MainActivity.height*0.85f), Bitmap.Config.ARGB_8888);

        card_form = new UIForm(0,0,MainActivity.width,(int)(MainActivity.height*0.45f));
        card_form.setBmp(bmp_ui);
        card_form.draw_style=0;
        card_form.user = 0;
        card_form.touch_task.user = 0;
        card_form.run = move_cards_run;
        // The minimum slide step is 1% of the form width and at least 1 pixel; the margin is 5% of
        // the form height.
        card_btn_min_speed = (int)(card_form.width*0.01f); if(card_btn_min_speed<1) card_btn_min_speed = 1;
        card_form_margin = (int)(card_form.height*0.05f);
        int h = (int)(card_form.height*0.35f);
        int bn = (int)(card_form.width*0.2f);

        card_btn[0] = new UIForm.UIButton(card_form_margin,card_form_margin,bn,h);
        card_btn[0].onClick1 = onClickCard;
        card_btn[0].setTextSize(h*0.5f);
        card_btn[0].tab_index = 0;
        card_btn[0].tag = -3;
        card_form.addView(card_btn[0]);

        card_btn[1] = new UIForm.UIButton(card_form_margin*2+bn,card_form_margin,bn,h);
        card_btn[1].onClick1 = onClickCard;
        card_btn[1].setTextSize(h*0.5f);
        card_btn[1].tab_index = 1;
        card_btn[1].tag = -4;
        card_form.addView(card_btn[1]);

        // Cards sit below the manage buttons; they are 3/4 of the form height tall, with a width
        // of 2/3 of their height.
        ui_card_top_margin = card_form_margin*2+card_btn[0].height;
        ui_crd_height = (int)(card_form.height*0.75f);
        ui_crd_width = ui_crd_height*2/3;

        // Slot 2 also gets the card size. Only slots from 3 up get the click handler, and they
        // stay detached until update_card_form adds them.
        for(int i=2;i<card_btn.length;i++){
            card_btn[i] = new UIForm.UIButton();
            card_btn[i].setSize(0, ui_card_top_margin, ui_crd_width, ui_crd_height);
            card_btn[i].click_anim_delay = 50;
            if(i > 2) card_btn[i].onClick1 = onClickCard;
        }
        card_btn[2].text_shodow = true;
        card_btn[2].setTextSize(h*0.7f);
        card_btn[2].tab_index = 99;
        // The counter is display only: it is disabled, has no handler, and its tab_index of 99
        // keeps it last after sort_tab_index.
        card_btn[2].enabled = false;
        card_btn[2].only_bmp_draw = true;
        card_form.addView(card_btn[2]);

        level_form = new UIForm(0,0,MainActivity.width,(int)(MainActivity.height*0.3f));
        level_form.setBmp(bmp_ui);
        level_form.draw_style=1;
        level_form.color = Color.rgb(0, 100, 0);

        int hn = (int)(level_form.height*0.4f);
        int w = level_form.width/3;
        float fs = level_form.width*0.055f;
        for (int i=0;i<3;i++){
            // The three labels split the width into thirds, one bot name each.
            lab_names[i] = new UIForm.UILabel(str_names[i],i*w,0,w,hn);
            lab_names[i].setTextSize(fs);
            lab_names[i].text_shodow = true;
            level_form.addView(lab_names[i]);
        }

        String[][] strs = new String[4][];
        strs[0] = new String[]{Game.GameAPI.getResStr(R.string.main_menu_btn0)};
        strs[1] = Game.GameAPI.getMassResStr(R.string.main_menu_btn1);
        strs[2] = Game.GameAPI.getMassResStr(R.string.main_menu_btn2);
        strs[3] = Game.GameAPI.getMassResStr(R.string.main_menu_btn3);

        // The level button is 2/3 of a third wide; prepare_level_form moves it under the chosen
        // label.
        level_btn = new UIForm.UIButton(strs[0][0],0,level_form.height-hn-hn/4,w*2/3,hn);
        level_btn.onClick1 = new UIForm.EventRunnable() {
            public void run(UIForm.UIView view) {
                Game.playSound(0, 0, 1.0F);
                level_form.hide(false);
            }
        };
        level_btn.setTextSize(h*0.4f);
        level_form.addView(level_btn);

        menu_form = new UIForm(0,0,MainActivity.width,(int)(MainActivity.height*0.85f));
        menu_form.setBmp(bmp_ui);
        menu_form.draw_style=0;
        menu_form.touch_task.user = 0;
        int lb1_h = (int)(MainActivity.height*0.5f);
        UIForm.UILabel main_menu_label_0 = new UIForm.UILabel(0,0,menu_form.width,lb1_h);
        main_menu_label_0.text_shodow = true;
        main_menu_label_0.disabl_text_color = Color.rgb(200, 0, 0);
        main_menu_label_0.setText(Game.GameAPI.getMassResStr(R.string.menu_title));
        main_menu_label_0.setTextSize(lb1_h*0.4f);
        menu_form.addView(main_menu_label_0);
        int lb2_h = (int)(MainActivity.height*0.07f);
        main_menu_label = new UIForm.UILabel(0,lb1_h,menu_form.width,lb2_h);
        main_menu_label.text_shodow = true;
        main_menu_label.disabl_text_color = Color.rgb(0, 150, 0);
        main_menu_label.setTextSize(lb2_h);
        menu_form.addView(main_menu_label);

        // Four buttons, each 22% of the width, with five equal gaps: a width of 1000 gives w1 =
        // 220 and d1 = 24, placing the buttons at x 24, 268, 512 and 756. h1 fills the height left
        // below the labels, minus two gaps.
        int w1 = (int)(menu_form.width * 0.22f);
        int d1 = (menu_form.width - w1*4)/5;
        int h1 = menu_form.height-lb1_h-lb2_h-d1*2;
        // toggles the game setting whose index is stored in the button tag
        UIForm.EventRunnable btn_ev = new UIForm.EventRunnable() {
            public void run(UIForm.UIView view) {
                // 0 becomes 1 and any other value becomes 0; the setting is saved on every tap,
                // and black text means on.
                int set = Game.SaveState.game_settings[view.tag];
                set = set==0?1:0;
                Game.SaveState.game_settings[view.tag] = set;
                Game.SaveState.save_game_settings();
                view.enabl_text_color = set==1?Color.BLACK:Color.LTGRAY;
                Game.playSound(1, 0, 1.0F);
            }
        };
        for(int i=0;i<4;i++){
            UIForm.UIButton btn = new UIForm.UIButton(d1+i*(d1+w1),lb1_h+lb2_h+d1,w1,h1);
            btn.setText(strs[i]);
            float ts;
            if(i==0){
                btn.onClick1 = new UIForm.EventRunnable() {
                    public void run(UIForm.UIView view) {
                        Game.playSound(0, 0, 1.0F);
                        menu_form.hide(false);
                    }
                };
                ts = w1*0.25f;
                btn.color = Color.YELLOW;
            }else {
                btn.onClick1 = btn_ev;
                btn.click_anim_delay = 50;
                ts = w1*0.2f;
                // tag i-1 maps buttons 1 to 3 onto settings 0 to 2.
                btn.tag = i-1;
                btn.enabl_text_color = Game.SaveState.game_settings[i-1]==1?Color.BLACK:Color.LTGRAY;
            }
            btn.setTextSize(ts);

            menu_form.addView(btn);
        }

    }
    public static void prepare_level_form(){
        // With a width of 900, w is 300; a 200-wide button is centred with x = 50, so saved level
        // 2 puts it at 650.
        int w = level_form.width/3;
        int x = (w - level_btn.width)/2;
        level_btn.setPosition(Game.SaveState.get_save_mass(0) * w + x, level_btn.y1);
        for (int i=0;i<3;i++){
            // The chosen level's label turns red with a shadow; the others are dark green without
            // one.
            if(i==Game.SaveState.get_save_mass(0)) {
                lab_names[i].disabl_text_color = Color.RED;
                lab_names[i].text_shodow = true;
            }else{
                lab_names[i].disabl_text_color = Color.rgb(0, 50, 0);
                lab_names[i].text_shodow = false;
            }
        }
    }
    public static void showBmp(UIForm form, boolean snd){
        // bmp_y starts below the screen. bmp_end_y is the screen height minus the form's bottom
        // edge, or minus bmp_user_height when form is null.
        bmp_y = MainActivity.height + 1;

        int y = form!=null?form.y + form.height:bmp_user_height;
        bmp_end_y = MainActivity.height - y;

        // State 1 means showing, and misc_ui_task advances it. Sound 6 plays only when setting 0
        // is on and snd is true.
        bmp_state = 1;
        misc_ui_task.wait = true;
        misc_ui_task.Start(10);
        if(Game.SaveState.game_settings[0]==1 && snd) Game.playSound(6, 0, 1.0F);
    }
    public static void hideBmp(UIForm form, boolean snd){
        int y = form!=null?form.height:bmp_user_height;
        // The target is half the form height past the bottom edge, so the slide passes fully off
        // screen; state 3 means hiding.
        bmp_end_y = MainActivity.height + y/2;

        bmp_state = 3;
        misc_ui_task.wait = true;
        // If a show is still running, the task is re-armed instead of started again.
        if(!misc_ui_task.runing)misc_ui_task.Start(10);
        else misc_ui_task.TaskDelay(10);
    }
    /**
     * Returns true when the move is done. Each step covers a tenth of the remaining distance and
     * at least bmp_min_dy, upward in state 1 and downward in state 3. With height 800, end 400 and
     * a minimum of 10, y goes 801, 761 and so on; below 100 remaining the step is 10, and the
     * first y under 400 ends the show.
     */
    public static boolean iterMoveForm(){
        boolean finish = true;
        int dy = bmp_end_y-bmp_y;
        if(dy != 0 && bmp_state != 0) {
            finish = false;
            dy = dy/10;
            if(Math.abs(dy)<bmp_min_dy && bmp_state==1) dy = -bmp_min_dy;
            if(Math.abs(dy)<bmp_min_dy && bmp_state==3) dy = bmp_min_dy;
            bmp_y += dy;
            if(bmp_state==1 && bmp_y<bmp_end_y) finish=true;
            // Hiding ends once bmp_y passes the screen bottom: the state becomes 0 but this call
            // returns false, and the next call returns true because state 0 skips the move.
            if(bmp_state==3 && bmp_y>MainActivity.height) {
                bmp_state = 0;
            }
        }
        return finish;
    }
    static protected MainActivity.Task misc_ui_task = new MainActivity.Task(new Runnable() {
        public void run() {
            // State 2 (shown) stops the task. On finish, y snaps to the exact end; a show moves to
            // state 2, and a finished hide, now state 0, stops the task at once.
            if(bmp_state != 2){
                if(iterMoveForm()){
                    bmp_y = bmp_end_y;
                    if(bmp_state == 1) bmp_state = 2;
                    if(bmp_state == 0) misc_ui_task.Stop(false);
                }
            }else misc_ui_task.Stop(false);
        }
    });
}
