/*
 * Holds a third table of named int constants, split between initialized fields and blank finals
 * set in the static block. In declaration order the values rise without repeats from 2131623960 to
 * 2131624224.
 */
package app.resources;

public final class StringIds {
  public static final int abc_action_bar_home_description = 2131623960;
  /**
   * Blank final set to 2131623961 in the static block, which fills the single step between its two
   * initialized neighbours.
   */
  public static final int abc_action_bar_up_description;
  public static final int abc_action_menu_overflow_description = 2131623962;
  public static final int abc_action_mode_done = 2131623963;
  public static final int abc_activity_chooser_view_see_all = 2131623964;
  public static final int abc_activitychooserview_choose_application = 2131623965;
  public static final int abc_capital_off = 2131623966;
  public static final int abc_capital_on = 2131623967;
  /**
   * This field and the nine below it take the contiguous values from 2131623968 to 2131623977, all
   * set in the static block.
   */
  public static final int abc_menu_alt_shortcut_label;
  public static final int abc_menu_ctrl_shortcut_label;
  public static final int abc_menu_delete_shortcut_label;
  public static final int abc_menu_enter_shortcut_label;
  public static final int abc_menu_function_shortcut_label;
  public static final int abc_menu_meta_shortcut_label;
  public static final int abc_menu_shift_shortcut_label;
  public static final int abc_menu_space_shortcut_label;
  public static final int abc_menu_sym_shortcut_label;
  public static final int abc_prepend_shortcut_label;
  public static final int abc_search_hint = 2131623978;
  public static final int abc_searchview_description_clear = 2131623979;
  public static final int abc_searchview_description_query = 2131623980;
  public static final int abc_searchview_description_search;
  public static final int abc_searchview_description_submit = 2131623982;
  public static final int abc_searchview_description_voice = 2131623983;
  public static final int abc_shareactionprovider_share_with = 2131623984;
  public static final int abc_shareactionprovider_share_with_application = 2131623985;
  public static final int abc_toolbar_collapse_description = 2131623986;
  /**
   * The values jump here from 2131623986 to 2131624217, and then to 2131624224 for the last field.
   */
  public static final int search_menu_title = 2131624217;
  public static final int status_bar_notification_info_overflow = 2131624224;

  static {
    // Each blank final is assigned once here, in declaration order, so the values rise from top to
    // bottom.
    abc_action_bar_up_description = 2131623961;
    abc_menu_alt_shortcut_label = 2131623968;
    abc_menu_ctrl_shortcut_label = 2131623969;
    abc_menu_delete_shortcut_label = 2131623970;
    abc_menu_enter_shortcut_label = 2131623971;
    abc_menu_function_shortcut_label = 2131623972;
    abc_menu_meta_shortcut_label = 2131623973;
    abc_menu_shift_shortcut_label = 2131623974;
    abc_menu_space_shortcut_label = 2131623975;
    abc_menu_sym_shortcut_label = 2131623976;
    abc_prepend_shortcut_label = 2131623977;
    abc_searchview_description_search = 2131623981;
  }
}
