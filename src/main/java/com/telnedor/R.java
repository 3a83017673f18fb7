package com.telnedor;

public final class R {
    public static final class array {
        public static final int device_types=0x7f070000;
    }
    public static final class attr {
    }
    public static final class dimen {
        public static final int activity_horizontal_margin=0x7f050000;
        public static final int activity_vertical_margin=0x7f050001;
    }
    public static final class drawable {
        public static final int ic_actionbar=0x7f020000;
        public static final int ic_launcher=0x7f020001;
        public static final int ic_notification=0x7f020002;
        public static final int logo_02=0x7f020003;
    }
    public static final class id {
        public static final int banner=0x7f0a0007;
        public static final int linearLayout_TitleAndStatus=0x7f0a0000;
        public static final int menu_about=0x7f0a000f;
        public static final int menu_faqs=0x7f0a000c;
        public static final int menu_finish=0x7f0a000a;
        public static final int menu_license=0x7f0a000e;
        public static final int menu_presentation=0x7f0a000b;
        public static final int menu_reset=0x7f0a0009;
        public static final int menu_support=0x7f0a000d;
        public static final int pie=0x7f0a0006;
        public static final int scrollView1=0x7f0a0002;
        public static final int textView_CalculatedCadence=0x7f0a0003;
        public static final int textView_CalculatedSpeed=0x7f0a0004;
        public static final int textView_CalculatedSpeedMph=0x7f0a0005;
        public static final int textView_Status=0x7f0a0001;
        public static final int texto=0x7f0a0008;
    }
    public static final class layout {
        public static final int activity_bike_cadence=0x7f030000;
        public static final int activity_dashboard=0x7f030001;
        public static final int activity_license=0x7f030002;
        public static final int activity_support=0x7f030003;
    }
    public static final class menu {
        public static final int activity_bike_cadence=0x7f090000;
        public static final int activity_ble_bike_cadence=0x7f090001;
        public static final int activity_dashboard=0x7f090002;
        public static final int activity_heart_rate=0x7f090003;
    }
    public static final class string {
        public static final int app_language=0x7f060001;
        public static final int app_name=0x7f060000;
        public static final int label_RSSI=0x7f060018;
        public static final int label_alreadyConnected=0x7f060014;
        public static final int label_deviceTypeFilter=0x7f060017;
        public static final int label_foundDevices=0x7f060015;
        public static final int label_multiDeviceSearchButton=0x7f060012;
        public static final int label_selectAll=0x7f060016;
        public static final int menu_about=0x7f060008;
        public static final int menu_faqs=0x7f060005;
        public static final int menu_finish=0x7f060003;
        public static final int menu_license=0x7f060007;
        public static final int menu_presentation=0x7f060004;
        public static final int menu_reset=0x7f060002;
        public static final int menu_scanning_start=0x7f06000f;
        public static final int menu_scanning_stop=0x7f060010;
        public static final int menu_support=0x7f060006;
        public static final int no_activities_available=0x7f060011;
        public static final int pref_appkey_summary=0x7f06000c;
        public static final int pref_appkey_title=0x7f06000b;
        public static final int pref_username_summary=0x7f06000a;
        public static final int pref_username_title=0x7f060009;
        public static final int pref_wheel_summary=0x7f06000e;
        public static final int pref_wheel_title=0x7f06000d;
        public static final int searchingText=0x7f060013;
        public static final int str001=0x7f060019;
        public static final int str002=0x7f06001a;
        public static final int str003=0x7f06001b;
        public static final int str004=0x7f06001c;
        public static final int str005=0x7f06001d;
        public static final int str006=0x7f06001e;
        public static final int str007=0x7f06001f;
        public static final int str008=0x7f060020;
        public static final int str009=0x7f060021;
        public static final int str010=0x7f060022;
        public static final int str011=0x7f060023;
        public static final int str012=0x7f060024;
        public static final int str013=0x7f060025;
        public static final int str014=0x7f060026;
        public static final int str015=0x7f060027;
        public static final int str016=0x7f060028;
        public static final int str017=0x7f060029;
        public static final int str018=0x7f06002a;
        public static final int str019=0x7f06002b;
        public static final int str020=0x7f06002c;
        public static final int str021=0x7f06002d;
        public static final int str022=0x7f06002e;
        public static final int str023=0x7f06002f;
        public static final int str024=0x7f060030;
        public static final int str025=0x7f060031;
        public static final int str026=0x7f060032;
        public static final int str027=0x7f060033;
        public static final int str028=0x7f060034;
        public static final int str029=0x7f060035;
        public static final int str030=0x7f060036;
        public static final int str031=0x7f060037;
        public static final int str032=0x7f060038;
        public static final int str033=0x7f060039;
        public static final int str034=0x7f06003a;
        public static final int str035=0x7f06003b;
        public static final int str036=0x7f06003c;
        public static final int str037=0x7f06003d;
        public static final int str038=0x7f06003e;
        public static final int str039=0x7f06003f;
        public static final int str040=0x7f060040;
        public static final int str041=0x7f060041;
        public static final int str042=0x7f060042;
        public static final int str043=0x7f060043;
        public static final int str044=0x7f060044;
        public static final int str045=0x7f060045;
        public static final int str046=0x7f060046;
        public static final int str047=0x7f060047;
        public static final int str048=0x7f060048;
        public static final int str049=0x7f060049;
        public static final int str050=0x7f06004a;
        public static final int str051=0x7f06004b;
        public static final int str052=0x7f06004c;
        public static final int str053=0x7f06004d;
        public static final int str054=0x7f06004e;
        public static final int str055=0x7f06004f;
        public static final int str056=0x7f060050;
        public static final int str057=0x7f060051;
        public static final int str058=0x7f060052;
        public static final int str059=0x7f060053;
        public static final int str060=0x7f060054;
        public static final int str061=0x7f060055;
        public static final int str062=0x7f060056;
        public static final int str063=0x7f060057;
        public static final int str064=0x7f060058;
        public static final int str065=0x7f060059;
        public static final int str066=0x7f06005a;
        public static final int str067=0x7f06005b;
        public static final int str068=0x7f06005c;
        public static final int str069=0x7f06005d;
        public static final int str070=0x7f06005e;
        public static final int str071=0x7f06005f;
        public static final int str072=0x7f060060;
        public static final int str073=0x7f060061;
        public static final int str074=0x7f060062;
        public static final int str075=0x7f060063;
        public static final int str076=0x7f060064;
        public static final int str077=0x7f060065;
        public static final int str078=0x7f060066;
        public static final int str079=0x7f060067;
        public static final int str080=0x7f060068;
        public static final int str081=0x7f060069;
        public static final int str082=0x7f06006a;
        public static final int str083=0x7f06006b;
        public static final int str084=0x7f06006c;
        public static final int str085=0x7f06006d;
        public static final int str086=0x7f06006e;
        public static final int str087=0x7f06006f;
        public static final int str088=0x7f060070;
        public static final int str089=0x7f060071;
        public static final int str090=0x7f060072;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f080000;
        public static final int AppTheme=0x7f080001;
        public static final int MyActionBarTheme=0x7f080002;
        public static final int NoTitleText=0x7f080003;
    }
    public static final class xml {
        public static final int preferences=0x7f040000;
    }
}
