/*
 * Holds a flat table of named int identifier constants and has no behavior of its own. Every field
 * is a public static final int set from a literal, so each is a compile-time constant. Other
 * classes can use these constants as switch case labels, and the Java compiler copies the literal
 * into the using class instead of reading it at run time. The 1225 values run from 0x7f090000 to
 * 0x7f0904c8 without a gap, rising by one in the order that String.compareTo gives the field
 * names, so every name maps to a distinct value. A private constructor, with no instance members,
 * keeps the class from being instantiated.
 */
package com.fensatra.t1fxzyb;

/**
 * The class is final and has only a private constructor, so it can be neither subclassed nor
 * instantiated and acts purely as a namespace for its static fields. Callers reach each value as
 * R$id plus the field name, and no field can be reassigned once the class is initialized.
 */
public final class R$id {
  /**
   * The table starts here at 0x7f090000. Every later field keeps the same leading 0x7f09, and only
   * the last four hex digits grow, from 0000 here to 04c8 at ztname. Printed in decimal, as an int
   * often appears in logs, ALT is 127 × 16777216 + 9 × 65536 = 2131296256.
   */
  public static final int ALT = 0x7f090000;

  /**
   * First case of the order rule: BOTTOM_END precedes BOTTOM_START because, after the shared
   * BOTTOM_, 'E' (0x45) and 'S' (0x53) are compared by code unit. Each field's value is its
   * zero-based rank under String.compareTo of the names, so BOTTOM_END, with rank 1, holds
   * 0x7f090001.
   */
  public static final int BOTTOM_END = 0x7f090001;

  public static final int BOTTOM_START = 0x7f090002;

  /**
   * BondState follows BOTTOM_START, although a dictionary would put it first. The second
   * characters 'O' (0x4F) and 'o' (0x6F) compare by code unit, and every capital letter codes
   * lower than every small letter, so case decides the position and BondState gets rank 3.
   */
  public static final int BondState = 0x7f090003;

  public static final int CTRL = 0x7f090004;

  public static final int FUNCTION = 0x7f090005;

  /**
   * FixedBehind lands after FUNCTION for the same reason: 'U' is 0x55 and 'i' is 0x69, so the
   * capitalised continuation comes first. FixedBehind takes 0x7f090006, and FixedFront follows it
   * at 0x7f090007 because 'B' precedes 'F'.
   */
  public static final int FixedBehind = 0x7f090006;

  public static final int FixedFront = 0x7f090007;

  /**
   * META (rank 8) comes before MatchLayout (rank 9) because 'E' (0x45) is below 'a' (0x61) at the
   * second character. For this reason the all-caps names interleave with the mixed-case names
   * instead of forming a run of their own.
   */
  public static final int META = 0x7f090008;

  public static final int MatchLayout = 0x7f090009;

  public static final int NO_DEBUG = 0x7f09000a;

  public static final int SHIFT = 0x7f09000b;

  /**
   * SHOW_ALL, SHOW_PATH and SHOW_PROGRESS share the prefix SHOW_ and are then ordered by their
   * next letters. 'A' sorts before 'P', and PATH sorts before PROGRESS because 'A' (0x41) is below
   * 'R' (0x52), which gives the consecutive values 0x7f09000c, 0x7f09000d and 0x7f09000e.
   */
  public static final int SHOW_ALL = 0x7f09000c;

  public static final int SHOW_PATH = 0x7f09000d;

  public static final int SHOW_PROGRESS = 0x7f09000e;

  public static final int SYM = 0x7f09000f;

  /**
   * Scale follows SYM because 'Y' (0x59) still codes below 'c' (0x63). Its last four digits,
   * 0x0010, are 16 in decimal, which matches the 16 names that sort ahead of it.
   */
  public static final int Scale = 0x7f090010;

  public static final int TOP_END = 0x7f090011;

  public static final int TOP_START = 0x7f090012;

  /**
   * Translate closes the run of names that begin with a capital letter. Those 20 fields hold
   * 0x7f090000 through 0x7f090013, and because all capitals code below all small letters, no name
   * with a lowercase first letter can fall inside that range.
   */
  public static final int Translate = 0x7f090013;

  /**
   * This is the first name that begins with a small letter, so its value 0x7f090014 (last digits
   * 20 in decimal) equals the number of capital-initial names before it. Every remaining name in
   * the table starts with a lowercase letter.
   */
  public static final int aboutuplus = 0x7f090014;

  public static final int accelerate = 0x7f090015;

  public static final int accessibility_action_clickable_span = 0x7f090016;

  /**
   * The 32 fields accessibility_custom_action_0 to _31 fill the contiguous block 0x7f090017 to
   * 0x7f090036. A check that an id lies inside that block therefore tests membership, but the
   * position inside the block is the string rank of the name, not its numeric suffix.
   */
  public static final int accessibility_custom_action_0 = 0x7f090017;

  public static final int accessibility_custom_action_1 = 0x7f090018;

  /**
   * Suffixes compare as text, so "10" sorts between "1" and "2": _1 is 0x7f090018 and _10 is
   * 0x7f090019. As a result, adding n to accessibility_custom_action_0 gives the field for n only
   * when n is 0 or 1. For example, 0x7f090017 + 2 gives 0x7f090019, which is _10 and not _2.
   */
  public static final int accessibility_custom_action_10 = 0x7f090019;

  public static final int accessibility_custom_action_11 = 0x7f09001a;

  public static final int accessibility_custom_action_12 = 0x7f09001b;

  public static final int accessibility_custom_action_13 = 0x7f09001c;

  public static final int accessibility_custom_action_14 = 0x7f09001d;

  public static final int accessibility_custom_action_15 = 0x7f09001e;

  public static final int accessibility_custom_action_16 = 0x7f09001f;

  public static final int accessibility_custom_action_17 = 0x7f090020;

  public static final int accessibility_custom_action_18 = 0x7f090021;

  public static final int accessibility_custom_action_19 = 0x7f090022;

  /**
   * _2 takes 0x7f090023 only after the ten suffixes 10 through 19 have been placed at 0x7f090019
   * to 0x7f090022. Suffixes _20 to _29 then follow it at 0x7f090024 to 0x7f09002d, and _3 appears
   * at 0x7f09002e.
   */
  public static final int accessibility_custom_action_2 = 0x7f090023;

  public static final int accessibility_custom_action_20 = 0x7f090024;

  public static final int accessibility_custom_action_21 = 0x7f090025;

  public static final int accessibility_custom_action_22 = 0x7f090026;

  public static final int accessibility_custom_action_23 = 0x7f090027;

  public static final int accessibility_custom_action_24 = 0x7f090028;

  public static final int accessibility_custom_action_25 = 0x7f090029;

  public static final int accessibility_custom_action_26 = 0x7f09002a;

  public static final int accessibility_custom_action_27 = 0x7f09002b;

  public static final int accessibility_custom_action_28 = 0x7f09002c;

  public static final int accessibility_custom_action_29 = 0x7f09002d;

  public static final int accessibility_custom_action_3 = 0x7f09002e;

  public static final int accessibility_custom_action_30 = 0x7f09002f;

  public static final int accessibility_custom_action_31 = 0x7f090030;

  public static final int accessibility_custom_action_4 = 0x7f090031;

  public static final int accessibility_custom_action_5 = 0x7f090032;

  public static final int accessibility_custom_action_6 = 0x7f090033;

  public static final int accessibility_custom_action_7 = 0x7f090034;

  public static final int accessibility_custom_action_8 = 0x7f090035;

  /**
   * _9 is the last entry of the block, at 0x7f090036, even though 31 is the largest suffix,
   * because '9' is the highest leading digit. _31 sits at 0x7f090030, between _30 and _4.
   */
  public static final int accessibility_custom_action_9 = 0x7f090036;

  /**
   * A worked check of the rank rule: the last digits 0x37 equal 55, and exactly 55 fields precede
   * accountmoney. Any field's value can therefore be recomputed as 0x7f090000 plus the number of
   * names that sort before it.
   */
  public static final int accountmoney = 0x7f090037;

  public static final int accountname = 0x7f090038;

  public static final int accountno = 0x7f090039;

  public static final int action = 0x7f09003a;

  /**
   * actionLayout precedes action_back because 'L' (0x4C) codes below '_' (0x5F). Capital letters
   * sort before the underscore, and the underscore sorts before small letters, so among names that
   * share a prefix the camel-case names come first.
   */
  public static final int actionLayout = 0x7f09003b;

  public static final int action_back = 0x7f09003c;

  public static final int action_bar = 0x7f09003d;

  public static final int action_bar_activity_content = 0x7f09003e;

  public static final int action_bar_container = 0x7f09003f;

  public static final int action_bar_root = 0x7f090040;

  public static final int action_bar_spinner = 0x7f090041;

  public static final int action_bar_subtitle = 0x7f090042;

  public static final int action_bar_title = 0x7f090043;

  public static final int action_batch = 0x7f090044;

  public static final int action_container = 0x7f090045;

  public static final int action_context_bar = 0x7f090046;

  public static final int action_divider = 0x7f090047;

  public static final int action_image = 0x7f090048;

  public static final int action_menu_divider = 0x7f090049;

  public static final int action_menu_presenter = 0x7f09004a;

  public static final int action_mode_bar = 0x7f09004b;

  public static final int action_mode_bar_stub = 0x7f09004c;

  public static final int action_mode_close_button = 0x7f09004d;

  public static final int action_sale_history = 0x7f09004e;

  public static final int action_serial = 0x7f09004f;

  public static final int action_text = 0x7f090050;

  public static final int action_tray = 0x7f090051;

  public static final int action_unit = 0x7f090052;

  public static final int action_view = 0x7f090053;

  /**
   * actionbtn follows the whole action_ run, which ends at action_view (0x7f090053), because '_'
   * (0x5F) is below 'b' (0x62). The bare prefix action (0x7f09003a) comes before every longer name
   * that extends it.
   */
  public static final int actionbtn = 0x7f090054;

