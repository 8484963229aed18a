package org.galralix.auth;

/**
 * Automatically generated resource references.
 */
public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}

        public static final int auth_ic_email;
        public static final int auth_ic_facebook;
        public static final int auth_ic_google;
        public static final int auth_ic_microsoft;

        static {
            auth_ic_email = 2131230858;
            auth_ic_facebook = 2131230859;
            auth_ic_google = 2131230860;
            auth_ic_microsoft = 2131230861;
        }
    }

    public static final class string {
        private string() {}

        public static final int auth_agreement_creating_account;
        public static final int auth_agreement_eula;
        public static final int auth_agreement_privacy;
        public static final int auth_agreement_signin_in;
        public static final int auth_agreement_tos;
        public static final int auth_accessibility_hide_password;
        public static final int auth_accessibility_show_password;
        public static final int auth_cdata_template;
        public static final int auth_check_your_email;
        public static final int auth_compete_registration;
        public static final int auth_continue_facebook;
        public static final int auth_continue_google;
        public static final int auth_continue_microsoft;
        public static final int auth_create_account;
        public static final int auth_create_new_account;
        public static final int auth_email;
        public static final int auth_email_username;
        public static final int auth_enter_email_username;
        public static final int auth_enter_password;
        public static final int auth_error_empty_email;
        public static final int auth_error_empty_password;
        public static final int auth_error_empty_username_email;
        public static final int auth_example_email;
        public static final int auth_facebook;
        public static final int auth_forgot_password;
        public static final int auth_forgot_your_password;
        public static final int auth_google;
        public static final int auth_hide_optional_fields;
        public static final int auth_invalid_email;
        public static final int auth_invalid_email_username;
        public static final int auth_invalid_password;
        public static final int auth_microsoft;
        public static final int auth_please_enter_your_log_in;
        public static final int auth_reset_password;
        public static final int auth_restore_password_success;
        public static final int auth_show_optional_fields;
        public static final int auth_social_account_not_registered;
        public static final int auth_social_signed_desc;
        public static final int auth_social_signed_title;
        public static final int auth_welcome_back;
        public static final int pre_auth_explore_all_courses;
        public static final int pre_auth_search_hint;
        public static final int pre_auth_search_title;
        public static final int pre_auth_title;

        static {
            auth_agreement_creating_account = 2131886120;
            auth_agreement_eula = 2131886121;
            auth_agreement_privacy = 2131886122;
            auth_agreement_signin_in = 2131886123;
            auth_agreement_tos = 2131886124;
            auth_accessibility_hide_password = 2131886118;
            auth_accessibility_show_password = 2131886119;
            auth_cdata_template = 2131886125;
            auth_check_your_email = 2131886126;
            auth_compete_registration = 2131886127;
            auth_continue_facebook = 2131886128;
            auth_continue_google = 2131886129;
            auth_continue_microsoft = 2131886130;
            auth_create_account = 2131886131;
            auth_create_new_account = 2131886132;
            auth_email = 2131886133;
            auth_email_username = 2131886134;
            auth_enter_email_username = 2131886135;
            auth_enter_password = 2131886136;
            auth_error_empty_email = 2131886137;
            auth_error_empty_password = 2131886138;
            auth_error_empty_username_email = 2131886139;
            auth_example_email = 2131886140;
            auth_facebook = 2131886141;
            auth_forgot_password = 2131886142;
            auth_forgot_your_password = 2131886143;
            auth_google = 2131886144;
            auth_hide_optional_fields = 2131886145;
            auth_invalid_email = 2131886146;
            auth_invalid_email_username = 2131886147;
            auth_invalid_password = 2131886148;
            auth_microsoft = 2131886149;
            auth_please_enter_your_log_in = 2131886150;
            auth_reset_password = 2131886151;
            auth_restore_password_success = 2131886152;
            auth_show_optional_fields = 2131886153;
            auth_social_account_not_registered = 2131886154;
            auth_social_signed_desc = 2131886155;
            auth_social_signed_title = 2131886156;
            auth_welcome_back = 2131886157;
            pre_auth_explore_all_courses = 2131886998;
            pre_auth_search_hint = 2131886999;
            pre_auth_search_title = 2131887000;
            pre_auth_title = 2131887001;
        }
    }
}
