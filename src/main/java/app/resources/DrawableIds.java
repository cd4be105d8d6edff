/*
 * Holds a fixed table of named int constants, one public static final field per name, which other
 * code reads through the class name. Some fields get their value in the declaration and the rest
 * are blank finals filled in by the static block at class initialization, so together they form
 * one numbering. Read in declaration order, the values rise without repeats, running from
 * 2131230744 to 2131231413. Each run of adjacent values is contiguous, but there are gaps between
 * runs.
 */
package app.resources;

/**
 * Every member is static, so nothing here holds per-instance state, and being final the class
 * cannot be subclassed to add or shadow ids.
 */
public final class DrawableIds {
  /**
   * A blank final with no initializer: its value, 2131230744, is set in the static block. Unlike
   * the initialized fields it is not a constant expression, so it cannot serve as a switch case
   * label or an annotation value, and each read from another class goes through this class at run
   * time.
   */
  public static final int abc_ab_share_pack_mtrl_alpha;
  /**
   * Initialized inline, so this is a compile-time constant that callers compile in as the literal.
   * Changing the number means recompiling those callers. Its value, 2131230745, is exactly one
   * above the blank field before it, so the numbering runs across both declaration forms.
   */
  public static final int abc_action_bar_item_background_material = 2131230745;
  public static final int abc_btn_borderless_material;
  public static final int abc_btn_check_material;
  public static final int abc_btn_check_material_anim;
  /**
   * The digit suffixes play no part in the value: this id and the next are 2131230749 and
   * 2131230750, simply adjacent.
   */
  public static final int abc_btn_check_to_on_mtrl_000 = 2131230749;
  public static final int abc_btn_check_to_on_mtrl_015 = 2131230750;
  public static final int abc_btn_colored_material;
  public static final int abc_btn_default_mtrl_shape;
  public static final int abc_btn_radio_material;
  public static final int abc_btn_radio_material_anim;
  public static final int abc_btn_radio_to_on_mtrl_000 = 2131230755;
  public static final int abc_btn_radio_to_on_mtrl_015 = 2131230756;
  public static final int abc_btn_switch_to_on_mtrl_00001 = 2131230757;
  public static final int abc_btn_switch_to_on_mtrl_00012 = 2131230758;
  public static final int abc_cab_background_internal_bg;
  public static final int abc_cab_background_top_material;
  public static final int abc_cab_background_top_mtrl_alpha;
  public static final int abc_control_background_material = 2131230762;
  public static final int abc_dialog_material_background;
  public static final int abc_edit_text_material;
  public static final int abc_ic_ab_back_material = 2131230765;
  public static final int abc_ic_arrow_drop_right_black_24dp = 2131230766;
  public static final int abc_ic_clear_material = 2131230767;
  public static final int abc_ic_commit_search_api_mtrl_alpha;
  public static final int abc_ic_go_search_api_material = 2131230769;
  public static final int abc_ic_menu_copy_mtrl_am_alpha;
  public static final int abc_ic_menu_cut_mtrl_alpha;
  public static final int abc_ic_menu_overflow_material = 2131230772;
  public static final int abc_ic_menu_paste_mtrl_am_alpha;
  public static final int abc_ic_menu_selectall_mtrl_alpha;
  public static final int abc_ic_menu_share_mtrl_alpha;
  public static final int abc_ic_search_api_material = 2131230776;
  public static final int abc_ic_star_black_16dp = 2131230777;
  public static final int abc_ic_star_black_36dp = 2131230778;
  public static final int abc_ic_star_black_48dp = 2131230779;
  public static final int abc_ic_star_half_black_16dp = 2131230780;
  public static final int abc_ic_star_half_black_36dp = 2131230781;
  public static final int abc_ic_star_half_black_48dp = 2131230782;
  public static final int abc_ic_voice_search_api_material = 2131230783;
  public static final int abc_item_background_holo_dark = 2131230784;
  public static final int abc_item_background_holo_light = 2131230785;
  public static final int abc_list_divider_material = 2131230786;
  public static final int abc_list_divider_mtrl_alpha;
  public static final int abc_list_focused_holo = 2131230788;
  public static final int abc_list_longpressed_holo = 2131230789;
  public static final int abc_list_pressed_holo_dark = 2131230790;
  public static final int abc_list_pressed_holo_light = 2131230791;
  public static final int abc_list_selector_background_transition_holo_dark = 2131230792;
  public static final int abc_list_selector_background_transition_holo_light = 2131230793;
  public static final int abc_list_selector_disabled_holo_dark = 2131230794;
  public static final int abc_list_selector_disabled_holo_light = 2131230795;
  public static final int abc_list_selector_holo_dark = 2131230796;
  public static final int abc_list_selector_holo_light = 2131230797;
  public static final int abc_menu_hardkey_panel_mtrl_mult;
  public static final int abc_popup_background_mtrl_mult;
  public static final int abc_ratingbar_indicator_material;
  public static final int abc_ratingbar_material;
  public static final int abc_ratingbar_small_material;
  public static final int abc_scrubber_control_off_mtrl_alpha = 2131230803;
  public static final int abc_scrubber_control_to_pressed_mtrl_000 = 2131230804;
  public static final int abc_scrubber_control_to_pressed_mtrl_005 = 2131230805;
  public static final int abc_scrubber_primary_mtrl_alpha = 2131230806;
  public static final int abc_scrubber_track_mtrl_alpha = 2131230807;
  public static final int abc_seekbar_thumb_material;
  public static final int abc_seekbar_tick_mark_material;
  public static final int abc_seekbar_track_material;
  public static final int abc_spinner_mtrl_am_alpha;
  public static final int abc_spinner_textfield_background_material;
  public static final int abc_switch_thumb_material;
  public static final int abc_switch_track_mtrl_alpha;
  public static final int abc_tab_indicator_material;
  public static final int abc_tab_indicator_mtrl_alpha = 2131230816;
  public static final int abc_text_cursor_material;
  public static final int abc_text_select_handle_left_mtrl_dark;
  public static final int abc_text_select_handle_left_mtrl_light;
  public static final int abc_text_select_handle_middle_mtrl_dark;
  public static final int abc_text_select_handle_middle_mtrl_light;
  public static final int abc_text_select_handle_right_mtrl_dark;
  public static final int abc_text_select_handle_right_mtrl_light;
  public static final int abc_textfield_activated_mtrl_alpha;
  public static final int abc_textfield_default_mtrl_alpha;
  public static final int abc_textfield_search_activated_mtrl_alpha;
  public static final int abc_textfield_search_default_mtrl_alpha;
  public static final int abc_textfield_search_material;
  /**
   * Ends the first contiguous run, which starts at 2131230744 and ends with this field at
   * 2131230829, every value in between belonging to some field above.
   */
  public static final int abc_vector_test = 2131230829;
  /**
   * The values jump here from 2131230829 to 2131230908, so no field in the class holds the 78
   * values in between. Code that needs an id must use a named field, not arithmetic on a
   * neighbour's value.
   */
  public static final int btn_checkbox_checked_mtrl = 2131230908;
  public static final int btn_checkbox_checked_to_unchecked_mtrl_animation = 2131230909;
  public static final int btn_checkbox_unchecked_mtrl = 2131230910;
  public static final int btn_checkbox_unchecked_to_checked_mtrl_animation = 2131230911;
  /**
   * Another gap: after 2131230911 the next value is 2131230917, so the five values in between
   * match no field here.
   */
  public static final int btn_radio_off_mtrl = 2131230917;
  public static final int btn_radio_off_to_on_mtrl_animation = 2131230918;
  public static final int btn_radio_on_mtrl = 2131230919;
  public static final int btn_radio_on_to_off_mtrl_animation = 2131230920;
  /**
   * Starts a run from 2131231249 to 2131231260 with no gaps, each field one above the last.
   */
  public static final int notification_action_background = 2131231249;
  public static final int notification_bg = 2131231250;
  public static final int notification_bg_low = 2131231251;
  public static final int notification_bg_low_normal = 2131231252;
  public static final int notification_bg_low_pressed = 2131231253;
  public static final int notification_bg_normal = 2131231254;
  public static final int notification_bg_normal_pressed = 2131231255;
  public static final int notification_icon_background = 2131231256;
  public static final int notification_template_icon_bg = 2131231257;
  public static final int notification_template_icon_low_bg = 2131231258;
  public static final int notification_tile_bg = 2131231259;
  public static final int notify_panel_notification_icon_bg = 2131231260;
  /**
   * The last two fields, 2131231412 and 2131231413, hold the two highest values in the class.
   */
  public static final int tooltip_frame_dark = 2131231412;
  public static final int tooltip_frame_light = 2131231413;