  public static final int actions = 0x7f090055;

  public static final int activity_chooser_view_content = 0x7f090056;

  public static final int activity_goods_add = 0x7f090057;

  public static final int activity_main = 0x7f090058;

  /**
   * add (0x7f090059) heads a run in which the bare word comes first, then add_batch,
   * add_common_modules and add_new, and then addcolumn at 0x7f09005d, because the underscore codes
   * below 'c'.
   */
  public static final int add = 0x7f090059;

  public static final int add_batch = 0x7f09005a;

  public static final int add_common_modules = 0x7f09005b;

  public static final int add_new = 0x7f09005c;

  public static final int addcolumn = 0x7f09005d;

  public static final int adderss_basic = 0x7f09005e;

  public static final int additions = 0x7f09005f;

  public static final int address = 0x7f090060;

  /**
   * address (0x7f090060), addressLayout (0x7f090061) and address_layout (0x7f090062) are three
   * distinct ids. Names that differ only in camel case versus underscore, or only in a trailing
   * part, never share a value, so one cannot stand in for another to reach the same entry.
   */
  public static final int addressLayout = 0x7f090061;

  public static final int address_layout = 0x7f090062;

  public static final int address_line = 0x7f090063;

  public static final int adress_tv = 0x7f090064;

  public static final int agree = 0x7f090065;

  public static final int alertTitle = 0x7f090066;

  public static final int alias = 0x7f090067;

  public static final int aligned = 0x7f090068;

  public static final int all = 0x7f090069;

  /**
   * already_pay (0x7f09006a) and alreadypay (0x7f09006b) hold separate values even though they
   * name the same words. An equality check against one will not match an id that was set from the
   * other.
   */
  public static final int already_pay = 0x7f09006a;

  public static final int alreadypay = 0x7f09006b;

  public static final int alreadyprepay = 0x7f09006c;

  public static final int always = 0x7f09006d;

  public static final int androidx_window_activity_scope = 0x7f09006e;

  public static final int animateToEnd = 0x7f09006f;

  public static final int animateToStart = 0x7f090070;

  public static final int appList = 0x7f090071;

  public static final int apply = 0x7f090072;

  public static final int arc = 0x7f090073;

  /**
   * arrDown follows arc because 'c' is below 'r' at the third character. It precedes arrears
   * because 'D' (0x44) is below 'e' (0x65), so a capital inside a name again pulls it ahead of its
   * lowercase siblings.
   */
  public static final int arrDown = 0x7f090074;

  public static final int arrears = 0x7f090075;

  public static final int arrears_date = 0x7f090076;

  public static final int arrow = 0x7f090077;

  public static final int asConfigured = 0x7f090078;

  public static final int async = 0x7f090079;

  public static final int attachments = 0x7f09007a;

  public static final int auditMsg = 0x7f09007b;

  public static final int auditStatus = 0x7f09007c;

  public static final int audit_stat = 0x7f09007d;

  public static final int authorize = 0x7f09007e;

  public static final int auto = 0x7f09007f;

  public static final int autoComplete = 0x7f090080;

  public static final int autoCompleteToEnd = 0x7f090081;

  public static final int autoCompleteToStart = 0x7f090082;

  public static final int available = 0x7f090083;

  public static final int available_btn = 0x7f090084;

  public static final int available_num = 0x7f090085;

  public static final int availablemoney = 0x7f090086;

  public static final int background = 0x7f090087;

  public static final int backnum = 0x7f090088;

  public static final int balance = 0x7f090089;

  public static final int bank = 0x7f09008a;

  public static final int bank_btn = 0x7f09008b;

  public static final int bank_number = 0x7f09008c;

  public static final int barCode = 0x7f09008d;

  public static final int barCodeLayout = 0x7f09008e;

  public static final int barCodeScan = 0x7f09008f;

  public static final int barrier = 0x7f090090;

  /**
   * baseUnit (0x7f090091) sorts ahead of baseline (0x7f090092) because 'U' codes below 'l'.
   * Wherever several names share a prefix, the camel-case forms are grouped before the
   * all-lowercase forms.
   */
  public static final int baseUnit = 0x7f090091;

  public static final int baseline = 0x7f090092;

  public static final int basic = 0x7f090093;

  public static final int basic_layout = 0x7f090094;

  public static final int basic_line = 0x7f090095;

  public static final int batch = 0x7f090096;

  public static final int batchinfo = 0x7f090097;

  public static final int batchinfoid = 0x7f090098;

  public static final int batchno = 0x7f090099;

  public static final int beforetext = 0x7f09009a;

  public static final int beginOnFirstDraw = 0x7f09009b;

  public static final int beginning = 0x7f09009c;

  public static final int beginpay = 0x7f09009d;

  public static final int beginreceive = 0x7f09009e;

  public static final int billID = 0x7f09009f;

  public static final int billImages = 0x7f0900a0;

  public static final int birthday = 0x7f0900a1;

  public static final int blankLine = 0x7f0900a2;

  public static final int blankNum = 0x7f0900a3;

  public static final int blocking = 0x7f0900a4;

  public static final int bluetooth = 0x7f0900a5;

  public static final int bold = 0x7f0900a6;

  public static final int bottom = 0x7f0900a7;

  public static final int bottom_navigation_bar = 0x7f0900a8;

  public static final int bottomlayout = 0x7f0900a9;

  public static final int bounce = 0x7f0900aa;

  public static final int brand = 0x7f0900ab;

  public static final int btn_file_choice = 0x7f0900ac;

  public static final int business = 0x7f0900ad;

  public static final int button = 0x7f0900ae;

  public static final int buttonPanel = 0x7f0900af;

  public static final int cancel = 0x7f0900b0;

  public static final int cancel_button = 0x7f0900b1;

  public static final int cardhost = 0x7f0900b2;

  public static final int cardinfo = 0x7f0900b3;

  public static final int cardmoney = 0x7f0900b4;

  public static final int cardno = 0x7f0900b5;

  public static final int cardpay = 0x7f0900b6;

  public static final int cardtype = 0x7f0900b7;

  public static final int cardtypeid = 0x7f0900b8;

  public static final int cash = 0x7f0900b9;

  public static final int cash_btn = 0x7f0900ba;

  public static final int cash_number = 0x7f0900bb;

  public static final int cash_ppt = 0x7f0900bc;

  public static final int category = 0x7f0900bd;

  public static final int cb = 0x7f0900be;

  public static final int cb_all = 0x7f0900bf;

  public static final int center = 0x7f0900c0;

  public static final int centerCrop = 0x7f0900c1;

  public static final int centerInside = 0x7f0900c2;

  public static final int center_horizontal = 0x7f0900c3;

  public static final int center_vertical = 0x7f0900c4;

  /**
   * The center group shows the three-tier order in one place: center (0x7f0900c0) first, then
   * centerCrop and centerInside with capitals, then center_horizontal and center_vertical with the
   * underscore, and finally centerline, with a small letter, at 0x7f0900c5.
   */
  public static final int centerline = 0x7f0900c5;

  public static final int chain = 0x7f0900c6;

  public static final int chains = 0x7f0900c7;

  public static final int change = 0x7f0900c8;

  public static final int charset = 0x7f0900c9;

  /**
   * checkBox (0x7f0900ca) and checkbox (0x7f0900cb) differ only in the case of one letter, yet
   * they hold different values, so a comparison against the other spelling reads a different id.
   * 'B' (0x42) codes below 'b' (0x62), which puts the capitalised name first.
   */
  public static final int checkBox = 0x7f0900ca;

  public static final int checkbox = 0x7f0900cb;

  public static final int checked = 0x7f0900cc;

  public static final int checksums = 0x7f0900cd;

  public static final int checksums_layout = 0x7f0900ce;

  public static final int chip = 0x7f0900cf;

  /**
   * Digits (0x30 to 0x39) sort below both capitals and the underscore. For this reason chip1 to
   * chip3 (0x7f0900d0 to 0x7f0900d2) sit between chip and chip_group rather than after it.
   */
  public static final int chip1 = 0x7f0900d0;

  public static final int chip2 = 0x7f0900d1;

  public static final int chip3 = 0x7f0900d2;

  public static final int chip_group = 0x7f0900d3;

  public static final int choice = 0x7f0900d4;

  public static final int choiceLayout = 0x7f0900d5;

  public static final int choose_tv = 0x7f0900d6;

  public static final int choosecus_tv = 0x7f0900d7;

  public static final int chronometer = 0x7f0900d8;

  public static final int circle_center = 0x7f0900d9;

  public static final int clearNum = 0x7f0900da;

  public static final int clear_text = 0x7f0900db;

  public static final int clerk = 0x7f0900dc;

  public static final int clerklayout = 0x7f0900dd;

  public static final int clip_horizontal = 0x7f0900de;

  public static final int clip_vertical = 0x7f0900df;

  public static final int clockwise = 0x7f0900e0;

  public static final int cloud = 0x7f0900e1;

  public static final int cloudImport = 0x7f0900e2;

  public static final int code = 0x7f0900e3;

  public static final int codeLayout = 0x7f0900e4;

  public static final int collapseActionView = 0x7f0900e5;

  public static final int comestock = 0x7f0900e6;

  public static final int comp = 0x7f0900e7;

  public static final int companny_rl = 0x7f0900e8;

  public static final int compress = 0x7f0900e9;

  public static final int confirm = 0x7f0900ea;

  public static final int confirm_button = 0x7f0900eb;

  public static final int connectset = 0x7f0900ec;

  public static final int consumemoney = 0x7f0900ed;

  public static final int consumetimes = 0x7f0900ee;

  public static final int contact = 0x7f0900ef;

  public static final int contact_name = 0x7f0900f0;

  public static final int contactlayout = 0x7f0900f1;

  public static final int container = 0x7f0900f2;

  public static final int containlayout = 0x7f0900f3;

  public static final int containlist = 0x7f0900f4;

  public static final int content = 0x7f0900f5;

