package io.github.quatetix.calendar;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}

        public static int ic_aurora_background = 2131034114;
        public static int ic_aurora_foreground = 2131034115;
        public static int ic_aurora_monochrome = 2131034116;
        public static int ic_aurora_notification = 2131034117;

        public static int weather_sun = 2131034142;
        public static int weather_moon = 2131034138;
        public static int weather_cloud = 2131034137;
        public static int weather_rain = 2131034139;
        public static int weather_snow = 2131034140;
        public static int weather_storm = 2131034141;

        public static int widget_background = 2131034143;
        public static int widget_background_compact = 2131034144;
        public static int widget_event_background = 2131034145;
    }

    public static final class id {
        private id() {}

        public static int event_marker = 2131099695;
        public static int event_time = 2131099696;
        public static int event_title = 2131099697;

        public static int overview_root = 2131099726;
        public static int overview_clock = 2131099716;
        public static int overview_date = 2131099717;
        public static int overview_city = 2131099715;
        public static int overview_empty = 2131099719;
        public static int overview_divider = 2131099718;
        public static int overview_events = 2131099724;
        public static int overview_event = 2131099720;
        public static int overview_event_marker = 2131099721;
        public static int overview_event_time = 2131099722;
        public static int overview_event_title = 2131099723;

        public static int overview_forecast = 2131099725;
        public static int overview_today = 2131099730;
        public static int overview_today_icon = 2131099731;
        public static int overview_today_range = 2131099732;
        public static int overview_tomorrow = 2131099733;
        public static int overview_tomorrow_icon = 2131099734;
        public static int overview_tomorrow_range = 2131099735;

        public static int overview_agenda = 2131099714;
        public static int overview_time = 2131099729;
        public static int overview_temperature = 2131099728;
        public static int overview_weather_icon = 2131099737;
        public static int overview_weather = 2131099736;
        public static int overview_source = 2131099727;

        public static int widget_root = 2131099769;
        public static int widget_title = 2131099770;
        public static int widget_date = 2131099764;
        public static int widget_empty = 2131099766;
        public static int widget_events = 2131099768;
        public static int widget_event = 2131099767;
        public static int widget_day = 2131099765;
    }

    public static final class layout {
        private layout() {}

        public static int overview_event = 2131230729;
        public static int overview_widget = 2131230730;

        public static int widget_event = 2131230734;
        public static int widget_event_compact = 2131230735;
        public static int upcoming_widget = 2131230731;
        public static int upcoming_widget_compact = 2131230732;
        public static int upcoming_widget_wide = 2131230733;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_aurora = 2131296256;
    }

    public static final class string {
        private string() {}

        public static int app_name = 2131361793;

        public static int overview_widget_name = 2131361878;
        public static int overview_widget_description = 2131361877;

        public static int widget_description = 2131361892;
    }

    public static final class style {
        private style() {}

        public static int Theme_Aurora = 2131427337;
        public static int WidgetEvent = 2131427340;
    }

    public static final class xml {
        private xml() {}

        public static int data_extraction_rules = 2131558400;
        public static int upcoming_widget = 2131558402;
        public static int overview_widget = 2131558401;
    }
}
