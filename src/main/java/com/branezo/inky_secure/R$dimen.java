/*
 * Holds named int keys for dimension resources, one public static final field per entry, all
 * sharing the upper half 0x7f0c and running from 0x7f0c0000 to 0x7f0c0201. Code passes a key to
 * the platform's Resources lookups, such as getDimensionPixelSize, and gets back the size stored
 * for the current device configuration. The class stores no sizes itself and has no state beyond
 * these constants. Every field is a compile-time constant, so each referencing class copies the
 * number into its own code when it is compiled, and the value it uses is whatever this class held
 * at that moment.
 */
package com.branezo.inky_secure;

/**
 * Declared final, so nothing can extend it. It declares no constructor, so Java supplies a public
 * no-argument one, but an instance would carry nothing because every member is static. The fields
 * are laid out by name rather than by value, so a key's value can't be worked out from its
 * position in the list.
 */
public final class R$dimen {
    /**
     * This field holds 0x7f0c001d (2131492893), while the next field holds 0x7f0c0001
     * (2131492865). Values therefore jump backward between neighbours, and any code that walks or
     * binary-searches these constants by value has to sort them first.
     */
    public static final int abc_action_bar_content_inset_material = 0x7f0c001d;
    /**
     * The number is a lookup key, not a size. Passing 0x7f0c0001 straight to a method that expects
     * pixels would ask for 2131492865 pixels. Resolve it first, for example with
     * context.getResources().getDimensionPixelSize(id), which rounds to a whole pixel and keeps a
     * non-zero size at one pixel or more.
     */
    public static final int abc_action_bar_default_height_material = 0x7f0c0001;
    public static final int abc_action_bar_default_padding_end_material = 0x7f0c001e;
    public static final int abc_action_bar_default_padding_start_material = 0x7f0c001f;
    public static final int abc_action_bar_icon_vertical_padding_material = 0x7f0c003b;
    public static final int abc_action_bar_overflow_padding_end_material = 0x7f0c003c;
    public static final int abc_action_bar_overflow_padding_start_material = 0x7f0c003d;
    public static final int abc_action_bar_progress_bar_size = 0x7f0c0002;
    public static final int abc_action_bar_stacked_max_height = 0x7f0c003e;
    public static final int abc_action_bar_stacked_tab_max_width = 0x7f0c003f;
    public static final int abc_action_bar_subtitle_bottom_margin_material = 0x7f0c0040;
    public static final int abc_action_bar_subtitle_top_margin_material = 0x7f0c0041;
    public static final int abc_action_button_min_height_material = 0x7f0c0042;
    public static final int abc_action_button_min_width_material = 0x7f0c0043;
    public static final int abc_action_button_min_width_overflow_material = 0x7f0c0044;
    /**
     * At 0x7f0c0000 this is the smallest value in the class, yet it is still positive. Every key
     * here starts with the byte 0x7f, which leaves the sign bit clear, so comparing or sorting the
     * keys as signed ints matches their hex order.
     */
    public static final int abc_alert_dialog_button_bar_height = 0x7f0c0000;
    public static final int abc_button_inset_horizontal_material = 0x7f0c0045;
    public static final int abc_button_inset_vertical_material = 0x7f0c0046;
    public static final int abc_button_padding_horizontal_material = 0x7f0c0047;
    public static final int abc_button_padding_vertical_material = 0x7f0c0048;
    /**
     * A Resources lookup for an id that is absent from the loaded resource table throws
     * Resources.NotFoundException. Read keys from these fields rather than writing the literal
     * numbers elsewhere, so that a key and the table it indexes stay in step.
     */
    public static final int abc_config_prefDialogWidth = 0x7f0c0005;
    public static final int abc_control_corner_material = 0x7f0c0049;
    public static final int abc_control_inset_material = 0x7f0c004a;
    public static final int abc_control_padding_material = 0x7f0c004b;
    public static final int abc_dialog_fixed_height_major = 0x7f0c0006;
    public static final int abc_dialog_fixed_height_minor = 0x7f0c0007;
    public static final int abc_dialog_fixed_width_major = 0x7f0c0008;
    public static final int abc_dialog_fixed_width_minor = 0x7f0c0009;
    public static final int abc_dialog_list_padding_vertical_material = 0x7f0c004c;
    public static final int abc_dialog_min_width_major = 0x7f0c000a;
    public static final int abc_dialog_min_width_minor = 0x7f0c000b;
    public static final int abc_dialog_padding_material = 0x7f0c004d;
    public static final int abc_dialog_padding_top_material = 0x7f0c004e;
    /**
     * A dimension key can be read as a float with getDimension, which applies display metrics and
     * returns the unrounded value. getDimensionPixelOffset truncates and getDimensionPixelSize
     * rounds, so a resolved 2.6 px gives 2 from the first and 3 from the second.
     */
    public static final int abc_disabled_alpha_material_dark = 0x7f0c004f;
    public static final int abc_disabled_alpha_material_light = 0x7f0c0050;
    public static final int abc_dropdownitem_icon_width = 0x7f0c0051;
    public static final int abc_dropdownitem_text_padding_left = 0x7f0c0052;
    public static final int abc_dropdownitem_text_padding_right = 0x7f0c0053;
    public static final int abc_edit_text_inset_bottom_material = 0x7f0c0054;
    public static final int abc_edit_text_inset_horizontal_material = 0x7f0c0055;
    public static final int abc_edit_text_inset_top_material = 0x7f0c0056;
    /**
     * Because these fields are compile-time constants, they can appear in switch case labels and
     * in annotation values. Reading one does not cause this class to be loaded or initialized.
     */
    public static final int abc_floating_window_z = 0x7f0c0057;
    public static final int abc_list_item_padding_horizontal_material = 0x7f0c0058;
    public static final int abc_panel_menu_list_width = 0x7f0c0059;
    public static final int abc_search_view_preferred_width = 0x7f0c005a;
    public static final int abc_search_view_text_min_width = 0x7f0c000c;
    /**
     * The field name is the key's only handle in source. Renaming a field breaks every reference
     * at compile time, which points to each caller. Changing only the value leaves callers that
     * were already compiled holding the old number.
     */
    public static final int abc_seekbar_track_background_height_material = 0x7f0c005b;
    public static final int abc_seekbar_track_progress_height_material = 0x7f0c005c;
    public static final int abc_select_dialog_padding_start_material = 0x7f0c005d;
    public static final int abc_switch_padding = 0x7f0c0028;
    /**
     * The text-size run from here to abc_text_size_title_material_toolbar mostly climbs by one
     * (0x005e, 0x005f, 0x0060 and so on). The two toolbar entries, at 0x0003 and 0x0004, break
     * that run, which shows name order and value order diverging inside a single group.
     */
    public static final int abc_text_size_body_1_material = 0x7f0c005e;
    public static final int abc_text_size_body_2_material = 0x7f0c005f;
    public static final int abc_text_size_button_material = 0x7f0c0060;
    public static final int abc_text_size_caption_material = 0x7f0c0061;
    public static final int abc_text_size_display_1_material = 0x7f0c0062;
    public static final int abc_text_size_display_2_material = 0x7f0c0063;
    public static final int abc_text_size_display_3_material = 0x7f0c0064;
    public static final int abc_text_size_display_4_material = 0x7f0c0065;
    public static final int abc_text_size_headline_material = 0x7f0c0066;
    public static final int abc_text_size_large_material = 0x7f0c0067;
    public static final int abc_text_size_medium_material = 0x7f0c0068;
    public static final int abc_text_size_menu_material = 0x7f0c0069;
    public static final int abc_text_size_small_material = 0x7f0c006a;
    public static final int abc_text_size_subhead_material = 0x7f0c006b;
    public static final int abc_text_size_subtitle_material_toolbar = 0x7f0c0003;
    public static final int abc_text_size_title_material = 0x7f0c006c;
    public static final int abc_text_size_title_material_toolbar = 0x7f0c0004;
    /**
     * From here the high-value run resumes at 0x006d and rises by one per field. Low values such
     * as 0x000d and 0x000e on the next two fields are placed among them only because of their
     * names.
     */
    public static final int acct_folder_icon_pad = 0x7f0c006d;
    public static final int acct_folder_icon_sz = 0x7f0c000d;
    public static final int acct_folder_padding_vert = 0x7f0c000e;
    public static final int add_email_account_component_width = 0x7f0c006e;
    public static final int add_email_sel_icon_sz = 0x7f0c000f;
    /**
     * Keys whose names end in _sz, _size or _text_size share one numeric space with margin and
     * padding keys. The key carries no unit; the unit comes from the resource entry and is applied
     * only when the key is resolved against display metrics.
     */
    public static final int apps_icon_sz = 0x7f0c006f;
    public static final int apps_item_border_roundness = 0x7f0c0070;
    public static final int apps_item_size = 0x7f0c0010;
    public static final int apps_item_vert_space = 0x7f0c002a;
    public static final int apps_new_mail_border_sz = 0x7f0c0071;
    public static final int apps_new_mail_offset_right = 0x7f0c0072;
    public static final int apps_new_mail_offset_top = 0x7f0c0073;
    public static final int apps_new_mail_padding = 0x7f0c0074;
    public static final int apps_new_mail_roundness = 0x7f0c0075;
    public static final int apps_primary_text_margin_top = 0x7f0c0076;
    public static final int apps_primary_text_sz = 0x7f0c0077;
    public static final int apps_secondary_text_sz = 0x7f0c0078;
    public static final int attach_list_icon_margin_right = 0x7f0c0079;
    public static final int attach_list_icon_sz = 0x7f0c007a;
    public static final int attach_list_item_padding = 0x7f0c007b;
    public static final int attach_list_name_margin_hor = 0x7f0c007c;
    public static final int attach_list_name_text_sz = 0x7f0c007d;
    public static final int attachment_list_height = 0x7f0c007e;
    public static final int attachment_list_item_text_margin_left = 0x7f0c007f;
    public static final int attachment_list_width = 0x7f0c0080;
    /**
     * avatar_corner_radius is 0x7f0c0081. A radius read through getDimension keeps its fraction,
     * while getDimensionPixelSize rounds it. Callers that feed a float radius to a drawable get a
     * slightly different result depending on which read they use.
     */
    public static final int avatar_corner_radius = 0x7f0c0081;
    public static final int avatar_frame_border_thickness = 0x7f0c0082;
    public static final int avatar_frame_corner_radius = 0x7f0c0083;
    public static final int avatar_frame_outer_border_offset = 0x7f0c0084;
    public static final int avatar_frame_padding = 0x7f0c0085;
    public static final int back_fwd_btn_font = 0x7f0c0086;
    public static final int back_fwd_button_height = 0x7f0c0087;
    /**
     * back_fwd_button_height_1_5X (0x0088) and back_fwd_button_height (0x0087) are separate keys.
     * Nothing here links their resolved sizes, so a caller that needs one derived from the other
     * has to read both itself or compute the second.
     */
    public static final int back_fwd_button_height_1_5X = 0x7f0c0088;
    public static final int btn_corner_radius = 0x7f0c0089;
    public static final int btn_margin = 0x7f0c008a;
    public static final int btn_margin_bottom = 0x7f0c008b;
    public static final int btn_padding = 0x7f0c008c;
    public static final int button_bar_padding_bottom = 0x7f0c008d;
    public static final int button_bar_padding_end = 0x7f0c008e;
    public static final int button_bar_padding_start = 0x7f0c008f;
    public static final int button_bar_padding_top = 0x7f0c0090;
    public static final int button_height = 0x7f0c0091;
    public static final int button_inset_horizontal_material = 0x7f0c0092;
    public static final int button_inset_vertical_material = 0x7f0c0093;
    public static final int button_padding_horizontal_material = 0x7f0c0094;
    public static final int button_padding_vertical_material = 0x7f0c0095;
    public static final int button_text_sz = 0x7f0c0096;
    public static final int cal_event_acct_icon_sz = 0x7f0c0097;
    public static final int cal_event_width = 0x7f0c002c;
    /**
     * The card_ keys run without a break from 0x0098 here to 0x00da at
     * card_unsubscribe_from_margin_left, with no low-block entries among them. Within that run
     * each field's value is exactly one more than the one above it.
     */
    public static final int card_attach_filename_margin_left = 0x7f0c0098;
    public static final int card_attach_filename_margin_top = 0x7f0c0099;
    public static final int card_attach_filename_text_size = 0x7f0c009a;
    public static final int card_attach_load_margin = 0x7f0c009b;
    public static final int card_attach_share_margin_right = 0x7f0c009c;
    public static final int card_attach_share_sz = 0x7f0c009d;
    public static final int card_attach_size_margin_bottom = 0x7f0c009e;
    public static final int card_attach_size_margin_left = 0x7f0c009f;
    public static final int card_attach_size_text_size = 0x7f0c00a0;
    public static final int card_button_margin_left = 0x7f0c00a1;
    public static final int card_details_margin_left = 0x7f0c00a2;
    public static final int card_offer_date_description_margin_left = 0x7f0c00a3;
    public static final int card_offer_date_description_text_size = 0x7f0c00a4;
    public static final int card_offer_date_margin_left = 0x7f0c00a5;
    public static final int card_offer_date_text_size = 0x7f0c00a6;
    public static final int card_offer_title_margin_bottom = 0x7f0c00a7;
    public static final int card_offer_title_margin_left = 0x7f0c00a8;
    public static final int card_offer_title_text_size = 0x7f0c00a9;
    public static final int card_package_button_track_margin_bottom = 0x7f0c00aa;
    public static final int card_package_button_track_margin_left = 0x7f0c00ab;
    public static final int card_package_button_track_text_size = 0x7f0c00ac;
    public static final int card_package_date_label_margin_bottom = 0x7f0c00ad;
    public static final int card_package_date_label_margin_left = 0x7f0c00ae;
    public static final int card_package_date_label_text_size = 0x7f0c00af;
    public static final int card_package_date_margin_bottom = 0x7f0c00b0;
    public static final int card_package_date_margin_left = 0x7f0c00b1;
    public static final int card_package_date_text_size = 0x7f0c00b2;
    public static final int card_package_divider_margin_bottom = 0x7f0c00b3;
    public static final int card_package_divider_margin_top = 0x7f0c00b4;
    public static final int card_package_shipper_label_margin_bottom = 0x7f0c00b5;
    public static final int card_package_shipper_label_margin_left = 0x7f0c00b6;
    public static final int card_package_shipper_label_text_size = 0x7f0c00b7;
    public static final int card_package_shipper_margin_left = 0x7f0c00b8;
    public static final int card_package_shipper_text_size = 0x7f0c00b9;
    public static final int card_package_status_label_margin_bottom = 0x7f0c00ba;
    public static final int card_package_status_label_margin_left = 0x7f0c00bb;
    public static final int card_package_status_label_margin_top = 0x7f0c00bc;
    public static final int card_package_status_label_text_size = 0x7f0c00bd;
    public static final int card_package_status_margin_bottom = 0x7f0c00be;
    public static final int card_package_status_margin_left = 0x7f0c00bf;
    public static final int card_package_status_text_size = 0x7f0c00c0;
    public static final int card_summary_divider_margin_top = 0x7f0c00c1;
    public static final int card_summary_icon_expand_height = 0x7f0c00c2;
    public static final int card_summary_icon_expand_margin_left = 0x7f0c00c3;
    public static final int card_summary_icon_expand_margin_right = 0x7f0c00c4;
    public static final int card_summary_icon_expand_width = 0x7f0c00c5;
    public static final int card_summary_icon_height = 0x7f0c00c6;
    public static final int card_summary_icon_margin_left = 0x7f0c00c7;
    public static final int card_summary_icon_margin_right = 0x7f0c00c8;
    public static final int card_summary_icon_width = 0x7f0c00c9;
    public static final int card_summary_margin_top = 0x7f0c00ca;
    public static final int card_summary_title_text_size = 0x7f0c00cb;
    public static final int card_suspicious_button_info_margin_left = 0x7f0c00cc;
    public static final int card_suspicious_button_info_margin_top = 0x7f0c00cd;
    public static final int card_suspicious_button_safe_margin_left = 0x7f0c00ce;
    public static final int card_suspicious_button_safe_margin_top = 0x7f0c00cf;
    public static final int card_suspicious_description_head_margin_left = 0x7f0c00d0;
    public static final int card_suspicious_description_head_text_size = 0x7f0c00d1;
    public static final int card_suspicious_description_subhead_margin_left = 0x7f0c00d2;
    public static final int card_suspicious_description_subhead_margin_top = 0x7f0c00d3;
    public static final int card_suspicious_description_subhead_text_size = 0x7f0c00d4;
    public static final int card_suspicious_divider_margin_top = 0x7f0c00d5;
    public static final int card_unsubscribe_button_margin_left = 0x7f0c00d6;
    public static final int card_unsubscribe_button_margin_top = 0x7f0c00d7;
    public static final int card_unsubscribe_button_text_size = 0x7f0c00d8;
    public static final int card_unsubscribe_divider_margin_top = 0x7f0c00d9;
    public static final int card_unsubscribe_from_margin_left = 0x7f0c00da;
    /**
     * close_drawable_size is 0x7f0c00db, which is 2131493083 in decimal. Logging a key in decimal
     * gives numbers like this, and converting back to hex is what lets it be matched to a field
     * here.
     */
    public static final int close_drawable_size = 0x7f0c00db;
    public static final int composer_autocomplete_avatar_margin = 0x7f0c00dc;
    public static final int composer_autocomplete_avatar_sz = 0x7f0c00dd;
    public static final int composer_autocomplete_dropdown_width = 0x7f0c00de;
    public static final int composer_autocomplete_email_margin_left = 0x7f0c00df;
    public static final int composer_autocomplete_email_text_sz = 0x7f0c00e0;
    public static final int composer_autocomplete_fullname_margin_left = 0x7f0c00e1;
    public static final int composer_autocomplete_fullname_text_sz = 0x7f0c00e2;
    public static final int composer_icon_width = 0x7f0c00e3;
    public static final int composer_layout_margin = 0x7f0c00e4;
    public static final int composer_left_margin = 0x7f0c00e5;
    public static final int composer_right_margin = 0x7f0c00e6;
    /**
     * composer_selection_margin (0x002d) and composer_selection_neg_margin (0x002e) belong to the
     * low block. Whatever sign their resolved sizes have, the keys themselves are positive,
     * because the sign is part of the stored value and not part of the id.
     */
    public static final int composer_selection_margin = 0x7f0c002d;
    public static final int composer_selection_margin_right = 0x7f0c00e7;
    public static final int composer_selection_neg_margin = 0x7f0c002e;
    public static final int composer_selection_text_sz = 0x7f0c00e8;
    public static final int composer_title_pad_bottom = 0x7f0c00e9;
    public static final int composer_title_pad_top = 0x7f0c00ea;
    public static final int contacts_header_text_margin_bottom = 0x7f0c00eb;
    public static final int contacts_header_text_margin_left = 0x7f0c00ec;
    public static final int contacts_header_text_margin_top = 0x7f0c00ed;
    public static final int contacts_header_text_sz = 0x7f0c00ee;
    public static final int contacts_left_padding = 0x7f0c002f;
    /**
     * The contacts_profile_ keys take 35 consecutive values, from 0x00ef here to 0x0111 at
     * contacts_profile_username_sz. Adding a key in the middle of that run by name would not have
     * to keep that arithmetic, since value order is not tied to name order.
     */
    public static final int contacts_profile_address_editor_margin_left = 0x7f0c00ef;
    public static final int contacts_profile_address_editor_margin_right = 0x7f0c00f0;
    public static final int contacts_profile_address_editor_margin_top = 0x7f0c00f1;
    public static final int contacts_profile_address_label_margin_left = 0x7f0c00f2;
    public static final int contacts_profile_address_label_margin_top = 0x7f0c00f3;
    public static final int contacts_profile_address_spacing_sz = 0x7f0c00f4;
    public static final int contacts_profile_avatar_margin = 0x7f0c00f5;
    public static final int contacts_profile_avatar_sz = 0x7f0c00f6;
    public static final int contacts_profile_detail_editor_margin_bottom = 0x7f0c00f7;
    public static final int contacts_profile_detail_editor_margin_left = 0x7f0c00f8;
    public static final int contacts_profile_detail_editor_text_size = 0x7f0c00f9;
    public static final int contacts_profile_detail_label_margin_bottom = 0x7f0c00fa;
    public static final int contacts_profile_detail_label_margin_left = 0x7f0c00fb;
    public static final int contacts_profile_detail_label_text_size = 0x7f0c00fc;
    public static final int contacts_profile_detail_margin_top = 0x7f0c00fd;
    public static final int contacts_profile_detail_padding_right = 0x7f0c00fe;
    public static final int contacts_profile_detail_type_width = 0x7f0c00ff;
    public static final int contacts_profile_detail_value_margin_bottom = 0x7f0c0100;
    public static final int contacts_profile_detail_value_margin_left = 0x7f0c0101;
    public static final int contacts_profile_detail_value_text_size = 0x7f0c0102;
    public static final int contacts_profile_heading_height = 0x7f0c0103;
    public static final int contacts_profile_heading_icon_height = 0x7f0c0104;
    public static final int contacts_profile_heading_icon_margin = 0x7f0c0105;
    public static final int contacts_profile_heading_icon_margin_right = 0x7f0c0106;
    public static final int contacts_profile_heading_icon_width = 0x7f0c0107;
    public static final int contacts_profile_heading_margin_top = 0x7f0c0108;
    public static final int contacts_profile_heading_title_margin_left = 0x7f0c0109;
    public static final int contacts_profile_heading_title_size = 0x7f0c010a;
    public static final int contacts_profile_icon_margin = 0x7f0c010b;
    public static final int contacts_profile_icon_margin_right = 0x7f0c010c;
    public static final int contacts_profile_icon_margin_top = 0x7f0c010d;
    public static final int contacts_profile_icon_sz = 0x7f0c010e;
    public static final int contacts_profile_name_margin_top = 0x7f0c010f;
    public static final int contacts_profile_name_text_size = 0x7f0c0110;
    public static final int contacts_profile_username_sz = 0x7f0c0111;
    public static final int contacts_summary_margin_vertical = 0x7f0c0112;
    public static final int contacts_summary_text_margin_left = 0x7f0c0113;
    public static final int contacts_summary_text_margin_vertical = 0x7f0c0114;
    public static final int contacts_summary_text_sz = 0x7f0c0115;
    /**
     * control_corner_material (0x0116) and abc_control_corner_material (0x0049) are distinct keys
     * with distinct values. Nothing in this class ties their resolved sizes together, so editing
     * one resource leaves the other unchanged.
     */
    public static final int control_corner_material = 0x7f0c0116;
    public static final int create_account_component_width = 0x7f0c0117;
    public static final int datepicker_component_width = 0x7f0c0118;
    /**
     * The same key can resolve to different sizes on different screens or orientations, because
     * the resource table picks an entry by configuration. A pixel size cached at startup can go
     * stale after a configuration change, so resolve it again when the configuration changes.
     */
    public static final int datepicker_day_number_select_circle_radius = 0x7f0c0119;
    public static final int datepicker_day_number_size = 0x7f0c011a;
    public static final int datepicker_dialog_width = 0x7f0c011b;
    public static final int datepicker_header_height = 0x7f0c011c;
    public static final int datepicker_header_text_size = 0x7f0c011d;
    public static final int datepicker_month_day_label_text_size = 0x7f0c011e;
    public static final int datepicker_month_label_size = 0x7f0c011f;
    public static final int datepicker_month_list_item_header_height = 0x7f0c0120;
    public static final int datepicker_selected_date_day_size = 0x7f0c0121;
    public static final int datepicker_selected_date_month_size = 0x7f0c0122;
    public static final int datepicker_selected_date_year_size = 0x7f0c0123;
    public static final int datepicker_view_animator_height = 0x7f0c0124;
    public static final int datepicker_year_label_height = 0x7f0c0125;
    public static final int datepicker_year_label_text_size = 0x7f0c0126;
    public static final int datepicker_year_picker_padding_top = 0x7f0c0127;
    public static final int dbl_btn_width_bottom = 0x7f0c0128;
    public static final int default_btn_offset = 0x7f0c0129;
    public static final int default_btn_padding = 0x7f0c012a;
    public static final int default_btn_top_padding = 0x7f0c012b;
    public static final int default_btn_w_icon_margin_right = 0x7f0c012c;
    public static final int default_btn_w_icon_pad_right = 0x7f0c012d;
    public static final int default_detail_text_sz = 0x7f0c012e;
    public static final int default_dialog_margin_horz = 0x7f0c012f;
    public static final int default_dialog_margin_vert = 0x7f0c0130;
    public static final int default_footer_arrow_margin_left = 0x7f0c0131;
    public static final int default_footer_arrow_sz = 0x7f0c0132;
    public static final int default_item_layout_padding_horz = 0x7f0c0133;
    public static final int default_item_margin = 0x7f0c0134;
    public static final int default_item_single_padding = 0x7f0c0135;
    public static final int default_item_text_sz = 0x7f0c0136;
    public static final int default_layout_top_padding = 0x7f0c0137;
    public static final int default_lrg_btn_w_icon_margin_right = 0x7f0c0138;
    /**
     * default_margin_horz (0x0030) and default_padding_horz (0x0031) are consecutive low-block
     * values. Their names place them between default_lrg_btn_w_icon_margin_right (0x0138) and
     * default_subtitle_top_padding (0x0139).
     */
    public static final int default_margin_horz = 0x7f0c0030;
    public static final int default_padding_horz = 0x7f0c0031;
    public static final int default_subtitle_top_padding = 0x7f0c0139;
    public static final int default_title_padding_bottom = 0x7f0c013a;
    public static final int default_title_padding_top = 0x7f0c013b;
    public static final int default_title_text_sz = 0x7f0c013c;
    public static final int default_title_top_padding = 0x7f0c013d;
    public static final int default_vert_margin = 0x7f0c013e;
    public static final int default_view_top_padding = 0x7f0c013f;
    public static final int default_view_width = 0x7f0c002b;
    public static final int depressed_left_margin = 0x7f0c0032;
    /**
     * The design_ keys mix both blocks. Most of them climb from 0x0140, but snackbar and tab
     * entries such as design_snackbar_max_width (0x0023) and design_tab_scrollable_min_width
     * (0x0026) sit in the low block.
     */
    public static final int design_appbar_elevation = 0x7f0c0140;
    public static final int design_fab_border_width = 0x7f0c0141;
    public static final int design_fab_content_size = 0x7f0c0142;
    public static final int design_fab_elevation = 0x7f0c0143;
    public static final int design_fab_size_mini = 0x7f0c0144;
    public static final int design_fab_size_normal = 0x7f0c0145;
    public static final int design_fab_translation_z_pressed = 0x7f0c0146;
    public static final int design_navigation_elevation = 0x7f0c0147;
    public static final int design_navigation_icon_padding = 0x7f0c0148;
    public static final int design_navigation_icon_size = 0x7f0c0149;
    public static final int design_navigation_max_width = 0x7f0c014a;
    public static final int design_navigation_padding_bottom = 0x7f0c014b;
    public static final int design_navigation_padding_top_default = 0x7f0c0029;
    public static final int design_navigation_separator_vertical_padding = 0x7f0c014c;
    public static final int design_snackbar_action_inline_max_width = 0x7f0c0020;
    public static final int design_snackbar_background_corner_radius = 0x7f0c0021;
    public static final int design_snackbar_elevation = 0x7f0c014d;
    public static final int design_snackbar_extra_spacing_horizontal = 0x7f0c0022;
    public static final int design_snackbar_max_width = 0x7f0c0023;
    public static final int design_snackbar_min_width = 0x7f0c0024;
    public static final int design_snackbar_padding_horizontal = 0x7f0c014e;
    public static final int design_snackbar_padding_vertical = 0x7f0c014f;
    public static final int design_snackbar_padding_vertical_2lines = 0x7f0c0025;
    public static final int design_snackbar_text_size = 0x7f0c0150;
    public static final int design_tab_max_width = 0x7f0c0151;
    public static final int design_tab_scrollable_min_width = 0x7f0c0026;
    public static final int design_tab_text_size = 0x7f0c0152;
    public static final int design_tab_text_size_2line = 0x7f0c0153;
    public static final int dialog_btn_margin_left = 0x7f0c0154;
    public static final int dialog_btn_margin_right = 0x7f0c0155;
    public static final int dialog_btn_text_sz = 0x7f0c0156;
    public static final int dialog_button_bar_height = 0x7f0c0157;
    public static final int dialog_heading_text_sz = 0x7f0c0158;
    public static final int dialog_subheading_text_sz = 0x7f0c0159;
    public static final int dialog_title_text_sz = 0x7f0c015a;
    /**
     * disabled_alpha_material_dark (0x015b) differs from abc_disabled_alpha_material_dark
     * (0x004f). Which entry gets resolved depends only on which field the code references; similar
     * names are never matched at runtime.
     */
    public static final int disabled_alpha_material_dark = 0x7f0c015b;
    public static final int disabled_alpha_material_light = 0x7f0c015c;
    public static final int disc_info_btn_vert_margin = 0x7f0c015d;
    public static final int disc_info_btn_width = 0x7f0c015e;
    public static final int disc_info_page_margin_hor = 0x7f0c015f;
    public static final int disc_info_page_margin_vert = 0x7f0c0160;
    public static final int disc_info_webview_hor_margin = 0x7f0c0161;
    public static final int disc_info_webview_min_height = 0x7f0c0162;
    public static final int discovery_button_icon_sz = 0x7f0c0163;
    public static final int discovery_button_icon_to_edge_space = 0x7f0c0164;
    public static final int discovery_button_icon_to_text_space = 0x7f0c0165;
    public static final int discovery_button_margin_top = 0x7f0c0166;
    public static final int discovery_button_padding = 0x7f0c0167;
    public static final int discovery_button_padding_horz = 0x7f0c0168;
    public static final int discovery_button_text_sz = 0x7f0c0169;
    public static final int discovery_email_success_oval_size = 0x7f0c016a;
    public static final int discovery_found_servers_layout_w = 0x7f0c016b;
    public static final int discovery_layout_padding = 0x7f0c016c;
    public static final int discovery_question_server_name_text_sz = 0x7f0c016d;
    public static final int discovery_text_padding = 0x7f0c016e;
    public static final int draft_options_margin_vert = 0x7f0c016f;
    public static final int draft_options_option_text_sz = 0x7f0c0170;
    public static final int draft_options_question_margin_bottom = 0x7f0c0171;
    public static final int draft_options_question_margin_horiz = 0x7f0c0172;
    public static final int draft_options_question_text_sz = 0x7f0c0173;
    public static final int draft_options_title_text_sz = 0x7f0c0174;
    public static final int editbox_corner_radius = 0x7f0c0175;
    public static final int editbox_padding = 0x7f0c0176;
    public static final int editbox_top_bot_margin = 0x7f0c0177;
    public static final int elevation_high = 0x7f0c0178;
    public static final int elevation_low = 0x7f0c0179;
    public static final int fake_shadow_inset = 0x7f0c017a;
    public static final int fake_shadow_size = 0x7f0c017b;
    public static final int folder_settings_msg_cnt_width = 0x7f0c017c;
    /**
     * Resolving a key with getValue(id, outValue, true) fills a TypedValue that reports the stored
     * type and unit. Use it to tell a plain float entry from a dimension with a unit before
     * converting, because getDimension applies a unit conversion that a plain float does not get.
     */
    public static final int highlight_alpha_material_colored = 0x7f0c017d;
    public static final int highlight_alpha_material_dark = 0x7f0c017e;
    public static final int highlight_alpha_material_light = 0x7f0c017f;
    public static final int home_page_hdr_font_sz = 0x7f0c0180;
    public static final int home_page_hdr_vert_pad = 0x7f0c0181;
    public static final int home_page_item_font_sz = 0x7f0c0182;
    /**
     * home_page_item_icon_height and the three fields after it (0x0011, 0x0012, 0x0013, 0x0014)
     * come from the low block. home_page_item_icon_margin_left between them is 0x0033, so even a
     * tight name group does not share a contiguous value range.
     */
    public static final int home_page_item_icon_height = 0x7f0c0011;
    public static final int home_page_item_icon_margin_left = 0x7f0c0033;
    public static final int home_page_item_icon_width = 0x7f0c0012;
    public static final int home_page_item_layout_vert_pad = 0x7f0c0013;
    public static final int home_page_item_text_margin_left = 0x7f0c0014;
    public static final int inbox_compose_float_btn_elev_high = 0x7f0c0183;
    public static final int inbox_compose_float_btn_elev_low = 0x7f0c0184;
    public static final int inbox_compose_float_btn_margin = 0x7f0c0185;
    public static final int inbox_compose_float_btn_radius = 0x7f0c0186;
    public static final int inbox_left_content_sz = 0x7f0c0027;
    public static final int inbox_left_msg_content_sz = 0x7f0c0187;
    /**
     * Looking a key up by name with Resources.getIdentifier(name, "dimen", packageName) returns
     * the same number as the field, but it searches the table at runtime and returns 0 when
     * nothing matches. Referencing the field avoids both the search and the zero case.
     */
    public static final int item_touch_helper_max_drag_scroll_per_frame = 0x7f0c0188;
    public static final int large_primary_text_sz = 0x7f0c0189;
    public static final int large_text_sz = 0x7f0c018a;
    public static final int list_divider_thickness = 0x7f0c018b;
    public static final int list_item_padding = 0x7f0c018c;
    public static final int loading_text_max_width = 0x7f0c018d;
    public static final int message_action_frame_width = 0x7f0c018e;
    public static final int message_action_icon_size = 0x7f0c018f;
    public static final int message_author_margin_left = 0x7f0c0190;
    public static final int message_author_margin_right = 0x7f0c0191;
    public static final int message_author_text_size = 0x7f0c0192;
    public static final int message_avatar_circle_sz = 0x7f0c0193;
    public static final int message_avatar_height = 0x7f0c0194;
    public static final int message_avatar_margin_bottom = 0x7f0c0195;
    public static final int message_avatar_margin_left = 0x7f0c0196;
    public static final int message_avatar_margin_top = 0x7f0c0197;
    public static final int message_avatar_width = 0x7f0c0198;
    public static final int message_conversation_max_bounce_dist = 0x7f0c0199;
    public static final int message_conversation_pull_height = 0x7f0c019a;
    public static final int message_conversation_pull_offset = 0x7f0c019b;
    public static final int message_date_margin_bottom = 0x7f0c019c;
    public static final int message_date_text_size = 0x7f0c019d;
    public static final int message_email_text_size = 0x7f0c019e;
    /**
     * The message_list_ keys run from 0x019f here upward in name order.
     * message_list_summary_name_margin_left further down is the one exception, at 0x0034 in the
     * low block.
     */
    public static final int message_list_avatar_sz = 0x7f0c019f;
    public static final int message_list_bucket_header_padding_bottom = 0x7f0c01a0;
    public static final int message_list_bucket_header_padding_top = 0x7f0c01a1;
    public static final int message_list_bucket_header_text_sz = 0x7f0c01a2;
    public static final int message_list_filter_item_width = 0x7f0c01a3;
    public static final int message_list_filter_menu_width = 0x7f0c01a4;
    public static final int message_list_footer_vert = 0x7f0c01a5;
    public static final int message_list_options_filter_margin_bottom = 0x7f0c01a6;
    public static final int message_list_options_filter_margin_left = 0x7f0c01a7;
    public static final int message_list_options_filter_margin_right = 0x7f0c01a8;
    public static final int message_list_options_filter_margin_top = 0x7f0c01a9;
    public static final int message_list_options_group_margin_bottom = 0x7f0c01aa;
    public static final int message_list_options_group_margin_left = 0x7f0c01ab;
    public static final int message_list_options_group_margin_right = 0x7f0c01ac;
    public static final int message_list_options_group_margin_top = 0x7f0c01ad;
    public static final int message_list_options_sort_margin_bottom = 0x7f0c01ae;
    public static final int message_list_options_sort_margin_left = 0x7f0c01af;
    public static final int message_list_options_sort_margin_right = 0x7f0c01b0;
    public static final int message_list_options_sort_margin_top = 0x7f0c01b1;
    /**
     * message_list_summary_account_sz is 0x7f0c01b2, which is 434 (0x01b2) past the class's lowest
     * key, 0x7f0c0000. Such offsets are internal to the table, and callers should not compute keys
     * by adding them to a base.
     */
    public static final int message_list_summary_account_sz = 0x7f0c01b2;
    public static final int message_list_summary_date_margin_bottom = 0x7f0c01b3;
    public static final int message_list_summary_date_margin_right = 0x7f0c01b4;
    public static final int message_list_summary_icon_info_height = 0x7f0c01b5;
    public static final int message_list_summary_icon_info_width = 0x7f0c01b6;
    public static final int message_list_summary_name_margin_left = 0x7f0c0034;
    public static final int message_list_summary_name_margin_top = 0x7f0c01b7;
    public static final int message_list_summary_relevance_height = 0x7f0c01b8;
    public static final int message_list_summary_relevance_margin_right = 0x7f0c01b9;
    public static final int message_list_summary_relevance_width = 0x7f0c01ba;
    public static final int message_list_summary_subject_margin_right = 0x7f0c01bb;
    public static final int message_list_summary_subject_sz = 0x7f0c01bc;
    public static final int message_relevance_height = 0x7f0c01bd;
    public static final int message_relevance_margin_right = 0x7f0c01be;
    public static final int message_relevance_padding = 0x7f0c01bf;
    public static final int message_relevance_width = 0x7f0c01c0;
    public static final int message_subject_flag_height = 0x7f0c01c1;
    public static final int message_subject_flag_padding = 0x7f0c01c2;
    public static final int message_subject_flag_width = 0x7f0c01c3;
    public static final int message_subject_margin_left = 0x7f0c01c4;
    public static final int message_subject_padding_bottom = 0x7f0c01c5;
    public static final int message_subject_padding_left = 0x7f0c01c6;
    public static final int message_subject_padding_right = 0x7f0c01c7;
    public static final int message_subject_padding_top = 0x7f0c01c8;
    public static final int message_subject_text_size = 0x7f0c01c9;
    public static final int message_tagger_vert_pad = 0x7f0c0035;
    public static final int move_folder_list_height = 0x7f0c01ca;
    public static final int move_folder_list_width = 0x7f0c01cb;
    /**
     * msg_action_icon_sz (0x0015) and the msg_full_hdr_avatar_* height, width and circle keys
     * (0x0016 to 0x0018) are low-block values. They sit between high-block neighbours such as
     * move_folder_list_width (0x01cb) and msg_full_hdr_avatar_frame_border_thickness (0x01cc).
     */
    public static final int msg_action_icon_sz = 0x7f0c0015;
    public static final int msg_full_hdr_avatar_circle_sz = 0x7f0c0016;
    public static final int msg_full_hdr_avatar_frame_border_thickness = 0x7f0c01cc;
    public static final int msg_full_hdr_avatar_frame_corner_radius = 0x7f0c01cd;
    public static final int msg_full_hdr_avatar_frame_outer_border_offset = 0x7f0c01ce;
    public static final int msg_full_hdr_avatar_frame_padding = 0x7f0c01cf;
    public static final int msg_full_hdr_avatar_height = 0x7f0c0017;
    public static final int msg_full_hdr_avatar_width = 0x7f0c0018;
    public static final int msg_full_hdr_baseline_2 = 0x7f0c01d0;
    public static final int msg_full_hdr_subject_text_sz = 0x7f0c01d1;
    public static final int nav_drawer_acct_folder_margin_left = 0x7f0c01d2;
    public static final int nav_drawer_acct_icon_margin_left = 0x7f0c01d3;
    public static final int nav_drawer_acct_icon_sz = 0x7f0c01d4;
    public static final int nav_drawer_acct_padding_vert = 0x7f0c01d5;
    /**
     * notification_large_icon_height (0x01d6) and notification_large_icon_width (0x01d7) are
     * separate keys. A caller building a square image from them has to resolve both and choose
     * between them itself, because nothing here makes the two sizes equal.
     */
    public static final int notification_large_icon_height = 0x7f0c01d6;
    public static final int notification_large_icon_width = 0x7f0c01d7;
    public static final int notification_subtext_size = 0x7f0c01d8;
    public static final int options_size = 0x7f0c01d9;
    public static final int pkg_track_status_text_sz = 0x7f0c01da;
    public static final int pkg_track_title_text_sz = 0x7f0c01db;
    public static final int primary_text_sz = 0x7f0c0019;
    public static final int quick_reply_item_text_margin_left = 0x7f0c01dc;
    public static final int quick_reply_list_height = 0x7f0c01dd;
    public static final int quick_reply_list_width = 0x7f0c01de;
    public static final int quick_reply_padding = 0x7f0c01df;
    public static final int quick_reply_text_margin = 0x7f0c01e0;
    public static final int quick_reply_text_sz = 0x7f0c01e1;
    public static final int recurrence_picker_height = 0x7f0c01e2;
    public static final int recurrence_picker_width = 0x7f0c01e3;
    public static final int repeat_options_menu_top_margin = 0x7f0c01e4;
    public static final int ro_msg_subject_text_size = 0x7f0c01e5;
    public static final int search_token_horz_pad = 0x7f0c0036;
    public static final int search_token_vert_pad = 0x7f0c0037;
    /**
     * sec_quest_answer_height (0x01e6) and secondary_text_sz (0x001a) are adjacent by name but
     * about 460 apart in value. This is another case where list order gives no hint of value.
     */
    public static final int sec_quest_answer_height = 0x7f0c01e6;
    public static final int secondary_text_sz = 0x7f0c001a;
    public static final int selected_recurrence_option_drawable_padding = 0x7f0c01e7;
    public static final int settings_checkbox_margin_left = 0x7f0c01e8;
    public static final int settings_checkbox_margin_top = 0x7f0c01e9;
    public static final int settings_horz_pad = 0x7f0c0038;
    public static final int settings_subtitle_text_sz = 0x7f0c01ea;
    public static final int settings_title_text_pad_bottom = 0x7f0c01eb;
    public static final int settings_title_text_pad_left = 0x7f0c01ec;
    public static final int settings_title_text_pad_top = 0x7f0c01ed;
    public static final int settings_title_text_sz = 0x7f0c01ee;
    public static final int settings_top_pad = 0x7f0c01ef;
    public static final int sign_in_component_width = 0x7f0c01f0;
    public static final int sign_in_register_width = 0x7f0c01f1;
    public static final int spinner_pad_horz = 0x7f0c0039;
    public static final int spinner_pad_vert = 0x7f0c003a;
    public static final int spinner_text_sz = 0x7f0c01f2;
    public static final int subtitle_text_sz = 0x7f0c001b;
    public static final int text_size_body_1 = 0x7f0c01f3;
    public static final int text_size_button_material = 0x7f0c01f4;
    /**
     * The timepicker_ keys run consecutively from 0x01f5 to 0x01fd. As with every group here, a
     * consecutive run of ids says nothing about how the resolved sizes relate to each other.
     */
    public static final int timepicker_ampm_horizontal_padding = 0x7f0c01f5;
    public static final int timepicker_ampm_label_size = 0x7f0c01f6;
    public static final int timepicker_ampm_vertical_padding = 0x7f0c01f7;
    public static final int timepicker_header_height = 0x7f0c01f8;
    public static final int timepicker_left_side_width = 0x7f0c01f9;
    public static final int timepicker_pm_top_padding = 0x7f0c01fa;
    public static final int timepicker_radial_picker_dimen = 0x7f0c01fb;
    public static final int timepicker_separator_padding = 0x7f0c01fc;
    public static final int timepicker_time_label_size = 0x7f0c01fd;
    /**
     * title_font (0x01fe) and title_text_sz (0x001c) are both dimension keys. Either one is
     * resolved through the same Resources calls, and getting a size from one never reads the
     * other.
     */
    public static final int title_font = 0x7f0c01fe;
    public static final int title_text_sz = 0x7f0c001c;
    public static final int toolbar_elevation = 0x7f0c01ff;
    /**
     * week_button_size (0x0200) and week_button_state_on_circle_size (0x0201) end the list.
     * 0x7f0c0201 is 2131493377, the largest key in the class. These two neighbours differ by one,
     * but their resolved sizes are unrelated.
     */
    public static final int week_button_size = 0x7f0c0200;
    public static final int week_button_state_on_circle_size = 0x7f0c0201;
}