  public static final int contentPanel = 0x7f0900f6;

  public static final int contiguous = 0x7f0900f7;

  public static final int control = 0x7f0900f8;

  public static final int conversion = 0x7f0900f9;

  public static final int coordinator = 0x7f0900fa;

  public static final int cos = 0x7f0900fb;

  public static final int costLayout = 0x7f0900fc;

  public static final int costMethodSpin = 0x7f0900fd;

  public static final int costMoney = 0x7f0900fe;

  public static final int costPrice = 0x7f0900ff;

  public static final int costTotal = 0x7f090100;

  /**
   * costTotal_et (0x7f090101) sorts before cost_money (0x7f090102) because, at the fifth
   * character, 'T' (0x54) is below '_' (0x5F). All the camel-case cost names therefore precede the
   * cost_ names.
   */
  public static final int costTotal_et = 0x7f090101;

  public static final int cost_money = 0x7f090102;

  public static final int cost_price = 0x7f090103;

  public static final int costspinner = 0x7f090104;

  public static final int countNum = 0x7f090105;

  public static final int counterclockwise = 0x7f090106;

  public static final int createTime = 0x7f090107;

  public static final int credit = 0x7f090108;

  public static final int crop = 0x7f090109;

  public static final int cust = 0x7f09010a;

  /**
   * custNO (0x7f09010b) and custno (0x7f090111) are distinct ids six places apart. cust_comp,
   * custcard, custinfolayout, custlayout and custname fall between them because 'N' sorts before
   * the underscore and every small letter sorts after it.
   */
  public static final int custNO = 0x7f09010b;

  public static final int cust_comp = 0x7f09010c;

  public static final int custcard = 0x7f09010d;

  public static final int custinfolayout = 0x7f09010e;

  public static final int custlayout = 0x7f09010f;

  public static final int custname = 0x7f090110;

  public static final int custno = 0x7f090111;

  public static final int custom = 0x7f090112;

  public static final int custom1 = 0x7f090113;

  public static final int custom2 = 0x7f090114;

  public static final int custom3 = 0x7f090115;

  public static final int customPanel = 0x7f090116;

  public static final int customer_tv = 0x7f090117;

  public static final int customertext = 0x7f090118;

  public static final int cut = 0x7f090119;

  public static final int database_name = 0x7f09011a;

  public static final int datalayout = 0x7f09011b;

  public static final int date = 0x7f09011c;

  public static final int dateTime = 0x7f09011d;

  public static final int date_picker_actions = 0x7f09011e;

  public static final int decelerate = 0x7f09011f;

  public static final int decelerateAndComplete = 0x7f090120;

  public static final int decode = 0x7f090121;

  public static final int decode_failed = 0x7f090122;

  public static final int decode_succeeded = 0x7f090123;

  public static final int decor_content_parent = 0x7f090124;

  public static final int defaultNum = 0x7f090125;

  public static final int defaultNumName = 0x7f090126;

  public static final int defaultSubmit = 0x7f090127;

  public static final int default_activity_button = 0x7f090128;

  public static final int default_print_set = 0x7f090129;

  public static final int del = 0x7f09012a;

  public static final int delImage = 0x7f09012b;

  public static final int delbtn = 0x7f09012c;

  public static final int delivery_date = 0x7f09012d;

  public static final int deliveryadd = 0x7f09012e;

  public static final int deliverymen = 0x7f09012f;

  public static final int deliveryname = 0x7f090130;

  public static final int deliveryphone = 0x7f090131;

  public static final int deliverytel = 0x7f090132;

  public static final int deltaRelative = 0x7f090133;

  public static final int demand_num = 0x7f090134;

  public static final int demo = 0x7f090135;

  public static final int depart = 0x7f090136;

  public static final int departcontaner = 0x7f090137;

  public static final int descript_line = 0x7f090138;

  public static final int description = 0x7f090139;

  public static final int design_bottom_sheet = 0x7f09013a;

  public static final int design_menu_item_action_area = 0x7f09013b;

  public static final int design_menu_item_action_area_stub = 0x7f09013c;

  public static final int design_menu_item_text = 0x7f09013d;

  public static final int design_navigation_view = 0x7f09013e;

  public static final int detail_settings = 0x7f09013f;

  public static final int devicetype = 0x7f090140;

  public static final int dialog_button = 0x7f090141;

  public static final int dimensions = 0x7f090142;

  public static final int direct = 0x7f090143;

  public static final int disableHome = 0x7f090144;

  public static final int disablePostScroll = 0x7f090145;

  public static final int disableScroll = 0x7f090146;

  public static final int disagree = 0x7f090147;

  public static final int discount = 0x7f090148;

  public static final int disjoint = 0x7f090149;

  public static final int disprice = 0x7f09014a;

  public static final int doc_amont = 0x7f09014b;

  public static final int docdate = 0x7f09014c;

  public static final int docname = 0x7f09014d;

  public static final int docno = 0x7f09014e;

  public static final int double_heigth = 0x7f09014f;

  public static final int download = 0x7f090150;

  public static final int dragDown = 0x7f090151;

  public static final int dragEnd = 0x7f090152;

  /**
   * The six drag names are ordered only by the capital that follows "drag": Down, End, Left,
   * Right, Start and Up take 0x7f090151 to 0x7f090156 in that order. The values are consecutive
   * because no other name sorts between them.
   */
  public static final int dragLeft = 0x7f090153;

  public static final int dragRight = 0x7f090154;

  public static final int dragStart = 0x7f090155;

  public static final int dragUp = 0x7f090156;

  public static final int drawerlayout = 0x7f090157;

  public static final int dropdown_editable = 0x7f090158;

  public static final int dropdown_menu = 0x7f090159;

  public static final int dropdown_noneditable = 0x7f09015a;

  public static final int droplist = 0x7f09015b;

  /**
   * easeIn, easeInOut and easeOut show the prefix rule. easeIn is a prefix of easeInOut, so it
   * comes first, and 'I' (0x49) below 'O' (0x4F) puts both ahead of easeOut.
   */
  public static final int easeIn = 0x7f09015c;

  public static final int easeInOut = 0x7f09015d;

  public static final int easeOut = 0x7f09015e;

  public static final int edit = 0x7f09015f;

  public static final int editItem = 0x7f090160;

  public static final int edit_query = 0x7f090161;

  public static final int edittext_dropdown_editable = 0x7f090162;

  public static final int edittext_dropdown_noneditable = 0x7f090163;

  public static final int elastic = 0x7f090164;

  public static final int email = 0x7f090165;

  public static final int end = 0x7f090166;

  public static final int endToStart = 0x7f090167;

  public static final int endtime = 0x7f090168;

  public static final int enterAlways = 0x7f090169;

  public static final int enterAlwaysCollapsed = 0x7f09016a;

  public static final int enter_tv = 0x7f09016b;

  public static final int erasure = 0x7f09016c;

  public static final int exitUntilCollapsed = 0x7f09016d;

  public static final int exits = 0x7f09016e;

  public static final int exlayout = 0x7f09016f;

  public static final int expand_activities_button = 0x7f090170;

  public static final int expanded_menu = 0x7f090171;

  public static final int expandlayout = 0x7f090172;

  public static final int expected_num = 0x7f090173;

  public static final int fade = 0x7f090174;

  public static final int fastCode = 0x7f090175;

  public static final int fdsfs = 0x7f090176;

  public static final int feedback = 0x7f090177;

  public static final int fill = 0x7f090178;

  public static final int fill_horizontal = 0x7f090179;

  public static final int fill_vertical = 0x7f09017a;

  public static final int filled = 0x7f09017b;

  public static final int filter = 0x7f09017c;

  public static final int final_line = 0x7f09017d;

  public static final int finance_layout = 0x7f09017e;

  public static final int fitCenter = 0x7f09017f;

  public static final int fitEnd = 0x7f090180;

  public static final int fitStart = 0x7f090181;

  public static final int fitToContents = 0x7f090182;

  public static final int fitXY = 0x7f090183;

  public static final int fixed = 0x7f090184;

  public static final int flip = 0x7f090185;

  public static final int floating = 0x7f090186;

  public static final int floodset = 0x7f090187;

  public static final int forever = 0x7f090188;

  public static final int fragment_container = 0x7f090189;

  public static final int fragment_container_view_tag = 0x7f09018a;

  public static final int frame = 0x7f09018b;

  public static final int fullscreen_header = 0x7f09018c;

  public static final int gainbalance = 0x7f09018d;

  public static final int ghost_view = 0x7f09018e;

  public static final int ghost_view_holder = 0x7f09018f;

  public static final int glide_custom_view_target_tag = 0x7f090190;

  public static final int gone = 0x7f090191;

  /**
   * goodname (0x7f090192), goodsName (0x7f090194) and goodsname (0x7f09019c) are three separate
   * ids. The lowercase goodsname lands eight places after goodsName because the capital 'N' sorts
   * goodsName ahead of goodsTypeSpinner, goods_code and the lowercase goods names in between.
   */
  public static final int goodname = 0x7f090192;

  public static final int goodsImg = 0x7f090193;

  public static final int goodsName = 0x7f090194;

  public static final int goodsTypeSpinner = 0x7f090195;

  public static final int goods_code = 0x7f090196;

  /**
   * goodsaddres (0x7f090197) is a prefix of goodsaddress (0x7f090198), so it sorts directly before
   * it. The two are separate fields with separate values, and neither resolves to the other.
   */
  public static final int goodsaddres = 0x7f090197;

  public static final int goodsaddress = 0x7f090198;

  public static final int goodsbasic = 0x7f090199;

  public static final int goodscontact = 0x7f09019a;

  public static final int goodsinfo = 0x7f09019b;

  public static final int goodsname = 0x7f09019c;

  public static final int goodsno = 0x7f09019d;

  public static final int goodsselect = 0x7f09019e;

  public static final int goodstel = 0x7f09019f;

  public static final int goodstype = 0x7f0901a0;

  public static final int gp = 0x7f0901a1;

