package com.obvedor.sensor;

/** Automatically generated file. DO NOT MODIFY */
public final class R {
    public static final class attr {
    }
    public static final class color {
        public static final int ripple_laugh=0x7f080001;
        public static final int ripple_normal=0x7f080000;
    }
    public static final class dimen {
        public static final int activity_horizontal_margin=0x7f070000;
        public static final int activity_vertical_margin=0x7f070001;
        public static final int ripple_accel=0x7f070004;
        public static final int ripple_speed=0x7f070003;
        public static final int ripple_width=0x7f070002;
    }
    public static final class drawable {
        public static final int ic_launcher=0x7f020000;
        public static final int ic_launcher_app=0x7f020001;
    }
    public static final class id {
        public static final int action_settings=0x7f0a0005;
        public static final int buttonReadOutput=0x7f0a0002;
        public static final int rippleViewTexture=0x7f0a0003;
        public static final int textViewAvgTime=0x7f0a0004;
        public static final int textViewResult=0x7f0a0001;
        public static final int toggleButton1=0x7f0a0000;
    }
    public static final class layout {
        public static final int activity_main=0x7f030000;
        public static final int activity_test=0x7f030001;
        public static final int sensor_draw_activity=0x7f030002;
    }
    public static final class menu {
        public static final int main=0x7f090000;
    }
    public static final class string {
        public static final int action_settings=0x7f050008;
        public static final int app_name=0x7f050000;
        public static final int error=0x7f050002;
        public static final int information=0x7f050001;
        public static final int key_record_millis=0x7f050004;
        public static final int key_ripple_add_min_interval=0x7f050006;
        public static final int notallowed=0x7f050003;
        public static final int title_record_millis=0x7f050005;
        public static final int title_ripple_add_min_interval=0x7f050007;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f060000;
        public static final int AppTheme=0x7f060001;
    }
    public static final class xml {
        public static final int settings=0x7f040000;
    }
}
