/*
 * Holds int resource identifiers for notification layout and compat button dimensions as
 * constants; the class has no behavior and is only read by other code.
 */
package StringResources;

/**
 * Dimensions for notification and notification-compat layouts.
 */
public final class NotificationDimens {
  /**
   * Each field is a compile-time constant, so Java inlines its value into every class that reads
   * it; a changed value reaches those classes only after they are recompiled.
   */
  public static final int compat_button_inset_horizontal_material = 2131034193;
  public static final int compat_button_inset_vertical_material = 2131034194;
  public static final int compat_button_padding_horizontal_material = 2131034195;
  public static final int compat_button_padding_vertical_material = 2131034196;
  public static final int compat_control_corner_material = 2131034197;
  public static final int compat_notification_large_icon_max_height = 2131034198;
  public static final int compat_notification_large_icon_max_width = 2131034199;
  /**
   * Values climb by one in name order, from 2131034193 to 2131034199 in the block above and from
   * 2131034244 to 2131034258 from here on, so every value in the class is distinct.
   */
  public static final int notification_action_icon_size = 2131034244;
  public static final int notification_action_text_size = 2131034245;
  public static final int notification_big_circle_margin = 2131034246;
  public static final int notification_content_margin_start = 2131034247;
  public static final int notification_large_icon_height = 2131034248;
  public static final int notification_large_icon_width = 2131034249;
  public static final int notification_main_column_padding_top = 2131034250;
  public static final int notification_media_narrow_margin = 2131034251;
  public static final int notification_right_icon_size = 2131034252;
  public static final int notification_right_side_padding_top = 2131034253;
  public static final int notification_small_icon_background_padding = 2131034254;
  public static final int notification_small_icon_size_as_large = 2131034255;
  public static final int notification_subtext_size = 2131034256;
  public static final int notification_top_pad = 2131034257;
  public static final int notification_top_pad_large_text = 2131034258;
}