  public static final int gp_rate = 0x7f0901a2;

  public static final int grandLayout = 0x7f0901a3;

  public static final int grandNo = 0x7f0901a4;

  public static final int graph = 0x7f0901a5;

  public static final int graph_layout = 0x7f0901a6;

  public static final int graph_wrap = 0x7f0901a7;

  public static final int group_divider = 0x7f0901a8;

  public static final int grouplayout = 0x7f0901a9;

  public static final int groups = 0x7f0901aa;

  public static final int guideline = 0x7f0901ab;

  public static final int handin = 0x7f0901ac;

  public static final int head = 0x7f0901ad;

  public static final int headView = 0x7f0901ae;

  public static final int head_layout = 0x7f0901af;

  public static final int head_title = 0x7f0901b0;

  public static final int headerBlankNum = 0x7f0901b1;

  public static final int header_title = 0x7f0901b2;

  public static final int hideable = 0x7f0901b3;

  public static final int hint_title = 0x7f0901b4;

  public static final int history_pc = 0x7f0901b5;

  public static final int home = 0x7f0901b6;

  public static final int homeAsUp = 0x7f0901b7;

  public static final int honorRequest = 0x7f0901b8;

  public static final int horizontalScrollView = 0x7f0901b9;

  public static final int icon = 0x7f0901ba;

  public static final int icon_bank = 0x7f0901bb;

  public static final int icon_cash = 0x7f0901bc;

  public static final int icon_frame = 0x7f0901bd;

  public static final int icon_group = 0x7f0901be;

  public static final int icon_stock = 0x7f0901bf;

  public static final int ifRoom = 0x7f0901c0;

  public static final int ignore = 0x7f0901c1;

  public static final int ignoreRequest = 0x7f0901c2;

  public static final int image = 0x7f0901c3;

  public static final int imageButton = 0x7f0901c4;

  public static final int imageLayout = 0x7f0901c5;

  public static final int imageRadio = 0x7f0901c6;

  public static final int imageView = 0x7f0901c7;

  /**
   * Gaps in the suffixes leave no gaps in the values. imageView1 is 0x7f0901c8 and imageView12 is
   * 0x7f0901c9, with nothing reserved for 10 or 11, and imageView2 (0x7f0901cd) follows
   * imageView15, so a suffix cannot be turned into an offset.
   */
  public static final int imageView1 = 0x7f0901c8;

  public static final int imageView12 = 0x7f0901c9;

  public static final int imageView13 = 0x7f0901ca;

  public static final int imageView14 = 0x7f0901cb;

  public static final int imageView15 = 0x7f0901cc;

  public static final int imageView2 = 0x7f0901cd;

  public static final int imageView25 = 0x7f0901ce;

  public static final int imageView3 = 0x7f0901cf;

  public static final int imageView4 = 0x7f0901d0;

  public static final int imageView5 = 0x7f0901d1;

  public static final int imageView8 = 0x7f0901d2;

  public static final int img = 0x7f0901d3;

  public static final int importComp = 0x7f0901d4;

  public static final int importDd = 0x7f0901d5;

  public static final int importDdLayout = 0x7f0901d6;

  public static final int in_out = 0x7f0901d7;

  public static final int in_out_rate = 0x7f0901d8;

  /**
   * include comes after in_out and in_out_rate because '_' (0x5F) is below 'c' (0x63) at the third
   * character. in_out is a prefix of in_out_rate and therefore precedes it, at 0x7f0901d7.
   */
  public static final int include = 0x7f0901d9;

  public static final int incomeacctext = 0x7f0901da;

  public static final int index = 0x7f0901db;

  public static final int indication = 0x7f0901dc;

  public static final int indicator = 0x7f0901dd;

  public static final int info = 0x7f0901de;

  public static final int infoLayout = 0x7f0901df;

  public static final int inputLayout = 0x7f0901e0;

  public static final int inputMoney = 0x7f0901e1;

  public static final int inputNum = 0x7f0901e2;

  public static final int input_value = 0x7f0901e3;

  public static final int inputlayout = 0x7f0901e4;

  public static final int inspectionnum = 0x7f0901e5;

  public static final int instoremoney = 0x7f0901e6;

  public static final int instoreprice = 0x7f0901e7;

  public static final int invisible = 0x7f0901e8;

  public static final int inward = 0x7f0901e9;

  public static final int isrecevied = 0x7f0901ea;

  public static final int issuingdate = 0x7f0901eb;

  public static final int italic = 0x7f0901ec;

  public static final int itemName = 0x7f0901ed;

  public static final int item_image = 0x7f0901ee;

  public static final int item_title = 0x7f0901ef;

  public static final int item_touch_helper_previous_elevation = 0x7f0901f0;

  /**
   * itemlayout (0x7f0901f1) follows item_image, item_title and
   * item_touch_helper_previous_elevation because '_' precedes 'l'. itemName (0x7f0901ed) leads all
   * of them because its capital 'N' sorts before the underscore.
   */
  public static final int itemlayout = 0x7f0901f1;

  public static final int jumpToEnd = 0x7f0901f2;

  public static final int jumpToStart = 0x7f0901f3;

  public static final int labeled = 0x7f0901f4;

  public static final int launch_product_query = 0x7f0901f5;

  public static final int layout = 0x7f0901f6;

  public static final int layoutContainer = 0x7f0901f7;

  public static final int layout_clk = 0x7f0901f8;

  public static final int ledger_layout = 0x7f0901f9;

  public static final int left = 0x7f0901fa;

  public static final int leftLayout = 0x7f0901fb;

  public static final int leftToRight = 0x7f0901fc;

  public static final int limitTimes = 0x7f0901fd;

  public static final int line = 0x7f0901fe;

  public static final int line1 = 0x7f0901ff;

  /**
   * line3 (0x7f090200) sorts before linear (0x7f090201) because '3' (0x33) is below 'a' (0x61).
   * Digit suffixes on a shared prefix come before any continuation that starts with a letter.
   */
  public static final int line3 = 0x7f090200;

  public static final int linear = 0x7f090201;

  public static final int linearLayout = 0x7f090202;

  /**
   * The linearLayout block runs from linearLayout (0x7f090202) to linearLayout9 (0x7f090215) and
   * holds 20 fields in text order. linearLayout10 therefore follows linearLayout directly, and
   * linearLayout2 appears only at 0x7f09020a, after the seven existing suffixes from 10 to 19.
   */
  public static final int linearLayout10 = 0x7f090203;

  public static final int linearLayout11 = 0x7f090204;

  public static final int linearLayout13 = 0x7f090205;

  public static final int linearLayout16 = 0x7f090206;

  public static final int linearLayout17 = 0x7f090207;

  public static final int linearLayout18 = 0x7f090208;

  public static final int linearLayout19 = 0x7f090209;

  public static final int linearLayout2 = 0x7f09020a;

  public static final int linearLayout20 = 0x7f09020b;

  public static final int linearLayout21 = 0x7f09020c;

  public static final int linearLayout22 = 0x7f09020d;

  public static final int linearLayout23 = 0x7f09020e;

  public static final int linearLayout3 = 0x7f09020f;

  public static final int linearLayout4 = 0x7f090210;

  public static final int linearLayout5 = 0x7f090211;

  public static final int linearLayout6 = 0x7f090212;

  public static final int linearLayout7 = 0x7f090213;

  public static final int linearLayout8 = 0x7f090214;

  public static final int linearLayout9 = 0x7f090215;

  public static final int list = 0x7f090216;

  public static final int listContainer = 0x7f090217;

  public static final int listMode = 0x7f090218;

  public static final int listView = 0x7f090219;

  public static final int list_item = 0x7f09021a;

  public static final int loaction_tv = 0x7f09021b;

  public static final int loadLocal = 0x7f09021c;

  public static final int localData = 0x7f09021d;

  public static final int locale = 0x7f09021e;

  public static final int location = 0x7f09021f;

  public static final int login = 0x7f090220;

  public static final int ltr = 0x7f090221;

  public static final int mainLayout = 0x7f090222;

  public static final int maker = 0x7f090223;

  /**
   * mapView (0x7f090224) and map_view (0x7f090225) are adjacent but distinct. Camel-case and
   * underscore spellings of the same words never collapse to one value.
   */
  public static final int mapView = 0x7f090224;

  public static final int map_view = 0x7f090225;

  public static final int masked = 0x7f090226;

  public static final int master_settings = 0x7f090227;

  /**
   * The material_ names form a consecutive run of 22 fields, from 0x7f090228 to 0x7f09023d. Inside
   * the run, material_clock_* sorts before material_code because 'l' is below 'o' at the eleventh
   * character.
   */
  public static final int material_barcode = 0x7f090228;

  public static final int material_clock_display = 0x7f090229;

  public static final int material_clock_face = 0x7f09022a;

  public static final int material_clock_hand = 0x7f09022b;

  public static final int material_clock_period_am_button = 0x7f09022c;

  public static final int material_clock_period_pm_button = 0x7f09022d;

  public static final int material_clock_period_toggle = 0x7f09022e;

  public static final int material_code = 0x7f09022f;

  public static final int material_hour_text_input = 0x7f090230;

  public static final int material_hour_tv = 0x7f090231;

  public static final int material_label = 0x7f090232;

  public static final int material_minute_text_input = 0x7f090233;

  public static final int material_minute_tv = 0x7f090234;

  public static final int material_name = 0x7f090235;

  public static final int material_textinput_timepicker = 0x7f090236;

  public static final int material_timepicker_cancel_button = 0x7f090237;

  public static final int material_timepicker_container = 0x7f090238;

  public static final int material_timepicker_edit_text = 0x7f090239;

  public static final int material_timepicker_mode_button = 0x7f09023a;

  public static final int material_timepicker_ok_button = 0x7f09023b;

  public static final int material_timepicker_view = 0x7f09023c;

  public static final int material_value_index = 0x7f09023d;

  public static final int matrix = 0x7f09023e;

