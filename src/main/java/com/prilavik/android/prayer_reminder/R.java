package com.prilavik.android.prayer_reminder;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int bluegradientbackground=0x7f020000;
        public static final int icon=0x7f020001;
    }
    public static final class id {
        public static final int Answer=0x7f06000a;
        public static final int Cancel=0x7f060007;
        public static final int Child=0x7f060000;
        public static final int Contacts=0x7f060020;
        public static final int ContactsRequestList=0x7f060001;
        public static final int EndRandomMinutes=0x7f060014;
        public static final int EndTimePicker=0x7f06001b;
        public static final int Groups=0x7f060002;
        public static final int IsAnswered=0x7f06000b;
        public static final int LinearLayout02=0x7f060012;
        public static final int Name=0x7f060005;
        public static final int Ok=0x7f06000c;
        public static final int PersonOk=0x7f060008;
        public static final int Request=0x7f060009;
        public static final int Settings=0x7f060022;
        public static final int SettingsCancel=0x7f06001d;
        public static final int SettingsOk=0x7f06001e;
        public static final int ShowAnother=0x7f060021;
        public static final int StartRandomMinutes=0x7f060010;
        public static final int StartTimePicker=0x7f060018;
        public static final int Texfield003=0x7f06000f;
        public static final int TextTest=0x7f060003;
        public static final int TextView02=0x7f060013;
        public static final int TextView03=0x7f060015;
        public static final int home=0x7f06001f;
        public static final int linearLayout1=0x7f060006;
        public static final int linearLayout2=0x7f060004;
        public static final int linearLayout3=0x7f06001c;
        public static final int linearLayout4=0x7f060016;
        public static final int linearLayout5=0x7f060019;
        public static final int linearLayout6=0x7f06000e;
        public static final int scrollView1=0x7f06000d;
        public static final int textView1=0x7f060011;
        public static final int textView2=0x7f060017;
        public static final int textView3=0x7f06001a;
    }
    public static final class layout {
        public static final int child_layout=0x7f030000;
        public static final int contactsandrequests=0x7f030001;
        public static final int group_layout=0x7f030002;
        public static final int main=0x7f030003;
        public static final int person=0x7f030004;
        public static final int request=0x7f030005;
        public static final int settings=0x7f030006;
    }
    public static final class menu {
        public static final int mainmenu=0x7f050000;
    }
    public static final class string {
        public static final int Answer=0x7f040003;
        public static final int Request=0x7f040002;
        public static final int TestString=0x7f040000;
        public static final int app_name=0x7f040001;
        public static final int onButtonClick=0x7f040004;
    }
}