  static {
    // Runs once, when the class is first initialized. Java needs each blank final above to be set
    // exactly once here, so dropping a line fails to compile. Adding an initializer to one of
    // those declarations while keeping its line here also fails, because the final would be
    // assigned twice. The lines follow the declaration order of the blank fields, so their values
    // rise from top to bottom.
    abc_ab_share_pack_mtrl_alpha = 2131230744;
    abc_btn_borderless_material = 2131230746;
    abc_btn_check_material = 2131230747;
    abc_btn_check_material_anim = 2131230748;
    abc_btn_colored_material = 2131230751;
    abc_btn_default_mtrl_shape = 2131230752;
    abc_btn_radio_material = 2131230753;
    abc_btn_radio_material_anim = 2131230754;
    abc_cab_background_internal_bg = 2131230759;
    abc_cab_background_top_material = 2131230760;
    abc_cab_background_top_mtrl_alpha = 2131230761;
    abc_dialog_material_background = 2131230763;
    abc_edit_text_material = 2131230764;
    abc_ic_commit_search_api_mtrl_alpha = 2131230768;
    abc_ic_menu_copy_mtrl_am_alpha = 2131230770;
    abc_ic_menu_cut_mtrl_alpha = 2131230771;
    abc_ic_menu_paste_mtrl_am_alpha = 2131230773;
    abc_ic_menu_selectall_mtrl_alpha = 2131230774;
    abc_ic_menu_share_mtrl_alpha = 2131230775;
    abc_list_divider_mtrl_alpha = 2131230787;
    abc_menu_hardkey_panel_mtrl_mult = 2131230798;
    abc_popup_background_mtrl_mult = 2131230799;
    abc_ratingbar_indicator_material = 2131230800;
    abc_ratingbar_material = 2131230801;
    abc_ratingbar_small_material = 2131230802;
    abc_seekbar_thumb_material = 2131230808;
    abc_seekbar_tick_mark_material = 2131230809;
    abc_seekbar_track_material = 2131230810;
    abc_spinner_mtrl_am_alpha = 2131230811;
    abc_spinner_textfield_background_material = 2131230812;
    abc_switch_thumb_material = 2131230813;
    abc_switch_track_mtrl_alpha = 2131230814;
    abc_tab_indicator_material = 2131230815;
    abc_text_cursor_material = 2131230817;
    abc_text_select_handle_left_mtrl_dark = 2131230818;
    abc_text_select_handle_left_mtrl_light = 2131230819;
    abc_text_select_handle_middle_mtrl_dark = 2131230820;
    abc_text_select_handle_middle_mtrl_light = 2131230821;
    abc_text_select_handle_right_mtrl_dark = 2131230822;
    abc_text_select_handle_right_mtrl_light = 2131230823;
    abc_textfield_activated_mtrl_alpha = 2131230824;
    abc_textfield_default_mtrl_alpha = 2131230825;
    abc_textfield_search_activated_mtrl_alpha = 2131230826;
    abc_textfield_search_default_mtrl_alpha = 2131230827;
    abc_textfield_search_material = 2131230828;
  }
}