  public static final int membername = 0x7f09023f;

  public static final int memberprice = 0x7f090240;

  public static final int menu = 0x7f090241;

  public static final int menu_audit = 0x7f090242;

  public static final int menu_bill = 0x7f090243;

  public static final int menu_home = 0x7f090244;

  public static final int menu_reportform = 0x7f090245;

  public static final int menu_set = 0x7f090246;

  public static final int menulist = 0x7f090247;

  public static final int message = 0x7f090248;

  /**
   * A rank check in the middle of the table: middle's last digits 0x249 equal 585, which is the
   * number of fields declared above it. The value therefore still equals 0x7f090000 plus the
   * field's zero-based position in this list.
   */
  public static final int middle = 0x7f090249;

  public static final int mini = 0x7f09024a;

  public static final int minus = 0x7f09024b;

  public static final int mms = 0x7f09024c;

  public static final int mmslayout = 0x7f09024d;

  public static final int model = 0x7f09024e;

  public static final int modeswitch = 0x7f09024f;

  public static final int money = 0x7f090250;

  public static final int moneylayout = 0x7f090251;

  public static final int month = 0x7f090252;

  public static final int month_grid = 0x7f090253;

  public static final int month_navigation_bar = 0x7f090254;

  public static final int month_navigation_fragment_toggle = 0x7f090255;

  public static final int month_navigation_next = 0x7f090256;

  public static final int month_navigation_previous = 0x7f090257;

  public static final int month_title = 0x7f090258;

  public static final int monthhead = 0x7f090259;

  public static final int more = 0x7f09025a;

  public static final int morePrice = 0x7f09025b;

  public static final int moreinfo = 0x7f09025c;

  public static final int motion_base = 0x7f09025d;

  /**
   * The mtrl_ names follow motion_base because 'o' (0x6F) is below 't' (0x74) at the second
   * character. They fill 23 consecutive values, from 0x7f09025e to 0x7f090274.
   */
  public static final int mtrl_anchor_parent = 0x7f09025e;

  public static final int mtrl_calendar_day_selector_frame = 0x7f09025f;

  public static final int mtrl_calendar_days_of_week = 0x7f090260;

  public static final int mtrl_calendar_frame = 0x7f090261;

  public static final int mtrl_calendar_main_pane = 0x7f090262;

  public static final int mtrl_calendar_months = 0x7f090263;

  public static final int mtrl_calendar_selection_frame = 0x7f090264;

  public static final int mtrl_calendar_text_input_frame = 0x7f090265;

  public static final int mtrl_calendar_year_selector_frame = 0x7f090266;

  public static final int mtrl_card_checked_layer_id = 0x7f090267;

  public static final int mtrl_child_content_container = 0x7f090268;

  public static final int mtrl_internal_children_alpha_tag = 0x7f090269;

  public static final int mtrl_motion_snapshot_view = 0x7f09026a;

  public static final int mtrl_picker_fullscreen = 0x7f09026b;

  public static final int mtrl_picker_header = 0x7f09026c;

  public static final int mtrl_picker_header_selection_text = 0x7f09026d;

  public static final int mtrl_picker_header_title_and_selection = 0x7f09026e;

  public static final int mtrl_picker_header_toggle = 0x7f09026f;

  public static final int mtrl_picker_text_input_date = 0x7f090270;

  public static final int mtrl_picker_text_input_range_end = 0x7f090271;

  public static final int mtrl_picker_text_input_range_start = 0x7f090272;

  public static final int mtrl_picker_title_text = 0x7f090273;

  public static final int mtrl_view_tag_bottom_padding = 0x7f090274;

  public static final int multadd = 0x7f090275;

  public static final int multi_unit = 0x7f090276;

  public static final int multiply = 0x7f090277;

  /**
   * All values lie between 0x7f090000 and 0x7f0904c8, below 0x80000000, so every one is a positive
   * int. Comparing two of them with < gives the same result as comparing their names with
   * String.compareTo, for example name (0x7f090278) < nameLayout (0x7f090279).
   */
  public static final int name = 0x7f090278;

  public static final int nameLayout = 0x7f090279;

  public static final int nameText = 0x7f09027a;

  public static final int navigation_bar_item_active_indicator_view = 0x7f09027b;

  public static final int navigation_bar_item_icon_container = 0x7f09027c;

  public static final int navigation_bar_item_icon_view = 0x7f09027d;

  public static final int navigation_bar_item_labels_group = 0x7f09027e;

  public static final int navigation_bar_item_large_label_view = 0x7f09027f;

  public static final int navigation_bar_item_small_label_view = 0x7f090280;

  public static final int navigation_header_container = 0x7f090281;

  public static final int netset = 0x7f090282;

  public static final int never = 0x7f090283;

  public static final int newgoods = 0x7f090284;

  public static final int neworder = 0x7f090285;

  public static final int no = 0x7f090286;

  public static final int noScroll = 0x7f090287;

  public static final int none = 0x7f090288;

  public static final int normal = 0x7f090289;

  public static final int note = 0x7f09028a;

  public static final int notelayout = 0x7f09028b;

  public static final int notes = 0x7f09028c;

  public static final int notesLayout = 0x7f09028d;

  public static final int notification_background = 0x7f09028e;

  public static final int notification_main_column = 0x7f09028f;

  public static final int notification_main_column_container = 0x7f090290;

  public static final int num = 0x7f090291;

  public static final int number = 0x7f090292;

  public static final int numberName = 0x7f090293;

  public static final int number_value = 0x7f090294;

  public static final int numberlayout = 0x7f090295;

  public static final int numbertext = 0x7f090296;

  public static final int off = 0x7f090297;

  public static final int offadd = 0x7f090298;

  public static final int offdata_state = 0x7f090299;

  public static final int offine = 0x7f09029a;

  public static final int offline_mode = 0x7f09029b;

  public static final int offline_order_num = 0x7f09029c;

  public static final int on = 0x7f09029d;

  public static final int order_date = 0x7f09029e;

  public static final int order_defult = 0x7f09029f;

  public static final int order_list = 0x7f0902a0;

  public static final int order_money = 0x7f0902a1;

  public static final int order_no = 0x7f0902a2;

  public static final int order_time = 0x7f0902a3;

  public static final int order_type = 0x7f0902a4;

  /**
   * ordercard (0x7f0902a5) follows the seven order_ names, order_date to order_type, because '_'
   * is below 'c'. For the same reason orderdate (0x7f0902a7) and order_date (0x7f09029e) are
   * distinct ids nine places apart.
   */
  public static final int ordercard = 0x7f0902a5;

  public static final int ordercount = 0x7f0902a6;

  public static final int orderdate = 0x7f0902a7;

  public static final int orderdiscount = 0x7f0902a8;

  public static final int orderlayout = 0x7f0902a9;

  public static final int ordername = 0x7f0902aa;

  public static final int orderno = 0x7f0902ab;

  public static final int orderpoint = 0x7f0902ac;

  public static final int ordersno = 0x7f0902ad;

  public static final int orderstat = 0x7f0902ae;

  public static final int ordertype = 0x7f0902af;

  public static final int origin = 0x7f0902b0;

  public static final int otherInfo = 0x7f0902b1;

  public static final int out_money = 0x7f0902b2;

  public static final int out_num = 0x7f0902b3;

  public static final int out_rb = 0x7f0902b4;

  /**
   * outdate (0x7f0902b5) comes after out_money, out_num and out_rb because the underscore sorts
   * before every small letter. The out_ group is therefore contiguous, at 0x7f0902b2 to
   * 0x7f0902b4.
   */
  public static final int outdate = 0x7f0902b5;

  public static final int outfactory = 0x7f0902b6;

  public static final int outline = 0x7f0902b7;

  public static final int outpricerate = 0x7f0902b8;

  public static final int outstockmoney = 0x7f0902b9;

  public static final int outstore = 0x7f0902ba;

  public static final int outstorenum = 0x7f0902bb;

  public static final int outstoreprice = 0x7f0902bc;

  public static final int outstorepricetext = 0x7f0902bd;

  public static final int outstoretext = 0x7f0902be;

  public static final int outtime = 0x7f0902bf;

  public static final int outward = 0x7f0902c0;

  public static final int overdraw = 0x7f0902c1;

  public static final int packed = 0x7f0902c2;

  public static final int parallax = 0x7f0902c3;

  public static final int parent = 0x7f0902c4;

  public static final int parentLayout = 0x7f0902c5;

  public static final int parentPanel = 0x7f0902c6;

  public static final int parentRelative = 0x7f0902c7;

  public static final int parent_ll = 0x7f0902c8;

  public static final int parent_matrix = 0x7f0902c9;

  public static final int password = 0x7f0902ca;

  public static final int password_toggle = 0x7f0902cb;

  public static final int path = 0x7f0902cc;

  public static final int pathRelative = 0x7f0902cd;

  public static final int pay_account = 0x7f0902ce;

  public static final int pay_money = 0x7f0902cf;

  public static final int pay_term = 0x7f0902d0;

  public static final int payaccounttext = 0x7f0902d1;

  public static final int paybalance = 0x7f0902d2;

  public static final int peekHeight = 0x7f0902d3;

  /**
   * Another rank check: 0x2d4 is 724, and percent is the 725th field when ALT is counted as the
   * first, so its value is 0x7f090000 + 724.
   */
  public static final int percent = 0x7f0902d4;

  public static final int phone = 0x7f0902d5;

  public static final int phone_layout = 0x7f0902d6;

  public static final int photosView = 0x7f0902d7;

  public static final int pic = 0x7f0902d8;

  public static final int picked = 0x7f0902d9;

  public static final int pin = 0x7f0902da;

  public static final int platform_set = 0x7f0902db;

  public static final int point = 0x7f0902dc;

  public static final int points = 0x7f0902dd;

  public static final int pointslayout = 0x7f0902de;

  public static final int popmms = 0x7f0902df;

  public static final int poptel = 0x7f0902e0;

  public static final int portnum = 0x7f0902e1;

  public static final int position = 0x7f0902e2;

  public static final int postLayout = 0x7f0902e3;

  public static final int postcode = 0x7f0902e4;

  public static final int postfix = 0x7f0902e5;

  public static final int preferences_detail = 0x7f0902e6;

  public static final int preferences_header = 0x7f0902e7;

  public static final int preferences_sliding_pane_layout = 0x7f0902e8;

  public static final int preferentialLayout = 0x7f0902e9;

  public static final int preferentials = 0x7f0902ea;

  public static final int prefix = 0x7f0902eb;

  public static final int preview_view = 0x7f0902ec;

  public static final int price = 0x7f0902ed;

  public static final int priceName = 0x7f0902ee;

  public static final int priceinfo = 0x7f0902ef;

  public static final int pricerate = 0x7f0902f0;

  public static final int pricetracked = 0x7f0902f1;

  /**
   * Each field is a constant variable, so a class compiled against this one stores the literal
   * number rather than a reference to the field. If print moved away from 0x7f0902f2, classes
   * compiled earlier would keep using 0x7f0902f2 until they were recompiled.
   */
  public static final int print = 0x7f0902f2;

  public static final int printNum = 0x7f0902f3;

  public static final int print_types = 0x7f0902f4;

  public static final int printer_code = 0x7f0902f5;

  public static final int pro_bill_no = 0x7f0902f6;

  public static final int pro_code = 0x7f0902f7;

  public static final int pro_name = 0x7f0902f8;

  /**
   * process (0x7f0902f9) follows pro_bill_no, pro_code and pro_name because the fourth characters
   * compare as '_' (0x5F) < 'c' (0x63). The pro_ names take 0x7f0902f6 to 0x7f0902f8.
   */
  public static final int process = 0x7f0902f9;

  public static final int product_cs = 0x7f0902fa;

  public static final int product_detail = 0x7f0902fb;

  public static final int product_name = 0x7f0902fc;

  public static final int progressBar = 0x7f0902fd;

  public static final int progress_bar_parent = 0x7f0902fe;

  public static final int progress_circular = 0x7f0902ff;

  public static final int progress_horizontal = 0x7f090300;

  public static final int psddel = 0x7f090301;

  public static final int puchasetext = 0x7f090302;

  public static final int purch_name = 0x7f090303;

  public static final int purchase_type = 0x7f090304;

  public static final int purin = 0x7f090305;

  public static final int purin_rate = 0x7f090306;

  public static final int qcset = 0x7f090307;

  public static final int qrcode = 0x7f090308;

  public static final int qrsacn = 0x7f090309;

  public static final int quarter = 0x7f09030a;

  public static final int quit = 0x7f09030b;

  public static final int radio = 0x7f09030c;

  public static final int radios = 0x7f09030d;

  public static final int radiosLayout = 0x7f09030e;

  public static final int rank = 0x7f09030f;

  public static final int rank_layout = 0x7f090310;

  public static final int ratio = 0x7f090311;

  public static final int receivebalance = 0x7f090312;

  public static final int received = 0x7f090313;

  public static final int recent_sale = 0x7f090314;

  public static final int recentpp = 0x7f090315;

  public static final int recentprice = 0x7f090316;

  public static final int recentsp = 0x7f090317;

  public static final int rectangles = 0x7f090318;

  public static final int recyclerView = 0x7f090319;

  /**
   * recyclerView (0x7f090319) and recycler_view (0x7f09031a) hold different values. An id taken
   * from one will not equal the other in an equality test or a switch case.
   */
  public static final int recycler_view = 0x7f09031a;

  public static final int refresh = 0x7f09031b;

  public static final int relativeLayout = 0x7f09031c;

  public static final int relativeLayout2 = 0x7f09031d;

  public static final int relete = 0x7f09031e;

  public static final int relocation_iv = 0x7f09031f;

  public static final int remain = 0x7f090320;

  public static final int remark_et = 0x7f090321;

  public static final int remark_name = 0x7f090322;

  public static final int remark_tv = 0x7f090323;

  public static final int remote = 0x7f090324;

  public static final int remoteNO = 0x7f090325;

  public static final int remoteStyle = 0x7f090326;

  public static final int remote_image = 0x7f090327;

  public static final int reset = 0x7f090328;

  public static final int restart_preview = 0x7f090329;

  public static final int retailprice = 0x7f09032a;

  public static final int return_scan_result = 0x7f09032b;

  public static final int reverseSawtooth = 0x7f09032c;

  public static final int rg = 0x7f09032d;

  public static final int right = 0x7f09032e;

  public static final int rightLayout = 0x7f09032f;

  public static final int rightToLeft = 0x7f090330;

  public static final int right_icon = 0x7f090331;

  public static final int right_side = 0x7f090332;

  public static final int root = 0x7f090333;

  public static final int rounded = 0x7f090334;

  public static final int row_index_key = 0x7f090335;

  public static final int rtl = 0x7f090336;

  public static final int salenum = 0x7f090337;

  public static final int sales_info = 0x7f090338;

  public static final int sales_name = 0x7f090339;

  public static final int sales_phone = 0x7f09033a;

  public static final int sales_receivables = 0x7f09033b;

  public static final int sales_store = 0x7f09033c;

  public static final int sales_store_rate = 0x7f09033d;

  public static final int sales_tel = 0x7f09033e;

  public static final int sales_telphone = 0x7f09033f;

  /**
   * saleslayout (0x7f090340) follows the eight sales_ names at 0x7f090338 to 0x7f09033f. Within
   * that run, sales_store precedes sales_store_rate, and sales_tel precedes sales_telphone,
   * because each is a prefix of the name after it.
   */
  public static final int saleslayout = 0x7f090340;

  public static final int saveAndUpload = 0x7f090341;

  public static final int saveLocal = 0x7f090342;

  public static final int save_non_transition_alpha = 0x7f090343;

  public static final int save_overlay_view = 0x7f090344;

  public static final int saveadd = 0x7f090345;

  public static final int sawtooth = 0x7f090346;

  public static final int scale = 0x7f090347;

  public static final int scan = 0x7f090348;

  public static final int scanAction = 0x7f090349;

  public static final int scanAdd = 0x7f09034a;

  public static final int scanEdit = 0x7f09034b;

  public static final int scanFocus = 0x7f09034c;

  public static final int scannerView = 0x7f09034d;

  public static final int scanset = 0x7f09034e;

  public static final int scansetLyaout = 0x7f09034f;

  public static final int screen = 0x7f090350;

  public static final int scrolResult = 0x7f090351;

  public static final int scroll = 0x7f090352;

  public static final int scrollIndicatorDown = 0x7f090353;

  public static final int scrollIndicatorUp = 0x7f090354;

  public static final int scrollText = 0x7f090355;

  public static final int scrollView = 0x7f090356;

  public static final int scrollable = 0x7f090357;

  public static final int scrolllayout = 0x7f090358;

  public static final int search = 0x7f090359;

  /**
   * The search group uses the same tiers: the bare prefix search first (0x7f090359), then
   * searchLayout and searchPartLayout ordered by 'L' < 'P', then the eleven search_ names from
   * 0x7f09035c to 0x7f090366.
   */
  public static final int searchLayout = 0x7f09035a;

  public static final int searchPartLayout = 0x7f09035b;

  public static final int search_badge = 0x7f09035c;

  public static final int search_bar = 0x7f09035d;

  public static final int search_button = 0x7f09035e;

  public static final int search_close_btn = 0x7f09035f;

  public static final int search_edit_frame = 0x7f090360;

  public static final int search_go_btn = 0x7f090361;

  public static final int search_mag_icon = 0x7f090362;

  public static final int search_plate = 0x7f090363;

  public static final int search_src_text = 0x7f090364;

  public static final int search_text = 0x7f090365;

  public static final int search_voice_btn = 0x7f090366;

  public static final int sec_num = 0x7f090367;

  public static final int sec_rate = 0x7f090368;

  public static final int seekbar = 0x7f090369;

  public static final int seekbar_value = 0x7f09036a;

  public static final int select_dialog_listview = 0x7f09036b;

  public static final int select_layout = 0x7f09036c;

  public static final int selected = 0x7f09036d;

  public static final int selection_type = 0x7f09036e;

  public static final int serialManger = 0x7f09036f;

  public static final int serialNum = 0x7f090370;

  public static final int serialNumManSpin = 0x7f090371;

  public static final int serialScan = 0x7f090372;

  public static final int server_address = 0x7f090373;

  public static final int server_port = 0x7f090374;

  public static final int setting = 0x7f090375;

  public static final int sex = 0x7f090376;

  public static final int sf = 0x7f090377;

  public static final int share = 0x7f090378;

  public static final int shareSoft = 0x7f090379;

  public static final int shareType = 0x7f09037a;

  public static final int shelflife = 0x7f09037b;

  public static final int shelflifetime = 0x7f09037c;

  public static final int shopmoney = 0x7f09037d;

  public static final int shoptime = 0x7f09037e;

  public static final int shortcut = 0x7f09037f;

  public static final int showCustom = 0x7f090380;

  public static final int showDemo = 0x7f090381;

  public static final int showHome = 0x7f090382;

  public static final int showImg = 0x7f090383;

  public static final int showPolicy = 0x7f090384;

  public static final int showTitle = 0x7f090385;

  public static final int shtel = 0x7f090386;

  public static final int sign_rb = 0x7f090387;

  public static final int signnum_tv = 0x7f090388;

  public static final int sin = 0x7f090389;

  public static final int single = 0x7f09038a;

  public static final int singleSer_Num = 0x7f09038b;

  public static final int singleadd = 0x7f09038c;

  public static final int skipCollapsed = 0x7f09038d;

  public static final int slide = 0x7f09038e;

  public static final int snackbar_action = 0x7f09038f;

  public static final int snackbar_text = 0x7f090390;

  public static final int snap = 0x7f090391;

  public static final int snapMargins = 0x7f090392;

  public static final int socialize_image_view = 0x7f090393;

  public static final int socialize_text_view = 0x7f090394;

  public static final int spacer = 0x7f090395;

  public static final int spec = 0x7f090396;

  public static final int special_effects_controller_view_tag = 0x7f090397;

  public static final int spentmoney = 0x7f090398;

  public static final int spinner = 0x7f090399;

  public static final int spline = 0x7f09039a;

  public static final int split_action_bar = 0x7f09039b;

  public static final int spread = 0x7f09039c;

  public static final int spread_inside = 0x7f09039d;

  public static final int square = 0x7f09039e;

  public static final int src_atop = 0x7f09039f;

  public static final int src_in = 0x7f0903a0;

  public static final int src_over = 0x7f0903a1;

  public static final int srl_classics_arrow = 0x7f0903a2;

  public static final int srl_classics_center = 0x7f0903a3;

  public static final int srl_classics_progress = 0x7f0903a4;

  public static final int srl_classics_title = 0x7f0903a5;

  public static final int srl_classics_update = 0x7f0903a6;

  public static final int srl_tag = 0x7f0903a7;

  public static final int staffnaeme = 0x7f0903a8;

  public static final int standard = 0x7f0903a9;

  public static final int start = 0x7f0903aa;

  public static final int startHorizontal = 0x7f0903ab;

  public static final int startToEnd = 0x7f0903ac;

  public static final int startVertical = 0x7f0903ad;

  public static final int starttime = 0x7f0903ae;

  public static final int staticLayout = 0x7f0903af;

  public static final int staticPostLayout = 0x7f0903b0;

  public static final int status_layout = 0x7f0903b1;

  public static final int status_view = 0x7f0903b2;

  /**
   * A rank check late in the table: stock's last digits 0x3b3 are 947, which matches the 947
   * fields declared above it.
   */
  public static final int stock = 0x7f0903b3;

  public static final int stockInfo = 0x7f0903b4;

  public static final int stockName = 0x7f0903b5;

  public static final int stock_btn = 0x7f0903b6;

  public static final int stock_hw = 0x7f0903b7;

  public static final int stock_name = 0x7f0903b8;

  public static final int stock_num = 0x7f0903b9;

  public static final int stock_number = 0x7f0903ba;

  public static final int stock_ppt = 0x7f0903bb;

  public static final int stock_search = 0x7f0903bc;

  /**
   * stockch (0x7f0903bd) follows stock_search because 'c' (0x63) is above '_' (0x5F). stockInfo
   * and stockName (0x7f0903b4 and 0x7f0903b5) sit before stock_btn because of their capitals, and
   * stock_name (0x7f0903b8) and stockname (0x7f0903be) are separate ids.
   */
  public static final int stockch = 0x7f0903bd;

  public static final int stockname = 0x7f0903be;

  public static final int stocknum = 0x7f0903bf;

  public static final int stocktext = 0x7f0903c0;

  public static final int stop = 0x7f0903c1;

  public static final int store = 0x7f0903c2;

  public static final int store_name = 0x7f0903c3;

  public static final int storedvalue = 0x7f0903c4;

  public static final int storenum = 0x7f0903c5;

  public static final int storenumb = 0x7f0903c6;

  public static final int storenumber = 0x7f0903c7;

  public static final int stretch = 0x7f0903c8;

  public static final int strictly = 0x7f0903c9;

  public static final int sub = 0x7f0903ca;

  public static final int submenuarrow = 0x7f0903cb;

  /**
   * Constant variables such as submit may serve as case labels in a switch on an int. All 1225
   * values are distinct, so no two case labels taken from this table can collide within one
   * switch.
   */
  public static final int submit = 0x7f0903cc;

  public static final int submitText = 0x7f0903cd;

  public static final int submit_area = 0x7f0903ce;

  public static final int supplier_name = 0x7f0903cf;

  public static final int switchBtn = 0x7f0903d0;

  public static final int switchWidget = 0x7f0903d1;

  public static final int switch_insert_end = 0x7f0903d2;

  public static final int switch_merge = 0x7f0903d3;

  public static final int sync = 0x7f0903d4;

  public static final int tabLayout = 0x7f0903d5;

  public static final int tabMode = 0x7f0903d6;

  public static final int tabStrip = 0x7f0903d7;

  public static final int tables_status = 0x7f0903d8;

  public static final int tabsLayout = 0x7f0903d9;

  /**
   * The tag_ names run consecutively from 0x7f0903da to 0x7f0903e6, 13 fields ordered by the text
   * after tag_. tag_accessibility_* comes first because 'a' is the lowest of the letters that
   * follow.
   */
  public static final int tag_accessibility_actions = 0x7f0903da;

  public static final int tag_accessibility_clickable_spans = 0x7f0903db;

  public static final int tag_accessibility_heading = 0x7f0903dc;

  public static final int tag_accessibility_pane_title = 0x7f0903dd;

  public static final int tag_on_apply_window_listener = 0x7f0903de;

  public static final int tag_on_receive_content_listener = 0x7f0903df;

  public static final int tag_on_receive_content_mime_types = 0x7f0903e0;

  public static final int tag_screen_reader_focusable = 0x7f0903e1;

  public static final int tag_state_description = 0x7f0903e2;

  public static final int tag_transition_group = 0x7f0903e3;

  public static final int tag_unhandled_key_event_manager = 0x7f0903e4;

  public static final int tag_unhandled_key_listeners = 0x7f0903e5;

  public static final int tag_window_insets_animation_callback = 0x7f0903e6;

  /**
   * tax (0x7f0903e7), taxLayout, taxMoney, taxPrice, taxTotal, taxTotal_et and taxspinner run
   * consecutively. taxTotal_et follows taxTotal because it extends it, and taxspinner comes last
   * because 's' is a small letter.
   */
  public static final int tax = 0x7f0903e7;

  public static final int taxLayout = 0x7f0903e8;

  public static final int taxMoney = 0x7f0903e9;

  public static final int taxPrice = 0x7f0903ea;

  public static final int taxTotal = 0x7f0903eb;

  public static final int taxTotal_et = 0x7f0903ec;

  public static final int taxspinner = 0x7f0903ed;

  public static final int tel = 0x7f0903ee;

  public static final int tel_layout = 0x7f0903ef;

  public static final int tell = 0x7f0903f0;

  public static final int tellayout = 0x7f0903f1;

  public static final int telphone = 0x7f0903f2;

  public static final int test_checkbox_android_button_tint = 0x7f0903f3;

  public static final int test_checkbox_app_button_tint = 0x7f0903f4;

  public static final int test_radiobutton_android_button_tint = 0x7f0903f5;

  public static final int test_radiobutton_app_button_tint = 0x7f0903f6;

  public static final int text = 0x7f0903f7;

  public static final int text1 = 0x7f0903f8;

  public static final int text2 = 0x7f0903f9;

  public static final int textEnd = 0x7f0903fa;

  public static final int textInputLayout = 0x7f0903fb;

  public static final int textInputLayout2 = 0x7f0903fc;

  public static final int textRadio = 0x7f0903fd;

  public static final int textSpacerNoButtons = 0x7f0903fe;

  public static final int textSpacerNoTitle = 0x7f0903ff;

  public static final int textStart = 0x7f090400;

  public static final int textTop = 0x7f090401;

  /**
   * textView starts a block of 57 fields, from textView (0x7f090402) to textView9 (0x7f09043a).
   * Only suffixes that are present get values, and text order puts textView2 (0x7f09040d) after
   * textView19 and before textView20.
   */
  public static final int textView = 0x7f090402;

  public static final int textView1 = 0x7f090403;

  public static final int textView10 = 0x7f090404;

  public static final int textView11 = 0x7f090405;

  public static final int textView12 = 0x7f090406;

  public static final int textView13 = 0x7f090407;

  public static final int textView14 = 0x7f090408;

  public static final int textView15 = 0x7f090409;

  public static final int textView17 = 0x7f09040a;

  public static final int textView18 = 0x7f09040b;

  public static final int textView19 = 0x7f09040c;

  public static final int textView2 = 0x7f09040d;

  public static final int textView20 = 0x7f09040e;

  public static final int textView21 = 0x7f09040f;

  public static final int textView23 = 0x7f090410;

  public static final int textView24 = 0x7f090411;

  public static final int textView27 = 0x7f090412;

  public static final int textView28 = 0x7f090413;

  public static final int textView3 = 0x7f090414;

  public static final int textView30 = 0x7f090415;

  public static final int textView34 = 0x7f090416;

  public static final int textView4 = 0x7f090417;

  public static final int textView41 = 0x7f090418;

  public static final int textView44 = 0x7f090419;

  public static final int textView45 = 0x7f09041a;

  public static final int textView46 = 0x7f09041b;

  public static final int textView47 = 0x7f09041c;

  public static final int textView49 = 0x7f09041d;

  public static final int textView5 = 0x7f09041e;

  public static final int textView51 = 0x7f09041f;

  public static final int textView52 = 0x7f090420;

  public static final int textView53 = 0x7f090421;

  public static final int textView54 = 0x7f090422;

  public static final int textView55 = 0x7f090423;

  public static final int textView56 = 0x7f090424;

  public static final int textView59 = 0x7f090425;

  public static final int textView6 = 0x7f090426;

  public static final int textView61 = 0x7f090427;

  public static final int textView65 = 0x7f090428;

  public static final int textView66 = 0x7f090429;

  public static final int textView68 = 0x7f09042a;

  public static final int textView69 = 0x7f09042b;

  public static final int textView7 = 0x7f09042c;

  public static final int textView70 = 0x7f09042d;

  public static final int textView71 = 0x7f09042e;

  public static final int textView72 = 0x7f09042f;

  public static final int textView73 = 0x7f090430;

  public static final int textView74 = 0x7f090431;

  public static final int textView75 = 0x7f090432;

  public static final int textView76 = 0x7f090433;

  public static final int textView78 = 0x7f090434;

  public static final int textView79 = 0x7f090435;

  public static final int textView8 = 0x7f090436;

  public static final int textView82 = 0x7f090437;

  public static final int textView83 = 0x7f090438;

  public static final int textView84 = 0x7f090439;

  public static final int textView9 = 0x7f09043a;

  /**
   * text_input_end_icon (0x7f09043b) follows textView9 because 'V' (0x56) codes below '_'.
   * textinput_counter (0x7f09043f) then follows the three text_input_ names because '_' codes
   * below 'i'.
   */
  public static final int text_input_end_icon = 0x7f09043b;

  public static final int text_input_error_icon = 0x7f09043c;

  public static final int text_input_start_icon = 0x7f09043d;

  public static final int text_view = 0x7f09043e;

  public static final int textinput_counter = 0x7f09043f;

  public static final int textinput_error = 0x7f090440;

  public static final int textinput_helper_text = 0x7f090441;

  public static final int textinput_placeholder = 0x7f090442;

  public static final int textinput_prefix_text = 0x7f090443;

  public static final int textinput_suffix_text = 0x7f090444;

  /**
   * textview (0x7f090445), text_view (0x7f09043e) and textView (0x7f090402) are three different
   * ids, at most 67 places apart. The all-lowercase spelling sorts after textinput_suffix_text
   * because 'i' is below 'v'.
   */
  public static final int textview = 0x7f090445;

  public static final int time = 0x7f090446;

  public static final int times = 0x7f090447;

  public static final int tips = 0x7f090448;

  public static final int tipsinfo = 0x7f090449;

  public static final int title = 0x7f09044a;

  public static final int titleDividerNoCustom = 0x7f09044b;

  public static final int title_layout = 0x7f09044c;

  public static final int title_template = 0x7f09044d;

  public static final int titlecolum = 0x7f09044e;

  public static final int today = 0x7f09044f;

  public static final int today_bar = 0x7f090450;

  public static final int today_in = 0x7f090451;

  public static final int today_in_btn = 0x7f090452;

  public static final int today_pay = 0x7f090453;

  public static final int today_pay_btn = 0x7f090454;

  public static final int today_purchase = 0x7f090455;

  public static final int today_purchase_btn = 0x7f090456;

  public static final int today_sale_btn = 0x7f090457;

  public static final int today_sales = 0x7f090458;

  public static final int today_total = 0x7f090459;

  public static final int todayhead = 0x7f09045a;

  public static final int todaylayout = 0x7f09045b;

  public static final int toggle = 0x7f09045c;

  public static final int toolbar = 0x7f09045d;

  public static final int top = 0x7f09045e;

  public static final int topPanel = 0x7f09045f;

  public static final int total = 0x7f090460;

  public static final int totalDisMoney = 0x7f090461;

  public static final int totalGiftsMoney = 0x7f090462;

  public static final int totalMoney = 0x7f090463;

  public static final int totalTaxMoney = 0x7f090464;

  public static final int total_money = 0x7f090465;

  /**
   * totalMoney (0x7f090463), total_money (0x7f090465) and totalmoney (0x7f090468) share their
   * words but are three separate ids. At the sixth character they are ordered capital first, then
   * underscore, then lowercase.
   */
  public static final int totalcount = 0x7f090466;

  public static final int totalcredit = 0x7f090467;

  public static final int totalmoney = 0x7f090468;

  public static final int totalnum = 0x7f090469;

  public static final int touch_outside = 0x7f09046a;

  public static final int trace = 0x7f09046b;

  public static final int transitionToEnd = 0x7f09046c;

  public static final int transitionToStart = 0x7f09046d;

  public static final int transition_current_scene = 0x7f09046e;

  public static final int transition_layout_save = 0x7f09046f;

  public static final int transition_position = 0x7f090470;

  public static final int transition_scene_layoutid_cache = 0x7f090471;

  public static final int transition_transform = 0x7f090472;

  public static final int tray_name = 0x7f090473;

  public static final int triangle = 0x7f090474;

  public static final int tv = 0x7f090475;

  public static final int tv_file_path = 0x7f090476;

  public static final int type = 0x7f090477;

  public static final int type_html = 0x7f090478;

  public static final int type_image = 0x7f090479;

  public static final int typename = 0x7f09047a;

  public static final int umeng_back = 0x7f09047b;

  public static final int umeng_del = 0x7f09047c;

  public static final int umeng_image_edge = 0x7f09047d;

  public static final int umeng_share_btn = 0x7f09047e;

  public static final int umeng_share_icon = 0x7f09047f;

  public static final int umeng_socialize_follow = 0x7f090480;

  public static final int umeng_socialize_follow_check = 0x7f090481;

  public static final int umeng_socialize_share_bottom_area = 0x7f090482;

  public static final int umeng_socialize_share_edittext = 0x7f090483;

  public static final int umeng_socialize_share_titlebar = 0x7f090484;

  public static final int umeng_socialize_share_word_num = 0x7f090485;

  public static final int umeng_socialize_titlebar = 0x7f090486;

  public static final int umeng_title = 0x7f090487;

  public static final int umeng_web_title = 0x7f090488;

  public static final int unchecked = 0x7f090489;

  public static final int uniform = 0x7f09048a;

  /**
   * unit (0x7f09048b) precedes unitNumber, which precedes unitinfo, unitname, unitno and unittype.
   * The bare prefix sorts first, and 'N' codes below every small letter.
   */
  public static final int unit = 0x7f09048b;

  public static final int unitNumber = 0x7f09048c;

  public static final int unitinfo = 0x7f09048d;

  public static final int unitname = 0x7f09048e;

  public static final int unitno = 0x7f09048f;

  public static final int unittype = 0x7f090490;

  public static final int unlabeled = 0x7f090491;

  public static final int up = 0x7f090492;

  public static final int update = 0x7f090493;

  public static final int updatetime = 0x7f090494;

  public static final int useLogo = 0x7f090495;

  public static final int username = 0x7f090496;

  public static final int usernamedel = 0x7f090497;

  public static final int v_contact = 0x7f090498;

  public static final int v_name = 0x7f090499;

  public static final int v_note = 0x7f09049a;

  public static final int v_tel = 0x7f09049b;

  /**
   * validDate (0x7f09049c) and validdate (0x7f09049d) are consecutive but distinct. The capital
   * 'D' decides their order, and each name reaches only its own value.
   */
  public static final int validDate = 0x7f09049c;

  public static final int validdate = 0x7f09049d;

  public static final int value = 0x7f09049e;

  public static final int valueText = 0x7f09049f;

  public static final int vane = 0x7f0904a0;

  public static final int vendor = 0x7f0904a1;

  public static final int vendor_contact = 0x7f0904a2;

  public static final int vendor_name = 0x7f0904a3;

  public static final int vendor_no = 0x7f0904a4;

  public static final int vendor_tel = 0x7f0904a5;

  public static final int vendor_telphone = 0x7f0904a6;

  public static final int version = 0x7f0904a7;

  public static final int view = 0x7f0904a8;

  public static final int view3 = 0x7f0904a9;

  public static final int view4 = 0x7f0904aa;

  /**
   * viewPager (0x7f0904ab) and view_pager (0x7f0904ad) are separate ids, with view_offset_helper
   * between them because "view_o" sorts below "view_p".
   */
  public static final int viewPager = 0x7f0904ab;

  public static final int view_offset_helper = 0x7f0904ac;

  public static final int view_pager = 0x7f0904ad;

  public static final int view_tree_lifecycle_owner = 0x7f0904ae;

  public static final int view_tree_on_back_pressed_dispatcher_owner = 0x7f0904af;

  public static final int view_tree_saved_state_registry_owner = 0x7f0904b0;

  public static final int view_tree_view_model_store_owner = 0x7f0904b1;

  public static final int viewfinder_view = 0x7f0904b2;

  /**
   * viewpage (0x7f0904b3) follows viewfinder_view because 'f' is below 'p'. It sits eight places
   * after viewPager and does not share its value.
   */
  public static final int viewpage = 0x7f0904b3;

  public static final int visible = 0x7f0904b4;

  public static final int visible_removing_fragment_view_tag = 0x7f0904b5;

  public static final int webView = 0x7f0904b6;

  public static final int week = 0x7f0904b7;

  public static final int withText = 0x7f0904b8;

  public static final int withinBounds = 0x7f0904b9;

  public static final int wrap = 0x7f0904ba;

  public static final int wrap_content = 0x7f0904bb;

  /**
   * The xlistview_ names split into a footer run (0x7f0904bc to 0x7f0904be) and a header run
   * (0x7f0904bf to 0x7f0904c4). The runs are ordered by 'f' < 'h' at the eleventh character, and
   * each run is alphabetical within itself.
   */
  public static final int xlistview_footer_content = 0x7f0904bc;

  public static final int xlistview_footer_hint_textview = 0x7f0904bd;

  public static final int xlistview_footer_progressbar = 0x7f0904be;

  public static final int xlistview_header_arrow = 0x7f0904bf;

  public static final int xlistview_header_content = 0x7f0904c0;

  public static final int xlistview_header_hint_textview = 0x7f0904c1;

  public static final int xlistview_header_progressbar = 0x7f0904c2;

  public static final int xlistview_header_text = 0x7f0904c3;

  public static final int xlistview_header_time = 0x7f0904c4;

  public static final int yanhuonum = 0x7f0904c5;

  public static final int zero_corner_chip = 0x7f0904c6;

  public static final int zt_del = 0x7f0904c7;

  /**
   * This is the last and highest value, 0x7f0904c8. Its last digits, 1224, counted from the zero
   * at ALT, give the 1225 fields, and in decimal it is 2131296256 + 1224 = 2131297480. zt_del
   * (0x7f0904c7) precedes it because '_' is below 'n'.
   */
  public static final int ztname = 0x7f0904c8;

  /**
   * This is the sole constructor, private and empty, so nothing outside this class can create an
   * instance. Every member is static, so an instance would carry no state in any case.
   */
  private R$id() {}
}
